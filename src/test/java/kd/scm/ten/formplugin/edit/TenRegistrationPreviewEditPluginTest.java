/*
 * Drives the ten_registration form through FormView against a store reseeded before every test
 * from the announcement fixture. It checks three behaviours: what the form shows on open, what the
 * uploadfile operation opens or tips, and how register writes enrolments back to the supplier
 * invitation. The open helper passes the bid project and announcement ids as custom params. The
 * enrolled helper reads the saved invitation back as nested lists, so a whole enrolment can be
 * compared as one string. RequestContext is shared across tests, so seed resets the partner id and
 * language, while the upload test sets the current user itself.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TenRegistrationPreviewEditPluginTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing the store and the attachment helper first keeps rows and files from an earlier
        // test out of this one; the partner id is nulled and the language set to zh_CN so the
        // Chinese names and tips asserted below match.
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setBizPartnerId(null);
        RequestContext.get().setLang(Lang.zh_CN);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/announcement.json")), StandardCharsets.UTF_8));
    }

    private static FormView open(long projectId, long announcementId) {
        // A fresh FormShowParameter per call means each view starts from the seeded data and not
        // from another view's model; the keys "bidproject" and "announcement" are the names the
        // form reads.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ten_registration");
        parameter.setCustomParam("bidproject", projectId);
        parameter.setCustomParam("announcement", announcementId);
        return FormView.open(parameter);
    }

    @Test
    @SuppressWarnings("unchecked")
    void formShowsOneUncheckedBoxPerSectionTheCountdownAndTheContact() {
        FormView view = open(1L, 301L);
        // The check panel's shown value is a map whose "items" list holds one map per section,
        // with at least "name" and "key"; the casts depend on that shape.
        List<Map<String, Object>> boxes = (List<Map<String, Object>>) ((Map<String, Object>) view.getShownValues().get("checkpanel")).get("items");
        assertEquals("标段一", boxes.get(0).get("name"));
        assertEquals("section4012", boxes.get(1).get("key"));
        // A section box starts unticked as Boolean.FALSE rather than null, and each box is a
        // FieldEdit control keyed by "section" plus the section id.
        assertEquals(Boolean.FALSE, view.getModel().getValue("section4011"));
        assertTrue(view.getControl("section4012") instanceof FieldEdit);
        // The countdown is shown as seconds with an "s" suffix, for example "120s"; removing the
        // suffix and parsing the rest checks that time is still left.
        assertTrue(Long.parseLong(((String) view.getShownValues().get("countdownap")).replace("s", "")) > 0);
        assertEquals("华兴建设", view.getModel().getValue("enrollsupplier"));
        assertEquals("张三", view.getModel().getValue("enrollsuppliercontact"));
        assertEquals("13800000051", view.getModel().getValue("enrollcontactphone"));
        assertEquals("021-5555", view.getModel().getValue("enrollfax"));
        assertEquals(301L, view.getModel().getValue("announcement"));

        // Project 2 with announcement 302 has no section choice: both panels are hidden, no
        // checkpanel value is shown and the countdown reads "0s".
        FormView single = open(2L, 302L);
        assertEquals(false, single.getVisible().get("bidinfopanel"));
        assertEquals(false, single.getVisible().get("flexpanelap3"));
        assertNull(single.getShownValues().get("checkpanel"));
        assertEquals("0s", single.getShownValues().get("countdownap"));
    }

    @Test
    void uploadFileOpensTheSuppliersRegisterFileOrTellsThatNoSupplierIsFound() {
        FormView view = open(2L, 302L);
        // For project 2 with supplier 21, uploadfile opens ten_register_invite_file modally on
        // bill 501, passing type "register" and the supplier and announcement ids as custom
        // params.
        view.invokeOperation("uploadfile");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("ten_register_invite_file", shown.getFormId());
        assertEquals(501L, shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("register", shown.getCustomParam("type"));
        assertEquals(21L, shown.getCustomParam("supplierId"));
        assertEquals(302L, shown.getCustomParam("announcementId"));
        // Under project 1 the same operation still opens the register file form, but with a null
        // pk id, so no existing bill is loaded.
        FormView other = open(1L, 301L);
        other.invokeOperation("uploadfile");
        assertNull(((BillShowParameter) other.getShownForms().get(0)).getPkId());

        // User 52 resolves to no supplier, so the enrollment fields stay empty and uploadfile only
        // adds one tip without opening any form.
        RequestContext.get().setCurrUserId(52L);
        FormView noSupplier = open(1L, 301L);
        assertNull(noSupplier.getModel().getValue("enrollsupplier"));
        noSupplier.invokeOperation("uploadfile");
        assertEquals(Collections.singletonList("无法获取供应商，请联系管理员。"), noSupplier.getNotifications("tip"));
        assertTrue(noSupplier.getShownForms().isEmpty());
    }

    @Test
    void registerEnrolsTheSupplierInEachTickedSectionOrTheOnlySectionAndHandsTrueBack() {
        FormView view = open(1L, 301L);
        view.getModel().setValue("section4011", true);
        view.getModel().setValue("section4012", true);
        // With both boxes ticked, register returns TRUE to the caller, closes the view and enrols
        // supplier 21 in both sections of invitation 401.
        view.invokeOperation("register");
        assertEquals(Boolean.TRUE, view.getReturnData());
        assertTrue(view.isClosed());
        // In the expected "[[22, 21], [21]]", the first section lists supplier 22 then 21 and the
        // second lists 21 alone.
        assertEquals("[[22, 21], [21]]", enrolled(401L));

        // Project 3 is opened and registered with no box ticked, yet supplier 21 is enrolled in
        // the one section of invitation 403.
        open(3L, 303L).invokeOperation("register");
        assertEquals("[[21]]", enrolled(403L));
    }

    /** The enrolled suppliers of each section of a supplier invitation. */
    private static String enrolled(long supplierInvitationId) {
        // Collects enrollsupplier_id per bidenrollsection row in stored order, so List.toString
        // gives for example "[[22, 21], [21]]"; a section with no suppliers prints as "[]".
        List<List<Object>> sections = new ArrayList<>();
        for (DynamicObject section : BusinessDataServiceHelper.loadSingle(supplierInvitationId, "bid_supplierinvitation").getDynamicObjectCollection("bidenrollsection")) {
            List<Object> suppliers = new ArrayList<>();
            for (DynamicObject row : section.getDynamicObjectCollection("supplierenrollentry")) {
                suppliers.add(row.get("enrollsupplier_id"));
            }
            sections.add(suppliers);
        }
        return sections.toString();
    }
}
