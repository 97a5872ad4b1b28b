package com.obvario.audiojack;

/**
 * Thrown when a blocking call is made before the reader is started.
 */
public class ReaderNotStartedException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public ReaderNotStartedException(String message) {
        // Unchecked through ReaderException, so blocking calls need not declare it.
        super(message);
    }
}
