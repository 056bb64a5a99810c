package util.gridreader;

/** The grid file could not be opened or read. */
public class GridReaderException extends Exception {

    /**
     * Always carries the I/O failure as its cause.
     */
    public GridReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
