/*
 * Stand-in for a Mifare Classic 1K card on a PC/SC contactless reader (no real card on these
 * machines). It plays the card together with the reader's part for it, answering the class FF
 * pseudo-APDUs of PC/SC part 3: load key into a reader key slot (FF 82), authenticate (FF 86),
 * read / update binary (FF B0 / FF D6), value block store / increment / decrement (FF D7) and
 * read value (FF B1). 64 blocks of 16 bytes, sector trailers as the card leaves the factory
 * (key A FF..FF, access bits FF 07 80 69, key B FF..FF); value blocks in the NXP value block
 * format. Access bits are stored but every sector is served as in that factory configuration.
 */
package com.obvario.devices;

import java.util.Arrays;

public class MifareCard implements SimCard {

    /** ATR a PC/SC contactless reader builds for a Mifare Classic 1K (card name 00 01 at byte 13-14). */
    private static final byte[] ATR = hex("3B 8F 80 01 80 4F 0C A0 00 00 03 06 03 00 01 00 00 00 00 6A");
    private static final byte[] TRAILER = hex("FF FF FF FF FF FF FF 07 80 69 FF FF FF FF FF FF");

    private final byte[][] _blocks = new byte[64][];
    private final byte[][] _keySlots = new byte[32][];
    private int _authenticatedSector = -1;

    /** A card as it leaves the factory, with the given 4-byte UID in the manufacturer block. */
    public MifareCard(byte[] uid) {
        for (int b = 0; b < 64; b++)
            _blocks[b] = (b % 4 == 3) ? TRAILER.clone() : new byte[16];
        System.arraycopy(uid, 0, _blocks[0], 0, 4);
        _blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]); // BCC
        _blocks[0][5] = 0x08; // SAK
        _blocks[0][6] = 0x04; // ATQA
    }

    public MifareCard() {
        this(hex("3A 5C 91 E4"));
    }

    /** The card has no contact interface: a contact reader finds no card (null). Powering up ends any authentication. */
    @Override
    public synchronized byte[] atr(boolean contactless) {
        _authenticatedSector = -1;
        return contactless ? ATR.clone() : null;
    }

    @Override
    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 5 || apdu[0] != (byte) 0xFF)
            return sw(0x6A81);
        int p1 = apdu[2] & 0xFF, block = apdu[3] & 0xFF, p3 = apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
        switch (apdu[1]) {
            case (byte) 0x82: // load key: P1 key structure, P2 slot
                if ((p1 != 0x00 && p1 != 0x20) || block >= _keySlots.length || p3 != 6 || data.length != 6)
                    return sw(0x6300);
                _keySlots[block] = data;
                return sw(0x9000);
            case (byte) 0x86: // authenticate: 01 00 block keytype slot
                _authenticatedSector = -1;
                if (p3 != 5 || data.length != 5 || data[0] != 0x01 || (data[2] & 0xFF) > 63
                        || (data[3] != 0x60 && data[3] != 0x61) || (data[4] & 0xFF) >= _keySlots.length)
                    return sw(0x6300);
                byte[] key = _keySlots[data[4] & 0xFF];
                byte[] trailer = _blocks[(data[2] & 0xFF) | 3];
                // Key B authenticates here and opens the sector like key A. On a real Mifare
                // Classic with these factory access bits, key B is readable, so the card refuses
                // memory access after an authentication with key B.
                int keyOffset = (data[3] == 0x60) ? 0 : 10;
                if (key == null || !Arrays.equals(key, Arrays.copyOfRange(trailer, keyOffset, keyOffset + 6)))
                    return sw(0x6300);
                _authenticatedSector = (data[2] & 0xFF) / 4;
                return sw(0x9000);
            case (byte) 0xB0: // read binary
                if (!usable(p1, block) || p3 != 16 || data.length != 0)
                    return sw(0x6300);
                byte[] read = _blocks[block].clone();
                if (block % 4 == 3)
                    Arrays.fill(read, 0, 6, (byte) 0); // key A is never read back
                return withSw(read, 0x9000);
            case (byte) 0xD6: // update binary
                if (!usable(p1, block) || block == 0 || p3 != 16 || data.length != 16)
                    return sw(0x6300);
                _blocks[block] = data;
                return sw(0x9000);
            case (byte) 0xD7: { // value block operation: op, value (MSB first)
                if (!usable(p1, block) || block == 0 || block % 4 == 3 || p3 != 5 || data.length != 5)
                    return sw(0x6300);
                int operand = ((data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                Integer old = value(block);
                if (data[0] == 0x00)
                    writeValue(block, operand);
                else if (data[0] == 0x01 && old != null)
                    writeValue(block, old + operand);
                else if (data[0] == 0x02 && old != null)
                    writeValue(block, old - operand);
                else
                    return sw(0x6300);
                return sw(0x9000);
            }
            case (byte) 0xB1: { // read value block
                Integer v = usable(p1, block) && p3 == 4 && data.length == 0 ? value(block) : null;
                if (v == null)
                    return sw(0x6300);
                return withSw(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) (int) v}, 0x9000);
            }
            default:
                return sw(0x6A81);
        }
    }

    /** A copy of block n (0-63) as stored, key A included. */
    public synchronized byte[] block(int n) {
        return _blocks[n].clone();
    }

    /** The value of block n when it is in the value block format, else null. */
    public synchronized Integer value(int n) {
        byte[] b = _blocks[n];
        for (int i = 0; i < 4; i++)
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4])
                return null;
        if (b[12] != b[14] || b[13] != b[15] || b[12] != (byte) ~b[13])
            return null;
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    private boolean usable(int p1, int block) {
        return p1 == 0 && block < 64 && block / 4 == _authenticatedSector;
    }

    /** Value block format: value (LSB first), its inverse, the value again, then address, ~address, address, ~address. */
    private void writeValue(int block, int v) {
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            b[i] = b[i + 8] = (byte) (v >>> (8 * i));
            b[i + 4] = (byte) ~b[i];
        }
        b[12] = b[14] = (byte) block;
        b[13] = b[15] = (byte) ~block;
        _blocks[block] = b;
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] withSw(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    static byte[] hex(String s) {
        String[] parts = s.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }
}
