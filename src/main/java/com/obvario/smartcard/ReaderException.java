package com.obvario.smartcard;

/**
 * The ReaderException class is the base of the exceptions thrown by {@link Reader} when a command
 * to the reader or to its card fails.
 */
public class ReaderException extends Exception {

    /**
     * Declared so Java serialization does not derive an ID that shifts with class details.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of ReaderException.
     *
     * @param message the detail message.
     */
    public ReaderException(String message) {
        super(message);
    }
}
