/*
 * Extends the basic reader contract with card operations: requesting the ATR, sending APDUs,
 * choosing a cold power-on and the awaited response type, and reporting results through
 * ReaderListeners.
 */
package com.obvario.paymobile.cardreaders.readers.interfaces;

import android.hardware.usb.UsbDevice;

import com.obvario.paymobile.cardreaders.card.interfaces.CardListener;
import com.obvario.paymobile.cardreaders.readers.Apdu;

public interface AcsReader extends Reader {

    void getCardAtr();

    String getReaderName();

    void setReaderListener(ReaderListeners readerListeners);

    void setReaderTransaction(CardListener.RESPONSE_TYPE transaction);

    void setColdPowerOn(boolean isColdPowerOn);

    void sendCommand(Apdu pApdu);

    UsbDevice getDevice();

}
