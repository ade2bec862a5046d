/*
 * Inserts dashes into a phone number held in an Editable, changing the text in place. format
 * strips any dashes already present, stores a dash after a leading +49, and counts only the
 * characters up to the first p, w, comma or semicolon. A nested switch on the next two to four
 * characters then decides how many digits form the leading group and calls setDash1 or setDash3.
 * These store dash indexes in a DashPositions list, or report that the number is too long or holds
 * '+', '*' or '#'. At the end the stored indexes become dashes, or the dash-free text is written
 * back unchanged.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

/**
 * Has only static members; format is the single non-private method, and every private helper and
 * the DashPositions list serve its one pass over the text.
 */
class DEPhoneNumberFormatter {
    /**
     * Returns the smaller of two lengths, treating -1 in the first argument as not found, which is
     * the value String.indexOf gives for a missing character. Only the first argument is tested
     * for -1, so the second must already be a real length. Examples: getMinLength(7, 12) is 7,
     * getMinLength(-1, 12) is 12, and getMinLength(0, 12) is 0.
     */
    private final static int getMinLength(int length1, int length2) {
        // A missing separator leaves the current bound as it is.
        if (length1 == -1)
            return length2;
        return (length1 < length2) ? length1 : length2;
    }
    
    /**
     * Reports whether no '+', '*' or '#' appears from a fixed start index to the end of the text;
     * the first such character makes it return false. The scan covers the whole Editable, so a '#'
     * placed after a p, w, comma or semicolon, which format leaves out of its digit count, still
     * blocks all dashes. Example: "+4930*12" has '*' at index 5, past the start index 4, and
     * yields false.
     */
    private static boolean need2Parse (Editable source, boolean isTOA) {
        boolean ret = true;
        int len = source.length();
        // With +49 the scan begins at index 4, past the prefix and the first digit after it;
        // without the prefix it begins at index 2, so the first two characters are never checked
        // here.
        int start = isTOA? 4 : 2 ;
        for ( int i = start; i< len ; i++ ) {
            switch (source.charAt(i)) {
            case '+':
            case '*':
            case '#':
                // The first blocking character settles the answer, so the scan ends at once.
                ret = false;
                return ret;
            default:
                break;
            }
        }
        // No blocking character was found, or the text is no longer than the start index so the
        // loop never ran: dashes may be added.
        return ret;
    }

    /**
     * Decides one dash after the first offset digits and returns the skip flag for format. len
     * counts the characters after any +49 prefix up to the first separator, and mustlen is the
     * largest len still dashed; in most calls mustlen is offset plus ten. Returning true makes
     * format write back the undashed text and drop every stored index, the +49 dash included.
     * Example: len 15 with mustlen 14 returns true; len 9 with mustlen 12 and offset 2 stores one
     * index and returns false.
     */
    private static boolean setDash1 (int len, DashPositions dp, boolean isTOA, Editable editable, int mustlen, int offset) {
        boolean ret = false;
        // Because && stops early, need2Parse scans the text only when the length already fits.
        if ((len <= mustlen) && (need2Parse(editable, isTOA) == true)) {
            // A number no longer than its group gets no group dash yet still returns false, so a
            // +49 number keeps just its prefix dash; len 4 with offset 4 is such a case.
            if ( len > offset) {
                // Indexes refer to the dash-free text. With +49 the three prefix characters come
                // first, so offset 2 becomes index 5; the prefix dash itself is not counted here
                // because the insertion loop in format adds that shift.
                int dash1_pos = isTOA ? offset + 3 : offset;
                dp.nextDash((dash1_pos));
            }
        } else {
            // Too long, or a '+', '*' or '#' was seen: tell format to leave the whole number
            // without dashes.
            ret = true;
        }
        return ret;
    }

