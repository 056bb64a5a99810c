package com.valdetix.util.depth;

/** A text could not be read as a depth. */
public class DepthParseException extends Exception {

    /**
     * Checked, so every caller of parseDepthString must handle an unreadable depth.
     */
    public DepthParseException(String message) {
        super(message);
    }
}
