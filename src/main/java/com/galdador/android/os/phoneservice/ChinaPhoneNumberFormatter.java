/*
 * Inserts dashes into a Chinese phone number, optionally prefixed with +86, editing the Editable
 * in place. format strips existing dashes and measures the digits before the first pause or
 * separator. It then picks a grouping from the leading digits and collects dash positions in a
 * DashPositions. setDash1 and setDash3 add those positions and, through need2Parse, decide whether
 * to reject, which leaves the dash-free text.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

/* Formats a phone number for display using china-type formatting.
 * Special cases (eg 911) are not formatted.
 */
class ChinaPhoneNumberFormatter {
	
	public static void format(Editable text){
        DashPositions dp = new DashPositions();
        int length = text.length();
        int root = 0;
        boolean isTOA = false;
        // The length and prefix checks run before dashes are stripped. For +86 the first dash goes
        // right after the prefix, at index 3, and root marks where the national digits start.
        if(length >= 3 && text.subSequence(0, 3).toString().equals("+86")){
            if(length == 3){
                return;
            }else{
                root = 3;
                dp.nextDash(3);
                isTOA = true;
            }
        }else if(length <= 8){
            /* simple case: must be a short number */
            return;
        }
        
		for (int i = 0; i < text.length();) {
            if (text.charAt(i) == '-') {
                text.delete(i, i+1);
                continue;
            }
            i++;
        }
        length = text.length();
        // Taken after stripping, so a rejected number comes back without the dashes it arrived
        // with.
        CharSequence saveText = text.subSequence(0, length);
        
        /* Only the part before the first 'p', 'w', ',' or ';' is formatted. */
        boolean reject = false;
        String str = new String(text.toString());
        // Chained calls leave minLength at the earliest of the four characters, or the full length
        // if none occurs. For example, '13912345678p9' gives 11.
        int minLength = getMinLength(str.indexOf('p'), length);
        minLength = getMinLength(str.indexOf('w'), minLength);
        minLength = getMinLength(str.indexOf(','), minLength);
        minLength = getMinLength(str.indexOf(';'), minLength);
        
        // Covers '+86' followed directly by a pause or separator, where there are no digits to
        // group.
        if (minLength <= root) {
            text.replace(0, length, saveText);
        } else {
        	int num = minLength - root;
            if (num > 8) {
                // First digit after the prefix picks the grouping. For example, '13912345678'
                // reaches setDash3(11, 3, 7) and becomes 139-1234-5678.
                switch (text.charAt(root)) {
                case '3':
                    if ('0' == text.charAt(root+1)) {
                        reject = true;
                    } else {
                        reject = setDash1(num, dp, isTOA, text, 11, 3);
                    }
                    break;
                case '8':
                case '4':
                    // 400/800-style numbers, limited to ten digits and grouped 3-3-4:
                    // '+864001234567' becomes '+86-400-123-4567'.
                    if ('0' == text.charAt(root+1) && '0' == text.charAt(root+2)) {
                        reject = setDash3(num, dp, isTOA, text, 10, 3, 6);
                    } else {
                        reject = setDash1(num, dp, isTOA, text, 11, 3);
                    }
                    break;
                case '2':
                    reject = setDash1(num, dp, isTOA, text, 10, 2);
                    break;
                case '1':
                	switch (text.charAt(root+1)) {
                	case '0':
                	case '1':
                	case '2':
                	case '9':
                        reject = setDash1(num, dp, isTOA, text, 10, 2);
                        break;
                	case '3':
                	case '4':
                	case '5':
                	case '6':
                	case '7':
                	case '8':
                        reject = setDash3(num, dp, isTOA, text, 11, 3, 7);
						break;
                	default:
                		// Other second digits add no dashes of their own; only a +86 dash, if any,
                		// is inserted.
                		break;
                	}
                    break;
                case '9':
                case '7':
                case '6':
                case '5':
                    reject = setDash1(num, dp, isTOA, text, 11, 3);
                    break;
                default:
                	// Returns without inserting anything, not even the +86 dash, leaving the
                	// dash-free text.
                	return;
                }
            }else {
                // Eight digits or fewer get no grouping; only the +86 dash is added unless the
                // number starts with one of these characters.
                switch (text.charAt(root)) {
                case '0':
                case '*':
                case '#':
                case '+':
                    reject = true;
                    break;
                default:
                	break;
                }
            }

            if (reject) {
                text.replace(0, length, saveText);
            } else {
            	int numDashes = dp.getNumDashes();
                for (int i = 0; i < numDashes; i++) {
                    int pos = dp.getDashPosition(i);
                    // Positions refer to the dash-free text, so each is shifted by the count of
                    // dashes already inserted before it.
                    text.replace(pos + i, pos + i, "-");
                }
            }
        }
	}
	
