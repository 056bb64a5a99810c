/*
 * Imports sample records, with optional ages, from the first sheet of a spreadsheet into workspace
 * wells. The constructor clears the caller's dataTypes set and passes the sheet to parseSheet.
 * parseSheet first lets parseTitles find the header row and column indexes, then turns each later
 * row into one sample. Column 0 always holds the well name: a new well opens whenever that name
 * changes, and sample numbers restart at 1 in each well. The dataTypes set, grown through
 * addDataType, goes to a well's updateStatus when the next well starts and once more at the end.
 */
package model3;

import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.io.File;
import java.io.FileInputStream;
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

/**
 * One instance reads one file inside its constructor, and the column indexes and units set by
 * parseTitles stay on the object.
 */
public class SampleReaderXLS {
    List nonInserts = new LinkedList();
    int donorSampleID = 1;
    Set<Integer> dataTypes;
    /**
     * The well name column is fixed at 0, and no heading changes it. The other indexes stay -1,
     * matching no cell, until parseTitles finds their heading.
     */
    int wellColumn = 0;
    int topDepthColumn = -1;
    int baseDepthColumn = -1;
    int sampleTypeColumn = -1;
    int sampleLabelColumn = -1;
    int ageColumn = -1;
    int ageErrorPlusColumn = -1;
    int ageErrorMinusColumn = -1;
    int ratioColumn = -1;
    /**
     * Metres unless a depth heading contains "(ft)"; every depth read passes through
     * DepthUtils.convToM with this unit.
     */
    DepthUnits units = DepthUnits.M;
    SBdb ws;

