package com.obvario.audiojack;

/**
 * Thrown when the card is not in the state the operation needs.
 */
public class InvalidDeviceStateException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public InvalidDeviceStateException(String message) {
        // Extends ReaderException, so it is unchecked and caught with the rest.
        super(message);
    }
}
