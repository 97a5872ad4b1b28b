package com.obvario.audiojack;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, bits not reflected, no final XOR
 * (the check value of "123456789" is 0x29B1).
 */
final class CRC16 {

    /**
     * There is no reset, so use a new instance for each checksum.
     */
    private int value = 0xFFFF;

    /**
     * Adds bytes to the checksum.
     *
     * @param buffer the bytes
     * @param offset the offset of the first byte
     * @param length the number of bytes
     */
    public final void update(byte[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            // The byte enters the high half because the bits are not reflected.
            value ^= (buffer[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 0x8000) != 0) {
                    value = (value << 1) ^ 0x1021;
                } else {
                    value <<= 1;
                }
            }
            // The shifts carry bits past bit 15, and masking keeps the register at 16 bits.
            value &= 0xFFFF;
        }
    }

    /**
     * Gets the checksum of the bytes added so far.
     *
     * @return the 16-bit checksum
     */
    public final long getValue() {
        return value;
    }
}
