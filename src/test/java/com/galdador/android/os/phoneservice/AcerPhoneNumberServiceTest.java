/*
 * Checks the phone service's static number formatter. One helper feeds pairs of input and expected
 * output for each format type. Further tests cover the leading-digit rules of Japan and the UK,
 * and the case where a plus prefix chooses the country. The last test sets the emergency-call
 * country property through Robolectric's shadow, showing that the one-argument overload takes its
 * type from it.
 */
package com.galdador.android.os.phoneservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AcerPhoneNumberServiceTest {
    /**
     * inAndOut alternates input and expected output, so its length must be even; an odd length
     * throws ArrayIndexOutOfBoundsException on the last input, and the first mismatch ends the
     * test.
     */
    private static void assertFormats(int type, String... inAndOut) {
        for (int i = 0; i < inAndOut.length; i += 2) {
            assertEquals(inAndOut[i + 1], AcerPhoneNumberService.acerFormatNumber(inAndOut[i], type));
        }
    }

    @Test
    public void eachFormatTypeFormatsItsCountrysNumbers() {
        // For NANP, a number with a leading 1 and a p pause suffix comes back unchanged. The other
        // types group the digits and keep the pause suffix after the groups. Short service codes
        // stay as typed.
        assertFormats(AcerPhoneNumberService.FORMAT_NANP, "6505551234", "650-555-1234",
                "+16505551234", "+1-650-555-1234", "16505551234p12", "16505551234p12", "911", "911");
        assertFormats(AcerPhoneNumberService.FORMAT_TAIWAN, "0912345678", "0912-345-678",
                "+886912345678", "+886-912-345-678", "0912345678p1", "0912-345-678p1", "#1234", "#1234");
        assertFormats(AcerPhoneNumberService.FORMAT_CHINA, "13912345678", "139-1234-5678",
                "+8613912345678", "+86-139-1234-5678", "13912345678p1", "139-1234-5678p1", "*123", "*123");
        assertFormats(AcerPhoneNumberService.FORMAT_HONGKONG, "23456789", "2345-6789",
                "+85223456789", "+852-2345-6789", "23456789p1", "2345-6789p1", "#123", "#123");
        assertFormats(AcerPhoneNumberService.FORMAT_IT, "3123456789", "312-3456789",
                "+393123456789", "+39-312-3456789", "3123456789p1", "312-3456789p1", "#123", "#123");
        assertFormats(AcerPhoneNumberService.FORMAT_FR, "612345678", "6-12-34-56-78",
                "+33612345678", "+33-6-12-34-56-78", "612345678p1", "6-12-34-56-78p1", "*123", "*123");
        assertFormats(AcerPhoneNumberService.FORMAT_ES, "612345678", "612-345-678",
                "+34612345678", "+34-612-345-678", "612345678p1", "612-345-678p1", "#123", "#123");
        // For DE only the international form and a short code are checked.
        assertFormats(AcerPhoneNumberService.FORMAT_DE, "+4930123456", "+49-30-123456", "*123", "*123");
        // FORMAT_UNKNOWN returns the input unchanged.
        assertFormats(AcerPhoneNumberService.FORMAT_UNKNOWN, "0912345678", "0912345678");
    }

    @Test
    public void japaneseNumbersSplitByTheirLeadingDigits() {
        // The area code length follows the leading digits: 03 is followed by 4-4, 090 and 050 by
        // 4-4, 0120 by 3-3, 0800 by 3-4 and 045 by 3-4. With +81 the trunk 0 is dropped, so 03
        // becomes 3. A star, two digits or twelve digits leave the input as is.
        assertFormats(AcerPhoneNumberService.FORMAT_JAPAN, "0312345678", "03-1234-5678",
                "+81312345678", "+81-3-1234-5678", "09012345678p1", "090-1234-5678p1",
                "+819012345678", "+81-90-1234-5678", "05012345678", "050-1234-5678",
                "0120123456", "0120-123-456", "08001234567", "0800-123-4567",
                "+818001234567", "+81-800-123-4567",
                "+81120123456", "+81-120-123-456", "0451234567", "045-123-4567",
                "03*1234", "03*1234", "12", "12", "031234567890", "031234567890");
    }

    @Test
    public void ukNumbersSplitByTheirLeadingDigits() {
        // 020 gives 3-4-4 and mobile 07 gives 5-6. 0113, 0161 and 0300 give 4-3-4, while 01632
        // keeps five digits and then 6. With +44 the trunk 0 is dropped. A star, two digits or an
        // 04 number come back unchanged.
        assertFormats(AcerPhoneNumberService.FORMAT_UK, "02071234567", "020-7123-4567",
                "+442071234567", "+44-20-7123-4567", "02071234567p1", "020-7123-4567p1",
                "07123456789", "07123-456789", "+447123456789", "+44-7123-456789",
                "01132496000", "0113-249-6000", "01614960000", "0161-496-0000",
                "01632960000", "01632-960000", "03001234567", "0300-123-4567",
                "0207*123", "0207*123", "12", "12", "04123456789", "04123456789");
    }

    @Test
    public void plusPrefixOverridesTheGivenType() {
        // A leading plus with a country code picks that country's grouping even though NANP is
        // passed.
        assertFormats(AcerPhoneNumberService.FORMAT_NANP, "+442071234567", "+44-20-7123-4567",
                "+81312345678", "+81-3-1234-5678", "+886912345678", "+886-912-345-678");
    }

    @Test
    public void typeComesFromTheEmergencyMcc() {
        // With the property unset the number stays unformatted, as with FORMAT_UNKNOWN. 466 gives
        // the Taiwan grouping, 310 the NANP one and 440 the Japanese one.
        ShadowSystemProperties.override("persist.rild.ecc.mcc", null);
        assertEquals("0912345678", AcerPhoneNumberService.acerFormatNumber("0912345678"));
        ShadowSystemProperties.override("persist.rild.ecc.mcc", "466");
        assertEquals("0912-345-678", AcerPhoneNumberService.acerFormatNumber("0912345678"));
        ShadowSystemProperties.override("persist.rild.ecc.mcc", "310");
        assertEquals("650-555-1234", AcerPhoneNumberService.acerFormatNumber("6505551234"));
        ShadowSystemProperties.override("persist.rild.ecc.mcc", "440");
        assertEquals("03-1234-5678", AcerPhoneNumberService.acerFormatNumber("0312345678"));
    }
}
