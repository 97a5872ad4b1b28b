/*
 * Extends the audio-jack base with the state the card readers share: the ATR, the current Apdu,
 * the library-result flag, the reader listener and the firmware version. getReaderType resets the
 * reader on a worker thread and asks for the firmware version in the reset callback.
 * showFirmwareVersion then waits up to 1 s on _responseEvent and turns the outcome into a listener
 * call on the UI thread. The firmware callback sets its flag and notifies under the same monitor
 * that the other callbacks use.
 */
package com.obvario.paymobile.cardreaders.readers.audiojackreaders;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.obvario.audiojack.AudioJackReader;
import com.obvario.paymobile.R;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.interfaces.ReaderListeners;

/**
 * Adds ATR, APDU and firmware-version state on top of AjReader. The firmware callback is only
 * registered by the two-argument constructor, so getReaderType only gets a firmware version on
 * instances built that way; on the others no listener is told.
 */
public class AjSmartCardReader extends AjReader {

    protected ReaderListeners _readerInterfaceListener;
    protected byte[] _atr;
    protected Apdu _apdu;
    /**
     * Set by a subclass's result callback; the ATR wait, the APDU wait and showFirmwareVersion all
     * treat it as the library reporting an error instead of data.
     */
    protected boolean _resultReady;
    /**
     * When true, the next ATR goes to the reader listener instead of starting a transmit;
     * getCardAtr sets it and the ATR display clears it.
     */
    protected boolean _atrForDisplay = false;
    protected boolean _isAtrDisplay;
    protected String _firmwareVersion;
    /**
     * Set only by the firmware callback; getReaderType clears it before the reset, and
     * showFirmwareVersion clears it after reporting.
     */
    private boolean _firmwareVersionReady;

    private OnInterfaceFirmwareVersionAvailableListener _onInterfaceFirmwareVersionAvailableListener;

    public AjSmartCardReader(Activity activity) {
        super(activity);
    }

    public AjSmartCardReader(Activity activity, OnInterfaceFirmwareVersionAvailableListener listener) {
        super(activity);
        _ajReader.setOnFirmwareVersionAvailableListener(new OnFirmwareVersionAvailableListener());
        setOnInterfaceFirmwareAvailableListener(listener);
    }

    protected Apdu getApdu() {
        return _apdu;
    }

    protected void setApdu(Apdu _apdu) {
        this._apdu = _apdu;
    }

    private void setOnInterfaceFirmwareAvailableListener(OnInterfaceFirmwareVersionAvailableListener onInterfaceFirmwareAvailableListener) {
        this._onInterfaceFirmwareVersionAvailableListener = onInterfaceFirmwareAvailableListener;
    }

    public void getReaderType() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the reset so that a version from an earlier request is not
                // reported.
                _firmwareVersionReady = false;
                _ajReader.reset(new AudioJackReader.OnResetCompleteListener() {
                    @Override
                    public void onResetComplete(AudioJackReader reader) {
                        // showFirmwareVersion runs inside the reset callback, so it blocks the
                        // thread that delivers onResetComplete for up to 1 s. A false return from
                        // getFirmwareVersion means the request was not queued; that case shows
                        // only a toast and makes no listener call.
                        if (!_ajReader.getFirmwareVersion())
                            showRequestQueueError();
                        else
                            showFirmwareVersion();
                    }
                });
            }
        }).start();

    }

    protected void showRequestQueueError() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_activity,
                        _activity.getResources().getString(R.string.source_label_error_the_request_queued_fail),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    protected boolean showFirmwareVersion() {
        boolean isOk;

        synchronized (_responseEvent) {

            if (!_firmwareVersionReady && !_resultReady) {
                try {
                    // Waits once for 1 s; any notifyAll ends the wait early, and the flags then
                    // pick the branch.
                    _responseEvent.wait(1 * 1000);
                } catch (InterruptedException e) {
                }
            }

            if (_firmwareVersionReady) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_onInterfaceFirmwareVersionAvailableListener != null)
                            _onInterfaceFirmwareVersionAvailableListener.getResponse(OnInterfaceFirmwareVersionAvailableListener.FIRMWARE_RESPONSE.AVAILABLE, _firmwareVersion);
                    }
                });

                isOk = true;
            } else {
                isOk = false;
                if (_resultReady) {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("Card", "AjSmartCardReader Class");
                            if (_onInterfaceFirmwareVersionAvailableListener != null)
                                _onInterfaceFirmwareVersionAvailableListener.getResponse(OnInterfaceFirmwareVersionAvailableListener.FIRMWARE_RESPONSE.ERROR, _activity.getResources().getString(R.string.paymobile_main_label_error));
                        }
                    });
                } else {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A timeout is reported with type AVAILABLE and the not-responding
                            // text as its message; only the false return marks it as a failure.
                            if (_onInterfaceFirmwareVersionAvailableListener != null)
                                _onInterfaceFirmwareVersionAvailableListener.getResponse(OnInterfaceFirmwareVersionAvailableListener.FIRMWARE_RESPONSE.AVAILABLE, _activity.getResources().getString(R.string.label_reader_not_responding));
                        }
                    });

                }
            }

            // Both flags are cleared after every outcome so that the next getReaderType starts
            // with no leftover answer.
            _firmwareVersionReady = false;
            _resultReady = false;
        }
        return isOk;
    }

    private class OnFirmwareVersionAvailableListener implements AudioJackReader.OnFirmwareVersionAvailableListener {
        @Override
        public void onFirmwareVersionAvailable(AudioJackReader reader, String firmwareVersion) {
            synchronized (_responseEvent) {
                _firmwareVersion = firmwareVersion;
                _firmwareVersionReady = true;
                _responseEvent.notifyAll();
            }
        }
    }

    /**
     * Receives the firmware outcome on the UI thread: AVAILABLE with the version string, or ERROR
     * with a generic error text.
     */
    public interface OnInterfaceFirmwareVersionAvailableListener {
        public enum FIRMWARE_RESPONSE {
            AVAILABLE,
            ERROR
        }

        public void getResponse(FIRMWARE_RESPONSE response_type, String message);
    }


}
