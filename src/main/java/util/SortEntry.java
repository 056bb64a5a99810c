package util;

/** An entry of a list kept in the order of its sort key. */
public interface SortEntry {

    /** The key: string order is the list order. */
    String getSortEntry();

    /** True when the two entries stand for the same thing (usually: equal sort keys). */
    boolean isFuncEquivalent(SortEntry e);
}
