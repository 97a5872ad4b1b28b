package com.obvario.audiojack;

/**
 * Thrown when the card gives no answer to reset.
 */
public class UnresponsiveCardException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public UnresponsiveCardException(String message) {
        // Unchecked, and told apart from other ReaderExceptions only by its type.
        super(message);
    }
}
