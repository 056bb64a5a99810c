/*
 * Represents one well sample: optional top and base depths in metres, a type, a label, a status
 * colour, its analyses (Smpdtl) and ages stored by index. loadSamples reads SAMPLE rows into
 * Builders, turns each row that has a depth into a Sample, then reads SMPDTL rows and attaches
 * each one to its sample through an analyst header, returning the list sorted by BY_DEPTH.
 * parseDepthString turns user text into a Builder in metres. getDepth picks the top or the base
 * depending on sbdb.useSampleTops(), and this choice drives sorting and display. insert refuses a
 * second analysis for the same analyst header and merges the analysis status into the sample's
 * status.
 */
package model3;

import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthParseException;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import util.AgeFormat;
import util.SBException;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/** A sample of a well at a top and/or base depth (metres), with its analyses. */
public class Sample implements SbugsStatus {

    /** Depths closer than this (metres) are the same depth. */
    static final double DEPTH_TOLERANCE = 0.0029;
    /**
     * Sorts by exact getDepth() value, so the top or base choice follows sbdb.useSampleTops();
     * equal depths are then ordered by sampID, which keeps the order fixed between runs.
     */
    static final Comparator<Sample> BY_DEPTH = Comparator.comparingDouble((Sample s) -> s.getDepth()).thenComparingInt(Sample::getSampID);
    private static final Logger LOGGER = Logger.getLogger(Sample.class.getName());

    /** An age determined for the sample; format null means millions of years. */
    public record Age(Double age, AgeFormat format, Float errorPlus, Float errorMinus, Double ratio, int analyID) {
        @Override
        public String toString() {
            // Prints the age, then "Ma" when there is no format, then the errors only when at
            // least one is set, e.g. "12.5 Ma +0.3/-0.2 ratio 0.7".
            return age + " " + (format == null ? "Ma" : format.getDescr())
                    + (errorPlus != null || errorMinus != null ? " +" + errorPlus + "/-" + errorMinus : "")
                    + (ratio != null ? " ratio " + ratio : "");
        }
    }

    public static class Builder {
        private Double top, base;
        private SampleType type;
        private String label;

        public Builder topDepth(double depth) {
            top = depth;
            return this;
        }

        public Builder baseDepth(double depth) {
            base = depth;
            return this;
        }

        public Builder type(SampleType type) {
            this.type = type;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        boolean hasDepth() {
            return top != null || base != null;
        }

        /** The top when useSampleTops, else the base; either falls back to the other. */
        public double getDepth(boolean useSampleTops) {
            // With useSampleTops true, top 100 and base 110 give 100; with top null they give 110.
            // The base is chosen in the same way when useSampleTops is false.
            Double d = useSampleTops ? (top != null ? top : base) : (base != null ? base : top);
            if (d == null) {
                throw new IllegalStateException("Sample has neither top nor base depth");
            }
            return d;
        }
    }

    private final SBdb sbdb;
    private final int wellID;
    private final int sampID;
    private final Double top, base;
    private SampleType type;
    private final String label;
    public Color status;
    public char displayUnits = 'M';
    public String donorSampleType;
    public final List<SampleLithologyUnit> sampleLithology = new ArrayList<>();
    private final List<Smpdtl> smpdtls = new ArrayList<>();
    private final Map<Integer, Age> ages = new TreeMap<>();

    /**
     * Copies the builder's fields without checking them, so a Builder with no depth makes a Sample
     * whose getDepth throws; loadSamples skips such rows before they get here.
     */
    Sample(SBdb sbdb, int wellID, int sampID, Builder b, Color status) {
        this.sbdb = sbdb;
        this.wellID = wellID;
        this.sampID = sampID;
        this.top = b.top;
        this.base = b.base;
        this.type = b.type;
        this.label = b.label;
        this.status = status;
    }

