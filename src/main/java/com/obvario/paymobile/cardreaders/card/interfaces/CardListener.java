/*
 * Receives results of card operations, each tagged with a RESPONSE_TYPE naming the operation. A
 * payload arrives either as raw bytes or as text, and a failure arrives through error with the
 * Apdu involved.
 */
package com.obvario.paymobile.cardreaders.card.interfaces;

import com.obvario.paymobile.cardreaders.readers.Apdu;

public interface CardListener {

    void responseAvailable(RESPONSE_TYPE responseType, byte[] response);
    void responseAvailable(RESPONSE_TYPE responseType, String response);
    void error(RESPONSE_TYPE responseType, Apdu apdu, final String errorTitle, final String errorMessage);

    /**
     * <p>Specifies the available response types from the card.</p>
     */
    enum RESPONSE_TYPE {
        ERROR,
        CREATE_CARD,
        GET_CARD_VERSION,
        DEBIT,
        /**
         * DEBIT and DEBIT_RESPONSE are separate values, as are the CREDIT and GET_CARD_BALANCE
         * pairs, so a receiver can tell the two stages apart.
         */
        DEBIT_RESPONSE,
        CREDIT,
        CREDIT_RESPONSE,
        SUBMIT_PIN,
        GET_PIN_ENTRY_NUMBER_OF_TRY,
        RESET_PIN_ENTRY_NUMBER_OF_TRY,
        DECREASE_PIN_ENTRY_NUMBER_OF_TRY,
        GET_CARD_BALANCE,
        GET_CARD_BALANCE_RESPONSE,
        GET_NAME,
        IS_CREATED,
        NONE,
        INITIALIZE_CARD,
        IS_CARD_VALID,
        FORMAT_CARD
    }
}