    public SampleReaderXLS(SBdb ws, File file, Set<Integer> dataTypes) throws SBException, FileNotFoundException,
    IOException, SQLException, InvalidFormatException {
        this.dataTypes = dataTypes;
        this.ws = ws;
        // The workbook and the stream are closed on every path, also when parsing throws.
        FileInputStream stream = new FileInputStream(file);

        try (Workbook wb = WorkbookFactory.create(stream)) {
            // Cleared only after the workbook has opened, so a file that cannot be read leaves the
            // caller's set as it was.
            dataTypes.clear();

            Sheet sheet = wb.getSheetAt(0);
            System.out.println("processing sheet: " + wb.getSheetName(0)
                    +  "\n");
            // parse first sheet

            parseSheet(sheet);
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns the rows below the header into samples. A failure while adding a sample is printed and
     * that row is skipped, so later rows still load. Text that is not a number in a depth, age,
     * error or ratio cell instead throws from the cell loop, outside that try, and stops the
     * import.
     */
    final void parseSheet(Sheet sheet) throws SBException, SQLException {
        boolean parsedTitles = false;
        WsWell well = null;
        int nRow;
        // Sample number passed to addSample; it resets to 1 for each new well.
        int sampID = 1;

        for (nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            Row row = sheet.getRow(nRow);

            if (row != null) {
                if (!parsedTitles) {
                    //look for titles
                    parsedTitles = parseTitles(row);
                } else {
                    // A fresh builder for each row, so depths never carry over from the row above.
                    Sample.Builder sampleBuilder = new Sample.Builder();
                    Double age = null;
                    Double ratio = null;
                    Float  ageErrorPlus = null;
                    Float  ageErrorMinus = null;
                    // Rows without a type cell get the type "CO", which SampleType.parseType
                    // converts later.
                    String type = "CO";
                    String wellName = null;
                    String label = null;
                    for (short i = 0; i <= row.getLastCellNum(); i++) {
                        Cell cell = row.getCell(i);
                        if ((cell == null) || (cell.getCellType() == CellType.BLANK)) {
                            continue;
                        }
                        if (i == wellColumn) {
                            wellName = cell.getStringCellValue();
                        } else if (i == topDepthColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                sampleBuilder.topDepth(DepthUtils.convToM(cell.getNumericCellValue(), units));
                                break;
                            case STRING:
                                // Text containing "-" is a depth range parsed by
                                // Sample.parseDepthString, which replaces the builder, so a depth
                                // already set in this row from the other depth column no longer
                                // applies. Text without "-" is one depth in the sheet's units.
                                if (cell.getStringCellValue().trim().contains("-")) {
                                    sampleBuilder = Sample.parseDepthString(cell.getStringCellValue(),
                                            units.getChar(), false, ws.useSampleTops());
                                } else {
                                    sampleBuilder.topDepth(DepthUtils.convToM(Double.parseDouble(cell.getStringCellValue()), units));
                                }
                                break;
                            }
                        } else if (i == baseDepthColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                sampleBuilder.baseDepth(DepthUtils.convToM(cell.getNumericCellValue(), units));
                                break;
                            case STRING:
                                if (cell.getStringCellValue().trim().contains("-")) {
                                    sampleBuilder = Sample.parseDepthString(cell.getStringCellValue(),
                                            units.getChar(), false, ws.useSampleTops());
                                } else {
                                    sampleBuilder.baseDepth(DepthUtils.convToM(Double.parseDouble(cell.getStringCellValue()), units));
                                }
                                break;
                            }
                        } else if (i == sampleTypeColumn) {
                            type = cell.getStringCellValue();
                        } else if (i == sampleLabelColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                // A numeric label drops a trailing ".0", so 12 in the cell becomes
                                // "12", while 12.5 stays "12.5".
                                label = "" + cell.getNumericCellValue();
                                if (label.endsWith(".0")) {
                                    label = label.substring(0, label.length() - 2);
                                }
                                break;
                            case STRING:
                                label = cell.getStringCellValue();
                                break;
                            }
                        } else if (i == ageColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                age = (cell.getNumericCellValue());
                                break;
                            case STRING:
                                age = Double.valueOf(cell.getStringCellValue());
                                break;
                            }
                        } else if (i == ageErrorPlusColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                // The age errors are kept as floats; the age and ratio are kept as
                                // doubles.
                                ageErrorPlus = (float)(cell.getNumericCellValue());
                                break;
                            case STRING:
                                ageErrorPlus = Float.valueOf(cell.getStringCellValue());
                                break;
                            }
                        } else if (i == ageErrorMinusColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                ageErrorMinus = (float)(cell.getNumericCellValue());
                                break;
                            case STRING:
                                ageErrorMinus = Float.valueOf(cell.getStringCellValue());
                                break;
                            }
                        } else if (i == ratioColumn) {
                            switch (cell.getCellType()) {
                            case NUMERIC:
                            case FORMULA:
                                ratio = (cell.getNumericCellValue());
                                break;
                            case STRING:
                                ratio = Double.valueOf(cell.getStringCellValue());
                                break;
                            }
                        }
                    }
                    // A new well starts at the first data row and whenever a row names a different
                    // well, compared without regard to case; a row with no well name stays in the
                    // current well. The finished well's status is updated before the next one is
                    // created.
                    if ((well == null) || ((wellName != null) &&
                            !wellName.equalsIgnoreCase(well.getWellName()))) {
                        addDataType(1);
                        if (well != null) {
                            well.updateStatus(dataTypes);
                        }
                        well = ws.addWellToWorkspace(0, null);
                        System.out.println("Setting well name as: "
                                + wellName);
                        well.getHeader().setWellName(wellName);
                        well.getHeader().setWellCode(Well.makeCode(wellName));
                        // Well units take the units in force after the header row, so a "(ft)"
                        // heading marks the well as feet.
                        well.getHeader().setWellUnits(units.getChar());
                        well.loadInterps();
                        sampID = 1;
                    }

