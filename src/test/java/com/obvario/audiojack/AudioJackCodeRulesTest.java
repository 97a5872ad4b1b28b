package com.obvario.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The line code read back from the phone's own waveform, and the ATR rules. */
public class AudioJackCodeRulesTest {

    /**
     * Digitised samples (negative 0, else 1) of bytes as AudioJackReader's track thread plays them
     * on the left channel: 16 samples a bit, start bit, 8 data bits LSB first, even parity, stop
     * bits up to the 15th bit; the byte at badParity gets its parity bit inverted.
     */
    static int[] trackSamples(double phase, int[] bytes, int badParity) {
        // Each wave is one bit of 16 samples: a repeated bit is a full sine cycle, a changed bit
        // half a cycle, and the sign depends on the bit and on whether it changed.
        short[] sameBitWave0 = new short[16], sameBitWave1 = new short[16], changedBitWave0 = new short[16], changedBitWave1 = new short[16];
        for (int i = 0; i < 16; i++) {
            double fullArg = Math.PI / 8 * (i + 1), halfArg = Math.PI / 16 * (i + 1);
            sameBitWave0[i] = (short) (-Math.sin(phase + fullArg) * Short.MAX_VALUE);
            sameBitWave1[i] = (short) (Math.sin(phase + fullArg) * Short.MAX_VALUE);
            changedBitWave0[i] = (short) (Math.sin(phase + halfArg) * Short.MAX_VALUE);
            changedBitWave1[i] = (short) (-Math.sin(phase + halfArg) * Short.MAX_VALUE);
        }
        // 15 bits of 16 samples make 240 samples a byte; six bytes give 1440.
        int[] samples = new int[bytes.length * 15 * 16];
        // The line idles at 1, so the first start bit always plays a changed-bit wave.
        int n = 0, prevBit = 1;
        for (int k = 0; k < bytes.length; k++) {
            int parity = 0;
            for (int count = 0; count < 15; count++) {
                int bit;
                if (count == 0) {
                    bit = 0;
                } else if (count == 9) {
                    // Even parity: the data ones plus the parity bit give an even count. 0x23 has
                    // three ones, so its parity bit is 1. A badParity of -1 matches no byte.
                    bit = (parity & 1) ^ (k == badParity ? 1 : 0);
                } else if (count >= 10) {
                    bit = 1;
                } else {
                    bit = (bytes[k] >> (count - 1)) & 1;
                    parity += bit;
                }
                short[] wave = (bit == prevBit) ? (bit == 0 ? sameBitWave0 : sameBitWave1) : (bit == 0 ? changedBitWave0 : changedBitWave1);
                prevBit = bit;
                for (short s : wave) {
                    // Only the sign survives: negative samples read 0, zero and positive ones read
                    // 1.
                    samples[n++] = (s < 0) ? 0 : 1;
                }
            }
        }
        return samples;
    }

    /**
     * Fed one sample at a time, the decoder returns a byte only when one completes, null
     * otherwise.
     */
    static List<Integer> decode(int[] samples) {
        SignalBitDecoder decoder = new SignalBitDecoder();
        List<Integer> out = new ArrayList<>();
        for (int s : samples) {
            Integer b = decoder.decode(s);
            if (b != null) {
                out.add(b);
            }
        }
        return out;
    }

    @Test
    public void signalBitDecoderReadsTheTrackWaveformAndDropsParityErrors() {
        int[] bytes = {0x00, 0x23, 0xFF, 0x01, 0x80, 0x5A};
        // Phase 0, and PI as the track thread uses on some phones.
        for (double phase : new double[] {0, Math.PI}) {
            assertEquals(List.of(0x00, 0x23, 0xFF, 0x01, 0x80, 0x5A), decode(trackSamples(phase, bytes, -1)));
            // Index 2 (0xFF) gets the inverted parity bit. Only it is dropped, and the bytes after
            // it still decode.
            assertEquals(List.of(0x00, 0x23, 0x01, 0x80, 0x5A), decode(trackSamples(phase, bytes, 2)));
        }
    }

