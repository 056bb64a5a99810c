package util;

/** A field value does not fit the field (too long, out of range, wrong form). */
public class InvalidFieldException extends Exception {

    /**
     * Checked, so callers must handle or declare it; no cause is kept.
     */
    public InvalidFieldException(String message) {
        super(message);
    }
}
