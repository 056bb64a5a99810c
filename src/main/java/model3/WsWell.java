package model3;

import java.awt.Color;
import java.util.Set;
import java.util.TreeSet;

import util.status.MergeStatus;

/** A well held in a workspace: it records the data types read into the workspace and a merged status. */
public class WsWell extends Well {

    public Color status = NOTSTORED;
    public final Set<Integer> dataTypes = new TreeSet<>();

    public WsWell(SBdb ws, WellHeader header) {
        super(ws, header);
    }

    /** Records the data types and merges each sample's analyses into it, and all samples into the well. */
    public void updateStatus(Set<Integer> dataTypes) {
        // Replaces the previously recorded data types rather than adding to them.
        this.dataTypes.clear();
        this.dataTypes.addAll(dataTypes);
        Color merged = null;
        for (Sample s : getSamples()) {
            for (Smpdtl d : s.getSmpdtls()) {
                // Each sample's status starts from its own value, so repeated calls keep merging
                // into it.
                s.status = MergeStatus.merge(s.status, d.status);
            }
            merged = merged == null ? s.status : MergeStatus.merge(merged, s.status);
        }
        // A well with no samples stays NOTSTORED.
        status = merged == null ? NOTSTORED : merged;
    }
}
