/*
 * Stand-in for Android's USB permission dialog: Robolectric's UsbManager ignores
 * requestPermission, so this shadow records each request for the phone (Phone) to answer as the
 * user would.
 */
package com.obvario.devices;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(UsbManager.class)
public class UsbPermissions extends ShadowUsbManager {

    private static final Map<UsbDevice, PendingIntent> REQUESTS = new LinkedHashMap<>();

    /**
     * Only records; Android asks the user, then sends pi.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        synchronized (REQUESTS) {
            REQUESTS.put(device, pi);
        }
    }

    static Map<UsbDevice, PendingIntent> takeRequests() {
        synchronized (REQUESTS) {
            Map<UsbDevice, PendingIntent> taken = new LinkedHashMap<>(REQUESTS);
            REQUESTS.clear();
            return taken;
        }
    }
}
