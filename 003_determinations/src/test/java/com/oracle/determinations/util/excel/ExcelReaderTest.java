/*
 * Builds small .xlsx packages in memory as zip archives of SpreadsheetML parts and reads them with
 * ExcelReader.readXslx, checking how cells become text. The workbook part names the sheets and
 * points to worksheet parts through relationship ids. Shared strings and styles supply the text
 * and formats that cells refer to by index. The caller's number formatter and true and false words
 * decide how numbers and booleans appear. A last test converts date serials directly.
 */
package com.oracle.determinations.util.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ExcelReaderTest {

    /**
     * Default namespace shared by the SpreadsheetML parts; each root element below carries it.
     */
    private static final String MAIN = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";

    /**
     * Writes one archive entry, which must be closed before the next putNextEntry.
     */
    private static void put(ZipOutputStream zip, String name, String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void readsSheetsWithSharedStringsNumbersBooleansAndDates() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "xl/workbook.xml", "<workbook " + MAIN
                    + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                    + "<sheets><sheet name=\"Rules\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
            // Maps relationship id rId1 to the worksheet part by a path relative to the xl folder;
            // this is how the sheet named Rules finds its cells.
            put(zip, "xl/_rels/workbook.xml.rels",
                    "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                            + "<Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\" Type=\"worksheet\"/></Relationships>");
            // Shared string 0 is plain text, and string 1 is made of two rich-text runs that the
            // reader joins into 'RichText'.
            put(zip, "xl/sharedStrings.xml", "<sst " + MAIN + "><si><t>Hello</t></si><si><r><t>Rich</t></r><r><t>Text</t></r></si></sst>");
            // Cell format 1 uses number format 14, a built-in date format, so a numeric cell with
            // s="1" is shown as a date. Both cell formats point at cell style xf 0, named Normal.
            put(zip, "xl/styles.xml", "<styleSheet " + MAIN + ">"
                    + "<fills count=\"1\"><fill><patternFill patternType=\"none\"/></fill></fills>"
                    + "<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fillId=\"0\"/></cellStyleXfs>"
                    + "<cellXfs count=\"2\"><xf numFmtId=\"0\" xfId=\"0\" fillId=\"0\"/>"
                    + "<xf numFmtId=\"14\" xfId=\"0\" fillId=\"0\" applyNumberFormat=\"1\"/></cellXfs>"
                    + "<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\"/></cellStyles></styleSheet>");
            // Cells with t="s" hold shared string indexes and t="b" marks a boolean. A2 has no
            // type and is read as a number, and C2 is a number shown as a date through style 1.
            put(zip, "xl/worksheets/sheet1.xml", "<worksheet " + MAIN + "><sheetData>"
                    + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>"
                    + "<row r=\"2\"><c r=\"A2\"><v>2.5</v></c><c r=\"B2\" t=\"b\"><v>1</v></c>"
                    + "<c r=\"C2\" s=\"1\"><v>45000</v></c></row>"
                    + "</sheetData></worksheet>");
        }
        // Cells are fetched below by one-based row then column, so A1 is (1, 1) and B1 is (1, 2).
        Workbook wb = ExcelReader.readXslx(new ByteArrayInputStream(bytes.toByteArray()),
                new DoublePrecisionFormatter("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH)), "yes", "no");
        assertEquals(1, wb.getWorksheets().size());
        Worksheet sheet = wb.getWorksheets().get(0);
        assertEquals("Rules", sheet.getName());
        assertEquals("Hello", sheet.getCell(1, 1).getContent());
        assertEquals("RichText", sheet.getCell(1, 2).getContent());
        // The number 2.5 goes through the '0.00' formatter and becomes '2.50'.
        assertEquals("2.50", sheet.getCell(2, 1).getContent());
        // The boolean 1 is rendered with the caller's true word.
        assertEquals("yes", sheet.getCell(2, 2).getContent());
        // Serial 45000, counted in days on the 1900 date system, is written as 15 March 2023 in
        // ISO form.
        assertEquals("2023-03-15", sheet.getCell(2, 3).getContent());
        // The style name comes from following cell format 1 to cell style xf 0, then to the
        // cellStyles entry that names that xf.
        assertTrue(sheet.getCell(2, 3).getStyle().equals("Normal"));
    }

    @Test
    public void sheetsKeepWorkbookOrderAndStylesWithAGapInTheirIdsGetTheirColours() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Sheets are listed as Rules then Data and must come back in that order.
            put(zip, "xl/workbook.xml", "<workbook " + MAIN
                    + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets>"
                    + "<sheet name=\"Rules\" sheetId=\"1\" r:id=\"rId1\"/><sheet name=\"Data\" sheetId=\"2\" r:id=\"rId2\"/></sheets></workbook>");
            put(zip, "xl/_rels/workbook.xml.rels",
                    "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                            + "<Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\" Type=\"worksheet\"/>"
                            + "<Relationship Id=\"rId2\" Target=\"worksheets/sheet2.xml\" Type=\"worksheet\"/></Relationships>");
            // The named styles Normal and Good point at cell style xfs 0 and 2, skipping 1. Good's
            // xf uses fill 1, a solid fill whose colour starts with an alpha pair.
            put(zip, "xl/styles.xml", "<styleSheet " + MAIN + ">"
                    + "<fills count=\"2\"><fill><patternFill patternType=\"none\"/></fill>"
                    + "<fill><patternFill patternType=\"solid\"><fgColor rgb=\"FFC6EFCE\"/></patternFill></fill></fills>"
                    + "<cellStyleXfs count=\"3\"><xf numFmtId=\"0\" fillId=\"0\"/><xf numFmtId=\"0\" fillId=\"0\"/><xf numFmtId=\"0\" fillId=\"1\"/></cellStyleXfs>"
                    + "<cellXfs count=\"1\"><xf numFmtId=\"0\" xfId=\"0\" fillId=\"0\"/></cellXfs>"
                    + "<cellStyles count=\"2\"><cellStyle name=\"Normal\" xfId=\"0\"/><cellStyle name=\"Good\" xfId=\"2\"/></cellStyles></styleSheet>");
            // Empty sheet data is enough, since only sheet names, order and style colours are
            // checked.
            put(zip, "xl/worksheets/sheet1.xml", "<worksheet " + MAIN + "><sheetData/></worksheet>");
            put(zip, "xl/worksheets/sheet2.xml", "<worksheet " + MAIN + "><sheetData/></worksheet>");
        }
        Workbook wb = ExcelReader.readXslx(new ByteArrayInputStream(bytes.toByteArray()),
                new DoublePrecisionFormatter("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH)), "yes", "no");
        assertEquals("Rules", wb.getWorksheets().get(0).getName());
        assertEquals("Data", wb.getWorksheets().get(1).getName());
        // The colour is keyed by style name, and the leading pair FF is dropped from FFC6EFCE.
        assertEquals("C6EFCE", wb.getStyleColors().get("Good"));
    }

    @Test
    public void excelDateSerialsSkipTheMissingLeapDay() {
        // Serial 60 stands for 29 February 1900, a day that never existed, so 59 is 28 February
        // and 61 is 1 March.
        assertEquals("1900-02-28", ExcelReader.FormatTimeOrDateValue(59, ExcelDateType.Date));
        assertEquals("1900-03-01", ExcelReader.FormatTimeOrDateValue(61, ExcelDateType.Date));
        // The fraction .5 is half a day, so the DateTime form shows 12:00:00.
        assertEquals("2023-03-15 12:00:00", ExcelReader.FormatTimeOrDateValue(45000.5, ExcelDateType.DateTime));
    }
}
