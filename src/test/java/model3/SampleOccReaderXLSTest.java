/*
 * Tests SampleOccReaderXLS on workbooks built by SampleReaderXLSTest.xlsx; each is read into the
 * workspace as one well named after the file. Format 1 is a table under a title row, with the
 * taxon in one column or split into genus and species. Format 2 alternates a depth row with rows
 * of taxon and count. The read helper flattens the samples into strings, so each test compares one
 * list.
 */
package model3;

import static model3.SampleReaderXLSTest.samples;
import static model3.SampleReaderXLSTest.xlsx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.*;

class SampleOccReaderXLSTest extends WorkspaceTest {

    /** Reads the file; returns its one well as "sample: taxon count, ..." lines. */
    List<String> read(int format, File file, char units) throws Exception {
        // The reader does all its work in its constructor, so the result is read back from the
        // workspace.
        new SampleOccReaderXLS(format, ws, file, new HashSet<>(), ws.getUser(), 'F', units, "CU");
        List<Well> wells = wells();
        assertEquals(1, wells.size());
        assertEquals(file.getName().replace(".xlsx", ""), wells.get(0).getWellName());
        List<String> out = new ArrayList<>();
        for (Sample s : wells.get(0).getSamples()) {
            assertEquals(1, s.getSmpdtls().size());
            Smpdtl a = s.getSmpdtls().get(0);
            // Each sample gets one analysis under the test database's user TST, with discipline F
            // and status ANALYSED.
            assertTrue(a.toString().startsWith("TST F ANALYSED"), a.toString());
            out.add(s + ":" + a.getOccurrences().stream()
                    .map(o -> " " + o.getTaxon().getName() + " " + o.getCount()).reduce("", String::concat));
        }
        return out;
    }

    @Test
    void format1ListedFromTheBottomUp() throws Exception {
        // The 1300 rows come first, yet samples come back in depth order. The Taxon column stands
        // in where genus and species are blank, the text count "2" is read as 2, and SWC at 1200
        // is a sample of its own apart from CU.
        File f = xlsx(dir, "Well-1",
                new Object[] {"Depth", "Type", "Genus", "Species", "Taxon", "Counts"},
                new Object[] {1300, "CU", "Globigerina", "bulloides", null, 4},
                new Object[] {1300, "CU", null, null, "Orbulina universa", "2"},
                new Object[] {1200, "CU", "Globigerina", "bulloides", null, 9},
                new Object[] {1200, "SWC", null, null, "Uvigerina peregrina", 1});
        assertEquals(List.of(
                "1200.00 m CU: Globigerina bulloides 9",
                "1200.00 m SWC: Uvigerina peregrina 1",
                "1300.00 m CU: Globigerina bulloides 4 Orbulina universa 2"), read(1, f, 'M'));
    }

    @Test
    void format2DepthRowsThenTaxonRows() throws Exception {
        // A number, or a text range such as 1250-1260, opens a sample. With no type column the
        // "CU" given to the reader is used, and a count of 0 leaves that taxon out.
        File f = xlsx(dir, "Well-2",
                new Object[] {1200},
                new Object[] {"Globigerina bulloides", 12},
                new Object[] {"Orbulina universa", 0},
                new Object[] {"1250-1260"},
                new Object[] {"Globigerina bulloides", "5"});
        assertEquals(List.of(
                "1200.00 m CU: Globigerina bulloides 12",
                "1250.00-1260.00 m CU: Globigerina bulloides 5"), read(2, f, 'M'));
    }

    @Test
    void format1RowNotAddedFailsTheRead() {
        // The same taxon twice in one sample is an error that stops the read, not a second
        // occurrence.
        util.SBException e = assertThrows(util.SBException.class, () -> read(1, xlsx(dir, "Well-4",
                new Object[] {"Depth", "Taxon", "Counts"},
                new Object[] {1200, "Orbulina universa", 2},
                new Object[] {1200, "Orbulina universa", 3}), 'M'));
        assertTrue(e.getMessage().contains("already recorded"), e.getMessage());
    }

    @Test
    void titleRowAndFeetHeadings() throws Exception {
        // Rows before the title row are not data; 1000 and 1000.005 ft are within 0.0029 m.
        File f = xlsx(dir, "Well-3",
                new Object[] {900, "CU", "Notes", 1},
                new Object[] {"Top Depth (ft)", "Sample Type", "Taxon name", "Medium"},
                new Object[] {1000, "CU", "Orbulina universa", 3},
                new Object[] {1000.005, "CU", "Globigerina bulloides", 2},
                new Object[] {990, "CU", "Globigerina bulloides", 1});
        // 990 ft is 301.752 m, shown as 301.75 and sorted first; 1000 ft is 304.8 m. The numbers
        // under Medium are taken as the counts.
        List<String> out = read(1, f, 'M');
        assertEquals(List.of(
                "301.75 m CU: Globigerina bulloides 1",
                "304.80 m CU: Orbulina universa 3 Globigerina bulloides 2"), out);
        assertEquals(304.8, wells().get(0).getSamples().get(1).getTopDepth(), 1e-6);
    }
}
