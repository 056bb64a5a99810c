/*
 * Imports taxon occurrence counts from the first sheet of a spreadsheet into one new workspace
 * well named after that sheet. The constructor opens the workbook, clears the caller's dataTypes
 * set and passes the sheet to one of two parsers chosen by format. parseSheet reads a titled table
 * with one occurrence per row, found through the column indexes that parseTitles records.
 * parseSheet2 reads a list where a one-cell depth row opens a sample and the two-cell rows after
 * it add taxon counts to that sample. Both parsers give each sample one analysis record under the
 * analyst's header, insert TaxonOcc entries into it, grow the shared dataTypes set through
 * addDataType and pass that set to the well's updateStatus.
 */
package model3;

import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;

/**
 * One instance handles one file, and all parsing runs inside the constructor, so the column
 * indexes, units and specID left on the object reflect that file.
 */
public class SampleOccReaderXLS {
    List nonInserts = new LinkedList();
    int donorSampleID = 1;
    /**
     * The caller's own set: the constructor clears it, the parsers fill it with data type codes,
     * and the same object is handed to the well's updateStatus, so the caller sees the types
     * found.
     */
    Set<Integer> dataTypes;
    /**
     * Column indexes recorded by parseTitles; -1 means the heading was not seen, and since no cell
     * index is -1, the matching value keeps its default in parseSheet.
     */
    int topDepthColumn = -1;
    int baseDepthColumn = -1;
    int sampleTypeColumn = -1;
    int genusColumn = -1;
    int speciesColumn = -1;
    int  countsColumn = -1;
    int taxonColumn = -1;
    /**
     * Starts from the constructor's unit character; parseTitles switches it to feet when a depth
     * heading contains "(ft)", and the parsers convert feet depths to metres.
     */
    DepthUnits units;
    /**
     * Candidate species id offered to every getTaxon call in a run; it advances only when the
     * returned taxon carries it.
     */
    int specID = 1;
    SBdb ws;
    /**
     * Only COLUMN_REPEAT selects parseSheet; ROW_NAMES and any other format value select
     * parseSheet2.
     */
    final int COLUMN_REPEAT = 1;
    final int ROW_NAMES = 2;
    final String defaultSampleType;

    public SampleOccReaderXLS(int format, SBdb ws, File file, Set<Integer> dataTypes,
            Userdef analyst, char discID, char units, String defaultSampleType) throws SBException,
            FileNotFoundException, IOException, SQLException, InvalidFormatException, SampleInsertException, SBPermissionException {
        this.dataTypes = dataTypes;
        this.ws = ws;
        // parseSheet2 never reads headings, so this character alone sets its depth units; in
        // parseSheet a "(ft)" heading can still override it.
        this.units = DepthUnits.getUnits(units);
        this.defaultSampleType = defaultSampleType;

        // The workbook is opened read-only, so closing it, on every path, leaves the file as it is.
        try (Workbook wb = WorkbookFactory.create(file, null, true)) {
            // Cleared only after the workbook has opened, so a file that fails to open leaves the
            // caller's set unchanged.
            dataTypes.clear();

            Sheet sheet = wb.getSheetAt(0);
            System.out.println("processing sheet: " + wb.getSheetName(0)
                    +  "\n");
            // parse first sheet

            if (format == COLUMN_REPEAT) {
                parseSheet(sheet, analyst, discID);
            } else {
                parseSheet2(sheet, analyst, discID);
            }
        }
    }

