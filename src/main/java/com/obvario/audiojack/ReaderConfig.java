package com.obvario.audiojack;

/**
 * Holds reader settings; only the mode can be changed after construction.
 */
final class ReaderConfig {
    private int mode;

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
    public ReaderConfig(int mode, int reserved1, int averageModuleCurrent, int reserved2, int reserved3,
                        int patchCode, int reserved4) {
        // Every argument is ignored; the fixed defaults are used instead.
        this.mode = 0;
        this.baudRate = 4800;
        this.clockFrequency = 12903;
        // 600000 ms is ten minutes.
        this.timeoutMillis = 600000;
    }

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public final int getMode() {
        return mode;
    }

    /**
     * Sets the mode.
     *
     * @param mode the new mode
     */
    public final void setMode(int mode) {
        this.mode = mode;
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
