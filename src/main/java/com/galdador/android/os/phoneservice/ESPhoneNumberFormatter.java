/*
 * Inserts dashes in place into a number held in an Editable, with or without a leading "+34".
 * format removes any existing dashes and limits the digits to the part before any pause or
 * separator. It then asks setDash3, which consults need2Parse, for dash positions and collects
 * them in a DashPositions. Those positions are indexes in the dash-free text. format inserts them
 * left to right, or writes back the text captured before stripping when a case is rejected.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

class ESPhoneNumberFormatter{
    public static void format(Editable text) {
        
        DashPositions dp = new DashPositions();
        int rootIndex = 0;
        int length = text.length();
        int field_length;
        boolean isTOA = false;

        // With "+34" the dash after the prefix is recorded first and the digits start at index 3.
        // Without the prefix, texts of three characters or fewer are left as they are, dashes
        // included.
        if (length >= 3 && text.subSequence(0, 3).toString().equals("+34") ) {
            if (length == 3) return;
            rootIndex = 3;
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
        // getMinLength ignores -1, so "612p34" gives digit_end 3 and only "612" is measured.
        digit_end = getMinLength( all.indexOf('p') , digit_end );
        digit_end = getMinLength( all.indexOf('w') , digit_end );
        digit_end = getMinLength( all.indexOf(',') , digit_end );
        digit_end = getMinLength( all.indexOf(';') , digit_end );

        if (digit_end > rootIndex) {
            field_length = digit_end - rootIndex;
            boolean skipThis = false;

            if (field_length > 3) {
                switch( text.charAt(rootIndex) ) {
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Example: "612345678" has field_length 9, so dashes go at 3 and 6.
                        skipThis = setDash3(field_length, dp, isTOA, text, 9, 3, 6);
                        break;
                    default:
                        skipThis = true;
                        break;
                }
            } else {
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
                // The copy taken before stripping puts back the number as it was entered.
                text.replace(0, length, orig);
            } else {
                int size = dp.getNumDashes();
                for (int i = 0; i < size; i++) {
                    int num2ins = dp.getDashPosition(i);
                    // Each earlier dash shifts the text by one. For "+34612345678" the positions
                    // 3, 6 and 9 land at 3, 7 and 11, giving "+34-612-345-678".
                    text.replace(num2ins + i , num2ins + i, "-");
                }
            }
        } else{
            text.replace(0, length, orig);
        }
    }

    /**
     * Returns index when it was found and lies before len, otherwise len, so chained calls keep
     * the earliest match.
     */
    private final static int getMinLength(int index , int len){
        if ( index != -1 ) {
            if ( index < len ) return index;
        }
        return len;
    }

    /**
     * Starts at index 4 with the prefix or 1 without, just past the digit the caller's switch
     * checked, and scans to the end of the text.
     */
    private static boolean need2Parse(Editable text, boolean isTOA){
        boolean ret = true;
        char   first;
        int numberEnd = text.length();
        int i;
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
     * Returns true, meaning skip, when field_length is over maximum or need2Parse fails. Otherwise
     * it adds point1 once field_length passes it, and point2 once it passes that, each plus 3
     * after "+34".
     */
    private static boolean setDash3(int field_length, DashPositions dp , boolean isTOA , Editable text , int maximum , int point1 , int point2 ){
        boolean ret = true;
        if ( field_length <= maximum && need2Parse(text , isTOA) ) {
            ret = false;
            if (field_length > point2) {
                dp.nextDash(isTOA ? point1+3: point1);// 0
                dp.nextDash(isTOA ? point2+3: point2);// 1
            } else if (field_length > point1) {
                dp.nextDash(isTOA ? point1+3: point1);// 0
            }
        }
        return ret;
    }     
                
    /**
     * Holds up to three positions in call order, enough for the prefix dash and two from setDash3.
     */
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
