/*
 * Holds six integer card settings (protocol, clock rate, transmit and receive bit counts, retry
 * count and timeout value) as plain mutable fields with getters and setters. Nothing here
 * validates or derives the values, and reset() returns every field to zero.
 */
package com.obvario.audiojack;

final class CardParameters {

    private int protocol;
    private int clockRate;
    private int txBits;
    private int rxBits;
    private int retryCount;
    private int timeoutValue;

    /**
     * Zeroes all six fields, the same state a new instance starts in, so one object can be reused
     * from card to card.
     */
    public final void reset() {
        this.protocol = 0;
        this.clockRate = 0;
        this.txBits = 0;
        this.rxBits = 0;
        this.retryCount = 0;
        this.timeoutValue = 0;
    }

    public final int getProtocol() {
        return protocol;
    }

    public final void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public final int getClockRate() {
        return clockRate;
    }

    public final void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public final int getTxBits() {
        return txBits;
    }

    public final void setTxBits(int txBits) {
        this.txBits = txBits;
    }

    public final int getRxBits() {
        return rxBits;
    }

    public final void setRxBits(int rxBits) {
        this.rxBits = rxBits;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final int getTimeoutValue() {
        return timeoutValue;
    }

    public final void setTimeoutValue(int timeoutValue) {
        this.timeoutValue = timeoutValue;
    }
}
