/*
 * Drives a contactless card through an audio-jack reader: getCardAtr opens and resets the reader
 * and then powers the card on, and each sendCommand transmits an APDU. Every request runs on its
 * own worker thread, which makes the library call and then blocks on the shared _responseEvent
 * monitor for up to 10 s. Meanwhile the four library callbacks store their data, set a ready flag
 * and call notifyAll. Once the thread wakes, the ready flags decide the outcome, which goes to the
 * reader listener or the smart-card listener on the UI thread.
 */
package com.obvario.paymobile.cardreaders.readers.audiojackreaders;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.obvario.audiojack.AudioJackReader;
import com.obvario.audiojack.Result;
import com.obvario.audiojack.Status;
import com.obvario.paymobile.R;
import com.obvario.paymobile.activities.Helper;
import com.obvario.paymobile.activities.Paymobile_Main;
import com.obvario.paymobile.cardreaders.card.interfaces.CardListener;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;
import com.obvario.paymobile.cardreaders.readers.interfaces.ReaderListeners;

public class Acr35 extends AjSmartCardReader implements AcsReader {
    private final String READER_NAME = "ACR35";
    /**
     * Card type passed to piccPowerOn with every power-on request.
     */
    private static int CARD_TYPE = 0x8F; //143
    /**
     * Timeout argument given to both piccPowerOn and piccTransmit; the 10 s waits in showAtr and
     * showResponseApdu are separate and happen on this side.
     */
    private static int TIME_OUT = 1;
    private boolean _isColdPower;
    private boolean _atrReady;
    /**
     * Set by the response-APDU callback and cleared by transmitApdu before each send;
     * showResponseApdu treats it as success.
     */
    private boolean _responseReady;
    /**
     * Filled by the status callback, which also calls notifyAll, so a status report can end a
     * pending 10 s wait early; that wait then decides by its other flags.
     */
    private boolean _statusReady;
    private Status _status;

    /**
     * Set to 1 when an ATR leads straight into a transmit, and back to 0 when a wait times out.
     */
    private int transmitCount = 0;

    private Acr35 _acr35;

    /**
     * Uses the one-argument parent constructor, then routes the library's status, ATR,
     * response-APDU and result callbacks into this object's flags; the waits depend on these
     * callbacks' notifyAll calls to end before their timeout.
     */
    public Acr35(Activity activity) {
        super(activity);
        _acr35 = this;

        _ajReader.setOnStatusAvailableListener(new OnStatusAvailableListener());
        _ajReader.setOnPiccAtrAvailableListener(new OnPiccAtrAvailableListener());
        _ajReader.setOnPiccResponseApduAvailableListener(new OnPiccResponseApduAvailableListener());
        _ajReader.setOnResultAvailableListener(new OnResultAvailableListener());
    }

     /**
      * Runs on a new thread so that the blocking wait in showAtr stays off the caller's thread.
      * Both flags are cleared before piccPowerOn so that an ATR or result left from an earlier
      * request is not taken as this card's answer. A false return means the request was not queued
      * and is reported at once as an ATR error; otherwise showAtr waits for the answer.
      */
     protected void powerOn() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (Paymobile_Main._isDebug) Log.i(READER_NAME, "power on was triggered");

