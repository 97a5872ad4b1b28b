package com.obvario.audiojack;

/**
 * Track data encrypted with the AES key (frame type 0x50).
 */
final class AesTrackData extends TrackData {

    /**
     * The class alone marks the AES key; TrackData keeps the bytes.
     */
    AesTrackData(byte[] frame) {
        super(frame);
    }
}
