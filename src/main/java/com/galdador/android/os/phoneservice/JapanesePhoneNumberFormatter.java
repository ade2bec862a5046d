/*
 * Chooses Japanese dash groups from the leading national digits and hands the number to
 * TrunkPrefixFormatter, which strips, checks and re-dashes the text in place.
 */
package com.galdador.android.os.phoneservice;

import android.text.Editable;

/**
 * Domestic numbers must start with '0'. For example, "0312345678" becomes "03-1234-5678", and
 * "+81312345678" becomes "+81-3-1234-5678".
 */
class JapanesePhoneNumberFormatter{
    public static void format(Editable text) {
        // Order matters: "0120" and "0800" are tested before "080", so "08001234567" becomes
        // "0800-123-4567" rather than mobile 3-4-4. No branch returns null, so every all-digit
        // number that fits its groups gets dashes.
        TrunkPrefixFormatter.format(text, "+81", national -> {
            if (national.startsWith("03") || national.startsWith("06")) {
                // Tokyo and Osaka: 03-1234-5678
                return new int[] {2, 4, 4};
            } else if (national.startsWith("0120")) {
                // toll free: 0120-123-456
                return new int[] {4, 3, 3};
            } else if (national.startsWith("0800")) {
                // toll free: 0800-123-4567
                return new int[] {4, 3, 4};
            } else if (national.startsWith("070") || national.startsWith("080")
                    || national.startsWith("090") || national.startsWith("050")) {
                // mobile and IP phones (0800 is toll free): 090-1234-5678
                return new int[] {3, 4, 4};
            }
            // other areas: 045-123-4567
            return new int[] {3, 3, 4};
        });
    }
}
