package util.gridreader;

/**
 * Reads a table row by row, cell by cell. Cells keep their column positions: an empty cell comes
 * back as "".
 */
public interface GridReader {

    /** Moves to the next row; false when there is none. */
    boolean nextRow() throws GridReaderException;

    /** The next cell of the current row, trimmed; null after the last cell. */
    String getNextCell();

    /** The next cell of the current row, trimmed of surrounding blanks when trim; null after the last cell. */
    String getNextCell(boolean trim);

    /**
     * The path this reader was opened with.
     */
    String getFileName();

    /**
     * Releases the file. Call it when done, even after a read error.
     */
    void close();
}
