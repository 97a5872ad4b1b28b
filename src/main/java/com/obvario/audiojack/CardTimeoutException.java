package com.obvario.audiojack;

/**
 * Thrown when the reader reports that the card operation timed out.
 */
public class CardTimeoutException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public CardTimeoutException(String message) {
        // A separate type, so a pending ReaderException can be matched by instanceof.
        super(message);
    }
}
