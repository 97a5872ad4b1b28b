/*
 * Stand-in for the receiving and framing end inside an audio-jack reader (no reader on these
 * machines): lets the reader stand-in of stubs/devices (com.obvario.devices.AudioJackDevice) read
 * the phone's audio with this library's own SignalBitDecoder and FrameParser, and check and build
 * frames with its CRC16. Test scope only.
 */
package com.obvario.audiojack;

public final class DeviceLink {

    private final SignalBitDecoder decoder = new SignalBitDecoder();
    private final FrameParser parser = new FrameParser();

    /**
     * Feeds one digitised sample of the phone's signal.
     *
     * @param sampleBit 0 for a negative sample, else 1
     * @return a complete frame ('#', length, body, CRC), or null
     */
    public byte[] feed(int sampleBit) {
        Integer b = decoder.decode(sampleBit);
        return (b == null) ? null : parser.feed(b);
    }

    /**
     * Checks the CRC of a frame from the phone, appended big-endian as createFrame does.
     *
     * @param frame the frame
     * @return true when the CRC matches
     */
    public static boolean crcMatches(byte[] frame) {
        CRC16 crc = new CRC16();
        crc.update(frame, 0, frame.length - 2);
        long value = ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
        return crc.getValue() == value;
    }

    /**
     * Frames a reply: '#', the two-byte big-endian length of body and CRC, the body, then the CRC
     * little-endian, as AudioJackReader.verifyData reads it.
     *
     * @param body the reply body, type byte first
     * @return the frame
     */
    public static byte[] frame(byte[] body) {
        byte[] frame = new byte[3 + body.length + 2];
        frame[0] = '#';
        frame[1] = (byte) ((body.length + 2) >> 8);
        frame[2] = (byte) (body.length + 2);
        System.arraycopy(body, 0, frame, 3, body.length);
        CRC16 crc = new CRC16();
        crc.update(frame, 0, frame.length - 2);
        long value = crc.getValue();
        frame[frame.length - 2] = (byte) (value & 0xFF);
        frame[frame.length - 1] = (byte) ((value >> 8) & 0xFF);
        return frame;
    }
}
