package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.taxon.CategoryService;
import com.valdetix.model3.taxon.GenusService;
import com.valdetix.model3.taxon.TaxonService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import model3.exception.SuppressedSQLException;

import org.apache.commons.lang3.StringUtils;

import util.SBException;
import util.SBPermissionException;

/**
 * The model's hub, in one of two modes.
 * <ul>
 * <li>Connected: made from a ConnectionManager; isConnected() is true and everything is read from
 * and written to the database through its persistent connection (users, env schemes, the
 * lithology dictionary, species, wells by id). The tables are created from model3/schema.sql when
 * missing.</li>
 * <li>Workspace: made from a connected SBdb; isConnected() is false and no SQL is run. It holds in
 * memory what the readers add: wells, taxa (with their genera and categories), users, IGD and
 * abundance schemes, env schemes and events. It shares the database's lithology dictionary and
 * starts with the database's user.</li>
 * </ul>
 */
public class SBdb implements ConnectionProvider {

    /** An interpretation of a well's data, e.g. the default one (ID 0) that readers fill. */
    public record Interp(int id, String name) {
    }

    private static final String SCHEMA = "/model3/schema.sql";

    private final ConnectionManager cm;
    private final Connection conn;
    private final String tablePrefix;
    private final DBType dbType;
    public final Userdef user;
    private final Lithdesc lithdesc;
    /**
     * refresh() reloads the entries kept here and then adds any new schemes.
     */
    private final HashMap<Integer, EnvScheme> envSchemes = new HashMap<>();
    private final Map<Integer, Interp> interps = new HashMap<>();
    private final TaxonService taxonService;
    private final GenusService genusService = new GenusService();
    private final CategoryService categoryService = new CategoryService();
    private final AbundanceSchemeService abundanceSchemeService = new AbundanceSchemeService();
    // Workspace contents
    private final List<Well> wells = new ArrayList<>();
    /**
     * Kept in step with taxaByName by getTaxon; insertion order is preserved.
     */
    private final Map<Integer, Taxon> taxaByID = new LinkedHashMap<>();
    private final Map<String, Taxon> taxaByName = new HashMap<>();
    private final List<Userdef> users = new ArrayList<>();
    private final List<IGDScheme> igdSchemes = new ArrayList<>();
    /**
     * Keyed by event name, so a new event with an existing name replaces the old one.
     */
    private final Map<String, SBEvent> sbEvents = new LinkedHashMap<>();
    private boolean useSampleTops;

    /** Connected: opens the database of cm's persistent connection as user userAbr (added when new). */
    public SBdb(ConnectionManager cm, String userAbr) throws SQLException {
        // Checked before the connection is touched, so a blank user fails without running any SQL.
        if (StringUtils.isBlank(userAbr)) {
            throw new IllegalArgumentException("No user abbreviation given");
        }
        this.cm = cm;
        // The persistent connection belongs to cm; this class never closes it.
        conn = cm.getPersistentConnection().getConnection();
        if (conn == null) {
            throw new SQLException("No persistent database connection");
        }
        // A null prefix becomes empty, so DBTableName never adds "null".
        tablePrefix = StringUtils.defaultString(cm.getTablePrefix());
        dbType = cm.getDBType();
        // Order matters: the tables must exist before the user lookup. The commit then stores a
        // newly added user before the dictionaries are read.
        createTablesWhenMissing();
        getAddUserID(userAbr);
        user = getUser(userAbr);
        // getAddUserID leaves committing to its caller, so a new user is committed here.
        commit();
        lithdesc = new Lithdesc(this);
        EnvScheme.loadAll(this, envSchemes);
        // Connected: each species lookup queries SPECIES; nothing is cached.
        taxonService = this::findSpecies;
    }

    /** Workspace made from the connected db. */
    public SBdb(SBdb db) {
        cm = null;
        conn = null;
        // No prefix, so DBTableName returns the bare name in a workspace.
        tablePrefix = "";
        dbType = null;
        lithdesc = db.lithdesc;
        // The workspace starts with a copy of the database user, so workspace users added later
        // get ids above its id.
        user = new Userdef(db.user.getUsrID(), db.user.getAbr(), db.user.getName());
        users.add(user);
        // Workspace lookups see only taxa added through getTaxon(name, specID, true).
        taxonService = specID -> Optional.ofNullable(taxaByID.get(specID));
    }

