/*
 * Drives the app's jobs through its screens as a user would, on a phone simulated by Robolectric
 * with a USB reader and a simulated card plugged in. Each test launches the phone, plugs in a
 * reader holding a MifareCard, an Acos3Card or a card that answers no command, clicks and types on
 * the screens, then checks the dialog shown and the values and blocks the card now holds. The
 * static helpers at the end (create, enterPin, pay, reload20, otherCard, assertDialog) are the
 * user's steps, and AudioJackJobsTest reuses them for the audio-jack readers. Static app state
 * such as Paymobile_Main._reader is checked directly where a step should set or clear it.
 */
package com.obvario.paymobile;

import static com.obvario.audiojack.AudioJackCodeRulesTest.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvario.devices.Acos3Card;
import com.obvario.devices.MifareCard;
import com.obvario.devices.Phone;
import com.obvario.devices.SimCard;
import com.obvario.devices.UsbCcidDevice;
import com.obvario.paymobile.activities.CheckBalance;
import com.obvario.paymobile.activities.EnterCardPin;
import com.obvario.paymobile.activities.Paymobile_Main;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The jobs of JOBS.md on a USB reader, through the app's screens as the user works them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Every main button must leave the main screen on top while no reader is present.
     */
    private static final String[] MAIN_BUTTONS = {"paymobileBtnMainCreateCard", "paymobileBtnReloadCard",
            "paymobileMainCheckBalance", "paymobileMainPayment"};
    /**
     * Block 7 of a Mifare card must read back as this after a format.
     */
    private static final byte[] FACTORY_TRAILER = {-1, -1, -1, -1, -1, -1, -1, 7, -128, 105, -1, -1, -1, -1, -1, -1};

    private Phone phone;

    @Test
    public void launchShowsNoReaderAndAsksForTheMicrophone() {
        // Cleared before launch so the main screen has to ask for the microphone.
        Paymobile_Main._isAudioPermissionGranted = false;
        phone = Phone.launch();
        Activity main = phone.top();
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[image paymobileIvDeviceDetected] nodevice\n"
                + "[text paymobileMainReaderName] Reader not detected\n"
                + "[text paymobileMainTvInstruction] Connect a card reader to the USB port or the audio jack.\n"
                + "[button paymobileBtnMainCreateCard] Create card\n[button paymobileBtnReloadCard] Reload\n"
                + "[button paymobileMainCheckBalance] Check balance\n[button paymobileMainPayment] Payment\n"));
        for (String button : MAIN_BUTTONS) {
            phone.click(button);
            // The button name is the assertion message, so a failure tells which button opened a
            // screen.
            assertSame(button, main, phone.top());
        }
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The flag turns true after the request, as the test's user grants it.
        assertTrue(Paymobile_Main._isAudioPermissionGranted); // the user allowed it
        assertFalse(main.isFinishing());
    }

    @Test
    public void usbReaderIsShownAndItsRemovalClosesTheOpenScreen() {
        phone = Phone.launch();
        phone.usb("ACR122U", new MifareCard());
        assertTrue(phone.screen(), phone.screen().contains("[image paymobileIvDeviceDetected] device_detected\n"
                + "[text paymobileMainReaderName] ACR122U PICC Interface\n"));
        phone.click("paymobileBtnReloadCard");
        phone.click("reloadCardBtn20");
        Activity pinScreen = phone.top();
        assertTrue(pinScreen instanceof EnterCardPin);

        // Another USB device going away leaves the reader and the screen as they are.
        UsbDevice other = new UsbCcidDevice("ACR39U ICC Reader", false, null).getDevice();
        // The detach broadcast names a different device, so the reader and the PIN screen must
        // both survive it.
        pinScreen.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        // settle lets the broadcast be handled before the checks below.
        phone.settle();
        assertSame(pinScreen, phone.top());
        assertNotNull(Paymobile_Main._reader);

        phone.unusb();
        assertTrue(phone.screen(), phone.top() instanceof Paymobile_Main);
        // The closed PIN screen reports READER_REMOVED to the main screen.
        assertEquals(Paymobile_Main.RESULT_CODES.READER_REMOVED.getResultCode(), shadowOf(pinScreen).getResultCode());
        assertTrue(phone.screen(), phone.screen().contains("[image paymobileIvDeviceDetected] nodevice\n"
                + "[text paymobileMainReaderName] Reader not detected\n"));
    }

    @Test
    public void createCardOnMifareChecksTheFormThenWritesTheCard() {
        phone = Phone.launch();
        MifareCard card = new MifareCard();
        phone.usb("ACR122U", card);
        phone.click("paymobileBtnMainCreateCard");
        phone.type("createCardEtCardName", "Alice");
        phone.type("createCardEtEnterPin", "123456");
        // A five-digit confirmation keeps the button disabled; a six-digit one enables it even
        // when it differs, and the mismatch is only caught on the click.
        phone.type("createCardEtConfirmPin", "12345");
        assertFalse(phone.view("createCardBtnCreateCard").isEnabled());
        phone.type("createCardEtConfirmPin", "654321");
        assertTrue(phone.view("createCardBtnCreateCard").isEnabled());
        phone.click("createCardBtnCreateCard");
        assertDialog(phone, "PIN verification failed", "The PINs do not match.");
        phone.dialog("ok");
        phone.type("createCardEtConfirmPin", "123456");
        // The confirmation now matches but the name is empty, so the name check is met next.
        phone.type("createCardEtCardName", "");
        phone.click("createCardBtnCreateCard");
        assertDialog(phone, "Card name empty", "Please enter a card name.");
        phone.dialog("ok");
        // Neither failed check wrote anything: value block 4 is still unset.
        assertNull(card.value(4)); // nothing written yet

        // A card whose sector 3 takes another key fails; a fresh card after it is created.
        phone.putCard(sector3Locked());
        phone.type("createCardEtCardName", "Alice");
        phone.click("createCardBtnCreateCard");
        assertDialog(phone, "Error", "Sending the command to the card failed.");
        phone.dialog("ok");
        phone.putCard(card);
        phone.click("createCardBtnCreateCard");
        assertDialog(phone, "Successful", "The card was created.");
        // A created card starts at balance 0 in block 4, the PIN in the first six bytes of block
        // 7, the name in blocks 8 to 10 and three tries in block 12.
        assertEquals(Integer.valueOf(0), card.value(4));
        assertArrayEquals("123456".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(card.block(7), 6));
        assertArrayEquals(Arrays.copyOf("Alice".getBytes(StandardCharsets.UTF_16), 48), nameBlocks(card));
        assertEquals(Integer.valueOf(3), card.value(12));
        phone.dialog("ok");
        assertTrue(phone.top() instanceof Paymobile_Main);

        // The same card created again is refused, and its stored name stays Alice's.
        create(phone, "Bob", "111111");
        assertDialog(phone, "Error", "This card has already been created.");
        assertArrayEquals(Arrays.copyOf("Alice".getBytes(StandardCharsets.UTF_16), 48), nameBlocks(card));
    }

    @Test
    public void createCardOnAcos3() {
        phone = Phone.launch();
        Acos3Card card = new Acos3Card();
        phone.usb("ACR39U", card);
        // UTF_16 adds a two-byte byte order mark, so 48 bytes hold 2 + 23 × 2: the last two
        // characters are cut.
        String name = "Bob Montgomery-Fitzgerald"; // 25 characters: its first 23 fit in 48 bytes
        create(phone, name, "111111");
        assertDialog(phone, "Successful", "The card was created.");
        assertArrayEquals("111111  ".getBytes(StandardCharsets.US_ASCII), card.record(0xFF03, 1));
        assertArrayEquals(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_16), 48), card.record(0xAA01, 0));
        assertArrayEquals(new byte[] {3}, card.record(0xAA02, 0));
        assertEquals(0, card.balance());
        assertEquals(3, card.pinTriesLeft());
    }

    @Test
    public void formatCardClearsIt() {
        MifareCard card = new MifareCard();
        createOnUsb(card, "Alice", "123456");
        phone.click("paymobileBtnMainCreateCard");
        phone.click("createCardFormatCard");
        assertTrue(phone.texts(), phone.texts().contains("Format card"));
        enterPin(phone, "123456");
        assertDialog(phone, "Successful", "The card was formatted.");
        // Value, name and tries blocks all come back as sixteen spaces.
        for (int block : new int[] {4, 8, 9, 10, 12}) // blanked with spaces
            assertEquals("block " + block, " ".repeat(16), new String(card.block(block), StandardCharsets.US_ASCII));
        assertArrayEquals(FACTORY_TRAILER, card.block(7));
        phone.dialog("ok");
        assertTrue(phone.top() instanceof Paymobile_Main);
    }

    @Test
    public void reloadAddsTheAmountOnlyWhenConfirmed() {
        MifareCard card = new MifareCard();
        createOnUsb(card, "Alice", "123456");
        phone.click("paymobileBtnReloadCard");
        phone.click("reloadCardBtn20");
        enterPin(phone, "123456");
        assertDialog(phone, "Confirmation", "Reload the card with $ 20.00?");
        // Cancelling the confirmation leaves no dialog open and the balance at 0.
        phone.dialog("cancel");
        assertNull(phone.openDialog());
        assertEquals(Integer.valueOf(0), card.value(4));

        phone.click("reloadCardBtn20");
        enterPin(phone, "123456");
        phone.dialog("ok");
        assertDialog(phone, "Reload successful", "Card balance: $ 20.00");
        // The second reload is confirmed, so 20.00 is stored as 200000.
        assertEquals(Integer.valueOf(200000), card.value(4));
    }

    @Test
    public void reloadPayAndCheckBalanceOnAcos3() {
        Acos3Card card = new Acos3Card();
        createOnUsb(card, "Bob", "111111");
        reload20(phone, "111111");
        assertEquals(200000, card.balance());
        // The issuer sets DEB_MAC: the card then takes only a debit signed with its debit key.
        byte[] write = Arrays.copyOf(hex("80 D2 00 00 04"), 9);
        System.arraycopy(card.record(0xFF02, 0), 0, write, 5, 4);
        write[5] |= 0x10;
        // The code is submitted first and FF02 selected next, so the write record that follows is
        // allowed and goes to that file.
        card.transmit(hex("80 20 07 00 08 41 43 4F 53 54 45 53 54")); // the IC code
        card.transmit(hex("80 A4 00 00 02 FF 02"));
        assertArrayEquals(hex("90 00"), card.transmit(write));
        phone.click("paymobileMainPayment");
        // The payment still succeeds after the change, with the card signing the debit itself.
        pay(phone, "5", "111111");
        assertDialog(phone, "Payment successful", "Card balance: $ 15.00");
        phone.dialog("ok");
        phone.back();

        phone.click("paymobileMainCheckBalance");
        enterPin(phone, "111111");
        assertTrue(phone.top() instanceof CheckBalance);
        // The balance screen shows the amount and the holder's name read from the card.
        assertTrue(phone.texts(), phone.texts().contains("[text] $ 15.00\n[text] Bob\n"));
        // 20.00 - 5.00 = 15.00, stored as 150000.
        assertEquals(150000, card.balance());
    }

    /** A card of a kind the app does not know is refused where the card is read; one it cannot open fails. */
    @Test
    public void cardsTheAppCannotWorkWithAreRefused() {
        phone = Phone.launch();
        phone.usb("ACR122U", otherCard("3B 88 80 01 00 00 00 00 00 09"));
        create(phone, "Alice", "123456");
        // The refusal comes when the card is read, and the create button is enabled again
        // afterwards.
        assertDialog(phone, "Invalid card", "This card is not supported.");
        phone.dialog("ok");
        assertTrue(phone.view("createCardBtnCreateCard").isEnabled());
        phone.back();
        phone.click("paymobileBtnReloadCard");
        phone.click("reloadCardBtn20");
        // On the reload path the PIN is asked first and the card is refused only after it.
        enterPin(phone, "123456");
        assertDialog(phone, "Invalid card", "This card is not supported.");
        phone.dialog("ok");
        phone.putCard(sector3Locked());
        // Entering the PIN again with the locked card in place gets past the kind check but fails
        // on the card command.
        enterPin(phone, "123456");
        assertDialog(phone, "Error", "Sending the command to the card failed.");
    }

    /** A Mifare card has no contact interface: the contact reader finds no card to work with. */
    @Test
    public void cardTheReaderCannotPowerIsAskedFor() {
        phone = Phone.launch();
        phone.usb("ACR39U", new MifareCard());
        phone.click("paymobileBtnReloadCard");
        phone.click("reloadCardBtn20");
        enterPin(phone, "123456");
        // The reader cannot power the Mifare card, so the app asks for a card instead of failing.
        assertDialog(phone, "Present card", "Please insert or tap your card on the reader.");
    }

    @Test
    public void payDebitsTheCardUnlessTheBalanceIsTooLow() {
        MifareCard card = new MifareCard();
        createOnUsb(card, "Alice", "123456");
        reload20(phone, "123456");
        phone.click("paymobileMainPayment");
        pay(phone, "5", "123456");
        assertDialog(phone, "Payment successful", "Card balance: $ 15.00");
        assertEquals(Integer.valueOf(150000), card.value(4));
        phone.dialog("ok");

        // 15.01 is over the 15.00 balance, so no debit is made and block 4 stays 150000.
        pay(phone, "15.01", "123456");
        assertDialog(phone, "Insufficient funds", "The card balance of $ 15.00 is too low for this payment.");
        assertEquals(Integer.valueOf(150000), card.value(4));
    }

    @Test
    public void wrongPinCountsDownToABlockedCard() {
        MifareCard card = new MifareCard();
        createOnUsb(card, "Alice", "123456");
        phone.click("paymobileBtnReloadCard");
        phone.click("reloadCardBtn20");
        enterPin(phone, "654321");
        // Each wrong PIN lowers block 12 by one: 3 to 2 here, then 1, then 0.
        assertDialog(phone, "Invalid PIN", "2 tries left");
        assertEquals(Integer.valueOf(2), card.value(12));
        phone.dialog("ok");
        enterPin(phone, "654321");
        assertDialog(phone, "Invalid PIN", "1 try left");
        assertEquals(Integer.valueOf(1), card.value(12));
        phone.dialog("ok");
        enterPin(phone, "654321");
        assertDialog(phone, "No more tries left", "The card is blocked.");
        assertEquals(Integer.valueOf(0), card.value(12));
        phone.dialog("ok");
        // At zero tries even the right PIN is refused and no money moves.
        enterPin(phone, "123456");
        assertDialog(phone, "Invalid PIN", "The card is blocked.");
        assertEquals(Integer.valueOf(0), card.value(4)); // no money moved
        assertEquals(Integer.valueOf(0), card.value(12));

        phone.back();
        phone.back();
        phone.back();
        // Three backs leave the dialog and the PIN and reload screens to return to the main
        // screen.
        assertTrue(phone.screen(), phone.top() instanceof Paymobile_Main);
        create(phone, "Alice", "123456");
        // Create on a blocked card stops with the blocked error.
        assertDialog(phone, "Error", "The card is blocked.");
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndClosesTheReader() {
        phone = Phone.launch();
        phone.usb("ACR122U", new MifareCard());
        Activity main = phone.top();
        AcsReader reader = Paymobile_Main._reader;
        assertNotNull(reader.getDevice());
        phone.back();
        // A first back only shows a toast and arms the exit.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // 2.1 seconds is past the two-second window, so the next back counts as a first one again.
        phone.waitFor(2.1);
        phone.back(); // too late: asks again
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        // A back within the window finishes the main screen, clears the static reader and closes
        // its device.
        phone.back();
        assertTrue(main.isFinishing());
        assertNull(phone.top());
        assertNull(Paymobile_Main._reader);
        assertNull(reader.getDevice()); // closed
    }

    // ---------------------------------------------------------------- the user's steps

    /** Launches the app, plugs a USB ACR122U holding the card in and creates the card on it. */
    private void createOnUsb(SimCard card, String name, String pin) {
        phone = Phone.launch();
        phone.usb("ACR122U", card);
        create(phone, name, pin);
        phone.dialog("ok");
    }

    /**
     * Types the same PIN into both PIN fields, so only the name can fail the form.
     */
    static void create(Phone phone, String name, String pin) {
        phone.click("paymobileBtnMainCreateCard");
        phone.type("createCardEtCardName", name);
        phone.type("createCardEtEnterPin", pin);
        phone.type("createCardEtConfirmPin", pin);
        phone.click("createCardBtnCreateCard");
    }

    /**
     * Fills the PIN screen's field and presses OK.
     */
    static void enterPin(Phone phone, String pin) {
        phone.type("enterCardPinEtPin", pin);
        phone.click("enterCardPinBtnOk");
    }

    /**
     * Enters the amount, presses pay, then answers the PIN screen that follows.
     */
    static void pay(Phone phone, String amount, String pin) {
        phone.type("paymentEtAmount", amount);
        phone.click("paymentBtnPay");
        enterPin(phone, pin);
    }

    /** Reloads 20 from the main screen and comes back to it. */
    static void reload20(Phone phone, String pin) {
        phone.click("paymobileBtnReloadCard");
        phone.click("reloadCardBtn20");
        enterPin(phone, pin);
        phone.dialog("ok");
        assertDialog(phone, "Reload successful", "Card balance: $ 20.00");
        phone.dialog("ok");
        // Leaves the reload screen so the next step starts on the main screen.
        phone.back();
    }

    /** A card whose ATR is the given one and that knows no command. */
    static SimCard otherCard(String atr) {
        return new SimCard() {
            // Returns the same ATR whether or not the reader asks for the contactless one.
            public byte[] atr(boolean contactless) {
                return hex(atr);
            }

            public byte[] transmit(byte[] apdu) {
                // 6D 00 is the ISO 7816 status for an instruction the card does not support, given
                // to every command.
                return hex("6D 00");
            }
        };
    }

    /** A Mifare card whose sector 3 (the PIN trials) takes another key than the reader's default. */
    private static MifareCard sector3Locked() {
        MifareCard card = new MifareCard();
        // Loads a key into the reader, authenticates block 0F with it, then rewrites block 0F, the
        // sector's trailer, so its key changes.
        card.transmit(hex("FF 82 00 00 06 FF FF FF FF FF FF"));
        card.transmit(hex("FF 86 00 00 05 01 00 0F 60 00"));
        card.transmit(hex("FF D6 00 0F 10 00 00 00 00 00 00 FF 07 80 69 FF FF FF FF FF FF"));
        return card;
    }

    static void assertDialog(Phone phone, String title, String message) {
        AlertDialog dialog = phone.openDialog();
        assertNotNull(phone.screen(), dialog);
        // String.valueOf turns a missing title or message into "null", which then fails the
        // comparison.
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
    }

    private static byte[] nameBlocks(MifareCard card) {
        // Blocks 8, 9 and 10 are joined in order into the 48 bytes the name is written to.
        byte[] name = new byte[48];
        for (int i = 0; i < 3; i++)
            System.arraycopy(card.block(8 + i), 0, name, 16 * i, 16);
        return name;
    }
}
