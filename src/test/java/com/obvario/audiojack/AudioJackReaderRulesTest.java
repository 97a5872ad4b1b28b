/*
 * Unit-checks the audio-jack reader's byte layer and command layer on Robolectric, then drives
 * started readers against a simulated device plugged into the jack. The frame test wraps one body
 * two ways, the device's and the reader's, and feeds the device's frame through FrameParser behind
 * noise. The session test uses a reader subclass that answers each command at once through
 * CommandSession.handleResponse, with a header the test sets. The last two tests plug an
 * AudioJackDevice, start and reset the reader, then stop it and unplug in finally so a failed
 * assertion leaves nothing plugged in for the next test.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.AudioJackCodeRulesTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.devices.Acos3Card;
import com.obvario.devices.AudioJackDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames, CRC, the command session and the ACR32 path of AudioJackReader. */
@RunWith(RobolectricTestRunner.class)
public class AudioJackReaderRulesTest {

    /**
     * Robolectric's application supplies the AudioManager that each AudioJackReader here is built
     * with.
     */
    private static AudioManager audioManager() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void framesRoundTripWithTheirCrcAndCorruptionIsRefused() {
        CRC16 check = new CRC16();
        // The nine ASCII digits are the usual CRC check string, so 0x29B1 fixes the polynomial,
        // start value and bit order before any frame relies on them.
        check.update("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9);
        assertEquals(0x29B1, check.getValue());

        AudioJackReader reader = new AudioJackReader(audioManager());
        // Ten body bytes plus the 2-byte CRC give the length 12 that appears as 00 0C in the
        // header checked below.
        byte[] body = hex("B1 00 00 00 00 00 07 01 00 00");
        byte[] device = DeviceLink.frame(body);
        // verifyData accepts the device's layout, whose CRC is little-endian.
        assertTrue(reader.verifyData(device));

        // createFrame: '#', big-endian length of body and CRC, body, then the CRC big-endian,
        // where a device frame has it little-endian.
        byte[] own = reader.createFrame(body);
        int n = own.length;
        // All but the last two bytes match and those two are swapped, so both frames carry the
        // same CRC value in opposite byte order.
        assertArrayEquals(Arrays.copyOf(device, n - 2), Arrays.copyOf(own, n - 2));
        assertArrayEquals(new byte[] {device[n - 1], device[n - 2]}, Arrays.copyOfRange(own, n - 2, n));
        assertArrayEquals(hex("23 00 0C"), Arrays.copyOf(own, 3));

        // Noise, a length under 3, a length over 302, then the frame: only the frame comes back.
        byte[] noise = hex("00 55 23 00 02 23 01 2F");
        byte[] stream = Arrays.copyOf(noise, noise.length + device.length);
        System.arraycopy(device, 0, stream, noise.length, device.length);
        FrameParser parser = new FrameParser();
        // The parser returns null for every byte but the last, because it hands back a frame only
        // once its final CRC byte has arrived.
        for (int i = 0; i < stream.length - 1; i++) {
            assertNull("byte " + i, parser.feed(stream[i] & 0xFF));
        }
        assertArrayEquals(device, parser.feed(stream[stream.length - 1] & 0xFF));

        // Byte 5 is body byte 2 after the 3-byte header; flipping one of its bits leaves the CRC
        // stale, so the frame must now be refused.
        device[5] ^= 0x01;
        assertFalse(reader.verifyData(device));
    }

    /** Answers each command at once with a data block whose header the test sets. */
    private static final class EchoReader extends AudioJackReader {
        /**
         * Must be set before the first command, since sendCommand passes each reply straight to
         * it.
         */
        CommandSession session;
        int type = 0xB0;
        /**
         * Added to the command's sequence byte, so a reply can be made not to match its command.
         */
        int sequenceShift;
        /**
         * Written to reply byte 7; 0x40 marks a failed command and the low two bits carry the
         * card's state.
         */
        int status;
        int error;

        EchoReader() {
            super(audioManager());
        }

        @Override
        public boolean sendCommand(byte[] command) {
            // Reply template: byte 0 the message type, bytes 1 to 4 a little-endian data length of
            // 2, byte 5 the slot, byte 6 the sequence, bytes 7 and 8 status and error, then the
            // data 90 00.
            byte[] reply = hex("B0 02 00 00 00 00 00 00 00 00 90 00");
            reply[0] = (byte) type;
            // Slot and sequence are echoed so CommandSession can pair the reply with the command
            // it is waiting for.
            reply[5] = command[5];
            reply[6] = (byte) (command[6] + sequenceShift);
            reply[7] = (byte) status;
            reply[8] = (byte) error;
            // The reply reaches the session before sendCommand returns, so the session has to
            // accept a response to a command it has only just sent.
            session.handleResponse(DeviceLink.frame(reply));
            return true;
        }
    }

    @Test
    public void commandSessionChecksTheSequenceAndMapsErrorStatus() {
        EchoReader reader = new EchoReader();
        CommandSession session = new CommandSession(reader, new Object());
        reader.session = session;
        byte[] select = hex("80 A4 00 00 02 FF 02");

        // With shift 0, status 0 and error 0 the data block's 90 00 comes back as the response.
        assertArrayEquals(hex("90 00"), session.transmitApdu(0, select, 1000));

        reader.sequenceShift = 1;
        // A reply whose sequence is one ahead of the command's is refused instead of returned.
        assertThrows(CommunicationErrorException.class, () -> session.transmitApdu(0, select, 1000));

        // Command status 1 (failed) with error FE: ICC status 2 is a removed card, 1 a timeout.
        reader.sequenceShift = 0;
        reader.error = 0xFE;
        // 0x42 is 0x40 (command failed) plus ICC status 2; the 0x41 below carries ICC status 1.
        reader.status = 0x42;
        assertThrows(RemovedCardException.class, () -> session.transmitApdu(0, select, 1000));
        reader.status = 0x41;
        assertThrows(CardTimeoutException.class, () -> session.transmitApdu(0, select, 1000));

        // Power off and slot status report such a card; an escape command throws as an APDU does.
        reader.type = 0xB1;
        // Status is still 0x41 here: power off returns the ICC status, 1, as its result instead of
        // throwing.
        assertEquals(1, session.powerOff(0, 1000));
        reader.status = 0x42;
        assertEquals(2, session.getSlotStatus(0, 1000));
        reader.type = 0xB3;
        // With type B3 the failed status that power off and slot status return as a number makes
        // the escape command throw, as an APDU does.
        assertThrows(RemovedCardException.class, () -> session.transmitControl(0, select, 1000));
    }

    /** A reader started and reset, talking to the device on the jack. */
    private static AudioJackReader startedReader() throws InterruptedException {
        AudioJackReader reader = new AudioJackReader(audioManager());
        reader.start();
        CountDownLatch reset = new CountDownLatch(1);
        reader.reset(r -> reset.countDown());
        // The reset callback counts the latch down; ten seconds without it fail the test before
        // any command is sent.
        assertTrue(reset.await(10, TimeUnit.SECONDS));
        return reader;
    }

    @Test(timeout = 60000)
    public void acr32PowersSetsTheProtocolAndTransmits() throws Exception {
        // Plugged before the reader starts, so the reset already reaches an ACR32 holding the
        // card.
        AudioJackDevice.plug("ACR32", new Acos3Card());
        AudioJackReader reader = startedReader();
        try {

            assertArrayEquals(hex("3B BE 11 00 00 41 01 38 00 00 00 00 00 00 00 00 01 90 00"),
                    reader.power(0, AudioJackReader.CARD_WARM_RESET, 10000));
            assertEquals(AudioJackReader.CARD_NEGOTIABLE, reader.getCardState(0));
            // Offered T=0 or T=1, the reader settles on T=0, the only protocol that ATR lists, and
            // the card state moves from negotiable to specific.
            assertEquals(AudioJackReader.PROTOCOL_T0, reader.setProtocol(0,
                    AudioJackReader.PROTOCOL_T0 | AudioJackReader.PROTOCOL_T1, 10000));
            assertEquals(AudioJackReader.CARD_SPECIFIC, reader.getCardState(0));
            assertArrayEquals(hex("90 00"), reader.transmit(0, hex("80 A4 00 00 02 FF 02"), 10000));
        } finally {
            reader.stop();
            AudioJackDevice.unplug();
        }
    }

    /**
     * Calls no screen makes reach the reader and their replies the listeners: sleep and the sleep
     * timeout, status after a mute, authentication with the wrong and the right key, then a set
     * call under the session key followed by its get call, and the device ID.
     */
    @Test(timeout = 90000)
    public void libraryCallsAreQueuedAndTheirRepliesDispatched() throws Exception {
        // An ACR35 with no card: every call below is answered by the reader itself.
        AudioJackDevice.plug("ACR35", null);
        AudioJackReader reader = startedReader();
        try {
            BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
            // All four listeners push into one queue, so each poll must meet the reply to the call
            // just made, in the order the calls are made.
            reader.setOnResultAvailableListener((r, res) -> replies.add(res.getErrorCode()));
            reader.setOnStatusAvailableListener((r, s) -> replies.add(Arrays.toString(s.getData())));
            reader.setOnCustomIdAvailableListener((r, id) -> replies.add(new String(id, StandardCharsets.US_ASCII)));
            reader.setOnDeviceIdAvailableListener((r, id) -> replies.add(Arrays.toString(id)));

            assertTrue(reader.sleep());
            assertEquals(0, replies.poll(10, TimeUnit.SECONDS));
            assertTrue(reader.setSleepTimeout(30));
            assertEquals(0, replies.poll(10, TimeUnit.SECONDS));
            // The second of mute between the two setMute calls comes before the status request,
            // which must still be answered afterwards.
            reader.setMute(true);
            Thread.sleep(1000);
            reader.setMute(false);
            assertTrue(reader.getStatus());
            assertEquals(Arrays.toString(hex("01 1E")), replies.poll(10, TimeUnit.SECONDS));

            BlockingQueue<Integer> auth = new LinkedBlockingQueue<>();
            // A key other than the device's master key makes authentication fail, and the reader's
            // refusal also reaches the result listener.
            reader.authenticate(new byte[16], (r, result) -> auth.add(result));
            assertEquals(Integer.valueOf(AudioJackReader.AUTH_ERROR_FAILURE), auth.poll(20, TimeUnit.SECONDS));
            assertEquals(0xF7, replies.poll(10, TimeUnit.SECONDS)); // the reader's refusal
            // Without a session key the set call is sent but refused with the same 0xF7.
            assertTrue(reader.setCustomId("not-signed".getBytes(StandardCharsets.US_ASCII)));
            assertEquals(0xF7, replies.poll(10, TimeUnit.SECONDS));

            // Once authentication with the master key succeeds, the set call below is accepted and
            // the get call returns the stored ID.
            reader.authenticate(hex(AudioJackDevice.MASTER_KEY), (r, result) -> auth.add(result));
            assertEquals(Integer.valueOf(AudioJackReader.AUTH_ERROR_SUCCESS), auth.poll(20, TimeUnit.SECONDS));
            assertTrue(reader.setCustomId("CUSTOMER42".getBytes(StandardCharsets.US_ASCII)));
            assertEquals(0, replies.poll(10, TimeUnit.SECONDS));
            assertTrue(reader.getCustomId());
            assertEquals("CUSTOMER42", replies.poll(10, TimeUnit.SECONDS));
            assertTrue(reader.getDeviceId());
            assertEquals(Arrays.toString(hex(AudioJackDevice.DEVICE_ID)), replies.poll(10, TimeUnit.SECONDS));
        } finally {
            reader.stop();
            AudioJackDevice.unplug();
        }
    }
}