    private void createTablesWhenMissing() throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // A probe: WHERE 1=0 returns no rows, so only a missing table makes it throw.
            stmt.executeQuery("SELECT usr_id FROM " + DBTableName("userdef") + " WHERE 1=0").close();
            return;
        } catch (SQLException missing) {
            // The failed probe is rolled back so that the script runs in a fresh transaction; some
            // databases refuse further statements after an error.
            conn.rollback();
        }
        String script;
        try (InputStream in = SBdb.class.getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new SQLException("Schema " + SCHEMA + " not found on the classpath");
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("Cannot read schema " + SCHEMA, e);
        }
        // Comment lines are removed first, otherwise a ';' inside a comment would split a
        // statement.
        script = script.replaceAll("(?m)^\\s*--.*$", "");
        if (!tablePrefix.isEmpty()) {
            // Only names following TABLE IF NOT EXISTS or MERGE INTO get the prefix; e.g. prefix
            // "X_" turns "MERGE INTO userdef" into "MERGE INTO X_userdef". quoteReplacement keeps
            // any '$' or '\' in the prefix literal.
            script = script.replaceAll("(?i)(TABLE IF NOT EXISTS|MERGE INTO)\\s+(\\w+)",
                    "$1 " + Matcher.quoteReplacement(tablePrefix) + "$2");
        }
        try (Statement stmt = conn.createStatement()) {
            // The script is split at every ';', so no statement may hold one inside a string
            // literal.
            for (String sql : script.split(";")) {
                if (!sql.isBlank()) {
                    stmt.execute(sql);
                }
            }
        }
        commit();
    }

    // ---- connection ----

    public boolean isConnected() {
        return conn != null;
    }

    @Override
    public Connection getDatabase() {
        return conn;
    }

    public ConnectionManager getConnectionManager() {
        // null for a workspace.
        return cm;
    }

    public DBType getDBType() {
        return dbType;
    }

    @Override
    public String DBTableName(String table) {
        return tablePrefix + table;
    }

    /** H2 and MySQL take the given SQL as it is; other dialects know ucase() as upper(). */
    @Override
    public String modQuery(String query) {
        if (dbType == null || dbType == DBType.H2 || dbType == DBType.MYSQL || dbType == DBType.ACCESS) {
            return query;
        }
        // e.g. "SELECT ucase(abr)" becomes "SELECT upper(abr)". Case is ignored, and blanks before
        // the bracket are allowed.
        return query.replaceAll("(?i)\\bucase\\s*\\(", "upper(");
    }

    @Override
    public int nextControl(String table, String column) throws SQLException {
        String sql = "SELECT MAX(" + column + ") FROM " + DBTableName(table);
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(modQuery(sql))) {
            // MAX over an empty table is SQL NULL, which getInt reads as 0, so the result is 1.
            return rs.next() ? rs.getInt(1) + 1 : 1;
        }
    }

    /** A workspace has nothing to commit or roll back. */
    @Override
    public void commit() throws SQLException {
        if (conn != null) {
            conn.commit();
        }
    }

    @Override
    public void rollback() throws SQLException {
        if (conn != null) {
            conn.rollback();
        }
    }

    /** Reloads the cached env schemes from the database, and loads any new ones. */
    public void refresh() throws SQLException, SBException {
        if (!isConnected()) {
            return;
        }
        for (Map.Entry<Integer, EnvScheme> e : envSchemes.entrySet()) {
            EnvScheme.load(this, e.getKey(), e.getValue());
        }
        EnvScheme.loadAll(this, envSchemes);
    }

    // ---- users ----

    public Userdef getUser() {
        return user;
    }

    /** The user of that id, null when none. */
    public Userdef getUser(int usrID) {
        if (!isConnected()) {
            // Workspace lookups search the in-memory list; the first match wins.
            return users.stream().filter(u -> u.getUsrID() == usrID).findFirst().orElse(null);
        }
        return queryUser("usr_id=?", usrID);
    }

    /** The user of that abbreviation (case ignored), null when none. */
    public Userdef getUser(String abr) {
        if (!isConnected()) {
            return users.stream().filter(u -> u.getAbr().equalsIgnoreCase(abr)).findFirst().orElse(null);
        }
        // Both sides are upper-cased, so abbreviations match regardless of case.
        return queryUser("UPPER(abr)=UPPER(?)", abr);
    }

    /** The id of the user of that abbreviation, 0 when none. */
    public int getUserID(String abr) {
        Userdef u = getUser(abr);
        return u == null ? 0 : u.getUsrID();
    }

    /**
     * The id of the user of that abbreviation, who is added with the next free id when missing
     * (a database leaves committing to the caller). A blank abbreviation gives the current user.
     */
    public int getAddUserID(String abr) {
        // A null, empty or whitespace abbreviation gives the current user, and nothing is added.
        if (StringUtils.isBlank(abr)) {
            return user.getUsrID();
        }
        int id = getUserID(abr);
        if (id != 0) {
            return id;
        }
        if (!isConnected()) {
            // The next workspace id is the largest so far plus one; e.g. users 1 and 4 give 5.
            id = users.stream().mapToInt(Userdef::getUsrID).max().orElse(0) + 1;
            users.add(new Userdef(id, abr, null));
            return id;
        }
        String sql = "INSERT INTO " + DBTableName("userdef") + " (usr_id, abr) VALUES (?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(modQuery(sql))) {
            // nextControl runs on the same connection, inside the caller's uncommitted
            // transaction.
            id = nextControl("userdef", "usr_id");
            stmt.setInt(1, id);
            stmt.setString(2, abr);
            stmt.executeUpdate();
            return id;
        } catch (SQLException e) {
            // Rethrown unchecked, since getAddUserID declares no SQLException.
            throw SuppressedSQLException.withRollback("Error adding user " + abr, e, this);
        }
    }

    private Userdef queryUser(String where, Object key) {
        // where is fixed SQL with exactly one '?', to which the key is bound.
        String sql = "SELECT usr_id, abr, name FROM " + DBTableName("userdef") + " WHERE " + where;
        try (PreparedStatement stmt = conn.prepareStatement(modQuery(sql))) {
            stmt.setObject(1, key);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? new Userdef(rs.getInt("usr_id"), rs.getString("abr"), rs.getString("name")) : null;
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    // ---- dictionaries and settings ----

    public Lithdesc getLithdesc() {
        return lithdesc;
    }

    public TaxonService getTaxonService() {
        return taxonService;
    }

    public GenusService getGenusService() {
        return genusService;
    }

    public CategoryService getCategoryService() {
        return categoryService;
    }

    public AbundanceSchemeService getAbundanceSchemeService() {
        return abundanceSchemeService;
    }

    private Optional<com.valdetix.model3.taxon.Taxon> findSpecies(int specID) {
        String sql = "SELECT gen_id, taxon_name FROM " + DBTableName("species") + " WHERE spec_id=?";
        try (PreparedStatement stmt = conn.prepareStatement(modQuery(sql))) {
            stmt.setInt(1, specID);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next()
                        ? Optional.of(new com.valdetix.model3.taxon.Taxon(specID, rs.getInt("gen_id"), rs.getString("taxon_name")))
                        : Optional.empty();
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /** The folder of unreferenced taxon images (user preference IMAGEFOLDER), null when none. */
    public String getImageFolder() throws SQLException {
        if (!isConnected()) {
            return null;
        }
        String folder = Lastval.getString(this, "IMAGEFOLDER");
        return StringUtils.isBlank(folder) ? null : folder;
    }

    public boolean useSampleTops() {
        return useSampleTops;
    }

    public void setUseSampleTops(boolean useSampleTops) {
        this.useSampleTops = useSampleTops;
    }

    public Interp getInterp(int id) {
        // Made on first request and then kept, so the same id always gives the same Interp. Id 0
        // is "Default"; any other id n is "Interpretation n".
        return interps.computeIfAbsent(id, i -> new Interp(i, i == 0 ? "Default" : "Interpretation " + i));
    }

    /** Data-type numbers of a discipline's occurrences: A 2, F 3, N 4, P 5. */
    public static int did2dtype(char disc) {
        return switch (Character.toUpperCase(disc)) {
            case 'A' -> 2;
            case 'F' -> 3;
            case 'N' -> 4;
            case 'P' -> 5;
            // Lower case is accepted; any other letter throws.
            default -> throw new IllegalArgumentException("Unknown discipline: " + disc);
        };
    }

    /** Data-type numbers of a discipline's biostratigraphic comments: A 12, F 13, N 14, P 15. */
    public static int did2comType(char disc) {
        // e.g. 'f' gives 3 + 10 = 13.
        return did2dtype(disc) + 10;
    }

    public static int getDType(Discipline discipline) {
        return did2dtype(discipline.getChar());
    }

    // ---- env schemes ----

    public Collection<EnvScheme> getEnvSchemes() {
        // A read-only view that follows later adds and deletes.
        return Collections.unmodifiableCollection(envSchemes.values());
    }

    /** Stores the scheme when connected (which gives it its ID), then caches it by ID. */
    public void addEnvScheme(EnvScheme scheme) throws SQLException, SBException, SBPermissionException {
        // A workspace only caches. A database stores first, and a failed store is rolled back
        // before rethrowing.
        if (isConnected()) {
            try {
                scheme.store();
            } catch (SQLException e) {
                rollback();
                throw e;
            }
            commit();
        }
        // Cached only after storing, since the key is the ID that store assigns.
        envSchemes.put(scheme.getID(), scheme);
    }

    public void deleteEnvScheme(EnvScheme scheme) throws SQLException, SBPermissionException {
        try {
            scheme.delete();
        } catch (SQLException e) {
            rollback();
            throw e;
        }
        // Removed from the cache only after delete succeeded.
        envSchemes.remove(scheme.getID());
        commit();
    }

    // ---- wells ----

    /** A database well (header from WELLS), or the workspace well of that id (null when none). */
    public Well getWell(int id) throws SQLException {
        if (!isConnected()) {
            return wells.stream().filter(w -> w.getWellID() == id).findFirst().orElse(null);
        }
        // Connected: each call makes a new Well, which is neither cached nor added to the
        // workspace list.
        return new Well(this, WellHeader.load(this, id));
    }

    public int getnLoadedWells() {
        return wells.size();
    }

    /** The workspace wells in the order added. */
    public Iterator<Well> getWellIterator() {
        return wells.iterator();
    }

    /** Adds a new well to the workspace; id 0 takes the next free id. */
    public WsWell addWellToWorkspace(int id, String name) throws SBException, SQLException {
        if (id == 0) {
            // e.g. wells 3 and 7 give 8; an empty workspace starts at 1.
            id = wells.stream().mapToInt(Well::getWellID).max().orElse(0) + 1;
        }
        WsWell well = new WsWell(this, new WellHeader(id, name));
        wells.add(well);
        return well;
    }

    /** As addWellToWorkspace(id, name), then takes the header fields of header. */
    public WsWell addWellToWorkspace(int id, String name, com.valdetix.model3.well.WellHeader header)
            throws SBException, SQLException {
        WsWell well = addWellToWorkspace(id, name);
        well.getHeader().updateInWorkspace(this, header);
        return well;
    }

    // ---- taxa ----

    public Taxon getTaxon(int specID) {
        return taxaByID.get(specID);
    }

    /**
     * The workspace taxon of that name; when there is none and create is set, a new one with
     * specID whose genus (the name's first word) is found or added in the genus service.
     */
    public Taxon getTaxon(String name, int specID, boolean create) {
        // Names match exactly, including case and spacing.
        Taxon taxon = taxaByName.get(name);
        if (taxon == null && create) {
            // The genus is the first word: "Globigerina bulloides" gives "Globigerina".
            int genID = genusService.getAddGenus(name.trim().split("\\s+")[0]).getGenID();
            taxon = new Taxon(specID, genID, name);
            taxon.donorString = name;
            taxaByID.put(specID, taxon);
            taxaByName.put(name, taxon);
        }
        return taxon;
    }

    // ---- IGD schemes and events ----

    public IGDScheme getIGDScheme(String name, int type) {
        // Schemes of different types may share a name.
        return igdSchemes.stream().filter(s -> s.type == type && s.name.equals(name)).findFirst().orElse(null);
    }

    public IGDScheme addIGDScheme(int type, String name, String descr) {
        // IDs are local to the workspace: the largest so far plus one, starting at 1.
        int schID = igdSchemes.stream().mapToInt(IGDScheme::getSchID).max().orElse(0) + 1;
        IGDScheme scheme = new IGDScheme(schID, type, name, descr);
        igdSchemes.add(scheme);
        return scheme;
    }

    public SBEvent getSBEvent(String name) {
        return sbEvents.get(name);
    }

    /** Builds the event and keeps it by name; only a workspace takes new events. */
    public SBEvent addSBEvent(SBEvent.Builder builder) throws SBPermissionException {
        // Checked before build, so on a database even a blank name gives SBPermissionException.
        if (isConnected()) {
            throw new SBPermissionException("Events are added to a workspace, not to the database directly");
        }
        SBEvent event = builder.build();
        // A second event with the same name replaces the first.
        sbEvents.put(event.getName(), event);
        return event;
    }
}
