/*
 * Drives a card reader reached through AudioJackReader: it resets the reader, powers the card with
 * a cold or warm reset, negotiates a protocol, and then sends command APDUs and routes each
 * response or failure to listeners. Reading the ATR runs as a chain: getCardAtr opens the reader
 * and requests a reset, the reset callback calls power, and power ends by calling setProtocol.
 * Power, setProtocol and transmitApdu each make their blocking reader call on a new background
 * thread. Results and errors go back to _readerInterfaceListener for the power and protocol steps,
 * and to _smartCardListener for command exchanges. The current Apdu lives in the shared _apdu
 * field between sendCommand and the transmit thread, so one command should be in flight at a time,
 * because a second sendCommand before the first reply overwrites the Apdu that the first thread
 * fills in.
 */
package com.obvario.paymobile.cardreaders.readers.audiojackreaders;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.obvario.audiojack.AudioJackReader;
import com.obvario.audiojack.CardTimeoutException;
import com.obvario.audiojack.CommunicationErrorException;
import com.obvario.audiojack.CommunicationTimeoutException;
import com.obvario.audiojack.InvalidDeviceStateException;
import com.obvario.audiojack.ProtocolMismatchException;
import com.obvario.audiojack.ReaderNotStartedException;
import com.obvario.audiojack.RemovedCardException;
import com.obvario.audiojack.RequestQueueFullException;
import com.obvario.audiojack.UnresponsiveCardException;
import com.obvario.audiojack.UnsupportedCardException;
import com.obvario.paymobile.R;
import com.obvario.paymobile.activities.Helper;
import com.obvario.paymobile.activities.Paymobile_Main;
import com.obvario.paymobile.cardreaders.card.interfaces.CardListener;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;
import com.obvario.paymobile.cardreaders.readers.interfaces.ReaderListeners;

/**
 * Implements AcsReader on top of AjSmartCardReader, whose inherited fields carry the reader
 * handle, the activity, the listeners and the session state used here, such as _apdu, _atr and
 * _isAtrDisplay.
 */
public class Acr32 extends AjSmartCardReader implements AcsReader{
    /**
     * Used as the log tag and returned by getReaderName.
     */
    private final String READER_NAME = "ACR32";
    /**
     * One timeout shared by the power, setProtocol and transmit calls, so each blocking reader
     * call waits the same length before failing.
     */
    private static final Integer TIME_OUT = 10000;
    /**
     * Protocol mask handed to setProtocol; it also seeds _activeProtocol before any negotiation
     * has happened.
     */
    private static final Integer PROTOCOL = AudioJackReader.PROTOCOL_TX;
    /**
     * Chosen by power when _isColdPower is true; POWER_WARM_RESET is used otherwise.
     */
    private static final Integer POWER_COLD_RESET = AudioJackReader.CARD_COLD_RESET;
    private static final Integer POWER_WARM_RESET = AudioJackReader.CARD_WARM_RESET;

    private Acr32 _acr32;
    /**
     * Overwritten with whatever setProtocol returns; until the first successful negotiation it
     * holds PROTOCOL.
     */
    private int _activeProtocol = PROTOCOL;
    /**
     * Defaults to false, so power uses a warm reset until setColdPowerOn(true) is called; the flag
     * is read each time power runs, so a change affects the next ATR request.
     */
    private boolean _isColdPower;


    public Acr32(Activity activity) {
        super(activity);
        _acr32 = this;
    }

