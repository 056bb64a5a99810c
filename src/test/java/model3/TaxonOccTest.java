/*
 * Tests TaxonOcc.Builder.parseOcc on count strings: what each one builds, which give nothing, and
 * which are recorded as rejects.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class TaxonOccTest {

    @Test
    void parseOccCases() {
        SBdb ws = null; // parseOcc only hands it on to the occurrence
        Taxon t = new Taxon(1, 1, "G. bulloides");
        HashSet<String> rejects = new HashSet<>();
        // A ? before or after a count marks it uncertain, and a lone ? counts 1. Letters become an
        // upper-case code with count 0, and surrounding spaces are ignored.
        String[][] cases = {
            {"12", "G. bulloides 12 INSITU"},
            {" 3? ", "G. bulloides 3? INSITU"},
            {"?4", "G. bulloides 4? INSITU"},
            {"?", "G. bulloides 1? INSITU"},
            {"r", "G. bulloides 0 INSITU R"},
            {"Ab?", "G. bulloides 0? INSITU AB"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], TaxonOcc.Builder.parseOcc(ws, t, c[0], rejects).build().toString(), c[0]);
        }
        assertTrue(rejects.isEmpty());
        assertNull(TaxonOcc.Builder.parseOcc(ws, t, "0", rejects)); // nothing, but not rejected
        assertTrue(rejects.isEmpty());
        // Each malformed string gives null and is added to rejects, unlike 0.
        for (String bad : new String[] {"7#", "1.5", "-2", "x1", "??"}) {
            assertNull(TaxonOcc.Builder.parseOcc(ws, t, bad, rejects), bad);
        }
        assertEquals(Set.of("7#", "1.5", "-2", "x1", "??"), rejects);
    }
}
