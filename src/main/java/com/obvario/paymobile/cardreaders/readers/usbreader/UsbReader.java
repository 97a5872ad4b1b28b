/*
 * Drives a USB smart card reader through the com.obvario.smartcard library: it opens the device,
 * powers the card to read its ATR, and sends APDUs. Each blocking library call runs in an
 * AsyncTask's doInBackground and returns a result object. Its onPostExecute then runs on the main
 * thread and reports ATRs and errors to ReaderListeners, or APDU responses to SmartCardListener.
 * The _currentTransaction field links the steps: getCardAtr sets it to ATR, sendCommand sets it to
 * TRANSMIT, and PowerTask passes an ATR on only while it is still ATR. The listeners are called
 * without null checks, so they must be set before any task completes.
 */
package com.obvario.paymobile.cardreaders.readers.usbreader;

import android.app.Activity;
import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.obvario.paymobile.R;
import com.obvario.paymobile.activities.Helper;
import com.obvario.paymobile.cardreaders.card.interfaces.CardListener;
import com.obvario.paymobile.cardreaders.card.interfaces.SmartCardListener;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.TaskHelper;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;
import com.obvario.paymobile.cardreaders.readers.interfaces.Reader;
import com.obvario.paymobile.cardreaders.readers.interfaces.ReaderListeners;
import com.obvario.smartcard.RemovedCardException;
import com.obvario.smartcard.UnresponsiveCardException;

import java.util.Arrays;

public class UsbReader implements Reader, AcsReader {

    protected com.obvario.smartcard.Reader _libPcscReader;
    protected UsbDevice _readerDevice;
    protected String _readerName;
    protected UsbManager _usbManager;
    protected Activity _activity;
    protected ReaderListeners _readerListener;
    protected SmartCardListener _smartCardListener;
    /**
     * Set from a successful SetProtocolTask; getCardAtr resets it to 0 before each power-up.
     */
    protected int _activeProtocol = 0;
    protected CardListener.RESPONSE_TYPE _awaitingMethod = CardListener.RESPONSE_TYPE.NONE;
    /**
     * Read once by power(), which clears it, so a cold reset applies to a single power-up only.
     */
    protected Boolean _isColdPower = false;
    /**
     * Records which operation was started last; PowerTask compares it with ATR before delivering
     * an ATR.
     */
    protected READER_TRANSACTION _currentTransaction;
    protected OnReaderConnected _onReaderConnected;
    protected boolean _isCardPresent;
    /**
     * Slot 0 is the only slot used: every params object and the state-change filter take this
     * value.
     */
    private int _slotNum = 0;
    /**
     * Lets the inner task classes pass the outer reader to OnReaderConnected, because inside a
     * task `this` would be the task itself.
     */
    protected UsbReader _usbReader = this;
    protected PendingIntent _permissionIntent;

    /**
     * Reflects the last state change seen for slot 0; it is false until a change arrives.
     */
    public boolean getIsCardPresent() {
        return _isCardPresent;
    }

    /**
     * Connection callback; readerState 1 is passed both when opening succeeds and when the reader
     * was already open.
     */
    public interface OnReaderConnected {
        void updateTextView(AcsReader usbReader, int readerState);
    }

    public void setOnReaderConnected(OnReaderConnected pOnReaderConnected) {
        _onReaderConnected = pOnReaderConnected;
    }

    public UsbReader(Activity pActivity, UsbManager pUsbManager) {
        this._usbManager = pUsbManager;
        this._activity = pActivity;

        _libPcscReader = new com.obvario.smartcard.Reader(_usbManager);
        // The library reports slot state changes on its own. Only changes for _slotNum update
        // _isCardPresent, which becomes true for CARD_PRESENT and false for any other state.
        _libPcscReader.setOnStateChangeListener(new com.obvario.smartcard.Reader.OnStateChangeListener() {
            public void onStateChange(int slotNum, int prevState, int currState) {
                if (_slotNum == slotNum) {
                    _isCardPresent = currState == com.obvario.smartcard.Reader.CARD_PRESENT;
                }
            }
        });

        this.openReader();
    }

    //region "Reader interface"

