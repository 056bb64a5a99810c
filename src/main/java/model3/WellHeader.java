/*
 * Reads and holds the header of one well or outcrop section. load fetches one WELLS row by well id
 * and fills a new header through its setters. The name, code, units and terminal depth are kept in
 * a wrapped com.valdetix header object, while the id and section type are kept in fields of this
 * class. Terminal depth is held in metres and is converted to the well's own units only when the
 * header is printed.
 */
package model3;

import com.valdetix.model3.well.SectionType;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/** Header of a well or outcrop section: id, section type and the plain header fields (depths in metres). */
public class WellHeader {

    /** No WELLS row for the requested well id. */
    public static class MissingWellException extends RuntimeException {
        /**
         * Unchecked, so a caller of load that declares only SQLException still gets this exception
         * when the id has no WELLS row.
         */
        public MissingWellException(int wellID) {
            super("No well with id " + wellID);
        }
    }

    private final int wellID;
    /**
     * Stays WELL when the row's sect_type is null or blank.
     */
    private SectionType type = SectionType.WELL;
    private com.valdetix.model3.well.WellHeader data = new com.valdetix.model3.well.WellHeader();

    public WellHeader(int wellID, String name) {
        this.wellID = wellID;
        data.setWellName(name);
    }

    public static WellHeader load(SBdb sbdb, int wellID) throws SQLException {
        String sql = "SELECT well_name, well_code, units, sect_type, td FROM " + sbdb.DBTableName("WELLS")
                + " WHERE well_id=?";
        // The table name and the query text go through sbdb's DBTableName and modQuery. The well
        // id is bound as a parameter rather than joined into the text.
        try (PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            ps.setInt(1, wellID);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new MissingWellException(wellID);
                }
                WellHeader h = new WellHeader(wellID, rs.getString("well_name"));
                h.setWellCode(rs.getString("well_code"));
                String units = rs.getString("units");
                // Only the first character of the trimmed text is used, and null or blank text
                // leaves the wrapped header's units untouched.
                if (units != null && !units.isBlank()) {
                    h.setWellUnits(units.trim().charAt(0));
                }
                String type = rs.getString("sect_type");
                if (type != null && !type.isBlank()) {
                    // As with units, only the first character of sect_type chooses the section
                    // type.
                    h.setType(SectionType.getSectionType(type.trim().charAt(0)));
                }
                // getDouble returns 0 for SQL NULL, so a row with no terminal depth reads as 0 m.
                h.setTD(rs.getDouble("td"));
                return h;
            }
        }
    }

    public int getWellID() {
        return wellID;
    }

    public String getWellName() {
        return data.getWellName();
    }

    public void setWellName(String name) {
        data.setWellName(name);
    }

    public void setWellCode(String code) {
        data.setWellCode(code);
    }

    public char getWellUnits() {
        return data.getUnits().getChar();
    }

    public void setWellUnits(char units) {
        data.setUnits(DepthUnits.getUnits(units));
    }

    public SectionType getType() {
        return type;
    }

    public void setType(SectionType type) {
        this.type = type;
    }

    /** Terminal depth in metres. */
    public double getTD() {
        return data.getTerminalDepth();
    }

    public void setTD(double td) {
        data.setTerminalDepth(td);
    }

    public com.valdetix.model3.well.WellHeader getWellHeaderCopy() {
        return new com.valdetix.model3.well.WellHeader(data);
    }

    /** Takes every field of the copy (units default to metres when the copy has none). */
    public void updateInWorkspace(SBdb ws, com.valdetix.model3.well.WellHeader copy) {
        data = new com.valdetix.model3.well.WellHeader(copy);
        // A copy without units gets metres, which gives getWellUnits and toString a unit to work
        // with.
        if (data.getUnits() == null) {
            data.setUnits(DepthUnits.M);
        }
    }

    @Override
    public String toString() {
        DepthUnits units = data.getUnits();
        StringBuilder s = new StringBuilder(String.valueOf(data.getWellName()));
        s.append(" [").append(data.getWellCode() == null ? "" : data.getWellCode()).append("]");
        s.append(" units: ").append(units.getAbr()).append(", type: ").append(type);
        // Converts the terminal depth from metres into the well's units and prints it with two
        // decimals. Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        s.append(String.format(Locale.ROOT, ", TD: %.2f %s", DepthUtils.convFromM(getTD(), units), units.getAbr()));
        append(s, "country", data.getCountry());
        append(s, "operator", data.getOperator());
        append(s, "field", data.getField());
        append(s, "OCS", data.getOcs());
        append(s, "lat", data.getLat_dec());
        append(s, "long", data.getLong_dec());
        append(s, "spud", data.getSpudDate());
        append(s, "completed", data.getCompletionDate());
        return s.toString();
    }

    private static void append(StringBuilder s, String name, Object value) {
        // A null or blank value adds no ", name: value" part at all.
        if (value != null && !value.toString().isBlank()) {
            s.append(", ").append(name).append(": ").append(value);
        }
    }
}
