package com.obvario.audiojack;

/**
 * Holds reader settings; only the card state can be changed after construction.
 */
final class ReaderConfig {
    private int cardState;

    private int baudRate;

    private int clockFrequency;

    private int timeoutMillis;


    /**
     * Instantiates a new reader configuration.
     */
    public ReaderConfig() {

    }

    /**
     * Instantiates a new reader configuration with default values. The arguments are ignored.
     */
    public ReaderConfig(int cardState, int reserved1, int baudRate, int reserved2, int clockFrequency,
                        int timeoutMillis, int reserved4) {
        // Every argument is ignored; the fixed defaults are used instead.
        this.cardState = AudioJackReader.CARD_UNKNOWN;
        this.baudRate = 4800;
        this.clockFrequency = 12903;
        // 600000 ms is ten minutes.
        this.timeoutMillis = 600000;
    }

    /**
     * Gets the card state.
     *
     * @return the card state
     */
    public final int getCardState() {
        return cardState;
    }

    /**
     * Sets the card state.
     *
     * @param cardState the new card state
     */
    public final void setCardState(int cardState) {
        this.cardState = cardState;
    }

    /**
     * Gets the baud rate.
     *
     * @return the baud rate
     */
    public final int getBaudRate() {
        return baudRate;
    }

    /**
     * Gets the clock frequency.
     *
     * @return the clock frequency
     */
    public final int getClockFrequency() {
        return clockFrequency;
    }

    /**
     * Gets the timeout.
     *
     * @return the timeout
     */
    public final int getTimeoutMillis() {
        return timeoutMillis;
    }
}
