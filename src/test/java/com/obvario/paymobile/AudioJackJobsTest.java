/*
 * Runs the app's card jobs through its screens with a simulated audio-jack reader in place of a
 * USB one, reusing the steps and the dialog check of JobsTest. Each test launches the phone, plugs
 * a named reader holding a card into the jack, works the screens and then checks the dialog and
 * what the card stores. The After method unplugs whatever a test left in the jack, so each test
 * starts with nothing plugged in.
 */
package com.obvario.paymobile;

import static com.obvario.paymobile.JobsTest.assertDialog;
import static com.obvario.paymobile.JobsTest.create;
import static com.obvario.paymobile.JobsTest.enterPin;
import static com.obvario.paymobile.JobsTest.otherCard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvario.devices.Acos3Card;
import com.obvario.devices.MifareCard;
import com.obvario.devices.Phone;
import com.obvario.paymobile.activities.Paymobile_Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The jobs of JOBS.md on the audio-jack readers (slow: one test per reader). */
@RunWith(RobolectricTestRunner.class)
public class AudioJackJobsTest {

    /**
     * The main screen's two lines when no reader is present, checked again after a reader is
     * unplugged.
     */
    private static final String NOT_DETECTED = "[image paymobileIvDeviceDetected] nodevice\n"
            + "[text paymobileMainReaderName] Reader not detected\n";

    private Phone phone;

    /** The jack's device is static: nothing stays plugged in for the next test. */
    @After
    public void unplug() {
        // phone stays null if a test failed before launching, and then there is nothing to unplug.
        if (phone != null)
            phone.unjack();
    }

    @Test
    public void acr35DetectedThenCreatesAndReloadsAMifareCard() {
        phone = Phone.launch();
        MifareCard card = new MifareCard();
        phone.jack("ACR35", card);
        assertTrue(phone.screen(), phone.screen().contains("[image paymobileIvDeviceDetected] device_detected\n"
                + "[text paymobileMainReaderName] ACR35\n"));
        create(phone, "Alice", "123456");
        assertDialog(phone, "Successful", "The card was created.");
        // Creation stores three PIN tries in value block 12.
        assertEquals(Integer.valueOf(3), card.value(12));
        phone.dialog("ok");

        phone.click("paymobileBtnReloadCard");
        phone.click("reloadCardBtn20");
        enterPin(phone, "123456");
        phone.dialog("ok");
        assertDialog(phone, "Reload successful", "Card balance: $ 20.00");
        // The balance is kept in ten-thousandths of a dollar: $ 20.00 is stored as 200000.
        assertEquals(Integer.valueOf(200000), card.value(4));

        phone.unjack(); // the reload screen closes
        assertTrue(phone.screen(), phone.top() instanceof Paymobile_Main);
        assertTrue(phone.screen(), phone.screen().contains(NOT_DETECTED));
    }

    @Test
    public void acr32CreatesAnAcos3Card() {
        phone = Phone.launch();
        Acos3Card card = new Acos3Card();
        phone.jack("ACR32", card);
        assertTrue(phone.screen(), phone.screen().contains("[text paymobileMainReaderName] ACR32\n"));
        create(phone, "Bob", "111111");
        assertDialog(phone, "Successful", "The card was created.");
        // The ACOS3 PIN record holds the six digits padded with two spaces to eight bytes.
        assertArrayEquals("111111  ".getBytes(StandardCharsets.US_ASCII), card.record(0xFF03, 1));
        // Java's UTF_16 encoder writes a two-byte byte order mark first, so "Bob" takes 8 bytes,
        // zero-padded to 48.
        assertArrayEquals(Arrays.copyOf("Bob".getBytes(StandardCharsets.UTF_16), 48), card.record(0xAA01, 0));
        assertArrayEquals(new byte[] {3}, card.record(0xAA02, 0));
        phone.dialog("ok");

        // A later card that offers only T=1 gets it too, and is refused as not supported.
        phone.putCard(otherCard("3B 80 01 81"));
        // The second create runs on the card now in the reader, which answers every command with
        // 6D 00.
        create(phone, "Alice", "123456");
        assertDialog(phone, "Invalid card", "This card is not supported.");
    }

    /** The ATR reaches the screen on its own thread: a card of another kind is refused there. */
    @Test
    public void acr35RefusesACardOfAnotherKind() {
        phone = Phone.launch();
        phone.jack("ACR35", otherCard("3B 83 80 01 42 01 38 7A"));
        create(phone, "Alice", "123456");
        assertDialog(phone, "Invalid card", "This card is not supported.");
    }

    @Test
    public void readerThatDoesNotAnswerIsNotProperlyDetected() {
        phone = Phone.launch();
        // The device plugged in as ACR99 never answers, so the main screen shows Error and asks
        // for the reader to be plugged in again.
        phone.jack("ACR99", new MifareCard());
        assertTrue(phone.screen(), phone.screen().contains("[image paymobileIvDeviceDetected] nodevice\n"
                + "[text paymobileMainReaderName] Error\n[text paymobileMainTvInstruction] "
                + "The reader was not properly detected. Unplug it and plug it in again.\n"));
        phone.unjack();
        // Unplugging clears the error and the screen returns to the no-reader state.
        assertTrue(phone.screen(), phone.screen().contains(NOT_DETECTED));
    }
}
