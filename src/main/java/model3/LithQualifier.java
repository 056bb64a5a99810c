package model3;

/**
 * A lithology entry that qualifies the lithology at a single depth rather than spanning an
 * interval; comparisons between intervals (LithInterval.updateStatus) skip it.
 */
public abstract class LithQualifier extends LithBase {

    /**
     * The constructor is package-level, so subclasses must live in this package.
     */
    LithQualifier(SBdb sbdb) {
        super(sbdb);
    }
}
