package com.obvario.audiojack;

import java.util.Arrays;

/**
 * A status frame (type 0x80) from the reader, sent in answer to a status request.
 */
public class Status {

    private byte[] data;

    /**
     * Creates the status from a frame, keeping the bytes between the type byte and the CRC.
     *
     * @param frame the received frame
     */
    Status(byte[] frame) {
        // Drops the three header bytes, the type byte and the two CRC bytes; a frame under 6 bytes
        // throws.
        this.data = Arrays.copyOfRange(frame, 4, frame.length - 2);
    }

    /**
     * Gets the status bytes.
     *
     * @return the bytes between the type byte and the CRC
     */
    public byte[] getData() {
        return data;
    }
}