    /** One sample with its analyses from SAMPLE and SMPDTL; headers come from well when given, else from ANALY_HDR. */
    public static Sample load(SBdb sbdb, int wellID, int sampID, SectionType sectionType, Well well)
            throws SQLException, SBException {
        // When sampID is 0 or less, the filter matches every sample of the well, and this returns
        // the shallowest by BY_DEPTH.
        List<Sample> found = loadSamples(sbdb, wellID, sampID, sectionType, well);
        if (found.isEmpty()) {
            throw new SBException("No sample " + sampID + " in well " + wellID);
        }
        return found.get(0);
    }

    /** Samples of a well (sampID 0: all of them) with their analyses, ordered by depth. */
    static List<Sample> loadSamples(SBdb sbdb, int wellID, int sampID, SectionType sectionType, Well well)
            throws SQLException {
        // Both queries reuse this filter, so parameter 1 is always wellID and parameter 2 is
        // sampID only when sampID > 0.
        String filter = " WHERE well_id=?" + (sampID > 0 ? " AND samp_id=?" : "");
        // Keyed by sampID so that the SMPDTL rows can find their sample; the final order comes
        // from the sort, not from insertion.
        Map<Integer, Sample> samples = new LinkedHashMap<>();
        String sql = "SELECT samp_id, top_depth, base_depth, samp_type, label FROM " + sbdb.DBTableName("SAMPLE") + filter;
        try (PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            ps.setInt(1, wellID);
            if (sampID > 0) {
                ps.setInt(2, sampID);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Builder b = new Builder().label(rs.getString("label"));
                    // getDouble returns 0 for SQL NULL, so wasNull is what separates a missing
                    // depth from a real depth of 0.
                    double d = rs.getDouble("top_depth");
                    if (!rs.wasNull()) {
                        b.topDepth(d);
                    }
                    d = rs.getDouble("base_depth");
                    if (!rs.wasNull()) {
                        b.baseDepth(d);
                    }
                    // A sample with no depth would make getDepth and the depth sort throw, so it
                    // is logged and left out.
                    if (!b.hasDepth()) {
                        LOGGER.warning("Sample " + rs.getInt("samp_id") + " of well " + wellID + " has no depth: skipped");
                        continue;
                    }
                    String typeText = rs.getString("samp_type");
                    SampleType t = SampleType.parseType(typeText);
                    // An unparsable type becomes OC in outcrop sections and CU everywhere else;
                    // the raw text is kept below so toString can still show it.
                    b.type(t != null ? t : (sectionType == SectionType.OUTCROP ? SampleType.OC : SampleType.CU));
                    Sample s = new Sample(sbdb, wellID, rs.getInt("samp_id"), b, STORED);
                    if (t == null && typeText != null) {
                        s.donorSampleType = typeText;
                    }
                    if (well != null) {
                        // Without a well, displayUnits stays 'M'.
                        s.displayUnits = well.getHeader().getWellUnits();
                    }
                    samples.put(s.sampID, s);
                }
            }
        }
        // The analysis query is skipped when no sample was loaded.
        if (!samples.isEmpty()) {
            // Headers are read from the database only when no Well is given; otherwise the well
            // supplies them, so headers stays null in that case and is never read.
            Map<Integer, AnalystHeader> headers = well == null ? AnalystHeader.loadAll(sbdb, wellID) : null;
            sql = "SELECT samp_id, analy_id, notes, proximal, distal, " + Audit.sqlFieldString() + " FROM "
                    + sbdb.DBTableName("SMPDTL") + filter + " ORDER BY samp_id, analy_id";
            try (PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
                ps.setInt(1, wellID);
                if (sampID > 0) {
                    ps.setInt(2, sampID);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Sample s = samples.get(rs.getInt("samp_id"));
                        int analyID = rs.getInt("analy_id");
                        AnalystHeader h = well != null ? well.getAnalystHeader(analyID, true) : headers.get(analyID);
                        // Analyses of skipped depthless samples, or with an unknown header, are
                        // dropped here.
                        if (s == null || h == null) {
                            LOGGER.warning("Analysis " + analyID + " of sample " + rs.getInt("samp_id") + " of well "
                                    + wellID + " has no sample or header: skipped");
                            continue;
                        }
                        // Only notes, proximal, distal and the audit fields come from the row;
                        // lithology, prep reference, source, qualifier and weights stay null or
                        // zero.
                        Smpdtl dtl = new Smpdtl(sbdb, s, h, null, null, null, rs.getString("notes"), rs.getInt("proximal"),
                                rs.getInt("distal"), 0, 0f, 0f, 0f, 0f, new Audit(rs), Smpdtl.AnalysisType.ANALYSED);
                        // Marked STORED because the row came from the database. It is added
                        // straight to the list, which skips insert's duplicate check and status
                        // merge.
                        dtl.status = STORED;
                        s.smpdtls.add(dtl);
                    }
                }
            }
        }
        List<Sample> list = new ArrayList<>(samples.values());
        // Re-sorts the values, because the map keeps row order.
        list.sort(BY_DEPTH);
        return list;
    }

    /**
     * Parses "100" or "100-110", optionally with a unit ("100 ft", "100-110m"); a number without unit
     * is in the given units. The result is in metres. A single depth sets both ends when setBoth,
     * else the top when useSampleTops and the base otherwise.
     */
    public static Builder parseDepthString(String text, char units, boolean setBoth, boolean useSampleTops)
            throws SBException {
        // Null text becomes empty, which toMetres then rejects with "No depth in".
        String t = text == null ? "" : text.trim();
        DepthUnits u = DepthUnits.getUnits(units);
        // A unit written in the text, as in "100 ft", overrides the units argument; text without
        // letters keeps it.
        if (t.chars().anyMatch(Character::isLetter)) {
            DepthUnits named = DepthUtils.parseDepthUnitsFromString(t);
            if (named != null) {
                u = named;
            }
        }
        // Searching from index 1 lets a leading minus be a sign, not a range: "-5" has no dash,
        // while "100-110m" splits into "100" and "110m".
        int dash = t.indexOf('-', 1);
        try {
            Builder b = new Builder();
            if (dash > 0) {
                b.topDepth(toMetres(t.substring(0, dash), u, text)).baseDepth(toMetres(t.substring(dash + 1), u, text));
            } else {
                double d = toMetres(t, u, text);
                // With setBoth false and useSampleTops true, "100" sets only the top; with both
                // false it sets only the base.
                if (setBoth || useSampleTops) {
                    b.topDepth(d);
                }
                if (setBoth || !useSampleTops) {
                    b.baseDepth(d);
                }
            }
            return b;
        } catch (DepthParseException e) {
            throw new SBException("Cannot parse depth: " + text, e);
        }
    }

    /** The number of one end (unit text removed, as the unit is already known) converted to metres. */
    private static double toMetres(String part, DepthUnits units, String text) throws SBException, DepthParseException {
        // Keeps only digits, dots and minus signs, so "110m" becomes "110" and "100 ft" becomes
        // "100".
        String number = part.replaceAll("[^0-9.\\-]", "");
        if (number.isEmpty()) {
            throw new SBException("No depth in: " + text);
        }
        return DepthUtils.convToM(DepthUtils.parseDepthString(number), units);
    }

    public int getWellID() {
        return wellID;
    }

    public int getSampID() {
        return sampID;
    }

    public SampleType getType() {
        return type;
    }

    /** An unrecognised type (null) leaves the type as it is. */
    public void setType(SampleType type) {
        // Null means an unrecognised type, so the current type is kept.
        if (type != null) {
            this.type = type;
        }
    }

    public Double getTopDepth() {
        return top;
    }

    public Double getBaseDepth() {
        return base;
    }

    /** Depth in metres: the top when the database uses sample tops, else the base (each falls back to the other). */
    public double getDepth() {
        // Without a database, the base is used first.
        boolean tops = sbdb != null && sbdb.useSampleTops();
        Double d = tops ? (top != null ? top : base) : (base != null ? base : top);
        if (d == null) {
            throw new IllegalStateException("Sample " + sampID + " has no depth");
        }
        return d;
    }

    public double getDepth(char units) {
        return DepthUtils.convFromM(getDepth(), DepthUnits.getUnits(units));
    }

    /** The base (or the top when there is no base) in the given units. */
    public double getBaseDepth(char units) {
        // Falls back to the top, in the same way as getDepth does without sample tops.
        return DepthUtils.convFromM(base != null ? base : top, DepthUnits.getUnits(units));
    }

    public Age getAge(int index) {
        return ages.get(index);
    }

    /**
     * A null age deletes the index; the TreeMap keeps ages in index order for toString.
     */
    public void setAge(int index, Double age, AgeFormat format, Float errorPlus, Float errorMinus, Double ratio, int analyID) {
        if (age == null) {
            ages.remove(index);
        } else {
            ages.put(index, new Age(age, format, errorPlus, errorMinus, ratio, analyID));
        }
    }

    /** Adds an analysis; a second analysis of the same analyst header is refused. */
    public void insert(Smpdtl smpdtl) throws SampleInsertException {
        // Duplicates are found by analyst header id through a linear scan of the analyses.
        if (getSmpdtl(smpdtl.getHeader().getAnalyID()) != null) {
            throw new SampleInsertException("Sample " + this + " already has an analysis of " + smpdtl.getHeader());
        }
        smpdtls.add(smpdtl);
        // The sample's colour absorbs the new analysis's status as given by MergeStatus.merge.
        status = MergeStatus.merge(status, smpdtl.status);
    }

    public void addDtl(Smpdtl smpdtl) throws SampleInsertException {
        insert(smpdtl);
    }

    /**
     * Returns the live list, so changes made through it skip insert's duplicate check and status
     * merge.
     */
    public List<Smpdtl> getSmpdtls() {
        return smpdtls;
    }

    public Smpdtl getSmpdtl(int analyID) {
        for (Smpdtl d : smpdtls) {
            if (d.getHeader().getAnalyID() == analyID) {
                return d;
            }
        }
        return null;
    }

    /** The first analysis in that discipline, by that analyst when abr is not blank; null when none. */
    public Smpdtl getAnySmpdtl(char disc, String abr) {
        for (Smpdtl d : smpdtls) {
            // A null or blank abr matches any analyst; otherwise the header abbreviation is
            // compared without regard to case.
            if (d.getDiscID() == disc && (abr == null || abr.isBlank() || abr.equalsIgnoreCase(d.getHeader().getAbr()))) {
                return d;
            }
        }
        return null;
    }

    static String depthText(double metres, char units) {
        DepthUnits u = DepthUnits.getUnits(units);
        // Locale.ROOT keeps '.' as the decimal mark, with two decimals, e.g. 100 m shown in 'M'
        // gives "100.00".
        return String.format(Locale.ROOT, "%.2f", DepthUtils.convFromM(metres, u));
    }

    @Override
    public String toString() {
        String depths;
        // A range is printed only when the ends differ by more than DEPTH_TOLERANCE; top 100.000
        // and base 100.002 print as one depth.
        if (top != null && base != null && Math.abs(top - base) > DEPTH_TOLERANCE) {
            depths = depthText(top, displayUnits) + "-" + depthText(base, displayUnits);
        } else {
            depths = depthText(top != null ? top : base, displayUnits);
        }
        // Shows the type abbreviation, else the unparsed text from the database, else "?".
        String typeText = type != null ? type.getAbr() : (donorSampleType != null ? donorSampleType : "?");
        return depths + " " + DepthUnits.getUnits(displayUnits).getAbr() + " " + typeText
                + (label == null || label.isBlank() ? "" : " " + label)
                + (ages.isEmpty() ? "" : " age " + ages.values())
                + (sampleLithology.isEmpty() ? "" : " lithology " + sampleLithology);
    }
}
