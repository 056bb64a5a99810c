package util.status;

import java.awt.Color;

/** Combines the statuses of the parts of an object into the status of the whole. */
public final class MergeStatus implements SbugsStatus {

    private MergeStatus() {
    }

    /**
     * UNKNOWN (or null) gives the other status; equal statuses give that status; a CONFLICT in
     * either wins; any other mix (stored with not stored, or a part stored) is PARTSTORED.
     */
    public static Color merge(Color a, Color b) {
        // Null counts as UNKNOWN. Example: STORED with NOTSTORED gives PARTSTORED, and CONFLICT
        // with STORED gives CONFLICT.
        if (a == null || UNKNOWN.equals(a)) {
            return b;
        }
        if (b == null || UNKNOWN.equals(b) || a.equals(b)) {
            return a;
        }
        if (CONFLICT.equals(a) || CONFLICT.equals(b)) {
            return CONFLICT;
        }
        return PARTSTORED;
    }
}
