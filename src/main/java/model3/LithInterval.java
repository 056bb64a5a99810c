/*
 * Represents a lithology spanning a top and a base depth in a well, kept as a row of the SBILITH
 * table with the well ID, both depths and the lithology ID. writeDEX and writeXML output the
 * depths in the caller's units, while store and delete keep status in step with the table.
 * updateStatus compares the interval with a list of earlier entries to set STORED, NOTSTORED or
 * CONFLICT. getSortEntry gives a text key that orders by top depth, then base depth.
 */
package model3;

import com.valdetix.util.depth.DepthParseException;
import com.valdetix.util.depth.DepthUtils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public class LithInterval extends LithBase implements SbugsStatus, SortEntry
{
	double	baseDepth	= 0.0;

	@Override
	public String getSortEntry() {
		// Depths become centimetres plus 10000000, padded to eight characters, so as text they
		// sort like numbers. Example: top 12.345, base 20.0 and code 7 give 10001235-10002000-7.
		int top = (int) Math.round(getTopDepth() * 100.0) + 10000000;
		String entry = "" + top;
		while (entry.length() < 8)
			entry = " " + entry;
		int base = (int) Math.round(getBaseDepth() * 100.0) + 10000000;
		String sbase = "" + base;
		while (sbase.length() < 8)
			sbase = " " + sbase;
		return entry + "-" + sbase + "-" + getLithCode();
	}

	@Override
	public Color getStatus() {
		return status;
	}

	public LithInterval(SBdb sbdb) {
		super(sbdb);
		status = UNKNOWN;
	}

	// Copies the interval and stores it against the given well
	LithInterval(SBdb sbdb, int wellID, LithInterval wsLithInterval) throws SQLException, SBException {
		super(wsLithInterval, sbdb);
		baseDepth = wsLithInterval.baseDepth;
		status = NOTSTORED;
		store(sbdb, wellID);
	}

	public LithInterval(SBdb db, LithInterval lithInterval) {
		super(db, lithInterval);
		baseDepth = lithInterval.baseDepth;
	}

	public double getBaseDepth() {
		return baseDepth;
	}

	public void setBaseDepth(double depth) throws SBException {
		//public therefore protected by hand...
		if (getSbdb() != null && getSbdb().isConnected()) {
			throw new SBException("Attempt to set Lithology field");
		}

		baseDepth = depth;
	}

	@Override
	void writeDEX(FileWriter out, String eol, char units) throws IOException {
		out.write("[INTERVAL " + SB.getDepthString(topDepth, units, 2).trim() + " - " + SB.getDepthString(baseDepth, units, 2).trim() + "]" + eol);
		out.write("Interval Lithology = " + toString() + eol);
		out.write("  Top depth : " + SB.getDepthString(topDepth, units, 2).trim() + eol);
		out.write("  Base depth : " + SB.getDepthString(baseDepth, units, 2).trim() + eol);
		out.write("  Dictionary ID : " + getLithCode() + eol);
		out.write(eol);
	}

	/**
	 * Missing TopDepth or BaseDepth children leave the depth at 0.0, and a missing LithologyID
	 * leaves no lithology. Only depth parse errors become SBException; a non-numeric LithologyID
	 * throws NumberFormatException.
	 */
	LithInterval(SBdb db, Element xml) throws SBException, SQLException {

		super(db);

		try {
			String strg; //temp string

			//Depth details
			if ((strg = xml.getChildTextNormalize("TopDepth")) != null) {
				topDepth = DepthUtils.parseDepthString(strg);
			}

			if ((strg = xml.getChildTextNormalize("BaseDepth")) != null) {
				baseDepth = DepthUtils.parseDepthString(strg);
			}

			//Lithology Description
			if ((strg = xml.getChildTextNormalize("LithologyID")) != null) {
				int lithCode = Integer.parseInt(strg);
				desc = db.getLithdesc().getLithology(lithCode);
			}
		} catch (DepthParseException e) {
			throw new SBException("Error parsing depth string" + e);
		}
	}

	public LithInterval(SBdb sbdb, double topDepth, double baseDepth, Lithology lithology) {
		super(sbdb);
		this.topDepth = topDepth;
		this.baseDepth = baseDepth;
		desc = lithology;
		status = NOTSTORED;
	}

	@Override
	void writeXML(BufferedWriter out, int indent, char units) throws IOException {
		String ind1 = SB.getXMLIndent(indent);
		out.write(ind1 + "<LithologyInterval Depth=\"" + SB.getDepthString(topDepth, units, 2).trim()
				+ " - " + SB.getDepthString(baseDepth, units, 2).trim() + "\">\n");

		String ind2 = SB.getXMLIndent(indent + 3);
		// Child elements are written only when non-empty, and LithologyID only for a positive
		// code. The attribute holds both depths in the given units.
		if (toString() != null && toString().length() > 0) {
			out.write(ind2 + "<Lithology>" + SB.getXMLstring(toString()) + "</Lithology>\n");
		}

		String tdepth = SB.getDepthString(topDepth, units, 2).trim();
		if (tdepth != null && tdepth.length() > 0) {
			out.write(ind2 + "<TopDepth>" + tdepth + "</TopDepth>\n");
		}

		String bdepth = SB.getDepthString(baseDepth, units, 2).trim();
		if (bdepth != null && bdepth.length() > 0) {
			out.write(ind2 + "<BaseDepth>" + bdepth + "</BaseDepth>\n");
		}

		if (getLithCode() > 0) {
			out.write(ind2 + "<LithologyID>" + getLithCode() + "</LithologyID>\n");
		}

		out.write(ind1 + "</LithologyInterval>\n");
	}

	@Override
	final void store(SBdb sbdb, int wellID) throws SQLException {

		// Because of the status check, repeat calls insert only once, since the insert sets
		// STORED. An interval without a positive lithology code is never written.
		if (getLithCode() > 0 && status == NOTSTORED) {
			String sql = "INSERT INTO " + sbdb.DBTableName("SBILITH") + " (well_Id,top_depth,base_depth,lith_id) VALUES (" + wellID + "," + topDepth + ","
					+ baseDepth + "," + getLithCode() + ")";
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			status = STORED;
		}
	}

	@Override
	public void delete(int wellID, Statement stmt) throws SQLException {

		if (wellID <= 0)
			throw new IllegalStateException("Attempt to delete lithology from wellID: " + wellID);

		// Rows are matched by a top depth within 0.0029 either side, so top 100.0 matches 99.9971
		// to 100.0029. Base depth and lithology are not part of the condition.
		String sql = "DELETE FROM " + getSbdb().DBTableName("SBILITH") + " WHERE well_id=" + wellID + " AND top_depth >=" + (topDepth - 0.0029f)
				+ " AND top_depth <=" + (topDepth + 0.0029f);

		Statement statement;
		// A statement created here is closed after use; a statement passed in by the caller is
		// left open.
		if (stmt == null)
			statement = getSbdb().getDatabase().createStatement();
		else
			statement = stmt;
		try {
			statement.executeUpdate(getSbdb().modQuery(sql));
		} finally {
			if (stmt == null)
				statement.close();
		}
		// Once deleted, the interval counts as not stored, so a later store inserts it again.
		status = NOTSTORED;
	}

	public static void deleteAll(SBdb sbdb, int wellID) throws SQLException, SBException {
		if (wellID == 0)
			throw new SBException("Attempt to delete null lithology interval from well");

		String sql = "DELETE FROM " + sbdb.DBTableName("SBILITH") + " WHERE well_id=" + wellID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	@Override
	public void updateStatus(List<LithBase> oldData, boolean oldDataStored) {

		Iterator<LithBase> en = oldData.iterator();
		// Depths are compared as whole centimetres, so 12.345 becomes 1235 and tiny float
		// differences still match.
		int nzTD = (int) Math.round(topDepth * 100.0);
		int nzBD = (int) Math.round(baseDepth * 100.0);
		int cTD, cBD;
		status = NOTSTORED;
		while (en.hasNext()) {
			LithBase lithBase = en.next();

			// Every entry that is not a LithQualifier is cast to LithInterval.
			if (lithBase != this && !(lithBase instanceof LithQualifier)) {
				LithInterval lithInt = (LithInterval) lithBase;
				cTD = (int) Math.round(lithInt.topDepth * 100.0);
				cBD = (int) Math.round(lithInt.baseDepth * 100.0);

				// Identical top and base end the scan. The status becomes STORED when the old data
				// was stored and CONFLICT when the lithology code differs; otherwise it stays
				// NOTSTORED.
				if (cTD == nzTD && cBD == nzBD) {
					if (oldDataStored)
						status = STORED;

					if (getLithCode() != lithInt.getLithCode())
						status = CONFLICT;
					break;
				} else if (nzTD == nzBD) // point zone within interval?
                {
					if (nzTD > cTD && nzTD < cBD)
						status = CONFLICT;

					if (nzTD == cTD && nzTD == cBD)
						status = CONFLICT;
				} else {
					// The four checks catch crossing the other top, crossing the other base, lying
					// inside it (sharing its top or base or not), and enclosing it; touching at an edge
					// is not a conflict.
					if (nzTD < cTD && nzBD > cTD)
						status = CONFLICT;

					// Example: this interval at 1000-2000 against one at 1500-2500 conflicts
					// through the check above. Against 2000-3000 no check fires, because 2000 is
					// not greater than 2000.
					if (nzTD < cBD && nzBD > cBD)
						status = CONFLICT;

					if (nzTD >= cTD && nzBD <= cBD)
						status = CONFLICT;

					if (nzTD < cTD && nzBD > cBD)
						status = CONFLICT;
				}

				// A conflict stops the scan. Otherwise a later exact match can still set STORED or
				// CONFLICT.
				if (status == CONFLICT)
					break;
			}
		}
	}

	/*
	 * Equivalent when the sort entries match.
	 */
	@Override
	public boolean isFuncEquivalent(SortEntry e) {
		if (getSortEntry().compareTo(e.getSortEntry()) == 0)
			return true;

		return false;
	}

	/*
	 * True when the given interval's top lies within 0.5 of this interval's base.
	 */
	public boolean isNeighbourAbove(LithInterval i) {
		if (Math.abs(i.getTopDepth() - baseDepth) < 0.5)
			return true;

		return false;
	}

	/*
	 * True when the given interval's base lies within 0.5 of this interval's top.
	 */
	public boolean isNeighbourBelow(LithInterval i) {
		if (Math.abs(i.getBaseDepth() - topDepth) < 0.5)
			return true;

		return false;
	}

	//Builder
	public static class Builder extends LithBase.Builder {
		final double baseDepth;

		public Builder(SBdb sbdb, double topDepth, Lithology desc, double baseDepth) {
			super(sbdb, topDepth, desc);

			// Equal top and base are allowed and give a zero-thickness zone; the base builder
			// refuses a null database or lithology.
			if (baseDepth < topDepth)
				throw new IllegalArgumentException("Attempt to create LithInterval buider when base depth is less than top depth");
			this.baseDepth = baseDepth;
		}

		/**
		 * Keeps this interval's database and depths but uses the new lithology; a null lithology
		 * throws IllegalArgumentException.
		 */
		static Builder copyOf(LithInterval rhs, Lithology newLith) throws SBException {
			return new Builder(rhs.getSbdb(), rhs.topDepth, newLith, rhs.baseDepth);
		}

		@Override
		LithInterval build() {
			// Goes through the private constructor, which takes the shared fields from LithBase
			// and the base depth from this builder.
			return new LithInterval(this);
		}

		double getBaseDepth() {
			return baseDepth;
		}
	}

	private LithInterval(Builder builder) {
		super(builder);
		this.baseDepth = builder.baseDepth;
	}
}
