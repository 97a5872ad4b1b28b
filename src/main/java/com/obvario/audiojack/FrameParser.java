/*
 * Reassembles frames from a byte stream one byte at a time: a sync byte 0x23, then a two-byte
 * big-endian length, then that many bytes. feed steps through a four-state machine and returns the
 * whole frame, header included, once its last byte arrives; it returns null for every other byte.
 * A gap of 500 ms or more since the last activity drops any partial frame. markActive lets the
 * caller restart that timer without feeding a byte.
 */
package com.obvario.audiojack;

import android.os.SystemClock;

final class FrameParser {

    enum State {
        INITIAL,
        LENGTH1,
        LENGTH2,
        DATA
    }

    private State state = State.INITIAL;
    /**
     * Sized for the 3-byte header plus the largest accepted length of 302.
     */
    private byte[] buffer = new byte[305];
    private int bufferPos;
    private int frameLength;
    private long lastActivityTime;

    public final byte[] feed(int b) {
        if (this.state != State.INITIAL) {
            // The byte that arrives after such a reset is handled in the INITIAL state, so it can
            // itself start a new frame.
            long stateDuration = Math.abs(SystemClock.elapsedRealtime() - this.lastActivityTime);
            // A timeout occurred, reset state.
            if (stateDuration >= 500L) {
                this.state = State.INITIAL;
            }
        }

        byte[] response = null;
        switch (this.state) {
            case INITIAL:
                // Every frame should start with a sync byte of '#' (0x23).
                if (b == 0x23) {
                    this.bufferPos = 0;
                    this.frameLength = 0;
                    this.buffer[bufferPos++] = (byte) b;

                    this.state = State.LENGTH1;
                }
                break;

            case LENGTH1:
                this.buffer[bufferPos++] = (byte) b;
                // The first length byte is the high byte: 0x00 then 0x0F gives a length of 15, and
                // the frame is complete after 18 bytes in total.
                this.frameLength = (b & 0xFF) << 8;

                this.state = State.LENGTH2;
                break;

            case LENGTH2:
                this.buffer[bufferPos++] = (byte) b;
                this.frameLength |= (b & 0xFF);

                // If the length is invalid, return to the initial state.
                if ((this.frameLength < 3) ||
                        (this.frameLength > 302)) {
                    // A length outside 3–302 drops the frame silently; the next sync byte starts
                    // over.
                    this.state = State.INITIAL;
                } else {
                    this.state = State.DATA;
                }
                break;

            case DATA:
                // Store data after the 3-byte header.
                if (bufferPos < frameLength + 3) {
                    if (bufferPos + 1 <= this.buffer.length) {
                        this.buffer[bufferPos] = (byte) b;
                    }
                    this.bufferPos++;
                }

                // Buffer has been filled, data can be returned.
                if (this.bufferPos >= this.frameLength + 3) {
                    // Copy data from buffer.
                    if (this.bufferPos <= this.buffer.length) {
                        response = new byte[this.bufferPos];
                        System.arraycopy(this.buffer, 0, response, 0, this.bufferPos);
                    }

                    this.state = State.INITIAL;
                }
                break;

            default:
                this.state = State.INITIAL;
                break;
        }

        this.lastActivityTime = SystemClock.elapsedRealtime();

        return response;
    }

    public final void markActive() {
        this.lastActivityTime = SystemClock.elapsedRealtime();
    }
}
