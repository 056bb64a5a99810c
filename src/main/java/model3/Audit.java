package model3;

import com.valdetix.model3.user.Userdef;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

/**
 * Who created and last modified a record, and when. User ids belong to the SBdb (database or
 * workspace) that holds the record; the copy constructors map them between the two by
 * abbreviation. updated is when this audit was last written into SQL by sqlInsert or sqlUpdate.
 */
public class Audit {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Public fields that callers may set directly. Users left at 0 and null dates are filled by
     * sqlInsert.
     */
    public Date created, modified, updated;
    public int creator, modifier;

    public Audit() {
    }

    public Audit(int creator, Date created, int modifier, Date modified) {
        this.creator = creator;
        this.created = created;
        this.modifier = modifier;
        this.modified = modified;
    }

    public Audit(Audit rhs) {
        this(rhs.creator, rhs.created, rhs.modifier, rhs.modified);
        // updated is copied as well; the four-argument constructor leaves it null.
        updated = rhs.updated;
    }

    /** Reads the columns that sqlFieldString() names. */
    public Audit(ResultSet rs) throws SQLException {
        // A SQL NULL date stays a null Date, and a NULL user reads as 0.
        this(rs.getInt("creator"), toDate(rs.getTimestamp("created")), rs.getInt("modifier"),
                toDate(rs.getTimestamp("modified")));
    }

    /** A database audit made from a workspace one: its users are found, or added, in db by abbreviation. */
    public Audit(SBdb db, SBdb ws, Audit wsAudit) {
        // Dates and updated are copied first; then both user ids are replaced by their db
        // counterparts.
        this(wsAudit);
        creator = mapUser(ws, db, wsAudit.creator);
        modifier = mapUser(ws, db, wsAudit.modifier);
    }

    /**
     * Reads an &lt;Audit&gt; element: Creator and Modifier are user abbreviations (added to the
     * workspace when new), Created and Modified dates as yyyy-MM-dd HH:mm:ss.
     */
    public Audit(SBdb ws, Element xml) throws ParseException {
        // A new format per call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String text;
        // A blank or missing child leaves the field at 0 or null, which sqlInsert fills later.
        if (StringUtils.isNotBlank(text = xml.getChildTextNormalize("Creator"))) {
            creator = ws.getAddUserID(text);
        }
        if (StringUtils.isNotBlank(text = xml.getChildTextNormalize("Created"))) {
            // Throws ParseException for text not in yyyy-MM-dd HH:mm:ss. The text is read in the
            // default time zone.
            created = format.parse(text);
        }
        if (StringUtils.isNotBlank(text = xml.getChildTextNormalize("Modifier"))) {
            modifier = ws.getAddUserID(text);
        }
        if (StringUtils.isNotBlank(text = xml.getChildTextNormalize("Modified"))) {
            modified = format.parse(text);
        }
    }

    public static String sqlFieldString() {
        return "creator,created,modifier,modified";
    }

    /** Values for sqlFieldString()'s columns; a missing date becomes now and a missing user the db's user. */
    public String sqlInsert(SBdb db, Statement stmt) {
        // One instant for all three fields, so created, modified and updated agree to the
        // millisecond.
        Date now = new Date();
        // Read even when no user is missing, so db.getUser() must not be null here.
        int dbUser = db.getUser().getUsrID();
        if (created == null) {
            created = now;
        }
        if (modified == null) {
            modified = now;
        }
        if (creator == 0) {
            creator = dbUser;
        }
        if (modifier == 0) {
            modifier = dbUser;
        }
        // Set on every insert, even when created and modified were kept.
        updated = now;
        // The value order must match sqlFieldString(): creator, created, modifier, modified.
        return creator + "," + timestampLiteral(created) + "," + modifier + "," + timestampLiteral(modified);
    }

    /**
     * The SET items that mark the record modified now, by the db's user; keepModifier keeps a
     * modifier this audit already has (e.g. the analyst of copied work).
     */
    public String sqlUpdate(SBdb db, Statement stmt, boolean keepModifier) {
        // Always stamps now, replacing any earlier modified date.
        modified = updated = new Date();
        // A modifier of 0 is replaced even when keepModifier is true, so the SET item never writes
        // 0.
        if (!keepModifier || modifier == 0) {
            modifier = db.getUser().getUsrID();
        }
        return "modifier=" + modifier + ",modified=" + timestampLiteral(modified);
    }

    /** Maps this audit's users of db to the workspace's, adding them to ws when missing. */
    public void fillWorkspace(SBdb db, SBdb ws) {
        creator = mapUser(db, ws, creator);
        modifier = mapUser(db, ws, modifier);
    }

    public void setAnalyst(int usrID) {
        creator = modifier = usrID;
    }

    // 0 (no user, or one unknown in 'from') stays 0, which sqlInsert turns into the db's user.
    private static int mapUser(SBdb from, SBdb to, int usrID) {
        Userdef user = usrID == 0 ? null : from.getUser(usrID);
        return user == null ? 0 : to.getAddUserID(user.getAbr());
    }

    private static Date toDate(Timestamp ts) {
        // Keeps milliseconds only; any finer nanoseconds of the Timestamp are dropped.
        return ts == null ? null : new Date(ts.getTime());
    }

    private static String timestampLiteral(Date date) {
        // Formatted in the default time zone; milliseconds are dropped.
        return "TIMESTAMP '" + new SimpleDateFormat(DATE_FORMAT).format(date) + "'";
    }
}
