package com.obvario.smartcard;

/**
 * The UnresponsiveCardException class is thrown when a card is present but does not answer (the
 * reader reports the CCID error ICC_MUTE).
 */
public class UnresponsiveCardException extends ReaderException {

    /**
     * Its own ID: serialVersionUID is per class, so ReaderException's value does not apply here.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of UnresponsiveCardException.
     *
     * @param message the detail message.
     */
    public UnresponsiveCardException(String message) {
        super(message);
    }
}
