/*
 * Builds command messages and sends them through the reader, then blocks until a matching reply
 * arrives. Each message has a 10-byte header (type byte, four-byte little-endian payload length,
 * slot number, sequence number, three parameter bytes) followed by any payload. Replies come in
 * separately through handleResponse, which stores them in one slot guarded by the shared lock.
 * receiveResponse waits on that lock and takes the stored reply. sendAndReceive joins the two
 * halves: it advances the sequence number, sends, checks each reply's type, slot and sequence, and
 * waits again while the reply asks for more time.
 */
package com.obvario.audiojack;

final class CommandSession {

    /**
     * Expected reply type bytes: handleResponse reads them at frame offset 3, and sendAndReceive
     * reads them at offset 0 after the 3-byte frame header is stripped.
     */
    private static final int SERVICE_TYPE_DATA_BLOCK = 0xB0;
    private static final int SERVICE_TYPE_GET_SLOT_STATUS = 0xB1;
    private static final int SERVICE_TYPE_SET_PARAMETERS = 0xB2;
    private static final int SERVICE_TYPE_ESCAPE = 0xB3;

    /**
     * Values of the top two bits of reply byte 7; any other value ends the wait loop in
     * sendAndReceive as success.
     */
    private static final int ERROR_STATUS = 1;
    private static final int TIME_EXTEND_STATUS = 2;

    private AudioJackReader reader;
    /**
     * Monitor shared with handleResponse; it guards responseReady and responseData and is what
     * receiveResponse waits on.
     */
    private Object lock;

    private boolean responseReady;
    private byte[] responseData;

    /**
     * Kept in 0–255; each command copies it into byte 6 before sendAndReceive increments it.
     */
    private int sequence;

    public CommandSession(AudioJackReader reader, Object lock) {
        this.reader = reader;
        this.lock = lock;
    }

