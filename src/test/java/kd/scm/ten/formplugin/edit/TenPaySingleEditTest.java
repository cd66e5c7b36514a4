/*
 * Tests the single-payment form "ten_pay_single" against an in-memory store that is reseeded from
 * example/pay.json before each test. Each test opens a payment record by primary key and drives
 * the form through its operations and its voucher child form. It then checks the tips, the stored
 * records, the attachments, the messages and the log. The payment test reaches the save checks one
 * at a time, clearing each before the next, so the tip it asserts is always the one the form gives
 * last. The close test checks what closing does to voucher files that were changed or created
 * while the form was open.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.scm.ten.formplugin.edit.TenPayEditTest.change;
import static kd.scm.ten.formplugin.edit.TenPayEditTest.lastTip;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TenPaySingleEditTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing the store and the attachments and resetting the partner id keeps each test free
        // of data left by another. The seed file is decoded as UTF-8 so that its Chinese text
        // compares equal to the asserted strings.
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setBizPartnerId(null);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/pay.json")), StandardCharsets.UTF_8));
    }

    /**
     * Opens the payment form for one bid_pay_list record. Ids 801, 803 and 804 are records from
     * the seed file.
     */
    private static FormView open(long payListId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ten_pay_single");
        parameter.setPkId(payListId);
        return FormView.open(parameter);
    }

    /** Opens the voucher form, lets it save when new, and closes it. */
    private static FormView upload(FormView view) {
        ((Button) view.getControl("btn_upload")).click();
        // The voucher form is taken as the last form the payment view has shown, so this lookup
        // has to run right after the click, before anything else opens a form.
        FormView voucher = (FormView) view.getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
        voucher.invokeOperation("save");
        voucher.close();
        return voucher;
    }

    /**
     * Returns the file names in the voucher's attachment panel in the order the helper gives them,
     * so that tests can compare whole lists.
     */
    private static List<String> fileNames(Object voucherId) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> file : AttachmentServiceHelper.getAttachments("bid_pay_file", voucherId, "attachmentpanelap")) {
            names.add((String) file.get("name"));
        }
        return names;
    }

    @Test
    void payOneRecordChecksThenSetsItPaidAndUpdatesTheRegistration() {
        // Record 804 opens with the submit bar hidden, and 803 opens with it shown.
        assertEquals(false, open(804L).getVisible().get("bar_submit"));
        FormView view = open(803L);
        assertEquals(true, view.getVisible().get("bar_submit"));

        // The project checks come before the field checks. Each change to bid_project 1 brings out
        // one tip and is then undone so that the next save reaches the next check: status "X",
        // then an open deadline at epoch 0, which has already passed.
        change("bid_project", 1L, "billstatus", "X");
        view.invokeOperation("btn_save");
        assertEquals("你选择的记录立项已作废，不允许再进行操作。", lastTip(view));
        change("bid_project", 1L, "billstatus", "C");
        change("bid_project", 1L, "bidopendeadline", new Date(0));
        view.invokeOperation("btn_save");
        assertEquals("你选择的数据“开标时间”已截止，不允许缴费。", lastTip(view));
        change("bid_project", 1L, "bidopendeadline", null);
        // Adds a bid-opening record that points at project 1 through "$ref" with status "O", which
        // blocks payment. Moving it to "C" below lets save go past this check.
        Store.get().seedJson("{\"bid_bidopen\": [{\"id\": 951, \"billstatus\": \"O\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}}]}");
        view.invokeOperation("btn_save");
        assertEquals("你选择的数据已开标，不允许缴费。", lastTip(view));
        change("bid_bidopen", 951L, "billstatus", "C");

        // The field checks run in this order: an empty realsum, then a zero realsum with no
        // payment note, then a nonzero realsum with no pay date, then one with no voucher.
        view.invokeOperation("btn_save");
        assertEquals("“实付金额”为必填项。", lastTip(view));
        view.getModel().setValue("realsum", BigDecimal.ZERO);
        view.invokeOperation("btn_save");
        assertEquals("“实付金额”为0，“缴费说明”不允许为空。", lastTip(view));
        view.getModel().setValue("realsum", new BigDecimal("20000.00"));
        view.invokeOperation("btn_save");
        assertEquals("“实付金额”不为0，“缴费日期”不允许为空。", lastTip(view));
        Date paytime = new Date();
        view.getModel().setValue("paytime", paytime);
        view.invokeOperation("btn_save");
        assertEquals("“实付金额”不为0，“付费凭证”不允许为空。", lastTip(view));
        // The tip count is taken before the voucher exists, so that the final save can prove it
        // passed by adding no tip.
        int tips = view.getNotifications("tip").size();

        // For record 803 the voucher form opens the seeded voucher 902, whose key the show
        // parameter carries as the string "902", and the payment's certificate field then reads 1.
        assertEquals("902", ((BillShowParameter) upload(view).getFormShowParameter()).getPkId());
        assertEquals(1, view.getModel().getValue("certificate"));
        view.invokeOperation("btn_save");
        assertEquals(tips, view.getNotifications("tip").size());
        // A passing save updates both records: the pay list row gets status "1" and the chosen pay
        // time, and in bid_pay 602 the first supplier row of the second section gets status "1"
        // and the paid amount.
        DynamicObject payList = BusinessDataServiceHelper.loadSingle(803L, "bid_pay_list");
        assertEquals("1", payList.getString("status"));
        assertEquals(paytime, payList.getDate("paytime"));
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(602L, "bid_pay").getDynamicObjectCollection("bidsection").get(1)
                .getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("1", entry.getString("status"));
        assertEquals(new BigDecimal("20000.00"), entry.getBigDecimal("realsum"));
        // The same save also writes two messages with scene "tenpaytenfee" and one log entry for
        // this form, and it returns a success map to the caller.
        assertEquals(2, BusinessDataServiceHelper.load("msg_message", "id", new QFilter[]{new QFilter("tplscene", "=", "tenpaytenfee")}).length);
        assertNotNull(BusinessDataServiceHelper.loadSingle("bos_log", "id", new QFilter[]{new QFilter("form", "=", "ten_pay_single"),
                new QFilter("opdescription", "=", "缴费成功")}));
        assertEquals(Collections.singletonMap("success", "success"), view.getReturnData());
    }

    @Test
    void closingPutsTheVoucherFilesBackOrRemovesAnUnusedVoucher() {
        FormView view = open(803L);
        // Removes voucher 902's first file and uploads a new one without saving. Closing the form
        // is expected to restore the stored list, which leaves only the second seeded file.
        AttachmentServiceHelper.remove("bid_pay_file", 902L,
                AttachmentServiceHelper.getAttachments("bid_pay_file", 902L, "attachmentpanelap").get(0).get("uid"));
        AttachmentServiceHelper.upload("bid_pay_file", "902", "attachmentpanelap",
                Collections.singletonList(Collections.singletonMap("name", "新回单.pdf")));
        view.invokeOperation("close");
        assertEquals(Collections.singletonList("保证金回单二.pdf"), fileNames(902L));

        // For record 801 the upload creates a new voucher linked through paylistid 801. Closing
        // without a saved payment deletes that voucher again.
        view = open(801L);
        Object voucherId = upload(view).getModel().getDataEntity().getPkValue();
        assertEquals(801L, BusinessDataServiceHelper.loadSingle(voucherId, "bid_pay_file").getLong("paylistid"));
        view.invokeOperation("close");
        assertNull(BusinessDataServiceHelper.loadSingle(voucherId, "bid_pay_file"));

        // a voucher saved with the payment stays when the form is closed
        view = open(801L);
        ((Button) view.getControl("btn_upload")).click();
        // The voucher steps are written out here, rather than going through upload, so that a file
        // can be added before the voucher closes. Saving the payment with an amount and a date
        // then keeps the voucher and its file when the form closes.
        FormView voucher = (FormView) view.getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
        voucher.invokeOperation("save");
        voucherId = voucher.getModel().getDataEntity().getPkValue();
        Map<String, Object> file = new HashMap<>();
        file.put("name", "标书费回单.pdf");
        file.put("url", "vouchers/801.pdf");
        AttachmentServiceHelper.upload("bid_pay_file", voucherId.toString(), "attachmentpanelap", Collections.singletonList(file));
        voucher.close();
        view.getModel().setValue("realsum", new BigDecimal("500.00"));
        view.getModel().setValue("paytime", new Date());
        view.invokeOperation("btn_save");
        view.invokeOperation("close");
        assertEquals(Collections.singletonList("标书费回单.pdf"), fileNames(voucherId));
    }
}
