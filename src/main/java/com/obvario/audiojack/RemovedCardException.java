package com.obvario.audiojack;

/**
 * Thrown when the reader reports that no card is present.
 */
public class RemovedCardException extends ReaderException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public RemovedCardException(String message) {
        // AudioJackReader.power catches this around calls that do not declare it.
        super(message);
    }
}
