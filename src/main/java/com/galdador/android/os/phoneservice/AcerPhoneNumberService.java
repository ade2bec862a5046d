package com.galdador.android.os.phoneservice;

import android.os.SystemProperties;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.android.internal.telephony.MccTable;

/**
 * Chooses a phone number format by country and applies the matching formatter to an Editable in
 * place.
 */
public class AcerPhoneNumberService {
    private static final boolean DBG = false;
    private static String LOG_TAG = "AcerPhoneNumberService";

    public static final int FORMAT_UNKNOWN = 0;
    public static final int FORMAT_NANP = 1;
    public static final int FORMAT_JAPAN = 2;
    public static final int FORMAT_TAIWAN = 3;
    public static final int FORMAT_CHINA = 4;
    public static final int FORMAT_HONGKONG = 5;
    public static final int FORMAT_UK = 6;
    public static final int FORMAT_IT = 7;
    public static final int FORMAT_FR = 8;
    public static final int FORMAT_ES = 9;
    public static final int FORMAT_DE = 10;

    private static final int NANP_STATE_DIGIT = 1;
    private static final int NANP_STATE_PLUS = 2;
    private static final int NANP_STATE_ONE = 3;
    private static final int NANP_STATE_DASH = 4;

    /**
     * Formats the specified {@code text} of a phone number for display using
     * Japan phone number format.
     */
    public static void formatJapaneseNumber(Editable text) {
    	JapanesePhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code text} of a phone number for display using
     * Taiwan phone number format.
     */
    public static void formatTaiwaneseNumber(Editable text) {
    	TaiwanesePhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code text} of a phone number for display using
     * China phone number format.
    */
    public static void formatChinaNumber(Editable text){
    	ChinaPhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code text} of a phone number for display using
     * Hongkong phone number format.
    */
    public static void formatHongkongNumber(Editable text) {
    	HongkongPhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code text} of a phone number for display using
     * UK phone number format.
    */
    public static void formatUKNumber(Editable text) {
    	UKPhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code text} of a phone number for display using
     * IT phone number format.
    */
    public static void formatITNumber(Editable text) {
    	ITPhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code text} of a phone number for display using
     * France phone number format.
    */
    public static void formatFRNumber(Editable text) {
    	FRPhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code text} of a phone number for display using
     * Spain phone number format.
    */
    public static void formatESNumber(Editable text) {
    	ESPhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code text} of a phone number for display using
     * German phone number format.
    */
    public static void formatDENumber(Editable text) {
    	DEPhoneNumberFormatter.format(text);
    }

    /**
     * Formats the specified {@code number} using the format type of the
     * current emergency MCC, see {@link #getAcerFormatTypeForEMcc()}.
     */
    public static String acerFormatNumber(String number) {
        SpannableStringBuilder text = new SpannableStringBuilder(number);
        acerFormatNumber(text, getAcerFormatTypeForEMcc());
        return text.toString();
    }

    public static String acerFormatNumber(String number, int defaultFormattingType) {
        SpannableStringBuilder text = new SpannableStringBuilder(number);
        acerFormatNumber(text, defaultFormattingType);
        return text.toString();
    }
    
	/**
	 * Returns the format type for the country of the MCC stored in
	 * persist.rild.ecc.mcc, or {@link #FORMAT_UNKNOWN} if none is set.
	 */
    public static int getAcerFormatTypeForEMcc() {
        // An unset or zero MCC means no country is known, so the number is left as it is.
        int mcc = SystemProperties.getInt("persist.rild.ecc.mcc", 0);

        return (mcc != 0) ? getAcerFormatTypeFromCountryCode(MccTable.countryCodeForMcc(mcc)) : FORMAT_UNKNOWN;
    }

