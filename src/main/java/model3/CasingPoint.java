/*
 * Holds one casing depth and its diameter text, reads it from DEX sections or XML, and writes it
 * back in both forms. It also keeps the point in the database CASING table. A status colour tracks
 * whether the point is stored, not stored or in conflict, and store only inserts while the status
 * is NOTSTORED. The constructor that takes two databases stores a copy of a workspace point and
 * sets that point's link to the copy, so the workspace point can report the database copy's
 * status. Sorting, equivalence and status checks all match depths at truncated hundredths.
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
import java.util.Date;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/** For remembering depths of casing. */
public class CasingPoint implements SbugsStatus, SortEntry {
  /**
   * Null until a database copy is built from this point; while null, getDbStatus and
   * dbStatusString return null.
   */
  CasingPoint link = null;
  private double depth;
  private String diameter = "";
  private Audit audit = new Audit();
  Color status = SbugsStatus.UNKNOWN;

  public CasingPoint(double depth, String diameter) {
    this.depth = depth;
    setDiameter(diameter);
    status = NOTSTORED;
  }

  public CasingPoint(CasingPoint rhs) {
    copy(rhs);
  }

  /**
   * Takes the workspace point's audit and status before storing, so nothing is inserted unless
   * that status is NOTSTORED.
   */
  CasingPoint(SBdb db, SBdb wsDB, int wellID, CasingPoint ws) throws SQLException, SBException {
    copy(ws);
    audit = new Audit(db, wsDB, ws.audit);
    status = ws.status;
    store(db, wellID);
    ws.link = this;
  }

  @Override
  public String getSortEntry() {
    // Depth in hundredths, truncated and left-padded with spaces to seven characters, so string
    // order follows numeric order for non-negative depths that fit: 12.345 gives "   1234".
    String entry = "" + (int) (depth * 100);

    while (entry.length() < 7) {
      entry = " " + entry;
    }
    return entry;
  }

  /**
   * Labels are matched case-insensitively and unknown labels are ignored; the status stays at its
   * UNKNOWN default.
   */
  CasingPoint(DEXFile.DEXsection section) throws DepthParseException {
    String label, value;
    for (int i = 0; i < section.label.size(); i++) {
      label = section.label.get(i).toUpperCase();
      value = section.value.get(i);

      if (label.equalsIgnoreCase("Diameter")) {
        setDiameter(value);
      } else if (label.equalsIgnoreCase("Depth")) {
        depth = DepthUtils.parseDepthString(value);
      }
    }
  }

  public CasingPoint(SBdb db, int wellID, double depth, String diameter) throws SQLException {
    this.depth = depth;
    setDiameter(diameter);
    status = NOTSTORED;
    // The current user is recorded as both creator and modifier before the row is inserted.
    audit.created = audit.modified = new Date();
    audit.creator = audit.modifier = db.getUser().getUsrID();
    store(db, wellID);
  }

  public void copy(CasingPoint rhs) {
    depth = rhs.depth;
    diameter = rhs.diameter;
  }

  public double getDepth() {
    return depth;
  }

  /**
   * Returns the diameter as a string.
   *
   * @return Returns the diameter.
   */
  public String getDiameter() {
    return diameter;
  }

  @Override
  public String toString() {
    // Only a trailing "in" or double quote counts as a unit, so "9 5/8" becomes "9 5/8in".
    if (!diameter.endsWith("in")
        && !diameter.endsWith("\"")) { // If diameter doesn't include units
      return diameter + "in"; // Add units
    } else {
      return diameter;
    }
  }

  public String statusString() {
    return toString();
  }

  public Color getDbStatus() {
    return (link != null) ? link.status : null;
  }

  public String dbStatusString() {
    return (link != null) ? link.statusString() : null;
  }

  public Color getStatus() {
    return status;
  }

  public void store(SBdb db, int wellID) throws SQLException {
    if (status == NOTSTORED) {

      // The unit suffix is stripped before storing, so only the number text goes into the diam
      // column.
      String diamString = diameter;
      if (diamString.endsWith("in")) {
        diamString = diamString.substring(0, diamString.length() - 2);
      }
      if (diamString.endsWith("\"")) {
        diamString = diamString.substring(0, diamString.length() - 1);
      }

      try (Statement stmt = db.getDatabase().createStatement()) {
        String sql =
            "INSERT INTO "
                + db.DBTableName("CASING")
                + " (well_id,depth,diam,"
                + Audit.sqlFieldString()
                + ") VALUES ("
                + wellID
                + ","
                + depth
                + ","
                + SB.DBString(diamString)
                + ","
                + audit.sqlInsert(db, stmt)
                + ")";
        stmt.executeUpdate(db.modQuery(sql));
      }
      status = STORED;
    }
  }

