/*
 * Models a palaeoenvironment scheme: an ordered list of named terms, each with a colour, an
 * optional comment, a cached occurrence count and a mapping into a linked scheme. Other records
 * refer to a term by its 1-based position. Those numbers sit in the up/ud/lp/ld/qual columns of
 * IGD_ENV and the proximal/distal columns of SMPDTL, where SMPDTL rows are tied to a scheme
 * through ANALY_HDR. A scheme can be built from database rows, XML, a DEX section or a copy. Once
 * stored on a connected database it can be changed only through update, which renumbers
 * referencing records, rewrites the ENVSCHMBR member rows and commits. A workspace copy can be
 * linked to a database scheme by term name, and updateSchemeFromLink and reassignFromLink move
 * zones or stored records onto the linked scheme's numbering.
 */
package model3;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.ColourUtils;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.SbugsStatus;

@SuppressWarnings({"rawtypes","unchecked"})
public class EnvScheme extends SBRestrictable implements SbugsStatus, Comparable, SbugsLink {

    // getTerm returns this for term numbers outside 1..size, and getTermIndex maps it back to 0,
    // so it round-trips as "no term" through combo boxes and link lookups.
    private static final String NOTERMTEXT = "<no term>";

    // One term of the scheme; its position in classes gives its term number. nOccs is filled by
    // setDBOccs, and linkTerm holds the 1-based index of the matching term in link, or 0 when
    // there is no match.
    private static class EnvTerm {

        String name;
        String comment;
        Color colour = ColourUtils.DEFAULT_COLOUR;
        int nOccs;
        int linkTerm;

        /**
         * A null name becomes an empty string, so the name comparisons in match, getTermIndex and
         * hasTerm never dereference null.
         */
        EnvTerm(String name) {
            if (name == null) {
                name = "";
            }
            this.name = name;
        }
    }
    // Column names that hold term numbers: the five interval fields are in IGD_ENV and the two
    // analysis fields are in SMPDTL. Occurrence counting, renumbering and reassignment all loop
    // over these arrays, so a new term-number column must be added here.
    private static final String[] intervalFields = {"up", "ud", "lp", "ld", "qual"};
    private static final String[] analysisFields = {"proximal", "distal"};
    // Caps the term count. insertRow refuses to add a term beyond it, the database constructor
    // rejects any term_no outside 1..MAXCLASSES, and update uses number + MAXCLASSES as a parking
    // value that no real term number can equal.
    private static final int MAXCLASSES = 30;
    // Options for updateSchemeFromLink and addComment. 0 writes no comments. 1 comments zones
    // whose linked term string is blank. 2 also comments zones whose linked terms differ, ignoring
    // case, from their own terms.
    public static final int NOCOMMENTS = 0;
    public static final int UNMATCHED_COMMENTS = 1;
    public static final int UNMATCHED_INEXACT_COMMENTS = 2;
    private final SBdb sbdb;
    private int ID;
    private String name;
    // Scheme this one maps onto; it is set by setLink, or directly by createCopy when a database
    // scheme is copied into a workspace.
    EnvScheme link = null;
    private final LinkedList<EnvTerm> classes = new LinkedList<>();
    private Audit audit = new Audit();
    // Set by setLink: STORED when every term found a match in the link, PARTSTORED when some did
    // not, and NOTSTORED when the link is cleared.
    Color status = UNKNOWN;

    // Starts with no terms and acm 0; the strings name the table and key column passed to
    // SBRestrictable.
    public EnvScheme(SBdb sbdb, int ID, String name) {
        super("ENV_SCH", "ENVSCH_ID", false);
        this.sbdb = sbdb;
        this.ID = ID;
        this.name = name;
        setAcm(0);
    }

    // Copies each term's name, colour and comment, plus the ACM value; nOccs and linkTerm are not
    // copied. The audit handling depends on which side is connected. A workspace scheme copied
    // into a connected database gets a converted audit and keeps ID 0. A connected scheme copied
    // into a workspace keeps its ID and points link at the original; link is assigned directly
    // rather than through setLink, so its terms' linkTerm values stay 0. Two distinct databases
    // that are both connected or both disconnected are refused.
    public static EnvScheme createCopy(EnvScheme rhs, SBdb sbdb) throws SQLException, SBException {
        EnvScheme scheme = new EnvScheme(sbdb, 0, rhs.name);
        for (EnvTerm t : rhs.classes) {
            EnvTerm et = new EnvTerm(t.name);
            et.colour = t.colour;
            et.comment = t.comment;
            scheme.classes.add(et);
        }
        scheme.setAcm(rhs.getAcm());
        if (sbdb != rhs.sbdb) {
            if (sbdb.isConnected() && !rhs.sbdb.isConnected()) {
                scheme.audit = new Audit(sbdb, rhs.sbdb, rhs.audit);
            } else if (!sbdb.isConnected() && rhs.sbdb.isConnected()) {
                scheme.audit = new Audit(rhs.audit);
                scheme.audit.fillWorkspace(rhs.sbdb, sbdb);
                scheme.link = rhs;
                scheme.ID = rhs.ID;
            } else {
                throw new IllegalStateException("Illegal Env Scheme copy");
            }
        } else {
            // With the same database the copy gets a separate Audit and ID 0, so it is treated as
            // a new, unstored scheme.
            scheme.audit = new Audit(rhs.audit);
        }
        return scheme;
    }

    // Reads SchemeName, SchemeID and Audit, then turns every Member descendant that has a Term
    // child into a term and skips the members that lack one. Comments are neither read here nor
    // written by writeXML. A non-numeric SchemeID makes Integer.parseInt throw
    // NumberFormatException.
    EnvScheme(SBdb ws, Element xml) throws ParseException, SQLException, SBException {
        super("ENV_SCH", "ENVSCH_ID", false);
        String text;
        Element child;
        sbdb = ws;
        if ((text = xml.getChildText("SchemeName")) != null) {
            this.name = text;
        }
        if ((text = xml.getChildTextNormalize("SchemeID")) != null) {
            this.ID = Integer.parseInt(text);
        }
        if ((child = xml.getChild("Audit")) != null) {
            this.audit = new Audit(ws, child);
        } else {
            // With no Audit element the scheme keeps the default Audit created at the field
            // declaration.
            System.out.println("Warning: no audit info for Scheme: " + this);
        }
        Iterator<Element> it = xml.getDescendants(new ElementFilter("Member"));
        while (it.hasNext()) {
            Element memberEl = it.next();
            EnvTerm term = null;
            if ((text = memberEl.getChildTextNormalize("Term")) != null) {
                term = new EnvTerm(text);
            }
            if (term == null) {
                continue;
            }
            if ((child = memberEl.getChild("Colour")) != null) {
                term.colour = SB.parseColour(child);
            }
            this.classes.add(term);
        }
        this.setAcm(0);
    }