    /**
     * Runs the power-up on a fresh thread because _ajReader.power blocks for up to TIME_OUT. It is
     * started from the reset callback, so it only runs after getCardAtr has reset the reader. On
     * success it stores the ATR in _atr, reports it if asked, and hands off to setProtocol; each
     * caught exception instead becomes an ATR-type errorResponse, and setProtocol is not reached.
     */
    protected void power() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared before powering; this method never sets it back to true.
                    _resultReady = false;
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "power triggered");
                    // The fixed first argument 0 is the same in every power, setProtocol and
                    // transmit call in this class.
                    if (_isColdPower) {
                        _atr = _ajReader.power(0, POWER_COLD_RESET, TIME_OUT);
                    } else {
                        _atr = _ajReader.power(0, POWER_WARM_RESET, TIME_OUT);
                    }

                    // In this class only getCardAtr sets this flag, so the ATR is reported once
                    // per request; clearing it keeps a later power-up from reporting again unless
                    // getCardAtr is called again.
                    if (_isAtrDisplay) {
                        _isAtrDisplay = false;
                        // The listener runs on the UI thread and reads _atr when the runnable
                        // executes, which is the value power has just stored.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _readerInterfaceListener.atrAvailable(_atr);
                            }
                        });
                        if (Paymobile_Main._isDebug)
                            Log.i(READER_NAME, "Atr was Displayed");
                    }
                    // Card is powered on; set the protocol now.
                    setProtocol();

                } catch (ReaderNotStartedException e1) {
                    // Unlike the other branches, this one calls the listener directly on the
                    // worker thread and uses a literal title.
                    _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR, "Error",
                            _activity.getString(R.string.label_error_reader_not_started));

                } catch (final UnsupportedCardException e) {
                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getString(R.string.label_error_unsupported_acs_reader), e.getMessage());
                        }
                    });

                } catch (final CommunicationErrorException e1) {
                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getString(R.string.source_label_error_communication_error),
                                    e1.getMessage());
                        }
                    });

                } catch (final RequestQueueFullException e1) {
                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getString(R.string.source_label_error_request_queue_full),
                                    e1.getMessage());
                        }
                    });

                } catch (final UnresponsiveCardException e1) {
                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getString(R.string.source_label_error_unresponsive_acs_reader),
                                    e1.getMessage());
                        }
                    });

                } catch (final CommunicationTimeoutException e1) {
                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getString(R.string.source_label_error_communication_time_out),
                                    e1.getMessage());
                        }
                    });

                } catch (final RemovedCardException e1) {
                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A removed card gets a fixed message from resources instead of the
                            // exception text.
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR,
                                    _activity.getString(R.string.paymobile_main_label_error),
                                    _activity.getString(R.string.source_label_error_card_removed));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Negotiates the protocol on its own thread once power has finished. A success only updates
     * _activeProtocol and logs, with no listener call, so this step reports to the listener only
     * through SET_PROTOCOL errorResponse calls.
     */
    protected void setProtocol() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Set Protocol Triggered");
                    // Each card is offered every protocol in PROTOCOL; the one it takes is kept.
                    _activeProtocol = _ajReader.setProtocol(0, PROTOCOL, TIME_OUT);

                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Protocol Available");

                } catch (ReaderNotStartedException e1) {
                    _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL, "Error",
                            _activity.getString(R.string.label_error_reader_not_started));

                } catch (final UnsupportedCardException e) {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Unsupported Card Exception");
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL,
                                    _activity.getString(R.string.source_label_error_unsupported_card),
                                    e.getMessage());
                        }
                    });

                } catch (final CommunicationErrorException e1) {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "CommunicationError");
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL,
                                    _activity.getResources().getString(R.string.source_label_error_communication_error),
                                    e1.getMessage());
                        }
                    });

                } catch (final RequestQueueFullException e1) {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Request Queue Full");
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL,
                                    _activity.getResources().getString(R.string.source_label_error_request_queue_full),
                                    e1.getMessage());
                        }
                    });
                } catch (final UnresponsiveCardException e1) {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Unresponsive Card");
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL,
                                    _activity.getString(R.string.source_label_error_unresponsive_card),
                                    e1.getMessage());
                        }
                    });

                } catch (final ProtocolMismatchException e1) {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Protocol Mismatch");
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL,
                                    _activity.getString(R.string.source_label_error_protocol_mismatch),
                                    e1.getMessage());
                        }
                    });

                } catch (final CommunicationTimeoutException e1) {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Communication Timeout");

                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL,
                                    _activity.getResources().getString(R.string.source_label_error_communication_time_out),
                                    e1.getMessage());
                        }
                    });
                } catch (final InvalidDeviceStateException e1) {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Invalid Device State");

                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL,
                                    _activity.getString(R.string.source_label_error_invalid_device_state),
                                    e1.getMessage());
                        }
                    });

                } catch (final RemovedCardException e1) {
                    if (Paymobile_Main._isDebug)
                        Log.i(READER_NAME, "Removed Card");
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _readerInterfaceListener.errorResponse(ReaderListeners.RESPONSE_TYPE.SET_PROTOCOL,
                                    _activity.getString(R.string.source_label_error_removed_card),
                                    e1.getMessage());
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Stores the Apdu for the transmit thread, then builds and sends it through sendCommand(); the
     * debug block only logs a hex copy of the same bytes and does not change what is sent.
     */
    @Override
    public void sendCommand(Apdu apdu) {
        _apdu = apdu;
        if (Paymobile_Main._isDebug) {
            Log.i(READER_NAME, "Send Command Triggered");
            byte[] apduBuffer;
            if (_apdu.getSendData() != null) {
                // Example: 3 data bytes give an 8-byte buffer, with the header at 0 to 4 and the
                // data at 5 to 7; with no data only the 5 header bytes are logged.
                apduBuffer = new byte[_apdu.getSendData().length + 5];
            } else {
                apduBuffer = new byte[5];
            }

            apduBuffer[0] = _apdu.getCla();
            apduBuffer[1] = _apdu.getIns();
            apduBuffer[2] = _apdu.getP1();
            apduBuffer[3] = _apdu.getP2();
            apduBuffer[4] = _apdu.getP3();

            if (_apdu.getSendData() != null)
                System.arraycopy(_apdu.getSendData(), 0, apduBuffer, 5, _apdu.getSendData().length);
            Log.i("Card", "Send Command Triggered");
            Log.i("Card", Helper.toHexString(apduBuffer));
        }
        // Rebuilds the buffer from _apdu, so the debug copy above is never transmitted.
        sendCommand();
    }

    /**
     * Starts the ATR chain: reset, then power from the reset callback, then setProtocol.
     */
    @Override
    public void getCardAtr() {
        // Drops any Apdu left from an earlier command; the ATR chain does not read it.
        _apdu = null;
        // Makes the next power run report the ATR to atrAvailable once.
        _isAtrDisplay = true;
        if (Paymobile_Main._isDebug)
            Log.i(READER_NAME, "get atr Triggered");
        openReader();
        // The reset completes asynchronously and power is started only from
        // OnResetCompleteListener, so this method returns before the card is powered.
        _ajReader.reset(new OnResetCompleteListener());
    }

    /**
     * Only stores the choice; it takes effect at the next power, for example when getCardAtr is
     * next called.
     */
    @Override
    public void setColdPowerOn(boolean isColdPower) {
        _isColdPower = isColdPower;
    }

    /**
     * Always returns null here, so callers must cope with no UsbDevice for this reader.
     */
    @Override
    public UsbDevice getDevice() {
        return null;
    }

    @Override
    public String getReaderName() {
        return READER_NAME;
    }

    /**
     * This listener receives the ATR and the errors from power and setProtocol; command responses
     * go to _smartCardListener instead.
     */
    @Override
    public void setReaderListener(ReaderListeners readerListener) {
        _readerInterfaceListener = readerListener;
    }

    @Override
    public void setReaderTransaction(CardListener.RESPONSE_TYPE type) {
        // Acr32 requires no logic for this.
    }

    /**
     * Serializes _apdu as CLA, INS, P1, P2, P3 followed by the send data, with no extra length or
     * trailer byte, and passes it to transmitApdu. _apdu must be set first, as sendCommand(Apdu)
     * does; a null _apdu throws here on the calling thread.
     */
    public void sendCommand() {
        if (Paymobile_Main._isDebug)
            Log.i(READER_NAME, "Send Command Triggered");
        byte[] apduBuffer = new byte[5 + ((_apdu.getSendData() != null) ? _apdu.getSendData().length : 0)]; // 5(CLA+INS+P1+P2+LENGTH)+DATA

        // The five header bytes are copied in one block to offsets 0 to 4; any data starts at
        // offset 5.
        System.arraycopy(new byte[]{_apdu.getCla(), _apdu.getIns(), _apdu.getP1(), _apdu.getP2(), _apdu.getP3()}, 0, apduBuffer, 0, 5);

        if (_apdu.getSendData() != null)
            System.arraycopy(_apdu.getSendData(), 0, apduBuffer, 5, _apdu.getSendData().length);

        //Transmit the command APDU.
        transmitApdu(apduBuffer);
    }

    /**
     * Sends one command on a background thread and splits the reply. The last two bytes become the
     * status word and the bytes before them the receive data; both are written into the shared
     * _apdu before the UI-thread dispatch.
     */
    private void transmitApdu(final byte[] commandApdu) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] statusBuffer = new byte[2];
                byte[] dataBuffer;

                try {
                    byte[] responseApdu = _ajReader.transmit(0, commandApdu, TIME_OUT);
                    // Example: a 6-byte reply gives 4 data bytes from offsets 0 to 3 and a status
                    // word from offsets 4 and 5, and a 2-byte reply gives empty data. A reply
                    // shorter than two bytes makes the size negative, which throws and is reported
                    // by the final general Exception branch.
                    dataBuffer = new byte[responseApdu.length - 2];

                    System.arraycopy(responseApdu, responseApdu.length - 2, statusBuffer, 0, 2);
                    System.arraycopy(responseApdu, 0, dataBuffer, 0, responseApdu.length - 2);

                    if (Paymobile_Main._isDebug)
                        Log.i("Response", Helper.toHexString(responseApdu));

                    // These setters run on the worker thread, before the runnable below reads
                    // getSw on the UI thread.
                    _apdu.setSw(statusBuffer);
                    _apdu.setReceiveData(dataBuffer);
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first status byte is tested: 0x90, 0x91 or 0x61 goes to
                            // responseApduAvailable whatever the second byte is, and any other
                            // value goes to errorApduResponse.
                            if (_apdu.getSw()[0] == (byte) 0x90 || _apdu.getSw()[0] == (byte) 0x91 || _apdu.getSw()[0] == 0x61) {
                                _smartCardListener.responseApduAvailable(_apdu);
                            } else {
                                // Any exception thrown by the error handler is printed and
                                // swallowed, so it does not escape the UI runnable.
                                try {
                                    _smartCardListener.errorApduResponse(_apdu);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });

                } catch (final CardTimeoutException e) {
                    // A card timeout and a communication timeout both report a not-responding
                    // message, but from different string resources.
                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Log.i("Card", READER_NAME);
                            _smartCardListener.errorResponse(_activity.getResources().getString(R.string.paymobile_main_label_error),
                                    _activity.getString(R.string.source_label_error_reader_not_responding));
                        }
                    });
                } catch (final CommunicationErrorException e) {

                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _smartCardListener.errorResponse(_activity.getResources().getString(R.string.source_label_error_communication_error),
                                    e.getMessage());
                        }
                    });

                } catch (final RequestQueueFullException e) {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _smartCardListener.errorResponse(_activity.getResources().getString(R.string.source_label_error_request_queue_full),
                                    e.getMessage());
                        }
                    });

                } catch (final InvalidDeviceStateException e) {

                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _smartCardListener.errorResponse(_activity.getResources().getString(R.string.source_label_error_invalid_device_state),
                                    e.getMessage());
                        }
                    });

                } catch (final CommunicationTimeoutException e) {


                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Log.i("Card", "Acr32 Class");
                            _smartCardListener.errorResponse(_activity.getResources().getString(R.string.paymobile_main_label_error),
                                    _activity.getResources().getString(R.string.label_reader_not_responding));
                        }
                    });

                } catch (final RemovedCardException e) {

                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _smartCardListener.errorResponse(_activity.getResources().getString(R.string.source_label_error_removed_card),
                                    e.getMessage());
                        }
                    });

                } catch (final Exception e) {
                    // Catches everything not listed above, including runtime failures in the
                    // splitting code, and reports the exception message under a general-error
                    // title.
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _smartCardListener.errorResponse(_activity.getString(R.string.source_label_error_general_error),
                                    e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Bridges the reader's asynchronous reset to the power-up step.
     */
    private class OnResetCompleteListener implements AudioJackReader.OnResetCompleteListener {
        @Override
        public void onResetComplete(AudioJackReader reader) {
            // Called by AudioJackReader once the reset has finished; this starts the powering
            // thread.
            power();
        }
    }
}
