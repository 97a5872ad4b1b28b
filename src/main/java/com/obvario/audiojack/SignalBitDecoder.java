package com.obvario.audiojack;

/**
 * Reads bytes back from digitised audio samples in the line code the track thread sends: 16
 * samples a UART bit, a level change at every bit boundary and one more in mid-bit when the bit
 * equals the previous one. A run of about 8 samples between level changes is half a bit, a run of
 * about 16 a whole bit (a bit that differs from the previous one). Each byte is framed as a start
 * bit 0, eight data bits LSB first, an even parity bit, then stop bits 1 (the idle line).
 * Only level changes carry the code, so the signal and its inverse decode alike, but whether the
 * first whole bit after a loss of sync is a start bit or a 1 after a 0 is a guess: a byte whose
 * stop bit reads 0 shows the bits are read inverted, and they are read as their inverse from there.
 * After silence (a muted sender) the sender starts again with a start bit, which in one phase is
 * as loud as the silence: a half bit right after silence is then the first data bit, a 0.
 */
final class SignalBitDecoder {

    private static final int HALF_BIT_SAMPLES = 8;
    private static final int BIT_SAMPLES = 16;

    /**
     * How many samples a run may be longer or shorter than its nominal length.
     */
    private static final int SLACK = 2;

    /**
     * Position in the UART byte: 0 waits for the start bit, 1 to 8 are data bits, 9 the parity,
     * 10 the first stop bit.
     */
    private static final int PARITY_BIT = 9;
    private static final int STOP_BIT = 10;

    /**
     * Stays -1 until the first sample, whose run has no start to measure.
     */
    private int level = -1;
    private int runLength;

    /**
     * False until a whole-bit run shows where the bit boundaries are; any run of another length
     * drops it again.
     */
    private boolean synced;
    private boolean afterSilence;
    private boolean halfBitPending;
    private int previousBit = 1;
    private int bitPosition;
    private int data;
    private int parity;

    /**
     * Feeds one digitised sample.
     *
     * @param sampleBit the sample, 0 (negative) or 1
     * @return the byte (0 to 255) when its stop bit completes it with even parity, else null
     */
    public final Integer decode(int sampleBit) {
        if (sampleBit == this.level) {
            // Stop counting well past the longest valid run.
            if (this.runLength <= BIT_SAMPLES + SLACK) {
                this.runLength++;
            }
            return null;
        }

        int run = this.runLength;
        boolean first = (this.level < 0);
        this.level = sampleBit;
        this.runLength = 1;
        // The first sample only sets the level; no run has ended yet.
        if (first) {
            return null;
        }
        // The silence flag holds only for the one run right after the silence.
        boolean afterSilence = this.afterSilence;
        this.afterSilence = false;

        // A run of 14 to 18 samples is a whole bit and 6 to 10 a half bit; 11 to 13 or above 18
        // drops sync.
        if (Math.abs(run - BIT_SAMPLES) <= SLACK) {
            if (!this.synced || this.halfBitPending) {
                // Out of sync the line is taken as idle (1), so a bit that differs is a start bit.
                // A half bit cannot be followed by a whole one: the half bits were paired wrong.
                this.synced = true;
                this.halfBitPending = false;
                this.previousBit = 1;
                this.bitPosition = 0;
            }
            // A whole bit always differs from the bit before it.
            return nextBit(this.previousBit ^ 1);

        } else if (Math.abs(run - HALF_BIT_SAMPLES) <= SLACK) {
            if (!this.synced && afterSilence) {
                // The first half of data bit 0, a 0 like the start bit hidden in the silence.
                this.synced = true;
                this.halfBitPending = true;
                this.previousBit = 0;
                this.data = 0;
                this.bitPosition = 1;
                return null;
            }
            if (!this.synced) {
                return null;
            }
            if (!this.halfBitPending) {
                this.halfBitPending = true;
                return null;
            }
            this.halfBitPending = false;
            // Two half-bit runs make one bit equal to the previous one.
            return nextBit(this.previousBit);

        } else {
            this.synced = false;
            // A run above 18 samples counts as silence.
            this.afterSilence = run > BIT_SAMPLES + SLACK;
            return null;
        }
    }

    private Integer nextBit(int bit) {
        this.previousBit = bit;

        if (this.bitPosition == 0) {
            // Stop bits and the idle line are 1; a 0 starts the next byte.
            if (bit == 0) {
                this.data = 0;
                this.bitPosition = 1;
            }
            return null;
        }

        if (this.bitPosition < PARITY_BIT) {
            // Data bits arrive LSB first: position 1 fills bit 0 and position 8 fills bit 7.
            this.data |= bit << (this.bitPosition - 1);
            this.bitPosition++;
            return null;
        }

        if (this.bitPosition == PARITY_BIT) {
            this.parity = bit;
            this.bitPosition = STOP_BIT;
            return null;
        }

        this.bitPosition = 0;
        if (bit == 0) {
            // No stop bit: the bits are read inverted, and this one is the idle line.
            this.previousBit = 1;
            return null;
        }
        // Even parity: 0x03 has two 1 bits, so its parity bit must be 0.
        if (((Integer.bitCount(this.data) + this.parity) & 1) == 0) {
            return this.data;
        }
        // Parity error: the byte is dropped.
        return null;
    }
}
