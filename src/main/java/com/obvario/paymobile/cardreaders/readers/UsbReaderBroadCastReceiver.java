/*
 * Reacts to USB permission results and device-detach broadcasts to create or tear down the
 * UsbReader held in the static Paymobile_Main._reader. When permission is granted for a device, a
 * UsbReader is wired to the Paymobile_Main activity as its connection listener, stored globally
 * and opened. When the detached device is the current reader's device, the reader is closed and
 * cleared and the permission flag is reset. OnReaderConnected is then told with a null reader and
 * state 0, and any activity other than Paymobile_Main is finished.
 */
package com.obvario.paymobile.cardreaders.readers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.obvario.paymobile.activities.EnterCardPin;
import com.obvario.paymobile.activities.Paymobile_Main;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;
import com.obvario.paymobile.cardreaders.readers.usbreader.UsbReader;

public class UsbReaderBroadCastReceiver extends BroadcastReceiver {
    private Activity _activity;
    private OnReaderConnected _onReaderConnected;

    public void setOnReaderConnected(OnReaderConnected onReaderConnected) {
        _onReaderConnected = onReaderConnected;
    }

    public UsbReaderBroadCastReceiver(Activity activity) {
        _activity = activity;
    }

    public void setActivity(Activity activity) {
        _activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Paymobile_Main.ACTION_USB_PERMISSION.equals(action)) {
            synchronized (this) {
                // The reader is built before the permission check and is simply dropped when
                // permission is denied or no device is attached.
                UsbReader reader = new UsbReader(_activity, (UsbManager) _activity.getSystemService(Context.USB_SERVICE));
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null) {
                        // The cast requires _activity to be Paymobile_Main when a grant arrives;
                        // any other activity throws ClassCastException.
                        reader.setOnReaderConnected((Paymobile_Main) _activity);
                        reader.setUsbDevice(usbDevice);

                        Paymobile_Main._reader = reader;
                        Paymobile_Main._reader.openReader();
                    }
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            synchronized (this) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // Comparing with the reader's own device keeps the detach of an unrelated USB
                    // device from closing the reader.
                    if (Paymobile_Main._reader != null && device.equals(Paymobile_Main._reader.getDevice())) {

                        Paymobile_Main._reader.closeReader();
                        Paymobile_Main._reader = null;
                        Paymobile_Main._usbPermissionRequested = false;
                        Log.d("USBREADER", "Unplug");
                        // _onReaderConnected is only assigned through setOnReaderConnected, so it
                        // must be set before a matching detach arrives.
                        _onReaderConnected.updateTextView(null, 0);
                        if (_activity instanceof EnterCardPin) {
                            // The result is set before finish so that the caller of EnterCardPin
                            // receives READER_REMOVED.
                            _activity.setResult(Paymobile_Main.RESULT_CODES.READER_REMOVED.getResultCode());
                        }
                        if (!(_activity instanceof Paymobile_Main)) {
                            _activity.finish();
                        }
                    }
                }
            }
        }
    }

    public interface OnReaderConnected {
        public void updateTextView(AcsReader reader, int readerState);
    }
}
