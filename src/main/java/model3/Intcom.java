/*
 * An interpretation comment over a depth range of a well, built through its Builder. Building
 * rejects blank comments and takes the creator from the database's current user. toString renders
 * the comment as one line.
 */
package model3;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import util.InvalidFieldException;

/** An interpretation comment over a depth range (metres) of a well, filed under an interval data type. */
public class Intcom {

    private final int type;
    private final double top, base;
    private final String comments, creator;

    private Intcom(Builder b) {
        this.type = b.type;
        this.top = b.top;
        // With no baseDepth call the range shrinks to the single top depth.
        this.base = b.base != null ? b.base : b.top;
        this.comments = b.comments.strip();
        // Null when no database or no current user is given, and toString then leaves out the
        // creator.
        this.creator = b.db != null && b.db.getUser() != null ? b.db.getUser().getAbr() : null;
    }

    int getType() {
        return type;
    }

    @Override
    public String toString() {
        // getIGDName indexes type - 1, so the type must be 1 to 5. Top 1200.5 with base 1210 gives
        // "1200.50-1210.00 m". A base that defaulted to the top shows only "1200.50 m".
        return IGDInterval.getIGDName(type) + " " + String.format(Locale.ROOT, "%.2f", top)
                + (base != top ? String.format(Locale.ROOT, "-%.2f", base) : "") + " m"
                + (creator != null ? " (" + creator + ")" : "") + ": " + comments.replaceAll("\\s*\\R\\s*", " / ");
    }

    public static class Builder {

        private final SBdb db;
        private final int type;
        private final double top;
        /**
         * A boxed Double, so null means no base depth was given.
         */
        private Double base;
        private String comments;

        public Builder(SBdb db, int type, double top) {
            this.db = db;
            this.type = type;
            this.top = top;
        }

        public Builder baseDepth(double base) {
            this.base = base;
            return this;
        }

        public Builder comments(String comments) {
            this.comments = comments;
            return this;
        }

        /**
         * isBlank is also true for null, so Intcom's strip() never gets a null.
         */
        Intcom build() throws InvalidFieldException {
            if (StringUtils.isBlank(comments)) {
                throw new InvalidFieldException("Interpretation comment blank");
            }
            return new Intcom(this);
        }
    }
}
