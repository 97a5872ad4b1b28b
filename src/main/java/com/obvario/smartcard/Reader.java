package com.obvario.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Arrays;

/**
 * The Reader class drives a USB smart card reader of the CCID class (USB Integrated Circuit(s) Card
 * Interface Devices) through the Android USB host API. Every command is a CCID message sent on the
 * bulk OUT endpoint; its reply is read from the bulk IN endpoint.
 *
 * <p>The card state of a slot is taken from the ICC status of each reply and reported through the
 * {@link OnStateChangeListener} when it changes.</p>
 *
 * <p>The methods block until the reader answers, so they are called off the main thread.</p>
 */
public class Reader {

    /**
     * Unknown card state (no reply from the slot yet).
     */
    public static final int CARD_UNKNOWN = 0;

    /**
     * Card is absent.
     */
    public static final int CARD_ABSENT = 1;

    /**
     * Card is present.
     */
    public static final int CARD_PRESENT = 2;

    /**
     * Power down the card.
     */
    public static final int CARD_POWER_DOWN = 0;

    /**
     * Cycle power and reset the card.
     */
    public static final int CARD_COLD_RESET = 1;

    /**
     * Reset the card without cycling its power.
     */
    public static final int CARD_WARM_RESET = 2;

    /**
     * Protocol T=0.
     */
    public static final int PROTOCOL_T0 = 0x0001;

    /**
     * Protocol T=1.
     */
    public static final int PROTOCOL_T1 = 0x0002;

    /**
     * Interface definition for a callback to be invoked when the card state of a slot changes.
     */
    public interface OnStateChangeListener {

        /**
         * Called when the card state of a slot changes.
         *
         * @param slotNum   the slot number.
         * @param prevState the previous state ({@link #CARD_UNKNOWN}, {@link #CARD_ABSENT} or
         *                  {@link #CARD_PRESENT}).
         * @param currState the current state ({@link #CARD_ABSENT} or {@link #CARD_PRESENT}).
         */
        void onStateChange(int slotNum, int prevState, int currState);
    }

    // Message types of the CCID specification.
    private static final int PC_TO_RDR_SET_PARAMETERS = 0x61;
    private static final int PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final int PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final int PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final int PC_TO_RDR_XFR_BLOCK = 0x6F;
    private static final int RDR_TO_PC_DATA_BLOCK = 0x80;
    private static final int RDR_TO_PC_SLOT_STATUS = 0x81;
    private static final int RDR_TO_PC_PARAMETERS = 0x82;

    /**
     * Every CCID message starts with a 10-byte header: message type, dwLength (little-endian),
     * slot, sequence number and three message-specific bytes.
     */
    private static final int HEADER_LENGTH = 10;

    /**
     * The largest data part of a message (an extended APDU and its status word).
     */
    private static final int MAX_DATA_LENGTH = 65538;

    // bmCommandStatus (bits 7-6 of bStatus).
    private static final int COMMAND_FAILED = 1;
    /**
     * A bmCommandStatus of 0 means the command succeeded; transact returns such replies.
     */
    private static final int COMMAND_TIME_EXTENSION = 2;

    // bmICCStatus (bits 1-0 of bStatus).
    private static final int ICC_PRESENT_ACTIVE = 0;
    private static final int ICC_PRESENT_INACTIVE = 1;
    /**
     * Value 3 is reserved and matches none of these.
     */
    private static final int ICC_NOT_PRESENT = 2;

    /**
     * The slot error ICC_MUTE: the card does not answer, or there is none.
     */
    private static final int ICC_MUTE = 0xFE;

    /**
     * bPowerSelect of PC_to_RDR_IccPowerOn: the reader selects the voltage.
     */
    private static final int POWER_SELECT_AUTOMATIC = 0;

    /**
     * Timeout of one bulk transfer in milliseconds. A reader that needs longer sends time extension
     * replies.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Size of the bulk IN buffer; any short APDU reply fits, and longer messages are read on.
     */
    private static final int RECEIVE_BUFFER_SIZE = 16384;

    private final UsbManager mManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mBulkIn;
    private UsbEndpoint mBulkOut;
    private byte[] mReceiveBuffer;
    /**
     * This is the bSeq of the next command, from 0 to 255 and wrapping. Replies are matched to
     * commands by it.
     */
    private int mSequence;
    /**
     * close keeps these, and open clears them, so the first reply after an open is reported as a
     * change from CARD_UNKNOWN.
     */
    private final SparseIntArray mCardStates = new SparseIntArray();
    private final SparseArray<byte[]> mAtrs = new SparseArray<byte[]>();
    private OnStateChangeListener mOnStateChangeListener;

