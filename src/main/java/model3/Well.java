package model3;

import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.sample.SampleType;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import model3.exception.SuppressedSQLException;
import util.SBException;
import util.SBPermissionException;
import util.status.SbugsStatus;

/** A well or outcrop section: header, samples (ordered by depth), analyst headers and interpretations. */
public class Well implements SbugsStatus {

    private static final Logger LOGGER = Logger.getLogger(Well.class.getName());

    protected final SBdb sbdb;
    private final WellHeader header;
    /**
     * Null until the first getSamples call; hasSamplesLoaded tells the two states apart.
     */
    private List<Sample> samples;
    private final Map<Integer, AnalystHeader> analystHeaders = new LinkedHashMap<>();
    /**
     * Set before the read, so a read that throws is not attempted again.
     */
    private boolean headersLoaded;
    /**
     * Null until loadInterps or interps() first runs.
     */
    private Map<Integer, WellInterp> interps;

    public Well(SBdb sbdb, WellHeader header) {
        this.sbdb = sbdb;
        this.header = header;
    }

    /** Upper-case code of the name's letters and digits ("Well 12/3-A" gives "WELL123A"). */
    public static String makeCode(String name) {
        StringBuilder code = new StringBuilder();
        if (name != null) {
            // Character.isLetterOrDigit also keeps non-ASCII letters and digits.
            for (char c : name.toCharArray()) {
                if (Character.isLetterOrDigit(c)) {
                    code.append(Character.toUpperCase(c));
                }
            }
        }
        return code.toString();
    }

    public WellHeader getHeader() {
        return header;
    }

    public int getWellID() {
        return header.getWellID();
    }

    public String getWellName() {
        return header.getWellName();
    }

    /** Terminal depth in metres. */
    public double getTD() {
        return header.getTD();
    }

    public SectionType getSectionType() {
        return header.getType();
    }

    /** 'W' for a well, 'O' for an outcrop. */
    public char getType() {
        return header.getType().getChar();
    }

    public boolean hasSamplesLoaded() {
        return samples != null;
    }

    /** The samples ordered by depth; a database well reads them (with their analyses) on the first call. */
    public List<Sample> getSamples() {
        if (samples == null) {
            if (sbdb.isConnected()) {
                try {
                    samples = Sample.loadSamples(sbdb, getWellID(), 0, getSectionType(), this);
                } catch (SQLException e) {
                    // samples stays null here, so the next call tries the read again.
                    throw SuppressedSQLException.withoutRollback(e);
                }
            } else {
                // A workspace well starts empty and is filled through addSample.
                samples = new ArrayList<>();
            }
        }
        return samples;
    }

    public Sample getSample(int sampID) throws SBException {
        for (Sample s : getSamples()) {
            if (s.getSampID() == sampID) {
                return s;
            }
        }
        throw new SBException("No sample " + sampID + " in well " + this);
    }

    private static boolean sameDepth(Double a, Double b) {
        // Two missing depths match. A missing depth never matches a present one.
        return a == null ? b == null : b != null && Math.abs(a - b) <= Sample.DEPTH_TOLERANCE;
    }

    /** The sample at these depths (within 0.0029 m, a missing end matching only a missing end) and type; null when none. */
    public Sample getSample(Double top, Double base, SampleType type, boolean ignoreType) {
        for (Sample s : getSamples()) {
            if (sameDepth(s.getTopDepth(), top) && sameDepth(s.getBaseDepth(), base) && (ignoreType || s.getType() == type)) {
                return s;
            }
        }
        return null;
    }

    /** The sample whose depth (see Sample.getDepth) is within 0.0029 m of depth and whose type has that abbreviation. */
    public Sample getSample(Double depth, String typeAbr, boolean ignoreType) {
        // A null depth matches nothing, not even samples without a depth.
        if (depth == null) {
            return null;
        }
        for (Sample s : getSamples()) {
            if (sameDepth(s.getDepth(), depth)
                    && (ignoreType || (s.getType() != null && s.getType().getAbr().equalsIgnoreCase(typeAbr)))) {
                return s;
            }
        }
        return null;
    }

    /**
     * Adds a sample to a workspace well (a database well's samples are read-only). sampID 0 takes
     * the next free id; status null means NOTSTORED.
     */
    public Sample addSample(Sample.Builder builder, int sampID, Color status) throws SBPermissionException, SampleInsertException {
        if (sbdb.isConnected()) {
            throw new SBPermissionException("Samples of database well " + getWellName() + " cannot be added here; use a workspace");
        }
        if (!builder.hasDepth()) {
            throw new SampleInsertException("Sample without depth for well " + getWellName());
        }
        List<Sample> list = getSamples();
        // Ids 1, 2, 5 give 6, so gaps are never reused. An empty well starts at 1.
        if (sampID <= 0) {
            sampID = list.stream().mapToInt(Sample::getSampID).max().orElse(0) + 1;
        } else {
            for (Sample s : list) {
                if (s.getSampID() == sampID) {
                    throw new SampleInsertException("Sample id " + sampID + " already used in well " + getWellName());
                }
            }
        }
        Sample sample = new Sample(sbdb, getWellID(), sampID, builder, status == null ? NOTSTORED : status);
        // Display units follow the well header.
        sample.displayUnits = header.getWellUnits();
        // The list must already be sorted by BY_DEPTH. An equal-depth match at i puts the new
        // sample before it. i = -3 inserts at index 2.
        int i = Collections.binarySearch(list, sample, Sample.BY_DEPTH);
        list.add(i < 0 ? -i - 1 : i, sample);
        return sample;
    }

