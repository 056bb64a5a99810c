package util;

/** A rule of the model was broken; the message says which. */
public class SBException extends Exception {

    public SBException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, as parseColour does for a bad component.
     */
    public SBException(String message, Throwable cause) {
        super(message, cause);
    }
}