                    try {
                        // The type text becomes a SampleType, and the label, which may be null, is
                        // set on the same builder before the sample is added.
                        sampleBuilder.type(SampleType.parseType(type)).label(label);
                        sampleBuilder.getDepth(ws.useSampleTops());
                        Sample sample = well.addSample(sampleBuilder, sampID++, null);
                        // Only rows with an age cell get an age, with errors and ratio taken from
                        // their columns, any of which may be null; such rows add data type 29.
                        if (age != null) {
                            sample.setAge(0,  age, null, ageErrorPlus, ageErrorMinus, ratio, 0);
                            System.out.println("Setting age for sample: " + sample + " to: " + sample.getAge(0));
                            addDataType(29);
                        }

                        System.out.println("Sample: " + sample.toString() + " Added to well: " + well);
                    } catch (Exception ex) {
                        System.out.println("Exception adding sample: " + type + " to Well:" + well);
                        ex.printStackTrace();
                    }
                }
            }
        }
        // The last well's status is updated here; earlier wells were updated as the next one
        // started.
        if (well != null) {
            well.updateStatus(dataTypes);
        }
    }

    /**
     * The set itself ignores duplicates, so each code appears in it once either way.
     */
    void addDataType(int dType) {
        if (!dataTypes.contains(dType)) {
            dataTypes.add(dType);
        }
    }

    /**
     * Marks a row as the header only when it names a depth column; label, type, age, error and
     * ratio headings set their column but do not by themselves end the header search. Every column
     * except the one from a plain DEPTH heading keeps its first match.
     */
    boolean parseTitles(Row row) {
        boolean isTitleRow = false;
        for (short i = 0; i <= row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if ((cell == null) || (cell.getCellType() != CellType.STRING)) {
                continue;
            }
            String strg = cell.getStringCellValue();
            // A plain DEPTH heading goes to the top or base column as ws.useSampleTops() says, and
            // a later DEPTH heading overwrites it.
            if (strg.toUpperCase().startsWith("DEPTH")) {
                if (ws.useSampleTops()) {
                    topDepthColumn = i;
                } else {
                    baseDepthColumn = i;
                }
                isTitleRow = true;
                if (strg.toLowerCase().contains("(ft)")) {
                    units = DepthUnits.F;
                }
            }
            // TOP DEPTH and BASE DEPTH are used only while their column is still unset, so an
            // earlier plain DEPTH heading takes precedence.
            if (strg.toUpperCase().startsWith("TOP DEPTH") && (topDepthColumn < 0)) {
                topDepthColumn = i;
                isTitleRow = true;
                if (strg.toLowerCase().contains("(ft)")) {
                    units = DepthUnits.F;
                }
            }
            if (strg.toUpperCase().startsWith("BASE DEPTH") &&
                    (baseDepthColumn < 0)) {
                baseDepthColumn = i;
                isTitleRow = true;
                if (strg.toLowerCase().contains("(ft)")) {
                    units = DepthUnits.F;
                }
            }
            // A LABEL heading only has to start with that word, as in "Label (core)"; the age,
            // error and ratio headings must match exactly apart from case.
            if (strg.toUpperCase().startsWith("LABEL")) {
                if (sampleLabelColumn < 0) {
                    sampleLabelColumn = i;
                }
            } else if (strg.equalsIgnoreCase("SAMPLE TYPE") || strg.equalsIgnoreCase("TYPE")) {
                if (sampleTypeColumn < 0) {
                    sampleTypeColumn = i;
                }
            } else if (strg.toUpperCase().equals("AGE")) {
                if (ageColumn < 0) {
                    ageColumn = i;
                }
            } else if (strg.toUpperCase().equals("AGE ERROR PLUS")) {
                if (ageErrorPlusColumn < 0) {
                    ageErrorPlusColumn = i;
                }
            } else if (strg.toUpperCase().equals("AGE ERROR MINUS")) {
                if (ageErrorMinusColumn < 0) {
                    ageErrorMinusColumn = i;
                }
            } else if (strg.toUpperCase().equals("RATIO")) {
                if (ratioColumn < 0) {
                    ratioColumn = i;
                }
            }
        }
        return isTitleRow;
    }
}
