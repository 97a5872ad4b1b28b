/*
 * Receives reader-level outcomes: a response Apdu, an error Apdu whose handler may throw, or an
 * error title and message.
 */
package com.obvario.paymobile.cardreaders.card.interfaces;

import com.obvario.paymobile.cardreaders.readers.Apdu;

public interface SmartCardListener {

    void responseApduAvailable(Apdu apdu);
    void errorApduResponse(final Apdu apdu) throws Exception;
    void errorResponse(final String errorTitle, String errorMessage);

    /**
     * Acos3nu tags each Apdu it builds with one of these before sending it to the reader, for
     * example ACOS3_SELECT_FILE when selecting a file.
     */
    enum CARD_COMMAND {
        ACOS3_SUBMIT_CODE,
        ACOS3_SELECT_FILE,
        ACOS3_READ_RECORD,
        ACOS3_READ_BINARY,
        ACOS3_WRITE_RECORD,
        ACOS3_WRITE_BINARY,
        ACOS3_START_SESSION,
        ACOS3_AUTHENTICATE,
        ACOS3_GET_RESPONSE,
        ACOS3_DEBIT_COMMAND,
        ACOS3_CREDIT_COMMAND,
        ACOS3_REVOKE_DEBIT,
        ACOS3_INQUIRE_ACCOUNT,
        ACOS3_GET_CARD_INFO,
        ACOS3_CLEAR_CARD
    }
}
