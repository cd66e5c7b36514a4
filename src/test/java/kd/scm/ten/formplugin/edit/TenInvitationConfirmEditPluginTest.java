/*
 * Tests the invitation confirmation form, which is reached by opening the invitation detail form
 * for a reply entry and invoking its accept operation, so the confirmation runs as a child view of
 * that detail. Before each case the in-memory store and attachment helper are cleared, the request
 * language is set to Chinese and the fixture JSON is seeded again, so every case starts from the
 * same data. The cases read what the confirmation shows: the countdown, the section checkboxes,
 * the contact values and whether they are locked, and the upload form it opens. After confirm,
 * they reload the stored invitation and supplier-invitation records to check what was written.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TenInvitationConfirmEditPluginTest {

    /**
     * Field keys in the order contacts() reads them, so every expected contact list in the tests
     * follows this order.
     */
    private static final List<String> CONTACT_FIELDS = Arrays.asList("org", "contacts", "phone", "address", "fax", "email");

    @BeforeEach
    void seed() throws IOException {
        // The store and the attachment helper are shared across tests, so both are cleared before
        // reseeding; otherwise one test's saves would show up in the next.
        Store.get().clear();
        AttachmentServiceHelper.reset();
        // The expected section names and contact texts are Chinese, so the language must be set
        // before any form opens.
        RequestContext.get().setLang(Lang.zh_CN);
        // The path is relative, so these tests need the project root as their working directory.
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/invitation.json")), StandardCharsets.UTF_8));
    }

    /** The confirmation the detail of a reply opens on accept. */
    private static FormView accept(long invitationEntryId) {
        FormView detail = TenInvitationDetailEditPluginTest.open("invitationEntryId", invitationEntryId);
        detail.invokeOperation("accept");
        // The confirmation is the first form the detail showed, and getView resolves its page id
        // to the live view so the test can drive it.
        return (FormView) detail.getView(detail.getShownForms().get(0).getPageId());
    }

    private static List<Object> contacts(FormView confirm) {
        List<Object> values = new ArrayList<>();
        for (String field : CONTACT_FIELDS) {
            values.add(confirm.getModel().getValue(field));
        }
        return values;
    }

    @Test
    void confirmationOffersTheUsersSectionsAndTheSamePersonsEarlierContactsLocked() {
        FormView confirm = accept(5021L);
        // The countdown is shown as a number followed by "s". Stripping the suffix and requiring a
        // positive number checks that the reply deadline of entry 5021 has not passed.
        assertTrue(Long.parseLong(confirm.getShownValues().get("countdownap").toString().replace("s", "")) > 0);
        List<Object> checkboxes = new ArrayList<>();
        // Each checkpanel item is a map with a key and a name. Joining them as "key name" lets one
        // assertion check both, and also that exactly one section is offered.
        for (Object item : (List<?>) ((Map<?, ?>) confirm.getShownValues().get("checkpanel")).get("items")) {
            checkboxes.add(((Map<?, ?>) item).get("key") + " " + ((Map<?, ?>) item).get("name"));
        }
        assertEquals(Arrays.asList("section612 标段二"), checkboxes);
        // The checkbox key is also a model property, which is what lets the third test tick it
        // through setValue.
        assertTrue(confirm.getModel().getDataEntityType().getProperties().containsKey("section612"));
        assertEquals(true, confirm.getVisible().get("bidinfopanel"));
        assertEquals(Arrays.asList("甲建设有限公司", "张经理", "13911112222", "上海市浦东新区张江路8号", "021-66660000", "bid@jiajian.com"), contacts(confirm));
        // The contact field is disabled because the accepting user 1001 is the same person whose
        // earlier contacts were loaded.
        assertEquals(false, confirm.getEnabled().get("contacts"));
        // These three values carry the project, reply entry and invitation ids that the confirm
        // operation later writes against.
        assertEquals(Arrays.asList(1L, 5021L, 502L), Arrays.asList(confirm.getModel().getValue("bidproject"),
                confirm.getModel().getValue("supplierentry"), confirm.getModel().getValue("invitationid")));

        confirm.invokeOperation("uploadfile");
        BillShowParameter upload = (BillShowParameter) confirm.getShownForms().get(0);
        // The upload opens the invitation file form modally on the existing record 801.
        assertEquals(Arrays.asList("ten_register_invite_file", 801L, ShowType.Modal), Arrays.asList(upload.getFormId(), upload.getPkId(), upload.getOpenStyle().getShowType()));
        // Compared through the map's toString, so the order of the custom parameters matters as
        // well as their values.
        assertEquals("{type=invitation, supplierId=21, bidProjectId=1, invitationId=502, appId=ten}", upload.getCustomParams().toString());
    }

    @Test
    void anotherPersonsContactsComeFromTheUserAndPartnerAndOneSectionGivesNoChoice() {
        // Grants user 1002 the permission item on the detail form; without it accept is refused,
        // as the detail tests show.
        Store.get().seedJson("{\"perm_grant\": [{\"id\": 954, \"user\": 1002, \"org\": 100, \"app\": \"ten\", \"form\": \"ten_invitation_detail\", \"permitem\": \"QXX0186\"}]}");
        RequestContext.get().setCurrUserId(1002L);
        FormView confirm = accept(5021L);
        assertEquals(Arrays.asList("甲建设有限公司", "李四", "13800000002", "上海市浦东新区世纪大道1号", "021-55550000", "lisi@jiajian.com"), contacts(confirm));
        // An empty enabled map means no field was locked, unlike the same-person case above.
        assertTrue(confirm.getEnabled().isEmpty());

        // The current user lives in the shared request context, so it must be set back to 1001
        // before the next accept.
        RequestContext.get().setCurrUserId(1001L);
        FormView single = accept(5031L);
        // Entry 5031 offers a single section, so the section panel is hidden, and "0s" shows that
        // its deadline has already passed.
        assertEquals(false, single.getVisible().get("bidinfopanel"));
        assertEquals("0s", single.getShownValues().get("countdownap"));
    }

    @Test
    void confirmAcceptsTheReplyAndTheSuppliersRowsOfTheTickedSectionsWithTheContacts() {
        FormView detail = TenInvitationDetailEditPluginTest.open("invitationEntryId", 5021L);
        detail.invokeOperation("accept");
        FormView confirm = (FormView) detail.getView(detail.getShownForms().get(0).getPageId());
        // Ticks the only offered section so that confirm updates that section's supplier rows.
        confirm.getModel().setValue("section612", true);
        confirm.invokeOperation("confirm");
        assertTrue(confirm.isClosed());
        // Reopening the detail reads the status back from the store rather than from the view that
        // accepted.
        FormView again = TenInvitationDetailEditPluginTest.open("invitationEntryId", 5021L);
        assertEquals("ACCEPTED", again.getModel().getValue("invitationstatus"));
        assertEquals(false, again.getVisible().get("accept"));

        // Row 0 of the invitation's supplierentry is the reply; invitationuser records who
        // accepted it.
        DynamicObject reply = BusinessDataServiceHelper.loadSingle(502L, "bid_invitation").getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(Arrays.asList("ACCEPTED", 1001L), Arrays.asList(reply.getString("invitationstatus"), reply.getDynamicObject("invitationuser").getPkValue()));
        // Section index 1 of supplier invitation 601 is the ticked section. Its first row receives
        // the status and the contacts, while the second row stays UNCONFIRM, so only the
        // supplier's own row changes.
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(601L, "bid_supplierinvitation").getDynamicObjectCollection("bidsection").get(1)
                .getDynamicObjectCollection("supplierentry");
        assertEquals(Arrays.asList("ACCEPTED", "张经理", "13911112222", "上海市浦东新区张江路8号", "021-66660000", "bid@jiajian.com"),
                Arrays.asList(rows.get(0).get("invitationstatus"), rows.get(0).get("suppliercontact"), rows.get(0).get("contactphone"),
                        rows.get(0).get("address"), rows.get(0).get("fax"), rows.get(0).get("email")));
        assertEquals("UNCONFIRM", rows.get(1).getString("invitationstatus"));
    }
}
