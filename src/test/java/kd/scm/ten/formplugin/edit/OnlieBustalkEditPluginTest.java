package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ten.formplugin.util.TenBiddingExportUtil;

class OnlieBustalkEditPluginTest {

    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/bustalk.json")), StandardCharsets.UTF_8));
    }

    private static FormView open(long id, String negotiatetabpage) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ten_onlie_bustalk");
        parameter.setPkId(id);
        parameter.setCustomParam("onlieBustalkId", id);
        parameter.setCustomParam("negotiatetabpage", negotiatetabpage);
        return FormView.open(parameter);
    }

    private static List<String> keys(Control control) {
        List<String> keys = new ArrayList<>(Collections.singletonList(control.getKey()));
        if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                keys.addAll(keys(item));
            }
        }
        return keys;
    }

    private static void assertAmount(String expected, DynamicObject object, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(object.getBigDecimal(field)), field + " = " + object.get(field));
    }

    @Test
    void openBuildsOneTabPerSectionWithItsFieldsAndPanelsAndCopiesTheEntryIn() {
        FormView view = open(1L, "false");
        assertTrue(view.getModel().getDataEntityType().getProperties().keySet().containsAll(Arrays.asList(
                "textrate11", "texttenderprice11", "textpricevat12", "texttax12", "textnotaxtenderprice12", "textprojectmanage12", "textworkday12", "texttenderstate12")));
        List<Control> pages = ((Container) view.getControl("sectiontab")).getItems();
        assertEquals(Arrays.asList("11_1", "12_2"), Arrays.asList(pages.get(0).getKey(), pages.get(1).getKey()));
        assertTrue(keys(pages.get(1)).containsAll(Arrays.asList("textrate12", "texttenderprice12", "textpricevat12", "texttax12",
                "textnotaxtenderprice12", "textprojectmanage12", "textworkday12", "texttenderstate12", "attatech12", "attacommerce12", "attaother12")));
        DynamicObject bill = view.getModel().getDataEntity();
        assertAmount("113.00", bill, "texttenderprice11");
        assertAmount("13", bill, "textpricevat11");
        assertEquals("张工", bill.get("textprojectmanage11"));
        assertEquals("含运费", bill.get("texttenderstate11"));

        // a business-only document type: no technical file panel; the rate is shown ×100
        FormView business = open(2L, "false");
        List<String> businessPage = keys(((Container) business.getControl("sectiontab")).getItems().get(1));
        assertFalse(businessPage.contains("attatech22"));
        assertTrue(businessPage.containsAll(Arrays.asList("attacommerce22", "attaother22")));
        assertAmount("5", business.getModel().getDataEntity(), "textrate22");

        // embedded: title and tool panels hidden; a bill still in A shows only its base info
        FormView embedded = open(1L, "true");
        assertEquals(false, embedded.getVisible().get("titlepanel"));
        assertEquals(false, embedded.getVisible().get("sectiontab"));
        assertEquals(true, embedded.getVisible().get("fs_baseinfo"));
        FormView embeddedSubmitted = open(4L, "true");
        assertEquals(false, embeddedSubmitted.getVisible().get("uploadentry"));
        assertEquals(false, embeddedSubmitted.getVisible().get("fs_baseinfo"));
        assertNull(embeddedSubmitted.getVisible().get("sectiontab"));
    }

    @Test
    void statusDecidesTheButtonsAndRateBiddingAndBidTypeTheColumns() {
        FormView saved = open(1L, "false");
        assertEquals(true, saved.getVisible().get("bar_save"));
        assertEquals(true, saved.getEnabled().get("bar_submit"));
        assertEquals(false, saved.getEnabled().get("bar_unsubmit"));
        assertEquals(true, saved.getEnabled().get("supplierdetail"));
        // material price quote: totals read-only, tax rate name and price required
        assertEquals(false, saved.getVisible().get("textrate11"));
        assertEquals(false, saved.getEnabled().get("texttenderprice11"));
        assertEquals(false, saved.getVisible().get("textprojectmanage11"));
        assertEquals(false, saved.getVisible().get("resourceitem"));
        assertEquals("must input", saved.getShownValues().get("bd_taxrate"));
        assertEquals("must input", saved.getShownValues().get("inclutaxprice"));

        // rate bidding of a fee project: the rate instead of the prices
        FormView rate = open(2L, "false");
        assertEquals(false, rate.getVisible().get("texttenderprice21"));
        assertEquals(true, rate.getVisible().get("textrate21"));
        assertEquals(false, rate.getVisible().get("inclutaxprice"));
        assertEquals("must input", rate.getShownValues().get("textrate21"));
        assertEquals("must input", rate.getShownValues().get("costrate"));

        // submitted fee price quote: withdraw only, until the offer stop time
        FormView submitted = open(4L, "false");
        assertEquals(false, submitted.getVisible().get("bar_save"));
        assertEquals(false, submitted.getEnabled().get("bar_submit"));
        assertEquals(true, submitted.getEnabled().get("bar_unsubmit"));
        assertEquals(false, submitted.getEnabled().get("sectiontab"));
        assertNull(submitted.getVisible().get("bar_unsubmit"));
        assertEquals(true, submitted.getVisible().get("textprojectmanage41"));
        assertEquals(false, submitted.getVisible().get("bd_taxrate"));
        assertEquals("must input", submitted.getShownValues().get("inclutaxamount"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(4L, "ten_onlie_bustalk");
        bill.set("offerstoptime", new Date(0));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertEquals(false, open(4L, "false").getVisible().get("bar_unsubmit"));
    }

    @Test
    void tabSelectsTheSectionAndARowChangeRecalculatesItsTotals() {
        FormView view = open(1L, "false");
        DynamicObject bill = view.getModel().getDataEntity();
        // one row: its rate is the composite rate
        view.getModel().setValue("inclutaxprice", new BigDecimal("12.00"), 0);
        assertAmount("120.00", bill, "texttenderprice11");
        assertAmount("13.00", bill, "textpricevat11");

        ((Tab) view.getControl("sectiontab")).select("12_2");
        assertEquals("12", view.getPageCache().get("displaySetcionId"));
        assertEquals(1, view.getModel().getEntryCurrentRowIndex("entry"));
        view.getModel().setValue("inclutaxprice", new BigDecimal("11.30"), 0);
        assertAmount("134.80", bill, "texttenderprice12");
        assertAmount("1.80", bill, "texttax12");
        assertAmount("133.00", bill, "textnotaxtenderprice12");
        view.getModel().setValue("bd_taxrate", 1L, 0);
        DynamicObject row = view.getModel().getEntryEntity("supplierdetail").get(0);
        assertAmount("13.00", row, "taxrate");
        assertAmount("13.00", row, "taxamount");
        assertAmount("134.80", bill, "texttenderprice12");
        assertAmount("14.80", bill, "texttax12");
        assertAmount("120.00", bill, "textnotaxtenderprice12");
        assertAmount("12.33", bill, "textpricevat12");

        // a fee row: the amount entered is the tax-inclusive amount
        FormView fee = open(4L, "false");
        fee.getModel().setValue("inclutaxamount", new BigDecimal("218.00"), 0);
        assertAmount("18.00", fee.getModel().getEntryEntity("supplierdetail").get(0), "taxamount");
        assertAmount("218.00", fee.getModel().getDataEntity(), "texttenderprice41");
        assertAmount("18.00", fee.getModel().getDataEntity(), "texttax41");
    }

    private static String xlsx(String[]... rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("sheet1");
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("报价明细.xlsx", new ByteArrayInputStream(out.toByteArray()), 60);
        }
    }

    /** A material row as the import reads it: id, product number, unit price, tax rate id, tax rate. */
    private static String[] material(String id, String number, String price, String taxRateId, String taxRate) {
        return new String[]{id, "", number, "", "", "", "", "", price, "", taxRateId, taxRate};
    }

    private static void upload(FormView view, String url) {
        view.invokeOperation("uploadentry");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("ten_entry_upload", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        FormView form = (FormView) view.getView(shown.getPageId());
        Map<String, Object> file = new HashMap<>();
        file.put("fileUrl", url);
        file.put("fileName", "报价明细.xlsx");
        form.returnDataToParent(file);
        form.close();
    }

    @Test
    void exportWritesTheSectionsRowsAndImportChecksThenSetsRowsAndTotals() throws IOException {
        FormView view = open(1L, "false");
        ((Tab) view.getControl("sectiontab")).select("12_2");
        view.invokeOperation("exportlist_expt");
        assertEquals(Collections.singletonList("导出成功。"), view.getNotifications("success"));
        try (Workbook exported = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(view.getDownloads().get(0)))) {
            Sheet sheet = exported.getSheetAt(0);
            assertEquals("产品编码", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("1021", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("M-001", sheet.getRow(2).getCell(2).getStringCellValue());
        }

        String[] head = new TenBiddingExportUtil().materialpurHeadArray;
        upload(view, "tempfile/none");
        upload(view, xlsx(head));
        upload(view, xlsx(new TenBiddingExportUtil().tenHeadArray, material("1021", "M-002", "11.30", "1", "13")));
        upload(view, xlsx(head, material("1022", "M-002", "11.30", "1", "13")));
        upload(view, xlsx(head, material("1021", "M-002", "11.30", "1", "120")));
        assertEquals(Arrays.asList("导入文件内容为空。", "请使用正确的模板，请在报价明细导出模板。", "导入数据模板错误，请在“报价明细”导出模板。",
                "导入数据错误，请在报价明细当前页面导出数据。", "导入数据错误，税率超出数字范围：0≤税率≤100。"), view.getNotifications("tip"));

        upload(view, xlsx(head, material("1021", "M-002", "11.30", "1", "13"), material("1022", "M-001", "10.90", "2", "9")));
        DynamicObject row = view.getModel().getEntryEntity("supplierdetail").get(0);
        assertAmount("113.00", row, "inclutaxamount");
        assertAmount("13.00", row, "taxamount");
        assertAmount("100.00", row, "excepttaxamount");
        assertEquals(1L, row.getDynamicObject("bd_taxrate").getPkValue());
        DynamicObject bill = view.getModel().getDataEntity();
        assertAmount("134.80", bill, "texttenderprice12");
        assertAmount("14.80", bill, "texttax12");
        assertAmount("120.00", bill, "textnotaxtenderprice12");
        assertAmount("12.33", bill, "textpricevat12");
        assertEquals(5, view.getNotifications("tip").size());
    }

    @Test
    void submitChecksTaxRateNamesRatesAndCommerceFilesThenRefreshes() {
        FormView view = open(1L, "false");
        view.invokeOperation("submit");
        ((Tab) view.getControl("sectiontab")).select("12_2");
        view.getModel().setValue("bd_taxrate", 1L, 0);
        view.invokeOperation("submit");
        assertEquals(Arrays.asList("请输入标段二的”税率名称“。", "请输入“标段一”的“商务标书附件”。"), view.getNotifications("tip"));
        for (String panel : new String[]{"attacommerce11", "attacommerce12"}) {
            Map<String, Object> file = new HashMap<>();
            file.put("name", "商务标书.pdf");
            AttachmentServiceHelper.upload("ten_onlie_bustalk", "1", panel, Collections.singletonList(file));
        }
        view.invokeOperation("submit");
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "ten_onlie_bustalk").getString("billstatus"));
        assertEquals(false, view.getEnabled().get("bar_submit"));
        assertEquals(true, view.getEnabled().get("bar_unsubmit"));
        view.invokeOperation("unsubmit");
        assertEquals("A", view.getModel().getDataEntity().getString("billstatus"));
        assertEquals(true, view.getEnabled().get("bar_submit"));

        FormView sections = open(2L, "false");
        sections.invokeOperation("submit");
        sections.getModel().setValue("textrate21", new BigDecimal("120"));
        sections.invokeOperation("submit");
        assertEquals(Arrays.asList("标段一“综合费率”需大于0。", "标段一“综合费率”需小于且等于100。"), sections.getNotifications("tip"));

        FormView single = open(3L, "false");
        single.invokeOperation("submit");
        single.getModel().setValue("textrate31", new BigDecimal("120"));
        single.invokeOperation("submit");
        single.getModel().setValue("textrate31", new BigDecimal("5"));
        single.invokeOperation("submit");
        assertEquals(Arrays.asList("“综合费率”需>0。", "“综合费率”需小于且等于100。", "请输入“商务标书附件”。"), single.getNotifications("tip"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(3L, "ten_onlie_bustalk").getString("billstatus"));
    }

    @Test
    void saveStoresTheSectionFieldsInTheEntryWhichTheRefreshedQuoteShows() {
        FormView view = open(1L, "false");
        view.getModel().setValue("inclutaxprice", new BigDecimal("15.00"));
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(1L, "ten_onlie_bustalk").getDynamicObjectCollection("entry").get(0);
        assertAmount("150", entry, "tenderprice");
        assertAmount("0.13", entry, "pricevat");
        assertAmount("13", entry.getDynamicObjectCollection("supplierdetail").get(0), "taxrate");
        view.invokeOperation("refresh");
        assertAmount("150", view.getModel().getDataEntity(), "texttenderprice11");
        assertAmount("13", view.getModel().getDataEntity(), "textpricevat11");
    }
}
