/*
 * Holds one ANALY_HDR row, built either new, with the analyst's user ID found or added by
 * abbreviation, or from a query row in loadAll, which maps the stored user ID back to an
 * abbreviation. loadAll reads a well's rows ordered by analysis ID into an insertion-ordered map,
 * so iteration follows that order. The environment and abundance scheme IDs are the only mutable
 * fields; a new header leaves them at 0, and toString leaves 0 out.
 */
package model3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import util.SBException;

/** One analyst's analysis set of a well in one discipline (a row of ANALY_HDR). */
public class AnalystHeader {

    private final int analyID;
    private final int usrID;
    private final String abr;
    private final char disc;
    private final int number;
    private int envSchID;
    private int abnSchID;

    /** A new header; the analyst's user id comes from (or is added to) the database's users. */
    public AnalystHeader(SBdb sbdb, int analyID, String abr, char disc, int number) throws SQLException, SBException {
        this.analyID = analyID;
        this.usrID = sbdb.getAddUserID(abr);
        this.abr = abr;
        this.disc = disc;
        this.number = number;
    }

    private AnalystHeader(SBdb sbdb, ResultSet rs) throws SQLException {
        analyID = rs.getInt("analy_id");
        usrID = rs.getInt("usr_id");
        var user = sbdb.getUser(usrID);
        // A user ID that the database does not know gives an empty abbreviation instead of an
        // error.
        abr = user == null ? "" : user.getAbr();
        String d = rs.getString("disc");
        // A null or empty disc column becomes a space character.
        disc = (d == null || d.isEmpty()) ? ' ' : d.charAt(0);
        number = rs.getInt("analy_no");
        envSchID = rs.getInt("envsch_id");
        abnSchID = rs.getInt("abnsch_id");
    }

    /** The headers of a well from ANALY_HDR, by analysis id. */
    static Map<Integer, AnalystHeader> loadAll(SBdb sbdb, int wellID) throws SQLException {
        Map<Integer, AnalystHeader> headers = new LinkedHashMap<>();
        String sql = "SELECT analy_id, usr_id, disc, analy_no, envsch_id, abnsch_id FROM " + sbdb.DBTableName("ANALY_HDR")
                + " WHERE well_id=? ORDER BY analy_id";
        try (PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            ps.setInt(1, wellID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    AnalystHeader h = new AnalystHeader(sbdb, rs);
                    // Keyed by analysis ID, so a repeated ID replaces the earlier header.
                    headers.put(h.analyID, h);
                }
            }
        }
        return headers;
    }

    public int getAnalyID() {
        return analyID;
    }

    public int getAnalystUsrid() {
        return usrID;
    }

    public String getAbr() {
        return abr;
    }

    public char getDisc() {
        return disc;
    }

    public int getNumber() {
        return number;
    }

    public int getEnvScheme() {
        return envSchID;
    }

    public void setEnvScheme(int envSchID) {
        this.envSchID = envSchID;
    }

    public void setAbnScheme(int abnSchID) {
        this.abnSchID = abnSchID;
    }

    @Override
    public String toString() {
        // For example, abbreviation ABC, disc F, number 2, environment scheme 3 and no abundance
        // scheme gives "ABC F2 env scheme 3".
        return abr + " " + disc + number + (envSchID > 0 ? " env scheme " + envSchID : "")
                + (abnSchID > 0 ? " abundance scheme " + abnSchID : "");
    }
}