    /** Depths in metres; an unrecognised type text is kept as the sample's donorSampleType. */
    public Sample addSample(Double top, Double base, String type, String label) throws SBPermissionException, SampleInsertException {
        Sample.Builder b = new Sample.Builder().label(label);
        if (top != null) {
            b.topDepth(top);
        }
        if (base != null) {
            b.baseDepth(base);
        }
        SampleType st = SampleType.parseType(type);
        Sample sample = addSample(b.type(st), 0, null);
        // Set after a successful add, so a rejected sample leaves nothing behind.
        if (st == null && type != null) {
            sample.donorSampleType = type;
        }
        return sample;
    }

    /** A sample at one depth (metres): its top when the database uses sample tops, else its base. */
    public Sample addSample(double depth, SampleType type, String label) throws SBPermissionException, SampleInsertException {
        Sample.Builder b = new Sample.Builder().type(type).label(label);
        // Which end a single depth fills depends on the database setting.
        if (sbdb.useSampleTops()) {
            b.topDepth(depth);
        } else {
            b.baseDepth(depth);
        }
        return addSample(b, 0, null);
    }

    private void loadAnalystHeaders() throws SQLException {
        if (sbdb.isConnected() && !headersLoaded) {
            headersLoaded = true;
            // putIfAbsent keeps any header already in the map under the same id over the row read.
            AnalystHeader.loadAll(sbdb, getWellID()).forEach(analystHeaders::putIfAbsent);
        }
    }

    /** The header of that analyst (abbreviation, ignoring case), discipline and number; made with the next id when create. */
    public AnalystHeader getAnalystHeader(String abr, char disc, int number, boolean create) throws SQLException, SBException {
        loadAnalystHeaders();
        // A null abbreviation is looked up and stored as "".
        String a = abr == null ? "" : abr.trim();
        for (AnalystHeader h : analystHeaders.values()) {
            if (h.getAbr().equalsIgnoreCase(a) && h.getDisc() == disc && h.getNumber() == number) {
                return h;
            }
        }
        if (!create) {
            return null;
        }
        // For a database well the ids read above are included, so a new id never collides with a
        // stored one.
        int id = analystHeaders.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        AnalystHeader h = new AnalystHeader(sbdb, id, a, disc, number);
        analystHeaders.put(id, h);
        return h;
    }

    /** The header with that id; when load, a database well first reads its ANALY_HDR rows. Null when none. */
    public AnalystHeader getAnalystHeader(int analyID, boolean load) throws SQLException {
        if (load) {
            loadAnalystHeaders();
        }
        return analystHeaders.get(analyID);
    }

    /** Prepares the interpretations; a database well reads its environment zones (IGD_ENV) into interpretation 0. */
    public void loadInterps() throws SQLException {
        // Runs once. The map is set before the query, so a failed read is not repeated and keeps
        // what it gathered.
        if (interps != null) {
            return;
        }
        interps = new LinkedHashMap<>();
        if (!sbdb.isConnected()) {
            return;
        }
        // Sample id to sample. Reading the samples here loads them if needed.
        Map<Integer, Sample> byID = new LinkedHashMap<>();
        for (Sample s : getSamples()) {
            byID.put(s.getSampID(), s);
        }
        String sql = "SELECT envsch_id, top_samp, base_samp, up, ud, lp, ld, qual FROM " + sbdb.DBTableName("IGD_ENV")
                + " WHERE well_id=?";
        try (PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            ps.setInt(1, getWellID());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Sample top = byID.get(rs.getInt("top_samp")), base = byID.get(rs.getInt("base_samp"));
                    // A zone whose top or base sample is not in this well is logged and dropped.
                    if (top == null || base == null) {
                        LOGGER.warning("Environment zone of well " + this + " refers to a missing sample: skipped");
                        continue;
                    }
                    // Every stored zone goes to interpretation 0.
                    getAddInterp(sbdb.getInterp(0)).getEnvs().add(new IGDIntervalEnv(rs.getInt("envsch_id"), top, base,
                            rs.getInt("up"), rs.getInt("ud"), rs.getInt("lp"), rs.getInt("ld"), rs.getInt("qual")));
                }
            }
        }
    }

    private Map<Integer, WellInterp> interps() {
        if (interps == null) {
            try {
                loadInterps();
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
        return interps;
    }

    public Iterator<WellInterp> getInterpIterator() {
        return interps().values().iterator();
    }

    /** The well's interpretation of that kind, made when missing. */
    public WellInterp getAddInterp(SBdb.Interp interp) {
        // One WellInterp per interpretation id. Later calls return the same object.
        return interps().computeIfAbsent(interp.id(), id -> new WellInterp(interp));
    }

    @Override
    public String toString() {
        return header.toString();
    }
}
