/*
 * Stand-in for an ACR35 (contactless) or ACR32 (contact) reader plugged into the audio jack (no
 * such reader on these machines). ShadowAudioJackTrack hands it the left channel the phone plays;
 * it decodes the frames with the library's SignalBitDecoder and FrameParser (through
 * com.obvario.audiojack.DeviceLink), checks their CRC, answers its own commands (firmware version,
 * sleep timeout, status; a result frame for the rest) and lets the card on it answer the card
 * commands, and plays its reply frames back to the microphone (ShadowAudioRecord's source) in
 * the same line code, paced near real time.
 */
package com.obvario.devices;

import com.obvario.audiojack.DeviceLink;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class AudioJackDevice {

    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_BIT = 16;
    private static final short LEVEL = 20000;

    /**
     * Most samples one microphone read returns (10 ms), so replies reach the reader without
     * waiting for its whole buffer to fill.
     */
    private static final int READ_CHUNK = SAMPLE_RATE / 100;

    // Replies of the reader's own commands.
    private static final int STATUS = 0x80;
    private static final int FIRMWARE_VERSION = 0x81;
    private static final int RESULT = 0x82;
    private static final int PICC_ATR = 0xA0;
    private static final int PICC_RESPONSE = 0xA1;

    // Result error codes.
    private static final int ERROR_NO_CARD = 0x00;
    private static final int ERROR_CHECKSUM = 0xFD;
    private static final int ERROR_COMMAND = 0xFF;

    // CCID-style replies: data block, slot status, parameters, escape.
    private static final int DATA_BLOCK = 0xB0;
    private static final int SLOT_STATUS = 0xB1;
    private static final int PARAMETERS = 0xB2;
    private static final int ESCAPE = 0xB3;

    // bmICCStatus (low 2 bits) and bmCommandStatus (top 2 bits) of the status byte.
    private static final int ICC_ACTIVE = 0;
    private static final int ICC_INACTIVE = 1;
    private static final int ICC_ABSENT = 2;
    private static final int COMMAND_FAILED = 0x40;
    // bError values.
    private static final int ICC_MUTE = 0xFE;
    private static final int CMD_NOT_SUPPORTED = 0x00;

    private static AudioJackDevice plugged;

    private static final Clock speakerClock = new Clock();
    private static final Clock microphoneClock = new Clock();

    /**
     * What the phone's microphone input hears: the plugged reader, or silence.
     */
    private static final ShadowAudioRecord.AudioRecordSource MICROPHONE =
            new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
                                            boolean isBlocking) {
                    int count = Math.min(sizeInShorts, READ_CHUNK);
                    AudioJackDevice device = current();
                    if (device == null) {
                        Arrays.fill(audioData, offsetInShorts, offsetInShorts + count, (short) 0);
                    } else {
                        device.play(audioData, offsetInShorts, count);
                    }
                    microphoneClock.await(count);
                    return count;
                }
            };

    private final String model;
    private SimCard card;
    private boolean cardPowered;

    private DeviceLink link = new DeviceLink();

    // Sender: bits waiting to be played, and the bit being played.
    private final ArrayDeque<Integer> bits = new ArrayDeque<Integer>();
    private int bitSample = SAMPLES_PER_BIT;
    private boolean sameAsPrevious;
    private int previousBit = 1;
    private short level = LEVEL;

    private AudioJackDevice(String model, SimCard card) {
        this.model = model;
        this.card = card;
    }

    /**
     * Plugs a reader into the jack; it replaces any reader plugged before.
     *
     * @param model "ACR35" or "ACR32"
     * @param card  the card on the reader, or null
     * @return the plugged reader
     */
    public static AudioJackDevice plug(String model, SimCard card) {
        AudioJackDevice device = new AudioJackDevice(model, card);
        synchronized (AudioJackDevice.class) {
            plugged = device;
        }
        ShadowAudioRecord.setSourceProvider(record -> MICROPHONE);
        return device;
    }

    /**
     * Pulls the reader out of the jack: nothing answers afterwards and the microphone hears
     * silence.
     */
    public static void unplug() {
        synchronized (AudioJackDevice.class) {
            plugged = null;
        }
    }

    /**
     * Puts a card on the reader or takes it away.
     *
     * @param card the card, or null for none
     */
    public synchronized void setCard(SimCard card) {
        this.card = card;
        this.cardPowered = false;
    }

    private static synchronized AudioJackDevice current() {
        return plugged;
    }

    /**
     * Takes what the phone plays into the jack (interleaved channels, left first) and blocks for
     * as long as it takes to play.
     */
    static void speaker(short[] audioData, int offsetInShorts, int sizeInShorts, int channels) {
        AudioJackDevice device = current();
        if (device != null) {
            device.listen(audioData, offsetInShorts, sizeInShorts, channels);
        }
        speakerClock.await(sizeInShorts / channels);
    }

    private synchronized void listen(short[] audioData, int offset, int size, int channels) {
        // The right channel carries a tone only while the phone resets the reader.
        for (int i = offset + 1; channels > 1 && i < offset + size; i += channels) {
            if (audioData[i] != 0) {
                reset();
                return;
            }
        }

        for (int i = offset; i < offset + size; i += channels) {
            byte[] frame = link.feed(audioData[i] < 0 ? 0 : 1);
            if (frame != null) {
                answer(frame);
            }
        }
    }

    private byte sleepTimeout = 4;

    private void reset() {
        link = new DeviceLink();
        bits.clear();
        cardPowered = false;
    }

    private void answer(byte[] frame) {
        if (!DeviceLink.crcMatches(frame)) {
            send(new byte[]{(byte) RESULT, (byte) ERROR_CHECKSUM});
            return;
        }
        byte[] command = Arrays.copyOfRange(frame, 3, frame.length - 2);
        int type = command[0] & 0xFF;

        if (type == 'o') {
            send(concat((byte) FIRMWARE_VERSION, (model + " 1.00").getBytes(StandardCharsets.US_ASCII)));
        } else if (type == 'l' && command.length == 2) {
            // Sleep timeout in seconds: kept, and reported by the status.
            sleepTimeout = command[1];
        } else if (type == 'n') {
            // Status: battery level (full) and the sleep timeout.
            send(new byte[]{(byte) STATUS, (byte) 0x01, sleepTimeout});
        } else if (model.equals("ACR35") && (type == 0x80 || type == 0x81)) {
            answerPicc(type, command);
        } else if (model.equals("ACR32") && (type == 0xA1 || type == 0xA2 || type == 0xA3
                || type == 0xA5 || type == 0xAB || type == 0xAF)) {
            answerCcid(type, command);
        } else {
            send(new byte[]{(byte) RESULT, (byte) ERROR_COMMAND});
        }
    }

    /**
     * 0x80 power on (card type, option) and 0x81 transmit (card type, APDU) to the contactless
     * card.
     */
    private void answerPicc(int type, byte[] command) {
        if (card == null) {
            send(new byte[]{(byte) RESULT, (byte) ERROR_NO_CARD});
        } else if (type == 0x80) {
            send(concat((byte) PICC_ATR, card.atr(true)));
        } else {
            send(concat((byte) PICC_RESPONSE, card.transmit(Arrays.copyOfRange(command, 2, command.length))));
        }
    }

    /**
     * The CCID-style commands of CommandSession: a ten-byte header (type, four-byte
     * little-endian data length, slot, sequence, three command bytes), then the data.
     */
    private void answerCcid(int type, byte[] command) {
        byte[] data = Arrays.copyOfRange(command, 10, command.length);
        switch (type) {
            case 0xA2: // Power on: the contact ATR.
                if (card == null) {
                    ccid(DATA_BLOCK, command, COMMAND_FAILED | ICC_ABSENT, ICC_MUTE, 0, null);
                } else {
                    cardPowered = true;
                    ccid(DATA_BLOCK, command, ICC_ACTIVE, 0, 0, card.atr(false));
                }
                break;

            case 0xA3: // Slot status.
            case 0xA5: // Power state, answered as the slot status.
                ccid(SLOT_STATUS, command, iccStatus(), 0, 0, null);
                break;

            case 0xA1: // Set parameters: echoed with the protocol number.
                if (card == null) {
                    ccid(PARAMETERS, command, COMMAND_FAILED | ICC_ABSENT, ICC_MUTE, 0, null);
                } else {
                    ccid(PARAMETERS, command, iccStatus(), 0, command[7], data);
                }
                break;

            case 0xAF: // APDU to the card.
                if (!cardPowered) {
                    ccid(DATA_BLOCK, command, COMMAND_FAILED | iccStatus(), ICC_MUTE, 0, null);
                } else {
                    ccid(DATA_BLOCK, command, ICC_ACTIVE, 0, 0, card.transmit(data));
                }
                break;

            default: // 0xAB escape: no vendor commands known.
                ccid(ESCAPE, command, COMMAND_FAILED | iccStatus(), CMD_NOT_SUPPORTED, 0, null);
                break;
        }
    }

    private int iccStatus() {
        if (card == null) {
            return ICC_ABSENT;
        }
        return cardPowered ? ICC_ACTIVE : ICC_INACTIVE;
    }

    /**
     * Sends a ten-byte reply header (type, data length little-endian, the command's slot and
     * sequence, status, error, one type-specific byte) and the data.
     */
    private void ccid(int type, byte[] command, int status, int error, int specific, byte[] data) {
        int length = (data == null) ? 0 : data.length;
        byte[] reply = new byte[10 + length];
        reply[0] = (byte) type;
        reply[1] = (byte) length;
        reply[2] = (byte) (length >> 8);
        reply[3] = (byte) (length >> 16);
        reply[4] = (byte) (length >>> 24);
        reply[5] = command[5];
        reply[6] = command[6];
        reply[7] = (byte) status;
        reply[8] = (byte) error;
        reply[9] = (byte) specific;
        if (data != null) {
            System.arraycopy(data, 0, reply, 10, length);
        }
        send(reply);
    }

    private static byte[] concat(byte type, byte[] data) {
        byte[] body = new byte[1 + data.length];
        body[0] = type;
        System.arraycopy(data, 0, body, 1, data.length);
        return body;
    }

    /**
     * Queues a reply as UART bits: start bit 0, eight data bits LSB first, even parity, two stop
     * bits 1.
     */
    private void send(byte[] body) {
        for (byte b : DeviceLink.frame(body)) {
            int parity = 0;
            bits.add(0);
            for (int i = 0; i < 8; i++) {
                int bit = (b >> i) & 1;
                parity ^= bit;
                bits.add(bit);
            }
            bits.add(parity);
            bits.add(1);
            bits.add(1);
        }
    }

    /**
     * Plays the queued bits, or the idle line (1-bits), in the phone's line code: 16 samples a
     * bit, a level change at every bit boundary and one more in mid-bit when the bit equals the
     * previous one.
     */
    private synchronized void play(short[] audioData, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            if (bitSample == SAMPLES_PER_BIT) {
                Integer next = bits.poll();
                int bit = (next == null) ? 1 : next;
                sameAsPrevious = (bit == previousBit);
                previousBit = bit;
                bitSample = 0;
                level = (short) -level;
            } else if (bitSample == SAMPLES_PER_BIT / 2 && sameAsPrevious) {
                level = (short) -level;
            }
            audioData[i] = level;
            bitSample++;
        }
    }

    /**
     * Keeps one direction of the jack near real time: each call blocks until the samples it
     * covers would have played at 44.1 kHz.
     */
    private static final class Clock {

        private long due;

        void await(int frames) {
            long wait;
            synchronized (this) {
                long now = System.nanoTime();
                // First use, or more than 100 ms behind: start again from now.
                if (due < now - 100000000L) {
                    due = now;
                }
                due += frames * 1000000000L / SAMPLE_RATE;
                wait = due - now;
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    // Keep the flag: the reader's threads stop on it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