    /**
     * Works like setDash1 but can split the leading digits into two groups, storing dashes after
     * offset1 and after offset2 digits under the same length and need2Parse test. Both dashes need
     * len above offset2; if len only passes offset1, just the first is stored. Example without
     * +49, offsets 3 and 4: "9001234567" (len 10) gets indexes 3 and 4 and becomes "900-1-234567",
     * while "9001" (len 4) gets only index 3 and becomes "900-1".
     */
    private static boolean setDash3 (int len, DashPositions dp, boolean isTOA, Editable editable, int mustlen, int offset1, int offset2) {
        boolean ret = false;
        if ((len <= mustlen) && (need2Parse(editable, isTOA) == true)) {
            // The longer offset is tested first so that a number long enough for both groups
            // receives both dashes.
            if ( len > offset2) {
                int dash1_pos = isTOA ? offset1 + 3 : offset1;
                int dash2_pos = isTOA ? offset2 + 3 : offset2;
                // Stored in ascending order, which the shift-by-j insertion in format depends on;
                // when +49 is present this path fills all three slots of DashPositions.
                dp.nextDash((dash1_pos));
                dp.nextDash((dash2_pos));
            } else if (len > offset1) {
                int dash1_pos = isTOA ? offset1 +3 : offset1;
                dp.nextDash((dash1_pos));
            }
        } else {
            // Same skip signal as in setDash1.
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Rewrites the Editable in place in three stages. It normalises the text (detects +49, strips
     * dashes, finds where the digits end), then classifies the number with a nested switch that
     * calls at most one of setDash1 or setDash3 or sets skipFormat itself. Last, it inserts the
     * stored dashes or writes back the dash-free text. Several paths return early: a number of
     * more than two digits whose first examined character is not 1 to 9, such as a leading 0,
     * returns after the strip with no dash at all.
     */
    public static void format(Editable editable) {
        // Set when the text starts with +49; it moves every group dash three places right and
        // raises the need2Parse start index.
        boolean isTOA = false;
        // When true at the end, no dash is added at all, not even the one after +49.
        boolean skipFormat = false; 
        // Index of the first character after +49, or 0 without the prefix; every character the
        // switch reads is taken relative to it.
        int startpos = 0;
        
        // Holds dash indexes in ascending order. At most three are stored on any path: the +49
        // dash plus two from setDash3.
        DashPositions dp = new DashPositions();
        
        // Measured before the dashes are stripped, so a two-character text such as "1-" returns
        // below with its dash kept.
        int size = editable.length();
        // The prefix test reads the raw text, before any dash has been removed.
        if ( ( size >= 3 ) && (editable.subSequence(0,3).toString().equals("+49")) ) {
            // A bare "+49" has nothing to group and is left untouched.
            if (size == 3)
                return;
            // The prefix dash is stored first, at index 3, so it precedes every index stored later
            // and the ascending order needed for insertion holds.
            startpos = 3;
            dp.nextDash(3);
            isTOA = true;
        } else if (size <= 2) {
            return;
        }

        // strip existing dashes; the index only advances when nothing was removed
        for (int i = 0 ; i< editable.length() ; ){
            // After a deletion the next character has moved into index i, so i is not advanced;
            // "1--2" becomes "12" after two deletions at index 1.
            if (editable.charAt(i) == '-') 
                editable.delete(i, i+1);
            else
                i++;
        }
        
        // From here all indexes refer to the dash-free text.
        int length = editable.length();
        // The dash-free text as it stands now; the skip paths write it back, so stripped dashes
        // stay removed.
        CharSequence saved = editable.subSequence(0, length);
        String comp = editable.toString();
        // min_length ends as the index of the earliest p, w, comma or semicolon, or the full
        // length if none occurs; only characters before it are grouped. Example: "301234p5" has
        // 'p' at 6 and none of the other three, so min_length is 6 and len becomes 6.
        int min_length = getMinLength(comp.indexOf('p'), length);
        // Each call can only lower the bound, so the order of these four lookups does not change
        // the result.
        min_length = getMinLength(comp.indexOf('w'), min_length);
        min_length = getMinLength(comp.indexOf(','), min_length);
        min_length = getMinLength(comp.indexOf(';'), min_length);
        
        // Nothing to group before the first separator: "+49-" reaches here as "+49" with
        // min_length 3, and a text that begins with 'p' gives 0.
        if (min_length <= startpos) {
            // Writes back the dash-free text and drops the stored +49 dash.
            editable.replace(0, length, saved);
            return;
        }
        
        // len counts the characters between the prefix, if any, and the first separator; every
        // length test in the switch and in setDash1 and setDash3 uses it.
        int len = min_length - startpos;
        // Numbers of one or two characters are not classified. Those starting with '+', '0', '*'
        // or '#' get no dash; any other first character leaves skipFormat false, so only the +49
        // dash is applied: "+4912" becomes "+49-12", while "+4901" stays "+4901".
        if ( len  <= 2) {
            switch (editable.charAt(startpos)) {
            case '+':
            case '0':
            case '*':
            case '#':
                skipFormat = true;
                break;
            default: 
                break;
            }
        } else
        switch (editable.charAt(startpos)) {
            case '1':
                // Second-digit choices for 1x numbers; most give a 2- or 3-digit group, and a few
                // read a third digit.
                switch (editable.charAt(startpos+1))  {
                    case '0':
                    case '2':
                        // Two-digit group with up to ten digits after it: "+49101234567" has len
                        // 9, stores indexes 3 and 5, and becomes "+49-10-1234567".
                        skipFormat = setDash1(len, dp, isTOA, editable, 12, 2);
                        break;
                    case '1':
                        // short 011 numbers are left unformatted
                        if ( len <= 6 ) {
                            // Leaving here keeps skipFormat false with no group dash, so
                            // "+49116117" becomes "+49-116117" and the same digits without +49
                            // stay bare.
                            break ;
                        }
                        // From seven digits on, 11 numbers get the same 2-digit group as 10 and
                        // 12.
                        skipFormat = setDash1(len, dp, isTOA, editable, 12, 2);
                        break;
                    case '3':
                        // 0137
                        if ('7' == editable.charAt(startpos+2)) {
                            // Two dashes, after the third and fourth digits, with a 13-digit
                            // limit: "1371234567" becomes "137-1-234567".
                            skipFormat = setDash3(len, dp, isTOA, editable, 13, 3, 4);
                            break;
                        }
                        // Other 13 numbers get one dash after three digits.
                        skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                        break;
                    case '4':
                        // A 14 number gets no dash at all, not even after +49, because skipFormat
                        // is set directly.
                        skipFormat = true;
                        break;
                    case '5':
                        // 0155/0158/0159
                        if (len <= 3) {
                            // A three-digit 15 number keeps skipFormat false, so only the +49 dash
                            // is added.
                            break;
                        }
                        // The third digit picks the group size; both choices allow ten digits
                        // after the group, so 155, 158 and 159 permit 13 digits in all and other
                        // 15 numbers 14.
                        switch (editable.charAt(startpos+2))
                        {
                        case '5':
                        case '8':
                        case '9':
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                        }
                        break;
                    case '6':
                    case '7':
                        // 16 and 17 share a 3-digit group: "1701234567" becomes "170-1234567".
                        skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                        break;
                    case '8':
                        // 018
                        if (len > 3) {
                            // Reading four characters is in range because len is above 3 here;
                            // 1888 takes a 4-digit group and a 14-digit limit.
                            if (editable.subSequence(startpos, startpos + 4).toString().equals("1888")) {
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                            }
                            if ('0' == editable.charAt(startpos+2)) {
                                // Other 180 numbers get two dashes, after the third and fourth
                                // digits, with a 14-digit limit.
                                skipFormat = setDash3(len, dp, isTOA, editable, 14, 3, 4);
                                break;
                            }
                            // Remaining 18 numbers with four or more digits get a 3-digit group.
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        }
                        // short 018 numbers fall through to the 019 handling
                    case '9':
                        // +49 019 22
                        if ( len > 3 && len <= 5) {
                            // A 1922 number of four or five digits leaves the switch with only the
                            // +49 dash. Arriving from the 18 case, len is 3 and the enclosing test
                            // fails, so this is skipped.
                            if (editable.subSequence(startpos, startpos + 4).toString().equals("1922")) {
                                break;
                            }
                        }

                        // 018
                        if ('8' == editable.charAt(startpos+2)) {
                            // Reading startpos+2 is in range since len is at least 3. A 198
                            // number, or a three-digit 188 number that fell through, takes a
                            // 4-digit group; at len 3 that stores no index.
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                            break;
                        }
                        
                        // All other 19 numbers, and three-digit 18 numbers not ending in 8, get a
                        // 3-digit group.
                        skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                        break;
                    // Any other second character leaves skipFormat false with no group dash, so
                    // only the +49 dash is applied.
                    default:
                        break;
                }
                break;
            case '2':
                // 2x numbers need at least four digits; at len 3 only the +49 dash is applied.
                // This guard also keeps the four-character read in the 21 case in range.
                if (len <= 3)
                    break;
                // Every second digit from 0 to 9 has a case; each picks, from the third digit, a
                // 3-digit group with a 13-digit limit or a 4-digit group with a 14-digit limit.
                switch (editable.charAt(startpos+1)) {
                case '0':
                    switch (editable.charAt(startpos+2)) {
                        case '4':
                        case '5':
                        case '6':
                            // Example: "2041234567" becomes "2041-234567", while "2011234567"
                            // takes the default and becomes "201-1234567".
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                    }
                    break;
                case '1':
                   // Tested before the third digit, which would give a 3-digit group for 212; 2129
                   // alone takes four.
                   if (editable.subSequence(startpos, startpos+4).toString().equals("2129")) {
                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                        break;
                   }
                   switch (editable.charAt(startpos+2)) {
                        case '1':
                        case '2':
                        case '4':
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                    }
                    break;
                case '2':
                    // Example: "2211234567" becomes "221-1234567", while "2231234567" becomes
                    // "2231-234567".
                    switch (editable.charAt(startpos+2)) {
                        case '1':
                        case '8':
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                    }
                    break;
                case '3':
                    switch (editable.charAt(startpos+2)) {
                        case '1':
                        case '4':
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                    }
                    break;
                case '4':
                    switch (editable.charAt(startpos+2)) {
                        case '1':
                        case '9':
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                    }
                    break;
                case '5':
                case '6':
                case '9':
                    // Example: "2611234567" becomes "261-1234567", while "2621234567" becomes
                    // "2621-234567".
                    switch (editable.charAt(startpos+2)) {
                        case '1':
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                    }
                    break;
                case '7':
                    switch (editable.charAt(startpos+2)) {
                        case '0':
                        case '1':
                        case '8':
                        case '9':
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                    }
                    break;
                case '8':
                    switch (editable.charAt(startpos+2)) {
                        case '1':
                        case '8':
                        case '9':
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        default:
                            skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                    }
                    break;
                // Every digit already has a case, so only a non-digit second character lands here,
                // and it blocks every dash.
                default:
                    skipFormat = true;
                    break;
                }
                break;
            case '3' :
                // 3x numbers: 30, 31 and 32 get fixed groups, while 33 to 39 read a third and
                // often a fourth digit.
                switch (editable.charAt(startpos+1))  {
                    case '0': 
                        // Two-digit group: "301234567" becomes "30-1234567".
                        skipFormat = setDash1(len, dp, isTOA, editable, 12, 2);
                        break;
                    case '1': 
                        skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                        break;
                    case '2': 
                        // Unlike most calls, the limit here is the group length plus seven, so a
                        // 32 number of twelve digits returns true and stays bare, while
                        // "3212345678" becomes "3212-345678".
                        skipFormat = setDash1(len, dp, isTOA, editable, 11, 4);
                        break;
                    case '3':
                        // 33 numbers need a fourth digit because the nested switches read
                        // startpos+3.
                        if (len <= 3) 
                            break ;
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '5':
                                // 0331/0335
                                if ( len <= 13) {
                                    // Up to 13 digits a 3-digit group always passes the limit; at
                                    // exactly 14 the next call moves to a 4-digit group, and
                                    // longer numbers return true and stay bare.
                                    skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                    break ;
                                }
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                            case '0':
                                // The fourth digit picks a 5-digit group with a 15-digit limit or
                                // a 4-digit group with a 14-digit limit. Example: "33051234"
                                // becomes "33051-234", while "33011234" becomes "3301-1234".
                                switch (editable.charAt(startpos+3)) {
                                    case '5':
                                    case '8':
                                    case '9':
                                        skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                        break ;
                                    default :
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                        break ;
                                }
                                break ;
                            case '2':
                                switch (editable.charAt(startpos+3)) {
                                    case '0':
                                    case '3':
                                        skipFormat = setDash1(len, dp, isTOA, editable, 15 ,5);
                                        break ;
                                    default :
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                        break ;
                                }
                                break ;
                            case '3':
                                // 03333/03336/03339
                                switch (editable.charAt(startpos+3)) {
                                    case '3':
                                    case '6':
                                    case '9':
                                        skipFormat = setDash1(len, dp, isTOA, editable, 15 ,5);
                                        break ;
                                    default :
                                        skipFormat = setDash1(len, dp, isTOA, editable,  14, 4);
                                        break ;
                                }
                                break ;
                            case '4':
                                // 03343/03345/03347
                                switch (editable.charAt(startpos+3)) {
                                    case '3':
                                    case '5':
                                    case '7':
                                        skipFormat = setDash1(len, dp, isTOA, editable, 15 ,5);
                                        break ;
                                    default :
                                        skipFormat = setDash1(len, dp, isTOA, editable,  14,4);
                                        break ;
                                }
                                break ;
                            case '6':
                                switch (editable.charAt(startpos+3)) {
                                    case '0':
                                    case '3':
                                    case '5':
                                    case '7':
                                        skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                        break ;
                                    default :
                                      skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                        break ;
                                }
                                break ;
                            case '7':
                                // 03370/03373/03376
                                switch (editable.charAt(startpos+3)) {
                                    case '0':
                                    case '3':
                                    case '6':
                                        skipFormat = setDash1(len, dp, isTOA, editable,15, 5);
                                        break ;
                                    default :
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                        break ;
                                }
                                break ;
                            case '8':
                                // 03383/03384/03387
                                switch (editable.charAt(startpos+3)) {
                                    case '3':
                                    case '4':
                                    case '7':
                                        skipFormat = setDash1(len, dp, isTOA, editable, 15 ,5);
                                        break ;
                                    default :
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14,4);
                                        break ;
                                }
                                break ;
                            case '9':
                                // 03392/03393/03396/03397/03398
                                switch (editable.charAt(startpos+3)) {
                                    case '2':
                                    case '3':
                                    case '6':
                                    case '7':
                                    case '8':
                                        skipFormat = setDash1(len, dp, isTOA, editable, 15 ,5);
                                        break ;
                                    default :
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14 ,4);
                                        break ;
                                }
                                break ;
                            // All ten third digits have cases above, so only a non-digit lands
                            // here, and it blocks every dash.
                            default :
                                skipFormat = true;
                                break ;
                        }
                        break ;
                    
                    // 34x numbers split on the third digit first: 0, 1 and 5 follow the same
                    // length rule as 331, and the rest need a fourth digit.
                    case '4':
                        // 0340/0341/0345
                        switch (editable.charAt(startpos+2)) {
                            case '0':
                            case '1':
                            case '5':
                                // Example: "3401234567" becomes "340-1234567".
                                if (len <= 13) {
                                    skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                    break ;
                                }
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                            default :
                                // other 034
                                if (len <= 4 ) {
                                    // Four-digit numbers stop here with only the +49 dash, which
                                    // also keeps the startpos+3 reads below in range.
                                    break ;
                                }
                                // The third digit is read again because the outer default gathered
                                // every value other than 0, 1 and 5; the fourth digit then decides
                                // between a 5- and a 4-digit group.
                                switch (editable.charAt(startpos+2)) {
                                    case '6':
                                        // 46X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '3' :
                                            case '5' :
                                            case '7' :
                                            case '9' :
                                                // Example: "34601234" becomes "34601-234".
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '9':
                                        // 49X
                                        switch (editable.charAt(startpos+3)) {
                                       
                                            case '0' :
                                            case '2' :
                                            case '5' :
                                            case '7' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '8' :
                                        // 48X
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                        break ;
                                    case '2' :
                                        // 42X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '2' :
                                            case '4' :
                                            case '6' :
                                            case '9' :
                                              skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                              break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '3':
                                        // 43X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '6' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '4' :
                                        // 44X
                                        switch (editable.charAt(startpos+3)) {
                                           case '2' :
                                           case '4':
                                           case '6' :
                                           case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len , dp, isTOA, editable, 14, 4);
                                                break ;

                                        }
                                        break ;
                                    case '7' :
                                         // 47X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '7' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    // 0, 1 and 5 were taken by the outer switch and the other
                                    // seven digits have cases here, so only a non-digit reaches
                                    // this default.
                                    default :
                                        skipFormat = true;
                                        break ;
                                }
                                break ;
                        }
                        break ;
                       
                    
                    case '5':
                       // 35x numbers use the 34x pattern: third digits 1 and 5 follow the length
                       // rule, and the rest pick a 5- or 4-digit group from the fourth digit.
                       switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '5':
                                // 0351/0355
                                if ( len <= 13) {
                                    // Example: "3511234567" becomes "351-1234567".
                                    skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                    break ;
                                }
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                            default :
                                // other 035
                                if (len <= 4 ) {
                                    // As for 34x, four-digit numbers stop here with only the +49
                                    // dash.
                                    break ;
                                }
                                // Read again for the values the outer default gathered; 1 and 5
                                // have no case because they were handled above.
                                switch (editable.charAt(startpos+2)) {
                                    case '0':
                                        // 50X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '3' :
                                            case '5' :
                                                // Example: "35021234" becomes "35021-234".
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '2' :
                                        // 52X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '4' :
                                            case '6' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '3' :
                                        // 53X
                                        switch (editable.charAt(startpos+3)) {
                                           case '2' :
                                           case '4' :
                                           case '6' :
                                            case '8' :
                                               skipFormat = setDash1(len, dp, isTOA, editable,15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;

                                        }
                                        break ;
                                    case '4' :
                                         // 54X
                                         switch (editable.charAt(startpos+3)) {
                                            case '3' :
                                            case '5' :
                                            case '7' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '6' :
                                         // 56X
                                         switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '7' :
                                         // 57X
                                         switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '5' :
                                            case '7' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '8' :
                                         // 58X
                                         switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '7' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '9' :
                                         // 59X
                                         switch (editable.charAt(startpos+3)) {
                                            case '3' :
                                            case '5' :
                                            case '7' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    // Third digits 1 and 5 were taken above and 0 and 2 to 9 have
                                    // cases here, so this default is for a non-digit.
                                    default :
                                         skipFormat = true;
                                        break ;
                                }
                         break ;
                       }
                       break ;
                       
                       
                    case '6':
                       // 36x numbers repeat the same pattern with their own fourth-digit tables.
                       switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '5':
                                // 0361/0365
                                if ( len <= 13) {
                                    skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                    break ;
                                }
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                            default :
                                // other 036
                                if (len <= 4 ) {
                                    // Four-digit 36x numbers stop here with only the +49 dash.
                                    break ;
                                }
                                switch (editable.charAt(startpos+2)) {
                                    case '0':
                                        // 60X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '7' :
                                                // Example: "36021234" becomes "36021-234".
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '2' :
                                        // 62X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '5' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '3' :
                                        // 63X
                                        switch (editable.charAt(startpos+3)) {
                                           case '3' :
                                           case '7' :
                                                skipFormat = setDash1(len, dp, isTOA, editable,15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;

                                        }
                                        break ;
                                    case '4' :
                                         // 64X
                                         switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '5' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '6' :
                                         // 66X
                                         switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '2' :
                                            case '4' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '7' :
                                         // 67X
                                         switch (editable.charAt(startpos+3)) {
                                            case '3' :
                                            case '4' :
                                            case '6' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '8' :
                                         // 68X
                                         switch (editable.charAt(startpos+3)) {
                                            case '4' :
                                            case '7' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '9' :
                                         // 69X
                                         switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '6' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    // Only a non-digit third character reaches this default, and
                                    // it blocks every dash.
                                    default :
                                         skipFormat = true;
                                        break ;
                                }
                         break ;
                       }
                       break ;
                   
                    case '7':
                       // 37x numbers: 1 and 5 follow the length rule; 0, 8 and 9 take a 4-digit
                       // group without reading a fourth digit; the rest use fourth-digit tables.
                       switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '5':
                                // 0371/0375
                                if ( len <= 13) {
                                    skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                    break ;
                                }
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                            default :
                                // other 037
                                if (len <= 4 ) {
                                    // Four-digit 37x numbers get no group dash.
                                    break ;
                                }
                                switch (editable.charAt(startpos+2)) {
                                    case '0':
                                    case '8':
                                    case '9':
                                        // 70X 78X 79X
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                        break ;
                                    case '2':
                                        // 72X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '3':
                                         // 73X
                                         switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '6' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '4' :
                                         // 74X
                                         switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '3' :
                                            case '6' :
                                            case '7' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '6' :
                                         // 76X
                                         switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                                // Among 376x numbers only 3760 gets a 5-digit group.
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '7' :
                                         // 77X
                                         switch (editable.charAt(startpos+3)) {
                                            case '5' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    // Only a non-digit third character reaches this default, and
                                    // it blocks every dash.
                                    default :
                                         skipFormat = true;
                                        break ;
                                }
                         break ;
                       }
                       break ;

                    case '8':
                       // 38x numbers follow the 37x scheme, except that 0 and 9 take the 4-digit
                       // group directly and 86x also always takes four.
                       switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '5':
                                // 0381/0385
                                if ( len <= 13) {
                                    skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                    break ;
                                }
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                            default :
                                // other 038
                                if (len <= 4 ) {
                                    // Four-digit 38x numbers get no group dash.
                                    break ;
                                }
                                switch (editable.charAt(startpos+2)) {
                                    case '0':
                                    case '9':
                                        // 80X 89X
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                        break ;
                                    case '2':
                                        // 82X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '2' :
                                            case '3' :
                                            case '9' :
                                                // Example: "38201234" becomes "38201-234".
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '3':
                                        // 83X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '2' :
                                            case '3' :
                                            case '5' :
                                            case '7' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '4' :
                                        // 84X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '5' :
                                            case '6' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '6' :
                                        // 86X
                                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                        break ;
                                    case '7' :
                                        // 87X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '3' :
                                            case '5' :
                                            case '8' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '8' :
                                        // 88X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '5' :
                                            case '7' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    // Only a non-digit third character reaches this default.
                                    default :
                                        skipFormat = true;
                                        break ;
                                }
                         break ;
                       }
                       break ;

                    case '9':
                       // 39x numbers: 1 and 5 follow the length rule, and every other digit has a
                       // fourth-digit table below.
                       switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '5':
                                // 0391/0395
                                if ( len <= 13) {
                                    skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                    break ;
                                }
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                            default :
                                // other 039
                                if (len <= 4 ) {
                                    // Four-digit 39x numbers get no group dash.
                                    break ;
                                }
                                switch (editable.charAt(startpos+2)) {
                                    case '0':
                                        // 90X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '3' :
                                            case '5' :
                                            case '6' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '2':
                                        // 92X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '2' :
                                            case '4' :
                                            case '6' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '3':
                                        // 93X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '6' :
                                            case '8' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '4' :
                                        // 94X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                            case '2' :
                                            case '5' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '6' :
                                        // 96X
                                        switch (editable.charAt(startpos+3)) {
                                            case '0' :
                                                // Among 396x numbers only 3960 gets a 5-digit group.
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '7' :
                                        // 97X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '4' :
                                            case '5' :
                                            case '7' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '8' :
                                        // 98X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '3' :
                                            case '5' :
                                            case '6' :
                                            case '8' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    case '9' :
                                        // 99X
                                        switch (editable.charAt(startpos+3)) {
                                            case '2' :
                                            case '3' :
                                            case '5' :
                                            case '7' :
                                            case '9' :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 15, 5);
                                                break ;
                                            default :
                                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                                break ;
                                        }
                                        break ;
                                    // Only a non-digit third character reaches this default.
                                    default :
                                        skipFormat = true;
                                        break ;
                                }
                         break ;
                       }
                       break ;

                    // Second characters 0 to 9 all have cases, so a non-digit here blocks every
                    // dash.
                    default :
                        skipFormat = true;
                        break ;
                }
                break ;

            case '4':
                // 4x numbers read only the second and third characters, so no length guard is
                // needed; len is already at least 3.
                switch (editable.charAt(startpos+1)) {
                    case '0':
                        // 40 gets a 2-digit group: "4012345678" becomes "40-12345678".
                        skipFormat = setDash1(len, dp, isTOA, editable, 12, 2);
                        break;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '8':
                        // For 41 to 44 and 48, a third digit of 1 gives a 3-digit group and
                        // anything else a 4-digit one: "4211234567" becomes "421-1234567".
                        if ('1' == editable.charAt(startpos+2)) {
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        }
                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                        break;
                    case '5':
                        // Example: "4571234567" becomes "457-1234567".
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '7':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    case '6':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    case '7':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '8':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    case '9':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    // Only a non-digit second character reaches this default, and it blocks every
                    // dash.
                    default:
                        skipFormat = true;
                        break;
                }
                break;

            case '5':
                // 5x numbers need a fourth digit; at len 3 only the +49 dash is applied.
                if (len <= 3) {
                    break;
                }
                // Each second digit has a case; the third digit chooses a 3-digit group for the
                // listed values and a 4-digit group otherwise.
                switch (editable.charAt(startpos+1)) {
                    case '0':
                        switch (editable.charAt(startpos+2)) {
                            case '0':
                            case '1':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    case '1':
                    case '2':
                    case '4':
                    case '5':
                    case '6':
                        // Example: "5211234567" becomes "521-1234567", while "5221234567" becomes
                        // "5221-234567".
                        if ('1' == editable.charAt(startpos+2)) {
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        }
                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                        break;
                    case '3':
                    case '8':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    case '7':
                    case '9':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    // Only a non-digit second character reaches this default.
                    default:
                        skipFormat = true;
                        break;
                }
                break;

            case '6':
                // 069
                if ('9' == editable.charAt(startpos+1)) {
                    // 69 takes a 2-digit group ahead of the len guard below, so even "691" becomes
                    // "69-1".
                    skipFormat = setDash1(len, dp, isTOA, editable, 12, 2);
                    break;
                }
                // Other 6x numbers need a fourth digit.
                if (len <= 3) {
                    break;
                }
                // Example: "6211234567" becomes "621-1234567", while "6221234567" becomes
                // "6221-234567".
                switch (editable.charAt(startpos+1)) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '5':
                    case '7':
                    case '8':
                        if ('1' == editable.charAt(startpos+2)) {
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        }
                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                        break;
                    case '4':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    // For 66x both 0 and 1 in third place give the 3-digit group.
                    case '6':
                        switch (editable.charAt(startpos+2)) {
                            case '0':
                            case '1':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    // With 9 handled above and the other digits covered, only a non-digit reaches
                    // here.
                    default:
                        skipFormat = true;
                        break;
                }
                break;
                   
            case '7':
                // 0700
                if (editable.subSequence(startpos, startpos+3).toString().equals("700")) {
                    // 700 numbers use the 331 length rule: a 3-digit group up to 13 digits, a
                    // 4-digit group at 14, and no dash beyond. This runs before the len guard, so
                    // a bare "700" reaches setDash1 and stores no index.
                    if (len <= 13) {
                        skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                        break;
                    }
                    skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                    break ;
                }
                // Other 7x numbers need a fourth digit.
                if (len <= 3) {
                    break;
                }
                // Each second digit has a case; which third digits give a 3-digit group differs
                // per case.
                switch (editable.charAt(startpos+1)) {
                    case '0':
                    case '4':
                    case '5':
                    case '6':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    case '1':
                    case '3':
                        if ('1' == editable.charAt(startpos+2)) {
                            skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                            break;
                        }
                        skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                        break;
                    case '2':
                    case '7':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    case '8':
                        // For 78x the mapping is reversed: third digits 0 and 2 to 5 give a
                        // 4-digit group, and every other character, a non-digit included, gives
                        // three.
                        switch (editable.charAt(startpos+2)) {
                            case '0':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                        }
                        break;
                    case '9':
                        switch (editable.charAt(startpos+2)) {
                            case '1':
                            case '2':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break;
                    // Only a non-digit second character reaches this default.
                    default:
                        skipFormat = true;
                        break;
                }
                break;
                   
            case '8':
                // 0800
                if (editable.subSequence(startpos, startpos+3).toString().equals("800")) {
                    // 800 numbers take a 3-digit group and are tested before the 89 check and the
                    // len guard: "8001234567" becomes "800-1234567".
                    skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                    break;
                }
                // 089
                if ('9' == editable.charAt(startpos+1)) {
                    // Also ahead of the len guard, so a three-digit 89 number gets its dash after
                    // two digits: "891" becomes "89-1".
                    skipFormat = setDash1(len, dp, isTOA, editable, 12, 2);
                    break;
                }
                // Remaining 8x numbers need a fourth digit.
                if (len <= 3) {
                    break;
                }
                switch (editable.charAt(startpos+1)) {
                    // Example: "8011234567" becomes "801-1234567", while "8021234567" becomes
                    // "8021-234567".
                    case '0':
                        // 080X
                        switch (editable.charAt(startpos+2)) {
                            case '0':
                            case '1':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break ;
                            default :
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                        }
                        break ;
                    case '1':
                        // 081X
                    case '2':
                        // 082X
                    case '3':
                        // 083X
                    case '7':
                         //087X
                          if ('1' == editable.charAt(startpos+2)) {
                             // Shared by 81, 82, 83 and 87; for example "8311234567" becomes
                             // "831-1234567".
                             skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                             break;
                          }
                          skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                          break;
                    case '4':
                        // 084X
                        switch (editable.charAt(startpos+2)){
                            case '1':
                            case '7':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break ;
                    case '5':
                         //085X
                        switch (editable.charAt(startpos+2))
                        {
                            case '1':
                            case '2':
                                 skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                 break;
                            default :
                                skipFormat = setDash1(len, dp, isTOA, editable, 14 ,4);
                                break;                            
                        }
                        break ;
                    case '6':
                         //086X
                        switch (editable.charAt(startpos+2))
                        {
                            case '0':
                            case '1':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                               skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                               break;                          
                        }
                        break ;
                    case '8':
                        //088X
                        switch (editable.charAt(startpos+2))
                        {
                            case '1':
                            case '3':
                            case '7':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default :
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break ;
                    // With 9 handled above and 0 to 8 covered, only a non-digit second character
                    // reaches here.
                    default :
                        skipFormat = true;
                        break;
                }
                break;
                    
            case '9':
                // 0900
                if (editable.subSequence(startpos, startpos+3).toString().equals("900")) {
                    // 900 numbers get dashes after the third and fourth digits and, with +49, use
                    // all three DashPositions slots: "+499001234567" becomes "+49-900-1-234567".
                    skipFormat = setDash3(len, dp, isTOA, editable, 13, 3, 4);
                    break;
                }
                // Other 9x numbers need a fourth digit.
                if (len <= 3) {
                    break;
                }
                // Each second digit has a case, and the third digit picks the group size.
                switch (editable.charAt(startpos+1))
                {
                    // Example: "9071234567" becomes "9071-234567".
                    case '0':
                        // 090X
                        switch (editable.charAt(startpos+2)) {
                            case '7':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break ;
                            // Any other third character, a non-digit included, takes a 3-digit
                            // group here rather than blocking the dashes; need2Parse still rejects
                            // '+', '*' and '#' at that index.
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                        }
                        break ;
                    case '1':
                        // 091X
                    case '2':
                        // 092X
                         switch (editable.charAt(startpos+2)) {
                             case '1':
                                 skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                 break;
                             default:
                                 skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                 break;
                      }
                        break ;
                    case '3':
                    case '4':
                         //093X 094X
                        switch (editable.charAt(startpos+2)){
                            case '1':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break ;
                    case '5':
                    case '8':
                    case '9':
                         //095X 098X 099X
                        switch (editable.charAt(startpos+2))
                        {
                            case '1':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                               skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                               break;                          
                        }
                        break ;
                    case '6':
                         //096X
                        switch (editable.charAt(startpos+2))
                        {
                            case '1':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default:
                               skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                               break;                          
                        }
                        break ;
                    case '7':
                        //097X
                        switch (editable.charAt(startpos+2))
                        {
                            case '1':
                            case '5':
                            case '8':
                            case '9':
                                skipFormat = setDash1(len, dp, isTOA, editable, 13, 3);
                                break;
                            default :
                                skipFormat = setDash1(len, dp, isTOA, editable, 14, 4);
                                break;
                        }
                        break ;
                    // Only a non-digit second character reaches this default.
                    default :
                        skipFormat = true;
                        break;
                }
                break;
                    
            // Reached when the first counted character is not 1 to 9, for example a leading 0, '+'
            // or '*'; the method ends with the dash-free text from the strip loop and no dash, not
            // even after +49.
            default :
                return;
                    
        }
            
        // skipFormat means the stored indexes are ignored and the stripped snapshot is written
        // back.
        if (skipFormat == true) {
            editable.replace(0, length, saved);
        } else {
            int total_dash = dp.getNumDashes();
            // Indexes were stored for the dash-free text, so each must move right by the number of
            // dashes already inserted.
            for (int j = 0; j < total_dash; j++ ) {
                int dash_pos = dp.getDashPosition(j);
                // Replacing an empty range inserts without removing anything. With stored indexes
                // 3 and 5, "+49301234567" becomes "+49-301234567" and then "+49-30-1234567" by
                // inserting at 5+1=6; this works only because the indexes ascend.
                editable.replace(dash_pos+j, dash_pos+j, "-");
                
            }
        }
    }
    
    /**
     * Fixed-size, append-only list of dash indexes in dash-free coordinates; format makes a fresh
     * one per call and reads it back in storage order.
     */
    private static class DashPositions {
        /**
         * Count of stored indexes, which is also the next free slot.
         */
        private int numDashes;
        /**
         * Three slots cover the most any path stores: the +49 dash plus two from setDash3. A
         * fourth nextDash call would throw ArrayIndexOutOfBoundsException.
         */
        private int[] dashPositions;
    
        public DashPositions() {
            numDashes = 0;
            dashPositions = new int[3];
        }
        
        /**
         * No check against numDashes; format only asks for indexes below getNumDashes().
         */
        public int getDashPosition(int dash_index) {
            return dashPositions[dash_index];
        }
        
        public int getNumDashes() {
            return numDashes;
        }
        
        public void nextDash(int position) {
            // Post-increment writes into the slot at the current count and then advances it, so
            // entries keep call order.
            dashPositions[numDashes++] = position; 
        }
    }
   
}
