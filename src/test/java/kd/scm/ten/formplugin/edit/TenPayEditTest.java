/*
 * Tests the bid fee payment form for project 1. Its card entry lists the unpaid fees, and the
 * selected card decides which panel is shown. A second grid holds the matching pay-list rows,
 * whose voucher counts are filled in when the voucher form returns. The cases check what is
 * listed, how the voucher form opens and returns, the order of validations on save, and every
 * record, message, log and attachment change a successful payment leaves. change() edits stored
 * records between steps and lastTip() reads the newest tip, because tips pile up over repeated
 * saves.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TenPayEditTest {

    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        // Clears the business partner on the shared request context, so no test inherits one from
        // an earlier test.
        RequestContext.get().setBizPartnerId(null);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/pay.json")), StandardCharsets.UTF_8));
    }

    /**
     * The listed fees are worked out when the form opens, so tests reopen it after changing stored
     * data (see the decision seeded below).
     */
    static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ten_pay");
        parameter.setCustomParam("bidProjectID", 1L);
        return FormView.open(parameter);
    }

    /**
     * Reads one field from every row of an entry in the view's data entity, in row order.
     */
    static List<Object> column(FormView view, String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getDataEntity().getDynamicObjectCollection(entry)) {
            values.add(row.get(field));
        }
        return values;
    }

    /**
     * Loads the record, sets the field and saves it through the service helpers, so the next open
     * or save sees the new value.
     */
    static void change(String entity, Object pk, String field, Object value) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
        object.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Returns null when there is no tip. Otherwise it returns only the newest tip, since tips
     * accumulate over saves on the same view.
     */
    static String lastTip(FormView view) {
        List<String> tips = view.getNotifications("tip");
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    /** Opens the voucher form from a row of the second grid and closes it: the voucher form hands back its file count. */
    static FormShowParameter upload(FormView view, String button, int row) {
        ((EntryGrid) view.getControl("entryentity1")).rowClick(row);
        ((Button) view.getControl(button)).click();
        // The voucher form is the last form shown. Closing its view triggers the return that
        // writes the file count back.
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        ((FormView) view.getView(shown.getPageId())).close();
        return shown;
    }

    @Test
    void openListsTheUnpaidFeesAndTheSelectionShowsTheirCards() {
        FormView view = open();
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        // The first card is the tender document fee, which has no section; each bond shows its
        // section name in angle brackets.
        assertEquals("[标书费, 投标保证金<标段一>, 投标保证金<标段二>]", column(view, "entryentity", "sectionname").toString());
        // Pay-list rows 801 to 803 line up with the three cards, and sectionname2 is null for the
        // document fee.
        assertEquals(Arrays.asList(801L, 802L, 803L), column(view, "entryentity1", "id"));
        assertEquals(Arrays.asList(null, "<标段一>", "<标段二>"), column(view, "entryentity1", "sectionname2"));
        assertEquals(new BigDecimal("10000.00"), column(view, "entryentity1", "realsum").get(1));
        CardEntry cards = view.getControl("entryentity");
        // On open the first card is selected and the card1 panel of row 0 is hidden. Clicking card
        // 1 shows card1#1 and leaves card1#2 hidden.
        assertEquals(0, cards.getSelectRows()[0]);
        assertEquals(false, view.getVisible().get("card1#0"));

        cards.cellClick(1);
        assertEquals(true, view.getVisible().get("card1#1"));
        assertEquals(false, view.getVisible().get("card1#2"));

        // a bond of a section the supplier has won is left out
        Store.get().seedJson("{\"bid_decision\": [{\"id\": 401, \"billstatus\": \"C\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1},"
                + " \"bidsection\": [{\"id\": 411, \"sectionname\": \"标段一\", \"supplierentry\": [{\"id\": 4111,"
                + " \"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 21}, \"isrecommended\": true}]}]}]}");
        // The completed decision 401 recommends supplier 21 in section one, so bond 802 for that
        // section drops out.
        assertEquals(Arrays.asList(801L, 803L), column(open(), "entryentity1", "id"));

        // Once the tender status is UNTENDERED, the grid holds one row whose id is 0.
        change("ten_mytender", 100L, "tenderstatus", "UNTENDERED");
        assertEquals(Collections.singletonList(0L), column(open(), "entryentity1", "id"));
    }

    @Test
    void uploadOpensTheVoucherFormModalAndItsReturnSetsTheCertificate() {
        FormView view = open();
        // Row 1 already has voucher 901, so the form opens it in edit status. The field, row and
        // pay-list id passed as params tell the return where to write.
        FormShowParameter shown = upload(view, "btn_upload", 1);
        assertEquals("bid_pay_file", shown.getFormId());
        assertEquals("901", ((BillShowParameter) shown).getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("certificate", shown.getCustomParam("clickFieldName"));
        assertEquals(1, shown.getCustomParam("clickRow"));
        assertEquals(802L, shown.getCustomParam("paylistid"));
        // The returned file count of 1 lands in row 1's certificate; the other rows stay null.
        assertEquals(Arrays.asList(null, 1, null), column(view, "entryentity1", "certificate"));

        // Row 0 has no voucher yet, so the form opens in add-new status with no primary key, and
        // its return writes 0.
        shown = upload(view, "btn_upload2", 0);
        assertNull(((BillShowParameter) shown).getPkId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(0, column(view, "entryentity1", "certificate").get(0));
    }

    @Test
    void payChecksTheProjectAndRowsThenMarksTheSelectedRecordsPaid() {
        FormView view = open();
        ((CardEntry) view.getControl("entryentity")).selectRows(new int[0], 0);
        view.invokeOperation("save");
        assertEquals("请选择缴费的项目，在进行提交。", lastTip(view));

        // Date(0) puts the bid-opening deadline in the past. The later checks run in order: bid
        // opening in progress (P), already opened (O), project voided (X). Each condition is
        // undone before the next is set, so only one check fails at a time.
        change("bid_project", 1L, "bidopendeadline", new Date(0));
        view = open();
        view.invokeOperation("save");
        assertEquals("你选择的数据开标时间已截止，不允许缴费。", lastTip(view));
        change("bid_project", 1L, "bidopendeadline", null);
        // The bid-open record is seeded into the same view without reopening, because these checks
        // read the store at save time.
        Store.get().seedJson("{\"bid_bidopen\": [{\"id\": 951, \"billstatus\": \"P\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}}]}");
        view.invokeOperation("save");
        assertEquals("你选择的数据正在开标中，不允许缴费。", lastTip(view));
        change("bid_bidopen", 951L, "billstatus", "O");
        view.invokeOperation("save");
        assertEquals("你选择的数据已开标，不允许缴费。", lastTip(view));
        change("bid_bidopen", 951L, "billstatus", "C");
        change("bid_project", 1L, "billstatus", "X");
        view.invokeOperation("save");
        assertEquals("你选择的记录立项已作废，不允许再进行操作。", lastTip(view));
        change("bid_project", 1L, "billstatus", "C");

        // On row 0 an empty amount is reported as required, and a zero amount then requires a
        // payment description.
        view.getModel().setValue("realsum", null, 0);
        view.invokeOperation("save");
        assertEquals("“实付金额”为必填项。", lastTip(view));
        view.getModel().setValue("realsum", BigDecimal.ZERO, 0);
        view.invokeOperation("save");
        assertEquals("“实付金额”为0，“缴费说明”不允许为空。", lastTip(view));

        ((CardEntry) view.getControl("entryentity")).cellClick(1);
        view.invokeOperation("save");
        assertEquals("“实付金额”不为0，“缴费日期”不允许为空。", lastTip(view));
        Date paytime = new Date();
        view.getModel().setValue("paytime", paytime, 1);
        view.invokeOperation("save");
        assertEquals("“实付金额”不为0，“付费凭证”不允许为空。", lastTip(view));
        // Remembers how many tips exist, so a successful save shows up as no new tip.
        int tips = view.getNotifications("tip").size();

        // Uploading on row 1 sets its certificate to 1, which meets the last requirement.
        upload(view, "btn_upload1", 1);
        view.invokeOperation("save");
        assertEquals(tips, view.getNotifications("tip").size());
        // Row 802 is stored as paid ("1") with its amount, date and voucher count, while the
        // unselected row 803 stays "0".
        DynamicObject payList = BusinessDataServiceHelper.loadSingle(802L, "bid_pay_list");
        assertEquals("1", payList.getString("status"));
        assertEquals(new BigDecimal("10000.00"), payList.getBigDecimal("realsum"));
        assertEquals(paytime, payList.getDate("paytime"));
        assertEquals(1, payList.getInt("certificate"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(803L, "bid_pay_list").getString("status"));
        // The supplier entry of registration 602 is updated with the same status and voucher
        // count.
        DynamicObject registration = BusinessDataServiceHelper.loadSingle(602L, "bid_pay");
        DynamicObject entry = registration.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("1", entry.getString("status"));
        assertEquals(1, entry.getInt("certificate"));
        // Save writes a play record of type "03" that refers to row 802. Each tenpaytenfee message
        // points at that record and goes to receivers 41 and 42.
        DynamicObject[] records = BusinessDataServiceHelper.load("bid_playrecord_playlist", "id", new QFilter[0]);
        assertEquals(802L, records[0].getDynamicObjectCollection("refrenceentity").get(0).getLong("playlistid"));
        assertEquals("03", records[0].getString("playrecordtype"));
        List<Object> receivers = new ArrayList<>();
        for (DynamicObject message : BusinessDataServiceHelper.load("msg_message", "receiver", new QFilter[]{new QFilter("tplscene", "=", "tenpaytenfee")})) {
            receivers.add(message.get("receiver"));
            assertEquals(records[0].getPkValue(), message.get("pkid"));
        }
        receivers.sort(null);
        assertEquals(Arrays.asList(41L, 42L), receivers);
        // A success entry is logged, and the form returns a success map to its caller.
        assertNotNull(BusinessDataServiceHelper.loadSingle("bos_log", "id", new QFilter[]{new QFilter("opdescription", "=", "缴费成功")}));
        assertEquals(Collections.singletonMap("success", "success"), view.getReturnData());
        // the voucher of the unselected bond row is removed, the paid row's kept
        assertNull(BusinessDataServiceHelper.loadSingle(902L, "bid_pay_file"));
        assertTrue(AttachmentServiceHelper.getAttachments("bid_pay_file", 902L, "attachmentpanelap").isEmpty());
        assertFalse(AttachmentServiceHelper.getAttachments("bid_pay_file", 901L, "attachmentpanelap").isEmpty());
    }
}
