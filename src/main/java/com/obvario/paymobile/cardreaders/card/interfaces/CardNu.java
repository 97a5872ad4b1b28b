/*
 * Lets a card take a CardListenerNu for results and an EnterCardPin APDU command set.
 */
package com.obvario.paymobile.cardreaders.card.interfaces;

import com.obvario.paymobile.activities.EnterCardPin;

public interface CardNu {

    void setCardListener(CardListenerNu cardListener);
    void setCommandSet(EnterCardPin.APDU_COMMAND_SET commandSet);
}
