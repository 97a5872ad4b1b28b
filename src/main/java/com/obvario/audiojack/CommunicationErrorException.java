package com.obvario.audiojack;

/**
 * Thrown when a reply is missing, malformed or reports a reader error.
 */
public class CommunicationErrorException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public CommunicationErrorException(String message) {
        // Unchecked like every ReaderException, so callers need not declare it.
        super(message);
    }
}
