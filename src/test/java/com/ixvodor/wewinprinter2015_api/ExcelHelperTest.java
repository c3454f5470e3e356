/*
 * Writes a workbook with ixvodorPrinterJXLExcelHelper.createExcel, reads it back through the
 * static readers and an instance, and updates single cells. Data is nested as sheets, then
 * columns, then cells, each cell a one-entry map from cellType to its value as text; sheet names
 * come as {name, index} pairs. The second test checks that large numbers survive and that a failed
 * update leaves the file unchanged.
 */
package com.ixvodor.wewinprinter2015_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvodor.wewinprinter2015_api.ixvodorPrinterJXLExcelHelper.cellType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Workbooks written, read back and updated through ixvodorPrinterJXLExcelHelper.
 */
public class ExcelHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ArrayList<Map<cellType, Object>> column(Map<cellType, Object>... cells) {
        // Copies the given cells into a mutable ArrayList, the type that createExcel takes.
        return new ArrayList<Map<cellType, Object>>(Arrays.asList(cells));
    }

    @Test
    public void createsReadsAndUpdatesAWorkbook() throws Exception {
        String path = folder.newFile("book.xls").getPath();
        ArrayList<ArrayList<Map<cellType, Object>>> sheet = new ArrayList<ArrayList<Map<cellType, Object>>>();
        // Each inner list is one column, top cell first, so this sheet has two rows and three
        // columns.
        sheet.add(column(Map.of(cellType.label, "Name"), Map.of(cellType.label, "apple")));
        // An empty header and a numeric cell given as text.
        sheet.add(column(Map.of(cellType.label, ""), Map.of(cellType.number, "2.5")));
        sheet.add(column(Map.of(cellType.label, "When"), Map.of(cellType.date, "2026-12-16 08:30:00:000")));
        ArrayList<ArrayList<ArrayList<Map<cellType, Object>>>> sheets = new ArrayList<ArrayList<ArrayList<Map<cellType, Object>>>>();
        sheets.add(sheet);
        ArrayList<ArrayList<Map<cellType, Object>>> other = new ArrayList<ArrayList<Map<cellType, Object>>>();
        other.add(column(Map.of(cellType.label, "second")));
        sheets.add(other);
        // Each pair is a sheet's name and its index, matching the order of the sheets list.
        assertTrue(ixvodorPrinterJXLExcelHelper.createExcel(path, new String[][]{{"Stock", "0"}, {"Other", "1"}}, sheets));

        assertArrayEquals(new String[]{"Stock", "Other"}, ixvodorPrinterJXLExcelHelper.readExcelSheetName(path));
        // Content comes back as one list per column.
        assertEquals(Arrays.asList(Arrays.asList("second")), ixvodorPrinterJXLExcelHelper.readExcelContent(path, 1));
        assertEquals(2, ixvodorPrinterJXLExcelHelper.getTotalRows(path, 0));
        assertEquals(3, ixvodorPrinterJXLExcelHelper.getTotalCols(path, 0));
        List<ArrayList<String>> content = ixvodorPrinterJXLExcelHelper.readExcelContent(path, 0);
        assertEquals(Arrays.asList("Name", "apple"), content.get(0));
        assertEquals("2.5", content.get(1).get(1));
        // Only checks that the day appears, so the date's display format does not matter.
        assertTrue(content.get(2).get(1), content.get(2).get(1).contains("16"));
        // An empty column name is given its number.
        assertEquals(Arrays.asList("Name", "第2列", "When"), ixvodorPrinterJXLExcelHelper.readExcelColName(path, 0, true));

        // An existing text cell is changed; an empty cell gets a new one; a new sheet is added.
        assertTrue(ixvodorPrinterJXLExcelHelper.updateExcelForCell(path, 0, 1, new String[]{"Stock", "0"}, Map.of(cellType.label, "pear")));
        assertTrue(ixvodorPrinterJXLExcelHelper.updateExcelForCell(path, 3, 0, new String[]{"Stock", "0"}, Map.of(cellType.number, "7")));
        assertTrue(ixvodorPrinterJXLExcelHelper.updateExcelForCell(path, 0, 0, new String[]{"More", "2"}, Map.of(cellType.label, "x")));

        // Reads through an instance until closeWorkbook; after that, a read gives an empty string.
        ixvodorPrinterJXLExcelHelper book = new ixvodorPrinterJXLExcelHelper(path);
        assertEquals("pear", book.readExcelColContent(0, 1, 1, true));
        assertEquals("7", book.readExcelColContent(0, 4, 1, false));
        assertEquals("x", book.readExcelColContent(2, 1, 1, false));
        // An index past the filled cells reads as an empty string.
        assertEquals("", book.readExcelColContent(0, 9, 1, false));
        book.closeWorkbook();
        assertEquals("", book.readExcelColContent(0, 1, 1, false));
    }

    @Test
    public void keepsEveryDigitOfANumberAndTheWorkbookWhenAnUpdateFails() throws Exception {
        String path = folder.newFile("numbers.xls").getPath();
        ArrayList<ArrayList<Map<cellType, Object>>> sheet = new ArrayList<ArrayList<Map<cellType, Object>>>();
        // Nine digits, which must come back without decimals or an exponent.
        sheet.add(column(Map.of(cellType.number, "123456789")));
        ArrayList<ArrayList<ArrayList<Map<cellType, Object>>>> sheets = new ArrayList<ArrayList<ArrayList<Map<cellType, Object>>>>();
        sheets.add(sheet);
        assertTrue(ixvodorPrinterJXLExcelHelper.createExcel(path, new String[][]{{"Numbers", "0"}}, sheets));
        assertEquals("123456789", ixvodorPrinterJXLExcelHelper.readExcelContent(path, 0).get(0).get(0));

        String[] numbers = {"Numbers", "0"};
        // 9876543210 is above the int maximum of 2147483647, so this checks that a value no int
        // can hold comes back digit for digit.
        assertTrue(ixvodorPrinterJXLExcelHelper.updateExcelForCell(path, 0, 0, numbers, Map.of(cellType.number, "9876543210")));
        assertEquals("9876543210", ixvodorPrinterJXLExcelHelper.readExcelContent(path, 0).get(0).get(0));
        // A number that does not parse fails the update and leaves the workbook as it was.
        assertFalse(ixvodorPrinterJXLExcelHelper.updateExcelForCell(path, 0, 0, numbers, Map.of(cellType.number, "12,5")));
        assertEquals("9876543210", ixvodorPrinterJXLExcelHelper.readExcelContent(path, 0).get(0).get(0));
    }
}
