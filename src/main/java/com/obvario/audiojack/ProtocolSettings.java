package com.obvario.audiojack;

/**
 * The negotiation mode asked for, and the data rate and guard time ProtocolState.update derives
 * for that mode.
 */
final class ProtocolSettings {

    /**
     * ProtocolState.update reads this; the rate and guard time are what it writes back.
     */
    private int negotiationMode;
    private int dataRate;
    private int guardTime;

    /**
     * Gets the negotiation mode.
     *
     * @return 0 for the default parameters, else the card's parameters
     */
    public final int getNegotiationMode() {
        return negotiationMode;
    }

    /**
     * Sets the negotiation mode.
     *
     * @param negotiationMode 0 for the default parameters, else the card's parameters
     */
    public final void setNegotiationMode(int negotiationMode) {
        this.negotiationMode = negotiationMode;
    }

    /**
     * Gets the data rate.
     *
     * @return the data rate in bits per second at the card's maximum clock frequency
     */
    public final int getDataRate() {
        return dataRate;
    }

    /**
     * Package-private; ProtocolState.update sets it to f(max) × Di / Fi.
     */
    final void setDataRate(int dataRate) {
        this.dataRate = dataRate;
    }

    /**
     * Gets the guard time.
     *
     * @return the extra guard time integer N
     */
    public final int getGuardTime() {
        return guardTime;
    }

    /**
     * Set to TC1 as read, or 0 when the ATR has no TC1.
     */
    final void setGuardTime(int guardTime) {
        this.guardTime = guardTime;
    }
}
