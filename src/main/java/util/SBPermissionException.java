package util;

/** The user may not change the record: the message gives the reason. */
public class SBPermissionException extends SBException {

    /**
     * A subclass, so handlers that catch SBException also receive these refusals.
     */
    public SBPermissionException(String message) {
        super(message);
    }
}
