package com.obvario.audiojack;

/**
 * One queued frame waiting for the track thread to send it.
 */
final class CommandFrame {

    /**
     * The array is stored, not copied, so the caller must not change it once queued.
     */
    private byte[] data;

    /**
     * Gets the frame bytes.
     *
     * @return the frame bytes
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * Sets the frame bytes.
     *
     * @param data the frame bytes
     */
    public final void setData(byte[] data) {
        this.data = data;
    }
}