    @Override
    public void setReaderListener(ReaderListeners pReaderListeners) {
        this._readerListener = pReaderListeners;
    }

    @Override
    public String getReaderName() {
        return _libPcscReader.getReaderName();
    }

    @Override
    public void setReaderTransaction(CardListener.RESPONSE_TYPE pType) {
        _awaitingMethod = pType;
    }

    @Override
    public void setColdPowerOn(boolean isColdPower) {
        this._isColdPower = isColdPower;
    }

    public void setUsbDevice(UsbDevice pDevice) {
        this._readerDevice = pDevice;
    }

    @Override
    public void openReader() {
        // An already opened library reader skips the background open and reports state 1 straight
        // away, so the connection callback fires in both cases.
        if (!_libPcscReader.isOpened()) {
            TaskHelper.execute(new OpenTask(), _readerDevice);
        }else {
            _onReaderConnected.updateTextView(_usbReader, 1);
        }
    }

    @Override
    public void closeReader() {
        // Closing runs in the background only when the library reader is open; otherwise the call
        // does nothing.
        if (_libPcscReader.isOpened()) {
            new CloseTask().execute();
        }
    }

    @Override
    public void setSmartCardListener(SmartCardListener pSmartCardListener) {
        this._smartCardListener = pSmartCardListener;
    }

    //EndRegion Reader

    @Override
    public void getCardAtr() {
        // Marking the transaction as ATR before power() is what lets PowerTask hand the ATR on. If
        // sendCommand is called before the power task finishes, it switches the transaction to
        // TRANSMIT and that ATR is not delivered.
        this._currentTransaction = READER_TRANSACTION.ATR;
        this._activeProtocol = 0;
        power();
    }

    @Override
    public UsbDevice getDevice() {
        return this._libPcscReader.getDevice();
    }

    protected void power() {
        PowerParams powerValues = new PowerParams();

        powerValues.slotNum = _slotNum;
        // Both T=0 and T=1 are offered as a bit mask; setProtocol in PowerTask returns the
        // protocol actually in use.
        powerValues.preferredProtocols =
                com.obvario.smartcard.Reader.PROTOCOL_T0 | com.obvario.smartcard.Reader.PROTOCOL_T1;

        // Warm reset is the default. The cold-reset flag is consumed here, so the next power()
        // warm-resets again unless setColdPowerOn(true) is called anew.
        if (!_isColdPower) {
            powerValues.action = com.obvario.smartcard.Reader.CARD_WARM_RESET;
        } else {
            _isColdPower = false;
            // A cold reset is used instead of a warm reset when a cold power-on was requested.
            powerValues.action = com.obvario.smartcard.Reader.CARD_COLD_RESET;
        }
        TaskHelper.execute(new PowerTask(), powerValues);
    }

    @Override
    public void sendCommand(Apdu pApdu) {
        // Both sendCommand overloads mark the transaction as TRANSMIT and queue the same
        // TransmitTask; they differ only in the delay stored in the params.
        this._currentTransaction = READER_TRANSACTION.TRANSMIT;
        TransmitParams transmitParams = new TransmitParams();
        transmitParams.slotNum = _slotNum;
        transmitParams.apdu = pApdu;
        transmitParams.delay = 0;
        TaskHelper.execute(new TransmitTask(), transmitParams);
    }

    public void sendCommand(Apdu pApdu, int pDelay){
        this._currentTransaction = READER_TRANSACTION.TRANSMIT;
        TransmitParams transmitParams = new TransmitParams();
        transmitParams.slotNum = _slotNum;
        transmitParams.apdu = pApdu;
        transmitParams.delay = pDelay;
        TaskHelper.execute(new TransmitTask(), transmitParams);
    }

    /**
     * These result classes carry values out of doInBackground. A non-null e marks failure, and
     * onPostExecute checks it before any other field.
     */
    private class PowerResult {
        public byte[] atr;
        public int activeProtocol;
        public Exception e;
    }

    private class PowerParams {
        public int slotNum;
        public int preferredProtocols;
        public int action;
    }

    private class SetProtocolResult {
        public int activeProtocol;
        public Exception e;
    }

    private class SetProtocolParams {
        public int slotNum;
        public int preferredProtocols;
    }

