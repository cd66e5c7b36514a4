/*
 * Drives the online bid form through a supplier's tendering, from opening the bid through saving,
 * submitting, withdrawing, exporting and importing. Each test starts from the store seeded with
 * example/onlinebid.json and clears the logged-in business partner afterwards. The helpers open
 * the header form and pick section tabs, fill detail rows and attachments, and edit stored records
 * behind the open views. Tests then read back form values, tips, confirms and downloads, as well
 * as the bid-opening, tender and message records that submit and withdraw write to.
 */
package kd.scm.ten.formplugin.onlinebid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The online bid as a supplier tenders: the header form with one detail form per section (example/onlinebid.json). */
class TenOnlineBidEditPluginTest {

    @BeforeEach
    void seed() throws IOException {
        // The store and attachment state are static and would otherwise carry over between tests,
        // so both are emptied before the seed data is loaded again.
        Store.get().clear();
        AttachmentServiceHelper.reset();
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/onlinebid.json")), StandardCharsets.UTF_8));
    }

    @AfterEach
    void logout() {
        // Some tests log in as a business partner, and clearing it here stops that identity
        // leaking into the next test.
        RequestContext.get().setBizPartnerId(null);
    }

    /**
     * A null pk opens a new bill; any other pk reopens that stored bill for edit and also passes
     * it as onlineBidId. Project 1 and tender 7 are the seeded records every test bids against.
     */
    private static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ten_online_bid");
        parameter.setCustomParam("bidProjectId", 1L);
        parameter.setCustomParam("myTenderId", 7L);
        parameter.setCustomParam("appId", "ten");
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParam("onlineBidId", pk);
        }
        return FormView.open(parameter);
    }

    /**
     * Selecting the tab is what opens that section's detail page; reading the page without
     * selecting could find nothing for a section not yet shown.
     */
    private static FormView section(FormView bid, String sectionId) {
        ((Tab) bid.getControl("sectiontab")).select(sectionId);
        return bid.getPage(sectionId);
    }

    /** Tax rate 13% and the prices on the rows, the technical and the business file. */
    private static void fill(FormView detail, String... prices) {
        // Each price is set on the row with the same index, so the prices must be passed in row
        // order. Rows beyond the given prices keep their rate and price empty.
        for (int row = 0; row < prices.length; row++) {
            // Rate id 9 is the 13% rate. The row's tax figures assume the rate is already set, so
            // it is set before the price.
            detail.getModel().setValue("bd_taxrate", 9L, row);
            detail.getModel().setValue("inclutaxprice", new BigDecimal(prices[row]), row);
        }
        ((AttachmentPanel) detail.getControl("techattachment")).upload("技术标.pdf");
        ((AttachmentPanel) detail.getControl("busattachment")).upload("商务标.pdf");
    }

    /**
     * Fills both sections completely and asserts the submit succeeded, so tests that need a
     * tendered bid can start from here. Section 11 gets two rows and section 12 gets one.
     */
    private static FormView submitted() {
        FormView bid = open(null);
        // The first section's page is already open when the bill opens, so no tab selection is
        // needed here.
        fill(bid.getPage("11"), "56.50", "20.00");
        fill(section(bid, "12"), "30.00");
        assertTrue(bid.invokeOperation("submit").isSuccess());
        return bid;
    }

    /** The tips one operation showed. */
    private static List<String> tips(FormView view, String operateKey) {
        // Notifications pile up on the view across calls, so the count taken beforehand lets this
        // return only the tips the new operation added.
        int before = view.getNotifications("tip").size();
        assertFalse(view.invokeOperation(operateKey).isSuccess());
        List<String> tips = view.getNotifications("tip");
        // The sublist is copied so later notifications cannot change the returned list.
        return new ArrayList<>(tips.subList(before, tips.size()));
    }

    /**
     * Loads, changes and saves a stored record directly. Open views keep their loaded data, so the
     * change is seen only by code that reads the store again, such as the checks run on submit or
     * a newly opened form.
     */
    private static void update(String entity, Object pk, Consumer<DynamicObject> change) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entity);
        change.accept(row);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Reads bid opening 41 fresh from the store each time, so submit and withdraw results are seen
     * without reusing an older copy.
     */
    private static DynamicObject bidOpenSection(int index) {
        return BusinessDataServiceHelper.loadSingle(41L, "bid_bidopen").getDynamicObjectCollection("bidsection").get(index);
    }

    private static BigDecimal decimal(Object value) {
        // stripTrailingZeros lets values stored at different scales compare equal with
        // assertEquals, for example 13.00 and 13.
        return new BigDecimal(value.toString()).stripTrailingZeros();
    }

    @Test
    void openingShowsOneTabPerSectionAndEachTabItsOwnDetail() {
        FormView bid = open(null);
        DynamicObject data = bid.getModel().getDataEntity();
        assertEquals(11L, data.getDynamicObject("supplier").getPkValue());
        assertEquals("标段一;标段二;", data.getString("sectionnamelist"));
        assertEquals(21L, data.get("bidpublishid"));
        assertEquals("第一次", data.getString("listrounds"));
        assertEquals("TECHANDBUSS", data.getString("backbidtype"));
        assertNotNull(data.getDate("bidbackdeadline"));
        // The tab control's shown value is checked as a string, so the assertion depends on the
        // key=, id=, hidden=, name= layout of its text.
        String tabs = bid.getShownValues().get("sectiontab").toString();
        assertTrue(tabs.contains("key=11, id=11, hidden=false, name=标段一") && tabs.contains("key=12, id=12, hidden=false, name=标段二"), tabs);

        // the first section's detail opens new inside its tab, with the header's parameters
        BillShowParameter first = (BillShowParameter) bid.getShownForms().get(0);
        assertEquals("ten_online_bid_detail", first.getFormId());
        assertEquals("11", first.getOpenStyle().getTargetKey());
        @SuppressWarnings("unchecked")
        Map<String, Object> parentParam = (Map<String, Object>) first.getCustomParam("parentParam");
        // parentParam carries the section name, supplier, round number and publish bill from the
        // header into the detail; the round number is the integer 1, not a long.
        assertEquals(Arrays.asList("标段一", 11L, 1, 21L), Arrays.asList(parentParam.get("sectionName"), parentParam.get("supplierId"),
                parentParam.get("rounds"), parentParam.get("bidpublishid")));
        // Switching back to a tab that was already shown must reuse its page, which is why the
        // count stays at two forms after visiting both sections.
        section(bid, "12");
        section(bid, "11");
        assertEquals(2, bid.getShownForms().size());

        // a saved bill opens the stored details for edit
        bid.invokeOperation("save");
        // Reopening with the saved pk opens the details stored for it rather than building new
        // ones, and the two rows of section 11 come back.
        FormView again = open(data.getPkValue());
        BillShowParameter stored = (BillShowParameter) again.getShownForms().get(0);
        assertEquals(OperationStatus.EDIT, stored.getStatus());
        assertEquals(2, again.getPage("11").getModel().getEntryEntity("supplierdetail").size());
    }

    @Test
    void aNewDetailTakesTheSectionsRowsTheRepublishNoteAndItsFieldsByBidType() {
        // Rows come from the section's materials in the seed data: 301 and 302, with a description
        // on the first row and a quantity of 5.0 on the second.
        FormView detail = open(null).getPage("11");
        DynamicObject data = detail.getModel().getDataEntity();
        DynamicObjectCollection rows = data.getDynamicObjectCollection("supplierdetail");
        assertEquals(Arrays.asList(301L, 302L), Arrays.asList(rows.get(0).getDynamicObject("materialid").getPkValue(),
                rows.get(1).getDynamicObject("materialid").getPkValue()));
        assertEquals(Arrays.asList("Φ12", "5.0"), Arrays.asList(rows.get(0).getString("materialdes"), rows.get(1).getString("qty")));
        assertEquals(Arrays.asList("11", "标段一", 30L, "PRETENDERED"), Arrays.asList(data.get("projectsectionid"), data.getString("sectionname"),
                data.get("workday"), data.get("sectionstatus")));
        assertEquals("请按新版清单报价。", data.getString("republishdesc"));
        assertEquals("补充说明.pdf", ((AttachmentPanel) detail.getControl("republishattach")).getAttachmentData().get(0).get("name"));
        // material: a tax rate per row, no rate, no re-bid or republish panel
        assertEquals("must input", detail.getShownValues().get("bd_taxrate"));
        assertEquals(Arrays.asList(false, true, false, false), Arrays.asList(detail.getVisible().get("rate"),
                detail.getVisible().get("tenderprice"), detail.getVisible().get("rebackpanle"), detail.getVisible().get("republishpanle")));

        // resources, the second section coming from a re-bid; then rate bidding of a project
        update("bid_project", 1L, project -> project.set("bidtype", "2"));
        update("ten_mytender", 7L, tender -> tender.getDynamicObjectCollection("entry").get(1).set("fromrebackflag", true));
        FormView second = section(open(null), "12");
        assertNull(second.getModel().getDataEntity().getString("republishdesc"));
        assertEquals(701L, second.getModel().getEntryEntity("supplierdetail").get(0).getDynamicObject("resourceitem").getPkValue());
        assertEquals(Arrays.asList(false, true), Arrays.asList(second.getVisible().get("materialid"), second.getVisible().get("rebackpanle")));
        // Rate bidding with bid type "0" makes costrate required and swaps the price field for the
        // rate field.
        update("bid_project", 1L, project -> {
            project.set("isratebidding", true);
            project.set("bidtype", "0");
        });
        FormView rates = open(null).getPage("11");
        assertEquals("must input", rates.getShownValues().get("costrate"));
        assertEquals(Arrays.asList(true, false), Arrays.asList(rates.getVisible().get("rate"), rates.getVisible().get("tenderprice")));
    }

    @Test
    void rowPricesAndRatesMakeTheRowTaxAndTheSectionTotals() {
        FormView detail = open(null).getPage("11");
        fill(detail, "56.50");
        // Rate id 8 goes on row 1. With the asserted totals it works out to 9%: 100 − 100/1.09 =
        // 8.2568807339.
        detail.getModel().setValue("bd_taxrate", 8L, 1);
        detail.getModel().setValue("inclutaxprice", new BigDecimal("20"), 1);
        DynamicObject data = detail.getModel().getDataEntity();
        DynamicObject row = data.getDynamicObjectCollection("supplierdetail").get(0);
        // Row 0 has price 56.50 and quantity 2, so it includes 113 of tax at 13%: 113 − 113/1.13 =
        // 13 tax and 100 before tax. Row 1 has price 20 × 5 = 100. The header adds up to 213 with
        // tax 13 + 8.2568807339 = 21.2568807339, leaving 191.7431192661 before tax. Its rate is
        // 21.2568807339 / 191.7431192661 ≈ 0.1109, shown as 11.09.
        assertEquals(Arrays.asList(decimal(13), decimal(113), decimal(13), decimal(100)), Arrays.asList(decimal(row.get("taxrate")),
                decimal(row.get("inclutaxamount")), decimal(row.get("taxamount")), decimal(row.get("excepttaxamount"))));
        // two rates: the header rate is total tax over total before tax
        assertEquals(Arrays.asList(decimal(213), decimal("11.09"), decimal("21.2568807339"), decimal("191.7431192661")),
                Arrays.asList(decimal(data.get("tenderprice")), decimal(data.get("pricevat")), decimal(data.get("tax")),
                        decimal(data.get("notaxtenderprice"))));
        // a project's rows are priced by their amount; clearing the rate leaves the row untaxed
        update("bid_project", 1L, project -> project.set("bidtype", "0"));
        // Under bid type "0" the row amount is entered directly: 226 at 13% gives 226 − 226/1.13 =
        // 26 tax. Clearing row 1's rate leaves its 100 with no tax, so the header shows 326 with
        // tax 26.
        detail.getModel().setValue("inclutaxamount", new BigDecimal("226"), 0);
        detail.getModel().setValue("bd_taxrate", null, 1);
        assertEquals(Arrays.asList(decimal(26), decimal(0), decimal(326), decimal(26)), Arrays.asList(decimal(row.get("taxamount")),
                decimal(data.getDynamicObjectCollection("supplierdetail").get(1).get("taxamount")), decimal(data.get("tenderprice")),
                decimal(data.get("tax"))));
    }

    @Test
    void submitIsRefusedUntilTheBidCanBeTenderedAndEverySectionIsComplete() {
        // The form opens before the stored records are changed, so each check below reads the
        // changed records again when submit runs.
        FormView bid = open(null);
        // Status "O" on the bid opening stands for an opening in progress or done, and submit
        // refuses with that tip. Putting it back to "A" clears the way for the next check.
        update("bid_bidopen", 41L, open -> open.set("billstatus", "O"));
        assertEquals("存在进行中或已完成的开标业务，无法进行投标操作。", tips(bid, "submit").get(0));
        update("bid_bidopen", 41L, open -> open.set("billstatus", "A"));
        // An UNTENDERED tender is refused as voided; it goes back to PRETENDERED before the next
        // check.
        update("ten_mytender", 7L, tender -> tender.set("tenderstatus", "UNTENDERED"));
        assertEquals("该投标单已做废标，无法投标。", tips(bid, "submit").get(0));
        update("ten_mytender", 7L, tender -> tender.set("tenderstatus", "PRETENDERED"));

        // logged in for another partner (with its own tender), or the supplier gone from the bill
        Store.get().seedJson("{\"ten_mytender\": [{\"id\": 9, \"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 12},"
                + " \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}}]}");
        // Partner 32 owns the tender seeded just above for supplier 12. Being logged in as that
        // partner makes submit tell the user to switch partners, and the tip ends with that
        // partner's name.
        RequestContext.get().setBizPartnerId(32L);
        assertTrue(tips(bid, "submit").get(0).endsWith("切换商务伙伴为【华兴建设】进行投标！"));
        RequestContext.get().setBizPartnerId(31L);
        Object supplier = bid.getModel().getValue("supplier");
        // With partner 31 and no supplier on the bill, submit reports a supplier data problem; the
        // supplier is put back afterwards.
        bid.getModel().setValue("supplier", null);
        assertEquals("供应商数据存在问题，请联系管理员。", tips(bid, "submit").get(0));
        bid.getModel().setValue("supplier", supplier);

        // A second publish bill for the project in status "A" means the project is being
        // republished, which blocks tendering until that bill is set to "X".
        Store.get().seedJson("{\"bid_bidpublish\": [{\"id\": 22, \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}, \"billstatus\": \"A\"}]}");
        assertEquals("当前招标项将进行重新发标，不允许投标。", tips(bid, "submit").get(0));
        update("bid_bidpublish", 22L, publish -> publish.set("billstatus", "X"));

        FormView first = bid.getPage("11");
        // Section checks now run in order. Rows without a tax rate come first, then the technical
        // file, then the business file, and then an unfilled second section.
        assertEquals("请填写标段一分录税率名称。", tips(bid, "submit").get(0));
        first.getModel().setValue("bd_taxrate", 9L, 0);
        first.getModel().setValue("bd_taxrate", 9L, 1);
        assertEquals("请输入“标段一”的“技术标书附件”。", tips(bid, "submit").get(0));
        ((AttachmentPanel) first.getControl("techattachment")).upload("技术标.pdf");
        assertEquals("请输入“标段一”的“商务标书附件”。", tips(bid, "submit").get(0));
        ((AttachmentPanel) first.getControl("busattachment")).upload("商务标.pdf");
        assertEquals("“标段二”未填写数据。", tips(bid, "submit").get(0));
        fill(section(bid, "12"), "30.00");
        // A deadline at the epoch is long past, so the final check fails on the closed bidding
        // time.
        update("bid_project", 1L, project -> project.set("bidopendeadline", new java.util.Date(0)));
        assertTrue(tips(bid, "submit").get(0).endsWith("已经截止不能进行投标。"));
        // Every refusal came before any save, so the bill keeps the unsaved pk 0.
        assertEquals(0L, bid.getModel().getDataEntity().getPkValue());
    }

    @Test
    void submitWritesThePricesFilesAndRowsIntoTheBidOpeningAndTendersTheSections() {
        // submitted() ends by checking that the submit itself succeeded.
        Object pk = submitted().getModel().getDataEntity().getPkValue();
        DynamicObject bid = BusinessDataServiceHelper.loadSingle(pk, "ten_online_bid");
        // After submit the header is in status "B" and marked TENDERED, and a bid date is set.
        assertEquals(Arrays.asList("B", "TENDERED"), Arrays.asList(bid.getString("billstatus"), bid.getString("tenderstatus")));
        assertNotNull(bid.getDate("biddate"));
        // opened again, a submitted bill takes its tabs from its own sections (still this round), not from the tender
        assertTrue(open(pk).getShownValues().get("sectiontab").toString().contains("key=11, id=11, hidden=false"));
        // Every detail stored for this bill moves to status "B" and its section to TENDERED.
        for (DynamicObject detail : BusinessDataServiceHelper.load("ten_online_bid_detail", "id", new QFilter[]{new QFilter("onlinebidid", "=", pk)})) {
            assertEquals(Arrays.asList("B", "TENDERED"), Arrays.asList(detail.getString("billstatus"), detail.getString("sectionstatus")));
        }
        DynamicObject first = bidOpenSection(0);
        DynamicObject ours = first.getDynamicObjectCollection("supplierentry").get(0);
        assertTrue(ours.getBoolean("supplier_istender"));
        // The opening's first supplier entry is this supplier. It gets the section total of 113 +
        // 100 = 213 and the 13% rate as a fraction, 0.13.
        assertEquals(Arrays.asList(decimal(213), decimal("0.13")), Arrays.asList(decimal(ours.get("supplier_tenderprice")),
                decimal(ours.get("supplier_taxrate"))));
        assertEquals(1, ours.getDynamicObjectCollection("supplier_techattach").size());
        // The second supplier entry in the opening belongs to another supplier and is left
        // untendered.
        assertFalse(first.getDynamicObjectCollection("supplierentry").get(1).getBoolean("supplier_istender"));
        // the row already in the opening is priced, the other rows are added
        DynamicObjectCollection details = first.getDynamicObjectCollection("supplierdetail");
        // The row already in the opening takes the price 56.5, and the other row is added with
        // price 20.
        assertEquals(Arrays.asList(decimal("56.5"), decimal(20)), Arrays.asList(decimal(details.get(0).get("inclutaxprice")),
                decimal(details.get(1).get("inclutaxprice"))));
        assertEquals(1, bidOpenSection(1).getDynamicObjectCollection("supplierdetail").size());

        DynamicObject tender = BusinessDataServiceHelper.loadSingle(7L, "ten_mytender");
        assertEquals(Arrays.asList("TENDERED", "TENDERED", "TENDERED"), Arrays.asList(tender.getString("tenderstatus"),
                tender.getString("entry.sectionstatus"), tender.getDynamicObjectCollection("entry").get(1).getString("sectionstatus")));
        // There is one tender record for each of the two sections tendered.
        assertEquals(2, QueryServiceHelper.query("bid_tenderrecord", "id", new QFilter[]{new QFilter("istender", "=", true)}).size());
        // Receivers 501 and 502 each get one new-tender message.
        assertEquals(2, QueryServiceHelper.query("msg_message", "receiver", new QFilter[]{
                new QFilter("tplscene", "=", "ten_bidding_tender_new"), new QFilter("receiver", "in", Arrays.asList(501L, 502L))}).size());
    }

    @Test
    void aSectionThatFailsToSubmitPutsTheBidAndItsSectionsBack() {
        FormView bid = open(null);
        fill(bid.getPage("11"), "56.50");
        bid.getPage("11").getModel().setValue("bd_taxrate", 9L, 1);
        fill(section(bid, "12"), "30.00");
        // Row 1 has a rate but no price, so saving section 11 fails during submit and the error
        // names inclutaxprice.
        assertFalse(bid.invokeOperation("submit").isSuccess());
        String failure = bid.getNotifications("error").get(0);
        assertTrue(failure.startsWith("保存标段数据失败，数据回滚成功，请退出后重试。异常信息：inclutaxprice"), failure);
        Object pk = bid.getModel().getDataEntity().getPkValue();
        // After the failure everything is rolled back. The header stays at "A", the opening is not
        // tendered and the tender stays PRETENDERED.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(pk, "ten_online_bid").getString("billstatus"));
        assertFalse(bidOpenSection(0).getDynamicObjectCollection("supplierentry").get(0).getBoolean("supplier_istender"));
        assertEquals("PRETENDERED", BusinessDataServiceHelper.loadSingle(7L, "ten_mytender").getString("tenderstatus"));

        // the section's rates are stored as fractions once when it is submitted again
        bid.getPage("11").getModel().setValue("inclutaxprice", new BigDecimal("20.00"), 1);
        // Once the missing price is filled in, the same bill submits.
        assertTrue(bid.invokeOperation("submit").isSuccess());
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(bid.getPage("11").getModel().getDataEntity().getPkValue(), "ten_online_bid_detail");
        // The row's 13 is stored as 0.13, divided only once even though this section was saved in
        // the failed attempt too.
        assertEquals(new BigDecimal("0.13"), decimal(detail.getDynamicObjectCollection("supplierdetail").get(1).get("taxrate")));
    }

    @Test
    void aBidWithNoOpeningToWriteIntoGoesBackToDraft() {
        // With the only bid opening set to "X" there is nothing to write the bid into, so submit
        // fails after saving and the header is put back to draft.
        update("bid_bidopen", 41L, opening -> opening.set("billstatus", "X"));
        FormView bid = open(null);
        fill(bid.getPage("11"), "56.50", "20.00");
        fill(section(bid, "12"), "30.00");
        assertFalse(bid.invokeOperation("submit").isSuccess());
        assertEquals("投标数据反写异常，数据回滚成功。异常信息：未找到开标数据，数据异常。。", bid.getNotifications("error").get(0));
        Object pk = bid.getModel().getDataEntity().getPkValue();
        assertEquals("A", BusinessDataServiceHelper.loadSingle(pk, "ten_online_bid").getString("billstatus"));
    }

    @Test
    void withdrawAsksThenTakesTheBidBackOutOfTheOpening() {
        FormView bid = submitted();
        // User 102 lacks the withdraw permission and gets an error and no tip; user 101 has it.
        RequestContext.get().setCurrUserId(102L);
        assertFalse(bid.invokeOperation("unsubmit").isSuccess());
        assertEquals(Arrays.asList("没有操作权限。"), bid.getNotifications("error"));
        RequestContext.get().setCurrUserId(101L);
        // System parameter 91 switches withdrawing on for the organisation; while it is false the
        // tip refuses the withdraw.
        update("bos_sysparam", 91L, parameter -> parameter.set("value", false));
        assertEquals("当前组织不允许撤标。", tips(bid, "unsubmit").get(0));
        update("bos_sysparam", 91L, parameter -> parameter.set("value", true));

        // The first unsubmit only asks for confirmation and reports no success; the withdraw runs
        // when the confirm is answered yes.
        assertFalse(bid.invokeOperation("unsubmit").isSuccess());
        assertEquals(Arrays.asList("请确认是否撤标？"), bid.getConfirms());
        bid.confirm(true);
        assertEquals("撤标成功。", bid.getNotifications("success").get(0));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bid.getModel().getDataEntity().getPkValue(), "ten_online_bid");
        // Withdrawing puts the header back to "A" and PRETENDERED, counts one withdrawal and
        // clears the bid date.
        assertEquals(Arrays.asList("A", "PRETENDERED", 1L), Arrays.asList(stored.getString("billstatus"), stored.getString("tenderstatus"),
                stored.getLong("revokebidnumber")));
        assertNull(stored.getDate("biddate"));
        assertEquals("A", bid.getPage("11").getModel().getDataEntity().getString("billstatus"));
        DynamicObject ours = bidOpenSection(0).getDynamicObjectCollection("supplierentry").get(0);
        assertFalse(ours.getBoolean("supplier_istender"));
        assertNull(ours.get("supplier_tenderprice"));
        // The opening entry loses its price and tender flag but keeps a count of withdrawals. Row
        // prices in the opening are cleared as well.
        assertEquals(1, ours.getInt("supplier_revokebidnumber"));
        assertNull(bidOpenSection(0).getDynamicObjectCollection("supplierdetail").get(0).get("inclutaxprice"));
        assertEquals("PRETENDERED", BusinessDataServiceHelper.loadSingle(7L, "ten_mytender").getString("tenderstatus"));
        // Two withdraw messages are sent.
        assertEquals(2, QueryServiceHelper.query("msg_message", "id", new QFilter[]{new QFilter("tplscene", "=", "ten_bidding_withdraw")}).size());
    }

    /** The export of the first section's rows, as a workbook. */
    private static XSSFWorkbook export(FormView detail) throws IOException {
        // The operation saves the file in the temporary file cache and adds its url to the view's
        // downloads, so the newest download is this export.
        detail.invokeOperation("exportlist_expt");
        String url = detail.getDownloads().get(detail.getDownloads().size() - 1);
        return new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    /** The user picks the workbook in the upload dialog: the dialog hands back its url and name. */
    private static void importBook(FormView detail, XSSFWorkbook workbook, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        Map<String, Object> file = new HashMap<>();
        // The workbook is saved as a temporary file kept for 60 seconds, and its url and name are
        // handed back as the upload dialog would. The name is given by the caller, whatever format
        // the bytes are in.
        file.put("fileUrl", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 60));
        file.put("fileName", name);
        // The upload dialog opens as the last form shown by the detail, which is how its view is
        // found.
        detail.invokeOperation("uploadentry");
        FormView upload = (FormView) detail.getView(detail.getShownForms().get(detail.getShownForms().size() - 1).getPageId());
        assertEquals("ten_entry_upload", upload.getFormShowParameter().getFormId());
        // Returning the file to the parent is what starts the import in the detail page, and the
        // dialog is then closed.
        upload.returnDataToParent(file);
        upload.close();
    }

    @Test
    void exportWritesTheRowsAsAProtectedWorkbookWithTheTaxRateList() throws IOException {
        FormView bid = open(null);
        FormView detail = bid.getPage("11");
        fill(detail, "56.50", "20.00");
        bid.invokeOperation("save");
        // The bill is saved first, so the exported first column holds the stored row ids that an
        // import is later matched against.
        try (XSSFWorkbook workbook = export(detail)) {
            assertEquals("导出成功。", detail.getNotifications("success").get(0));
            Sheet sheet = workbook.getSheet("sheet1");
            // The sheet is protected. Header cells sit at column 2 for the product code, 8 for the
            // price with tax and 12 for the tax rate name.
            assertTrue(sheet.getProtect());
            assertEquals(Arrays.asList("产品编码", "含税单价", "税率名称"), Arrays.asList(sheet.getRow(0).getCell(2).getStringCellValue(),
                    sheet.getRow(0).getCell(8).getStringCellValue(), sheet.getRow(0).getCell(12).getStringCellValue()));
            Row row = sheet.getRow(1);
            assertEquals(detail.getModel().getEntryEntity("supplierdetail").get(0).getPkValue().toString(), row.getCell(0).getStringCellValue());
            assertEquals(Arrays.asList("M-001", "13%增值税"), Arrays.asList(row.getCell(2).getStringCellValue(), row.getCell(12).getStringCellValue()));
            // The price is written as a number, not as text.
            assertEquals(56.5, row.getCell(8).getNumericCellValue());
            // A separate bd_taxrate sheet holds the list of tax rates for the rate column.
            assertEquals(2, workbook.getSheet("bd_taxrate").getPhysicalNumberOfRows());
        }
    }

    @Test
    void aSectionOfTheNewPublishBillWhereTheSupplierIsNewHidesTheRepublishPanel() {
        // Seeds a new publish bill in status "C" that lists this supplier as new in section one.
        // In that case the detail hides the republish panel.
        Store.get().seedJson("{\"bid_bidpublish\": [{\"id\": 22, \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}, \"billstatus\": \"C\","
                + " \"isnewbill\": true, \"bidsection\": [{\"sectionname\": \"标段一\", \"supplierentry\": [{\"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 11},"
                + " \"isnew\": true}]}]}]}");
        assertEquals(false, open(null).getPage("11").getVisible().get("republishpanle"));
    }

    @Test
    void importTakesTheChangedWorkbookAndRefusesOneThatDoesNotFit() throws IOException {
        FormView bid = open(null);
        FormView detail = bid.getPage("11");
        fill(detail, "56.50", "20.00");
        // Exported unchanged but named .xls, imported first.
        importBook(detail, export(detail), "报价明细.xls");
        // Removing rows 2 and 1 leaves only the header.
        XSSFWorkbook headerOnly = export(detail);
        headerOnly.getSheet("sheet1").removeRow(headerOnly.getSheet("sheet1").getRow(2));
        headerOnly.getSheet("sheet1").removeRow(headerOnly.getSheet("sheet1").getRow(1));
        importBook(detail, headerOnly, "报价明细.xlsx");
        XSSFWorkbook wrongHeader = export(detail);
        // Renaming the product code header breaks the template check.
        wrongHeader.getSheet("sheet1").getRow(0).createCell(2).setCellValue("编码");
        importBook(detail, wrongHeader, "报价明细.xlsx");
        XSSFWorkbook otherRow = export(detail);
        // A row id of "1" does not match any row on the current page.
        otherRow.getSheet("sheet1").getRow(1).createCell(0).setCellValue("1");
        importBook(detail, otherRow, "报价明细.xlsx");
        XSSFWorkbook badRate = export(detail);
        // A rate of 130 in column 13 is outside the range 0 to 100.
        badRate.getSheet("sheet1").getRow(1).createCell(13).setCellValue(130);
        importBook(detail, badRate, "报价明细.xlsx");
        // The tips gathered over the five imports must equal this list in this order.
        assertEquals(Arrays.asList("导入文件内容为空。", "模板使用有误，请在“报价明细”导出模板。",
                "导入数据模板错误，请在“报价明细”导出模板。", "导入数据错误，请在“报价明细”当前页面导出数据。",
                "导入数据错误，税率超出数字范围：0≤税率≤100。"), detail.getNotifications("tip"));

        // a new price on the first row, the formulas worked out as a spreadsheet program saves them
        XSSFWorkbook changed = export(detail);
        // Row 0's quantity of 2 turns the new price of 60 into 120.
        changed.getSheet("sheet1").getRow(1).createCell(8).setCellValue(60);
        // Formula cells are evaluated so the file holds their computed values, as a saved
        // spreadsheet would.
        XSSFFormulaEvaluator.evaluateAllFormulaCells(changed);
        importBook(detail, changed, "报价明细.xlsx");
        DynamicObject data = detail.getModel().getDataEntity();
        DynamicObjectCollection rows = data.getDynamicObjectCollection("supplierdetail");
        // At 13% the 120 holds 120 − 120/1.13 ≈ 13.81 tax. The rate stays id 9.
        assertEquals(Arrays.asList(decimal(60), decimal(120), decimal("13.81"), decimal(13), 9L), Arrays.asList(decimal(rows.get(0).get("inclutaxprice")),
                decimal(rows.get(0).get("inclutaxamount")), decimal(rows.get(0).get("taxamount")), decimal(rows.get(0).get("taxrate")),
                rows.get(0).getDynamicObject("bd_taxrate").getPkValue()));
        // The total is 120 + 100 = 220. Tax is 13.81 + 11.50 = 25.31, since 100 − 100/1.13 ≈
        // 11.50, leaving 194.69 before tax. Both rows are at 13%, so the header rate is 13 too.
        assertEquals(Arrays.asList(decimal(220), decimal("25.31"), decimal("194.69"), decimal(13)), Arrays.asList(decimal(data.get("tenderprice")),
                decimal(data.get("tax")), decimal(data.get("notaxtenderprice")), decimal(data.get("pricevat"))));
    }
}
