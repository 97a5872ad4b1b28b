package com.obvario.audiojack;

/**
 * The card's protocol state, built from its answer to reset as ISO/IEC 7816-3 defines it: the
 * protocols offered, the transmission parameters, and the card state set in the ReaderConfig.
 */
final class ProtocolState {

    /**
     * Clock rate conversion integer Fi by FI (high nibble of TA1); 0 where reserved.
     */
    private static final int[] FI_TABLE = {
        372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0
    };

    /**
     * Maximum clock frequency f(max) in kHz by FI.
     */
    private static final int[] FMAX_TABLE = {
        4000, 5000, 6000, 8000, 12000, 16000, 20000, 0, 0, 5000, 7500, 10000, 15000, 20000, 0, 0
    };

    /**
     * Baud rate adjustment integer Di by DI (low nibble of TA1); 0 where reserved.
     */
    private static final int[] DI_TABLE = {
        0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0
    };

    /**
     * FI 1 and DI 1 index Fi 372 and Di 1, the default transmission parameters.
     */
    private static final int DEFAULT_FINDEX = 1;
    private static final int DEFAULT_DINDEX = 1;
    private static final int DEFAULT_WAITING_INTEGER = 10;
    private static final int DEFAULT_IFSC = 32;
    private static final int DEFAULT_BWI = 4;
    private static final int DEFAULT_CWI = 13;
    /**
     * The T=1 error detection code comes from bit 0 of the first T=1 TC.
     */
    private static final int CHECKSUM_LRC = 0;
    private static final int CHECKSUM_CRC = 1;

    private ReaderConfig config;
    /**
     * Created once and not replaced by reset, so the negotiation mode survives it.
     */
    private ProtocolSettings settings = new ProtocolSettings();

    private byte[] atr;
    private int supportedProtocols;
    private int activeProtocol;
    private int findex;
    private int dindex;
    private boolean inverseConvention;
    private int guardTime;
    private int dataRate;
    private T0Parameters t0Parameters;
    private T1Parameters t1Parameters;

    /**
     * Creates the state.
     *
     * @param config the configuration that holds the card state
     */
    public ProtocolState(ReaderConfig config) {
        this.config = config;
        reset();
    }

    /**
     * Forgets the ATR and puts every parameter back to its default.
     */
    public final void reset() {
        // After this, update throws until setAtr supplies a new ATR.
        this.atr = null;
        this.supportedProtocols = AudioJackReader.PROTOCOL_UNDEFINED;
        this.activeProtocol = AudioJackReader.PROTOCOL_UNDEFINED;
        this.findex = DEFAULT_FINDEX;
        this.dindex = DEFAULT_DINDEX;
        this.inverseConvention = false;
        this.guardTime = 0;
        this.dataRate = 0;
        this.t0Parameters = new T0Parameters(DEFAULT_WAITING_INTEGER);
        this.t1Parameters = new T1Parameters(DEFAULT_IFSC, DEFAULT_BWI, DEFAULT_CWI, CHECKSUM_LRC);
    }

