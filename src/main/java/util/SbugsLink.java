package util;

/** A workspace object that may be linked to its stored counterpart in the database. */
public interface SbugsLink {

    /** The linked counterpart, null when there is none. */
    SbugsLink getLink();
}