    /**
     * Sends a header-only command and returns the reply payload after the 10-byte header as the
     * answer-to-reset bytes. A card timeout and an empty payload both become
     * UnresponsiveCardException, while a removed card or a transport failure passes through
     * unchanged.
     */
    public final byte[] resetCard(int slotNo, int mode, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException, UnresponsiveCardException {
        byte[] output = new byte[10];
        output[0] = (byte) 0xA2; // Type.
        output[1] = 0; // Length LSB.
        output[2] = 0; // Length.
        output[3] = 0; // Length.
        output[4] = 0; // Length MSB.
        output[5] = (byte) slotNo; // Slot number.
        output[6] = (byte) sequence; // Sequence number.
        output[7] = 0; // Automatic voltage selection.
        output[8] = 0; // Reserved.
        output[9] = 0; // Reserved.

        byte[] result;
        try {
            result = sendAndReceive(output, SERVICE_TYPE_DATA_BLOCK, slotNo, timeout);
        } catch (CardTimeoutException e) {
            throw new UnresponsiveCardException("The card is not responding to a reset.");
        }

        // A 30-byte reply gives a 20-byte ATR; a reply of exactly 10 bytes means the card sent
        // nothing.
        int atrLength = result.length - 10;
        if (atrLength > 0) {
            byte[] atr = new byte[atrLength];
            System.arraycopy(result, 10, atr, 0, atrLength);
            return atr;
        } else {
            throw new UnresponsiveCardException("The card is not responding to a reset.");
        }
    }

    /**
     * Returns the two slot-status bits of a reply of the slot-status type. Removed-card and
     * card-timeout errors become the values 2 and 1 instead of exceptions, so only queue, timeout
     * and protocol errors escape.
     */
    public final int powerOff(int slotNo, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException {
        byte[] output = new byte[10];
        output[0] = (byte) 0xA3;
        output[1] = 0; // Length LSB.
        output[2] = 0; // Length.
        output[3] = 0; // Length.
        output[4] = 0; // Length MSB.
        output[5] = (byte) slotNo; // Slot number.
        output[6] = (byte) sequence; // Sequence number.
        output[7] = 0; // Reserved.
        output[8] = 0; // Reserved.
        output[9] = 0; // Reserved.

        byte[] result = null;
        try {
            // Send the command.
            result = sendAndReceive(output, SERVICE_TYPE_GET_SLOT_STATUS, slotNo, timeout);
        } catch (RemovedCardException e) {
            return 0x02; // No ICC present.
        } catch (CardTimeoutException e) {
            return 0x01; // ICC present, not responding.
        }
        // Low two bits of byte 7 are the slot status.
        return (result[7] & 0x03);
    }

    /**
     * Same exchange and result mapping as powerOff; only the command type byte differs.
     */
    public final int getSlotStatus(int slotNo, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException {
        byte[] output = new byte[10];
        output[0] = (byte) 0xA5;
        output[1] = 0; // Length LSB.
        output[2] = 0; // Length.
        output[3] = 0; // Length.
        output[4] = 0; // Length MSB.
        output[5] = (byte) slotNo; // Slot number.
        output[6] = (byte) sequence; // Sequence number.
        output[7] = 0;
        output[8] = 0; // Reserved.
        output[9] = 0; // Reserved.

        byte[] result = null;
        try {
            // Send the command.
            result = sendAndReceive(output, SERVICE_TYPE_GET_SLOT_STATUS, slotNo, timeout);
        } catch (RemovedCardException e) {
            return 0x02; // No ICC present.
        } catch (CardTimeoutException e) {
            return 0x01; // ICC present, not responding.
        }

        // Low two bits of byte 7 are the slot status.
        return (result[7] & 0x03);
    }

    /**
     * Places the APDU after the 10-byte header and returns the reply payload. It returns null when
     * the reply carries nothing after its header. Card removal and card timeout are thrown to the
     * caller.
     */
    public final byte[] transmitApdu(int slotNo, byte[] command, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException, CardTimeoutException {
        byte[] output = new byte[10 + command.length];
        output[0] = (byte) 0xAF;
        output[1] = (byte) command.length; // Length LSB.
        // Length is stored least significant byte first: a 261-byte command gives bytes 0x05,
        // 0x01, 0x00, 0x00.
        output[2] = (byte) (command.length >> 8); // Length.
        output[3] = (byte) (command.length >> 16); // Length.
        output[4] = (byte) (command.length >>> 24); // Length MSB.
        output[5] = (byte) slotNo; // Slot number.
        output[6] = (byte) sequence; // Sequence number.
        output[7] = 0; // Reserved.
        output[8] = 0; // Reserved.
        output[9] = 0; // Reserved.

        System.arraycopy(command, 0, output, 10, command.length);

        // Send the command.
        byte[] result = sendAndReceive(output, SERVICE_TYPE_DATA_BLOCK, slotNo, timeout);

        int responseLength = result.length - 10;
        byte[] response = null;
        if (responseLength > 0) {
            response = new byte[responseLength];
            System.arraycopy(result, 10, response, 0, responseLength);
        }

        return response;
    }

    /**
     * Builds 5 parameter bytes after the header for T=0 (15 bytes in total) or 7 for T=1 (17
     * bytes). Any other protocol value throws IllegalArgumentException before anything is sent. A
     * card timeout in the reply is swallowed, so only removal and transport errors reach the
     * caller.
     */
    public final void setProtocol(int slotNo, ProtocolState protocol, int timeout)
        throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException {
        byte[] output;
        if (protocol.getProtocol() == AudioJackReader.PROTOCOL_T0) {
            output = new byte[15];
        } else if (protocol.getProtocol() == AudioJackReader.PROTOCOL_T1) {
            output = new byte[17];
        } else {
            throw new IllegalArgumentException("The selected protocol (" + protocol.getProtocol() + ") is invalid.");
        }

        output[0] = (byte) 0xA1;
        output[5] = (byte) slotNo; // Slot number.
        output[6] = (byte) sequence; // Sequence number.
        output[8] = 0; // Reserved.
        output[9] = 0; // Reserved.
        // Findex goes in the high nibble and Dindex in the low one: Findex 1 and Dindex 3 give
        // 0x13.
        output[10] = (byte) ((protocol.getFindex() << 4) | protocol.getDindex()); // bmFindexDindex.
        output[14] = 0; // bClockStop.

        if (protocol.getProtocol() == AudioJackReader.PROTOCOL_T0) {
            output[1] = 5; // Length LSB.
            output[2] = 0; // Length.
            output[3] = 0; // Length.
            output[4] = 0; // Length MSB.
            output[7] = 0; // Protocol Number.
            output[11] = (byte) ((protocol.isInverseConvention() ? (1 << 1) : 0)); // bmTCCKST0.
            output[12] = (byte) protocol.getGuardTime(); // bGuardTimeT0.
            output[13] = (byte) protocol.getT0Parameters().getWaitingInteger(); // bWaitingIntegerT0.
        } else {
            output[1] = 7; // Length LSB.
            output[2] = 0; // Length.
            output[3] = 0; // Length.
            output[4] = 0; // Length MSB.
            output[7] = 1; // Protocol Number.
            // Bit 4 is always set, bit 1 marks inverse convention, and the low bits carry the
            // checksum type: inverse convention with checksum type 1 gives 0x13.
            output[11] = (byte) ((protocol.isInverseConvention() ? 0x12 : 0x10)
                | protocol.getT1Parameters().getChecksumType()); // bmTCCKST1.
            output[12] = (byte) protocol.getGuardTime(); // bGuardTimeT1.
            output[13] = (byte) ((protocol.getT1Parameters().getBwi() << 4) // BWI
                | protocol.getT1Parameters().getCwi()); // CWI.
            output[15] = (byte) protocol.getT1Parameters().getIfsc(); // bIFSC.
            output[16] = 0; // bNadValue.
        }

        try {
            sendAndReceive(output, SERVICE_TYPE_SET_PARAMETERS, slotNo, timeout);
        } catch (CardTimeoutException e) {
            // Ignored.
        }
    }

    /**
     * Same framing and result handling as transmitApdu, but with its own type byte, and it expects
     * the escape reply type.
     */
    public final byte[] transmitControl(int slotNo, byte[] command, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException, CardTimeoutException {
        byte[] output = new byte[10 + command.length];
        output[0] = (byte) 0xAB;
        output[1] = (byte) command.length; // Length LSB.
        output[2] = (byte) (command.length >> 8); // Length.
        output[3] = (byte) (command.length >> 16); // Length.
        output[4] = (byte) (command.length >>> 24); // Length MSB.
        output[5] = (byte) slotNo; // Slot number.
        output[6] = (byte) sequence; // Sequence number.
        output[7] = 0; // Reserved.
        output[8] = 0; // Reserved.
        output[9] = 0; // Reserved.

        System.arraycopy(command, 0, output, 10, command.length);

        // Send the command.
        byte[] result = sendAndReceive(output, SERVICE_TYPE_ESCAPE, slotNo, timeout);

        int responseLength = result.length - 10;
        byte[] response = null;
        if (responseLength > 0) {
            response = new byte[responseLength];
            System.arraycopy(result, 10, response, 0, responseLength);
        }

        return response;
    }

    /**
     * Receives a raw frame that still has its 3-byte header, so byte 3 is the reply type. Only the
     * four known reply types are stored and wake the waiting thread; any other frame is dropped. A
     * stored frame replaces any earlier one that receiveResponse has not yet taken.
     */
    public final void handleResponse(byte[] response) {
        switch (response[3] & 0xFF) {
            case SERVICE_TYPE_DATA_BLOCK:
            case SERVICE_TYPE_GET_SLOT_STATUS:
            case SERVICE_TYPE_SET_PARAMETERS:
            case SERVICE_TYPE_ESCAPE:
                synchronized (lock) {
                    this.responseData = response;
                    this.responseReady = true;
                    lock.notifyAll();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns the first reply whose status is neither error nor time extension, after checking its
     * length, type, slot and sequence; each mismatch throws CommunicationErrorException. It waits
     * through at most 10 time-extension replies, then stops and returns the last reply as is.
     */
    private byte[] sendAndReceive(byte[] command, int type, int slotNo, int timeout)
            throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException, CardTimeoutException {
        int status = TIME_EXTEND_STATUS;

        // Increase the sequence number.
        sequence++;
        if (sequence > 255) {
            sequence = 0;
        }

        // Cleared before sending so that a reply left over from an earlier exchange is not taken
        // as this one's.
        this.responseReady = false;

        // Send the command.
        boolean ok = this.reader.sendCommand(command);
        if (!ok) {
            throw new RequestQueueFullException("The request queue is full.");
        }

        byte[] response = null;
        int timeExtendCount = 0;
        while ((status == TIME_EXTEND_STATUS) && (timeExtendCount < 10)) {
            response = receiveResponse(timeout);

            // Parse the response.
            if (response == null) {
                throw new CommunicationErrorException("The response is null.");
            } else if (response.length < 10) {
                throw new CommunicationErrorException("The response length (" +
                        response.length + ") is less than 10.");
            } else if ((response[0] & 0xFF) != type) {
                throw new CommunicationErrorException("The message type (" +
                        Integer.toHexString(response[0] & 0xFF) + ") is not equal to " +
                        Integer.toHexString(type) + ".");
            } else if ((response[5] & 0xFF) != slotNo) {
                throw new CommunicationErrorException("The slot number (" +
                        (response[5] & 0xFF) + ") is not equal to " +
                        (slotNo) + ".");
            } else {
                // The command was built before the increment, so subtracting one recovers the
                // number sent: if 255 was sent, sequence is now 0, and -1 wraps back to 255.
                int responseSequence = sequence - 1;
                if (responseSequence < 0) {
                    responseSequence = 255;
                }
                if ((response[6] & 0xFF) != responseSequence) {
                    throw new CommunicationErrorException("The sequence number (" +
                            (response[6] & 0xFF) + ") is not equal to " +
                            responseSequence + ".");
                }
            }

            // Bits 0–1 of byte 7 are the slot status and bits 6–7 the command status. For example,
            // 0x42 gives status 1 (error) and slot status 2, so a removed-card exception follows.
            int slotStatus = response[7] & 0x03;
            status = (response[7] >> 6) & 0x03;

            if (status == ERROR_STATUS) {
                // Check the error.
                int error = (response[8] & 0xFF);
                // Any error code other than 0xFE fails the exchange itself; only 0xFE goes on to
                // the slot check that chooses between removed card and card timeout.
                if (error != 0xFE) {
                    throw new CommunicationErrorException("CCID Error: " + Integer.toHexString(error));
                }

                // Check the slot status.
                if (slotStatus == 0x02) { // No ICC present
                    throw new RemovedCardException("The card is removed.");
                } else {
                    throw new CardTimeoutException("The card operation timed out.");
                }
            } else if (status == TIME_EXTEND_STATUS) {
                timeExtendCount++;
            }
        }

        return response;
    }

    /**
     * Waits up to timeout milliseconds on the lock if no reply is stored; a timeout of 0 waits
     * without limit, as Object.wait does. An interrupt ends the wait early like a wake-up. If
     * still no reply is ready, CommunicationTimeoutException is thrown, and a taken reply is
     * cleared so the next call needs a new one.
     */
    private byte[] receiveResponse(int timeout)
            throws CommunicationTimeoutException {
        byte[] data = null;

        synchronized (this.lock) {
            if (!this.responseReady) {
                try {
                    this.lock.wait(timeout);
                } catch (InterruptedException e) {
                    // Ignored.
                }
            }

            if (this.responseReady) {
                // Strip the 3-byte frame header and the 2 trailing bytes.
                int responseDataLength = this.responseData.length - 3 - 2;
                if (responseDataLength > 0) {
                    data = new byte[responseDataLength];
                    System.arraycopy(this.responseData, 3, data, 0, responseDataLength);
                }
                this.responseReady = false;
            } else {
                throw new CommunicationTimeoutException("The operation timed out.");
            }
        }

        return data;
    }
}
