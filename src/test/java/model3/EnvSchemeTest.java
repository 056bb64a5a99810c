/*
 * Exercises environment schemes against H2 test databases. It covers storing and reloading terms,
 * colours and comments, counting where terms are used, and updates that carry records in igd_env
 * and smpdtl to their terms' new numbers. It also covers write permissions and reassigning records
 * to a linked scheme. Helpers build schemes term by term, run single committed SQL statements and
 * flatten query results to strings. url gives each test that opens a second connection its own
 * named in-memory database.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import util.SBException;
import util.SBPermissionException;

class EnvSchemeTest {

    /**
     * Counter that keeps each in-memory database name unique within the run.
     */
    private static final AtomicInteger N = new AtomicInteger();

    private static String url() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so a
        // second TestDb.open on the same url sees the stored rows.
        return "jdbc:h2:mem:envsch" + N.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    }

    private static EnvScheme scheme(SBdb db, int id, String name, String... terms) throws Exception {
        EnvScheme s = new EnvScheme(db, id, name);
        for (String t : terms) {
            // setTerm takes a 0-based row, so the row just appended is getNClasses() - 1.
            s.addRow();
            s.setTerm(s.getNClasses() - 1, t);
        }
        return s;
    }

    private static void sql(SBdb db, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.getDatabase().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
        // Commits so that the rows inserted here are visible to other connections and to later
        // reads.
        db.commit();
    }

    private static String row(SBdb db, String sql) throws SQLException {
        try (ResultSet rs = db.getDatabase().createStatement().executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // All values of all rows join into one comma-separated string, so "2,3" may be
                    // one row of two columns or two rows of one column.
                    sb.append(sb.isEmpty() ? "" : ",").append(rs.getString(i));
                }
            }
            return sb.toString();
        }
    }

    private static EnvScheme find(SBdb db, int id) {
        // Fails the test through orElseThrow when no scheme has that id.
        return db.getEnvSchemes().stream().filter(s -> s.getID() == id).findFirst().orElseThrow();
    }

    @Test
    void storeReloadAndUpdateRenumbersRecords() throws Exception {
        String url = url();
        SBdb db = TestDb.open(url);
        EnvScheme s = scheme(db, 0, "Marine", "Coastal", "Slope", "Basin");
        // Inserting at row 1 gives Coastal, Shelf, Slope, Basin. setColour and setComment use the
        // same 0-based rows, but the getters after reload take 1-based term numbers. So row 2,
        // Slope, reads back as colour 3, and the trimmed comment appears in brackets after term 2.
        s.insertRow(1);
        s.setTerm(1, "Shelf");
        s.setColour(2, Color.RED);
        s.setComment(1, " inner ");
        db.addEnvScheme(s);
        int id = s.getID();
        sql(db, "INSERT INTO wells (well_id, well_name, well_code) VALUES (1, 'Alpha', 'A1')");
        sql(db, "INSERT INTO igd_env (well_id, envsch_id, up, ud) VALUES (1, ?, 3, 4)", id);
        sql(db, "INSERT INTO analy_hdr (well_id, analy_id, envsch_id) VALUES (1, 1, ?)", id);
        sql(db, "INSERT INTO smpdtl (well_id, samp_id, analy_id, proximal, distal) VALUES (1, 1, 1, 4, 3)");

        SBdb db2 = TestDb.open(url);
        EnvScheme r = find(db2, id);
        assertEquals("Marine", r.getName());
        assertEquals("Coastal|Shelf (inner)|Slope|Basin", String.join("|", r.getTerm(1, true), r.getTerm(2, true),
                r.getTerm(3, true), r.getTerm(4, true)));
        assertEquals(Color.RED, r.getColour(3));
        // Term 3, Slope, is used twice: by the igd_env up value and by the smpdtl distal value.
        // Term 4 lists one occurrence for each source.
        r.setDBOccs();
        assertEquals(2, r.getNoccs(3));
        assertEquals(List.of("Alpha (A1) ", "Alpha (A1) - Sample analyses"), r.getOccs(4));

        EnvScheme rhs = scheme(db, 0, "Marine renamed", "Shelf", "Slope", "Basin");
        rhs.setColour(1, Color.BLUE);
        // The unused Coastal is dropped, so Slope moves from 3 to 2 and Basin from 4 to 3 in both
        // igd_env and smpdtl, and three members remain.
        r.update(rhs);
        assertEquals("2,3,3", row(db, "SELECT up, ud FROM igd_env") + "," + row(db, "SELECT COUNT(*) FROM envschmbr"));
        assertEquals("3,2", row(db, "SELECT proximal, distal FROM smpdtl"));
        // After refresh, the scheme object that the first connection stored shows the new name,
        // terms and colour.
        db.refresh();
        assertEquals("Marine renamed", s.getName());
        assertEquals("Shelf", s.getTerm(1));
        assertEquals(Color.BLUE, s.getColour(2));
    }

    @Test
    void usedTermCannotBeDropped() throws Exception {
        SBdb db = TestDb.open();
        EnvScheme s = scheme(db, 0, "S", "A", "B", "C");
        db.addEnvScheme(s);
        sql(db, "INSERT INTO igd_env (well_id, envsch_id, lp) VALUES (1, ?, 2)", s.getID());
        // Dropping B is refused because the igd_env lp value 2 uses it.
        assertThrows(SBException.class, () -> s.update(scheme(db, 0, "S", "A", "C")));
        sql(db, "DELETE FROM igd_env");
        sql(db, "INSERT INTO analy_hdr (well_id, analy_id, envsch_id) VALUES (1, 1, ?)", s.getID());
        sql(db, "INSERT INTO smpdtl (well_id, samp_id, analy_id, distal) VALUES (1, 1, 1, 3)");
        // Dropping C, used only by the smpdtl distal value 3, is refused too, and the stored
        // members stay at three.
        assertThrows(SBException.class, () -> s.update(scheme(db, 0, "S", "A", "B")));
        assertEquals("3", row(db, "SELECT COUNT(*) FROM envschmbr"));
    }

    @Test
    void writeRefusedWithoutAclRow() throws Exception {
        String url = url();
        SBdb db = TestDb.open(url);
        EnvScheme s = scheme(db, 0, "Locked", "A", "B");
        db.addEnvScheme(s);
        // Setting acm makes a fresh connection refuse both update and delete, until an env_sch_acl
        // row grants write to the user.
        sql(db, "UPDATE env_sch SET acm = 1");
        SBdb db2 = TestDb.open(url);
        EnvScheme r = find(db2, s.getID());
        assertThrows(SBPermissionException.class, () -> r.update(scheme(db2, 0, "Locked", "A")));
        assertThrows(SBPermissionException.class, () -> db2.deleteEnvScheme(r));
        sql(db, "INSERT INTO env_sch_acl (envsch_id, usr_id, can_write) VALUES (?, ?, 'Y')", s.getID(),
                db.getUser().getUsrID());
        // The granted delete removes the scheme, its members and its ACL row.
        db2.deleteEnvScheme(r);
        assertEquals("0,0,0", row(db, "SELECT (SELECT COUNT(*) FROM env_sch), (SELECT COUNT(*) FROM envschmbr),"
                + " (SELECT COUNT(*) FROM env_sch_acl)"));
    }

    @Test
    void reassignKeepsUnlinkedTermNumber() throws Exception {
        SBdb db = TestDb.open();
        EnvScheme old = scheme(db, 0, "Old", "Shelf", "Slope", "Reef");
        EnvScheme std = scheme(db, 0, "Std", "Basin", "Slope", "Shelf");
        db.addEnvScheme(old);
        db.addEnvScheme(std);
        int o = old.getID(), n = std.getID();
        sql(db, "INSERT INTO igd_env (well_id, envsch_id, up, ud, lp) VALUES (1, ?, 1, 2, 3)", o);
        sql(db, "INSERT INTO analy_hdr (well_id, analy_id, envsch_id) VALUES (1, 1, ?)", o);
        sql(db, "INSERT INTO smpdtl (well_id, samp_id, analy_id, proximal, distal) VALUES (1, 1, 1, 1, 3)");
        sql(db, "INSERT INTO chtpanl (panel_id, envsch_id) VALUES (1, ?)", o);
        // Reef has no term in Std, so the link leaves the scheme PARTSTORED and getLinkTerm(3) is
        // null, while term 1, Shelf, maps to Std's Shelf.
        old.setLink(std);
        assertEquals(EnvScheme.PARTSTORED, old.getStatus());
        assertEquals("Shelf", old.getLinkTerm(1));
        assertNull(old.getLinkTerm(3));
        // Shelf moves from 1 to Std's 3 and Slope stays at 2, while the unlinked Reef keeps its
        // number 3. The igd_env, analy_hdr and chtpanl rows move to the Std id.
        assertEquals(1, old.reassignFromLink());
        db.commit();
        assertEquals(n + ",3,2,3", row(db, "SELECT envsch_id, up, ud, lp FROM igd_env"));
        assertEquals("3,3", row(db, "SELECT proximal, distal FROM smpdtl"));
        assertEquals(n + "," + n, row(db, "SELECT envsch_id FROM analy_hdr") + "," + row(db, "SELECT envsch_id FROM chtpanl"));
    }

    @Test
    void thirtyTermsGrowAndReload() throws Exception {
        String url = url();
        SBdb db = TestDb.open(url);
        String[] terms = new String[29];
        java.util.Arrays.setAll(terms, i -> "T" + (i + 1));
        EnvScheme s = scheme(db, 0, "Big", terms);
        db.addEnvScheme(s);
        // The qual value 29 points at the last of the 29 terms.
        sql(db, "INSERT INTO igd_env (well_id, envsch_id, up, ud, qual) VALUES (1, ?, 1, 2, 29)", s.getID());
        EnvScheme rhs = scheme(db, 0, "Big", terms);
        rhs.insertRow(0);
        rhs.setTerm(0, "New");
        // Inserting New made 30 terms, and addRow then throws, so 30 is the most a scheme holds
        // here.
        assertThrows(SBException.class, rhs::addRow);
        s.update(rhs);
        // Every term moved down one place, so 1, 2, 29 become 2, 3, 30, and the reloaded term 30
        // is T29.
        assertEquals("2,3,30", row(db, "SELECT up, ud, qual FROM igd_env"));
        EnvScheme r = find(TestDb.open(url), s.getID());
        assertEquals(30, r.getNClasses());
        assertEquals("T29", r.getTerm(30));
    }

    @Test
    void growDropsUnusedTermAndMovesUsedOnes() throws Exception {
        SBdb db = TestDb.open();
        EnvScheme s = scheme(db, 0, "River", "Channel", "Floodplain", "Delta");
        db.addEnvScheme(s);
        sql(db, "INSERT INTO igd_env (well_id, envsch_id, up, ud) VALUES (1, ?, 1, 3)", s.getID());
        sql(db, "INSERT INTO analy_hdr (well_id, analy_id, envsch_id) VALUES (1, 1, ?)", s.getID());
        sql(db, "INSERT INTO smpdtl (well_id, samp_id, analy_id, proximal, distal) VALUES (1, 1, 1, 3, 1)");
        // Channel moves from 1 to 3 and Delta from 3 to 4. The unused Floodplain is dropped and
        // Levee and Shelf are added, which leaves four members.
        s.update(scheme(db, 0, "River", "Levee", "Shelf", "Channel", "Delta"));
        assertEquals("3,4", row(db, "SELECT up, ud FROM igd_env"));
        assertEquals("4,3", row(db, "SELECT proximal, distal FROM smpdtl"));
        assertEquals("4", row(db, "SELECT COUNT(*) FROM envschmbr"));
    }

    @Test
    void updateSwappingUsedTermsMovesEachRecordOnce() throws Exception {
        SBdb db = TestDb.open();
        EnvScheme s = scheme(db, 0, "S", "A", "B", "C", "D");
        db.addEnvScheme(s);
        sql(db, "INSERT INTO igd_env (well_id, envsch_id, up, ud) VALUES (1, ?, 1, 2)", s.getID());
        // Swapping A and B moves up from 1 to 2 and ud from 2 to 1, with neither record moved
        // twice. The second update swaps them back and replaces the unused D with E.
        s.update(scheme(db, 0, "S", "B", "A", "C"));
        assertEquals("2,1", row(db, "SELECT up, ud FROM igd_env"));
        s.update(scheme(db, 0, "S", "A", "B", "C", "E"));
        assertEquals("1,2", row(db, "SELECT up, ud FROM igd_env"));
    }

    /**
     * Scheme 7 (Reef, Basin, Shelf), linked to a stored Std (Shelf, Slope, Basin), updated from its link with
     * unmatched comments over a workspace well with samples at 100, 110, ... 140 m; each zone is {top sample,
     * base sample, up, ud}, in list order.
     */
    private static WellInterp updateFromLink(int[]... zones) throws Exception {
        SBdb db = TestDb.open();
        EnvScheme std = scheme(db, 0, "Std", "Shelf", "Slope", "Basin");
        db.addEnvScheme(std);
        // The second SBdb built on db is the workspace that holds scheme 7, the well and its
        // samples.
        SBdb ws = new SBdb(db);
        EnvScheme mine = scheme(ws, 7, "Mine", "Reef", "Basin", "Shelf");
        mine.setLink(std);
        Well well = ws.addWellToWorkspace(0, "W");
        Sample[] s = new Sample[5];
        for (int i = 0; i < 5; i++) {
            s[i] = well.addSample(new Sample.Builder().topDepth(100 + 10 * i), 0, null);
        }
        WellInterp wi = well.getAddInterp(ws.getInterp(0));
        for (int[] z : zones) {
            // Each zone is stored under scheme id 7, with zeros for the last three arguments.
            wi.getEnvs().add(new IGDIntervalEnv(7, s[z[0]], s[z[1]], z[2], z[3], 0, 0, 0));
        }
        // Fails the test unless the update reports success.
        assertTrue(mine.updateSchemeFromLink(EnvScheme.UNMATCHED_COMMENTS));
        return wi;
    }

    @Test
    void updateSchemeFromLinkInWorkspace() throws Exception {
        WellInterp wi = updateFromLink(new int[] {0, 1, 1, 0}, new int[] {1, 2, 1, 0}, new int[] {2, 3, 2, 3},
                new int[] {3, 4, 1, 0});
        // Basin, 2 in Mine, becomes Std 3, and Shelf, 3 in Mine, becomes Std 1. The Reef zones
        // have no Std term, so they leave the zone list and become comments. The touching 100-110
        // and 110-120 zones join into one comment.
        assertEquals(1, wi.getEnvs().size());
        assertEquals("3,1", wi.getEnvs().get(0).getUp() + "," + wi.getEnvs().get(0).getUd());
        assertEquals(List.of("Comments 100.00-120.00 m (TST): Reef", "Comments 130.00-140.00 m (TST): Reef"),
                wi.getIntcoms(5).stream().map(Object::toString).toList());
    }

    @Test
    void updateSchemeFromLinkWithZonesOutOfDepthOrder() throws Exception {
        // the Reef zones at 120-130 m then 100-110 m merge into one comment that ends above its top
        WellInterp wi = updateFromLink(new int[] {2, 3, 1, 0}, new int[] {0, 1, 1, 0}, new int[] {1, 2, 3, 0});
        assertEquals(1, wi.getEnvs().size());
        // Shelf, 3 in Mine, becomes Std 1.
        assertEquals("1,0", wi.getEnvs().get(0).getUp() + "," + wi.getEnvs().get(0).getUd());
        assertEquals(List.of("Comments 120.00-110.00 m (TST): Reef"), wi.getIntcoms(5).stream().map(Object::toString).toList());
    }
}
