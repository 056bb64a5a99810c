package model3;

import com.valdetix.model3.well.analysis.Situation;

import java.awt.Color;
import java.util.HashSet;

import util.status.SbugsStatus;

/** An occurrence of a taxon in one analysis of a sample: a count and/or a semi-quantitative abundance code. */
public class TaxonOcc implements SbugsStatus {

    private final Taxon taxon;
    private final Situation situation;
    private final boolean questionable;
    private final boolean marker;
    private final int imageSetID;
    private final String subjAbund;
    private final String comment;
    private int count;
    public Color status;

    public static class Builder {
        private final SBdb sbdb;
        private final Taxon taxon;
        private final Situation situation;
        private final boolean questionable;
        private final int imageSetID;
        private int count;
        private String subjAbund;
        private boolean marker;
        private String comment;

        /** imageSetID: the occurrence's image set, 0 when none. */
        public Builder(SBdb sbdb, Taxon taxon, Situation situation, boolean questionable, int imageSetID) {
            this.sbdb = sbdb;
            this.taxon = taxon;
            // A null situation becomes INSITU, so getSituation never returns null.
            this.situation = situation == null ? Situation.INSITU : situation;
            this.questionable = questionable;
            this.imageSetID = imageSetID;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder subjAbund(String subjAbund) {
            this.subjAbund = subjAbund;
            return this;
        }

        public Builder marker(boolean marker) {
            this.marker = marker;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public TaxonOcc build() {
            // A builder may be made without a taxon. Only build() rejects it.
            if (taxon == null) {
                throw new IllegalStateException("Occurrence without a taxon");
            }
            return new TaxonOcc(this);
        }

        /**
         * A spreadsheet cell: an integer is a count, letters only an abundance code (upper-cased);
         * a '?' before or after marks it questionable and "?" alone is a questionable count of 1.
         * "0" gives null; any other text gives null and is added to rejects.
         */
        public static Builder parseOcc(SBdb sbdb, Taxon taxon, String cell, HashSet<String> rejects) {
            String t = cell == null ? "" : cell.trim();
            boolean q = false;
            // Only one '?' is stripped, and a leading one wins. "?5?" leaves "5?", which matches
            // neither pattern and goes to rejects.
            if (t.startsWith("?")) {
                q = true;
                t = t.substring(1).trim();
            } else if (t.endsWith("?")) {
                q = true;
                t = t.substring(0, t.length() - 1).trim();
            }
            if (q && t.isEmpty()) {
                // A questionable mark with nothing else counts one specimen.
                return new Builder(sbdb, taxon, Situation.INSITU, true, 0).count(1);
            }
            // At most nine ASCII digits, so parseInt cannot overflow (999999999 is below 2^31-1).
            // A ten-digit count is rejected.
            if (t.matches("\\d{1,9}")) {
                int n = Integer.parseInt(t);
                return n == 0 ? null : new Builder(sbdb, taxon, Situation.INSITU, q, 0).count(n);
            }
            // Letters of any script count, not only A-Z.
            if (t.matches("\\p{L}+")) {
                return new Builder(sbdb, taxon, Situation.INSITU, q, 0).subjAbund(t.toUpperCase());
            }
            // A null or blank cell also ends here. The cell is added as given (untrimmed, or
            // null), not as parsed.
            if (rejects != null) {
                rejects.add(cell);
            }
            return null;
        }
    }

    private TaxonOcc(Builder b) {
        taxon = b.taxon;
        situation = b.situation;
        questionable = b.questionable;
        marker = b.marker;
        imageSetID = b.imageSetID;
        subjAbund = b.subjAbund;
        comment = b.comment;
        count = b.count;
        // Not yet written anywhere: in a workspace that is "not stored"; in a database it is not known yet.
        status = (b.sbdb != null && b.sbdb.isConnected()) ? UNKNOWN : NOTSTORED;
    }

    public Taxon getTaxon() {
        return taxon;
    }

    public Situation getSituation() {
        return situation;
    }

    public int getCount() {
        return count;
    }

    /**
     * Count is the only value changed after build, apart from the public status.
     */
    void addCount(int more) {
        count += more;
    }

    @Override
    public String toString() {
        // The count is shown even for an abundance-only occurrence, where it is 0.
        return taxon + " " + count + (questionable ? "?" : "") + " " + situation + (marker ? " marker" : "")
                + (subjAbund == null || subjAbund.isBlank() ? "" : " " + subjAbund)
                + (comment == null || comment.isBlank() ? "" : " (" + comment + ")")
                + (imageSetID > 0 ? " image set " + imageSetID : "");
    }
}
