package com.obvario.paymobile.cardreaders.card.interfaces;

import com.obvario.paymobile.cardreaders.readers.Apdu;

public interface MifareResponseListener {

    void response(APDU_COMMAND_RESPONSE_TYPE responseType, Apdu apdu);
    void errorResponse(final String errorTitle, final String errorMessage);

    /**
     * Possible Types of Responses that we can receive from a read/write command.
     */
    enum APDU_COMMAND_RESPONSE_TYPE {
        STORE_VALUE,
        INCREMENT,
        DECREMENT,
        INQUIRE_AMOUNT,
        READ_BINARY_BLOCK,
        UPDATE_BINARY_BLOCK,
        LOAD_AUTHENTICATION_KEY,
        AUTHENTICATE
    }
}
