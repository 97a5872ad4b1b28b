/*
 * Declares card operations run through an ACS reader: version, creation, balance, debit, credit,
 * PIN handling, name, validity and formatting. Each operation returns void, so results have to
 * reach the caller by another route, such as the CardListener given to setCardListener.
 */
package com.obvario.paymobile.cardreaders.card.interfaces;

import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;

public interface Card {
    void getVersion() throws Exception;
    void createCard(String pin, String cardName) throws Exception;
    /**
     * The attempts argument goes with PIN-checked operations, which also take the PIN itself.
     */
    void getCardBalance(String pin, int attempts) throws Exception;
    void debit(String pin, Integer amount, int attempts) throws Exception;
    void credit(String pin, Integer amount, int attempts) throws Exception;
    void submitPin(String pin) throws Exception;
    void getPinEntryNumberOfTries() throws Exception;
    void resetPinEntryNumberOfTriesCount() throws Exception;
    void decreasePinEntryNumberOfTries(int attempts) throws Exception;
    void getName() throws Exception;
    void isCreated() throws Exception;
    void isCardValid() throws Exception;
    void formatCard(String pin) throws Exception;

    /**
     * Unlike the operations above, neither setter declares a checked exception.
     */
    void setCardListener(CardListener cardListener);
    void setReader(AcsReader reader);
}