    /**
     * After a mute the track thread plays silence (read as 1), then its last byte again and what
     * it sends next: whatever that byte, the decoder neither stays on inverted bits nor loses the
     * next bytes.
     */
    @Test
    public void signalBitDecoderReadsTheBytesAfterSilence() {
        for (double phase : new double[] {0, Math.PI}) {
            for (int last = 0; last < 256; last++) {
                int[] sent = trackSamples(phase, new int[] {last, 0x23, 0x00, 0x5A}, -1);
                // The leading 400 samples of 1 are the silence before the resent byte.
                int[] samples = new int[400 + sent.length];
                Arrays.fill(samples, 0, 400, 1);
                System.arraycopy(sent, 0, samples, 400, sent.length);
                List<Integer> read = decode(samples);
                // Only the last three bytes are compared, because the byte right after the silence
                // may or may not be read. Fewer than three bytes read fails the comparison.
                assertEquals("after " + last, List.of(0x23, 0x00, 0x5A), read.subList(Math.max(0, read.size() - 3), read.size()));
            }
        }
    }

    /**
     * Splits on single spaces only, so a double space or an empty string makes parseInt throw.
     * Values over 7F wrap: FF gives -1.
     */
    public static byte[] hex(String s) {
        String[] parts = s.split(" ");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    @Test
    public void protocolStateParsesT0AndSpecificT1AtrsAndRefusesBadOnes() {
        ReaderConfig config = new ReaderConfig();
        ProtocolState state = new ProtocolState(config);

        // T=0 only (TD1 protocol 0), no TA2: negotiable, waiting integer by default.
        state.setAtr(hex("3B BE 11 00 00 41 01 38 00 00 00 00 00 00 00 00 01 90 00"));
        state.update();
        assertEquals(AudioJackReader.CARD_NEGOTIABLE, config.getCardState());
        assertEquals(AudioJackReader.PROTOCOL_T0, state.getSupportedProtocols());
        assertEquals(AudioJackReader.PROTOCOL_UNDEFINED, state.getActiveProtocol());
        assertEquals(10, state.getT0Parameters().getWaitingInteger());

        // TA1 96, TD1 T=1, TA2 01 (specific T=1, TA1 values), TD2 T=1 with TA3 FE, TB3 45, TC3 01.
        state.setAtr(hex("3B 90 96 91 01 71 FE 45 01 5D"));
        state.update();
        assertEquals(AudioJackReader.CARD_SPECIFIC, config.getCardState());
        assertEquals(AudioJackReader.PROTOCOL_T1, state.getActiveProtocol());
        assertEquals(AudioJackReader.PROTOCOL_T1, state.getSupportedProtocols());
        // TA1 0x96 holds the clock rate index in its high nibble (9) and the baud rate index in
        // its low nibble (6).
        assertEquals(9, state.getFindex());
        assertEquals(6, state.getDindex());
        T1Parameters t1 = state.getT1Parameters();
        // TB3 0x45 splits into BWI 4 (high nibble) and CWI 5 (low nibble). Bit 0 of TC3 01 picks
        // the checksum type, and IFSC is TA3 0xFE, 254.
        assertArrayEquals(new int[] {0xFE, 4, 5, 1},
                new int[] {t1.getIfsc(), t1.getBwi(), t1.getCwi(), t1.getChecksumType()});

        // A bad TS, and an ATR one historical byte short.
        state.setAtr(hex("3C BE 11 00 00 41 01 38 00 00 00 00 00 00 00 00 01 90 00"));
        assertThrows(UnsupportedCardException.class, state::update);
        state.setAtr(hex("3B BE 11 00 00 41 01 38 00 00 00 00 00 00 00 00 01 90"));
        assertThrows(UnsupportedCardException.class, state::update);
    }
}