    /**
     * Country codes are compared case-insensitively. The NANP list is checked before Japan, and
     * any other country gives FORMAT_UNKNOWN.
     */
    private static int getAcerFormatTypeFromCountryCode(String country) {
        if (0 == ("tw").compareToIgnoreCase(country)) {
        	return FORMAT_TAIWAN;
        } else if (0 == ("cn").compareToIgnoreCase(country)) {
            return FORMAT_CHINA;
        } else if (0 == ("hk").compareToIgnoreCase(country)) {
            return FORMAT_HONGKONG;
        } else if (0 == ("gb").compareToIgnoreCase(country)) {
            return FORMAT_UK;
        } else if (0 == ("it").compareToIgnoreCase(country)) {
            return FORMAT_IT;
        } else if (0 == ("fr").compareToIgnoreCase(country)) {
            return FORMAT_FR;
        } else if (0 == ("es").compareToIgnoreCase(country)) {
            return FORMAT_ES;
        } else if (0 == ("de").compareToIgnoreCase(country)) {
            return FORMAT_DE;
        } else {
            for (String c : NANP_COUNTRIES) {
                if (0 == c.compareToIgnoreCase(country)) {
                    return FORMAT_NANP;
                }
            }
            if (0 == ("jp").compareToIgnoreCase(country)) {
            	return FORMAT_JAPAN;
            }
        }

        return FORMAT_UNKNOWN;
    }
    
    /**
     * Formats the specified {@code text} according to the specified <code>formattingType</code>,
     * which should be one of {@link #FORMAT_UNKNOWN}, {@link #FORMAT_NANP} and so on.
     * A leading +E.164 country code overrides the given type.
     */
    public static void acerFormatNumber(Editable text, int defaultFormattingType) {
    	int formatType = defaultFormattingType;

    	// A leading '+' country code overrides the given type. For example, "+442071234567" with
    	// FORMAT_NANP is formatted as FORMAT_UK. "+1" alone is too short to get here.
    	if (text.length() > 2 && text.charAt(0) == '+') {
    		if (text.charAt(1) == '1') {
    			formatType = FORMAT_NANP;
    		}
    		// Once an earlier prefix has changed the type, later prefixes are not tried.
    		if (text.length() >= 3 && defaultFormattingType == formatType) {
    			if (text.charAt(1) == '4') { // '4'
    				if (text.charAt(2) == '4') {
    					formatType = FORMAT_UK;
    				} else if (text.charAt(2) == '9') {
    					formatType = FORMAT_DE;
    				}
    			} else if (text.charAt(1) == '3') { // '3'
    				if (text.charAt(2) == '3') {
    					formatType = FORMAT_FR;
    				} else if (text.charAt(2) == '4') {
    					formatType = FORMAT_ES;
    				} else if (text.charAt(2) == '9') {
    					formatType = FORMAT_IT;
    				}
    			} else if (text.charAt(1) == '8') { // '8'
    				if (text.charAt(2) == '1') {
    					formatType = FORMAT_JAPAN;
    				} else if (text.charAt(2) == '6') {
    					formatType = FORMAT_CHINA;
    				}
    			}
    		}

    		// The three-digit codes 852 and 886 are tried only when no two-digit code has changed
    		// the type.
    		if (text.length() >= 4 && '8' == text.charAt(1) && defaultFormattingType == formatType) {
    			if (text.charAt(2) == '5' && text.charAt(3) == '2') {
    				formatType = FORMAT_HONGKONG;
    			} else if (text.charAt(2) == '8' && text.charAt(3) == '6') {
    				formatType = FORMAT_TAIWAN;
    			}
    		}
    	}

    	switch(formatType) {
    	case FORMAT_UNKNOWN:
    		/* keep the original string, do nothing. */
    		break;
    	case FORMAT_NANP:
    		formatNanpNumber(text);
    		break;
    	case FORMAT_JAPAN:
    		formatJapaneseNumber(text);
    		break;
    	case FORMAT_TAIWAN:
    		formatTaiwaneseNumber(text);
    		break;
    	case FORMAT_CHINA:
    		formatChinaNumber(text);
    		break;
    	case FORMAT_HONGKONG:
    		formatHongkongNumber(text);
    		break;
    	case FORMAT_UK:
    		formatUKNumber(text);
    		break;
    	case FORMAT_IT:
    		formatITNumber(text);
    		break;
    	case FORMAT_FR:
            formatFRNumber(text);
            break;
    	case FORMAT_ES:
    		formatESNumber(text);
    		break;
    	case FORMAT_DE:
    		formatDENumber(text);
    		break;
    	default:
    		break;
    	}
    }