    /**
     * Treats a missing character (-1) or one at or past len as absent, keeping the smaller bound.
     */
    private static final int getMinLength (int index, int len){
        if((index!=-1) && (index<len)){
            return index;
        }else{
            return len;
        }
    }
	
    /**
     * Holds at most three positions: the +86 dash plus the two setDash3 can add.
     */
    private static class DashPositions {
    	private int numDashes = 0;
    	private int[] dashPositions = new int[3];

        public DashPositions() {
        	numDashes = 0;
        	dashPositions = new int[3];
        }
        
        public int getDashPosition(int index) {
        	return dashPositions[index];
        }
        public int getNumDashes() {
        	return numDashes;
        }
        public void nextDash(int pos) {
            dashPositions[numDashes++] = pos;
        }
    }
    
	/**
	 * Rejects numbers over lenLimit digits or containing a control character. Otherwise it adds
	 * one dash after the area code, shifted by 3 for +86. For example, '+862012345678' yields
	 * dashes at 3 and 5, giving '+86-20-12345678'.
	 */
	private static boolean setDash1(int numDigits, DashPositions dp, boolean isTOA, Editable text, int lenLimit, int locationOfSecondDash) {
		boolean reject = true;
		
		reject = (numDigits > lenLimit || (!need2Parse(text, isTOA)));
		if (!reject) {
			if (numDigits > locationOfSecondDash) {
				dp.nextDash(isTOA ? locationOfSecondDash + 3 : locationOfSecondDash);
			}
			
		}
		
		return reject;
	}
	
	/**
	 * Same reject rule as setDash1. It adds both dashes when the digits run past the second
	 * position, and only the first when they run past the first.
	 */
	private static boolean setDash3(int numDigits, DashPositions dp, boolean isTOA, Editable text, int lenLimit, int locationOfFirstDash, int locationOfSecondDash) {
		boolean reject = true;
		
		reject = (numDigits > lenLimit || (!need2Parse(text, isTOA)));
		if (!reject) {
			if (numDigits > locationOfSecondDash) {
                dp.nextDash(isTOA ? locationOfFirstDash + 3 : locationOfFirstDash);
                dp.nextDash(isTOA ? locationOfSecondDash + 3 : locationOfSecondDash);
			} else if (numDigits > locationOfFirstDash) {
                dp.nextDash(isTOA ? locationOfFirstDash + 3 : locationOfFirstDash);
            }
		}
		
		return reject;
	}
	
	private static boolean need2Parse(Editable text, boolean isTOA) {
		boolean parseFurther = true;
		int end = text.length();
		// Scanning starts after the leading digits, at index 4 with +86 or 2 without, and runs to
		// the end of the text. Any '*', '#' or '+' found, even after a pause character, rejects
		// the number.
		int startPtr = (isTOA)?4:2;
		for (int i = startPtr; i < end; i++) {
            switch (text.charAt(i)) {
            case '*':
            case '#':
            case '+':
                parseFurther = false;
                break;
            }
            if (!parseFurther) {
            	break;
            }
        }
		return parseFurther;
	}
}
