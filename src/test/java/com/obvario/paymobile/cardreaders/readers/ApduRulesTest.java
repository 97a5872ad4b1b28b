/*
 * Checks that Apdu.getCommand(false) returns the five header bytes given to setCommand followed by
 * the send data, or the header alone when there is none. In both cases the expected length adds no
 * trailing byte.
 */
package com.obvario.paymobile.cardreaders.readers;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ApduRulesTest {

    @Test
    public void commandIsTheHeaderThenTheSendData() {
        Apdu update = new Apdu();
        update.setCommand(new byte[] {(byte) 0xFF, (byte) 0xD6, 0x00, 0x04, 0x04});
        update.setSendData(new byte[] {1, 2, 3, 4});
        update.setLengthExpected(4);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD6, 0x00, 0x04, 0x04, 1, 2, 3, 4},
                update.getCommand(false));

        // No send data: the header alone, P3 being the expected length.
        Apdu read = new Apdu();
        read.setCommand(new byte[] {(byte) 0x80, (byte) 0xB2, 0x00, 0x00, 0x07});
        read.setLengthExpected(7);
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xB2, 0x00, 0x00, 0x07}, read.getCommand(false));
    }
}
