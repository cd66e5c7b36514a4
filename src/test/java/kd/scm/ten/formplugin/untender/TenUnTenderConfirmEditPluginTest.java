/*
 * Tests the abandon-tender form that opens over the ten_mytender list: which sections it offers
 * and the fields it prefills from seeded data. It also tests the confirm operation, which
 * validates input and asks the user before writing the abandon. On a yes, the abandon is written
 * to the tender, to its bid openings and as a message to the buyer. The list view is kept in a
 * field so that, after the form closes, the test can check what the list received. Each test
 * reseeds the shared Store from example/untender.json and resets the context user and org
 * afterwards.
 */
package kd.scm.ten.formplugin.untender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TenUnTenderConfirmEditPluginTest {

    /**
     * Set by openFromList and read after confirm for the list's success notice and its reloaded
     * row.
     */
    private ListView list;

    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        // user 1001 of partner 501 (supplier 11); tender 7: 标段一 pre-tendered, 标段二 tendered
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/untender.json")), StandardCharsets.UTF_8));
    }

    @AfterEach
    void resetContext() {
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    /** The user abandons tender 7 from the my-tenders list: the abandon form opens over it. */
    private FormView openFromList() {
        // Row 0 of the list is tender 7 in the seed. Running untender on it opens the abandon form
        // as the list's first shown child, which is fetched back through its page id.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ten_mytender");
        list = (ListView) FormView.open(parameter);
        list.selectRows(0);
        list.invokeOperation("untender");
        return (FormView) list.getView(list.getShownForms().get(0).getPageId());
    }

    @Test
    void formOffersOnlyPreTenderedSectionsAndFillsTheContactFields() {
        FormView form = openFromList();
        // The check panel's items hold one box per offered section. Only section101 is
        // pre-tendered, so the already tendered second section gets no box.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> boxes = (List<Map<String, Object>>) ((Map<String, Object>) form.getShownValues().get("checkpanel")).get("items");
        assertEquals(1, boxes.size());
        assertEquals("section101", boxes.get(0).get("key"));
        assertEquals("标段一", boxes.get(0).get("name").toString());

        // Each section box is also a boolean field on the data entity and starts false. billno is
        // only checked to be positive because its value is generated.
        DynamicObject data = form.getModel().getDataEntity();
        assertEquals(Boolean.FALSE, data.get("section101"));
        assertEquals(1L, data.getDynamicObject("bidproject").getPkValue());
        assertEquals(11L, data.get("supplierid"));
        assertEquals(7L, data.get("mytenderid"));
        assertTrue(data.getLong("billno") > 0);
        // The six organisation and contact fields are expected to be prefilled from the seeded
        // partner and contact data.
        assertEquals(Arrays.asList("华兴集团", "江城路1号", "027-1234567", "王经理", "13800000000", "wang@huaxing.cn"),
                Arrays.asList(data.get("orgname"), data.get("address"), data.get("fax"), data.get("contacts"), data.get("phone"), data.get("email")));
    }

    @Test
    void abandonChecksTheInputThenMarksTenderAndBidOpeningAndTellsTheBuyer() {
        // Each confirm fails on one input and fixes the previous one. First no section is checked,
        // then the email lacks a domain suffix, then the phone is in the landline form
        // 027-1234567, which is rejected here. Each failure gives a tip and no confirm dialog.
        FormView form = openFromList();
        form.invokeOperation("confirm");
        form.getModel().setValue("section101", Boolean.TRUE);
        form.getModel().setValue("email", "wang@huaxing");
        form.invokeOperation("confirm");
        form.getModel().setValue("email", "wang@huaxing.cn");
        form.getModel().setValue("phone", "027-1234567");
        form.invokeOperation("confirm");
        assertEquals(Arrays.asList("请选择标段", "“邮箱”格式不正确。", "“联系电话”格式不正确。"), form.getNotifications("tip"));
        assertTrue(form.getConfirms().isEmpty());

        // With a mobile number, a reason and an uploaded attachment, confirm only asks the
        // question. Answering no must leave the tender unchanged at PRETENDERED.
        form.getModel().setValue("phone", "13900000000");
        form.getModel().setValue("reason", "工期冲突");
        ((AttachmentPanel) form.getControl("attachmentpanel")).upload("弃标说明.pdf");
        form.invokeOperation("confirm");
        assertEquals(Collections.singletonList("弃标后将无法参与该标段后续投标环节，是否弃标？"), form.getConfirms());
        form.confirm(false);
        assertEquals("PRETENDERED", BusinessDataServiceHelper.loadSingle(7L, "ten_mytender").getString("tenderstatus"));

        // Answering yes saves the bill with one section entry per checked box, here only the first
        // section.
        form.invokeOperation("confirm");
        form.confirm(true);
        Object pk = form.getModel().getDataEntity().getPkValue();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, "ten_untender_confirm");
        assertEquals("标段一", saved.getDynamicObjectCollection("sectionentry").get(0).getString("sectionname"));

        // Only section one turns UNTENDERED and is flagged. The header becomes TENDERED because
        // section two is still tendered, the header rule ConfirmBidUtilTest walks through.
        DynamicObject tender = BusinessDataServiceHelper.loadSingle(7L, "ten_mytender");
        DynamicObject abandoned = tender.getDynamicObjectCollection("entry").get(0);
        assertEquals("UNTENDERED", abandoned.getString("sectionstatus"));
        assertTrue(abandoned.getBoolean("untenderflag"));
        assertEquals("TENDERED", tender.getDynamicObjectCollection("entry").get(1).getString("sectionstatus"));
        assertEquals("TENDERED", tender.getString("tenderstatus"));

        // In opening 1101 only this supplier's entry in the first section is flagged. The entry
        // gets untendertype 0, the typed reason, the form's contact and phone, and the upload as
        // untenderattach, and its tech attachments are asserted empty.
        DynamicObject opening = BusinessDataServiceHelper.loadSingle(1101L, "bid_bidopen");
        DynamicObjectCollection section1 = opening.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        DynamicObject mine = section1.get(0);
        assertTrue(mine.getBoolean("untenderflag"));
        assertEquals("0", mine.getString("untendertype"));
        assertEquals(Arrays.asList("工期冲突", "王经理", "13900000000"),
                Arrays.asList(mine.get("untenderreason"), mine.get("suppliercontact"), mine.get("contactphone")));
        assertTrue(mine.getDynamicObjectCollection("supplier_techattach").isEmpty());
        assertEquals("弃标说明.pdf", mine.getDynamicObjectCollection("untenderattach").get(0).getDynamicObject("fbasedataid").getString("name"));
        // The other supplier in section one and the second section stay unflagged. Opening 1102
        // keeps a null flag, so it is not written at all.
        assertFalse(section1.get(1).getBoolean("untenderflag"));
        assertFalse(opening.getDynamicObjectCollection("bidsection").get(1).getDynamicObjectCollection("supplierentry").get(0).getBoolean("untenderflag"));
        assertNull(BusinessDataServiceHelper.loadSingle(1102L, "bid_bidopen").getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).get("untenderflag"));

        // The buyer message is found by its tplscene and must go to receiver 2001.
        DynamicObject message = BusinessDataServiceHelper.loadSingle("msg_message", "receiver,tplscene",
                new QFilter[] {new QFilter("tplscene", "=", "ten_untender_confirm")});
        assertEquals(2001L, message.get("receiver"));
        // After the form closes, the list shows one success notice and its reloaded row carries
        // the new header status.
        assertEquals(Collections.singletonList("弃标成功"), list.getNotifications("success"));
        assertEquals("TENDERED", list.getRows().get(0).getString("tenderstatus"));
        assertTrue(form.isClosed());
    }
}
