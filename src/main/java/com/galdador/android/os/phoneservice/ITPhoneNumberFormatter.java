/*
 * Inserts dashes in place into a number held in an Editable, with or without a leading "+39".
 * format removes existing dashes and limits the digits to the part before any pause or separator.
 * Through the first one or two digits, it chooses where setDash1 puts a single split and how long
 * the number may be. Positions gathered in a DashPositions are inserted left to right. When a case
 * is rejected, the text captured before stripping is written back instead.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

class ITPhoneNumberFormatter{
    public static void format(Editable text) {
        
        DashPositions dp = new DashPositions();
        int rootIndex = 0;
        int length = text.length();
        int field_length;
        boolean isTOA = false;

        // With "+39" the prefix dash comes first and the digits start at index 3. Otherwise, texts
        // of three characters or fewer are left as typed.
        if (length >= 3 && text.subSequence(0, 3).toString().equals("+39") ) {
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
        digit_end = getMinLength( all.indexOf('p') , digit_end );
        digit_end = getMinLength( all.indexOf('w') , digit_end );
        digit_end = getMinLength( all.indexOf(',') , digit_end );
        digit_end = getMinLength( all.indexOf(';') , digit_end );

        if (digit_end > rootIndex) {
            field_length = digit_end - rootIndex;
            boolean skipThis = false;

            if (field_length > 3) {
                switch( text.charAt(rootIndex) ) {
                    // A leading 0 or 2 splits after four digits and allows up to twelve:
                    // "0612345678" becomes "0612-345678".
                    case '0':
                    case '2': // land lines
                        skipThis = setDash1(field_length, dp, isTOA, text, 12, 4);
                        break;
                    case '1': 
                        // rootIndex+1 is in range because field_length is at least 4 here.
                        switch( text.charAt(rootIndex+1) ) {
                            case '0':
                            case '1':
                            case '5':
                            case '9':
                                // Twelve-digit numbers split after four; shorter ones allow at
                                // most eleven digits and split after three.
                                if ( field_length == 12 ){
                                    skipThis = setDash1(field_length, dp, isTOA, text, 12, 4);
                                    break;
                                }
                                skipThis = setDash1(field_length, dp, isTOA, text, 11, 3);
                                break;
                            case '2':
                            case '3':
                            case '4':
                            case '6':
                            case '7':
                            case '8':
                                skipThis = setDash1(field_length, dp, isTOA, text, 12, 4);
                                break;
                            // Other second characters add nothing, so only the prefix dash, if
                            // any, is inserted into the stripped text.
                            default:
                                break;
                        }
                        break;
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Example: "3471234567" has field_length 10, so it splits after three as
                        // "347-1234567".
                        if (field_length == 12 ){
                            skipThis = setDash1(field_length, dp, isTOA, text, 12 , 4);
                            break;
                        }
                        skipThis = setDash1(field_length, dp, isTOA, text, 11 , 3);
                        break;
                    default:
                        // Any other first character returns here with the dashes already removed
                        // and nothing restored.
                        return;
                }
            } else {
                // Up to three digits keep the stripped text unless they start with '0', '*', '+'
                // or '#'.
                switch( text.charAt(rootIndex) ) {
                    case '0':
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
                    // With "+39", "3471234567" gets positions 3 and 6, which land at 3 and 7 after
                    // the shift by i: "+39-347-1234567".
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

    private static boolean need2Parse(Editable text, boolean isTOA){
        boolean ret = true;
        char   first;
        int numberEnd = text.length();
        int i;
        // With "+39" the scan starts at index 4, otherwise at 1, right after the leading
        // character that the caller's switch has checked.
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
     * it adds point1, plus 3 after "+39", once field_length passes it.
     */
    private static boolean setDash1(int field_length, DashPositions dp , boolean isTOA , Editable text , int maximum , int point1 ){
        boolean ret = true;
        if (field_length <= maximum && need2Parse(text , isTOA) ) {
            ret = false;
            if (field_length > point1) {
                dp.nextDash(isTOA ? point1+3: point1);//0
            }
        }
        return ret;
    }
    
    /**
     * Three slots; this file adds at most two, the prefix dash and one split.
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
