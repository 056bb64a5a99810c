/*
 * Runs CSVReader over small grids written to a temporary file and checks the wells, samples,
 * analyses, occurrences and taxon categories it adds to the workspace. The two read helpers supply
 * the fixed reader settings. The fields let a test move the well, depth or weight column, or
 * switch discipline, before it reads. The types set belongs to the test instance, so a second read
 * within one test adds to what the first read left in it.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import com.valdetix.model3.well.sample.SampleType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import util.SBException;
import util.gridreader.CSVGridReader;

class CSVReaderTest extends WorkspaceTest {

    /** The next read's discipline, columns and data types; a test may change them. */
    private char disc = 'F';
    /**
     * Columns count from 0. weightColumn stays -1, like the other absent columns passed to the
     * reader, until weightOnARowWithoutTaxa sets it.
     */
    private int wellColumn = 0, topColumn = 1, weightColumn = -1;
    private final Set<Integer> types = new HashSet<>();

    /** Units M, analyst JQS; disc F, well in column 0 and depth in column 1 unless a test changes them. */
    private CSVReader read(String text, int catRow, int dataRow, int typeColumn, int commentsColumn, int taxaColumn)
            throws Exception {
        return read(text, 'M', catRow, dataRow, typeColumn, commentsColumn, taxaColumn);
    }

    /**
     * Each call overwrites grid.csv in the test directory, so only the latest text is read. The
     * last argument is the sample type that the readsGrid assertions expect for rows with an empty
     * type cell.
     */
    private CSVReader read(String text, char units, int catRow, int dataRow, int typeColumn, int commentsColumn,
            int taxaColumn) throws Exception {
        Path f = dir.resolve("grid.csv");
        Files.writeString(f, text);
        return new CSVReader(ws, new CSVGridReader(f.toString()), types, disc, units, "JQS",
                0, catRow, dataRow, wellColumn, topColumn, -1, typeColumn, -1, commentsColumn, weightColumn, -1, taxaColumn,
                Integer.MAX_VALUE, false, true, false, false, SampleType.CU);
    }

    /**
     * Looks up the taxon by its grid column number, resolves its genus and returns the genus
     * category mnemonic; orElseThrow fails the test if the genus is missing.
     */
    private String category(int col) {
        return ws.getGenusService().findGenus(ws.getTaxon(col).getGenID()).orElseThrow().getCategory().mnemonic();
    }

    @Test
    void readsGrid() throws Exception {
        // Row 1 holds the categories and data start at row 2; types come from column 2 and taxa
        // from column 3 onward, and there is no comments column.
        CSVReader r = read("""
                Well,Depth,Type,"Globigerina bulloides",Orbulina universa
                ,,,plank,BENTH
                A-1,100-110,CO,12,3?
                A-1,120ft,,x,
                B-2,200,,,7#
                """, 1, 2, 2, -1, 3);
        List<Well> wells = wells();
        assertEquals(List.of("A-1", "B-2"), wells.stream().map(w -> w.getHeader().getWellName()).toList());

        List<Sample> a1 = wells.get(0).getSamples();
        assertEquals(2, a1.size());
        // Samples come back in depth order. 120ft becomes 120 × 0.3048 = 36.576 m, which sorts
        // above the 100-110 row written first.
        Sample feet = a1.get(0);
        assertEquals(36.576, feet.getTopDepth(), 1e-6); // 120 ft stored in metres
        assertEquals(SampleType.CU, feet.getType());
        // A range such as 100-110 sets both top and base, and the CO cell sets the type in place
        // of the default.
        Sample range = a1.get(1);
        assertEquals(100.0, range.getTopDepth(), 1e-6);
        assertEquals(110.0, range.getBaseDepth(), 1e-6);
        assertEquals(SampleType.CO, range.getType());
        Smpdtl dtl = range.getSmpdtls().get(0);
        assertTrue(dtl.toString().startsWith("JQS F ANALYSED"), dtl.toString());
        // The ? qualifier stays on the count, and the x cell is held as count 0 flagged X.
        assertEquals(List.of("Globigerina bulloides 12 INSITU", "Orbulina universa 3? INSITU"),
                dtl.getOccurrences().stream().map(Object::toString).toList());
        assertEquals("Globigerina bulloides 0 INSITU X", feet.getSmpdtls().get(0).getOccurrences().get(0).toString());

        // the rejected cell is reported, the read goes on, and its analysis stays PREPARED
        assertEquals(java.util.Set.of("7#"), r.rejects);
        Smpdtl b2 = wells.get(1).getSamples().get(0).getSmpdtls().get(0);
        assertTrue(b2.toString().contains("PREPARED") && b2.getOccurrences().isEmpty(), b2.toString());

        // Category text is stored upper-cased: plank comes back as PLANK.
        assertEquals("PLANK", category(3));
        assertEquals("BENTH", category(4));
    }

    @Test
    void depthTextInAFeetFileKeepsItsOwnUnit() throws Exception {
        read("""
                Well,Depth,G. bulloides
                A-1,100,1
                A-1,50m,2
                A-1,200ft,3
                """, 'F', -1, 1, -1, -1, 2);
        // With units F, a bare 100 is feet (30.48 m), while 50m and 200ft keep their own unit.
        // Depths are rounded to centimetres before the comparison.
        assertEquals(List.of(30.48, 50.0, 60.96), wells().get(0).getSamples().stream()
                .map(s -> Math.round(s.getTopDepth() * 100) / 100.0).toList());
    }

    @Test
    void depthlessCommentSkipsOnlyThatComment() throws Exception {
        read("""
                Well,Depth,Comments,G. bulloides
                A-1,100,,1
                A-1,,No depth,
                A-1,200,Later,2
                A-1,300,Comment only,
                """, -1, 1, -1, 2, 3);
        List<Sample> samples = wells().get(0).getSamples();
        // The row with no depth adds no sample, but the 300 m row holding only a comment still
        // does, which gives three samples.
        assertEquals(3, samples.size());
        assertEquals("Comment only", samples.get(2).getSmpdtls().get(0).getNotes());
        Smpdtl later = samples.get(1).getSmpdtls().get(0);
        assertEquals("Later", later.getNotes());
        assertEquals(2, later.getOccurrences().get(0).getCount());
        // String.valueOf keeps this check from failing when the first sample's notes are null.
        assertFalse(String.valueOf(samples.get(0).getSmpdtls().get(0).getNotes()).contains("No depth"));
    }

    @Test
    void secondFileAddsToTheWorkspaceDataTypes() throws Exception {
        read("Well,Depth,G. bulloides\nA-1,100,1\n", -1, 1, -1, -1, 2);
        disc = 'P';
        read("Well,Depth,G. bulloides\nB-2,200,1\n", -1, 1, -1, -1, 2);
        // The discipline-F read and the discipline-P read each add one data type, and the first
        // well carries both.
        assertEquals(Set.of(3, 5), types);
        assertEquals(Set.of(3, 5), ((WsWell) wells().get(0)).dataTypes);
    }

    @Test
    void wellColumnAfterAColumnNotRead() throws Exception {
        wellColumn = 1;
        topColumn = 2;
        // Column 0 is neither the well nor the depth column, so its value 7 is ignored.
        read("No,Well,Depth,G. bulloides\n7,A-1,100,4\n", -1, 1, -1, -1, 3);
        assertEquals("A-1", wells().get(0).getWellName());
        assertEquals(List.of("100.00 m CU"), SampleReaderXLSTest.samples(wells().get(0)));
    }

    @Test
    void weightOnARowWithoutTaxa() throws Exception {
        weightColumn = 2;
        read("Well,Depth,Weight,G. bulloides\nA-1,100,2.5,\nA-1,200,3,4\n", -1, 1, -1, -1, 3);
        List<Sample> samples = wells().get(0).getSamples();
        // The 2.5 row has a weight but no count, so it adds no sample; only the 200 m row does,
        // and it carries its weight.
        assertEquals(1, samples.size());
        assertTrue(samples.get(0).getSmpdtls().get(0).toString().contains("weight 3.0"));
    }

    @Test
    void unclosedQuoteInTitleRefused() {
        // An opening quote in the title row that is never closed makes the read throw.
        SBException e = assertThrows(SBException.class, () -> read("""
                Well,Depth,"G. bulloides,O. universa
                A-1,100,1,2
                """, -1, 1, -1, -1, 2));
        assertEquals("Quotation chars found on input line", e.getMessage());
    }
}
