package com.obvario.smartcard;

/**
 * The RemovedCardException class is thrown when a command fails because the reader reports that
 * no card is present in the slot.
 */
public class RemovedCardException extends ReaderException {

    /**
     * Each serializable subclass declares its own ID; the parent's value does not cover this
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of RemovedCardException.
     *
     * @param message the detail message.
     */
    public RemovedCardException(String message) {
        super(message);
    }
}
