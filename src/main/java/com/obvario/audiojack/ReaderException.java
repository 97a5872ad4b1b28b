package com.obvario.audiojack;

/**
 * Base of the exceptions the audio jack reader throws; AudioJackReader.setProtocol keeps one as
 * pending and tells the kinds apart with instanceof. Unchecked, as AudioJackReader.power catches
 * RemovedCardException around calls that do not declare it.
 */
public class ReaderException extends RuntimeException {

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public ReaderException(String message) {
        super(message);
    }
}