    /**
     * Parses the ATR. Sets the card state to CARD_SPECIFIC with the protocol TA2 names when TA2
     * is present, else to CARD_NEGOTIABLE. Fi/Di follow the negotiation mode of the settings
     * (default values in mode 0, the card's otherwise), except in the specific mode where TA2
     * decides; the data rate and guard time for them go to the settings.
     *
     * @throws UnsupportedCardException the ATR is malformed or asks for what is not supported
     */
    public final void update() throws UnsupportedCardException {
        // TS and T0 are the least any ATR holds.
        if (atr == null || atr.length < 2) {
            throw new UnsupportedCardException("The ATR is too short.");
        }

        boolean inverse;
        int ts = atr[0] & 0xFF;
        if (ts == 0x3B) {
            inverse = false;
        } else if (ts == 0x3F) {
            inverse = true;
        } else {
            throw new UnsupportedCardException("The initial character TS (" + Integer.toHexString(ts)
                    + ") is invalid.");
        }

        // -1 marks an absent interface byte; a present one reads as 0 to 255.
        int ta1 = -1;
        int tc1 = -1;
        int ta2 = -1;
        int tc2 = -1;
        int ifsc = -1;
        int bwiCwi = -1;
        int checksum = -1;
        int protocols = AudioJackReader.PROTOCOL_UNDEFINED;
        boolean protocolIndicated = false;
        boolean tckPresent = false;

        // T0, then each TDi: the high nibble tells which of TA(i+1) TB(i+1) TC(i+1) TD(i+1)
        // follow, the low nibble of TDi the protocol the next group belongs to.
        int indicator = (atr[1] & 0xF0) >> 4;
        // The historical byte count K comes from T0 but is checked only after the last TD.
        int historicalLength = atr[1] & 0x0F;
        int position = 2;
        int group = 1;
        int protocol = -1;
        while (true) {
            // Bits 0 to 3 of the indicator stand for TA, TB, TC and TD, which are read in that
            // order.
            int[] interfaceBytes = {-1, -1, -1, -1};
            for (int i = 0; i < 4; i++) {
                if ((indicator & (1 << i)) != 0) {
                    if (position >= atr.length) {
                        throw new UnsupportedCardException("The ATR is shorter than its interface bytes.");
                    }
                    interfaceBytes[i] = atr[position++] & 0xFF;
                }
            }
            int ta = interfaceBytes[0];
            int tb = interfaceBytes[1];
            int tc = interfaceBytes[2];
            int td = interfaceBytes[3];

            // Groups 1 and 2 are global; TB1 and TB2 are read but not used.
            if (group == 1) {
                ta1 = ta;
                tc1 = tc;
            } else if (group == 2) {
                ta2 = ta;
                tc2 = tc;
            } else if (protocol == 1) {
                // Only the first T=1 bytes (group 3 on) count.
                if (ifsc < 0) {
                    ifsc = ta;
                }
                if (bwiCwi < 0) {
                    bwiCwi = tb;
                }
                if (checksum < 0) {
                    checksum = tc;
                }
            }

            // A group without a TD ends the interface bytes.
            if (td < 0) {
                break;
            }
            protocol = td & 0x0F;
            if (protocol == 0) {
                protocols |= AudioJackReader.PROTOCOL_T0;
            } else if (protocol == 1) {
                protocols |= AudioJackReader.PROTOCOL_T1;
            }
            // T=15 carries global bytes only; an ATR indicating nothing else is taken as T=0.
            if (protocol != 15) {
                protocolIndicated = true;
            }
            if (protocol != 0) {
                // TCK follows when anything but T=0 is indicated.
                tckPresent = true;
            }
            indicator = (td & 0xF0) >> 4;
            group++;
        }

        // For T0 02 (no interface bytes, K 2) the ATR needs at least 4 bytes.
        if (position + historicalLength + (tckPresent ? 1 : 0) > atr.length) {
            throw new UnsupportedCardException("The ATR is shorter than its historical bytes.");
        }

        if (!protocolIndicated) {
            protocols = AudioJackReader.PROTOCOL_T0;
        }

        // Without TA1 the defaults apply; TA1 96 gives FI 9 (Fi 512, f(max) 5000 kHz) and DI 6 (Di
        // 32).
        int cardFindex = (ta1 >= 0) ? (ta1 >> 4) : DEFAULT_FINDEX;
        int cardDindex = (ta1 >= 0) ? (ta1 & 0x0F) : DEFAULT_DINDEX;
        // Checked on the card's TA1 even when mode 0 goes on to use the defaults.
        if (FI_TABLE[cardFindex] == 0 || DI_TABLE[cardDindex] == 0) {
            throw new UnsupportedCardException("TA1 (" + Integer.toHexString(ta1) + ") is reserved.");
        }

        int specificProtocol = AudioJackReader.PROTOCOL_UNDEFINED;
        int useFindex;
        int useDindex;
        if (ta2 >= 0) {
            // TA2's low nibble names the only protocol allowed.
            if ((ta2 & 0x0F) == 0) {
                specificProtocol = AudioJackReader.PROTOCOL_T0;
            } else if ((ta2 & 0x0F) == 1) {
                specificProtocol = AudioJackReader.PROTOCOL_T1;
            } else {
                throw new UnsupportedCardException("The specific protocol T=" + (ta2 & 0x0F)
                        + " is not supported.");
            }
            // Bit 5 of TA2 set: implicit values, not those of TA1.
            boolean implicit = (ta2 & 0x10) != 0;
            useFindex = implicit ? DEFAULT_FINDEX : cardFindex;
            useDindex = implicit ? DEFAULT_DINDEX : cardDindex;
        } else if (settings.getNegotiationMode() == 0) {
            useFindex = DEFAULT_FINDEX;
            useDindex = DEFAULT_DINDEX;
        } else {
            useFindex = cardFindex;
            useDindex = cardDindex;
        }

        // Every check is done by here and nothing below throws, so a rejected ATR changes no
        // state.
        int extraGuardTime = (tc1 >= 0) ? tc1 : 0;
        // Integer division truncates: the defaults give 5000000 × 1 / 372 = 13440, and TA1 96
        // gives 5000000 × 32 / 512 = 312500.
        settings.setDataRate((int) ((long) FMAX_TABLE[useFindex] * 1000 * DI_TABLE[useDindex]
                / FI_TABLE[useFindex]));
        settings.setGuardTime(extraGuardTime);

        this.inverseConvention = inverse;
        this.supportedProtocols = protocols;
        this.findex = useFindex;
        this.dindex = useDindex;
        this.guardTime = extraGuardTime;
        // TC2 is the T=0 waiting integer WI.
        this.t0Parameters = new T0Parameters((tc2 >= 0) ? tc2 : DEFAULT_WAITING_INTEGER);
        // The first T=1 TB holds BWI in its high nibble and CWI in its low one; only bit 0 of TC
        // counts.
        this.t1Parameters = new T1Parameters((ifsc >= 0) ? ifsc : DEFAULT_IFSC,
                (bwiCwi >= 0) ? (bwiCwi >> 4) : DEFAULT_BWI,
                (bwiCwi >= 0) ? (bwiCwi & 0x0F) : DEFAULT_CWI,
                (checksum >= 0 && (checksum & 0x01) != 0) ? CHECKSUM_CRC : CHECKSUM_LRC);

        // Only the specific mode sets the active protocol and rate; otherwise they stay as they
        // were.
        if (specificProtocol != AudioJackReader.PROTOCOL_UNDEFINED) {
            this.activeProtocol = specificProtocol;
            this.dataRate = settings.getDataRate();
            config.setCardState(AudioJackReader.CARD_SPECIFIC);
        } else {
            config.setCardState(AudioJackReader.CARD_NEGOTIABLE);
        }
    }

