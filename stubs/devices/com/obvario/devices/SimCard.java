/*
 * Stand-in for a smart card placed on a reader (no real card on these machines): the readers of
 * stubs/devices hand each command APDU to it and send back its answer.
 */
package com.obvario.devices;

public interface SimCard {

    /** The ATR as a contact reader (false) or a PC/SC contactless reader (true) reports it. */
    byte[] atr(boolean contactless);

    /** Answers one command APDU: response data followed by SW1 SW2. */
    byte[] transmit(byte[] apdu);
}
