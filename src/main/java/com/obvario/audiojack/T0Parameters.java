package com.obvario.audiojack;

/**
 * T=0 parameters taken from the answer to reset.
 */
final class T0Parameters {

    private int waitingInteger;

    /**
     * Creates the parameters.
     *
     * @param waitingInteger the waiting integer WI (TC2, 10 by default)
     */
    T0Parameters(int waitingInteger) {
        // Taken from TC2 as a raw byte, 0 to 255, or 10 without TC2.
        this.waitingInteger = waitingInteger;
    }

    /**
     * Gets the waiting integer.
     *
     * @return the waiting integer WI
     */
    public final int getWaitingInteger() {
        return waitingInteger;
    }
}
