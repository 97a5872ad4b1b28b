/*
 * Callbacks reporting card validity and whether a transaction succeeded or failed.
 */
package com.obvario.paymobile.cardreaders.card.interfaces;

public interface CardListenerNu {

    void cardValidity(boolean cardValid);
    void transactionSuccessful();
    void transactionFailed();
}
