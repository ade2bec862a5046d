/*
 * Inserts dashes in place into a number held in an Editable that starts either with "+886" or with
 * '0'. format removes existing dashes, cuts the digits at any pause or separator, and reads the
 * first one or two digits after the '0' or prefix to choose setDash1, setDash2 or setDash3 with
 * their limits. Each helper checks need2Parse and records positions in a DashPositions, measured
 * in the dash-free form with the '0'. With "+886" the positions shift by 3, since the
 * four-character prefix stands where the single '0' would. format inserts the positions left to
 * right, or writes back the text captured before stripping when a case is rejected.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

class TaiwanesePhoneNumberFormatter{
    public static void format(Editable text) {
        
        DashPositions dp = new DashPositions();
        // rootIndex 1 skips the leading '0', so field_length counts only the digits after it.
        int rootIndex = 1;
        int length = text.length();
        boolean isP886 = false;
        // 09xx-xxx-xxx
        if (length >= 4 && text.subSequence(0, 4).toString().equals("+886") ) { //+886 9xx xxx xxx
            if (length == 4) return;
            rootIndex = 4;
            dp.nextDash( rootIndex );
            isP886 = true;
        } else if (length >= 3 && text.charAt(0) == '0' ) {
        } else {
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
            int field_length = digit_end - rootIndex;
            boolean skipThis = false;

            // rootIndex+1 is in range here because field_length is at least 2.
            if (field_length > 1) {
                switch( text.charAt(rootIndex) ) {
                    case '2':
                        if ('0' == text.charAt(rootIndex+1)) {
                            skipThis = setDash1(field_length, dp, isP886, text, 9, 4);
                            break;
                        }
                        // Example: "0223456789" has field_length 9, under 10, so dashes go at 2
                        // and 6: "02-2345-6789".
                        skipThis = setDash2(field_length, dp, isP886, text, 10, 6);
                        break;
                    case '3':   
                        if ('7' == text.charAt(rootIndex+1)) {
                            skipThis = setDash3(field_length, dp, isP886, text, 9, 3, 6);
                            break;
                        }
                        skipThis = setDash2(field_length, dp, isP886, text, 9, 5);
                        break;
                    case '4':
                        switch( text.charAt(rootIndex+1) ) {
                            case '2':
                            case '3':
                                skipThis = setDash2(field_length, dp, isP886, text, 10, 6);
                                break;
                            case '7':
                            case '8':
                                skipThis = setDash2(field_length, dp, isP886, text, 9, 5);
                                break;
                            case '9':
                                skipThis = setDash3(field_length, dp, isP886, text, 10, 3, 6);
                                break;
                            // Unlisted second digits after 4 leave the number as typed.
                            default:
                                skipThis = true;
                                break;
                        }
                        break;
                    case '5':
                        if ('0' == text.charAt(rootIndex+1)) {
                            skipThis = setDash3(field_length, dp, isP886, text, 10, 4, 7);
                            break;
                        }
                        skipThis = setDash2(field_length, dp, isP886, text, 9, 5);
                        break;
                    case '6':  // land lines
                        skipThis = setDash2(field_length, dp, isP886, text, 9, 5);
                        break;
                    case '7':
                        if ('0' == text.charAt(rootIndex+1)) {
                            skipThis = setDash3(field_length, dp, isP886, text, 11, 3, 7);
                            break;
                        }
                        skipThis = setDash2(field_length, dp, isP886, text, 9, 5);
                        break;
                    case '8':
                        switch( text.charAt(rootIndex+1) ) {
                            case '0':
                                skipThis = setDash3(field_length, dp, isP886, text, 10, 4, 7);
                                break;
                            case '2':
                                skipThis = setDash3(field_length, dp, isP886, text, 9, 3, 5);
                                break;
                            case '3':
                                skipThis = setDash1(field_length, dp, isP886, text, 9, 4);
                                break;
                            case '7':
                            case '8':
                                skipThis = setDash2(field_length, dp, isP886, text, 9, 5);
                                break;
                            case '9':
                                skipThis = setDash3(field_length, dp, isP886, text, 9, 3, 6);
                                break;
                            default:
                                skipThis = true;
                                break;
                        }
                        break;
                    case '9':
                        // Example: "0912345678" has field_length 9, so dashes go at 4 and 7:
                        // "0912-345-678".
                        skipThis = setDash3(field_length, dp, isP886, text, 10, 4, 7);
                        break;
                    default:
                        // Other first characters, such as 0 or 1, return here with the dashes
                        // already removed and nothing restored.
                        return;
                }
            } else {
                // A single digit keeps the stripped text unless it is '#', '*', '+', '0' or '1'.
                switch( text.charAt(rootIndex) ) {
                    case '#':
                    case '*':
                    case '+':
                    case '0':
                    case '1':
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
                    // For "+886223456789" the positions 4, 5 and 9 land at 4, 6 and 11 after the
                    // shift by i, giving "+886-2-2345-6789".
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

    private static boolean need2Parse(Editable text, boolean isP886){
        boolean ret = true;
        char   first;
        int numberEnd = text.length();
        int i;
        // With the prefix the scan starts at the first digit after it. Without it, the scan starts
        // at index 2, past the '0' and the first digit.
        i = isP886 ? 4 : 2;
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
     * Returns true, meaning skip, unless field_length is below maximum and need2Parse passes. Then
     * it adds point1, plus 3 after "+886", once field_length reaches it.
     */
    private static boolean setDash1(int field_length, DashPositions dp , boolean isP886 , Editable text , int maximum , int point1 ){
        boolean ret = true;
        if (field_length < maximum && need2Parse(text , isP886) ) {
            ret = false;
            if (field_length >= point1) {
                dp.nextDash(isP886 ? point1+3: point1); 
            }
        }
        return ret;
    }

    /**
     * Returns true, meaning skip, when field_length is not below maximum or need2Parse fails.
     * Otherwise it first adds the dash right after the '0' and first digit, at 2, or at 5 after
     * "+886". It then adds point2 once field_length reaches it.
     */
    private static boolean setDash2(int field_length, DashPositions dp , boolean isP886 , Editable text , int maximum , int point2 ){                                   
        boolean ret = true;
        if ( field_length < maximum && need2Parse(text , isP886) ) {
            ret = false;
            dp.nextDash(isP886 ? 5: 2 ); // 0
            if (field_length >= point2) {
                dp.nextDash(isP886 ? point2+3: point2);// 1
            }                                          
        }
        return ret;
    }

    /**
     * Returns true, meaning skip, unless field_length is below maximum and need2Parse passes. Then
     * it adds point1 and point2 once field_length reaches each, both plus 3 after "+886". Example:
     * "0701234567" has field_length 9, under 11 and at least 7, so dashes go at 3 and 7:
     * "070-1234-567".
     */
    private static boolean setDash3(int field_length, DashPositions dp , boolean isP886 , Editable text , int maximum , int point1 , int point2 ){
        boolean ret = true;
        if ( field_length < maximum && need2Parse(text , isP886) ) {
            ret = false;
            if (field_length >= point2) {
                dp.nextDash(isP886 ? point1+3: point1);// 0
                dp.nextDash(isP886 ? point2+3: point2);// 1
            } else if (field_length >= point1) {
                dp.nextDash(isP886 ? point1+3: point1);// 0
            }
        }
        return ret;
    }                   
    
    /**
     * Three slots: the prefix dash plus at most two from setDash2 or setDash3.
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
