package com.obvario.audiojack;

/**
 * Thrown when none of the preferred protocols is offered by the card.
 */
public class ProtocolMismatchException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public ProtocolMismatchException(String message) {
        // Unchecked, being a ReaderException; callers may catch the base type instead.
        super(message);
    }
}
