/*
 * Reads and writes per-user settings as text in the pref_user table, each row keyed by pref_key
 * and the user ID of sbdb.user. The char, int and colour accessors convert to and from strings
 * through getString and putString, so every stored value is text. The try variants log
 * SQLException instead of throwing it, and tryPutString also commits. The well variants prefix the
 * key with a well ID and fall back to the plain key.
 */
package model3;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import util.SB;

public class Lastval
{
	/**
	 * An empty stored value, including no row, gives char 0.
	 */
	public static char getChar(SBdb sbdb, String item) throws SQLException {
		String str = getString(sbdb, item);
		char result = 0;
		if (str.length() > 0) {
			result = str.charAt(0);
		}
		return result;
	}

	public static void putChar(SBdb sbdb, String item, char value) throws SQLException {
		putString(sbdb, item, String.valueOf(value));
	}

	public static int getInt(SBdb sbdb, String item) throws SQLException {
		return getInt(sbdb, item, 0);
	}

	/**
	 * A value that fails to parse is printed to standard output and the default is returned. No
	 * row also gives the default, because getString then returns an empty string.
	 */
	public static int getInt(SBdb sbdb, String item, int defaultValue) throws SQLException {
		String str = getString(sbdb, item);
		int result = defaultValue;
		if (str != null && str.length() > 0) {
			try {
				result = Integer.parseInt(str);
			} catch (Exception e) {
				System.out.println("Error getting lastval int value: " + str);
			}
		}
		return result;
	}

	public static void putInt(SBdb sbdb, String item, int value) throws SQLException {
		putString(sbdb, item, String.valueOf(value));
	}

	public static String getString(SBdb sbdb, String item) throws SQLException {
		String result = "";
		// With no matching row for this user the result stays the empty string.
		String sql = "SELECT pref_value FROM " + sbdb.DBTableName("pref_user") + " WHERE pref_key=" + SB.DBString(item) + " AND user_id=" + sbdb.user.getUsrID();
		try (
				Statement stmt = sbdb.getDatabase().createStatement();) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				result = rs.getString("pref_value");
			}
		}
		return result;
	}

	/**
	 * Call this when one lastval item should be used for Windows and another for UNIX.
	 */
	@Deprecated
	public static String getString(SBdb sbdb, String windowsItem, String unixItem) throws SQLException {
		// Only an os.name of exactly SunOS picks the UNIX key; every other platform uses the
		// Windows key.
		if (System.getProperty("os.name").equals("SunOS"))
			return getString(sbdb, unixItem);

		return getString(sbdb, windowsItem);
	}

	/**
	 * Use putString(SBdb sbdb, String item, String value) instead.
	 * */
	@Deprecated
	public static void putString(SBdb sbdb, String windowsItem, String unixItem, String value) throws SQLException {
		if (unixItem != null && System.getProperty("os.name").equals("SunOS"))
			putString(sbdb, unixItem, value);
		else
			putString(sbdb, windowsItem, value);
	}

	public static void putString(SBdb sbdb, String item, String value) throws SQLException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// A null or empty value deletes the row instead of storing an empty string, so
			// getString returns an empty string again.
			if (value != null && !value.isEmpty()) {
				String sql = "SELECT pref_value FROM " + sbdb.DBTableName("pref_user") + " WHERE pref_key=" + SB.DBString(item) + " AND user_id=" + sbdb.user.getUsrID();
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

				// An existing row is updated only when its text differs; with no row a new one is
				// inserted. No commit is made here, so the caller decides when the change is
				// committed.
				if (rs.next()) {
					String existingValue = rs.getString("pref_value");
					if (value != null && !value.equals(existingValue)) {
						sql = "UPDATE " + sbdb.DBTableName("pref_user") + " set pref_value=" + SB.DBString(value) + " WHERE pref_key=" + SB.DBString(item) + " AND user_id=" + sbdb.user.getUsrID();
						stmt.executeUpdate(sbdb.modQuery(sql));
					}
				} else {
					sql = "INSERT INTO " + sbdb.DBTableName("pref_user") + " (pref_value,pref_key,user_id) VALUES (" + SB.DBString(value) + "," + SB.DBString(item) + "," + sbdb.user.getUsrID() + ")";
					stmt.executeUpdate(sbdb.modQuery(sql));
				}
			} else {
				String sql = "DELETE FROM " + sbdb.DBTableName("pref_user") + " WHERE pref_key=" + SB.DBString(item) + " AND user_id=" + sbdb.user.getUsrID();
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}
	}

	/**
	 * Returns null rather than an empty string when the query throws; the exception is logged at
	 * SEVERE.
	 */
	public static String tryGetString(SBdb sbdb, String item) {
		String setting = null;

		try {
			setting = getString(sbdb, item);
		} catch (SQLException ex) {
			Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE, "Error gettting user preference.", ex);
		}

		return setting;
	}

	public static void tryPutString(SBdb sbdb, String item, String value) {
		try {
			putString(sbdb, item, value);
			// Commits straight after the write, unlike putString.
			sbdb.commit();
		} catch (SQLException ex) {
			Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE, "Error setting user preference.", ex);
		}
	}

	// Well referenced preferences
	public static String tryGetString(SBdb db, int wellID, String item) {
		// Example: well 42 and item LithColours give 42_LithColours, 14 characters, cut to
		// 42_LithColou, so items that differ only after the cut share one key. A blank result
		// falls back to the unscoped item.
		String key = wellID + "_" + item;
		if (key.length() > 12) // keys are limited to 12 characters
			key = key.substring(0, 12);

		String s = tryGetString(db, key);

		if (StringUtils.isBlank(s))
			s = tryGetString(db, item); // Try default
		return s;
	}

	// Well referenced preferences
	public static void tryPutString(SBdb db, int wellID, String item, String value) {
		String key = wellID + "_" + item;
		if (key.length() > 12) // keys are limited to 12 characters
			key = key.substring(0, 12);

		tryPutString(db, key, value);

		// Each write commits on its own, and the unscoped value becomes the fallback for wells
		// that have no value of their own.
		tryPutString(db, item, value); // Set default too
	}

	// Colours are stored as "r,g,b"
	public static void putColour(SBdb db, String item, Color colour) throws SQLException {
		String colourString = colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue();
		putString(db, item, colourString);
	}

	public static Color getColour(SBdb db, String item) throws SQLException {
		Color colour = null;
		String colourString = getString(db, item);

		if (colourString != null && colourString.length() > 0) {
			// Anything other than exactly three comma-separated parts, the r,g,b form that
			// putColour writes, gives null.
			String[] comps = colourString.split(",");
			if (comps.length == 3) {
				colour = new Color(Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2]));
			}
		}

		return colour;
	}

	public static void deleteLike(SBdb sbdb, String likeItem) throws SQLException {
		// Removes every key starting with the prefix; unlike delete, the condition has no user_id
		// term.
		String sql = "DELETE FROM " + sbdb.DBTableName("PREF_USER") + " WHERE pref_key like(" + SB.DBString(likeItem + "%") + ")";
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	public static void delete(SBdb sbdb, String item) throws SQLException {
		String sql = "DELETE FROM " + sbdb.DBTableName("PREF_USER") + " WHERE pref_key=" + SB.DBString(item) + " AND user_id=" + sbdb.user.getUsrID();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
}
