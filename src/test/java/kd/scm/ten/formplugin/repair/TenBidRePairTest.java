/*
 * Tests the ten_bidrepair bill: it is opened for project 2 and supplier 11, and its audit
 * operation is expected to copy that supplier's submitted online bid into bid opening 1201. When
 * no opening in the accepted status exists, audit is expected to stop with an error. Before each
 * test the shared Store and the attachment helper are cleared and reseeded from
 * example/untender.json. The context user and org are set back to 0 afterwards, so later tests
 * start from the same state.
 */
package kd.scm.ten.formplugin.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TenBidRePairTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing first matters because Store.get() is shared: the second test saves a changed
        // opening, and without the clear that change would carry into the next test.
        Store.get().clear();
        AttachmentServiceHelper.reset();
        // project 2: tender 8 of supplier 11 with the submitted online bid 801 (detail 8011), bid opening 1201
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/untender.json")), StandardCharsets.UTF_8));
    }

    @AfterEach
    void resetContext() {
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    /**
     * Opens a new repair bill and fills the project and supplier named in the seed comment; both
     * tests then run operations on the returned view.
     */
    private static FormView repair() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ten_bidrepair");
        FormView form = FormView.open(parameter);
        form.getModel().setValue("bidproject", 2L);
        form.getModel().setValue("supplier", 11L);
        return form;
    }

    @Test
    void auditWritesTheSubmittedBidIntoTheBidOpening() {
        FormView form = repair();
        // A successful audit is also expected to mark the repair bill's own bizstatus as success.
        form.invokeOperation("audit");
        assertEquals("success", form.getModel().getDataEntity().getString("bizstatus"));

        // Only the first bid section is read. Its first supplier entry is taken as the repaired
        // one, and its second entry must keep a null tender price, so other suppliers' rows are
        // left untouched.
        DynamicObject section = BusinessDataServiceHelper.loadSingle(1201L, "bid_bidopen").getDynamicObjectCollection("bidsection").get(0);
        DynamicObject mine = section.getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(true, mine.getBoolean("supplier_istender"));
        assertEquals(new BigDecimal("565000.00"), mine.getBigDecimal("supplier_tenderprice"));
        assertEquals("李工", mine.getString("supplier_manager"));
        assertEquals(1, mine.getInt("supplier_revokebidnumber"));
        // Each attachment kind lands in its own collection by file, and the other-attachment
        // collection is expected to stay empty.
        assertEquals("投标函.pdf", mine.getDynamicObjectCollection("supplier_tenattach").get(0).getDynamicObject("fbasedataid").getString("name"));
        assertEquals("技术标.pdf", mine.getDynamicObjectCollection("supplier_techattach").get(0).getDynamicObject("fbasedataid").getString("name"));
        assertEquals("商务标.pdf", mine.getDynamicObjectCollection("supplier_comattach").get(0).getDynamicObject("fbasedataid").getString("name"));
        assertEquals(0, mine.getDynamicObjectCollection("supplier_otherattach").size());
        assertEquals(null, section.getDynamicObjectCollection("supplierentry").get(1).get("supplier_tenderprice"));

        // The two existing detail rows keep their prices. One row is appended after them with seq
        // 3, supplier 11, material 32 and price 565.00, so existing details are added to rather
        // than replaced.
        DynamicObjectCollection details = section.getDynamicObjectCollection("supplierdetail");
        assertEquals(3, details.size());
        assertEquals(new BigDecimal("4520.00"), details.get(0).getBigDecimal("inclutaxprice"));
        assertEquals(new BigDecimal("4100.00"), details.get(1).getBigDecimal("inclutaxprice"));
        DynamicObject added = details.get(2);
        assertEquals(Arrays.asList(3, 11L, 32L, new BigDecimal("565.00")), Arrays.asList(added.get("seq"),
                added.getDynamicObject("pursupplier").getPkValue(), added.getDynamicObject("materialid").getPkValue(), added.get("inclutaxprice")));
    }

    @Test
    void auditWithoutAnOpenBidOpeningStops() {
        // Saving opening 1201 with billstatus XX leaves no opening the audit accepts. The
        // operation must then fail, raise exactly this one error notification and keep the form
        // open.
        DynamicObject opening = BusinessDataServiceHelper.loadSingle(1201L, "bid_bidopen");
        opening.set("billstatus", "XX");
        SaveServiceHelper.save(new DynamicObject[] {opening});
        FormView form = repair();
        assertFalse(form.invokeOperation("audit").isSuccess());
        assertEquals(Arrays.asList("未找到开标数据，数据异常。"), form.getNotifications("error"));
        assertFalse(form.isClosed());
    }
}