                _atrReady = false;
                _resultReady = false;
                if (!_ajReader.piccPowerOn(TIME_OUT, CARD_TYPE))
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getResources().getString(R.string.paymobile_main_label_error),
                                    _activity.getString(R.string.source_label_error_the_request_queued_fail));
                        }
                    });

                else
                    showAtr();
            }
        }).start();
    }

    /**
     * Called on powerOn's worker thread after the request is queued. It waits once, for up to 10
     * s, unless a flag is already set, and any notifyAll on _responseEvent ends the wait, so the
     * flags, not the wake-up, pick the branch: an ATR, a library result reported as an error, or
     * neither, reported as reader-not-responding.
     */
    private void showAtr() {
        synchronized (_responseEvent) {

            if (Paymobile_Main._isDebug) Log.i(READER_NAME, "Showing ATR");

            if (!_atrReady && !_resultReady) {
                try {

                    if (Paymobile_Main._isDebug) Log.i(READER_NAME, "Waiting");

                    _responseEvent.wait(10000);
                } catch (InterruptedException e) {
                }
            }

            if (_atrReady) {
                // getCardAtr sets _atrForDisplay, so an ATR requested for display goes to the
                // listener once and the flag is cleared; an ATR from any other power-on goes
                // straight into transmitting the pending APDU.
                if (_atrForDisplay) {
                    if (Paymobile_Main._isDebug) Log.i(READER_NAME, "ATR Available");

                    _atrForDisplay = false;
                    // Copies the reference into a final local so that the UI runnable reports the
                    // ATR held now, even if a later callback replaces _atr.
                    final byte[] atr = _atr;
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.atrAvailable(atr);
                        }
                    });
                } else {
                    transmitCount = 1;
                    // Needs _apdu to have been set by sendCommand or setApdu first, because
                    // buildCommandApdu reads it.
                    transmitApdu(buildCommandApdu());
                }
            } else {
                if (_resultReady) {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The library result carries an error code that toErrorCodeString
                            // turns into a message; for example, 254 gives the invalid-parameter
                            // text.
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getString(R.string.source_label_error_information),
                                    toErrorCodeString(_result.getErrorCode()));
                        }
                    });
                } else {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getResources().getString(R.string.paymobile_main_label_error),
                                    _activity.getResources().getString(R.string.label_reader_not_responding));
                            transmitCount = 0;
                        }
                    });
                }
            }
        }
    }

    @Override
    public UsbDevice getDevice() {
        // Always null, because this reader works through the audio jack rather than USB; callers
        // must handle the missing device.
        return null;
    }

    @Override
    public String getReaderName() {
        return READER_NAME;
    }


    @Override
    public void setReaderTransaction(CardListener.RESPONSE_TYPE response_type) {

    }

    @Override
    public void sendCommand(Apdu apdu) {

        // Stored before transmitting because the response callback writes the status word and
        // receive data back into this same object.
        _apdu = apdu;

        if (Paymobile_Main._isDebug) {
            // Debug-only copy of the header and data for the log; for example, 3 data bytes give
            // an 8-byte array. The bytes actually sent come from getCommand(false).
            byte[] command;

            if (apdu.getSendData() != null)
                command = new byte[apdu.getSendData().length + 5];
            else
                command = new byte[5];

            command[0] = apdu.getCla();
            command[1] = apdu.getIns();
            command[2] = apdu.getP1();
            command[3] = apdu.getP2();
            command[4] = apdu.getP3();

            if (apdu.getSendData() != null)
                System.arraycopy(apdu.getSendData(), 0, command, 5, apdu.getSendData().length );


            Log.i("Card", "Send Command Triggered");
            Log.i("Card", Helper.toHexString( command ) );
        }

        transmitApdu(apdu.getCommand( false ));
    }

    @Override
    public void getCardAtr() {

        // Sets the music stream to full volume and starts the library before the reset is
        // requested.
        openReader();

        _atrForDisplay = true;

        if (Paymobile_Main._isDebug) Log.i(READER_NAME, "getAtr was Called and will reset");

        // powerOn runs only from the reset-complete callback, so the card is powered after the
        // reset finishes, and the callback first clears all three flags so that nothing from
        // before the reset counts.
        _ajReader.reset(new AudioJackReader.OnResetCompleteListener() {
            @Override
            public void onResetComplete(AudioJackReader reader) {

                _responseReady = false;
                _atrReady = false;
                _resultReady = false;

                if (Paymobile_Main._isDebug) Log.i(READER_NAME, "Reset was Completed");

                powerOn();

            }
        });
    }

    @Override
    public void setColdPowerOn(boolean coldPowerOn) {
        _isColdPower = coldPowerOn;
    }

    @Override
    public void setReaderListener(ReaderListeners listener) {
        _readerInterfaceListener = listener;
    }

    /**
     * Builds the 5-byte header CLA, INS, P1, P2, P3 followed by the send data; for example, 4 data
     * bytes give 9 bytes, and with no data the result is just the header.
     */
    private byte[] buildCommandApdu() {

        byte[] command;

        if (_apdu.getSendData() != null)
            command = new byte[_apdu.getSendData().length + 5];
        else
            command = new byte[5];

        byte[] headerCommand = new byte[5];

        headerCommand[0] = _apdu.getCla();
        headerCommand[1] = _apdu.getIns();
        headerCommand[2] = _apdu.getP1();
        headerCommand[3] = _apdu.getP2();
        headerCommand[4] = _apdu.getP3();

        System.arraycopy(headerCommand, 0, command, 0, headerCommand.length);
        if (_apdu.getSendData() != null)
            System.arraycopy(_apdu.getSendData(), 0, command, headerCommand.length, _apdu.getSendData().length );



        return command;
    }

    /**
     * Each call starts its own thread, and the two flags are cleared under the monitor before
     * piccTransmit so that an earlier response or result cannot satisfy this send's wait. A
     * refused request is reported to the reader listener as an APDU error, while later outcomes go
     * to the smart-card listener from showResponseApdu.
     */
    private void transmitApdu(final byte[] command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (_responseEvent) {
                    _responseReady = false;
                    _resultReady = false;
                }

                // Logs the hex command on every call, not only in debug mode.
                Log.i("Reader", Helper.toHexString(command));

                if (!_ajReader.piccTransmit(TIME_OUT, command))
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.APDU,
                                    _activity.getResources().getString(R.string.paymobile_main_label_error),
                                    _activity.getResources().getString(R.string.source_label_error_the_request_queued_fail));
                        }
                    });

                else
                    showResponseApdu();
            }
        }).start();
    }

    /**
     * Waits up to 10 s for a response or a result, as showAtr does; neither within 10 s counts as
     * a timeout.
     */
    private void showResponseApdu() {
        synchronized (_responseEvent) {
            if (!_responseReady && !_resultReady) {
                try {
                    _responseEvent.wait(10000);
                } catch (InterruptedException e) {
                }
            }

            // The response callback has already passed the card's answer to the smart-card
            // listener, so this branch only logs.
            if (_responseReady) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Paymobile_Main._isDebug) Log.i("Reader", "Response Ready");

                    }
                });

            } else if (_resultReady) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.i("Reader", "Error");

                        _smartCardListener.errorResponse(_activity.getResources()
                                        .getString(R.string.paymobile_main_label_error),
                                toErrorCodeString(_result.getErrorCode()));

                    }
                });

            } else {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.i("Reader", "Timeout");

                        _smartCardListener.errorResponse(_activity.getResources()
                                        .getString(R.string.paymobile_main_label_error),
                                _activity.getResources().getString(R.string.label_reader_not_responding));

                        transmitCount = 0;
                    }
                });
            }

            // Clears the ATR and result flags for the next request; _responseReady stays set here
            // and is reset by the next transmitApdu.
            _atrReady = false;
            _resultReady = false;
        }
    }

    private class OnStatusAvailableListener implements AudioJackReader.OnStatusAvailableListener {
        @Override
        public void onStatusAvailable(AudioJackReader reader, Status status) {
            synchronized (_responseEvent) {
                _status = status;
                _statusReady = true;
                _responseEvent.notifyAll();
            }
        }
    }

    private class OnPiccAtrAvailableListener implements AudioJackReader.OnPiccAtrAvailableListener {
        @Override
        public void onPiccAtrAvailable(AudioJackReader reader, byte[] atr) {

            synchronized (_responseEvent) {

                if (Paymobile_Main._isDebug) Log.i(READER_NAME, "ATR ready for display");

                // Copies the ATR into a new array so that _atr does not share the library's
                // buffer, then wakes showAtr.
                _atr = new byte[atr.length];
                System.arraycopy(atr, 0, _atr, 0, atr.length);
                _atrReady = true;
                _responseEvent.notifyAll();
            }

        }
    }

    private class OnPiccResponseApduAvailableListener implements AudioJackReader.OnPiccResponseApduAvailableListener {
        @Override
        public void onPiccResponseApduAvailable(AudioJackReader reader,
                                                byte[] responseApdu) {

            // The last two bytes are the status word and the rest is receive data; for example,
            // bytes 01 02 03 90 00 give data 01 02 03 and status word 90 00. A response shorter
            // than two bytes makes the array size negative and throws here.
            byte[] sw = new byte[2];
            byte[] receiveData = new byte[responseApdu.length - 2];

            synchronized (_responseEvent) {
                System.arraycopy(responseApdu, responseApdu.length - 2, sw, 0, 2);
                System.arraycopy(responseApdu, 0, receiveData, 0, responseApdu.length - 2);

                if (Paymobile_Main._isDebug) Log.i("Reader", "Response: " + Helper.toHexString(responseApdu));

                _apdu.setSw(sw);
                _apdu.setReceiveData(receiveData);

                _activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // -112, -111 and 97 are the signed byte forms of 0x90, 0x91 and
                                // 0x61. A first status byte equal to one of these goes to
                                // responseApduAvailable and any other goes to errorApduResponse,
                                // whose exceptions are caught and printed so that they do not
                                // escape the UI runnable.
                                if (_apdu.getSw()[0] == -112 || _apdu.getSw()[0] == -111 || _apdu.getSw()[0] == 97)
                                    _smartCardListener.responseApduAvailable(_apdu);
                                else {
                                    try {
                                        _smartCardListener.errorApduResponse(_apdu);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                );

                // The flag is set after the UI dispatch is posted, so the waiting showResponseApdu
                // may wake before the listener has run.
                _responseReady = true;
                _responseEvent.notifyAll();
            }

        }
    }

    private class OnResultAvailableListener implements AudioJackReader.OnResultAvailableListener {
        @Override
        public void onResultAvailable(AudioJackReader reader, Result result) {
            synchronized (_responseEvent) {
                // The stored result is read by whichever wait is pending, which reports its error
                // code through toErrorCodeString.
                _result = result;
                _resultReady = true;
                _responseEvent.notifyAll();
            }
        }
    }
}
