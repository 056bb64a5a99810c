/*
 * Holds one analysis of a Sample by one AnalystHeader: preparation data, environment terms, notes
 * and taxon occurrences. Its status colour starts as NOTSTORED and absorbs each added occurrence's
 * status through MergeStatus.merge, and Sample.insert in turn merges it into the sample.
 * insertOccurrence keeps at most one occurrence per taxon and situation, and updateBarren keeps
 * BARREN from standing next to occurrences unless they are dropped. toString builds a readable
 * summary and resolves environment terms through the database's env schemes.
 */
package model3;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import util.SBException;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/** One analysis of a sample by one analyst header: its environment terms, notes and taxon occurrences. */
public class Smpdtl implements SbugsStatus {

    public enum AnalysisType { ANALYSED, BARREN, PREPARED }

    private final SBdb sbdb;
    private final Sample sample;
    private final AnalystHeader header;
    private final Lithology lithology;
    private final String prepRef;
    private final String source;
    private final Audit audit;
    private String notes;
    private int proximal, distal, qualifier;
    private float weight, residueWeight, fraction, volume;
    private AnalysisType analysisType;
    /**
     * New analyses are NOTSTORED; Sample.loadSamples sets STORED on analyses it reads.
     */
    public Color status = NOTSTORED;
    private final List<TaxonOcc> occurrences = new ArrayList<>();

    /**
     * lithology: the lithology analysed (null when not recorded); prepRef: preparation reference;
     * proximal, distal, qualifier: environment terms of the header's scheme (0 none);
     * weight, residueWeight (g), fraction (of residue picked), volume (cc).
     */
    public Smpdtl(SBdb sbdb, Sample sample, AnalystHeader header, Lithology lithology, String prepRef, String source,
                  String notes, int proximal, int distal, int qualifier, float weight, float residueWeight,
                  float fraction, float volume, Audit audit, AnalysisType analysisType) {
        this.sbdb = sbdb;
        this.sample = sample;
        this.header = header;
        this.lithology = lithology;
        this.prepRef = prepRef;
        this.source = source;
        this.notes = notes;
        this.proximal = proximal;
        this.distal = distal;
        this.qualifier = qualifier;
        this.weight = weight;
        this.residueWeight = residueWeight;
        this.fraction = fraction;
        this.volume = volume;
        // A null audit is replaced because toString reads audit.created.
        this.audit = audit == null ? new Audit() : audit;
        // A null type defaults to ANALYSED.
        this.analysisType = analysisType == null ? AnalysisType.ANALYSED : analysisType;
    }

    /** An empty analysis of the sample by that header. */
    public Smpdtl(SBdb sbdb, int wellID, Sample sample, AnalystHeader header) throws SBException {
        // Java needs this(...) to come first, so the header check runs inside an argument
        // expression and throws before any field is set; wellID only appears in the message.
        this(sbdb, checked(wellID, sample, header), header, null, null, null, null, 0, 0, 0, 0f, 0f, 0f, 0f,
                new Audit(), AnalysisType.ANALYSED);
    }

    private static Sample checked(int wellID, Sample sample, AnalystHeader header) throws SBException {
        if (header == null) {
            throw new SBException("No analyst header for an analysis of sample " + sample + " in well " + wellID);
        }
        return sample;
    }

    /**
     * Adds the built occurrence. A taxon already present in the same situation is an error, unless
     * addToExisting, when its count is added to the existing occurrence.
     */
    public void insertOccurrence(TaxonOcc.Builder builder, int wellID, boolean addToExisting) throws SBException {
        // The same occurrence means the same taxon specID and the same situation (compared with
        // ==). With addToExisting, the new count is added to the existing occurrence and the new
        // object is discarded apart from its status.
        TaxonOcc occ = builder.build();
        for (TaxonOcc o : occurrences) {
            if (o.getTaxon().getSpecID() == occ.getTaxon().getSpecID() && o.getSituation() == occ.getSituation()) {
                if (!addToExisting) {
                    throw new SBException("Taxon " + occ.getTaxon() + " (" + occ.getSituation() + ") already recorded by "
                            + header.getAbr());
                }
                o.addCount(occ.getCount());
                status = MergeStatus.merge(status, occ.status);
                return;
            }
        }
        occurrences.add(occ);
        status = MergeStatus.merge(status, occ.status);
    }

    /** Sets the analysis type; BARREN with occurrences needs force, which then drops them. */
    public void updateBarren(int wellID, AnalysisType type, boolean force) throws SBException {
        // Only BARREN is checked; with force the occurrences are cleared first, and any other type
        // is set with no check.
        if (type == AnalysisType.BARREN && !occurrences.isEmpty()) {
            if (!force) {
                throw new SBException("Analysis " + this + " of sample " + sample + " has occurrences: not barren");
            }
            occurrences.clear();
        }
        analysisType = type;
    }

    public void appendNote(String note) {
        // Appends with no separator, and a null note is treated as empty.
        notes = (notes == null ? "" : notes) + note;
    }

    public String getNotes() {
        return notes;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setProximal(int proximal) {
        this.proximal = proximal;
    }

    public void setDistal(int distal) {
        this.distal = distal;
    }

    public char getDiscID() {
        return header.getDisc();
    }

    public AnalystHeader getHeader() {
        return header;
    }

    public List<TaxonOcc> getOccurrences() {
        return occurrences;
    }

    @Override
    public String toString() {
        // Always starts with the header abbreviation, the discipline and the analysis type; each
        // later part is added only when it is set.
        StringBuilder s = new StringBuilder(header.getAbr()).append(' ').append(getDiscID()).append(' ').append(analysisType);
        // Both terms are printed when either one is set, each resolved through term, e.g. "env
        // 3/0".
        if (proximal > 0 || distal > 0) {
            s.append(" env ").append(term(proximal)).append('/').append(term(distal));
        }
        if (qualifier > 0) {
            s.append(" qual ").append(qualifier);
        }
        if (weight > 0) {
            s.append(" weight ").append(weight);
        }
        if (residueWeight > 0 || fraction > 0 || volume > 0) {
            s.append(" residue ").append(residueWeight).append(" fraction ").append(fraction).append(" volume ").append(volume);
        }
        if (lithology != null) {
            s.append(" lithology ").append(lithology);
        }
        if (prepRef != null && !prepRef.isBlank()) {
            s.append(" prep ").append(prepRef);
        }
        if (source != null && !source.isBlank()) {
            s.append(" source ").append(source);
        }
        if (audit.created != null) {
            s.append(" dated ").append(new java.text.SimpleDateFormat("yyyy-MM-dd").format(audit.created));
        }
        if (notes != null && !notes.isBlank()) {
            s.append(' ').append(notes.trim());
        }
        return s.toString();
    }

    /** The name of that term in the header's env scheme, or its number when the scheme is not held. */
    private String term(int termNo) {
        // Finds the scheme whose id is the header's env scheme; if no scheme matches, the bare
        // number is returned.
        for (EnvScheme scheme : sbdb.getEnvSchemes()) {
            if (scheme.getID() == header.getEnvScheme()) {
                return scheme.getTerm(termNo);
            }
        }
        return String.valueOf(termNo);
    }
}