  public void delete(SBdb db, int wellID) throws SQLException {
    // Rows are matched within 0.01 of the depth rather than by equality; for a depth of 100.0 this
    // deletes rows strictly between 99.99 and 100.01.
    String sql =
        "DELETE FROM "
            + db.DBTableName("CASING")
            + " WHERE well_id="
            + wellID
            + " AND depth > "
            + (depth - .01)
            + " AND depth < "
            + (depth + .01);
    try (Statement stmt = db.getDatabase().createStatement()) {
      stmt.executeUpdate(db.modQuery(sql));
      status = NOTSTORED;
    }
  }

  public void updateStatus(Casing oldData) {
    CasingPoint casingPoint;
    status = NOTSTORED;

    // Both depths are truncated to hundredths, so 100.004 and 100.009 both give 10000 and count as
    // the same point.
    int nzD = (int) (depth * 100);

    for (int i = 0; i < oldData.getSize(); i++) {
      casingPoint = oldData.getCasingPoint(i);
      if (casingPoint != this) { // We are comparing to the database version
        int cD = (int) (casingPoint.depth * 100);
        if (cD == nzD) {
          status = STORED;
          // A diameter mismatch sets CONFLICT and stops the scan; if no depth matches, the status
          // stays NOTSTORED.
          if (!diameter.equalsIgnoreCase(casingPoint.diameter)) {
            status = CONFLICT;
            return;
          }
        }
      }
    }
  }

  /**
   * Null leaves the diameter unchanged; otherwise " 9-5/8IN " is trimmed, lowercased, loses its
   * trailing "in" and has its hyphen turned into a space, giving "9 5/8".
   */
  private void setDiameter(String diam) {
    if (diam != null) {
      diam = diam.trim().toLowerCase();
      if (diam.endsWith("in")) {
        diameter = diam.substring(0, diam.length() - 2);
      } else if (diam.endsWith("\"")) {
        diameter = diam.substring(0, diam.length() - 1);
      } else {
        diameter = diam;
      }
      diameter = diameter.replace('-', ' ');
    }
  }

  /**
   * writing casing depths to a file.
   *
   * @param out file
   * @param eol EOL to use on output
   * @param units depth units
   */
  void writeDEX(FileWriter out, String eol, char units) throws IOException {
    // The section header uses the trimmed depth string, while the Depth line keeps any padding.
    out.write("[CASING " + SB.getDepthString(depth, units, 2).trim() + "]" + eol);
    out.write("Depth = " + SB.getDepthString(depth, units, 2) + eol);
    out.write("Diameter = " + diameter);
    // Unlike toString, this looks for "in" or a quote anywhere in the text, not only at the end.
    if (diameter.indexOf("in") < 0
        && diameter.indexOf("\"")
        < 0) { // If diameter doesn't include any units, assume they're inches
      out.write("in");
    }
    out.write(eol + eol);
  }

  /**
   * writing casing depth to a file in XML.
   *
   * @param out file
   * @param indent determines indentation of item
   * @param units depth units
   */
  void writeXML(BufferedWriter out, int indent, char units) throws IOException {
    // Only the child elements get this indent; the opening and closing tags are written without
    // it.
    String ind = "";
    while (ind.length() < indent) {
      ind = ind + " ";
    }
    out.write("<CasingPoint Depth=\"" + SB.getDepthString(depth, units, 2).trim() + "\">\n");
    if (SB.getDepthString(depth, units, 2) != null
        && SB.getDepthString(depth, units, 2).length() > 0) {
      out.write(ind + "<Depth>" + SB.getDepthString(depth, units, 2) + "</Depth>\n");
    }
    if (diameter != null && diameter.length() > 0) {
      out.write(ind + "<Diameter>" + diameter);
      if (diameter.indexOf("in")
          < 0
          && diameter.indexOf("\"")
          < 0) { // If diameter doesn't include any units, assume they're inches
        out.write("in");
      }
      out.write("</Diameter>\n");
    }
    out.write("</CasingPoint>\n");
  }

  /**
   * A missing child element leaves that field at its default, depth 0 or an empty diameter.
   */
  CasingPoint(SBdb db, Element xml) throws SBException {
    String strg;
    if ((strg = xml.getChildTextNormalize("Diameter")) != null) {
      setDiameter(strg);
    }
    if ((strg = xml.getChildTextNormalize("Depth")) != null) {
      try {
        depth = DepthUtils.parseDepthString(strg);
      } catch (DepthParseException e) {
        throw new SBException("Error parsing depth string" + e);
      }
    }
  }

  @Override
  public boolean isFuncEquivalent(SortEntry e) {
    // Equivalence compares only the sort entries, i.e. depth in truncated hundredths; diameters
    // are not compared.
    if (this.getSortEntry().compareTo(e.getSortEntry()) == 0) {
      return true;
    } else {
      return false;
    }
  }
}
