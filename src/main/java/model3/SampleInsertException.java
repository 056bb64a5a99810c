package model3;

import util.SBException;

/** A sample or analysis cannot be added: no depth, a sample id already used, or a second analysis of one header. */
public class SampleInsertException extends SBException {
    /**
     * Carries a message only, never a cause.
     */
    public SampleInsertException(String message) {
        super(message);
    }
}
