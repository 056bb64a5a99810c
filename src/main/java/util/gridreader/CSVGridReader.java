package util.gridreader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A comma-separated file, one row a line. A cell in double quotes may hold commas and doubled
 * quotes; it comes back without its quotes. A quote that is not closed before the end of the line
 * makes the rest of the line, from that quote, the last cell, as it stands.
 */
public class CSVGridReader implements GridReader {

    private static final Logger LOGGER = Logger.getLogger(CSVGridReader.class.getName());

    private final String fileName;
    private final BufferedReader reader;
    private String line;    // current row, null before the first and after the last
    private int pos;        // start of the next cell in line; -1 when the row has no more cells
    private boolean first = true;

    public CSVGridReader(String fileName) throws GridReaderException {
        this.fileName = fileName;
        try {
            // Always read as UTF-8, whatever the platform default. The file stays open until
            // close.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new GridReaderException("Cannot open " + fileName, e);
        }
    }

    @Override
    public boolean nextRow() throws GridReaderException {
        try {
            line = reader.readLine();
        } catch (IOException e) {
            throw new GridReaderException("Error reading " + fileName, e);
        }
        // Only the first line can carry a byte order mark, and dropping it keeps it out of the
        // first cell.
        if (line != null && first && line.startsWith("\uFEFF")) { // byte order mark
            line = line.substring(1);
        }
        first = false;
        // Each row is read again from its first cell.
        pos = 0;
        return line != null;
    }

    @Override
    public String getNextCell() {
        return getNextCell(true);
    }

    @Override
    public String getNextCell(boolean trim) {
        // This covers the state before the first row, after the last row, and once the row's cells
        // are used up.
        if (line == null || pos < 0) {
            return null;
        }
        String cell;
        int start = pos;
        // Leading blanks are skipped so that a quoted cell is still seen as quoted. An unquoted
        // cell keeps them until it is trimmed.
        while (start < line.length() && line.charAt(start) == ' ') {
            start++;
        }
        if (start < line.length() && line.charAt(start) == '"') {
            StringBuilder sb = new StringBuilder();
            int i = start + 1;
            while (true) {
                int q = line.indexOf('"', i);
                if (q < 0) { // unclosed quote: hand back the raw rest of the line
                    cell = line.substring(start);
                    pos = -1;
                    return trim ? cell.trim() : cell;
                }
                sb.append(line, i, q);
                // A doubled quote stands for one literal quote, e.g. "a""b" gives a"b.
                if (q + 1 < line.length() && line.charAt(q + 1) == '"') {
                    sb.append('"');
                    i = q + 2;
                } else {
                    i = q + 1;
                    break;
                }
            }
            // Example: "a,b"x,c gives the cell a,bx and then c.
            int comma = line.indexOf(',', i);
            int end = comma < 0 ? line.length() : comma;
            sb.append(line, i, end); // text after the closing quote stays in the cell
            cell = sb.toString();
            // A trailing comma leaves pos at the end of the line, so one more empty cell follows
            // before null.
            pos = comma < 0 ? -1 : comma + 1;
        } else {
            int comma = line.indexOf(',', pos);
            cell = comma < 0 ? line.substring(pos) : line.substring(pos, comma);
            pos = comma < 0 ? -1 : comma + 1;
        }
        // Trimming also removes blanks that sat inside the quotes at either end.
        return trim ? cell.trim() : cell;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            // close declares no exception, so a failure here is only logged.
            LOGGER.log(Level.WARNING, "Error closing " + fileName, e);
        }
    }
}
