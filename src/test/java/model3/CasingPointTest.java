/*
 * Checks CasingPoint against the casing table of a test database. It covers storing a point, its
 * status against an already stored Casing, deletion, copying into a workspace and an XML round
 * trip.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import util.status.SbugsStatus;

class CasingPointTest {

    /**
     * Dumps each casing row, in depth order, as well, depth, diameter and creator user id, each
     * ended by a semicolon, so a whole table compares as one string.
     */
    static String rows(SBdb db) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Statement s = db.getDatabase().createStatement();
                ResultSet rs = s.executeQuery("SELECT well_id, depth, diam, creator FROM casing ORDER BY depth")) {
            while (rs.next()) {
                b.append(rs.getInt(1)).append(' ').append(rs.getDouble(2)).append(' ').append(rs.getString(3))
                        .append(' ').append(rs.getInt(4)).append(';');
            }
        }
        return b.toString();
    }

    @Test
    void storeStatusDelete() throws Exception {
        SBdb db = TestDb.open();
        int usr = db.getUser().getUsrID();
        CasingPoint stored = new CasingPoint(db, 1, 1000.0, "9-5/8in");
        // The diameter given as 9-5/8in is stored as 9 5/8, and the creator is the database's
        // current user.
        assertEquals("1 1000.0 9 5/8 " + usr + ";", rows(db));
        Casing old = new Casing();
        old.add(stored);
        CasingPoint ws = new CasingPoint(1000.004, "9 5/8");
        // A depth 0.004 away with the same diameter still matches the stored point, so the status
        // is STORED.
        ws.updateStatus(old);
        assertEquals(SbugsStatus.STORED, ws.getStatus());
        ws.delete(db, 1);
        assertEquals("", rows(db));
        TestDb.close(db);
    }

    @Test
    void statusRulesCopyAndXml() throws Exception {
        SBdb db = TestDb.open();
        Casing old = new Casing();
        old.add(new CasingPoint(db, 1, 1000.0, "9 5/8"));
        // The same depth with a different diameter gives CONFLICT; a depth with no stored point
        // gives NOTSTORED.
        CasingPoint other = new CasingPoint(1000.0, "13 3/8");
        other.updateStatus(old);
        assertEquals(SbugsStatus.CONFLICT, other.getStatus());
        CasingPoint none = new CasingPoint(1500.0, "9 5/8");
        none.updateStatus(old);
        assertEquals(SbugsStatus.NOTSTORED, none.getStatus());

        // Copying stores the point for well 2 and leaves the source pointing at the copy through
        // link.
        CasingPoint copy = new CasingPoint(db, new SBdb(db), 2, none);
        assertSame(copy, none.link);
        assertTrue(rows(db).contains("2 1500.0 9 5/8"));

        StringWriter sw = new StringWriter();
        try (BufferedWriter out = new BufferedWriter(sw)) {
            copy.writeXML(out, 2, 'M');
        }
        CasingPoint back = new CasingPoint(db, new SAXBuilder().build(new StringReader(sw.toString())).getRootElement());
        assertEquals(1500.0, back.getDepth(), 1e-9);
        // Read back from XML, the diameter prints with the in suffix.
        assertEquals("9 5/8in", back.toString());
        TestDb.close(db);
    }
}
