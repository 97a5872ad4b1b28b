/*
 * Stand-in for the USB link to a smart card reader (no USB host on these machines): a Robolectric
 * shadow of UsbDeviceConnection that hands bulk OUT transfers to the UsbCcidDevice attached under
 * the connection's device name and fills bulk IN transfers with its replies.
 */
package com.obvario.devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * A connection works while it is open and its reader is attached; after close or detach its calls
 * fail as a real connection's do (false, -1).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowCcidUsbDeviceConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection _realConnection;
    private volatile boolean _closed;

    /** The reader behind this connection, or null once closed or detached. */
    private UsbCcidDevice reader() {
        if (_closed) {
            return null;
        }
        UsbDevice device = ReflectionHelpers.getField(_realConnection, "mDevice");
        return device == null ? null : UsbCcidDevice.attached(device.getDeviceName());
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return reader() != null;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return reader() != null;
    }

    @Implementation
    protected void close() {
        _closed = true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout is ignored: a bulk IN with no reply waiting fails at once, where Android waits
     * up to timeout milliseconds.
     */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                               int timeout) {
        UsbCcidDevice reader = reader();
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return reader.bulkOut(buffer, offset, length);
        }
        return reader.bulkIn(buffer, offset, length);
    }

    @Resetter
    public static void reset() {
        UsbCcidDevice.forgetAll();
    }
}