    public final byte[] getAtr() {
        return atr;
    }

    /**
     * Stored as given; nothing is parsed until update.
     */
    public final void setAtr(byte[] atr) {
        this.atr = atr;
    }

    public final ProtocolSettings getSettings() {
        return settings;
    }

    /**
     * Gets the protocols the card offers.
     *
     * @return PROTOCOL_T0 and PROTOCOL_T1 bits
     */
    public final int getSupportedProtocols() {
        return supportedProtocols;
    }

    /**
     * Gets the active protocol.
     *
     * @return PROTOCOL_T0, PROTOCOL_T1 or PROTOCOL_UNDEFINED
     */
    public final int getActiveProtocol() {
        return activeProtocol;
    }

    public final void setActiveProtocol(int activeProtocol) {
        this.activeProtocol = activeProtocol;
    }

    /**
     * Gets the active protocol as the reader numbers it.
     *
     * @return 1 for T=0, 2 for T=1 (the PROTOCOL_T0 / PROTOCOL_T1 values)
     */
    public final int getProtocol() {
        // Returns the same value as getActiveProtocol.
        return activeProtocol;
    }

    /**
     * Gets the clock rate conversion index FI in use.
     *
     * @return FI, 1 by default
     */
    public final int getFindex() {
        return findex;
    }

    /**
     * Gets the baud rate adjustment index DI in use.
     *
     * @return DI, 1 by default
     */
    public final int getDindex() {
        return dindex;
    }

    /**
     * Tells whether the ATR started with TS 3F.
     *
     * @return true for the inverse convention
     */
    public final boolean isInverseConvention() {
        return inverseConvention;
    }

    /**
     * Gets the extra guard time.
     *
     * @return the extra guard time integer N (TC1, 0 by default)
     */
    public final int getGuardTime() {
        return guardTime;
    }

    public final void setGuardTime(int guardTime) {
        this.guardTime = guardTime;
    }

    public final void setDataRate(int dataRate) {
        this.dataRate = dataRate;
    }

    public final T0Parameters getT0Parameters() {
        return t0Parameters;
    }

    public final T1Parameters getT1Parameters() {
        return t1Parameters;
    }
}
