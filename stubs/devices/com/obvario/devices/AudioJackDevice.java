/*
 * Stand-in for an ACR35 (contactless) or ACR32 (contact) reader plugged into the audio jack (no
 * such reader on these machines). ShadowAudioJackTrack hands it the left channel the phone plays;
 * it decodes the frames with the library's SignalBitDecoder and FrameParser (through
 * com.obvario.audiojack.DeviceLink), checks their CRC, answers its own commands (firmware version,
 * sleep, sleep timeout, status, custom and device ID, DUKPT and track data options, PICC RF
 * configuration; a result frame for the rest) and lets the card on it answer the card commands,
 * and plays its reply frames back to the microphone (ShadowAudioRecord's source) in the same line
 * code, paced near real time. It holds a master key (MASTER_KEY until setMasterKey changes it)
 * and runs its side of the library's authentication: the session key it yields decrypts the set
 * commands (master key, AES key, custom ID, DUKPT option and keys, track data option), which it
 * refuses before an authentication or when their check values do not match.
 */
package com.obvario.devices;

import com.obvario.audiojack.DeviceLink;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AudioJackDevice {

    /** The master key of a new stand-in reader. */
    public static final String MASTER_KEY = "41 43 52 20 73 74 61 6E 64 2D 69 6E 20 6B 65 79";
    /** The serial number the stand-in reader gives as its device ID. */
    public static final String DEVICE_ID = "53 54 41 4E 44 00 00 01";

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
    private static final int CUSTOM_ID = 0x90;
    private static final int DUKPT_OPTION = 0x91;
    private static final int CHALLENGE = 0x92;
    private static final int SESSION_KEY_PROOF = 0x93;
    private static final int DEVICE_ID_REPLY = 0x94;
    private static final int TRACK_DATA_OPTION = 0x95;
    private static final int PICC_ATR = 0xA0;
    private static final int PICC_RESPONSE = 0xA1;

    // Result codes: 0 ends a request with nothing more to say, a success, or for a PICC request
    // the want of a card (which the app shows as a removed card).
    private static final int SUCCESS = 0x00;
    private static final int ERROR_NO_CARD = 0x00;
    private static final int ERROR_VERIFICATION = 0xF7;
    private static final int ERROR_CHECKSUM = 0xFD;
    private static final int ERROR_COMMAND = 0xFF;

    // The plain text of setDukptOption, setTrackDataOption's mark, as the library sends them.
    private static final byte[] DUKPT_ON = Arrays.copyOf(MifareCard.hex("00 31 24 10 F4 59 A6 7E"), 16);
    private static final byte[] DUKPT_OFF = Arrays.copyOf(MifareCard.hex("7E A6 59 F4 10 24 31 00"), 16);
    private static final byte[] TRACK_DATA_OPTION_MARK = MifareCard.hex("F4 86 3B 87");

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
                    // Even a blocking read gets at most 10 ms of samples here, unlike Android's
                    // AudioRecord, whose blocking read waits until every sample asked for is read.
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

    // What the reader keeps; the session key and a challenge last until a reset.
    private byte[] masterKey = MifareCard.hex(MASTER_KEY);
    private byte[] challenge;
    private byte[] sessionKey;
    private byte[] aesKey;
    private byte[] customId = new byte[10];
    private boolean dukptOption;
    private byte[] ksn;
    private byte[] ipek;
    private byte[] trackDataOption = new byte[4];
    private byte[] piccRfConfig;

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
        challenge = null;
        sessionKey = null;
    }

    private void answer(byte[] frame) {
        if (!DeviceLink.crcMatches(frame)) {
            result(ERROR_CHECKSUM);
            return;
        }
        byte[] command = Arrays.copyOfRange(frame, 3, frame.length - 2);
        int type = command[0] & 0xFF;

        if (type == 'o') {
            send(concat((byte) FIRMWARE_VERSION, (model + " 1.00").getBytes(StandardCharsets.US_ASCII)));
        } else if (type == 'c') {
            result(SUCCESS);
        } else if (type == 'l' && command.length == 2) {
            // Sleep timeout in seconds: kept, and reported by the status.
            sleepTimeout = command[1];
            result(SUCCESS);
        } else if (type == 'n') {
            // Status: battery level (full) and the sleep timeout.
            send(new byte[]{(byte) STATUS, (byte) 0x01, sleepTimeout});
        } else if (type == 0x70 || type == 0x71) {
            authenticate(type, command);
        } else if (type == 'r' || type == 's' || type == 't' || type == 'u' || type == 'v' || type == 0xFB) {
            set(type, Arrays.copyOfRange(command, 1, command.length));
        } else if (type == 'k') {
            send(concat((byte) CUSTOM_ID, customId));
        } else if (type == 'w') {
            send(concat((byte) DEVICE_ID_REPLY, MifareCard.hex(DEVICE_ID)));
        } else if (type == 'j') {
            send(new byte[]{(byte) DUKPT_OPTION, (byte) (dukptOption ? 1 : 0)});
        } else if (type == 0xFC) {
            send(concat((byte) TRACK_DATA_OPTION, trackDataOption));
        } else if (model.equals("ACR35") && type >= 0x80 && type <= 0x83) {
            answerPicc(type, command);
        } else if (model.equals("ACR32") && (type == 0xA1 || type == 0xA2 || type == 0xA3
                || type == 0xA5 || type == 0xAB || type == 0xAF)) {
            answerCcid(type, command);
        } else {
            result(ERROR_COMMAND);
        }
    }

    /**
     * The reader's side of the library's authentication. 0x70: a random challenge, sent
     * encrypted with the master key. 0x71: the phone's random number and the challenge as the
     * phone decrypted it, both decrypted again with its key; the reader encrypts them back, and
     * when the challenge comes back right, proves its key by sending the phone's number encrypted
     * and keeps the session key, 8 bytes of each number.
     */
    private void authenticate(int type, byte[] command) {
        if (type == 0x70) {
            challenge = new byte[16];
            new SecureRandom().nextBytes(challenge);
            sessionKey = null;
            send(concat((byte) CHALLENGE, aes(Cipher.ENCRYPT_MODE, masterKey, challenge)));
            return;
        }
        byte[] numbers = aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOfRange(command, 1, command.length));
        if (challenge == null || numbers == null || numbers.length != 32
                || !Arrays.equals(Arrays.copyOfRange(numbers, 16, 32), challenge)) {
            challenge = null;
            result(ERROR_VERIFICATION);
            return;
        }
        sessionKey = new byte[16];
        System.arraycopy(numbers, 0, sessionKey, 0, 8);
        System.arraycopy(challenge, 0, sessionKey, 8, 8);
        challenge = null;
        send(concat((byte) SESSION_KEY_PROOF, aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOf(numbers, 16))));
    }

    /**
     * The set commands, encrypted with the session key: each is checked (a key by its check
     * value, the key encrypting zeros; an ID by its CRC; an option by its pattern) and kept.
     */
    private void set(int type, byte[] data) {
        byte[] plain = null;
        if (sessionKey != null && type == 'v' && data.length == 48) {
            // The KSN block and the IPEK with its check value are encrypted apart.
            byte[] ksnBlock = aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOf(data, 16));
            byte[] ipekBlocks = aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(data, 16, 48));
            plain = (ksnBlock == null || ipekBlocks == null) ? null : concat(ksnBlock, ipekBlocks);
        } else if (sessionKey != null && type != 'v') {
            plain = aes(Cipher.DECRYPT_MODE, sessionKey, data);
        }
        boolean kept = plain != null;
        if (kept && (type == 'r' || type == 's')) {
            kept = plain.length == 32 && checksKey(plain);
            if (kept && type == 'r')
                masterKey = Arrays.copyOf(plain, 16);
            else if (kept)
                aesKey = Arrays.copyOf(plain, 16);
        } else if (kept && type == 't') {
            kept = plain.length == 16 && DeviceLink.crcMatches(Arrays.copyOf(plain, 12));
            if (kept)
                customId = Arrays.copyOf(plain, 10);
        } else if (kept && type == 'u') {
            kept = Arrays.equals(plain, DUKPT_ON) || Arrays.equals(plain, DUKPT_OFF);
            if (kept)
                dukptOption = Arrays.equals(plain, DUKPT_ON);
        } else if (kept && type == 'v') {
            kept = DeviceLink.crcMatches(Arrays.copyOf(plain, 12)) && checksKey(Arrays.copyOfRange(plain, 16, 48));
            if (kept) {
                ksn = Arrays.copyOf(plain, 10);
                ipek = Arrays.copyOfRange(plain, 16, 32);
            }
        } else if (kept) {
            kept = plain.length == 16 && Arrays.equals(Arrays.copyOfRange(plain, 4, 8), TRACK_DATA_OPTION_MARK);
            if (kept)
                trackDataOption = Arrays.copyOf(plain, 4);
        }
        result(kept ? SUCCESS : ERROR_VERIFICATION);
    }

    /** A 16-byte key followed by its check value: the key encrypting 16 zero bytes. */
    private static boolean checksKey(byte[] keyAndCheck) {
        byte[] key = Arrays.copyOf(keyAndCheck, 16);
        return Arrays.equals(aes(Cipher.ENCRYPT_MODE, key, new byte[16]), Arrays.copyOfRange(keyAndCheck, 16, 32));
    }

    /** AES in CBC mode with a zero IV, as the library uses it; null for data of another length. */
    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * The contactless card: 0x80 power on (card type, option), 0x81 transmit (card type, APDU)
     * to a powered card, 0x82 power off, 0x83 RF configuration (kept).
     */
    private void answerPicc(int type, byte[] command) {
        if (type == 0x83) {
            piccRfConfig = Arrays.copyOfRange(command, 1, command.length);
            result(SUCCESS);
        } else if (type == 0x82) {
            cardPowered = false;
            result(SUCCESS);
        } else if (card == null || (type == 0x81 && !cardPowered)) {
            result(ERROR_NO_CARD);
        } else if (type == 0x80) {
            cardPowered = true;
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
            case 0xA2: { // Power on: the contact ATR; a card without a contact interface is mute.
                byte[] atr = (card == null) ? null : card.atr(false);
                if (atr == null) {
                    ccid(DATA_BLOCK, command, COMMAND_FAILED | iccStatus(), ICC_MUTE, 0, null);
                } else {
                    cardPowered = true;
                    ccid(DATA_BLOCK, command, ICC_ACTIVE, 0, 0, atr);
                }
                break;
            }

            case 0xA3: // Power off.
                cardPowered = false;
                ccid(SLOT_STATUS, command, iccStatus(), 0, 0, null);
                break;

            case 0xA5: // Slot status.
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

    /** Sends a result frame with the given code. */
    private void result(int code) {
        send(new byte[]{(byte) RESULT, (byte) code});
    }

    private static byte[] concat(byte type, byte[] data) {
        return concat(new byte[]{type}, data);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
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
