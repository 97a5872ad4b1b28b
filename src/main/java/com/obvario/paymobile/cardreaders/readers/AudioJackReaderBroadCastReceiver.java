/*
 * Detects audio-jack card readers from headset plug broadcasts and keeps the static
 * Paymobile_Main._reader in step with them. On plug, when audio recording is enabled and no reader
 * is active, getFirmware opens a temporary AjSmartCardReader whose answer arrives through
 * getResponse. That reply picks Acr35 or Acr32 and hands it to OnReaderConnected with state 1. On
 * unplug, a non-USB reader is closed and cleared, and the current activity is finished unless it
 * is Paymobile_Main. The listener then gets a null reader with state 0.
 */
package com.obvario.paymobile.cardreaders.readers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvario.paymobile.activities.EnterCardPin;
import com.obvario.paymobile.activities.Paymobile_Main;
import com.obvario.paymobile.cardreaders.readers.audiojackreaders.Acr32;
import com.obvario.paymobile.cardreaders.readers.audiojackreaders.Acr35;
import com.obvario.paymobile.cardreaders.readers.audiojackreaders.AjSmartCardReader;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;
import com.obvario.paymobile.cardreaders.readers.usbreader.UsbReader;

public class AudioJackReaderBroadCastReceiver extends BroadcastReceiver implements AjSmartCardReader.OnInterfaceFirmwareVersionAvailableListener {
    private AjSmartCardReader _ajSmartCardReader;
    private OnReaderConnected _onReaderConnected;
    private Activity _activity;

    public void setOnReaderConnected(OnReaderConnected onReaderConnected) {
        _onReaderConnected = onReaderConnected;
    }

    public AudioJackReaderBroadCastReceiver(Activity activity, OnReaderConnected onReaderConnected) {
        _activity = activity;
        _onReaderConnected = onReaderConnected;
    }

    public void setActivity(Activity activity) {
        _activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            Log.i("", "Headset plug triggered");
            // The state extra is 1 on plug; any other value is handled as an unplug.
            int state = intent.getExtras().getInt("state");

            if (state == 1) { //plugged

                if (Paymobile_Main.isRecordAudioEnabled() && Paymobile_Main._reader == null) {
                    Log.i("", "plug");
                    getFirmware();
                }

            } else { //unplugged
                Log.i("", "unplug");

                // check if not USB Reader. For ACR35 and ACR32
                if (!(Paymobile_Main._reader instanceof UsbReader)) {
                    if (Paymobile_Main._reader != null) {
                        Paymobile_Main._reader.closeReader();
                        Paymobile_Main._reader = null;
                    }
                    // The result is set before finish so that the caller of EnterCardPin receives
                    // READER_REMOVED.
                    if (_activity instanceof EnterCardPin) {
                        _activity.setResult(Paymobile_Main.RESULT_CODES.READER_REMOVED.getResultCode());
                    }
                    if (!(_activity instanceof Paymobile_Main)) {
                        _activity.finish();
                    }
                    _onReaderConnected.updateTextView(null, 0);
                }
            }
        }

    }

    /**
     * An existing probe reader is reused and closed before reopening, so a repeated plug starts a
     * fresh query; getReaderType's answer comes back through getResponse.
     */
    public void getFirmware() {
        Log.i("", "getting firmware");

        if (_ajSmartCardReader == null) {
            _ajSmartCardReader = new AjSmartCardReader(_activity, this);
        }

        _ajSmartCardReader.closeReader();
        _ajSmartCardReader.openReader();
        _ajSmartCardReader.getReaderType();
    }

    @Override
    public void getResponse(FIRMWARE_RESPONSE response, String value) {
        Log.i("", "response available");

        if (_ajSmartCardReader != null) {
            _ajSmartCardReader.closeReader();
            AcsReader reader = null;
            // "35" is checked first, so a version string containing both picks Acr35. A string
            // containing neither leaves reader null, yet the listener is still told state 1. Any
            // response other than AVAILABLE just drops the probe.
            switch (response) {
                case AVAILABLE:
                    if (value.contains("35")) {
                        reader = new Acr35(_activity);
                        Log.i("", "");
                    } else if (value.contains("32")) {
                        reader = new Acr32(_activity);
                        Log.i("", "");
                    }
                    _onReaderConnected.updateTextView(reader, 1);
                    break;
                default:
                    break;
            }
            _ajSmartCardReader = null;

        } else {
            // When no probe reader is open, the reply is not used and a new firmware query is
            // started.
            getFirmware();
        }
    }

    public interface OnReaderConnected {
        public void updateTextView(AcsReader reader, int readerState);
    }
}
