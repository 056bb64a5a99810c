/*
 * Tests SampleReaderXLS, which reads a sheet of samples with a Well column into the workspace's
 * wells. The file also holds the workbook helper that SampleOccReaderXLSTest shares; it writes
 * real .xlsx files with Apache POI, so readers meet both numeric and text cells.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.*;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.*;

class SampleReaderXLSTest extends WorkspaceTest {

    /** A one-sheet workbook; a null cell is left out, a Number is a numeric cell. */
    static File xlsx(Path dir, String sheetName, Object[]... rows) throws Exception {
        // The file is named after the sheet, so a reader that names wells from the file gets the
        // sheet name.
        File f = dir.resolve(sheetName + ".xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet sheet = wb.createSheet(sheetName);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Numbers become numeric cells and anything else becomes text, so one column
                    // can mix both kinds.
                    if (rows[r][c] instanceof Number n) {
                        row.createCell(c).setCellValue(n.doubleValue());
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c].toString());
                    }
                }
            }
            wb.write(out);
        }
        return f;
    }

    static List<String> samples(Well well) {
        return well.getSamples().stream().map(Sample::toString).toList();
    }

    @Test
    void readsTwoWellsWithAges() throws Exception {
        // This set is mutable: after the read it holds only 1 and 29, so the 99 placed in it is
        // gone.
        Set<Integer> types = new HashSet<>(Set.of(99));
        // alpha-1 joins Alpha-1 despite the case, the numeric label 1234 prints as text, and the
        // row with no well and no depth is skipped. The text depth "500" and the text age "5.2"
        // are parsed.
        new SampleReaderXLS(ws, xlsx(dir, "S",
                new Object[] {"Well", "Depth", "Label", "Type", "Age", "Age Error Plus", "Age Error Minus", "Ratio"},
                new Object[] {"Alpha-1", 1000, "A1", "CO", 12.5, 0.5, 0.4, 0.9},
                new Object[] {"alpha-1", "1020-1030", 1234, "SWC"},
                new Object[] {null, null, "no depth"},
                new Object[] {"Beta-2", "500", "B1", "CU", "5.2"}), types);

        List<Well> wells = wells();
        assertEquals(List.of("Alpha-1", "Beta-2"), wells.stream().map(Well::getWellName).toList());
        assertEquals(List.of("1000.00 m CO A1 age [12.5 Ma +0.5/-0.4 ratio 0.9]", "1020.00-1030.00 m SWC 1234"),
                samples(wells.get(0)));
        assertEquals(List.of("500.00 m CU B1 age [5.2 Ma]"), samples(wells.get(1)));
        Sample a1 = wells.get(0).getSamples().get(0);
        assertEquals(new Sample.Age(12.5, null, 0.5f, 0.4f, 0.9, 0), a1.getAge(0));
        Sample b1 = wells.get(1).getSamples().get(0);
        assertEquals(1, b1.getSampID());
        assertEquals(5.2, b1.getAge(0).age());
        assertEquals(Set.of(1, 29), types);
    }

    @Test
    void titleRowAndFeetHeadings() throws Exception {
        // The first row is not data: the reader finds the title row below it.
        new SampleReaderXLS(ws, xlsx(dir, "F",
                new Object[] {"Gamma-3", 1, "notes above the titles"},
                new Object[] {"Well", "Top Depth (ft)", "Base Depth (ft)", "Label"},
                new Object[] {"Gamma-3", 1000, "1010", "G1"}), new HashSet<>());

        List<Well> wells = wells();
        assertEquals(1, wells.size());
        List<Sample> samples = wells.get(0).getSamples();
        assertEquals(1, samples.size());
        // 1000 ft times 0.3048 gives 304.8 m, and 1010 ft gives 307.848 m.
        assertEquals(304.8, samples.get(0).getTopDepth(), 1e-6);
        assertEquals(307.848, samples.get(0).getBaseDepth(), 1e-6);
        // The well keeps F as its units, since the headings were in feet.
        assertEquals('F', wells.get(0).getHeader().getWellUnits());
    }
}
