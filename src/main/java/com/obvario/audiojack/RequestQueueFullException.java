package com.obvario.audiojack;

/**
 * Thrown when a command frame cannot be queued for sending.
 */
public class RequestQueueFullException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public RequestQueueFullException(String message) {
        // A ReaderException subclass, so it needs no throws clause.
        super(message);
    }
}
