/*
 * Inserts dashes in place into a number held in an Editable, with or without a leading "+852".
 * format removes existing dashes and limits the digits to the part before any pause or separator.
 * For more than four digits it asks setDash1 for a single split after the fourth digit. Positions
 * gathered in a DashPositions are inserted left to right. When setDash1 rejects the number, the
 * text captured before stripping is written back instead.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

class HongkongPhoneNumberFormatter{
    public static void format(Editable text) {
        
        DashPositions dp = new DashPositions();
        int rootIndex = 0;
        int length = text.length();
        int field_length;
        boolean isTOA = false;

        // The prefix here is four characters, so rootIndex and the recorded prefix dash are at 4.
        if (length >= 4 && text.subSequence(0, 4).toString().equals("+852") ) {
            if (length == 4) return;
            rootIndex = 4;
            dp.nextDash( rootIndex );
            isTOA = true;
        } else if (length <= 3 ) {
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
            field_length = digit_end - rootIndex;
            boolean skipThis = false;

            // The first digit is not checked here; any field of five to eight digits that passes
            // need2Parse is split. Example: "23456789" becomes "2345-6789".
            if (field_length > 4) {
                skipThis = setDash1(field_length, dp, isTOA, text, 8, 4);
            } else {
                // Four digits or fewer keep the stripped text unless they start with '*', '+' or
                // '#'.
                switch( text.charAt(rootIndex) ) {
                    case '*':
                    case '+':
                    case '#':
                        skipThis = true;
                        break;
                    default:
                        break;
                }
            }

            if (skipThis) {
                text.replace(0, length, orig);
            } else {
                int size = dp.getNumDashes();
                for (int i = 0; i < size; i++) {
                    int num2ins = dp.getDashPosition(i);
                    // For "+85223456789" the positions 4 and 8 land at 4 and 9, giving
                    // "+852-2345-6789".
                    text.replace(num2ins + i , num2ins + i, "-");
                }
            }
        }else{
            // This is reached with only the prefix left after stripping, or when a pause or
            // separator comes right after it. The number is put back as it was entered.
            text.replace(0, length, orig);
        }
    }

    private final static int getMinLength(int index , int len){
        if ( index != -1 ) {
            if ( index < len ) return index;
        }
        return len;
    }

    private static boolean need2Parse(Editable text, boolean isTOA){
        boolean ret = true;
        char   first;
        int numberEnd = text.length();
        int i;
        // With the prefix the scan starts at index 4, the first digit itself, so that digit is
        // checked too. Without the prefix it starts at 1.
        i = isTOA ? 4 : 1;
        for( ; i < numberEnd ;i++){
            first = text.charAt(i);
            switch( first ) {
                case '*':
                case '+':
                case '#':
                    return false;
                default:
                    break;
            }
      }
      return ret;
    }

    /**
     * Returns true, meaning skip, above maximum or when need2Parse fails. Otherwise it adds
     * point1, moved by 4 for the prefix, once field_length passes it.
     */
    private static boolean setDash1(int field_length, DashPositions dp , boolean isTOA , Editable text , int maximum , int point1 ){
        boolean ret = true;
        if (field_length <= maximum && need2Parse(text , isTOA) ) {
            ret = false;
            if (field_length > point1) {
                dp.nextDash(isTOA ? point1+4: point1);//0
            }
        }
        return ret;
    }
    
    private static class DashPositions {

        private int numDashes = 0;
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
