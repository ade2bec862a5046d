/*
 * Re-dashes a phone number in place. Text starting with the country prefix or a trunk '0' has its
 * dashes stripped and its dialable digits read with a leading '0'. Those digits go to the caller's
 * Groups, and a dash is inserted after each filled group, plus one after the prefix. When no
 * groups fit the digits, orig, the sequence taken before stripping, is written back instead.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

/**
 * The shared work of the formatters whose national numbers start with a trunk '0': domestic
 * numbers must start with '0', and the country prefix ("+81") gets its own dash and drops the
 * '0'. For example, with groups 2-4-4, "0312345678" becomes "03-1234-5678" and "+81312345678"
 * becomes "+81-3-1234-5678".
 */
class TrunkPrefixFormatter {

    interface Groups {
        /**
         * The group lengths for the national digits, read with their trunk '0', or null when
         * no rule places them.
         */
        int[] of(String national);
    }

    static void format(Editable text, String prefix, Groups groups) {

        DashPositions dp = new DashPositions();
        int rootIndex = 0;
        int length = text.length();
        boolean isTOA = false;

        if (length >= prefix.length() && text.subSequence(0, prefix.length()).toString().equals(prefix) ) {
            // Nothing follows a bare prefix like "+81", so it is left as typed.
            if (length == prefix.length()) return;
            rootIndex = prefix.length();
            dp.nextDash( rootIndex );
            isTOA = true;
        } else if (length >= 3 && text.charAt(0) == '0' ) {
        } else {
            // Text with neither the prefix nor a leading '0' with at least three characters, e.g.
            // "12345" or "03", is not touched.
            return;
        }
        CharSequence orig = text.subSequence(0, length);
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
        String all = text.toString();
        // the dialable digits end at the first pause, wait or separator character
        int digit_end = length;
        digit_end = getMinLength( all.indexOf('p') , digit_end );
        digit_end = getMinLength( all.indexOf('w') , digit_end );
        digit_end = getMinLength( all.indexOf(',') , digit_end );
        digit_end = getMinLength( all.indexOf(';') , digit_end );

        if (digit_end > rootIndex) {
            // The leading digits are read with the trunk '0', which prefixed numbers drop:
            // "+813" is read as "03". The offset maps a split point back onto the text.
            String national = isTOA ? "0" + all.substring(rootIndex, digit_end) : all.substring(0, digit_end);
            // E.g. "+81312345678" with 2-4-4: offset 2 maps the national splits 2 and 6 to text
            // indices 4 and 8, giving "+81-3-1234-5678".
            int offset = isTOA ? rootIndex - 1 : 0;

            if (setDashes(dp, national, offset, groups.of(national))) {
                text.replace(0, length, orig);
            } else {
                int size = dp.getNumDashes();
                for (int i = 0; i < size; i++) {
                    int num2ins = dp.getDashPosition(i);
                    // Each earlier insertion shifts the text right by one, hence num2ins + i:
                    // planned positions [3, 4, 8] become inserts at 3, 5 and 10.
                    text.replace(num2ins + i , num2ins + i, "-");
                }
            }
        } else {
            // With no digits before the first pause, as in "+81p12", orig is written back.
            text.replace(0, length, orig);
        }
    }

    private final static int getMinLength(int index , int len){
        // A found index (not -1) smaller than len wins, so "0312p4w" has its digits end at 4.
        if ( index != -1 ) {
            if ( index < len ) return index;
        }
        return len;
    }

    /**
     * Plans a dash after each group that more digits follow. Returns true, planning nothing, when
     * no groups place the digits, the digits are more than the groups hold, or not all digits
     * ('*', '#', '+').
     */
    private static boolean setDashes(DashPositions dp, String national, int offset, int[] groups) {
        if (groups == null) return true;
        int total = 0;
        for (int group : groups) total += group;
        if (national.length() > total || !national.matches("[0-9]+")) return true;
        int point = 0;
        for (int i = 0; i < groups.length - 1; i++) {
            point += groups[i];
            // Only splits with digits after them get a dash, so partial input formats as it is
            // typed: "03123" with 2-4-4 gets only the split at 2, "03-123".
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
            // A prefixed number may use at most three groups, and a domestic one four, or the
            // splits overrun the three slots.
            this.dashPositions[ numDashes++ ] = position;
        }
    }
}
