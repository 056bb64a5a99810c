package util.status;

import java.awt.Color;

/** Storage status of a workspace object against the database, shown as a colour. */
public interface SbugsStatus {

    /**
     * Compared with equals, so any Color with the same RGB and alpha matches.
     */
    Color UNKNOWN = new Color(192, 192, 192);
    Color NOTSTORED = new Color(255, 96, 96);
    Color STORED = new Color(96, 208, 96);
    Color CONFLICT = new Color(255, 0, 255);
    Color PARTSTORED = new Color(255, 200, 0);
}
