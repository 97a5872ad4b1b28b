/*
 * Drives the USB CCID Reader against a simulated ACR122U holding a MIFARE card, reached through
 * Robolectric's USB service. The test powers the card, chooses a protocol and sends a load-key
 * command, then injects two faults. Replacing the device's reply queue with LateReplies puts a
 * stale copy ahead of each reply, so the reader must skip replies whose sequence number does not
 * match. An empty queue with the card removed then shows which exception transmit throws and which
 * state changes reach the listener.
 */
package com.obvario.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.obvario.devices.MifareCard;
import com.obvario.paymobile.activities.Helper;
import com.obvario.devices.UsbCcidDevice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The USB CCID driver against a reader behind Robolectric's USB connection. */
@RunWith(RobolectricTestRunner.class)
public class CcidReaderRulesTest {

    /** The reader's replies queue: each reply is preceded by a late copy with the previous sequence number. */
    private static final class LateReplies extends ArrayDeque<byte[]> {
        boolean answer = true;

        @Override
        public boolean add(byte[] reply) {
            byte[] late = reply.clone();
            // Byte 6 of a CCID message is its sequence number; decrementing it makes the copy look
            // like the answer to the previous command.
            late[6]--;
            super.add(late);
            // With answer false only the stale copy is queued, yet add still reports success.
            return !answer || super.add(reply);
        }
    }

    @Test
    public void readerTransmitsSkipsLateRepliesAndReportsARemovedCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbCcidDevice device = new UsbCcidDevice("ACR122U PICC Interface", true, new MifareCard());
        Reader reader = new Reader((UsbManager) context.getSystemService(Context.USB_SERVICE));
        List<String> states = new ArrayList<>();
        // Each state change is recorded as "slot:previous>current" so the whole sequence can be
        // compared at the end.
        reader.setOnStateChangeListener((slot, prev, curr) -> states.add(slot + ":" + prev + ">" + curr));
        reader.open(device.attach(context));

        byte[] atr = reader.power(0, Reader.CARD_WARM_RESET);
        assertEquals("3B 8F 80 01", Helper.toHexString(Arrays.copyOf(atr, 4)));
        // Offered both T=0 and T=1, the reader settles on T=1.
        assertEquals(Reader.PROTOCOL_T1, reader.setProtocol(0, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1));
        byte[] loadKey = {(byte) 0xFF, (byte) 0x82, 0, 0, 6, -1, -1, -1, -1, -1, -1};
        byte[] received = new byte[258];
        // The load-key reply is just the two status bytes.
        assertEquals(2, reader.transmit(0, loadKey, loadKey.length, received, received.length));
        assertEquals("90 00", Helper.toHexString(Arrays.copyOf(received, 2)));

        // A late reply (earlier sequence number) is skipped; with no reply of its own the command fails.
        LateReplies replies = new LateReplies();
        ReflectionHelpers.setField(device, "_replies", replies);
        // Clearing the first byte makes sure the 90 00 checked next comes from this transmit and
        // not the previous one.
        received[0] = 0;
        assertEquals(2, reader.transmit(0, loadKey, loadKey.length, received, received.length));
        assertEquals("90 00", Helper.toHexString(Arrays.copyOf(received, 2)));
        replies.answer = false;
        ReaderException e = assertThrows(ReaderException.class,
                () -> reader.transmit(0, loadKey, loadKey.length, received, received.length));
        // The exact class shows the failure is a plain ReaderException and not a more specific
        // subclass.
        assertEquals(ReaderException.class, e.getClass());

        // No card: the failed reply's ICC status 2 is a removed card, reported to the listener.
        ReflectionHelpers.setField(device, "_replies", new ArrayDeque<byte[]>());
        device.setCard(null);
        assertThrows(RemovedCardException.class,
                () -> reader.transmit(0, loadKey, loadKey.length, received, received.length));
        // The listener saw exactly these two changes on slot 0, in this order.
        assertEquals(List.of("0:0>2", "0:2>1"), states);
        reader.close();
    }

}
