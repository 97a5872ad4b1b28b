package com.obvario.audiojack;

/**
 * T=1 parameters taken from the first T=1 interface bytes of the answer to reset.
 */
final class T1Parameters {

    private int ifsc;
    private int bwi;
    private int cwi;
    private int checksumType;

    /**
     * Creates the parameters.
     *
     * @param ifsc         the information field size of the card (32 by default)
     * @param bwi          the block waiting integer (4 by default)
     * @param cwi          the character waiting integer (13 by default)
     * @param checksumType 0 for LRC (the default), 1 for CRC
     */
    T1Parameters(int ifsc, int bwi, int cwi, int checksumType) {
        // IFSC is the first T=1 TA as a raw byte, 0 to 255.
        this.ifsc = ifsc;
        // BWI and CWI are the two nibbles of one TB, each 0 to 15.
        this.bwi = bwi;
        this.cwi = cwi;
        // Only bit 0 of the TC decides this; its other bits are dropped.
        this.checksumType = checksumType;
    }

    /**
     * Gets the information field size of the card.
     *
     * @return IFSC
     */
    public final int getIfsc() {
        return ifsc;
    }

    /**
     * Gets the block waiting integer.
     *
     * @return BWI
     */
    public final int getBwi() {
        return bwi;
    }

    /**
     * Gets the character waiting integer.
     *
     * @return CWI
     */
    public final int getCwi() {
        return cwi;
    }

    /**
     * Gets the error detection code.
     *
     * @return 0 for LRC, 1 for CRC
     */
    public final int getChecksumType() {
        return checksumType;
    }
}
