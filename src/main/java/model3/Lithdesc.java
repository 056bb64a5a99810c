package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * The lithology dictionary, read once from LITHDICT and shared by a database and its workspaces.
 */
public class Lithdesc {

    /**
     * Keyed by lith_id; if the table repeats an id, the last row read wins.
     */
    private final Map<Integer, Lithology> lithologies = new HashMap<>();

    /**
     * Reads the whole table once. The statement and result set are closed here; the connection
     * stays open.
     */
    Lithdesc(ConnectionProvider db) throws SQLException {
        String sql = "SELECT lith_id, descr FROM " + db.DBTableName("lithdict");
        try (Statement stmt = db.getDatabase().createStatement();
                ResultSet rs = stmt.executeQuery(db.modQuery(sql))) {
            while (rs.next()) {
                int lithID = rs.getInt("lith_id");
                lithologies.put(lithID, new Lithology(lithID, rs.getString("descr")));
            }
        }
    }

    /** The lithology of that code, null when unknown. */
    public Lithology getLithology(int code) {
        return lithologies.get(code);
    }
}
