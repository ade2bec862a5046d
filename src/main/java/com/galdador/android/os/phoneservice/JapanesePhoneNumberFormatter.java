package com.galdador.android.os.phoneservice;

import android.text.Editable;

/**
 * Domestic numbers must start with '0'. For example, "0312345678" becomes "03-1234-5678", and
 * "+81312345678" becomes "+81-3-1234-5678".
 */
class JapanesePhoneNumberFormatter{
    public static void format(Editable text) {

        DashPositions dp = new DashPositions();
        int rootIndex = 0;
        int length = text.length();
        boolean isP81 = false;

        if (length >= 3 && text.subSequence(0, 3).toString().equals("+81") ) { //+81 90 xxxx xxxx
            if (length == 3) return;
            rootIndex = 3;
            dp.nextDash( rootIndex );
            isP81 = true;
        } else if (length >= 3 && text.charAt(0) == '0' ) {
        } else {
            return;
        }
        // strip existing dashes
        int cur = 0;
        while (cur < text.length()) {
            if (text.charAt(cur) == '-') {
                text.delete(cur, cur + 1);
                continue;
            }
            cur++;
        }

        length = text.length();
        CharSequence orig = text.subSequence(0, length);
        String all = text.toString();
        // the dialable digits end at the first pause, wait or separator character
        int digit_end = length;
        digit_end = getMinLength( all.indexOf('p') , digit_end );
        digit_end = getMinLength( all.indexOf('w') , digit_end );
        digit_end = getMinLength( all.indexOf(',') , digit_end );
        digit_end = getMinLength( all.indexOf(';') , digit_end );

        if (digit_end > rootIndex) {
            // The leading digits are read with the trunk '0', which "+81" numbers drop: "+813"
            // is read as "03". The offset maps a split point back onto the text.
            String national = isP81 ? "0" + all.substring(rootIndex, digit_end) : all.substring(0, digit_end);
            int offset = isP81 ? rootIndex - 1 : 0;
            boolean skipThis;

            if (national.startsWith("03") || national.startsWith("06")) {
                // Tokyo and Osaka: 03-1234-5678
                skipThis = setDashes(dp, national, offset, 2, 4, 4);
            } else if (national.startsWith("0120") || national.startsWith("0800")) {
                // toll free: 0120-123-456
                skipThis = setDashes(dp, national, offset, 4, 3, 3);
            } else if (national.startsWith("070") || national.startsWith("080")
                    || national.startsWith("090") || national.startsWith("050")) {
                // mobile and IP phones (0800 is toll free): 090-1234-5678
                skipThis = setDashes(dp, national, offset, 3, 4, 4);
            } else {
                // other areas: 045-123-4567
                skipThis = setDashes(dp, national, offset, 3, 3, 4);
            }

            if (skipThis) {
                text.replace(0, length, orig);
            } else {
                int size = dp.getNumDashes();
                for (int i = 0; i < size; i++) {
                    int num2ins = dp.getDashPosition(i);
                    text.replace(num2ins + i , num2ins + i, "-");
                }
            }
        } else {
            text.replace(0, length, orig);
        }
    }

    private final static int getMinLength(int index , int len){
        if ( index != -1 ) {
            if ( index < len ) return index;
        }
        return len;
    }

    /**
     * Plans a dash after each group that more digits follow. Returns true, planning nothing, when
     * the digits are more than the groups hold or not all digits ('*', '#', '+').
     */
    private static boolean setDashes(DashPositions dp, String national, int offset, int... groups) {
        int total = 0;
        for (int group : groups) total += group;
        if (national.length() > total || !national.matches("[0-9]+")) return true;
        int point = 0;
        for (int i = 0; i < groups.length - 1; i++) {
            point += groups[i];
            if (national.length() > point) dp.nextDash(point + offset);
        }
        return false;
    }

    private static class DashPositions {

        private int numDashes = 0;
        /**
         * The prefix dash and the two splits.
         */
        private int[] dashPositions = new int[3];

        public DashPositions() {}

        public int getDashPosition(int i) {
            return dashPositions[i];
        }

        public int getNumDashes() {
            return numDashes;
        }

        public void nextDash(int position) {
            this.dashPositions[ numDashes++ ] = position;
        }
    }
}
