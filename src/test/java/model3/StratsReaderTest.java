/*
 * Tests StratsReader on fixed-column text files written to a temp folder: T_WELD holds the well
 * header, and for each discipline letter there is an SPE taxon list, an SDS sample list and an SDB
 * occurrence list. The reader is handed only the T_CAT file and finds the others by name. Small
 * helpers place each field at its column, so a test lists only values. The tests cover header
 * parsing, samples and occurrences, abundance schemes and bad file names.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import util.SBException;

class StratsReaderTest extends WorkspaceTest {

    /** A fixed-column line of that width with each text at its column. */
    static String line(int width, Object... colText) {
        // Starts from spaces and copies each text in at its column, so a text that runs past the
        // width throws instead of growing the line.
        char[] c = " ".repeat(width).toCharArray();
        for (int i = 0; i < colText.length; i += 2) {
            String t = (String) colText[i + 1];
            t.getChars(0, t.length(), c, (Integer) colText[i]);
        }
        return new String(c) + "\n";
    }

    static String weld(String lon, String lat, String spud) {
        // A width of 190 puts the units M at column 187 and the one-character terminal depth 5 in
        // the last column. The completion date is fixed at 02/11/98.
        return line(190, 0, "Test 1", 26, "Norway", 52, "Nordic", 78, "Troll", 142, lon, 156, lat,
                169, spud, 178, "02/11/98", 187, "M", 189, "5");
    }

    static String spe(String genus, String mid, String last, String specID) {
        return line(65, 0, genus, 21, mid, 28, last, 58, specID);
    }

    static String sds(String depth, String analyst, String analyst2, String notes, String type, String date) {
        return line(320, 0, depth, 10, analyst, 16, analyst2, 59, notes, 303, type, 307, date);
    }

    static String sdb(String depth, String type, String specID, String abund, String count, String cf, String aff, String sit) {
        return line(40, 0, depth, 10, type, 14, specID, 20, abund, 22, count, 28, cf, 34, aff, 39, sit);
    }

    /** Writes the set T_*001.txt (WELD, then name/content pairs such as "FSPE", text) and reads it. */
    Well read(String weld, String... files) throws Exception {
        // The CAT file is the one named to the reader; the others share its T_ prefix and the
        // number 001.
        Files.writeString(dir.resolve("T_CAT001.txt"), "cat\n");
        Files.writeString(dir.resolve("T_WELD001.txt"), weld);
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(dir.resolve("T_" + files[i] + "001.txt"), files[i + 1]);
        }
        new StratsReader(ws, dir.resolve("T_CAT001.txt").toString(), new HashSet<>());
        // The first well of the workspace is the one just read.
        return ws.getWellIterator().next();
    }

    @Test
    void readsWellSamplesAndOccurrences() throws Exception {
        Well well = read(weld("003 15 30.0E", "60 45 15.5N", "14/03/98"),
                "FSPE", spe("Globigerina", "", "sp.", "101") + spe("Orbulina", "aff.", "universa", "102"),
                "FSDS", sds("   1200.0", "JQS", "", "Well preserved", "CU", "02/05/98")
                        + sds("   1250.5", "", "ABC", "Poor recovery", "CO", "03/05/98"),
                "FSDB", sdb("   1200.0", "CU", "101", "", "  10", "   0", "   0", "")
                        + sdb("   1200.0", "CU", "102", "", "   4", "   2", "   1", "")
                        + sdb("   1250.5", "CO", "101", "", "   2", "   0", "   0", "C"));

        var h = well.getHeader().getWellHeaderCopy();
        assertEquals(List.of("Test 1", "Norway", "Nordic", "Troll"), List.of(h.getWellName(), h.getCountry(), h.getOperator(), h.getField()));
        // Degrees, minutes and seconds become decimal degrees: 60 + 45/60 + 15.5/3600 is about
        // 60.7543.
        assertEquals(60 + 45 / 60.0 + 15.5 / 3600, h.getLat_dec(), 1e-6);
        assertEquals(3 + 15 / 60.0 + 30 / 3600.0, h.getLong_dec(), 1e-6);
        // The two-digit year 98 is read as 1998, with the day first.
        assertEquals(LocalDate.of(1998, 3, 14), h.getSpudDate());
        assertEquals(LocalDate.of(1998, 11, 2), h.getCompletionDate());
        assertEquals(5.0, h.getTerminalDepth());
        assertEquals("Globigerina sp.", ws.getTaxon(101).toString());
        assertEquals("Orbulina aff. universa", ws.getTaxon(102).toString());

        List<Sample> samples = well.getSamples();
        assertEquals(List.of("1200.00 m CU", "1250.50 m CO"), samples.stream().map(Sample::toString).toList());
        // The analyst is JQS from the first column, or ABC from the second when the first is
        // blank. The note and the dd/mm/yy date follow.
        assertEquals("JQS F ANALYSED dated 1998-05-02 Well preserved", samples.get(0).getSmpdtls().get(0).toString());
        assertEquals("ABC F ANALYSED dated 1998-05-03 Poor recovery", samples.get(1).getSmpdtls().get(0).toString());
        // Species 102, with a count of 4 and its cf and aff columns set, comes out as an uncertain
        // 3. Its aff. middle name is kept in the taxon name.
        assertEquals(List.of("Globigerina sp. 10 INSITU", "Orbulina aff. universa 3? INSITU"),
                samples.get(0).getSmpdtls().get(0).getOccurrences().stream().map(TaxonOcc::toString).toList());
        TaxonOcc caved = samples.get(1).getSmpdtls().get(0).getOccurrences().get(0);
        // The situation code C marks the occurrence as caved, and the count is unchanged.
        assertEquals(Situation.CV, caved.getSituation());
        assertEquals(2, caved.getCount());
    }

    @Test
    void abundanceCodesGoThroughOneStratsSchemePerDiscipline() throws Exception {
        Well well = read(weld("003 15 30.0E", "60 45 15.5N", "14/03/98"),
                "FSPE", spe("Globigerina", "", "bulloides", "101") + spe("Orbulina", "", "universa", "102"),
                "FSDS", sds("   1200.0", "JQS", "", "", "CU", "02/05/98"),
                "FSDB", sdb("   1200.0", "CU", "101", "C", "   3", "   0", "   0", "")
                        + sdb("   1200.0", "CU", "102", "XR", "   1", "   0", "   0", "")
                        + sdb("   1200.0", "CU", "101", "XR", "   1", "   0", "   0", "R"),
                "NSPE", spe("Discoaster", "", "brouweri", "301"),
                "NSDS", sds("   1200.0", "JQS", "", "", "CU", "02/05/98"),
                "NSDB", sdb("   1200.0", "CU", "301", "P", "   1", "   0", "   0", ""));

        List<AbundanceScheme> schemes = List.copyOf(ws.getAbundanceSchemeService().getAllAbundanceSchemes());
        // F and N each get their own scheme. The F one is named Strats, with the codes P to XR at
        // indexes 0 to 5; the N one has no XR.
        assertEquals(2, schemes.size());
        AbundanceScheme f = schemes.get(0), n = schemes.get(1);
        assertEquals("Strats", f.toString());
        assertEquals(List.of(0, 1, 2, 3, 4, 5), List.of(f.getIndex("P"), f.getIndex("C"), f.getIndex("VC"),
                f.getIndex("A"), f.getIndex("VA"), f.getIndex("XR")));
        assertEquals(-1, n.getIndex("XR"));
        assertNotEquals(f.getAbnSchID(), n.getAbnSchID());
        Sample s = well.getSamples().get(0);
        // Each analysis header names the scheme of its own discipline by id.
        assertTrue(s.getAnySmpdtl('F', "").getHeader().toString().endsWith("abundance scheme " + f.getAbnSchID()));
        assertEquals(1, well.getSamples().size()); // one sample at 1200 m CU, analysed in F and in N
        assertTrue(s.getAnySmpdtl('N', "").getHeader().toString().endsWith("abundance scheme " + n.getAbnSchID()));
        assertEquals("Discoaster brouweri 1 INSITU P", s.getAnySmpdtl('N', "").getOccurrences().get(0).toString());
        assertEquals("Orbulina universa 1 INSITU XR", s.getAnySmpdtl('F', "").getOccurrences().get(1).toString());
    }

    @Test
    void southWestAndBadHeaderValuesAndBadNames() throws Exception {
        // W and S make longitude and latitude negative: 147 + 30/60 + 36/3600 = 147.51.
        var h = read(weld("147 30 36.0W", "38 15 00.0S", "14/03/98")).getHeader().getWellHeaderCopy();
        assertEquals(-38.25, h.getLat_dec(), 1e-6);
        assertEquals(-147.51, h.getLong_dec(), 1e-6);

        // Reads again into a new workspace on the same database.
        ws = new SBdb(db);
        // A malformed longitude field and a spud date without two-digit day and month leave the
        // latitude and spud date null. Text fields such as the country are still read.
        h = read(weld("003 xx 30.0E", "60 45 15.5N", "1/3/98")).getHeader().getWellHeaderCopy();
        assertNull(h.getLat_dec());
        assertNull(h.getSpudDate());
        assertEquals("Norway", h.getCountry());

        // A name with no digits after the kind, or one with no .txt ending, fails with this
        // message.
        for (String name : new String[] {"T_CATabc.txt", "T_CAT001"}) {
            SBException e = assertThrows(SBException.class,
                    () -> new StratsReader(new SBdb(db), dir.resolve(name).toString(), new HashSet<>()));
            assertEquals("File name does not contain a numeric file number", e.getMessage());
        }
    }

    @Test
    void terminalDepthOfSeveralDigits() throws Exception {
        // Widening the last field past the line's 190 columns shows that the depth is read to the
        // end of the line, not from a single column.
        Well well = read(weld("003 15 30.0E", "60 45 15.5N", "14/03/98").replace(" M 5\n", " M 3500\n"));
        assertEquals(3500.0, well.getHeader().getWellHeaderCopy().getTerminalDepth());
    }
}