    /**
     * Creates an instance of Reader.
     *
     * @param manager the USB manager that opens the reader's device.
     */
    public Reader(UsbManager manager) {
        mManager = manager;
    }

    /**
     * Registers a callback to be invoked when the card state of a slot changes.
     *
     * @param listener the callback, or null.
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    /**
     * Opens the reader: finds the smart card interface (class 0x0B) with its bulk IN and OUT
     * endpoints, opens the device, claims the interface and asks the status of slot 0.
     *
     * @param device the USB device of the reader.
     * @throws IllegalArgumentException the device is null or has no smart card interface.
     * @throws ReaderException          the device cannot be opened or does not answer.
     */
    public synchronized void open(UsbDevice device) throws ReaderException {
        if (device == null) {
            throw new IllegalArgumentException("The device is null.");
        }

        // An opened reader is released first, even if the new device is then rejected, so the old
        // interface is never left claimed.
        close();

        UsbInterface ccidInterface = null;
        UsbEndpoint bulkIn = null;
        UsbEndpoint bulkOut = null;
        // Takes the first CCID interface that has both a bulk IN and a bulk OUT endpoint. Other
        // endpoints, such as an interrupt IN, are not used, so card events are seen only in
        // replies.
        for (int i = 0; i < device.getInterfaceCount() && ccidInterface == null; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
                continue;
            }
            // These are reset for each interface, so endpoints of a rejected interface are never
            // paired with those of a later one.
            bulkIn = null;
            bulkOut = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // With several bulk endpoints in one direction, the last one found is used.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = endpoint;
                    } else {
                        bulkOut = endpoint;
                    }
                }
            }
            if (bulkIn != null && bulkOut != null) {
                ccidInterface = usbInterface;
            }
        }
        if (ccidInterface == null) {
            throw new IllegalArgumentException("The device is not a smart card reader.");
        }

        UsbDeviceConnection connection = mManager.openDevice(device);
        if (connection == null) {
            throw new ReaderException("Cannot open the device.");
        }
        // With force set to true, a kernel driver bound to the interface is detached. On failure
        // the connection is closed so it is not left open.
        if (!connection.claimInterface(ccidInterface, true)) {
            connection.close();
            throw new ReaderException("Cannot claim the smart card interface.");
        }

        mDevice = device;
        mConnection = connection;
        mInterface = ccidInterface;
        mBulkIn = bulkIn;
        mBulkOut = bulkOut;
        // readMessage may replace this with a larger buffer for a long reply.
        mReceiveBuffer = new byte[RECEIVE_BUFFER_SIZE];
        mSequence = 0;
        mCardStates.clear();
        mAtrs.clear();

        try {
            // Slot 0's status gives the first card state report. A removed or mute card still
            // means the reader answered, so only other ReaderExceptions end the open.
            transact(PC_TO_RDR_GET_SLOT_STATUS, RDR_TO_PC_SLOT_STATUS, 0, 0, null, 0);
        } catch (RemovedCardException e) {
            // The card state is recorded; the reader itself answered.
        } catch (UnresponsiveCardException e) {
            // The card state is recorded; the reader itself answered.
        } catch (ReaderException e) {
            // The reader is closed before rethrowing, so isOpened reports false after a failed
            // open.
            close();
            throw e;
        }
    }

    /**
     * Returns true if the reader is opened.
     *
     * @return true if the reader is opened.
     */
    public synchronized boolean isOpened() {
        return mConnection != null;
    }

    /**
     * Closes the reader: releases the interface and closes the device.
     */
    public synchronized void close() {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        mDevice = null;
        mConnection = null;
        mInterface = null;
        mBulkIn = null;
        mBulkOut = null;
        // Card states and ATRs are kept until the next open.
        mReceiveBuffer = null;
    }

    /**
     * Returns the USB device of the opened reader.
     *
     * @return the device, or null if the reader is not opened.
     */
    public synchronized UsbDevice getDevice() {
        return mDevice;
    }

    /**
     * Returns the name of the opened reader: the product name of its USB device.
     *
     * @return the reader name, or null if the reader is not opened.
     */
    public synchronized String getReaderName() {
        return mDevice == null ? null : mDevice.getProductName();
    }

    /**
     * Powers the card of a slot up or down.
     *
     * @param slotNum the slot number.
     * @param action  {@link #CARD_WARM_RESET} (PC_to_RDR_IccPowerOn), {@link #CARD_COLD_RESET}
     *                (PC_to_RDR_IccPowerOff, then PC_to_RDR_IccPowerOn) or
     *                {@link #CARD_POWER_DOWN} (PC_to_RDR_IccPowerOff).
     * @return the ATR, or null when the card was powered down.
     * @throws RemovedCardException       the card is removed.
     * @throws UnresponsiveCardException  the card does not answer.
     * @throws ReaderException            the command failed.
     * @throws IllegalArgumentException   the action is invalid.
     */
    public synchronized byte[] power(int slotNum, int action) throws ReaderException {
        switch (action) {
            case CARD_POWER_DOWN:
                // The ATR is dropped before the command, so if the command throws, setProtocol
                // falls back to T=0 with the ISO 7816-3 defaults.
                mAtrs.remove(slotNum);
                transact(PC_TO_RDR_ICC_POWER_OFF, RDR_TO_PC_SLOT_STATUS, slotNum, 0, null, 0);
                return null;

            case CARD_COLD_RESET:
            case CARD_WARM_RESET:
                mAtrs.remove(slotNum);
                if (action == CARD_COLD_RESET) {
                    // A cold reset is PowerOff then PowerOn; a failed PowerOff throws before the
                    // card is powered again.
                    transact(PC_TO_RDR_ICC_POWER_OFF, RDR_TO_PC_SLOT_STATUS, slotNum, 0, null, 0);
                }
                byte[] reply = transact(PC_TO_RDR_ICC_POWER_ON, RDR_TO_PC_DATA_BLOCK, slotNum,
                        POWER_SELECT_AUTOMATIC, null, 0);
                // The ATR is the reply's data part after the 10-byte header.
                byte[] atr = Arrays.copyOfRange(reply, HEADER_LENGTH, reply.length);
                mAtrs.put(slotNum, atr);
                // A clone is returned so a caller cannot alter the stored ATR that setProtocol
                // reads.
                return atr.clone();

            default:
                throw new IllegalArgumentException("Invalid power action: " + action);
        }
    }

    /**
     * Selects the protocol of the powered card of a slot: T=1 when it is preferred and the ATR
     * offers it, else T=0. The reader gets that protocol's parameters (PC_to_RDR_SetParameters),
     * taken from the ATR where it gives them and from the ISO 7816-3 defaults otherwise.
     *
     * @param slotNum            the slot number.
     * @param preferredProtocols the preferred protocols, a bit mask of {@link #PROTOCOL_T0} and
     *                           {@link #PROTOCOL_T1}.
     * @return the selected protocol.
     * @throws RemovedCardException      the card is removed.
     * @throws UnresponsiveCardException the card does not answer.
     * @throws ReaderException           the command failed.
     */
    public synchronized int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        // With no stored ATR (never powered, powered down or removed), this gives T=0 with every
        // default.
        AtrParameters atr = new AtrParameters(mAtrs.get(slotNum));
        int protocol = (preferredProtocols & PROTOCOL_T1) != 0 && (atr.protocols & PROTOCOL_T1) != 0
                ? PROTOCOL_T1 : PROTOCOL_T0;

        // 0x11 is the default Fi/Di pair (Fi index 1, Di index 1), used when TA1 is absent.
        int fiDi = atr.ta1 >= 0 ? atr.ta1 : 0x11;
        int guardTime = atr.tc1 >= 0 ? atr.tc1 : 0;
        // Bit 1 of bmTCCKST0 and bmTCCKST1 selects the inverse convention.
        int convention = atr.inverse ? 0x02 : 0x00;
        byte[] parameters;
        int protocolNum;
        if (protocol == PROTOCOL_T1) {
            protocolNum = 1;
            parameters = new byte[] {
                    (byte) fiDi,
                    // bmTCCKST1: 0x10, convention, checksum (TC of the first T=1 group: 1 = CRC)
                    (byte) (0x10 | convention | (atr.t1Tc >= 0 ? atr.t1Tc & 0x01 : 0)),
                    (byte) guardTime,
                    // bmWaitingIntegersT1: BWI and CWI (default BWI 4, CWI 13)
                    (byte) (atr.t1Tb >= 0 ? atr.t1Tb : 0x4D),
                    0x00,
                    // bIFSC (default 32)
                    (byte) (atr.t1Ta >= 0 ? atr.t1Ta : 0x20),
                    0x00
            };
        } else {
            protocolNum = 0;
            parameters = new byte[] {
                    (byte) fiDi,
                    (byte) convention,
                    (byte) guardTime,
                    // bWaitingIntegerT0: WI from TC2 (default 10)
                    (byte) (atr.tc2 >= 0 ? atr.tc2 : 10),
                    0x00
            };
        }

        // protocolNum goes into header byte 7 as bProtocolNum.
        transact(PC_TO_RDR_SET_PARAMETERS, RDR_TO_PC_PARAMETERS, slotNum, protocolNum,
                parameters, parameters.length);
        return protocol;
    }

    /**
     * Sends an APDU to the card of a slot (PC_to_RDR_XfrBlock) and receives its reply.
     *
     * @param slotNum       the slot number.
     * @param sendBuffer    the APDU.
     * @param sendLength    the APDU length.
     * @param recvBuffer    the buffer that receives the reply: data followed by the status word.
     * @param recvLength    the size of the receive buffer.
     * @return the number of bytes received.
     * @throws RemovedCardException      the card is removed.
     * @throws UnresponsiveCardException the card does not answer.
     * @throws ReaderException           the command failed, or the reply does not fit.
     */
    public synchronized int transmit(int slotNum, byte[] sendBuffer, int sendLength,
                                     byte[] recvBuffer, int recvLength) throws ReaderException {
        // sendLength must not exceed sendBuffer's length, or System.arraycopy in transact throws.
        byte[] reply = transact(PC_TO_RDR_XFR_BLOCK, RDR_TO_PC_DATA_BLOCK, slotNum, 0, sendBuffer,
                sendLength);
        // The length counts the status word; for example, 2 data bytes and SW1 SW2 give 4.
        int length = reply.length - HEADER_LENGTH;
        // Nothing is copied when the reply does not fit. recvBuffer must also hold at least the
        // reply length, or the copy throws.
        if (length > recvLength) {
            throw new ReaderException("The receive buffer is too small for the " + length
                    + "-byte reply.");
        }
        System.arraycopy(reply, HEADER_LENGTH, recvBuffer, 0, length);
        return length;
    }

    /**
     * Sends a command message and returns the reply with the same sequence number, waiting through
     * time extension replies. Throws when the reply says the command failed.
     *
     * @param messageType the command's message type.
     * @param replyType   the message type of a successful reply.
     * @param slotNum     the slot number.
     * @param param       the first message-specific header byte (bPowerSelect, bProtocolNum or
     *                    bBWI); the other two are 0.
     * @param data        the data part, or null.
     * @param dataLength  the data length.
     * @return the reply message, header included.
     */
    private byte[] transact(int messageType, int replyType, int slotNum, int param, byte[] data,
                            int dataLength) throws ReaderException {
        if (mConnection == null) {
            throw new IllegalStateException("The reader is not opened.");
        }
        // The slot number takes one header byte.
        if (slotNum < 0 || slotNum > 0xFF) {
            throw new IllegalArgumentException("Invalid slot number: " + slotNum);
        }

        // The current number is used for this command; after 255 the next one is 0.
        int sequence = mSequence;
        mSequence = (mSequence + 1) & 0xFF;

        byte[] command = new byte[HEADER_LENGTH + dataLength];
        command[0] = (byte) messageType;
        // dwLength is little-endian, so 300 data bytes give 2C 01 00 00.
        command[1] = (byte) dataLength;
        command[2] = (byte) (dataLength >> 8);
        command[3] = (byte) (dataLength >> 16);
        command[4] = (byte) (dataLength >> 24);
        command[5] = (byte) slotNum;
        command[6] = (byte) sequence;
        // Bytes 8 and 9 stay 0.
        command[7] = (byte) param;
        if (dataLength > 0) {
            System.arraycopy(data, 0, command, HEADER_LENGTH, dataLength);
        }

        // A short send or a failed one (a negative count) is not retried.
        if (mConnection.bulkTransfer(mBulkOut, command, command.length, TIMEOUT)
                != command.length) {
            throw new ReaderException("CCID: sending the command to the reader failed.");
        }

        // Each read blocks for up to TIMEOUT. The loop has no bound while replies keep being
        // skipped or keep asking for more time.
        while (true) {
            byte[] reply = readMessage();
            if ((reply[5] & 0xFF) != slotNum || (reply[6] & 0xFF) != sequence) {
                // A late reply to an earlier command.
                continue;
            }

            int status = reply[7] & 0xFF;
            int iccStatus = status & 0x03;
            int commandStatus = (status >> 6) & 0x03;
            // The card state is recorded before the status is checked, so a removal is reported
            // even by a failed or time extension reply.
            updateCardState(slotNum, iccStatus);

            if (commandStatus == COMMAND_TIME_EXTENSION) {
                continue;
            }
            if (commandStatus == COMMAND_FAILED) {
                int error = reply[8] & 0xFF;
                // A missing card takes precedence over the slot error.
                if (iccStatus == ICC_NOT_PRESENT) {
                    throw new RemovedCardException("The card is removed.");
                }
                if (error == ICC_MUTE) {
                    throw new UnresponsiveCardException("The card is unresponsive.");
                }
                throw new ReaderException("CCID error " + errorName(error) + ".");
            }
            // The type is checked only for replies whose command did not fail.
            if ((reply[0] & 0xFF) != replyType) {
                throw new ReaderException(String.format("CCID: unexpected reply type 0x%02X.",
                        reply[0] & 0xFF));
            }
            return reply;
        }
    }

    /**
     * Reads one message from the bulk IN endpoint.
     */
    private byte[] readMessage() throws ReaderException {
        int received = mConnection.bulkTransfer(mBulkIn, mReceiveBuffer, mReceiveBuffer.length,
                TIMEOUT);
        // A negative count, as on a timeout, also ends up here.
        if (received < HEADER_LENGTH) {
            throw new ReaderException("CCID: no reply from the reader.");
        }

        // This is read as an unsigned 32-bit value through long, so FF FF FF FF is 4294967295 and
        // is rejected rather than taken as a negative length.
        long dataLength = (mReceiveBuffer[1] & 0xFFL) | (mReceiveBuffer[2] & 0xFFL) << 8
                | (mReceiveBuffer[3] & 0xFFL) << 16 | (mReceiveBuffer[4] & 0xFFL) << 24;
        if (dataLength > MAX_DATA_LENGTH) {
            throw new ReaderException("CCID: invalid reply length " + dataLength + ".");
        }

        int length = HEADER_LENGTH + (int) dataLength;
        // The buffer grows to hold the whole message, at most 10 + 65538 bytes, and keeps that
        // size for later reads.
        if (length > mReceiveBuffer.length) {
            mReceiveBuffer = Arrays.copyOf(mReceiveBuffer, length);
        }
        // The rest of the message is read into the buffer after the bytes already received.
        while (received < length) {
            int count = mConnection.bulkTransfer(mBulkIn, mReceiveBuffer, received,
                    length - received, TIMEOUT);
            if (count <= 0) {
                throw new ReaderException("CCID: incomplete reply from the reader.");
            }
            received += count;
        }
        // Returns a copy trimmed to the message length, so the next read cannot overwrite it and
        // any bytes past the message are dropped.
        return Arrays.copyOf(mReceiveBuffer, length);
    }

    /**
     * Records the card state a reply's ICC status gives, and reports it when it changed.
     */
    private void updateCardState(int slotNum, int iccStatus) {
        int state;
        // ICC status 3 is reserved and leaves the recorded state unchanged.
        if (iccStatus == ICC_PRESENT_ACTIVE || iccStatus == ICC_PRESENT_INACTIVE) {
            state = CARD_PRESENT;
        } else if (iccStatus == ICC_NOT_PRESENT) {
            state = CARD_ABSENT;
            // The ATR is forgotten on removal, so setProtocol never uses a previous card's ATR.
            mAtrs.remove(slotNum);
        } else {
            return;
        }

        int prevState = mCardStates.get(slotNum, CARD_UNKNOWN);
        if (state != prevState) {
            mCardStates.put(slotNum, state);
            if (mOnStateChangeListener != null) {
                // The listener runs on the caller's thread while the Reader's lock is held, so
                // other threads calling the Reader wait until it returns.
                mOnStateChangeListener.onStateChange(slotNum, prevState, state);
            }
        }
    }

    /**
     * Returns the name of a CCID slot error (bError of a failed command).
     */
    private static String errorName(int error) {
        String name;
        switch (error) {
            case 0xFF: name = "CMD_ABORTED"; break;
            case 0xFE: name = "ICC_MUTE"; break;
            case 0xFD: name = "XFR_PARITY_ERROR"; break;
            case 0xFC: name = "XFR_OVERRUN"; break;
            case 0xFB: name = "HW_ERROR"; break;
            case 0xF8: name = "BAD_ATR_TS"; break;
            case 0xF7: name = "BAD_ATR_TCK"; break;
            case 0xF6: name = "ICC_PROTOCOL_NOT_SUPPORTED"; break;
            case 0xF5: name = "ICC_CLASS_NOT_SUPPORTED"; break;
            case 0xF4: name = "PROCEDURE_BYTE_CONFLICT"; break;
            case 0xF3: name = "DEACTIVATED_PROTOCOL"; break;
            case 0xF2: name = "BUSY_WITH_AUTO_SEQUENCE"; break;
            case 0xF0: name = "PIN_TIMEOUT"; break;
            case 0xEF: name = "PIN_CANCELLED"; break;
            case 0xE0: name = "CMD_SLOT_BUSY"; break;
            case 0x00: name = "CMD_NOT_SUPPORTED"; break;
            default:
                // Values 0x01 to 0x7F give the offset of the bad command byte; for example, 0x05
                // prints as offset 5.
                if (error < 0x80) {
                    return String.format("bad parameter at offset %d (0x%02X)", error, error);
                }
                // Any other value from 0x80 up that has no name here, for example 0xC0.
                name = "user defined";
                break;
        }
        return String.format("%s (0x%02X)", name, error);
    }

    /**
     * The parameters an ATR (ISO 7816-3) gives for protocol selection; -1 marks an absent byte.
     */
    private static final class AtrParameters {

        /** The protocols offered, a bit mask of PROTOCOL_T0 and PROTOCOL_T1. */
        int protocols;
        /** TS is 3F: inverse convention. */
        boolean inverse;
        /** TA1: Fi and Di. */
        int ta1 = -1;
        /** TC1: extra guard time. */
        int tc1 = -1;
        /** TC2: the T=0 waiting integer WI. */
        int tc2 = -1;
        /** TA, TB and TC of the first T=1 group: IFSC, BWI/CWI and the checksum type. */
        int t1Ta = -1;
        int t1Tb = -1;
        int t1Tc = -1;

        AtrParameters(byte[] atr) {
            // A null or 1-byte ATR leaves every byte marked absent.
            if (atr != null && atr.length >= 2) {
                parse(atr);
            }
            if (protocols == 0) {
                // No TD1: T=0 only.
                protocols = PROTOCOL_T0;
            }
        }

        private void parse(byte[] atr) {
            // TS is compared to 3F as received.
            inverse = (atr[0] & 0xFF) == 0x3F;

            // The high nibble of T0 and of each TDi tells which of the next interface bytes
            // follow; the low nibble of TDi is the protocol the following group applies to.
            int indicator = atr[1] & 0xFF;
            // index points at the last byte read, starting at T0.
            int index = 1;
            int group = 1;
            int groupProtocol = 0;
            boolean t1GroupSeen = false;
            while (true) {
                int[] bytes = {-1, -1, -1, -1};
                for (int i = 0; i < 4; i++) {
                    // Bit 0x10 marks TA, 0x20 TB, 0x40 TC and 0x80 TD. For example, indicator B0
                    // means TA, TB and TD follow.
                    if ((indicator & (0x10 << i)) != 0) {
                        // A truncated ATR stops the parse. Values of earlier complete groups are
                        // kept, but those of the incomplete group are not.
                        if (++index >= atr.length) {
                            return;
                        }
                        bytes[i] = atr[index] & 0xFF;
                    }
                }

                // TB1, TA2 and TB2 are not used.
                if (group == 1) {
                    ta1 = bytes[0];
                    tc1 = bytes[2];
                } else if (group == 2) {
                    tc2 = bytes[2];
                } else if (groupProtocol == 1 && !t1GroupSeen) {
                    t1GroupSeen = true;
                    t1Ta = bytes[0];
                    t1Tb = bytes[1];
                    t1Tc = bytes[2];
                }

                // With no TD there is no further group; historical bytes and TCK are not read.
                if (bytes[3] < 0) {
                    return;
                }
                // The low nibble of TD names the protocol; for example, TD1 = 81 means T=1 and
                // that TD2 follows. Protocols other than T=0 and T=1 are not added.
                groupProtocol = bytes[3] & 0x0F;
                if (groupProtocol == 0) {
                    protocols |= PROTOCOL_T0;
                } else if (groupProtocol == 1) {
                    protocols |= PROTOCOL_T1;
                }
                indicator = bytes[3];
                group++;
            }
        }
    }
}
