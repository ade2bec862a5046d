/*
 * Inserts dashes in place into a number held in an Editable, with or without a leading "+33", and
 * logs the lengths it sees. After removing existing dashes and cutting the digits at any pause or
 * separator, format picks setDash5 or setDash3 by the first digit. Both helpers consult need2Parse
 * and collect positions in a DashPositions. format then inserts those positions left to right,
 * shifting each by the dashes already added. When a case is rejected, it writes back the text
 * captured before stripping instead.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;
import android.util.Log;

class FRPhoneNumberFormatter{
    public static void format(Editable text) {
        DashPositions dp = new DashPositions();
        int rootIndex = 0;
        int length = text.length();
        int field_length;
        boolean isTOA = false;

        Log.d("PhoneFormatter","FR: length = "+length);

        // Without the prefix, only a text of zero or one character returns early, untouched.
        if (length >= 3 && text.subSequence(0, 3).toString().equals("+33") ) {
            if (length == 3) return;
            rootIndex = 3;
            dp.nextDash( rootIndex );
            isTOA = true;
        } else if (length <= 1 ) {
            return;
        }
        // orig is read before stripping so the skip paths can restore the typed form.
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

        Log.d("PhoneFormatter","FR: digital length = "+length);
        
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

            if (field_length > 1) {
                switch( text.charAt(rootIndex) ) {
                    case '1': 
                    case '2': 
                    case '3': 
                    case '4': 
                    case '5':
                    case '6': 
                    case '7':
                    case '9':
                        // Example: "612345678" gives dashes at 1, 3, 5 and 7, which become
                        // "6-12-34-56-78".
                        skipThis = setDash5(field_length, dp, isTOA, text, 9, 1, 3, 5, 7);
                        break;
                    case '8': 
                        // A leading 8 groups three digits at a time: "812345678" becomes
                        // "812-345-678".
                        skipThis = setDash3(field_length, dp, isTOA, text, 9, 3, 6);
                        break;
                    default:
                        // Any other first character, such as '0' or '*', returns here with the
                        // dashes already removed and nothing restored.
                        return;
                }
            } else {
                // A single digit after the prefix, as in "+336", gets only the prefix dash unless
                // it is '*', '+', '0' or '#'.
                switch( text.charAt(rootIndex) ) {
                    case '*':
                    case '+':
                    case '0':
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
                    // Adding i accounts for the dashes inserted earlier in this loop.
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
     * Scans the whole text, including anything after a pause or separator, starting at index 4
     * with the prefix or 1 without. Any '*', '+' or '#' stops formatting.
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
     * Returns true, meaning skip, when field_length exceeds maximum or need2Parse fails. Otherwise
     * it adds point1 after field_length passes it, and also point2 after it passes that, each plus
     * 3 after "+33".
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
     * Same rule as setDash3 with four break points: the number of dashes is how many of point1 to
     * point4 field_length exceeds. With "+33" and nine digits this gives positions 4, 6, 8 and 10,
     * so "+33612345678" becomes "+33-6-12-34-56-78".
     */
    private static boolean setDash5(int field_length, DashPositions dp , boolean isTOA , Editable text , int maximum , int point1 , int point2 , int point3 , int point4 ){
        boolean ret = true;
        if ( field_length <= maximum && need2Parse(text , isTOA) ){
            ret = false;
            if (field_length > point4) {
                dp.nextDash(isTOA ? point1+3: point1); // 0
                dp.nextDash(isTOA ? point2+3: point2); // 1
                dp.nextDash(isTOA ? point3+3: point3);  // 2
                dp.nextDash(isTOA ? point4+3: point4);  // 3
            } else if (field_length > point3) {
                dp.nextDash(isTOA ? point1+3: point1); // 0
                dp.nextDash(isTOA ? point2+3: point2); // 1    
                dp.nextDash(isTOA ? point3+3: point3);  // 2
            } else if (field_length > point2) {
                dp.nextDash(isTOA ? point1+3: point1);// 0
                dp.nextDash(isTOA ? point2+3: point2);// 1
            } else if (field_length > point1) {
                dp.nextDash(isTOA ? point1+3: point1);// 0
            }
        }
        return ret;
    }
                
    /**
     * Sized five: the prefix dash plus the four that setDash5 can add.
     */
    private static class DashPositions {

        private int numDashes = 0;
        private int[] dashPositions = new int[5];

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
