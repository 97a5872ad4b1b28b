package com.obvario.paymobile.cardreaders.card.interfaces;

import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;

public interface Card {
    void getVersion() throws Exception;
    void createCard(String name, String balance) throws Exception;
    void getCardBalance(String passwordType, int amount) throws Exception;
    void debit(String amount, Integer password, int passwordType) throws Exception;
    void credit(String amount, Integer password, int passwordType) throws Exception;
    void submitPin(String pin) throws Exception;
    void getPinEntryNumberOfTries() throws Exception;
    void resetPinEntryNumberOfTriesCount() throws Exception;
    void decreasePinEntryNumberOfTries(int numberOfEntries) throws Exception;
    void getName() throws Exception;
    void isCreated() throws Exception;
    void isCardValid() throws Exception;
    void formatCard(String pin) throws Exception;

    void setCardListener(CardListener cardListener);
    void setReader(AcsReader reader);
}