    private class TransmitParams {
        public int slotNum;
        public Apdu apdu;
        public String errorMessage;
        public int controlCode;
        public int delay;
    }

    private class SetProtocolTask extends AsyncTask<SetProtocolParams, Void, SetProtocolResult> {

        @Override
        protected SetProtocolResult doInBackground(SetProtocolParams... params) {
            SetProtocolResult result = new SetProtocolResult();

            try {
                // Failures are stored rather than thrown so that onPostExecute decides what to do;
                // a failed negotiation is simply ignored and _activeProtocol keeps its old value.
                result.activeProtocol = _libPcscReader.setProtocol(params[0].slotNum, params[0].preferredProtocols);
            } catch (Exception e) {
                result.e = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(SetProtocolResult result) {

            if (result.e == null) {
                // Stores the negotiated protocol.
                _activeProtocol = result.activeProtocol;
            }
        }

    }

    private class PowerTask extends AsyncTask<PowerParams, Void, PowerResult> {
        @Override
        protected PowerResult doInBackground(PowerParams... params) {
            PowerResult result = new PowerResult();

            try {

                // The power-up and the protocol negotiation happen in one background run. If
                // either throws, e is set and any ATR already read is not delivered.
                result.atr = _libPcscReader.power(params[0].slotNum, params[0].action);
                result.activeProtocol = _libPcscReader.setProtocol(params[0].slotNum, params[0].preferredProtocols);

            } catch (Exception e) {
                result.e = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(PowerResult result) {
            // Errors go to the reader listener as ATR errors. Each of the two card-state
            // exceptions gets its own text, a message that is null or contains CCID gets the
            // generic transmit-failed text, and any other message is shown as it is.
            if (result.e != null) {
                if (result.e instanceof UnresponsiveCardException) {
                    _readerListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR, _activity.getString(R.string.paymobile_main_label_error), _activity.getString(R.string.source_label_error_card_not_responding));
                } else if (result.e instanceof RemovedCardException) {
                    _readerListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR, _activity.getString(R.string.paymobile_main_label_error), _activity.getString(R.string.source_label_error_card_removed));
                }else {
                    // An exception without a message is reported as a failed command too.
                    if (result.e.getMessage() == null || result.e.getMessage().contains("CCID")) {
                        _readerListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR, _activity.getString(R.string.paymobile_main_label_error), _activity.getString(R.string.source_label_error_transmit_command_failed));
                    }
                    else {
                        _readerListener.errorResponse(ReaderListeners.RESPONSE_TYPE.ATR, _activity.getString(R.string.paymobile_main_label_error), result.e.getMessage());
                    }
                }
            } else {
                // After a successful power-up the ATR is delivered only while the transaction is
                // still ATR, and the transaction is then reset to NONE. A later PowerTask
                // therefore delivers nothing until getCardAtr is called again.
                if (result.atr != null) {
                    //UI Updates main thread
                    if (_currentTransaction == READER_TRANSACTION.ATR)
                    {
                        _readerListener.atrAvailable(result.atr);
                        _currentTransaction = READER_TRANSACTION.NONE;
                    }
                }
            }
        }
    }

    /**
     * Performs the same background open as OpenTask, but on success it goes straight to power()
     * instead of notifying OnReaderConnected; a failed open produces no callback.
     */
    private class OpenTaskProcess extends AsyncTask<UsbDevice, Void, Exception> {

        @Override
        protected Exception doInBackground(UsbDevice... params) {
            Exception result = null;


            try {
                _libPcscReader.open(params[0]);
            }
            catch (Exception e){
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result == null) {
                _readerName = _libPcscReader.getReaderName();
                power();
            }
        }

    }

