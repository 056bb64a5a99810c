package model3;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import util.InvalidFieldException;

/** A named zone of a ranked interval type (biostratigraphy, lithostratigraphy, chronostratigraphy). */
public class IGDIntervalZone extends IGDInterval {

    // Ranks of each type's hierarchy, highest first; rank n is at index n - 1.
    private static final Map<Integer, List<String>> HIERARCHIES = Map.of(
            1, List.of("Zone", "Subzone"),
            2, List.of("Group", "Formation", "Member", "Bed"),
            3, List.of("Era", "Period", "Epoch", "Age"));

    private final int hier, schemeID;
    private final String uppInf, creator;

    private IGDIntervalZone(Builder b) {
        super(b.type, b.top, b.base);
        this.hier = b.hier;
        this.schemeID = b.schemeID;
        // trim() always has a value: the constructor is private, and build() rejects a null or
        // blank name before calling it.
        this.uppInf = b.uppInf.trim();
        // The creator is the database's current user at build time. Without a db or a user it is
        // null, and toString leaves it out.
        this.creator = b.db != null && b.db.getUser() != null ? b.db.getUser().getAbr() : null;
    }

    /**
     * The level (1 = highest) of the named rank in the type's hierarchy, ignoring case. When the
     * name is not a rank of that type: IllegalArgumentException if mustExist, else 0 (unranked).
     */
    public static int getHierNumber(int type, String name, boolean mustExist) {
        // Types without a hierarchy (4 and 5) have no ranks, so every name is unranked there.
        List<String> ranks = HIERARCHIES.getOrDefault(type, List.of());
        for (int i = 0; i < ranks.size(); i++) {
            if (ranks.get(i).equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("No rank '" + name + "' in the " + getIGDName(type) + " hierarchy");
        }
        return 0;
    }

    @Override
    public String toString() {
        List<String> ranks = HIERARCHIES.getOrDefault(type, List.of());
        // hier 0 prints no rank word; e.g. type 2 with hier 3 prints "Lithostratigraphy Member".
        return getIGDName(type) + (hier > 0 ? " " + ranks.get(hier - 1) : "") + ": " + uppInf + ", " + rangeString()
                + " (scheme " + schemeID + (creator != null ? ", " + creator : "") + ")";
    }

    public static class Builder {

        private final SBdb db;
        private final int type, hier, schemeID;
        private final Sample top, base;
        private String uppInf;

        /**
         * hier is a level as returned by getHierNumber; base may be null for a single-sample zone.
         */
        public Builder(SBdb db, int type, Sample top, Sample base, int hier, int schemeID) {
            this.db = db;
            this.type = type;
            this.top = top;
            this.base = base;
            this.hier = hier;
            this.schemeID = schemeID;
        }

        /** The name of the zone's (upper) unit. */
        public Builder uppInf(String name) {
            this.uppInf = name;
            return this;
        }

        IGDIntervalZone build() throws InvalidFieldException {
            if (StringUtils.isBlank(uppInf)) {
                throw new InvalidFieldException(getIGDName(type) + " zone name blank");
            }
            return new IGDIntervalZone(this);
        }
    }
}
