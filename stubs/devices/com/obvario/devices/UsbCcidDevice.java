/*
 * Stand-in for a USB smart card reader of the CCID class (no reader on these machines): the USB
 * device Android lists, with its smart card interface, and the reader behind it, which answers the
 * CCID messages the app's driver sends for the card it holds. The USB link itself is
 * ShadowCcidUsbDeviceConnection.
 */
package com.obvario.devices;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A CCID reader with one slot (slot 0), holding one card or none. It answers PC_to_RDR_IccPowerOn,
 * IccPowerOff, GetSlotStatus, SetParameters and XfrBlock (short APDU level) with the replies of the
 * USB CCID specification: the ICC status of a present and active (0), present and inactive (1) or
 * absent (2) card, and the slot error codes a reader gives. A card with no ATR on the reader's
 * interface (a Mifare card on a contact reader) is not there for the reader: the slot reports no
 * card and a power-on finds the card mute.
 */
public class UsbCcidDevice {

    /** Vendor ID of the readers whose product names the stand-in takes; the app reads no ID. */
    private static final int VENDOR_ID = 0x072F;
    private static final String MANUFACTURER = "ACS";

    // CCID message types.
    private static final int PC_TO_RDR_SET_PARAMETERS = 0x61;
    private static final int PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final int PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final int PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final int PC_TO_RDR_XFR_BLOCK = 0x6F;
    private static final int RDR_TO_PC_DATA_BLOCK = 0x80;
    private static final int RDR_TO_PC_SLOT_STATUS = 0x81;
    private static final int RDR_TO_PC_PARAMETERS = 0x82;

    private static final int HEADER_LENGTH = 10;

    // bStatus: bmCommandStatus in bits 7-6, bmICCStatus in bits 1-0.
    private static final int COMMAND_FAILED = 0x40;
    private static final int ICC_PRESENT_ACTIVE = 0;
    private static final int ICC_PRESENT_INACTIVE = 1;
    private static final int ICC_NOT_PRESENT = 2;

    // Slot error codes (bError of a failed command).
    private static final int CMD_NOT_SUPPORTED = 0x00;
    private static final int ERROR_OFFSET_DW_LENGTH = 1;
    private static final int ERROR_OFFSET_SLOT = 5;
    private static final int ERROR_OFFSET_PARAM = 7;
    private static final int ICC_MUTE = 0xFE;

    /** The attached readers by device name, for the connections the app opens. */
    private static final Map<String, UsbCcidDevice> ATTACHED = new HashMap<>();
    private static int _nextAddress = 2;

    private final boolean _contactless;
    private final UsbDevice _device;
    private SimCard _card;
    /** A card is there with an ATR on this reader's interface. */
    private boolean _present;
    private boolean _active;
    /** Bytes of a command message not yet complete. */
    private byte[] _received = new byte[0];
    /** Replies waiting for bulk IN; the first may be partly read. */
    private final ArrayDeque<byte[]> _replies = new ArrayDeque<>();
    private int _replyOffset;

