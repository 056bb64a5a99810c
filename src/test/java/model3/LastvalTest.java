/*
 * Checks the Lastval preference store: overwriting, per-well keys that fall back to the general
 * key, deletion by an empty value, and typed reads that return defaults.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class LastvalTest {

    @Test
    void putReadBackAndPerWellFallback() throws Exception {
        SBdb db = TestDb.open();
        Lastval.putString(db, "dir", "/data");
        Lastval.putString(db, "dir", "/data2");
        assertEquals("/data2", Lastval.getString(db, "dir"));
        // The assertion expects the per-well value to be stored under the well id, an underscore
        // and the name, cut here to 12 characters.
        Lastval.tryPutString(db, 123456, "colour", "red");
        assertEquals("red", Lastval.getString(db, "123456_colou"));
        assertEquals("red", Lastval.tryGetString(db, 123456, "colour"));
        Lastval.tryPutString(db, "colour", "blue");
        // A well with no value of its own falls back to the general key, while 123456 keeps its
        // own.
        assertEquals("blue", Lastval.tryGetString(db, 7, "colour"));
        assertEquals("red", Lastval.tryGetString(db, 123456, "colour"));
        TestDb.close(db);
    }

    @Test
    void emptyValueDeletesAndTypedReadsFallBack() throws Exception {
        SBdb db = TestDb.open();
        Lastval.putString(db, "dir", "/data");
        // Putting an empty string deletes the row, and a missing key then reads as empty.
        Lastval.putString(db, "dir", "");
        assertEquals(0, TestDb.count(db, "pref_user"));
        assertEquals("", Lastval.getString(db, "dir"));
        assertEquals(7, Lastval.getInt(db, "n", 7));
        Lastval.putString(db, "n", "x1");
        // A value that is not a number also gives the default.
        assertEquals(7, Lastval.getInt(db, "n", 7));
        assertNull(Lastval.getColour(db, "n"));
        Lastval.putColour(db, "col", new Color(1, 2, 3));
        assertEquals(new Color(1, 2, 3), Lastval.getColour(db, "col"));
        // deleteLike with co removes the col entry.
        Lastval.deleteLike(db, "co");
        Lastval.delete(db, "n");
        assertEquals(0, TestDb.count(db, "pref_user"));
        TestDb.close(db);
    }
}
