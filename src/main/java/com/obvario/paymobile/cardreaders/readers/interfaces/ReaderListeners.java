package com.obvario.paymobile.cardreaders.readers.interfaces;

public interface ReaderListeners {

    //defining the response type of the listener to determine the result of the interface
    enum RESPONSE_TYPE {ATR, APDU, SET_PROTOCOL};

    /**
     * In UsbReader this is called on the main thread, only when an ATR was requested.
     */
    void atrAvailable(byte[] atrBytes);

    void errorResponse(RESPONSE_TYPE responseType, String title, String message);
}