    /**
     * A reader that is not attached yet.
     *
     * @param productName the USB product name, as the reader gives it (e.g. "ACR122U PICC
     *                    Interface")
     * @param contactless true for a contactless reader, which gives the card's contactless ATR
     * @param card        the card on the reader, or null
     */
    public UsbCcidDevice(String productName, boolean contactless, SimCard card) {
        _contactless = contactless;
        setCard(card);

        int address;
        synchronized (ATTACHED) {
            address = _nextAddress++;
        }
        UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint bulkIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint interruptIn = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16);
        UsbInterface smartCard = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CSCID, 0, 0);
        smartCard.setEndpoints(new Parcelable[] {bulkOut, bulkIn, interruptIn});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 100);
        configuration.setInterfaces(new Parcelable[] {smartCard});

        final String serial = String.format("%08X", address);
        _device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", address), VENDOR_ID,
                0, 0, 0, 0, MANUFACTURER, productName, "1.00",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /**
     * Plugs the reader in: the UsbManager of the context lists it, and the app has permission to
     * use it.
     */
    public UsbDevice attach(Context context) {
        synchronized (ATTACHED) {
            ATTACHED.put(_device.getDeviceName(), this);
        }
        ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        usbManager.addOrUpdateUsbDevice(_device, true);
        return _device;
    }

    /** Unplugs the reader: it leaves the UsbManager's list, and its connections fail. */
    public void detach(Context context) {
        synchronized (ATTACHED) {
            ATTACHED.remove(_device.getDeviceName());
        }
        ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        usbManager.removeUsbDevice(_device);
        synchronized (this) {
            _active = false;
            _received = new byte[0];
            _replies.clear();
            _replyOffset = 0;
        }
    }

    /** Puts a card on the reader (not powered yet), or takes it away (null). */
    public synchronized void setCard(SimCard card) {
        // Changing the card sends no RDR_to_PC_NotifySlotChange on the interrupt endpoint, unlike
        // a CCID reader, so the host learns of it only by asking for the slot status.
        _card = card;
        _present = card != null && card.atr(_contactless) != null;
        _active = false;
    }

    public UsbDevice getDevice() {
        return _device;
    }

    /** The attached reader with that device name, or null. */
    static UsbCcidDevice attached(String deviceName) {
        synchronized (ATTACHED) {
            return ATTACHED.get(deviceName);
        }
    }

    /** Forgets every attached reader (between tests). */
    static void forgetAll() {
        synchronized (ATTACHED) {
            ATTACHED.clear();
        }
    }

    /** A bulk OUT transfer: command message bytes from the host. */
    synchronized int bulkOut(byte[] buffer, int offset, int length) {
        byte[] received = Arrays.copyOf(_received, _received.length + length);
        System.arraycopy(buffer, offset, received, _received.length, length);
        _received = received;

        while (_received.length >= HEADER_LENGTH) {
            long dataLength = (_received[1] & 0xFFL) | (_received[2] & 0xFFL) << 8
                    | (_received[3] & 0xFFL) << 16 | (_received[4] & 0xFFL) << 24;
            if (_received.length < HEADER_LENGTH + dataLength) {
                break;
            }
            int messageLength = HEADER_LENGTH + (int) dataLength;
            _replies.add(answer(Arrays.copyOf(_received, messageLength)));
            _received = Arrays.copyOfRange(_received, messageLength, _received.length);
        }
        return length;
    }

    /**
     * A bulk IN transfer: the next reply, or as much of it as fits; -1 (the transfer times out)
     * when no reply waits.
     */
    synchronized int bulkIn(byte[] buffer, int offset, int length) {
        byte[] reply = _replies.peek();
        if (reply == null) {
            return -1;
        }
        int count = Math.min(length, reply.length - _replyOffset);
        System.arraycopy(reply, _replyOffset, buffer, offset, count);
        _replyOffset += count;
        if (_replyOffset == reply.length) {
            _replies.remove();
            _replyOffset = 0;
        }
        return count;
    }

    /** Answers one command message. */
    private byte[] answer(byte[] command) {
        int type = command[0] & 0xFF;
        int slot = command[5] & 0xFF;
        byte sequence = command[6];
        byte[] data = Arrays.copyOfRange(command, HEADER_LENGTH, command.length);

        int replyType;
        switch (type) {
            case PC_TO_RDR_ICC_POWER_ON:
            case PC_TO_RDR_XFR_BLOCK:
                replyType = RDR_TO_PC_DATA_BLOCK;
                break;
            case PC_TO_RDR_SET_PARAMETERS:
                replyType = RDR_TO_PC_PARAMETERS;
                break;
            default:
                replyType = RDR_TO_PC_SLOT_STATUS;
                break;
        }
        if (slot != 0) {
            return failed(replyType, slot, sequence, ERROR_OFFSET_SLOT);
        }

        switch (type) {
            case PC_TO_RDR_GET_SLOT_STATUS:
                return slotStatus(slot, sequence);

            case PC_TO_RDR_ICC_POWER_OFF:
                _active = false;
                return slotStatus(slot, sequence);

            case PC_TO_RDR_ICC_POWER_ON:
                if ((command[7] & 0xFF) > 3) {
                    return failed(replyType, slot, sequence, ERROR_OFFSET_PARAM);
                }
                if (!_present) {
                    return failed(replyType, slot, sequence, ICC_MUTE);
                }
                _active = true;
                return reply(replyType, slot, sequence, 0, 0, _card.atr(_contactless));

            case PC_TO_RDR_SET_PARAMETERS: {
                int protocolNum = command[7] & 0xFF;
                if (protocolNum > 1) {
                    return failed(replyType, slot, sequence, ERROR_OFFSET_PARAM);
                }
                if (data.length != (protocolNum == 0 ? 5 : 7)) {
                    return failed(replyType, slot, sequence, ERROR_OFFSET_DW_LENGTH);
                }
                if (_card == null || !_active) {
                    return failed(replyType, slot, sequence, ICC_MUTE);
                }
                return reply(replyType, slot, sequence, 0, protocolNum, data);
            }

            case PC_TO_RDR_XFR_BLOCK:
                if (_card == null || !_active) {
                    return failed(replyType, slot, sequence, ICC_MUTE);
                }
                return reply(replyType, slot, sequence, 0, 0, _card.transmit(data));

            // Any other message, PC_to_RDR_GetParameters included, fails as not supported, though
            // a CCID reader answers GetParameters with the slot's current protocol data.
            default:
                return failed(replyType, slot, sequence, CMD_NOT_SUPPORTED);
        }
    }

    private int iccStatus() {
        return !_present ? ICC_NOT_PRESENT : _active ? ICC_PRESENT_ACTIVE : ICC_PRESENT_INACTIVE;
    }

    /** RDR_to_PC_SlotStatus; bClockStatus 0 (running) for an active card, else 3 (stopped). */
    private byte[] slotStatus(int slot, byte sequence) {
        return reply(RDR_TO_PC_SLOT_STATUS, slot, sequence, 0, _active ? 0 : 3, new byte[0]);
    }

    private byte[] failed(int replyType, int slot, byte sequence, int error) {
        return reply(replyType, slot, sequence, error, 0, new byte[0], COMMAND_FAILED);
    }

    private byte[] reply(int replyType, int slot, byte sequence, int error, int last, byte[] data) {
        return reply(replyType, slot, sequence, error, last, data, 0);
    }

    /**
     * A reply message: header (type, dwLength, slot, sequence, bStatus, bError, and the
     * message-specific last byte) and data.
     */
    private byte[] reply(int replyType, int slot, byte sequence, int error, int last, byte[] data,
                         int commandStatus) {
        byte[] reply = new byte[HEADER_LENGTH + data.length];
        reply[0] = (byte) replyType;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        reply[3] = (byte) (data.length >> 16);
        reply[4] = (byte) (data.length >> 24);
        reply[5] = (byte) slot;
        reply[6] = sequence;
        reply[7] = (byte) (commandStatus | iccStatus());
        reply[8] = (byte) error;
        reply[9] = (byte) last;
        System.arraycopy(data, 0, reply, HEADER_LENGTH, data.length);
        return reply;
    }
}