    // These accessors take the 1-based term number; 0, or any number above the size, makes
    // LinkedList.get throw IndexOutOfBoundsException.
    public Color getColour(int indexNumber) {
        return classes.get(indexNumber - 1).colour;
    }

    public String getComment(int indexNumber) {
        return classes.get(indexNumber - 1).comment;
    }

    public int getNoccs(int indexNumber) {
        return classes.get(indexNumber - 1).nOccs;
    }

    public void setNoccs(int indexNumber, int n) {
        classes.get(indexNumber - 1).nOccs = n;
    }

    // Walks the section's parallel label and value lists, matching labels without regard to case.
    // Each "Column Name" appends a term, and "Colour" sets the colour of the most recently added
    // term; a Colour line that appears before any column is ignored. The name stays "Dex scheme"
    // when no "Scheme name" label is present.
    EnvScheme(DEXFile.DEXsection section, SBdb db) throws SBException, SQLException {
        super("ENV_SCH", "ENVSCH_ID", false);
        sbdb = db;
        name = "Dex scheme";
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i).trim();
            if (label.equalsIgnoreCase("Scheme ID")) {
                ID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Scheme name")) {
                name = value;
            } else if (label.equalsIgnoreCase("Number of columns")) {
                // do nothing - not needed
            } else if (label.equalsIgnoreCase("Column Name")) {
                classes.add(new EnvTerm(value));
            } else if (label.equalsIgnoreCase("Colour") && !classes.isEmpty()) {
                classes.getLast().colour = ColourUtils.getColour(value);
            }
        }
        setAcm(0);
    }

    @Override
    public int compareTo(Object rhs) {
        // Compares this raw name with the other object's toString. For another scheme that has an
        // empty name and a non-zero ID, that side reads "Scheme ID no. n".
        return name.compareTo(rhs.toString());
    }

    public Date getCreated() {
        return audit.created;
    }

    public int getCreator() {
        return audit.creator;
    }

    public Date getModified() {
        return audit.modified;
    }

    public int getModifier() {
        return audit.modifier;
    }

    // True only for the same number of terms with identical names in the same order. The name
    // comparison is case-sensitive, unlike getTermIndex, and colours and comments are ignored.
    public boolean match(EnvScheme rhs) {
        if (classes.size() != rhs.classes.size()) {
            return false;
        }
        for (int i = 0; i < classes.size(); i++) {
            if (!classes.get(i).name.equals(rhs.classes.get(i).name)) {
                return false;
            }
        }
        return true;
    }

    public Color getStatus() {
        return status;
    }

    public String statusString() {
        return name;
    }

    @Override
    public EnvScheme getLink() {
        return link;
    }

    // The getLink* methods take a 1-based term number. They return null (getLinkColour returns
    // white) when there is no link or when the term had no match, which is stored as linkTerm 0.
    public String getLinkTerm(int termIndex) {
        if (link == null) {
            return null;
        }

        if (classes.get(termIndex - 1).linkTerm > 0) {
            return (link.getTerm(classes.get(termIndex - 1).linkTerm));
        } else {
            return null;
        }
    }

    public String getLinkComment(int termIndex) {
        if (link == null) {
            return null;
        }

        if (classes.get(termIndex - 1).linkTerm > 0) {
            return (link.getComment(classes.get(termIndex - 1).linkTerm));
        } else {
            return null;
        }
    }

    public Integer getLinkTermIndex(int termIndex) {
        if (link == null) {
            return null;
        }

        if (classes.get(termIndex - 1).linkTerm > 0) {
            return (classes.get(termIndex - 1).linkTerm);
        } else {
            return null;
        }
    }

    public Color getLinkColour(int termIndex) {
        if (link == null) {
            return Color.WHITE;
        }

        if (classes.get(termIndex - 1).linkTerm > 0) {
            return (link.getColour(classes.get(termIndex - 1).linkTerm));
        } else {
            return Color.WHITE;
        }
    }

    // getTermIndex throws SBException when className is not in the link, and it returns 0 for
    // NOTERMTEXT, which clears the mapping for that term.
    public void setLinkTerm(int termIndex, String className) throws SBException {
        if (link == null) {
            return;
        }
        classes.get(termIndex - 1).linkTerm = link.getTermIndex(className);
    }

    public void setLink(EnvScheme scheme) {

        // Clearing every mapping first keeps indexes from a previous link out of the new mapping,
        // and leaves them all 0 when scheme is null.
        for (EnvTerm t : classes) {
            t.linkTerm = 0;
        }

        link = scheme;
        if (link != null) {
            boolean allMatched = true;

            // Each term is matched by name, ignoring case. For example, terms [Marine, Shelf]
            // against a link [shelf, Deep] give Marine 0 and Shelf 1, and the status becomes
            // PARTSTORED. A scheme with no terms ends up STORED.
            for (EnvTerm t : classes) {
                try {
                    t.linkTerm = link.getTermIndex(t.name);
                } catch (Exception ex) {
                    allMatched = false;
                }
            }

            status = (allMatched ? STORED : PARTSTORED);
        } else {
            status = NOTSTORED;
        }
    }

    @Override
    public String toString() {
        // A stored scheme with an empty name shows as, for example, "Scheme ID no. 7".
        if (name.length() == 0 && ID != 0) {
            return "Scheme ID no. " + ID;
        }
        return name;
    }

    // Reads the ENV_SCH row and then its member rows ordered by term_no. If no scheme row exists,
    // ID stays 0 and there are no terms. term_no is used only for the range check: each row is
    // appended in query order, so a term's number comes from its list position.
    EnvScheme(SBdb sbdb, int schemeID) throws SQLException {
        super("ENV_SCH", "ENVSCH_ID", false);
        this.sbdb = sbdb;

        int i;
        String sql = "SELECT name,acm," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("ENV_SCH")
                + " WHERE envsch_id=" + schemeID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                ID = schemeID;
                name = SB.getDBString(rs, "name");
                setAcm(rs.getInt("acm"));
                audit = new Audit(rs);
                rs.close();
                sql = "SELECT term_no, term, colour, comments FROM " + sbdb.DBTableName("ENVSCHMBR")
                        + " WHERE envsch_id=" + schemeID + " ORDER BY term_no";
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    i = rs.getInt("term_no") - 1;
                    // i is zero-based here, so term_no 31 gives i = 30 and is rejected, and
                    // term_no 0 gives -1.
                    if (i >= MAXCLASSES || i < 0) {
                        throw new IllegalStateException("Incorrect term_no " + i + " found in ENVSCHMBR for scheme ID: " + schemeID + "\nMax no. allowable classes=" + MAXCLASSES);
                    }
                    EnvTerm t = new EnvTerm(SB.getDBString(rs, "term"));
                    t.colour = ColourUtils.getDBColour(rs.getString("colour"));
                    t.comment = rs.getString("comments");
                    classes.add(t);
                }
            }
        }
    }

    /**
     * Loads a scheme from the database.
     *
     * @param scheme - if non-null, reuse it, otherwise create new.
     */
    static EnvScheme load(SBdb sbdb, int schID, EnvScheme scheme) throws SQLException, SBException {
        if (scheme != null && scheme.getID() != schID) {
            throw new IllegalArgumentException("Attempt to refresh env scheme using different ID");
        }

        EnvScheme temp = new EnvScheme(sbdb, schID);
        if (scheme != null) {
            scheme.name = temp.name;
            scheme.audit = new Audit(temp.audit);
            scheme.classes.clear();
            scheme.classes.addAll(temp.classes);
        } else {
            scheme = temp;
        }
        return scheme;
    }

    // insertPoint is a 0-based list position, unlike the 1-based term numbers used by the getters;
    // every term at or after it moves up one number. The new term has an empty name.
    public void insertRow(int insertPoint) throws SBException {
        if (ID > 0 && sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        // Insertion is refused once the list holds MAXCLASSES terms.
        if (classes.size() >= MAXCLASSES) {
            throw new SBException("Maxiumum number of classes (" + MAXCLASSES + ") reached");
        }
        classes.add(insertPoint, new EnvTerm(""));
    }

    public void addRow() throws SBException {
        insertRow(classes.size());
    }

    // setTerm, setColour and setComment take a 0-based row. A row at or above the size raises
    // SBException, and a negative row fails inside LinkedList.get.
    public void setTerm(int row, String term) throws SBException {
        if (ID > 0 && sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        if (row >= classes.size()) {
            throw new SBException("Attempt to update env scheme row: " + row + " outside range: " + classes.size());
        }

        if (term == null) {
            term = "";
        }
        classes.get(row).name = term;
    }

    public void setColour(int row, Color colour) throws SBException, SQLException {
        if (ID > 0 && sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        if (row >= classes.size()) {
            throw new SBException("Attempt to update env scheme row: " + row + " outside range: " + classes.size());
        }

        // A null colour falls back to the default colour, so writeDEX and the database insert
        // always have a colour to write.
        if (colour == null) {
            colour = ColourUtils.DEFAULT_COLOUR;
        }
        classes.get(row).colour = colour;
    }

    public void setComment(int row, String comment) throws SBException, SQLException {
        if (ID > 0 && sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        if (row >= classes.size()) {
            throw new SBException("Attempt to update env scheme row: " + row + " outside range: " + classes.size());
        }

        // comment must be non-null. A blank comment is stored as null, so getTerm adds no empty
        // brackets.
        comment = comment.trim();
        if (comment.isEmpty()) {
            comment = null;
        }
        classes.get(row).comment = comment;
    }

    // Takes a 0-based position and throws IllegalStateException, not SBException, when the scheme
    // is stored and connected.
    public void deleteRow(int deletePoint) {
        if (ID > 0 && sbdb != null && sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to update env scheme");
        }
        classes.remove(deletePoint);
    }

    // Returns true when no other scheme has the same name, ignoring case. Single quotes are
    // doubled to keep the SQL literal intact, and a stored scheme excludes its own row so that its
    // current name counts as unique.
    public boolean checkNameUnique() throws SQLException {
        String sql = "SELECT envsch_id FROM " + sbdb.DBTableName("ENV_SCH")
                + " WHERE ucase(name)='" + name.toUpperCase().replace("'", "''") + "'";
        if (ID != 0) {
            sql += " AND envsch_id <> " + ID;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            return !rs.next();
        }
    }

    // Counts the IGD_ENV rows for the whole scheme from the database, unlike getNoccs(int), which
    // returns the cached per-term count.
    public int getNoccs() throws SQLException {
        String sql = "SELECT count(envsch_id) as nOcc FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE envsch_id=" + ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nDbOccs = 0;
            if (rs.next()) {
                nDbOccs = rs.getInt("nOcc");
            }
            return nDbOccs;
        }
    }

    public int getNAnalyHdrOccs() throws SQLException {
        String sql = "SELECT count(envsch_id) as nOcc FROM " + sbdb.DBTableName("ANALY_HDR") + " WHERE envsch_id=" + ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nDbOccs = 0;
            if (rs.next()) {
                nDbOccs = rs.getInt("nOcc");
            }
            return nDbOccs;
        }
    }

    // Lists the wells that use the scheme: first the interval wells as "name (code) ", then the
    // analysis wells with a " - Sample analyses" suffix. Each part is sorted on its own, so a well
    // can appear in both. An entryNo of 0 or less means any term.
    public List getOccs(int entryNo) throws SQLException {
        String sql = "SELECT DISTINCT w.well_name,w.well_code FROM " + sbdb.DBTableName("IGD_ENV") + " i,"
                + sbdb.DBTableName("WELLS") + " w WHERE i.envsch_id=" + ID + " AND i.well_id=w.well_id";
        if (entryNo > 0) {
            sql += " AND (i.up=" + entryNo + " OR i.ud=" + entryNo + " OR i.lp=" + entryNo + " OR i.ld=" + entryNo + " OR i.qual=" + entryNo + ")";
        }
        sql += " ORDER BY well_name";

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List occs = new ArrayList<>();
            while (rs.next()) {
                occs.add(rs.getString("well_name") + " (" + rs.getString("well_code") + ") ");
            }

            sql = "SELECT DISTINCT w.well_name,w.well_code FROM " + sbdb.DBTableName("SMPDTL") + " s,"
                    + sbdb.DBTableName("WELLS") + " w," + sbdb.DBTableName("ANALY_HDR") + " h WHERE h.envsch_id=" + ID
                    + " AND h.well_id=s.well_id AND h.analy_id=s.analy_id AND h.well_id=w.well_id";
            if (entryNo > 0) {
                sql += " AND (s.proximal=" + entryNo + " OR s.distal=" + entryNo + ")";
            }
            sql += " ORDER BY well_name";

            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                occs.add(rs.getString("well_name") + " (" + rs.getString("well_code") + ") - Sample analyses");
            }
            return occs;
        }
    }

    // Caches each term's use as its IGD_ENV row count plus its SMPDTL sample count, so later
    // getNoccs(int) calls need no database access.
    public void setDBOccs() throws SQLException {
        int nDbOccs;
        for (int entry = 1; entry <= classes.size(); entry++) {
            nDbOccs = getNdbOccs(entry);
            nDbOccs += getNdbAnalyOccs(entry);
            setNoccs(entry, nDbOccs);
        }
    }

    // Builds a count over the five fields joined by OR; substring drops the final "OR " and leaves
    // a trailing space. For entry 3: "... AND (up=3 OR ud=3 OR lp=3 OR ld=3 OR qual=3 )". A row
    // that uses the term in several fields counts once.
    public int getNdbOccs(int entry) throws SQLException {
        int occs = 0;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT count(well_id) as total FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE envsch_id=" + ID + " AND (";
            for (String field : intervalFields) {
                sql += field + "=" + entry + " OR ";
            }
            sql = sql.substring(0, sql.length() - 3);
            sql += ")";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                occs = rs.getInt("total");
            }
        }
        return occs;
    }

    // The scheme filter and the term test sit in the ON clause of the inner join, which restricts
    // the rows just as a WHERE clause would. For entry 2 the condition ends "(s.proximal=2 OR
    // s.distal=2 ))".
    private int getNdbAnalyOccs(int entry) throws SQLException {
        int occs = 0;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT count(*) as total FROM " + sbdb.DBTableName("SMPDTL") + " s  INNER JOIN "
                    + sbdb.DBTableName("ANALY_HDR") + " h  ON (s.WELL_ID=h.WELL_ID AND s.ANALY_ID=h.ANALY_ID AND h.ENVSCH_ID=" + ID + " AND (";
            for (String field : analysisFields) {
                sql += "s." + field + "=" + entry + " OR ";
            }
            sql = sql.substring(0, sql.length() - 3);
            sql += "))";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                occs = rs.getInt("total");
            }
        }
        return occs;
    }

    // Removes only this scheme's IGD_ENV rows, without a permission check; an unstored scheme (ID
    // 0) does nothing.
    void deleteEntries() throws SQLException {
        if (ID != 0) {
            String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE envsch_id=" + ID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
    }

    // Deletes the member rows, the ACL rows and then the scheme row. IGD_ENV and SMPDTL references
    // are left untouched, and, unlike update, this method does not call sbdb.commit.
    void delete() throws SQLException, SBPermissionException {
        if (ID != 0) {
            if (!canWrite(sbdb)) {
                throw new SBPermissionException(getDeniedReason(sbdb, "scheme", true));
            }

            String sql[] = new String[3];
            sql[0] = "DELETE FROM " + sbdb.DBTableName("ENVSCHMBR") + " WHERE envsch_id=" + ID;
            sql[1] = "DELETE FROM " + sbdb.DBTableName("ENV_SCH_ACL") + " WHERE envsch_id=" + ID;
            sql[2] = "DELETE FROM " + sbdb.DBTableName("ENV_SCH") + " WHERE envsch_id=" + ID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                for (String sqlq : sql) {
                    stmt.executeUpdate(sbdb.modQuery(sqlq));
                }
            }
        }
    }

    // rhs holds the edited term list for this stored scheme. Records are renumbered only when the
    // term count changes; with an equal count, each record keeps its number and so takes whichever
    // new term sits at that position. After the database work and commit, this scheme copies rhs's
    // name and terms and the database is refreshed.
    public void update(EnvScheme rhs) throws SQLException, SBPermissionException, SBException {
        if (ID == 0) {
            throw new IllegalArgumentException("Attempt to update unstored EnvScheme");
        }
        if (!canWrite(sbdb)) {
            throw new SBPermissionException(getDeniedReason(sbdb, "scheme", true));
        }

        String sql;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {

        Audit intervalAudit = new Audit();
        //if the number of terms changes, move interval/analysis entries to the matching new term numbers
        if (rhs.getNClasses() != getNClasses()) {
            int[] occs = new int[classes.size()];
            int termIndex = 1;
            int nOccs;
            for (EnvTerm t : classes) {
                nOccs = getNdbOccs(termIndex) + getNdbAnalyOccs(termIndex);
                if (nOccs > 0 && !rhs.hasTerm(t.name)) {
                    throw new SBException("Can't delete a term which is used in intervals or analyses");
                }
                occs[termIndex - 1] = nOccs;
                termIndex++;
            }

            // Moved records are parked at their new number + MAXCLASSES, which no record holds, and
            // set to the new number after every term has moved, so no moved record is moved again.
            if (rhs.getNClasses() < getNClasses()) {
                // rhs.getTermIndex cannot throw here, because only used terms are moved and each
                // of them passed the hasTerm check. Example: old [A,B,C] becomes new [A,C]; A
                // stays at 1, and C's records go from 3 to 32.
                termIndex = 1;
                for (EnvTerm t : classes) {
                    if (occs[termIndex - 1] > 0) {
                        if (rhs.getTermIndex(t.name) == termIndex) {
                            //it stays same
                        } else {
                            //update term in igd_env/smpdtl records
                            int newTermIndex = rhs.getTermIndex(t.name);
                            updateTermRecords(stmt, intervalAudit, termIndex, newTermIndex + MAXCLASSES);
                        }
                    }
                    termIndex++;
                }
            } else {
                //start from the last term of the old scheme and work back
                for (termIndex = this.getNClasses(); termIndex > 0; termIndex--) {
                    EnvTerm t = classes.get(termIndex - 1);
                    if (occs[termIndex - 1] > 0 && rhs.getTermIndex(t.name) != termIndex) {
                        //update term in igd_env/smpdtl records
                        int newTermIndex = rhs.getTermIndex(t.name);
                        updateTermRecords(stmt, intervalAudit, termIndex, newTermIndex + MAXCLASSES);
                    }
                }

            }
            // Unparks each new number, for example 31→1, 32→2, 33→3. The loop covers every new
            // number, so numbers with no parked records issue updates that match no rows.
            for (termIndex = 1; termIndex <= rhs.getNClasses(); termIndex++) {
                updateTermRecords(stmt, intervalAudit, termIndex + MAXCLASSES, termIndex);
            }
        }

        // Member rows are deleted and reinserted from rhs, numbered by list position, so they
        // always run 1..n with no gaps.
        sql = "DELETE FROM " + sbdb.DBTableName("ENVSCHMBR") + " WHERE envsch_id=" + ID;
        stmt.executeUpdate(sbdb.modQuery(sql));

        // The audit is updated on a copy and assigned only after every statement succeeds; if a
        // statement throws, this.audit is unchanged.
        Audit temp = new Audit(this.audit);
        sql = "UPDATE " + sbdb.DBTableName("ENV_SCH") + " SET name=" + SB.DBString(rhs.name.trim()) + "," + temp.sqlUpdate(sbdb, stmt, false) + " WHERE envsch_id=" + ID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        for (String s : rhs.getClassesSQLInsert(ID)) {
            stmt.executeUpdate(sbdb.modQuery(s));
        }
        this.audit = temp;
        }
        sbdb.commit();

        // In-memory state changes only after the commit. The new terms are fresh copies, so their
        // nOccs and linkTerm start at 0.
        this.name = rhs.name.trim();

        classes.clear();
        for (EnvTerm t : rhs.classes) {
            EnvTerm n = new EnvTerm(t.name);
            n.colour = t.colour;
            n.comment = t.comment;
            classes.add(n);
        }
        sbdb.refresh();
    }

    // Moves every interval field and analysis field of this scheme from termIndex to newTermIndex
    // and stamps the audit columns. SQL Server needs the "UPDATE alias ... FROM table AS alias"
    // form; the other databases alias the table directly in the UPDATE.
    private void updateTermRecords(Statement stmt, Audit intervalAudit, int termIndex, int newTermIndex) throws SQLException {
        String sql;
        for (String field : intervalFields) {
            sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET " + field + "=" + newTermIndex + ","
                    + intervalAudit.sqlUpdate(sbdb, stmt, false) + " WHERE " + field + "=" + termIndex + " AND envsch_id=" + ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }

        for (String field : analysisFields) {
            if (sbdb.getDBType() == DBType.MSSQLSERVER) {
                sql = "UPDATE  s SET " + field + "=" + newTermIndex + "," + intervalAudit.sqlUpdate(sbdb, stmt, false)
                        + " FROM " + sbdb.DBTableName("SMPDTL") + " AS s  WHERE EXISTS (SELECT * FROM " + sbdb.DBTableName("ANALY_HDR")
                        + " WHERE well_id=s.well_id AND analy_id=s.analy_id AND envsch_id=" + ID + " AND s." + field + "=" + termIndex + ")";
            } else {
                sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " s SET " + field + "=" + newTermIndex + ","
                        + intervalAudit.sqlUpdate(sbdb, stmt, false) + " WHERE EXISTS (SELECT * FROM " + sbdb.DBTableName("ANALY_HDR")
                        + " WHERE well_id=s.well_id AND analy_id=s.analy_id AND envsch_id=" + ID + " AND s." + field + "=" + termIndex + ")";
            }
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    Date getUpdated() {
        return audit.updated;
    }

    // Only a new scheme (ID 0 or less) on a connected database can be stored. It takes the next ID
    // from the control table, inserts the scheme row and then one row per term. ID is assigned
    // last, so a failed insert leaves the scheme unstored; nothing is committed here.
    void store() throws SQLException, SBException, SBPermissionException {
        if (ID > 0 || !sbdb.isConnected()) {
            throw new IllegalStateException("Illegal attempt to store EnvScheme");
        }

        if (!canWrite(sbdb)) {
            throw new SBPermissionException(getDeniedReason(sbdb, "scheme", true));
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            int tempID = sbdb.nextControl("ENV_SCH", "ENVSCH_ID");

            String sql = "INSERT INTO " + sbdb.DBTableName("ENV_SCH") + " (envsch_id,name," + Audit.sqlFieldString() + " ) VALUES"
                    + " (" + tempID + "," + SB.DBString(name) + "," + audit.sqlInsert(sbdb, stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            for (String s : getClassesSQLInsert(tempID)) {
                stmt.executeUpdate(sbdb.modQuery(s));
            }
            ID = tempID;
        }
    }

    // Builds one INSERT per term, with term_no set to the list position plus one; the second term,
    // for example, is written with term_no 2.
    private String[] getClassesSQLInsert(int schemeID) {
        EnvTerm t;
        String[] sql = new String[classes.size()];
        for (int i = 0; i < classes.size(); i++) {
            t = classes.get(i);
            sql[i] = "INSERT INTO " + sbdb.DBTableName("ENVSCHMBR") + " (envsch_id,term_no,term,colour,comments) VALUES"
                    + " (" + schemeID + "," + (i + 1) + "," + SB.DBString(t.name) + "," + ColourUtils.DBColourString(t.colour, false, true) + "," + SB.DBString(t.comment) + ")";
        }
        return sql;
    }

    // Takes a 1-based term number; 0 or any number above the size gives "<no term>". With comments
    // included, "Shelf" with comment " inner " becomes "Shelf (inner)".
    public String getTerm(int classNumber, boolean includeComments) {
        if (classNumber <= 0 || classNumber > classes.size()) {
            return NOTERMTEXT;
        }

        EnvTerm envTerm = classes.get(classNumber - 1);
        String term = envTerm.name;
        if (includeComments && !StringUtils.isBlank(envTerm.comment)) {
            term += " (" + envTerm.comment.trim() + ")";
        }
        return term;
    }

    public String getTerm(int classNumber) {
        return getTerm(classNumber, false);
    }

    // Matches names ignoring case, and the first match wins when names repeat. NOTERMTEXT is
    // recognised only in its exact case, and an unknown name throws SBException. indexOf finds the
    // matched object itself, since EnvTerm does not override equals.
    public int getTermIndex(String className) throws SBException {
        if (className.equals(NOTERMTEXT)) {
            return 0;
        }
        for (EnvTerm t : classes) {
            if (className.equalsIgnoreCase(t.name)) {
                return classes.indexOf(t) + 1;
            }
        }
        throw new SBException("Cannot find palaeoenvironment term '" + className + "' in scheme: " + name);
    }

    // Same case-insensitive match as getTermIndex, but it returns false instead of throwing and
    // gives NOTERMTEXT no special meaning.
    private boolean hasTerm(String className) throws SBException {
        for (EnvTerm t : classes) {
            if (className.equalsIgnoreCase(t.name)) {
                return true;
            }
        }
        return false;
    }

    // Adds only IDs missing from the map and leaves existing entries as they are; each new scheme
    // runs its own queries through the database constructor.
    static void loadAll(SBdb sbdb, HashMap<Integer, EnvScheme> envSchemes) throws SQLException {
        String sql = "SELECT envsch_id FROM " + sbdb.DBTableName("env_sch") + " ORDER BY envsch_id";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int ID = rs.getInt("envsch_id");
                if (envSchemes.get(ID) == null) {
                    envSchemes.put(ID, new EnvScheme(sbdb, ID));
                }
            }
        }
    }

    // selectedIndex is a 1-based term number. Out of range, including 0, it leaves the combo's
    // default selection. With a blank at item 0, term n sits at item n; without it, at item n-1.
    // For example, allowBlank with selectedIndex 2 selects item 2, the second term.
    public void fillCombo(JComboBox combo, int selectedIndex, boolean allowBlank) {
        combo.removeAllItems();
        if (allowBlank) {
            combo.addItem("");
        }
        for (EnvTerm t : classes) {
            combo.addItem(t.name);
        }
        if (selectedIndex <= 0 || selectedIndex > classes.size()) {
            return;
        }
        combo.setSelectedIndex(selectedIndex - (allowBlank ? 0 : 1));
    }

    // Writes the labels that the DEX constructor recognises: "Scheme name", "Scheme ID", "Number
    // of columns" (ignored on read), and then a "Column name" and "Colour" pair per term, with the
    // colour as red,green,blue.
    void writeDEX(FileWriter out, String eol) throws IOException {
        out.write("[Palaeoenvironment Scheme]" + eol);
        out.write("Scheme name = " + name + eol);
        out.write("  Scheme ID : " + ID + eol);
        out.write("  Number of columns : ");
        out.write(classes.size() + eol);
        for (EnvTerm t : classes) {
            out.write("Column name = " + t.name + eol);
            out.write("  Colour : " + t.colour.getRed() + "," + t.colour.getGreen() + ","
                    + t.colour.getBlue() + eol);
        }
        out.write(eol);
    }

    // indent is a count of spaces; each Member gets one indent and its children get two. The
    // opening and closing EnvironmentScheme tags are not indented.
    void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind = ""; //indent
        while (ind.length() < indent) {
            ind += " ";
        }
        out.write("<EnvironmentScheme>\n");
        out.write(ind + "<SchemeName>" + SB.getXMLstring(name) + "</SchemeName>\n");
        out.write(ind + "<SchemeID>" + ID + "</SchemeID>\n");
        for (EnvTerm t : classes) {
            out.write(ind + "<Member>\n");
            out.write(ind + ind + "<Term>" + SB.getXMLstring(t.name) + "</Term>\n");
            SB.writeXMLColour(t.colour, out, ind + ind);
            out.write(ind + "</Member>\n");
        }
        out.write("</EnvironmentScheme>\n");
    }

    @Override
    public int getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    // The name is stored untrimmed; update trims the name it copies from rhs.
    public void setName(String name) throws SBException, SQLException {
        if (ID > 0 && sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to update env scheme");
        }
        this.name = name;
    }

    public int getNClasses() {
        return classes.size();
    }

    public void resetNoccs() {
        for (EnvTerm t : classes) {
            t.nOccs = 0;
        }
    }

    // When any term maps to a different position, every zone of this scheme in every well
    // interpretation is rewritten to the link's numbers. Zones for which updateFromLink reports no
    // link term are removed, and when commentOption is above 0 the old terms may be kept as
    // interval comments first. Whatever happened, the terms are then replaced by copies of the
    // link's terms. Returns true if any comment was started.
    public boolean updateSchemeFromLink(int commentOption) throws SBException, SQLException, InvalidFieldException {
        /*search through the wells' env zones and change their terms to the link scheme's terms*/
        boolean updateZones = false;
        boolean commentsAdded = false;

        if (link == null) {
            throw new SBException("Link null in updateFromLink");
        }
        //is there anything to do - is term mapping different
        for (int i = 0; i < classes.size(); i++) {
            // Example: for three terms, linkTerm values [1,2,3] mean numbers are unchanged and no
            // zone is touched, while [2,1,3] forces the walk.
            if ((classes.get(i) == null) || (classes.get(i).linkTerm != i + 1)) {
                updateZones = true;
                break;
            }
        }

        if (updateZones) {
            System.out.println("Updating zones from env scheme link...");

            // Snapshot of the mapping by old term number, with 0 for unmatched terms; zone numbers
            // index it after subtracting one.
            int linkTerm[] = new int[classes.size()];
            for (int i = 0; i < linkTerm.length; i++) {
                if (classes.get(i) != null) {
                    linkTerm[i] = classes.get(i).linkTerm;
                } else {
                    linkTerm[i] = 0;
                }
            }

            for (Iterator<Well> it = sbdb.getWellIterator(); it.hasNext();) {
                Well well = it.next();

                for (Iterator<WellInterp> iti = well.getInterpIterator(); iti.hasNext();) {
                    WellInterp wellInterp = iti.next();

                    EnvComment envComment = null;
                    for (Iterator<IGDIntervalEnv> ite = wellInterp.getEnvs().iterator(); ite.hasNext();) {
                        IGDIntervalEnv zone = ite.next();

                        if (zone.getSchID() == this.getID()) {

                            if (commentOption > 0) {
                                // The first string joins the zone's own term names and the second
                                // joins the linked names. A term that has no link term contributes
                                // "", which getTermString drops, so option 1 fires only when none
                                // of the zone's terms are linked.
                                envComment = addComment(sbdb, commentOption, well, wellInterp, envComment,
                                        zone.getTopSample().getDepth(), zone.getBaseSample().getDepth(),
                                        getTermString((zone.getUp() > 0 ? classes.get(zone.getUp() - 1).name : ""),
                                                (zone.getUd() > 0 ? classes.get(zone.getUd() - 1).name : ""),
                                                (zone.getLp() > 0 ? classes.get(zone.getLp() - 1).name : ""),
                                                (zone.getLd() > 0 ? classes.get(zone.getLd() - 1).name : ""),
                                                (zone.getQual() > 0 ? classes.get(zone.getQual() - 1).name : "")),
                                        getTermString((zone.getUp() > 0 && (linkTerm[zone.getUp() - 1] > 0) ? link.classes.get(linkTerm[zone.getUp() - 1] - 1).name : ""),
                                                (zone.getUd() > 0 && (linkTerm[zone.getUd() - 1] > 0) ? link.classes.get(linkTerm[zone.getUd() - 1] - 1).name : ""),
                                                (zone.getLp() > 0 && (linkTerm[zone.getLp() - 1] > 0) ? link.classes.get(linkTerm[zone.getLp() - 1] - 1).name : ""),
                                                (zone.getLd() > 0 && (linkTerm[zone.getLd() - 1] > 0) ? link.classes.get(linkTerm[zone.getLd() - 1] - 1).name : ""),
                                                (zone.getQual() > 0 && (linkTerm[zone.getQual() - 1] > 0) ? link.classes.get(linkTerm[zone.getQual() - 1] - 1).name : ""))
                                );
                                if (envComment != null) {
                                    commentsAdded = true;
                                }
                            }

                            boolean noLinkTerm = zone.updateFromLink(zone.getUp() > 0 ? linkTerm[zone.getUp() - 1] : 0,
                                    zone.getUd() > 0 ? linkTerm[zone.getUd() - 1] : 0,
                                    zone.getLp() > 0 ? linkTerm[zone.getLp() - 1] : 0,
                                    zone.getLd() > 0 ? linkTerm[zone.getLd() - 1] : 0,
                                    zone.getQual() > 0 ? linkTerm[zone.getQual() - 1] : 0);
                            // Removing through the iterator deletes the zone from the
                            // interpretation's env collection without breaking the loop.
                            if (noLinkTerm) {
                                ite.remove();
                            }
                        }
                    }
                    if (envComment != null) { // the comment still open after the last zone
                        addEnvComment(sbdb, well, wellInterp, envComment);
                    }
                }
            }
        }

        // The terms are replaced even when no zone needed updating, so afterwards this scheme's
        // terms are fresh copies of the link's and their linkTerm values are 0.
        classes.clear();
        for (EnvTerm t : link.classes) {
            EnvTerm n = new EnvTerm(t.name);
            n.colour = t.colour;
            n.comment = t.comment;
            classes.add(n);
        }
        return commentsAdded;
    }

    // Joins distinct terms with ", ". Nulls are skipped, and so is any term already contained in
    // the result as a substring, which includes "". ("Shelf", "", "Shelf", "Deep") gives "Shelf,
    // Deep", and ("Shelf edge", "Shelf") gives just "Shelf edge".
    public static String getTermString(String... terms) {
        String s = "";
        for (String t : terms) {
            if (t != null && !s.contains(t)) {
                if (s.length() > 0) {
                    s += ", ";
                }
                s += t;
            }
        }
        return s;
    }

    // A pending comment: its text and the depth range it covers, from the top of its first zone to
    // the base of its last.
    public static class EnvComment {

        double commentTop, commentBase;
        String comment;

        EnvComment(String s, double top, double base) {
            this.comment = s;
            this.commentTop = top;
            this.commentBase = base;
        }
    }
    
    // Called once per zone in depth order; the returned comment must be passed back for the next
    // zone and flushed after the last one. A zone that needs a comment extends the pending one
    // when the text matches, ignoring case, and otherwise flushes it and starts a new one. A zone
    // that needs none flushes the pending comment and returns null. Example: Shelf zones 100–110
    // and 110–120, both unmatched, give one comment from 100 to 120.
    public static EnvComment addComment(SBdb ws, int option, Well well, WellInterp wellInterp, EnvComment envComment,
            double topDepth, double baseDepth, String wsTerm, String dbTerm) throws SBException,
            InvalidFieldException, SQLException {
        if ((StringUtils.isBlank(dbTerm) && option == UNMATCHED_COMMENTS) || (option == UNMATCHED_INEXACT_COMMENTS && !dbTerm.equalsIgnoreCase(wsTerm))) {
            if (envComment != null) {
                if (envComment.comment.equalsIgnoreCase(wsTerm)) {
                    //extend old comment
                    envComment.commentBase = baseDepth;
                } else {
                    addEnvComment(ws, well, wellInterp, envComment);
                    envComment = new EnvComment(wsTerm, topDepth, baseDepth);
                }
            } else {
                envComment = new EnvComment(wsTerm, topDepth, baseDepth);
            }
        } else if (envComment != null) {
            addEnvComment(ws, well, wellInterp, envComment);
            envComment = null;
        }
        return envComment;
    }

    // Writes the pending comment as an interval comment from commentTop to commentBase, using the
    // number 5 for both the getIntcoms call and the Intcom builder.
    private static void addEnvComment(SBdb ws, Well well, WellInterp wellInterp, EnvComment envcomment) throws SBException, InvalidFieldException, SQLException {
        wellInterp.getIntcoms(5);
        wellInterp.addIntcom(well, new Intcom.Builder(ws, 5, envcomment.commentTop).baseDepth(
                envcomment.commentBase).comments(envcomment.comment));
    }

    // The analyst can be set only on a workspace or disconnected copy; a connected scheme refuses
    // with SBException.
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb == null || !sbdb.isConnected()) {
            audit.setAnalyst(analyst.getUsrID());
        } else {
            throw new SBException("Attempt to set analyst on connected database for env scheme: " + this);
        }
    }

    /* Move igd_env/smpdtl entries of this scheme to the link scheme, mapping each term to its link term
     * (or keeping its number if unlinked). Terms are first set negative so remapped and unprocessed values
     * cannot clash, then the sign is restored.
     */
    public int reassignFromLink() throws SBException, SQLException, SBPermissionException {

        if (link == null) {
            throw new SBException("Link null in EnvScheme.reassignFromLink");
        }
        // Runs only against a connected database and after the write permission check; workspaces
        // are refused.
        if (sbdb != null && sbdb.isConnected()) {
            if (!canWrite(sbdb)) {
                throw new SBPermissionException(getDeniedReason(sbdb, "scheme", true));
            }

            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                Audit temp = new Audit();
                Integer linkIndex;
                String sql;
                // Example: entry 2 linked to 5 becomes -5, and unlinked entry 3 becomes -3. A
                // later pass for entry 5 then finds no row that was already given the value -5.
                for (String field : intervalFields) {
                    for (int entry = 1; entry <= classes.size(); entry++) {
                        linkIndex = this.getLinkTermIndex(entry);
                        if (linkIndex == null) {
                            linkIndex = entry;
                        }
                        sql = "UPDATE " + sbdb.DBTableName("igd_env") + " set " + field + "= -" + linkIndex
                                + " WHERE " + field + "=" + entry + " AND envsch_id=" + ID;
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                }
                //restore sign and move to the link scheme
                sql = "UPDATE " + sbdb.DBTableName("igd_env") + " SET up=-up, ud=-ud, lp=-lp, ld=-ld, qual=-qual, envsch_id=" + link.getID() + "," + temp.sqlUpdate(sbdb, stmt, false)
                        + " WHERE envsch_id=" + ID;
                int nIGDEnvRows = stmt.executeUpdate(sbdb.modQuery(sql));

                // Each analysis field is negated and then restored through the EXISTS test on
                // analy_hdr, which still needs this scheme's ID. That is why the headers are
                // reassigned only after both fields are done.
                for (String field : analysisFields) {
                    for (int entry = 1; entry <= classes.size(); entry++) {
                        linkIndex = this.getLinkTermIndex(entry);
                        if (linkIndex == null) {
                            linkIndex = entry;
                        }
                        if (sbdb.getDBType() == DBType.MSSQLSERVER) {
                            sql = "UPDATE s SET " + field + "= -" + linkIndex + "," + temp.sqlUpdate(sbdb, stmt, false)
                                    + " FROM " + sbdb.DBTableName("smpdtl") + " AS s"
                                    + " WHERE " + field + "=" + entry + " AND EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") + " h"
                                    + " WHERE h.envsch_id=" + ID + " AND h.analy_id=s.analy_id AND h.well_id=s.well_id)";
                        } else {
                            sql = "UPDATE " + sbdb.DBTableName("smpdtl") + " s SET " + field + "= -" + linkIndex + ","
                                    + temp.sqlUpdate(sbdb, stmt, false)
                                    + " WHERE " + field + "=" + entry + " AND EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") + " h"
                                    + " WHERE h.envsch_id=" + ID + " AND h.analy_id=s.analy_id AND h.well_id=s.well_id)";
                        }
                        stmt.executeUpdate(sbdb.modQuery(sql));
                    }
                    //restore sign
                    if (sbdb.getDBType() == DBType.MSSQLSERVER) {
                        sql = "UPDATE s SET " + field + "= -" + field + "," + temp.sqlUpdate(sbdb, stmt, false)
                                + " FROM " + sbdb.DBTableName("smpdtl") + " AS s"
                                + " WHERE EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") + " h"
                                + " WHERE h.envsch_id=" + ID + " AND h.analy_id=s.analy_id AND h.well_id=s.well_id)";
                    } else {
                        sql = "UPDATE " + sbdb.DBTableName("smpdtl") + " s SET " + field + "= -" + field + "," + temp.sqlUpdate(sbdb, stmt, false)
                                + " WHERE EXISTS (SELECT 1 FROM " + sbdb.DBTableName("analy_hdr") + " h"
                                + " WHERE h.envsch_id=" + ID + " AND h.analy_id=s.analy_id AND h.well_id=s.well_id)";
                    }
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                // Moving the analysis headers and chart panels last ends every reference to this
                // scheme; nothing is committed here, and the return value counts IGD_ENV rows
                // only.
                sql = "UPDATE " + sbdb.DBTableName("analy_hdr") + " SET envsch_id=" + link.getID() + "," + temp.sqlUpdate(sbdb, stmt, false)
                        + " WHERE envsch_id=" + ID;
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "UPDATE " + sbdb.DBTableName("chtpanl") + " SET envsch_id=" + link.getID() + "," + temp.sqlUpdate(sbdb, stmt, false)
                        + " WHERE envsch_id=" + ID;
                stmt.executeUpdate(sbdb.modQuery(sql));

                return nIGDEnvRows;
            }
        } else {
            throw new SBException("Attempt to reassign EnvScheme in workspace or no database connection" + this);
        }
    }

}
