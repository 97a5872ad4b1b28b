package com.obvario.audiojack;

/**
 * Thrown when no reply arrives from the reader within the timeout.
 */
public class CommunicationTimeoutException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public CommunicationTimeoutException(String message) {
        // Unlike CommunicationErrorException, this means no reply came at all.
        super(message);
    }
}
