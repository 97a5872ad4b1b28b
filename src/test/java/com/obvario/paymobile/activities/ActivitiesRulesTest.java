/*
 * Checks two rules of the activities package: Helper turns byte arrays into ints big-endian and
 * back, and Paymobile_Main converts amounts and formats currency by the default locale. The
 * currency test sets up the main activity first. After each locale change it calls
 * setCurrencyFormat again before checking the formatters. It restores the saved locale in finally,
 * so a failing assertion cannot leave another default locale for later tests.
 */
package com.obvario.paymobile.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Helper's byte order, and Paymobile_Main's currency conversion and format by locale. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesRulesTest {

    @Test
    public void helperIsBigEndian() {
        // Bytes 00 01 F4 give 1 * 256 + 0xF4 = 256 + 244 = 500, so the first byte is the most
        // significant.
        assertEquals(500, (int) Helper.byteToInt(new byte[] {0x00, 0x01, (byte) 0xF4}));
        // Three FF bytes read as 0xFFFFFF, not -1: a short array is not sign-extended, while four
        // FF bytes fill the int and read as -1.
        assertEquals(0xFFFFFF, (int) Helper.byteToInt(new byte[] {-1, -1, -1}));
        assertEquals(0x12345678, (int) Helper.byteToInt(new byte[] {0x12, 0x34, 0x56, 0x78}));
        assertEquals(-1, (int) Helper.byteToInt(new byte[] {-1, -1, -1, -1}));
        // intToByte gives all four bytes, leading zeros kept, reversing byteToInt.
        assertArrayEquals(new byte[] {0x00, 0x00, 0x01, (byte) 0xF4}, Helper.intToByte(500));
        // -2 in two's complement is 0xFFFFFFFE.
        assertArrayEquals(new byte[] {-1, -1, -1, -2}, Helper.intToByte(-2));
    }

    @Test
    public void currencyFollowsTheLocale() {
        Robolectric.buildActivity(Paymobile_Main.class).setup();
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals(20.0, Paymobile_Main.getCurrentCurrencyValue(20), 0);
            // 12.345678 dollars comes back rounded to four decimals, 12.3457.
            assertEquals(12.3457, Paymobile_Main.getCurrentDollarValue(12.345678), 0);
            Paymobile_Main.setCurrencyFormat();
            // The US format puts "$ " before the amount, groups thousands and keeps two decimals,
            // even for 0.50.
            assertEquals("$ 1,234.50", Paymobile_Main._myCardBalanceDecimalFormatter.format(1234.5));
            assertEquals("$ 0.50", Paymobile_Main._myCardBalanceDecimalFormatter.format(0.5));
            assertEquals("$ 1,234.50", Paymobile_Main._decimalFormat.format(1234.5));

            // Won: 1120 a dollar, whole numbers only.
            Locale.setDefault(Locale.KOREA);
            assertEquals(22400.0, Paymobile_Main.getCurrentCurrencyValue(20), 0);
            // 100 / 1120 = 0.08928..., which rounds to 0.0893 at four decimals.
            assertEquals(0.0893, Paymobile_Main.getCurrentDollarValue(100), 0);
            Paymobile_Main.setCurrencyFormat();
            // With no decimals, 22400.6 rounds up to 22,401, and the "$ " prefix stays in this
            // locale.
            assertEquals("$ 22,401", Paymobile_Main._myCardBalanceDecimalFormatter.format(22400.6));
            assertEquals("$ 0", Paymobile_Main._myCardBalanceDecimalFormatter.format(0));
            assertEquals("$ 1,120", Paymobile_Main._decimalFormat.format(1120));

            // Rubles: 80 a dollar. Taiwan: yuan both ways, so an amount comes back unchanged.
            Locale.setDefault(new Locale("ru", "RU"));
            assertEquals(1600.0, Paymobile_Main.getCurrentCurrencyValue(20), 0);
            Locale.setDefault(Locale.TAIWAN);
            // The 0.01 tolerance absorbs the four-decimal rounding of the dollar value on the way
            // out and back.
            assertEquals(100.0, Paymobile_Main.getCurrentCurrencyValue(Paymobile_Main.getCurrentDollarValue(100)), 0.01);
        } finally {
            Locale.setDefault(saved);
        }
    }
}
