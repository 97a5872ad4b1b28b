package com.obvario.audiojack;

import java.util.Arrays;

/**
 * Track data sent by the reader, as handed to the track data listener.
 */
public class TrackData {

    private byte[] data;

    /**
     * Creates the track data from a frame, keeping the bytes between the type byte and the CRC.
     *
     * @param frame the received frame
     */
    TrackData(byte[] frame) {
        // Drops the four bytes before the data and the two CRC bytes; a frame under 6 bytes
        // throws.
        this.data = Arrays.copyOfRange(frame, 4, frame.length - 2);
    }

    /**
     * Gets the track data bytes.
     *
     * @return the bytes between the type byte and the CRC
     */
    public byte[] getData() {
        return data;
    }
}
