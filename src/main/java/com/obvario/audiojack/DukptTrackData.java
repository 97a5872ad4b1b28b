package com.obvario.audiojack;

/**
 * Track data encrypted with a DUKPT key (frame type 0x51).
 */
final class DukptTrackData extends TrackData {

    /**
     * Same layout as AesTrackData; only the class marks the DUKPT key.
     */
    DukptTrackData(byte[] frame) {
        super(frame);
    }
}
