package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.taxon.Category;
import com.valdetix.model3.taxon.Genus;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthParseException;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.awt.Color;
import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.CSVGridReader;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class CSVReader {
  public final HashSet<String> rejects = new HashSet<String>();
  boolean setEmptyAsBarren;
  private final Set dataTypes;
  private final SampleType defaultSampleType;
  GridReader in;

  public CSVReader(
      SBdb db,
      GridReader in,
      Set dataTypes,
      char discID,
      char units,
      String analyst,
      int titleRow,
      int catRow,
      int dataRow,
      int wellColumn,
      int topColumn,
      int baseColumn,
      int typeColumn,
      int analystColumn,
      int commentsColumn,
      int weightColumn,
      int labelColumn,
      int taxaColumn,
      int taxaColumnEnd,
      boolean useBioComments,
      boolean isWell,
      boolean setEmptyAsBarren,
      boolean createEmptySmpdtl,
      SampleType sampleType
  ) throws SBException, SQLException, GridReaderException {
    this.in = in;
    this.dataTypes = dataTypes;
    this.setEmptyAsBarren = setEmptyAsBarren;
    this.defaultSampleType = sampleType;

    // With no wells loaded the existing data types are dropped before reading; otherwise this
    // file's types are added to those of the wells already loaded.
    if (db.getnLoadedWells() == 0) {
      dataTypes.clear(); // We're going to lose all the existing data types
    }

    WsWell well;
    String wellName;
    String fileName = in.getFileName();
    // A well column placed after any sample column that is in use (not -1) is rejected, so the
    // well is always known before that row's sample cells are read.
    if ((wellColumn > 0) && (((topColumn >= 0) && (wellColumn > topColumn))
        || ((baseColumn >= 0) && (wellColumn > baseColumn))
        || ((typeColumn >= 0) && (wellColumn > typeColumn))
        || ((analystColumn >= 0) && (wellColumn > analystColumn))
        || ((commentsColumn >= 0) && (wellColumn > commentsColumn))
        || ((weightColumn >= 0) && (wellColumn > weightColumn))
        || ((labelColumn >= 0) && (wellColumn > labelColumn)))) {
      throw new SBException("Error: Well column must be before sample columns");
    }

    // If the wellname is not included in the table, then use the filename
    wellName = null;
    well = null;
    String lastWellName = null;
    // A negative well column means the table has no well names, so one well named after the file
    // takes every row.
    if (wellColumn < 0) {
      well = addWellToWorkspace(db, true, fileName, units, isWell);
      lastWellName = well.getHeader().getWellName();
    }
    List<String> categories = null;

    Double topDepth;
    Double baseDepth;
    String label;
    String sampleTypeString;

    try { // finally close file
      int nRow = 0;
      Sample sample;
      Smpdtl smpdtl;

      // Row order matters: the title row registers taxa by column before data rows look them up
      // with db.getTaxon(col).
      while (in.nextRow()) { // for each row in file
        if (nRow == titleRow) {
          parseTitles(db, taxaColumn);
        } else if (nRow == catRow) {
          categories = parseCategories(taxaColumn);
        } else if (nRow >= dataRow) { // else if we're currently processing a data line
          topDepth = null;
          baseDepth = null;
          label = "";
          sampleTypeString = null;

          String strg;
          sample = null;
          smpdtl = null;
          String comment = null;
          Double weight = null;
          char sampleUnits = units;

          int col = 0;

          while ((strg = in.getNextCell(false)) != null) { // for each cell in the line
            // Empty cells still advance the column count, so every cell keeps its column index.
            if (strg.isEmpty()) {
              col++;
              continue;
            }

            // A cell such as "100-110" in either depth column holds both top and base; the dash
            // must come after the first character, so a leading minus is not taken as a range.
            if (((col == topColumn) || (col == baseColumn)) && (strg.indexOf("-") > 0)) {
              topDepth = DepthUtils.parseDepthString(strg.substring(0, strg.indexOf("-")));
              baseDepth =
                  DepthUtils.parseDepthString(strg.substring(strg.indexOf("-") + 1, strg.length()));
              // When only one depth column is configured, the missing one takes its index, so
              // later rows match the range cell under either name.
              if (topColumn == -1) {
                topColumn = baseColumn;
              } else if (baseColumn == -1) {
                baseColumn = topColumn;
              }
              // When the file default is feet but the depth text names its own unit, it is already
              // parsed into metres, so this row's units are set to metres.
              if (DepthUtils.parseDepthUnitsFromString(strg) != null && units == 'F') {
                sampleUnits = 'M';
              }
            } else if (col == topColumn) {
              if (strg.length() > 0) {
                topDepth = DepthUtils.parseDepthString(strg);
                if (DepthUtils.parseDepthUnitsFromString(strg) != null && units == 'F') {
                  sampleUnits = 'M';
                }
              }
            } else if (col == baseColumn) {
              if (strg.length() > 0) {
                baseDepth = DepthUtils.parseDepthString(strg);
                if (DepthUtils.parseDepthUnitsFromString(strg) != null && units == 'F') {
                  sampleUnits = 'M';
                }
              }
            } else if (col == wellColumn) {
              wellName = strg;
              // A new well is added only when the name differs from the previous row's, so
              // consecutive rows of one well share it.
              if ((wellName != null) && (!wellName.equals(lastWellName))) {
                well = addWellToWorkspace(db, false, wellName, units, isWell);
                lastWellName = wellName;
              }
            } else if (col == typeColumn) {
              sampleTypeString = strg;
            } else if (col == analystColumn) {
              analyst = (strg != null) ? strg.toUpperCase() : null;
            } else if (col == commentsColumn) {
              comment = strg;
            } else if (col == weightColumn) {
              try {
                weight = Double.valueOf(strg.trim());
              } catch (NumberFormatException e) {
                System.out.println("Failed to parse: " + strg + " as weight");
              }
            } else if (col == labelColumn) {
              label = strg;
            } else if ((strg.isEmpty()) || (col < taxaColumn) || (col > taxaColumnEnd)) ;
              // else if we're outside the cell range
            else { // else we're currently processing a taxa cell
              // A taxon cell in a row with no depth abandons the rest of that row; cells after it,
              // such as comments or weight, are never read.
              if ((topDepth == null) && (baseDepth == null)) {
                System.out.println("CSV Reader: Skipping row: " + nRow);
                break;
              }

              // create sample and smpdtl if necessary
              if (smpdtl == null) {
                if (sample == null) {
                  sample = getSample(well, sampleUnits, topDepth, baseDepth, sampleTypeString, label);
                }
                smpdtl = getSmpdtl(db, well, sample, analyst, discID);
              }
              Taxon taxon = db.getTaxon(col);
              if (taxon == null) {
                throw new SBException("Error: Taxon name is blank for column: " + col
                    + ", but data column is not blank.");
              }
              // parseOcc returns null when the cell cannot be parsed; such cells are skipped
              // rather than stopping the read.
              TaxonOcc.Builder occ = TaxonOcc.Builder.parseOcc(db, taxon, strg, rejects);
              if (occ != null) {  // It might fail
                smpdtl.insertOccurrence(occ, well.getWellID(), false); // Occurrence is added
                smpdtl.updateBarren(well.getWellID(), Smpdtl.AnalysisType.ANALYSED, false);
              }
            }

            col++;
          }  // for each cell in the line

          // With createEmptySmpdtl set, a row with a depth but no taxa still gets a sample and an
          // analysis detail.
          if ((smpdtl == null) && (createEmptySmpdtl) && ((topDepth != null) || (baseDepth != null))) {
            if (sample == null) {
              sample = getSample(well, sampleUnits, topDepth, baseDepth, sampleTypeString, label);
            }
            smpdtl = getSmpdtl(db, well, sample, analyst, discID);
          }

          if (comment != null) {
            if ((topDepth == null) && (baseDepth == null)) {
              // A comment on a row with no depth is skipped; the rows after it are still read.
              System.out.println("CSV Reader: Skipping comment for row: " + nRow);
            } else if (useBioComments) {
              if (sample == null) {
                sample = getSample(well, sampleUnits, topDepth, baseDepth, sampleTypeString, label);
              }
              // create Biocom for sample
              Biocom biocom =
                  new Biocom.Builder(
                      db,
                      Discipline.getDisc(discID),
                      db.getUserID(analyst),
                      sample,
                      comment
                  ).build();
              well.getAddInterp(db.getInterp(0)).insertBiocom(biocom);
              addDataType(SBdb.did2comType(discID));
            } else {
              if (smpdtl == null) {
                if (sample == null) {
                  sample = getSample(well, sampleUnits, topDepth, baseDepth, sampleTypeString, label);
                }
                smpdtl = getSmpdtl(db, well, sample, analyst, discID);
              }
              smpdtl.appendNote(comment);
            }
          }

          // A weight is only applied where a detail exists; on a row without one it is skipped.
          if ((weight != null) && (smpdtl != null)) {
            smpdtl.setWeight(weight.floatValue());
          }
        }  // else if we're currently processing a data line

        nRow++;

      }  // for each row in file

      // Categories are applied after all rows are read; a blank mnemonic leaves that column's
      // genus unchanged.
      if (categories != null) {
        for (int col = 0; col < categories.size(); col++) {
          String cat_mnem = categories.get(col);
          if ((cat_mnem != null) && (!cat_mnem.isEmpty())) {
            Taxon taxon = db.getTaxon(col);
            // A category above a column with no registered taxon is an error; the message gives a
            // 1-based column number.
            if (taxon == null) {
              throw new SBException("Error: Taxon name is blank (or duplicated) for column: "
                  + (col + 1) + ", but category is not blank");
            }
            // Try to find the category with the given mnemonic
            Category cat = db
                .getCategoryService()
                .findCategory(cat_mnem)
                // If unsuccessful, then create a category with the mnemonic, in the correct
                // discipline
                .orElseGet(() -> db
                    .getCategoryService()
                    .addCategory(cat_mnem, Discipline.getDisc(discID), cat_mnem, Color.BLACK)
                );

            Genus genus = db.getGenusService().findGenus(taxon.getGenID())
                .orElseThrow(() -> new SBException("No genus"));
            if (!genus.getCategory().equals(cat)) { // If the taxon's genus isn't yet assigned
              // to the correct category, then assign it
              genus.setCategory(cat);
              db.getGenusService().updateGenus(genus.getGenID(), genus);
            }
          }         // else a category isn't present, do nothing
        }
      }


      addDataType(SBdb.did2dtype(discID));

      // Every well's status is recomputed against the collected data types, not only the wells in
      // this file.
      for (Iterator<Well> i = db.getWellIterator(); i.hasNext(); ) {
        ((WsWell) i.next()).updateStatus(dataTypes);
      }

    } catch (DepthParseException e) {
      throw new SBException("Error parsing depth", e);
    } finally {
      // The reader is closed on every exit path, including thrown errors.
      in.close();
    }
  }

  private Sample getSample(
      Well well,
      char sampleUnits,
      Double topDepth,
      Double baseDepth,
      String typeString,
      String label)
      throws SBException, SQLException {
    if ((topDepth == null) && (baseDepth == null)) {
      return null;
    }

    // Depths are stored in metres; each end is converted from the row's units and a missing end
    // stays null.
    topDepth =
        (topDepth == null)
            ? null
            : DepthUtils.convToM(topDepth.doubleValue(), DepthUnits.getUnits(sampleUnits));
    baseDepth =
        (baseDepth == null)
            ? null
            : DepthUtils.convToM(baseDepth.doubleValue(), DepthUnits.getUnits(sampleUnits));

    Sample sample;
    SampleType stype = (typeString != null) ? SampleType.parseType(typeString) : defaultSampleType;

    // Outcrop depths are stored as negative values
    if (well.getType() == 'O') {
      if (topDepth != null) {
        topDepth = -topDepth;
      }
      if (baseDepth != null) {
        baseDepth = -baseDepth;
      }
    }

    // An unrecognised type string falls back to the default type; the raw text is then kept as
    // donorSampleType on any newly added sample.
    SampleType type = stype != null ? stype : defaultSampleType;
    // An existing sample at the same depths and type is reused, so repeated rows add to one
    // sample.
    sample = well.getSample(topDepth, baseDepth, type, false);
    if (sample == null) {
      try {
        sample = well.addSample(topDepth, baseDepth, type.name(), label);
        if (stype == null) {
          sample.donorSampleType = typeString;
        }
      } catch (SBPermissionException pe) {
        throw new IllegalStateException("Unexpected permission exception in workspace");
      }
    }
    return sample;
  }

  WsWell addWellToWorkspace(SBdb db, boolean wellNameIsFileName, String wellName, char units, boolean isWell)
      throws SBException, SQLException {
    WsWell well = db.addWellToWorkspace(0, wellName); // Add well to database
    if (wellNameIsFileName) {
      // The well name is the file name without directory or extension, e.g. "/data/A1.csv" gives
      // "A1"; a path without a dot after the separator makes substring throw.
      String wellCode =
          wellName.substring(wellName.lastIndexOf(File.separatorChar) + 1, wellName.lastIndexOf('.'));
      well.getHeader().setWellName(wellCode);
      well.getHeader().setWellCode(Well.makeCode(wellCode));
    } else {
      well.getHeader().setWellName(wellName);
      well.getHeader().setWellCode(wellName);
    }
    well.getHeader().setWellUnits(units);
    if (!isWell) { // If this is an outcrop and not a well
      well.getHeader().setType(SectionType.OUTCROP);
    }
    well.getSamples(); // Forces loading
    well.loadInterps();
    return well;
  }

  private Smpdtl getSmpdtl(SBdb db, WsWell well, Sample sample, String analyst, char discID)
      throws SBException, SQLException {
    AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
    Smpdtl smpdtl = sample.getSmpdtl(header.getAnalyID());
    if (smpdtl == null) {
      // New details start as BARREN or PREPARED by setEmptyAsBarren; an occurrence later marks
      // them ANALYSED.
      smpdtl = new Smpdtl(db, sample, header, null, null, null, null, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f,
          new Audit(), setEmptyAsBarren ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.PREPARED);
      sample.addDtl(smpdtl);
    }
    return smpdtl;
  }

  private void parseTitles(SBdb db, int taxaColumn) throws SBException, SQLException, GridReaderException {
    if (taxaColumn < 0) {
      return;
    }
    String strg;
    Taxon existing;
    String taxonName;
    int col = 0;
    while ((strg = in.getNextCell()) != null) {
      if (strg.isEmpty()) {
        col++;
        continue;
      }
      // In CSV input, a cell that opens with a quote and has no closing quote is rejected as a
      // broken quoted field.
      if ((in instanceof CSVGridReader) && (strg.charAt(0) == '"') && (!strg.substring(1)
          .contains("\""))) {
        throw new SBException("Quotation chars found on input line");
      }
      if (col >= taxaColumn) { // If this column is a taxon column
        existing = db.getTaxon(col);
        taxonName = SB.removeExcelQuotes(strg);
        if (existing != null) {
          // A taxon already in this column must have the same name, so a second file can only be
          // merged if its taxon columns line up.
          if (!taxonName.equals(existing.toString())) {
            throw new SBException(
                "Attempt to read mismatching spreadsheet files into same workspace");
          }
        } else {
          db.getTaxon(taxonName, col, true);
        }
      }
      col++;
    }
  }

  private List<String> parseCategories(int taxaColumn)
      throws SBException, SQLException, GridReaderException {
    if (taxaColumn < 0) {
      return null;
    }

    String strg;
    int col = 0;
    List<String> categories = new LinkedList<String>();

    // For each cell in line, until last word read
    while ((strg = in.getNextCell()) != null) {
      if (col >= taxaColumn) { // If this column is a taxon column
        if (strg != null) {
          // Mnemonics are upper-cased, so lookups do not depend on the case used in the file.
          strg = strg.toUpperCase(); // All categories are upper case
        }
        categories.add(strg);
      } else {
        // Columns before the taxa get blank entries, keeping list indices equal to column numbers.
        categories.add(""); // categories before first taxon are empty
      }
      col++;
    } // For each cell in line
    return categories;
  }

  private void addDataType(int dType) {
    if (!dataTypes.contains(dType)) {
      dataTypes.add(dType);
    }
  }
}
