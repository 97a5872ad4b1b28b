/*
 * Minimal lifecycle contract for a card reader: open it, close it, and register the smart card
 * listener.
 */
package com.obvario.paymobile.cardreaders.readers.interfaces;

import com.obvario.paymobile.cardreaders.card.interfaces.SmartCardListener;

public interface Reader {

    abstract void openReader();

    abstract void closeReader();

    abstract void setSmartCardListener(SmartCardListener smartCardListener);

}
