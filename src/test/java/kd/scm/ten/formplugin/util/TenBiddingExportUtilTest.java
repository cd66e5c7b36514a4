/*
 * Tests TenBiddingExportUtil.exportEntry, which writes entry rows into an Excel workbook, stores
 * it in the temp file cache and returns its URL; the test reads it back with POI. The project's
 * bidtype and isratebidding choose the layout. Types 1 and 2 get hidden columns, formulas over a
 * hidden bd_taxrate lookup sheet and locked computed cells. Type 0 takes typed amounts or, with
 * rate bidding, a rate column. The bd_taxrate rows seeded before each test feed the lookup sheet.
 */
package kd.scm.ten.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;

class TenBiddingExportUtilTest {

    /**
     * Builds a DynamicObject from alternating key and value arguments. An odd count fails with an
     * index error on the missing last value.
     */
    private static DynamicObject object(Object... keyValues) {
        DynamicObject object = new DynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    /**
     * Exports one row that carries material, resource, unit, tax-rate and price fields at once, so
     * the same fixture serves every layout. Only the project's bid type and rate-bidding flag
     * change.
     */
    private static XSSFWorkbook export(String bidType, boolean rateBidding) throws IOException {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(object("id", "1", "purentrycontent", "P1", "qty", new BigDecimal("3"), "inclutaxprice", new BigDecimal("10"),
                "inclutaxamount", new BigDecimal("113"), "taxrate", new BigDecimal("13"), "costrate", new BigDecimal("1.5"),
                "materialid", object("number", "M1", "name", "Steel", "modelnum", "X"),
                "resourceitem", object("number", "R1", "name", "Sand", "model", "Y"),
                "baseunit", object("name", "kg", "precision", 2L), "bd_taxrate", object("name", "VAT13")));
        DynamicObject project = object("bidtype", bidType, "isratebidding", rateBidding,
                "currency", object("amtprecision", 2L, "priceprecision", 2L));
        String url = TenBiddingExportUtil.exportEntry(rows, project);
        // The returned URL is the key the temp file cache stored the bytes under; an unknown URL
        // would give a null stream.
        return new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    /**
     * Reads the first columns of a row as strings; a missing cell would throw a
     * NullPointerException.
     */
    private static List<String> texts(Row row, int columns) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            texts.add(row.getCell(i).getStringCellValue());
        }
        return texts;
    }

    /**
     * Collects the indexes of hidden columns among the first columns of the sheet.
     */
    private static List<Integer> hidden(Sheet sheet, int columns) {
        List<Integer> hidden = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            if (sheet.isColumnHidden(i)) {
                hidden.add(i);
            }
        }
        return hidden;
    }

    @BeforeEach
    void seed() {
        Store.get().clear();
        // Rate 9 is enabled and rate 8 is disabled, so only VAT13 is expected in the exported
        // lookup sheet.
        Store.get().seedJson("{\"bd_taxrate\": [{\"id\": 9, \"name\": \"VAT13\", \"taxrate\": 13, \"enable\": true},"
                + "{\"id\": 8, \"name\": \"OLD\", \"taxrate\": 17, \"enable\": false}]}");
    }

    @Test
    void materialAndResourceListsComputeAmountsFromTheChosenTaxRate() throws IOException {
        try (XSSFWorkbook wb = export("1", false)) {
            Sheet sheet = wb.getSheet("sheet1");
            assertEquals(Arrays.asList(0, 10, 11), hidden(sheet, 16));
            Row row = sheet.getRow(1);
            assertEquals("3.00", row.getCell(7).getStringCellValue());
            assertEquals("ROUND(ROUND(H2,4)*ROUND(I2,2),2)", row.getCell(9).getCellFormula());
            assertEquals("IFERROR(INDEX(bd_taxrate!A1:B500,MATCH(M2,bd_taxrate!A:A,0),2),0.0)", row.getCell(11).getCellFormula());
            // Column 12, the tax-rate name, is left unlocked for input, while computed column 9 is
            // locked.
            assertFalse(row.getCell(12).getCellStyle().getLocked());
            assertTrue(row.getCell(9).getCellStyle().getLocked());
            // the hidden tax-rate sheet lists the enabled rates only: name, rate, id
            Sheet rates = wb.getSheet("bd_taxrate");
            assertTrue(wb.isSheetHidden(wb.getSheetIndex(rates)));
            // Row 0 holds the one enabled rate and row 1 is absent, so disabled rates are dropped
            // and no header row is written.
            assertEquals("VAT13", rates.getRow(0).getCell(0).getStringCellValue());
            assertNull(rates.getRow(1));
        }
        try (XSSFWorkbook wb = export("2", false)) {
            Row row = wb.getSheet("sheet1").getRow(1);
            // For type 2 the columns show the resource item's number, name and model with column 1
            // empty, and the header names the resource code.
            assertEquals(Arrays.asList("1", "", "R1", "Sand", "Y", "kg"), texts(row, 6));
            assertEquals("资源编码", wb.getSheet("sheet1").getRow(0).getCell(2).getStringCellValue());
        }
    }

    @Test
    void projectListsTakeTypedAmountsOrRates() throws IOException {
        try (XSSFWorkbook wb = export("0", false)) {
            Sheet sheet = wb.getSheet("sheet1");
            // Type 0 has seven columns with only id hidden. The price 113 and rate 13 are typed
            // in, and tax is derived: ROUND(113*13/100/(1+13/100), 2) gives 13.00. No lookup sheet
            // is written.
            assertEquals(Arrays.asList("id", "招标内容", "采购项目", "含税价", "税率(%)", "税额", "不含税价"), texts(sheet.getRow(0), 7));
            assertEquals(Arrays.asList(0), hidden(sheet, 7));
            Row row = sheet.getRow(1);
            assertEquals(113.0, row.getCell(3).getNumericCellValue());
            assertFalse(row.getCell(3).getCellStyle().getLocked());
            assertEquals(13.0, row.getCell(4).getNumericCellValue());
            assertEquals("ROUND(ROUND(D2,2)*ROUND(E2,2)/100/(1+ROUND(E2,2)/100), 2)", row.getCell(5).getCellFormula());
            assertNull(wb.getSheet("bd_taxrate"));
        }
        try (XSSFWorkbook wb = export("0", true)) {
            Sheet sheet = wb.getSheet("sheet1");
            // With rate bidding the layout has four columns ending in the rate, which shows
            // costrate 1.5.
            assertEquals(Arrays.asList("id", "招标内容", "采购项目", "费率(%)"), texts(sheet.getRow(0), 4));
            assertEquals(1.5, sheet.getRow(1).getCell(3).getNumericCellValue());
        }
        // rate bidding exists for project lists only
        try (XSSFWorkbook wb = export("1", true)) {
            // POI's getLastCellNum returns -1 for a row without cells, so a type 1 export with
            // rate bidding is expected to write an empty header row.
            assertEquals(-1, wb.getSheet("sheet1").getRow(0).getLastCellNum());
        }
    }
}