    /** Formats a phone number for display using NANP-type formatting.
     * Special cases (eg 911) are not formatted.
    */
    public static void formatNanpNumber(Editable text) {
        int length = text.length();
        // Both limits count the dashes already present, since they are checked before stripping.
        // Input must be 6 to 15 characters long, and "+1-nnn-nnn-nnnn" is 15.
        if (length > "+1-nnn-nnn-nnnn".length()) {
            // The string is too long to be formatted
            return;
        }

        if (length <= 5) {
            // The string is too short to be formatted
            return;
        }

        // Written back over the text whenever formatting is abandoned.
        CharSequence saveText = text.subSequence(0, length);

        // Strip the dashes first, as we're going to add them back
        for (int i = 0; i < text.length();) {
            if (text.charAt(i) == '-') {
                text.delete(i, i+1);
                continue;
            }
            i++;
        }

        length = text.length();

        // Holds at most three dashes: one after a leading 1, and one each before the 4th and 7th
        // counted digits.
        int[] dashPositions = new int[3];
        int numDashes = 0;
        int state = NANP_STATE_DIGIT;
        int numDigits = 0;

        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '1':
                    // A leading 1, or a 1 straight after '+', is not counted as a digit, and the
                    // next digit gets a dash in front. A later 1 falls through and counts as an
                    // ordinary digit.
                    if (numDigits == 0 || state == NANP_STATE_PLUS) {
                        state = NANP_STATE_ONE;
                        break;
                    }
                    // fall through
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '0':
                    // Only "+1" numbers are formatted; '+' followed by any other digit restores
                    // the input.
                    if (state == NANP_STATE_PLUS) {
                        // Only NANP number supported for now
                        text.replace(0, length, saveText);
                        return;
                    } else if (state == NANP_STATE_ONE) {
                        // Found either +1 or 1, follow it up with a dash
                        dashPositions[numDashes++] = i;
                    } else if (state != NANP_STATE_DASH && (numDigits == 3 || numDigits == 6)) {
                        // Found a digit that should be after a dash that isn't
                        dashPositions[numDashes++] = i;
                    }
                    state = NANP_STATE_DIGIT;
                    numDigits++;
                    break;

                case '-':
                    state = NANP_STATE_DASH;
                    break;

                case '+':
                    if (i == 0) {
                        // Plus is only allowed as the first character
                        state = NANP_STATE_PLUS;
                        break;
                    }
                    // Fall through
                default:
                    // Unknown character, bail on formatting
                    text.replace(0, length, saveText);
                    return;
            }
        }

        // Example: "5551234" plans dashes before positions 3 and 6. Dropping the last one gives
        // "555-1234".
        if (numDigits == 7) {
            // With 7 digits, drop the last dash.
            numDashes--;
        }

        for (int i = 0; i < numDashes; i++) {
            int pos = dashPositions[i];
            // Each inserted dash shifts later positions by one, hence pos + i. For example,
            // "18005551234" plans positions 1, 4 and 7 and becomes "1-800-555-1234".
            text.replace(pos + i, pos + i, "-");
        }

        // Remove trailing dashes
        for (int len = text.length();
                len > 0 && text.charAt(len-1) == '-';
                len--) {
            text.delete(len-1, len);
        }
    }
    
	/**
     * List of countries (expressed as ISO 3166-1 country codes) which use the
     * NANP (North American Numbering Plan).
     */
    private static final String NANP_COUNTRIES[] = {
        "US", // United States
        "CA", // Canada
        "AS", // American Samoa
        "AI", // Anguilla
        "AG", // Antigua and Barbuda
        "BS", // Bahamas
        "BB", // Barbados
        "BM", // Bermuda
        "VG", // British Virgin Islands
        "KY", // Cayman Islands
        "DM", // Dominica
        "DO", // Dominican Republic
        "GD", // Grenada
        "GU", // Guam
        "JM", // Jamaica
        "PR", // Puerto Rico
        "MS", // Montserrat
        "MP", // Northern Mariana Islands
        "KN", // Saint Kitts and Nevis
        "LC", // Saint Lucia
        "VC", // Saint Vincent and the Grenadines
        "TT", // Trinidad and Tobago
        "TC", // Turks and Caicos Islands
        "VI", // U.S. Virgin Islands
    };
}
