/*
 * Tests the supplier's clarification form "ten_questionclarify", opened from its list view, with a
 * store and attachments reseeded from example/questions.json before each test. The store helper
 * edits record 301 straight in storage, which lets a test change data behind an open form so that
 * checks which reread storage will see it. The tests cover the required-field and visibility rules
 * per clarify type, the recalculation of row and total amounts, the order of the submit refusals,
 * the import of the supplier's bid-opening rows and files, the embedded query letters, and the
 * storage of rates as fractions that the form shows as percentages.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TenQuestionClarifyEditTest {

    /**
     * Holds the list view from the latest open, because some tips and the page-id cache end up on
     * the list page rather than on the clarification form.
     */
    private ListView list;

    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/questions.json")), StandardCharsets.UTF_8));
    }

    /** The supplier opens a clarification from its list (row 0: CQ-301, row 1: CQ-302). */
    private FormView open(int row) {
        // Every call opens a fresh list, so the clarification form opened by the hyperlink is
        // always that list's first shown form.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ten_questionclarify");
        list = (ListView) FormView.open(parameter);
        list.selectRows(row);
        list.hyperLinkClick("billno");
        return (FormView) list.getView(list.getShownForms().get(0).getPageId());
    }

    /**
     * Loads, changes and saves record 301 directly; the open form's model does not see the change.
     */
    private static void store(String field, Object value) {
        DynamicObject clarify = BusinessDataServiceHelper.loadSingle(301L, "bid_questionclarify");
        clarify.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{clarify});
    }

    private static List<Object> fileNames(String panel) {
        List<Object> names = new ArrayList<>();
        // Always reads record 301; the panel key chooses the technical or the commercial
        // attachment panel.
        for (Map<String, Object> file : AttachmentServiceHelper.getAttachments("ten_questionclarify", 301L, panel)) {
            names.add(file.get("name"));
        }
        return names;
    }

    private static Object detail(FormView view, String field, int row) {
        return view.getModel().getValue(field, row);
    }

    /**
     * compareTo ignores scale, so "13" matches 13.00 and "10.33" matches 10.3300.
     * BigDecimal.equals would treat those as different.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void openShowsRatesAsPercentagesAndTheFieldsTheClarifyTypeAndProjectAsk() {
        // CQ-301 is a MULTI clarification. Its rates are stored as fractions such as 0.13 and are
        // shown as 13.
        FormView multi = open(0);
        assertAmount("13", multi.getModel().getValue("pricevat"));
        assertAmount("13", detail(multi, "taxrate", 1));
        assertEquals("请说明装饰工程报价偏低的原因。", multi.getModel().getValue("bigquestiondescription_tag"));
        assertTrue(multi.getVisible().get("technicaltenderattach"));
        assertTrue(multi.getVisible().get("businesstenderattach"));
        assertFalse(multi.getVisible().get("qty"));
        // The "must input" shown value marks a field as required. For MULTI that is inclutaxamount
        // with qty hidden; for BUSSINESS it is bd_taxrate with qty shown and the technical files
        // hidden.
        assertEquals("must input", multi.getShownValues().get("inclutaxamount"));
        assertFalse(multi.getVisible().containsKey("questiontab"));
        // The list's page cache maps bill id "301" to the page id of the form it opened.
        assertEquals(multi.getPageId(), list.getPageCache().get("301"));

        FormView business = open(1);
        assertEquals("BUSSINESS", business.getModel().getValue("clarifytype"));
        assertFalse(business.getEnabled().get("clarifytype"));
        assertFalse(business.getVisible().get("technicaltenderattach"));
        assertTrue(business.getVisible().get("qty"));
        assertEquals("must input", business.getShownValues().get("bd_taxrate"));
        assertFalse(business.getVisible().get("questiontab"));
    }

    @Test
    void changingAPriceAnAmountOrTheTaxRateRecalculatesTheRowAndTheTotals() {
        FormView view = open(0);
        ((EntryGrid) view.getControl("supplierdetail")).rowClick(1);
        // Row 1 at 13 % with 339 including tax gives a tax of 339 − 339 / 1.13 = 339 − 300 = 39.
        // The totals 452, 52 and 400 then leave 113, 13 and 100 for row 0, and the overall rate is
        // 52 / 400 = 13 %.
        view.getModel().setValue("inclutaxamount", new BigDecimal("339"));
        assertAmount("39.00", detail(view, "taxamount", 1));
        assertAmount("452", view.getModel().getValue("tenderprice"));
        assertAmount("52.00", view.getModel().getValue("tax"));
        assertAmount("400.00", view.getModel().getValue("notaxtenderprice"));
        assertAmount("13", view.getModel().getValue("pricevat"));

        FormView material = open(1);
        material.getModel().setValue("inclutaxprice", new BigDecimal("120.00"));
        // 10 × 120.00 with 13 % tax in it
        assertAmount("138.05", detail(material, "taxamount", 0));
        // Tax-rate record 81 is 6 %. For 1200: 1200 / 1.06 = 1132.075, which rounds to 1132.08, so
        // the tax is 1200 − 1132.08 = 67.92. With only one row, the totals equal that row.
        material.getModel().setValue("bd_taxrate", 81L);
        assertAmount("6", detail(material, "taxrate", 0));
        assertAmount("67.92", detail(material, "taxamount", 0));
        assertAmount("1200", material.getModel().getValue("tenderprice"));
        assertAmount("67.92", material.getModel().getValue("tax"));
        assertAmount("1132.08", material.getModel().getValue("notaxtenderprice"));
        assertAmount("6", material.getModel().getValue("pricevat"));
    }

    @Test
    void submitIsRefusedUntilTheStoredClarificationAndTheFilesAllowIt() {
        FormView material = open(1);
        // On the business record, submit first asks for the row's tax rate name.
        material.invokeOperation("submit");
        assertEquals(Collections.singletonList("请填写分录税率名称。"), material.getNotifications("tip"));

        FormView view = open(0);
        // Each stored change breaks one condition: a deadline a minute past, then status INVALID,
        // then CLARIFIED, then type TECHNICAL. Each is undone or replaced before the next, so the
        // four tips come in that order. The last two settings give a record that can be submitted
        // again.
        store("clarifydeadline", new Date(System.currentTimeMillis() - 60000L));
        assertFalse(view.invokeOperation("submit").isSuccess());
        store("clarifydeadline", new Date(System.currentTimeMillis() + 3600000L));
        store("billstatus", "INVALID");
        view.invokeOperation("submit");
        store("billstatus", "CLARIFIED");
        view.invokeOperation("submit");
        store("billstatus", "UNCLARIFIED");
        store("clarifytype", "TECHNICAL");
        view.invokeOperation("submit");
        store("clarifytype", "MULTI");
        assertEquals(Arrays.asList("“澄清截止时间”已到，不允许提交。", "该招标项已流标，不支持澄清。",
                "该质疑单据已被撤销，请刷新后重试。", "该数据不存在，请刷新后重试。"), view.getNotifications("tip"));

        // the file checks tell the page the clarification was opened from
        view.invokeOperation("submit");
        AttachmentServiceHelper.upload("ten_questionclarify", "301", "techattachment",
                Collections.singletonList(Collections.<String, Object>singletonMap("name", "技术标.pdf")));
        view.invokeOperation("submit");
        // The missing-technical tip comes first, then the missing-commercial one. Once both panels
        // hold files, submit passes, the form switches to view status and the import button is
        // disabled.
        assertEquals(Arrays.asList("请输入“技术标书附件”。", "请输入“商务标书附件”。"), list.getNotifications("tip"));
        AttachmentServiceHelper.upload("ten_questionclarify", "301", "commercattachment",
                Collections.singletonList(Collections.<String, Object>singletonMap("name", "商务标.pdf")));
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertFalse(view.getEnabled().get("importlatestdata"));
    }

    @Test
    void importTakesTheSuppliersBidOpeningRowsAndFilesWhichCloseRemovesUnlessSaved() {
        FormView view = open(0);
        // The import replaces the detail with the supplier's two bid-opening rows, at 13 % and 9
        // %, and copies its bid files onto record 301.
        view.invokeOperation("importlatestdata");
        DynamicObject section = view.getModel().getDataEntity().getDynamicObjectCollection("bidsection").get(0);
        assertEquals(2, section.getDynamicObjectCollection("supplierdetail").size());
        assertAmount("9", detail(view, "taxrate", 1));
        assertAmount("331", view.getModel().getValue("tenderprice"));
        // 31 tax on 300 before tax, two rates
        assertAmount("10.3300", view.getModel().getValue("pricevat"));
        // copied once, though the supplier has two rows in the section
        assertEquals(Collections.singletonList("技术标.pdf"), fileNames("techattachment"));
        assertTrue(fileNames("commercattachment").contains("商务标.pdf"));
        // Closing without a save removes the imported files from both panels. The second open
        // shows that a save before closing keeps them.
        view.close();
        assertTrue(fileNames("techattachment").isEmpty());
        assertTrue(fileNames("commercattachment").isEmpty());

        FormView saved = open(0);
        saved.invokeOperation("importlatestdata");
        saved.invokeOperation("save");
        saved.close();
        assertTrue(fileNames("techattachment").contains("技术标.pdf"));
    }

    @Test
    void questionTabEmbedsTheQueryLettersReadOnlyOnce() {
        FormView view = open(0);
        // Selecting the tab twice embeds the query letters only once. They open read-only inside
        // "questiontab" and carry letter id 501 and the origin page, with no section name.
        Tab tab = view.getControl("tabap");
        tab.select("questiontab");
        tab.select("questiontab");
        assertEquals(1, view.getShownForms().size());
        FormShowParameter letters = view.getShownForms().get(0);
        assertEquals("ten_query_letters", letters.getFormId());
        assertEquals(ShowType.InContainer, letters.getOpenStyle().getShowType());
        assertEquals("questiontab", letters.getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.VIEW, letters.getStatus());
        assertEquals(501L, letters.getCustomParam("multiquestclarifyId"));
        assertEquals("questclarify", letters.getCustomParam("originPage"));
        assertNull(letters.getCustomParam("sectionName"));
    }

    @Test
    void saveStoresTheRatesAsFractionsAndShowsPercentagesAndSubmitClarifies() {
        FormView view = open(0);
        view.invokeOperation("importlatestdata");
        // Saving divides the shown rates by 100 for storage: 10.33 becomes 0.1033 and 13 becomes
        // 0.13. The form goes on showing percentages, and 10.3300 shows as 10.33 after the save.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertAmount("10.33", view.getModel().getValue("pricevat"));
        assertAmount("13", detail(view, "taxrate", 0));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(301L, "bid_questionclarify");
        assertAmount("0.1033", stored.getBigDecimal("pricevat"));
        assertAmount("0.13", stored.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierdetail").get(0).getBigDecimal("taxrate"));
        // A successful submit stores CLARIFIED, and reopening the record shows the rates as
        // percentages again.
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("CLARIFIED", BusinessDataServiceHelper.loadSingle(301L, "bid_questionclarify").getString("billstatus"));
        FormView reopened = open(0);
        assertAmount("10.33", reopened.getModel().getValue("pricevat"));
        assertAmount("9", detail(reopened, "taxrate", 1));
    }
}
