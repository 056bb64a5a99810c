/*
 * Tests CSVGridReader on quoted cells: commas inside quotes, empty cells, doubled quotes read as
 * one, and a quote left unclosed.
 */
package util.gridreader;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVGridReaderTest {

    @Test
    void quotedCells(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("q.csv");
        Files.writeString(f, "a,\"b, c\",,\"say \"\"hi\"\"\",d\n\"open, x\n");
        CSVGridReader in = new CSVGridReader(f.toString());
        assertTrue(in.nextRow());
        assertEquals(List.of("a", "b, c", "", "say \"hi\"", "d"), cells(in));
        assertTrue(in.nextRow());
        assertEquals(List.of("\"open, x"), cells(in)); // unclosed: the rest of the line, raw
        // The file has two rows, so the third nextRow is false.
        assertFalse(in.nextRow());
        in.close();
    }

    /**
     * Reads the current row's cells until getNextCell returns null, which ends the row.
     */
    private static List<String> cells(GridReader in) {
        List<String> cells = new ArrayList<>();
        for (String c; (c = in.getNextCell()) != null;) {
            cells.add(c);
        }
        return cells;
    }
}
