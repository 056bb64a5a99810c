/*
 * Tests BugWareReader importing a BugWare text file into the workspace given by WorkspaceTest. The
 * cases cover the well name, sample depths in feet converted to metres, occurrence counts with
 * reworked and caved marks, environment terms and their scheme, comments, and analyst
 * abbreviations. They also cover lines that stop or skip parts of an import. Where the reader
 * reports an error, these tests see a HeadlessException, with the message on System.err.
 */
package model3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.model3.event.EventType;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class BugWareReaderTest extends WorkspaceTest {

    /**
     * Writes the lines to W1.bwr; the BugWareReader constructor runs the import, after which the
     * first workspace well is returned.
     */
    private Well read(String... lines) throws Exception {
        Path file = dir.resolve("W1.bwr");
        Files.write(file, List.of(lines));
        new BugWareReader(ws, file.toString(), new HashSet<>(), 'F', 'F', false, false,
                EventType.values()[0], false, false, false);
        return ws.getWellIterator().next();
    }

    private static List<String> occs(Sample sample) {
        return sample.getSmpdtls().get(0).getOccurrences().stream().map(Object::toString).toList();
    }

    @Test
    void readsWellSamplesTaxaEnvironmentAndComments() throws Exception {
        // The AREA, BLOCK and WELL NUMBER lines build the name "Green Canyon 65-1"; each "@" line
        // opens a sample at its depth and "." closes it.
        Well well = read("BUGWARE 3.1", "AREA: Green Canyon", "BLOCK: 65", "WELL NUMBER: 1",
                "PALEONTOLOGIST: John Q Smith", "@@@@",
                "@5000-5010", ")2 Inner neritic", "+Orbulina universa",
                "-Globigerina bulloides           REWORKED  [12]",
                "-Orbulina universa                         [3?]",
                "-Uvigerina peregrina             CAVE      [5]",
                ";Rich in planktonics", ".",
                "@5100", "-Globigerina bulloides                     [7]", ".", "@@@@");
        assertEquals("Green Canyon 65-1", well.getWellName());
        List<Sample> samples = well.getSamples();
        assertEquals(2, samples.size());
        // The base of "@5000-5010" is in feet: 5010 × 0.3048 = 1527.048 m.
        assertEquals(5010 * 0.3048, samples.get(0).getBaseDepth('M'), 1e-6);
        // "[3?]" keeps its question mark, the "+" line makes that taxon a marker, and REWORKED and
        // CAVE become RW and CV.
        assertEquals(List.of("Globigerina bulloides 12 RW (REWORKED)", "Orbulina universa 3? INSITU marker",
                "Uvigerina peregrina 5 CV (CAVE)"), occs(samples.get(0)));
        Smpdtl first = samples.get(0).getSmpdtls().get(0);
        // The analysis header carries the paleontologist's initials.
        assertEquals("JQS", first.getHeader().getAbr());
        assertTrue(first.toString().contains(" env Inner neritic/Inner neritic"), first.toString());
        assertEquals("Rich in planktonics", first.getNotes().trim());
        assertEquals(List.of("Globigerina bulloides 7 INSITU"), occs(samples.get(1)));
    }

    @Test
    void analystAbbreviation() {
        // Initials are taken word by word and a double space adds none; "Smithy" gives its first
        // letter while "JQSMI" comes back whole.
        assertEquals("JQS", BugWareReader.getAbrFromAnalystString("John Q Smith"));
        assertEquals("AB", BugWareReader.getAbrFromAnalystString("Ann  Brown"));
        assertEquals("S", BugWareReader.getAbrFromAnalystString("Smithy"));
        assertEquals("JQSMI", BugWareReader.getAbrFromAnalystString("JQSMI"));
    }

    @Test
    void schemeTermsFollowLeadingNumbers() throws Exception {
        // The leading numbers only order the terms: 2, 2.5, 9 and 10 become scheme terms 1 to 4.
        Well well = read("BUGWARE", "PALEONTOLOGIST: JQS", "@@@@", "@100", ")10 Abyssal", ".", "@200", ")2 Inner neritic", ".",
                "@300", ")9 Bathyal", ".", "@400", ")2.5 Middle neritic", ".", "@@@@");
        EnvScheme scheme = ws.getEnvSchemes().stream()
                .filter(s -> s.getName().equals("BugWare Scheme")).findFirst().orElseThrow();
        assertEquals(List.of("Inner neritic", "Middle neritic", "Bathyal", "Abyssal"),
                List.of(scheme.getTerm(1), scheme.getTerm(2), scheme.getTerm(3), scheme.getTerm(4)));
        // The sample at 100 used "10 Abyssal", which is term 4.
        assertTrue(well.getSamples().get(0).getSmpdtls().get(0).toString().contains(" env Abyssal/Abyssal"));
    }

    @Test
    void zeroCountOrBadBracketOnEqualsStopsImport() throws Exception {
        // System.err is captured to read the reader's messages and restored in finally so later
        // tests print normally.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            // a '-' line with bad bracketing is skipped; the zero count after it stops the import
            assertThrows(HeadlessException.class, () -> read("BUGWARE", "PALEONTOLOGIST: JQS", "@@@@", "@100",
                    "-Globigerina bulloides                     7",
                    "-Orbulina universa                         [0]", ".", "@200", ".", "@@@@"));
            assertTrue(out.toString().contains("Counts for taxon: Orbulina universa are zero"), out.toString());
            // The sample at 100 was kept before the stop; the one at 200 was never read.
            assertEquals(1, ws.getWellIterator().next().getSamples().size());
            out.reset();
            // A "=" line without bracketing also stops the import, with the bracketing message.
            assertThrows(HeadlessException.class, () -> read("BUGWARE", "PALEONTOLOGIST: JQS", "@@@@", "@100",
                    "=Globigerina bulloides                     7", ".", "@@@@"));
            assertTrue(out.toString().contains("Check abundance bracketing"), out.toString());
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void fileNotStartingWithBugwareIsRefused() throws Exception {
        // A first line other than BUGWARE stops the import before any well is loaded.
        assertThrows(HeadlessException.class, () -> read("NOT A BUGWARE FILE", "@@@@", "@100", ".", "@@@@"));
        assertEquals(0, ws.getnLoadedWells());
    }

    @Test
    void fileWithoutPaleontologistIsRead() throws Exception {
        // The PALEONTOLOGIST line may be absent and the taxa are still read.
        Well well = read("BUGWARE", "@@@@", "@100", "-Globigerina bulloides                     [7]", ".", "@@@@");
        assertEquals(List.of("Globigerina bulloides 7 INSITU"), occs(well.getSamples().get(0)));
    }

    @Test
    void taxonLineWithoutAbundanceFieldIsSkipped() throws Exception {
        // The taxon line with no bracketed count is dropped and the next line is read as usual.
        Well well = read("BUGWARE", "PALEONTOLOGIST: JQS", "@@@@", "@100", "-Globigerina bulloides",
                "-Orbulina universa                         [3]", ".", "@@@@");
        assertEquals(List.of("Orbulina universa 3 INSITU"), occs(well.getSamples().get(0)));
    }

    @Test
    void fileNameWithoutDotIsTheWellName() throws Exception {
        // With no AREA, BLOCK or WELL NUMBER lines and no dot in the file name, the whole file
        // name is the well name.
        Path file = Files.write(dir.resolve("GC65-1"),
                List.of("BUGWARE", "PALEONTOLOGIST: JQS", "@@@@", "@100", ".", "@@@@"));
        new BugWareReader(ws, file.toString(), new HashSet<>(), 'F', 'F', false, false,
                EventType.values()[0], false, false, false);
        assertEquals("GC65-1", ws.getWellIterator().next().getWellName());
    }
}