    /**
     * Reads a table whose header row names the columns, then adds one taxon occurrence per data
     * row, grouping rows with the same depth and type into one sample. Rows above the header also
     * pass through parseTitles, so headings such as GENUS in those rows still set column indexes.
     * Any failure while storing a row stops the whole import as an SBException.
     */
    final void parseSheet(Sheet sheet, Userdef analyst, char discID) throws SBException, SQLException {
        boolean parsedTitles = false;
        WsWell well = null;
        int nRow;

        addDataType(1);
        if (well != null)
            well.updateStatus(dataTypes);
        // One call creates exactly one well, so the whole sheet becomes a single well carrying the
        // sheet's name.
        well = ws.addWellToWorkspace(0, null);

        well.loadInterps();

        System.out.println("Setting well name as: "
                + sheet.getSheetName());
        well.getHeader().setWellName(sheet.getSheetName());
        well.getHeader().setWellCode(Well.makeCode(sheet.getSheetName()));
        well.getHeader().setWellUnits(units.getChar());
        AnalystHeader analyHdr =  well.getAnalystHeader(analyst.getAbr(), discID, 1, true);
        // lastDepth and lastType describe the current sample; lastDepth is kept in metres, after
        // any feet conversion.
        double lastDepth = 0.0;
        String lastType = null;
        Sample sample = null;
        Smpdtl smpdtl = null;
        for (nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            Row row = sheet.getRow(nRow);

            if (row != null) {
                if (!parsedTitles) {  //look for titles
                    parsedTitles = parseTitles(row);
                } else {
                    Double topDepth = null;
                    Double baseDepth = null;
                    // Rows without a type cell use the type "CO".
                    String type = "CO";
                    String genus = null;
                    String species = null;
                    String taxon = null;
                    int counts = 0;
                    // Text that is not a number in a depth or count cell throws
                    // NumberFormatException from this loop, which runs outside the try below, so
                    // that error reaches the caller unwrapped.
                    for (short i = 0; i <= row.getLastCellNum(); i++) {
                        Cell cell = row.getCell(i);
                        if ((cell == null) || (cell.getCellType() == CellType.BLANK)) {
                            continue;
                        }
                        if (i == baseDepthColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                baseDepth = (cell.getNumericCellValue());
                                break;
                            case STRING:
                                baseDepth =  Double.valueOf(cell.getStringCellValue());
                                break;
                            }
                        } else if (i == topDepthColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                topDepth = (cell.getNumericCellValue());
                                break;
                            case STRING:
                                topDepth =  Double.valueOf(cell.getStringCellValue());
                                break;
                            }
                        } else if (i == sampleTypeColumn) {
                            type = cell.getStringCellValue();
                        } else if (i == genusColumn) {
                            genus = cell.getStringCellValue();
                        } else if (i == speciesColumn) {
                            species = cell.getStringCellValue();
                        } else if (i == taxonColumn) {
                            taxon = cell.getStringCellValue();
                        } else if (i == countsColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                counts = (int)(cell.getNumericCellValue());
                                break;
                            case STRING:
                                counts =  Integer.parseInt(cell.getStringCellValue());
                                break;
                            }
                        }
                    }
                    // Rows whose larger depth is under 0.0029, including rows with no depth at
                    // all, are skipped; this test uses the sheet's own units, since it runs before
                    // the feet conversion.
                    if (Math.max(baseDepth == null ? 0.0 : baseDepth.doubleValue(),
                            topDepth == null ? 0.0 : topDepth.doubleValue()) < 0.0029f) {
                        continue;
                    }

                    try {
                        if (units == DepthUnits.F) {
                            if (topDepth != null) {
                                topDepth = DepthUtils.convToM(topDepth.doubleValue(), units);
                            }
                            if (baseDepth != null) {
                                baseDepth = DepthUtils.convToM(baseDepth.doubleValue(), units);
                            }
                        }
                        // A new sample starts when there is none yet, when the larger depth
                        // differs from the last sample's by more than 0.0029 either way, or when
                        // the type changes. Otherwise the row's taxon goes into the current
                        // sample. For example, a last depth of 100.0 and a row at 100.001 share a
                        // sample.
                        if ((sample == null) ||
                                (Math.abs(Math.max(baseDepth == null ? 0.0 : baseDepth.doubleValue(),
                                        topDepth == null ? 0.0 : topDepth.doubleValue()) - lastDepth) > 0.0029f) ||
                                !type.equals(lastType)) {
                            sample = well.addSample(topDepth, baseDepth, type, null);
                            System.out.println("Sample: " + sample.toString() + " Added to well: " + well);
                            // Each new sample gets one analysis record, and every later row with
                            // the same depth and type inserts its occurrence into this same
                            // record.
                            smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", null, null,
                                    0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, new Audit(), Smpdtl.AnalysisType.ANALYSED);
                            sample.insert(smpdtl);
                            lastDepth = Math.max(baseDepth == null ? 0.0 : baseDepth.doubleValue(),
                                    topDepth == null ? 0.0 : topDepth.doubleValue());
                            lastType = type;
                        }

                        if (smpdtl == null) {
                            throw new SBException("Failed to parse smpdtl");
                        }
                        // A taxon cell takes precedence over genus and species; without one, the
                        // lookup name is genus and species joined by a space, such as "Globigerina
                        // bulloides".
                        Taxon taxonRef = ws.getTaxon(taxon == null ? genus + " " + species : taxon, specID, true);
                        // When the taxon comes back with the offered specID, the counter moves on;
                        // for example, offering 5 and getting 5 back makes the next offer 6, while
                        // a taxon with any other id leaves it at 5.
                        if (taxonRef.getSpecID() == specID) {
                            specID++;
                        }
                        // Every occurrence is recorded in situ with the row's count, which stays 0
                        // when the row has no count cell.
                        TaxonOcc.Builder builder = new  TaxonOcc.Builder(ws, taxonRef, Situation.INSITU, false, 0);
                        builder = builder.count(counts);
                        try {
                            smpdtl.insertOccurrence(builder, well.getWellID(), false);
                        } catch (SBException ex) {
                            throw new SBException(ex.getMessage() + " in Sample: " + sample.toString());
                        }
                        sample.status = MergeStatus.merge(sample.status, smpdtl.status);
                        addDataType(1);
                        // Type 1 is recorded for every stored row, plus the type that
                        // SBdb.did2dtype maps from the record's disc id.
                        addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
                    } catch (Exception ex) {
                        System.out.println("Exception ading sample: " + topDepth + "," +
                                baseDepth + "," + type + " to Well:" + well);
                        throw new SBException(ex.getMessage(), ex);
                    }
                }
            }
        }
        // Here the well's status is updated only once, after all rows, with every data type
        // collected.
        if (well != null) {
            well.updateStatus(dataTypes);
        }
    }

    /**
     * Reads a sheet without headings, where the number of cells up to the last non-blank one
     * decides a row's meaning: one cell is a sample depth, two are a taxon name and its count.
     * Rows with more cells, or with a blank first cell, add nothing. Samples use defaultSampleType
     * and the constructor's units, since no heading is read here.
     */
    final void parseSheet2(Sheet sheet, Userdef analyst, char discID)
    throws SBException, SQLException, SampleInsertException, SBPermissionException {
        WsWell well = null;
        int nRow;

        addDataType(1);
        if (well != null) {
            well.updateStatus(dataTypes);
        }
        well = ws.addWellToWorkspace(0, null);

        well.loadInterps();

        System.out.println("Setting well name as: "
                + sheet.getSheetName());
        well.getHeader().setWellName(sheet.getSheetName());
        well.getHeader().setWellCode(Well.makeCode(sheet.getSheetName()));
        well.getHeader().setWellUnits(units.getChar());
        AnalystHeader analyHdr = well.getAnalystHeader(analyst.getAbr(), discID, 1, true);
        Sample sample = null;
        Smpdtl smpdtl = null;
        for (nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            Row row = sheet.getRow(nRow);

            if (row != null) {
                // find last non-blank cell
                int noCols;
                // noCols ends one past the last non-blank cell, but never below 1. For example,
                // "120.5" followed by a blank cell gives getLastCellNum 2; cell 1 is blank, so
                // noCols becomes 1. A row with no cells keeps getLastCellNum's value, and its
                // missing first cell then skips the row.
                for (noCols = row.getLastCellNum(); noCols > 1; noCols--) {
                    Cell cell = row.getCell(noCols - 1);
                    if (!cellIsBlank(cell)) {
                        break;
                    }
                }

                Cell cell = row.getCell(0);

                if ((cell != null) && (cell.getCellType() != CellType.BLANK)) {
                    switch (noCols) {
                    case 1:
                        /*
                         * sample depth row
                         */
                        switch (cell.getCellType()) {
                        case NUMERIC:
                        case FORMULA:
                            Double depth = cell.getNumericCellValue();
                            if (units == DepthUnits.F) {
                                depth = DepthUtils.convToM(depth.doubleValue(), units);
                            }
                            sample = well.addSample(depth.doubleValue(), SampleType.getType(defaultSampleType), null);
                            break;
                        case STRING:
                            // A text depth is parsed by Sample.parseDepthString with the unit
                            // character, and the sheet's default type is set on the builder it
                            // returns.
                            Sample.Builder sampleBuilder = Sample.parseDepthString(cell.getStringCellValue(),
                                    units.getChar(), true, false);
                             sampleBuilder.type( SampleType.getType(defaultSampleType));
                             sample = well.addSample(sampleBuilder, 0, null);
                             break;
                        }
                        System.out.println("Sample: " + sample.toString() + " Added to well: " + well);
                        // Each depth row opens a new sample with a fresh analysis record, and
                        // taxon rows go into that record until the next depth row.
                        smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", null, null,
                                0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, new Audit(), Smpdtl.AnalysisType.ANALYSED);
                        sample.insert(smpdtl);
                        break;
                    // A taxon row before any depth row has no analysis to go into and is refused.
                    case 2:
                        /*
                         * taxon name and count
                         */
                        int counts = 0;
                        // The taxon is looked up, and specID may advance, before the count is
                        // read, so even a row whose count is 0 can move the counter.
                        Taxon taxonRef = ws.getTaxon(cell.getStringCellValue(), specID, true);
                        if (taxonRef.getSpecID() == specID) {
                            specID++;
                        }
                        TaxonOcc.Builder builder = new  TaxonOcc.Builder(ws, taxonRef, Situation.INSITU, false, 0);
                        // Reaching this case means cell 1 passed cellIsBlank, so it exists and is
                        // not text that is empty after trimming.
                        cell = row.getCell(1);
                        switch (cell.getCellType()) {
                        case NUMERIC:
                        case FORMULA:
                            counts = (int)(cell.getNumericCellValue());
                            break;
                        case STRING:
                            String countString = cell.getStringCellValue().trim();
                            if (!countString.isEmpty()) {
                                counts =  Integer.parseInt(countString);
                            }
                            break;
                        }
                        // Only positive counts are stored; rows with 0 or a negative count add no
                        // occurrence and no data types.
                        if (counts > 0) {
                            if (smpdtl == null) {
                                throw new SBException("No sample depth row before taxon: " + taxonRef);
                            }
                            builder = builder.count(counts);
                            try {
                                smpdtl.insertOccurrence(builder, well.getWellID(), false);
                            } catch (SBException ex) {
                                throw new SBException(ex.getMessage() + " in Sample: " + sample.toString());
                            }
                            sample.status = MergeStatus.merge(sample.status, smpdtl.status);
                            addDataType(1);
                            addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
                        }
                        break;
                    }
                }
                // Unlike parseSheet, this refreshes the well status after every row that exists,
                // using the data types gathered so far.
                if (well != null) {
                    well.updateStatus(dataTypes);
                }
            }
        }
    }

    /**
     * Treats a missing cell, a BLANK cell or text that is empty after trimming as blank; numeric,
     * formula, boolean and error cells all count as filled.
     */
    boolean cellIsBlank(Cell cell) {
        if (cell == null) {
            return true;
        }
        switch (cell.getCellType()) {
        case STRING:
            if (cell.getStringCellValue().trim().isEmpty()) {
                return true;
            }
            return false;
        case BLANK:
            return true;
        default:
            return false;
        }
    }

    /**
     * The set itself already ignores duplicates, so each code appears in it once either way.
     */
    void addDataType(int dType) {
        if (!dataTypes.contains(dType)) {
            dataTypes.add(dType);
        }
    }

    /**
     * Records column indexes from the heading text in a row and reports the row as the title row
     * only when it names a depth column (DEPTH, TOP DEPTH or BASE DEPTH); cells that are not text
     * are ignored.
     */
    boolean parseTitles(Row row) {
        boolean isTitleRow = false;
        for (short i = 0; i <= row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if ((cell == null) || (cell.getCellType() != CellType.STRING)) {
                continue;
            }
            String strg = cell.getStringCellValue();
            // A plain DEPTH heading fills the top or base column according to ws.useSampleTops(),
            // and a later DEPTH heading overwrites it.
            if (strg.toUpperCase().startsWith("DEPTH")) {
                if (ws.useSampleTops()) {
                    topDepthColumn = i;
                } else {
                    baseDepthColumn = i;
                }
                isTitleRow = true;
                // Any depth heading containing "(ft)" switches the units to feet for the whole
                // sheet; nothing here switches them back.
                if (strg.toLowerCase().contains("(ft)")) {
                    units = DepthUnits.F;
                }
            }
            // TOP DEPTH is used only when no top column is set yet, so a DEPTH heading already
            // mapped to the top column keeps its place.
            if (strg.toUpperCase().startsWith("TOP DEPTH") && (topDepthColumn < 0)) {
                topDepthColumn = i;
                isTitleRow = true;
                if (strg.toLowerCase().contains("(ft)")) {
                    units = DepthUnits.F;
                }
            }
            // A BASE DEPTH heading ends this else-if chain, so it is never also tested as a type,
            // genus or other heading.
            if (strg.toUpperCase().startsWith("BASE DEPTH")) {
                if (baseDepthColumn < 0) {
                    baseDepthColumn = i;
                    isTitleRow = true;
                    if (strg.toLowerCase().contains("(ft)")) {
                        units = DepthUnits.F;
                    }
                }
            } else if (strg.equalsIgnoreCase("SAMPLE TYPE") || strg.equalsIgnoreCase("TYPE")) {
                // The type column keeps the first matching heading, while genus, species, counts
                // and taxon keep the last.
                if (sampleTypeColumn < 0) {
                    sampleTypeColumn = i;
                }
            } else if (strg.equalsIgnoreCase("GENUS")) {
                genusColumn = i;
            } else if (strg.equalsIgnoreCase("SPECIES")) {
                speciesColumn = i;
            } else if (strg.equalsIgnoreCase("COUNTS")) {
                countsColumn = i;
            } else if (strg.equalsIgnoreCase("MEDIUM")) {
                countsColumn = i;
            } else if (strg.toUpperCase().equalsIgnoreCase("TAXON NAME") || strg.equalsIgnoreCase("TAXON")) {
                taxonColumn = i;
            }
        }
        return isTitleRow;
    }
}
