package com.obvario.audiojack;

/**
 * Thrown when the answer to reset cannot be parsed or asks for something not supported.
 */
public class UnsupportedCardException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public UnsupportedCardException(String message) {
        // ProtocolState.update throws this before it changes any state.
        super(message);
    }
}
