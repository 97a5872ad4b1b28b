package com.obvario.audiojack;

/**
 * A result frame (type 0x82) from the reader, reporting the outcome of a command.
 */
public class Result {

    private int errorCode;

    /**
     * Creates the result from a frame: three header bytes, the type byte, then the error code.
     *
     * @param frame the received frame
     */
    Result(byte[] frame) {
        // Only byte 4 is read; a frame under 5 bytes throws.
        this.errorCode = frame[4] & 0xFF;
    }

    /**
     * Gets the error code, the byte after the type byte.
     *
     * @return the error code, 0 to 255
     */
    public int getErrorCode() {
        return errorCode;
    }
}
