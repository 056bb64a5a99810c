package model3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A stored record whose access can be restricted. acm 0 leaves it open to all; otherwise only
 * the users listed in its access list (table name + "_ACL": id column, usr_id, can_write 'Y'/'N')
 * may write it, and, when reads are restricted too, read it. A workspace can always write.
 */
public abstract class SBRestrictable {

    private final String table;
    private final String idColumn;
    private final boolean readRestricted;
    private int acm;

    protected SBRestrictable(String table, String idColumn, boolean readRestricted) {
        this.table = table;
        this.idColumn = idColumn;
        this.readRestricted = readRestricted;
    }

    public abstract int getID();

    public int getAcm() {
        return acm;
    }

    /**
     * Only 0 is tested: any other value restricts the record.
     */
    public void setAcm(int acm) {
        this.acm = acm;
    }

    public boolean canWrite(SBdb db) throws SQLException {
        return hasAccess(db, true);
    }

    /** Why the current user may not read (or write) this record; null when access is allowed. */
    public String getDeniedReason(SBdb db, String what, boolean write) throws SQLException {
        if (hasAccess(db, write)) {
            return null;
        }
        return "User " + db.getUser().getAbr() + " has no " + (write ? "write" : "read") + " access to restricted "
                + what + " (ID " + getID() + ")";
    }

    private boolean hasAccess(SBdb db, boolean write) throws SQLException {
        // An unstored record (ID 0) has no access list yet.
        if (!db.isConnected() || acm == 0 || getID() == 0 || (!write && !readRestricted)) {
            return true;
        }
        // The access list is the record's own table name with "_ACL" appended, prefixed like every
        // table; e.g. wells gives wells_ACL.
        String sql = "SELECT can_write FROM " + db.DBTableName(table + "_ACL") + " WHERE " + idColumn + "=? AND usr_id=?";
        try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            stmt.setInt(1, getID());
            stmt.setInt(2, db.getUser().getUsrID());
            try (ResultSet rs = stmt.executeQuery()) {
                // With no row for the user, both read and write are denied. A row allows reading,
                // and allows writing only when can_write is Y or y.
                return rs.next() && (!write || "Y".equalsIgnoreCase(rs.getString("can_write")));
            }
        }
    }
}
