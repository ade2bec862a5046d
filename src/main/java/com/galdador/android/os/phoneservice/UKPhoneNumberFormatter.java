/*
 * Chooses UK dash groups from the leading national digits and lets TrunkPrefixFormatter re-dash
 * the text. Ranges it doesn't know return null, and such numbers keep what was typed.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

/**
 * Domestic numbers must start with '0'. For example, "02071234567" becomes "020-7123-4567", and
 * "+442071234567" becomes "+44-20-7123-4567".
 */
class UKPhoneNumberFormatter{
    public static void format(Editable text) {
        TrunkPrefixFormatter.format(text, "+44", national -> {
            if (national.startsWith("02")) {
                // London, Cardiff and others: 020-7123-4567
                return new int[] {3, 4, 4};
            } else if (national.startsWith("07")) {
                // mobiles: 07123-456789
                return new int[] {5, 6};
            } else if (national.startsWith("011")
                    || (national.startsWith("01") && national.length() > 3 && national.charAt(3) == '1')) {
                // large cities: 0113-496-0000, 0161-496-0000
                return new int[] {4, 3, 4};
            } else if (national.startsWith("01")) {
                // other areas: 01632-960000
                return new int[] {5, 6};
            } else if (national.startsWith("03") || national.startsWith("08")
                    || national.startsWith("09")) {
                // non-geographic: 0300-123-4567, 0800-123-4567
                return new int[] {4, 3, 4};
            }
            // no known range
            return null;
        });
    }
}
