/*
 * Holds what every lithology entry of a well shares: its database, top depth, Lithology and a
 * status colour. Entries sort by top depth, and the public setters refuse changes while the
 * database is connected. Subclasses supply storing, deleting, DEX and XML output and status
 * updates. The nested Builder checks the required fields before a subclass builds an entry.
 */
package model3;

import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public abstract class LithBase implements SbugsStatus, SortEntry, Comparable
{
	private final SBdb			sbdb;
	double			topDepth;
	Lithology		desc		= null;
	Color			status		= UNKNOWN;

	public Color getStatus() {
		return status;
	}

	LithBase(SBdb sbdb) {
		this.sbdb = sbdb;
	}

	/**
	 * Shares the source's Lithology object and keeps its status, unlike the next constructor.
	 */
	LithBase(SBdb db, LithBase rhs) {
		sbdb = db;
		desc = rhs.desc;
		topDepth = rhs.topDepth;
		status = rhs.status;
	}

	/**
	 * Looks the lithology up again by code in the target database and marks the copy as not
	 * stored, so the entry can be moved into another database.
	 */
	LithBase(LithBase rhs, SBdb sbdb) throws SQLException, SBException {
		this.sbdb = sbdb;
		topDepth = rhs.topDepth;
		desc = sbdb.getLithdesc().getLithology(rhs.getLithCode());
		assert desc != null;
		status = NOTSTORED;
	}

	public String statusString() {
		return toString();
	}

	@Override
	public int compareTo(Object rhs) {
		return compareTo((LithBase) rhs);
	}

	/**
	 * Compares top depth only, so entries with the same top compare equal whatever their
	 * lithology.
	 */
	public int compareTo(LithBase rhs) {
		if (rhs.getTopDepth() < topDepth) {
			return 1;
		} else if (rhs.getTopDepth() > topDepth) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		if (desc != null) {
			return desc.getDescr();
		} else {
			return String.valueOf(getLithCode());
		}
	}

	public Lithology getLithology() {
		return desc;
	}

	/**
	 * While the database is connected any change is refused with SBException.
	 */
	public void setLithology(Lithology lith) throws SBException, SQLException {
		//public therefore protected by hand...
		if (getSbdb() != null && getSbdb().isConnected()) {
			throw new SBException("Attempt to set Lithology field");
		}

		desc = lith;
	}

	public double getTopDepth() {
		return topDepth;
	}

	public void setTopDepth(double depth) throws SBException {
		//public therefore protected by hand...
		if (sbdb != null && sbdb.isConnected()) {
			throw new SBException("Attempt to set Lithology field");
		}

		topDepth = depth;
	}

	void store(int wellID) throws SQLException {
		store(sbdb, wellID);
	}

	abstract void store(SBdb sbdb, int wellID) throws SQLException;

	abstract void writeDEX(FileWriter out, String eol, char units) throws IOException;

	abstract void writeXML(BufferedWriter out, int indent, char units) throws IOException;

	public abstract void delete(int wellID, Statement stmt) throws SQLException;

	public abstract void updateStatus(List<LithBase> oldData, boolean oldDataStored);

	/**
	 * Every entry must have a lithology. Each pair of intervals is then checked in both orders,
	 * and the first overlap found is reported. Depths are truncated to whole millimetres before
	 * SB.checkOverlap sees them; for example, 12.3456 becomes 12345.
	 */
	public static void check(List<LithBase> list, char unitChar) throws SBException
	{
		DepthUnits units = DepthUnits.getUnits(unitChar);
		for (LithBase base : list) {
			if (base.getLithology() == null)
				throw new SBException("Lithology at depth : " + DepthUtils.convFromM(base.getTopDepth(), units) + " is null");

			for (LithBase comp : list) {
				if (base == comp)
					continue;

				if (base instanceof LithInterval && comp instanceof LithInterval) {
					LithInterval int1 = (LithInterval) base, int2 = (LithInterval) comp;

					// call checkOverlap with ints in millimetres:
					int nzTD = (int) (int1.getTopDepth() * 1000.0);
					int nzBD = (int) (int1.getBaseDepth() * 1000.0);
					int cTD = (int) (int2.getTopDepth() * 1000.0);
					int cBD = (int) (int2.getBaseDepth() * 1000.0);

					try {
						SB.checkOverlap(nzTD, nzBD, cTD, cBD);
					} catch (SBException ex) {
						// The message holds this interval's range in the chosen units, the overlap
						// text and the other entry's toString.
						throw new SBException(DepthUtils.convFromM(int1.getTopDepth(), units) + "-" + DepthUtils.convFromM(int1.getBaseDepth(), units) + " " + ex.getMessage() + " " + comp);
					}
				}
			}
		}
	}

	//Builder
	public static abstract class Builder
	{
		private final SBdb		sbdb;
		private final double	topDepth;
		private final Lithology	desc;
		Color					status				= UNKNOWN;

		/**
		 * A null database or lithology is refused here, so build never gets an entry without them.
		 */
		Builder(SBdb sbdb, double topDepth, Lithology desc) {
			super();
			if (sbdb == null)
				throw new IllegalArgumentException("Attempt to create LithBase builder will null sbdb");
			this.sbdb = sbdb;
			this.topDepth = topDepth;
			if (desc == null)
				throw new IllegalArgumentException("Attempt to create LithBase builder will no Lithology");
			this.desc = desc;
		}

		abstract LithBase build();

		double getTopDepth() {
			return topDepth;
		}

		Lithology getLithology() {
			return desc;
		}
	}

	LithBase(Builder builder) {
		this.sbdb = builder.sbdb;
		this.topDepth = builder.topDepth;
		this.desc = builder.desc;
		this.status = builder.status;
	}

	SBdb getSbdb() {
		return sbdb;
	}

	/**
	 * Zero stands for no lithology; LithInterval's store and writeXML skip code 0.
	 */
	int getLithCode() {
		return desc != null ? desc.getLithID() : 0;
	}
}
