/*
 * Checks LithInterval storage in the sbilith table, overlap and null checks on interval lists,
 * status against stored intervals, builder argument checks and XML round trips.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import util.SBException;
import util.status.SbugsStatus;

class LithIntervalTest {

    @Test
    void storeFromWorkspaceCheckDelete() throws Exception {
        SBdb db = TestDb.open();
        SBdb ws = new SBdb(db);
        Lithdesc ld = db.getLithdesc();
        LithInterval shale = new LithInterval(ws, 100, 150, ld.getLithology(1055));
        // An edit is allowed before storing; the stored copy throws on the same call.
        shale.setBaseDepth(200); // a workspace interval may be edited
        // The copy is made from the edited interval, so it keeps the base of 200.
        LithInterval stored = new LithInterval(db, 5, shale);
        stored.store(5);
        assertEquals(1, TestDb.count(db, "sbilith"));
        assertThrows(SBException.class, () -> stored.setBaseDepth(300));

        LithInterval sand = new LithInterval(ws, 150, 250, ld.getLithology(1064));
        // Shale, now 100-200, overlaps Sandstone from 150. The message names the first interval's
        // depths and the second interval's lithology.
        SBException e = assertThrows(SBException.class, () -> LithBase.check(List.of(shale, sand), 'M'));
        assertEquals("100.0-200.0 overlaps Sandstone", e.getMessage());

        stored.delete(5, null);
        assertEquals(0, TestDb.count(db, "sbilith"));
        TestDb.close(db);
    }

    @Test
    void checkAndStatusRules() throws Exception {
        SBdb db = TestDb.open();
        Lithdesc ld = db.getLithdesc();
        LithInterval top = new LithInterval(db, 100, 200, ld.getLithology(1055));
        LithInterval touching = new LithInterval(db, 200, 300, ld.getLithology(1064));
        // Intervals that only touch at 200 pass the check.
        LithBase.check(List.of(top, touching), 'M');
        SBException e = assertThrows(SBException.class,
                () -> LithBase.check(List.of(top, touching, new LithInterval(db, 400, 500, null)), 'M'));
        assertEquals("Lithology at depth : 400.0 is null", e.getMessage());

        List<LithBase> old = List.of(top);
        // Against a stored 100-200 interval, matching depths and lithology give STORED. A
        // different lithology or any overlap, even a zero-thickness one at 150, gives CONFLICT.
        // Touching at 200 gives NOTSTORED.
        Object[][] cases = { { 100.0, 200.0, 1055, SbugsStatus.STORED }, { 100.0, 200.0, 1064, SbugsStatus.CONFLICT },
                { 150.0, 150.0, 1055, SbugsStatus.CONFLICT }, { 150.0, 250.0, 1055, SbugsStatus.CONFLICT },
                { 50.0, 150.0, 1055, SbugsStatus.CONFLICT }, { 200.0, 300.0, 1055, SbugsStatus.NOTSTORED },
                { 100.0, 150.0, 1055, SbugsStatus.CONFLICT }, { 150.0, 200.0, 1055, SbugsStatus.CONFLICT } };
        for (Object[] c : cases) {
            LithInterval i = new LithInterval(db, (Double) c[0], (Double) c[1], ld.getLithology((Integer) c[2]));
            i.updateStatus(old, true);
            assertEquals(c[3], i.getStatus(), c[0] + "-" + c[1] + " " + c[2]);
        }
        // A builder given 200 before 100 is refused.
        assertThrows(IllegalArgumentException.class, () -> new LithInterval.Builder(db, 200, ld.getLithology(1055), 100));
        assertThrows(SBException.class, () -> LithInterval.deleteAll(db, 0));

        StringWriter sw = new StringWriter();
        try (BufferedWriter out = new BufferedWriter(sw)) {
            top.writeXML(out, 0, 'M');
        }
        LithInterval back = new LithInterval(db, new SAXBuilder().build(new StringReader(sw.toString())).getRootElement());
        // The XML round trip keeps the sort entry and the lithology name.
        assertEquals(top.getSortEntry(), back.getSortEntry());
        assertEquals("Shale", back.toString());
        sw = new StringWriter();
        try (BufferedWriter out = new BufferedWriter(sw)) {
            // The & and the angle brackets read back unchanged, so writeXML produces text the
            // parser accepts.
            new LithInterval(db, 1, 2, new Lithology(1, "Sand & <silt>")).writeXML(out, 0, 'M');
        }
        assertEquals("Sand & <silt>", new SAXBuilder().build(new StringReader(sw.toString())).getRootElement().getChildText("Lithology"));
        TestDb.close(db);
    }
}