    /**
     * Opens the library reader with the given USB device off the main thread. On success it caches
     * the reader name and reports state 1; a failure produces no callback.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {

        @Override
        protected Exception doInBackground(UsbDevice... params) {
            Exception result = null;


            try {
                Log.d("Open reader", "Opening reader...");
                _libPcscReader.open(params[0]);
            }
            catch (Exception e)
            {
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result == null) {
                _readerName = _libPcscReader.getReaderName();
                _onReaderConnected.updateTextView(_usbReader, 1);
            }
        }

    }

    private class TransmitTask extends AsyncTask<TransmitParams, Void, TransmitParams> {

        @Override
        protected TransmitParams doInBackground(TransmitParams... params) {
            final byte[] sw = new byte[2];
            // The response buffer holds up to 300 bytes, including the two status bytes, and its
            // length is passed to transmit as the limit.
            final byte[] response = new byte[300];

            Apdu apdu = params[0].apdu;
            TransmitParams result = new TransmitParams();

            // On Android this takes a Linux nice value; 9 is positive, so this thread runs below
            // the default priority.
            android.os.Process.setThreadPriority(9);

            byte[] receiveBuffer;
            int responseLength;

            result.slotNum = 0;
            result.controlCode = -1;

            byte[] command = apdu.getCommand(false);

            try {
                responseLength = _libPcscReader.transmit(params[0].slotNum,
                        command, command.length, response, response.length);

                // the last two response bytes are the status word
                int dataLength = responseLength - 2;
                // Example: a 5-byte response gives dataLength 3, so bytes 0 to 2 become the
                // receive data and bytes 3 and 4 the status word. A response shorter than 2 bytes
                // makes this allocation throw, which ends in the generic catch.
                receiveBuffer = new byte[dataLength];
                System.arraycopy(response, dataLength, sw, 0, 2);

                System.arraycopy(response, 0, receiveBuffer,0, dataLength);

                apdu.setReceiveData(receiveBuffer);
                apdu.setSw(sw);
                Log.i("USBReader", "Apdu Command: " + Helper.toHexString(command));
                Log.i("USBReader", "Response    : " + Helper.toHexString(Arrays.copyOfRange(response, 0, responseLength)));
                result.apdu = apdu;
                return result;
            } catch (RemovedCardException e) {
                result.errorMessage = _activity.getString(R.string.source_label_error_card_removed);
                return result;
            }
            catch (UnresponsiveCardException e) {
                result.errorMessage = _activity.getString(R.string.source_label_error_card_removed);
                return result;
            } catch (Exception e) {
                    // Any message containing "CCID", or none, is replaced with the transmit-failed
                    // text.
                    if (e.getMessage() == null || e.getMessage().contains("CCID")) {
                        result.errorMessage = _activity.getString(R.string.source_label_error_transmit_command_failed);
                    }
                    else {
                        result.errorMessage = e.getMessage();
                    }
            }

            return result;
        }

        @Override
        protected void onPostExecute(TransmitParams result) {

                // A null apdu means the background step failed and result.errorMessage holds the error text.
                Apdu apdu = result.apdu;

                // Java bytes are signed, so SW1 0x90 reads as -112, 0x91 as -111 and 0x61 as 97.
                // Every other SW1 goes to errorApduResponse, and any exception thrown by that
                // listener is only printed.
                if (apdu != null) {

                    // SW1 0x90, 0x91 and 0x61 count as successful responses
                    if (apdu.getSw()[0] == -112)
                        _smartCardListener.responseApduAvailable(apdu);
                    else if (apdu.getSw()[0] == -111)
                        _smartCardListener.responseApduAvailable(apdu);
                    else if (apdu.getSw()[0] == 97)
                        _smartCardListener.responseApduAvailable(apdu);
                    else
                    try {
                        _smartCardListener.errorApduResponse(apdu);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed transmit is reported to the reader listener as an APDU error, not
                    // to the smart card listener.
                    _readerListener.errorResponse(ReaderListeners.RESPONSE_TYPE.APDU, _activity.getString(R.string.paymobile_main_label_error), result.errorMessage);
                }
        }

    }

    /**
     * Closes the library reader in the background. Its onPostExecute does nothing beyond the
     * superclass call, so callers get no signal when closing ends.
     */
    private class CloseTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {

            _libPcscReader.close();
            return null;
        }
    }

    /**
     * Values of _currentTransaction: ATR while waiting for a power-up ATR, TRANSMIT after
     * sendCommand, and NONE once an ATR has been delivered.
     */
    public enum READER_TRANSACTION{
        ATR,
        TRANSMIT,
        NONE
    }
}
