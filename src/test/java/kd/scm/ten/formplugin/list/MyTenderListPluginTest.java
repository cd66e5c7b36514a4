/*
 * Exercises the ten_mytender list through ListView on a store seeded from the mytenderlist
 * fixture, where user 1001 is the partner administrator in org 100. Tests cover which rows each
 * user sees, the statuses refreshed on open, the withdraw button driven by the org's revoke
 * parameter, and the row operations download, tender, online question, clarify, negotiate,
 * abandon, withdraw and history with their refusal tips. The act helper selects rows by tender id,
 * runs an operation and returns the newest error or tip, while update changes one saved field
 * mid-test. User and org are reset after every test because several tests switch users.
 */
package kd.scm.ten.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MyTenderListPluginTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing the store and the attachment helper before seeding keeps rows, files and
        // downloads of one test out of the next.
        Store.get().clear();
        AttachmentServiceHelper.reset();
        // user 1001 (partner administrator), org 100
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/mytenderlist.json")), StandardCharsets.UTF_8));
    }

    @AfterEach
    void resetContext() {
        // RequestContext outlives a test, so the user and org go back to 0 here; a switch to 1002
        // or 1003 would otherwise carry into the next test.
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    private static ListView open(Object... params) {
        // Params come as key, value pairs, so open("viewhistory", "viewhistory") sets one custom
        // param; an odd count makes params[i + 1] run past the array.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ten_mytender");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormView.open(parameter);
    }

    private static List<Object> ids(ListView list) {
        // Gives the "id" of each row in the list's current order; the other helpers use it to turn
        // tender ids into row indexes.
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    /** Selects the rows of these tenders and runs the operation; returns the last tip or error shown, or null. */
    private static String act(ListView list, String operateKey, Object... tenderIds) {
        // Each tender id becomes its row index; an id not in the list gives -1, which is passed on
        // to selectRows as is.
        int[] rows = new int[tenderIds.length];
        for (int i = 0; i < tenderIds.length; i++) {
            rows[i] = ids(list).indexOf(tenderIds[i]);
        }
        list.selectRows(rows);
        // The counts taken before the operation let the method tell a new message from those left
        // by earlier calls on the same list.
        int errors = list.getNotifications("error").size();
        int tips = list.getNotifications("tip").size();
        list.invokeOperation(operateKey);
        // An error takes precedence: if the error count grew, the last error is returned;
        // otherwise the last tip if the tip count grew, else null. With 2 tips before, 3 after and
        // no new error, the third tip comes back.
        boolean error = list.getNotifications("error").size() > errors;
        List<String> shown = list.getNotifications(error ? "error" : "tip");
        return shown.size() > (error ? errors : tips) ? shown.get(shown.size() - 1) : null;
    }

    private static FormShowParameter lastShown(ListView list) {
        // Returns the newest form opened from the list; with nothing shown, get(-1) throws.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    private static void update(String entity, Object pk, String field, Object value) {
        // The field is changed on a loaded copy and saved, so only the next open or operation sees
        // it; an open ListView keeps its rows until it refreshes.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
        object.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    @Test
    void rowsAreThisModulesShownTendersOfThePartnersSuppliersOrOfTheTendererWithStatusesRefreshed() {
        // Administrator 1001 sees five tenders in id order, and opening the list also writes
        // UNTENDERED to tender 11 in the store, as checked next.
        assertEquals(Arrays.asList(7L, 8L, 9L, 10L, 11L), ids(open()));
        // tender 11 waited past its deadline without a bid
        assertEquals("UNTENDERED", BusinessDataServiceHelper.loadSingle(11L, "ten_mytender").getString("tenderstatus"));

        // User 1002 sees only tenders 8 and 10, and user 1003 sees none.
        RequestContext.get().setCurrUserId(1002L);
        assertEquals(Arrays.asList(8L, 10L), ids(open()));
        RequestContext.get().setCurrUserId(1003L);
        assertEquals(Collections.emptyList(), ids(open()));
    }

    @Test
    void rowsShowAWaitingClarificationUnlessPretenderedAndAnOpenNewestNegotiation() {
        ListView list = open();
        // Rows are found by id instead of position so the checks do not depend on row order.
        DynamicObject tendered = list.getRows().get(ids(list).indexOf(10L));
        DynamicObject pretendered = list.getRows().get(ids(list).indexOf(8L));
        assertEquals("UNCLARIFIED", tendered.get("clearstatus"));
        assertNull(pretendered.get("clearstatus"));
        assertEquals("UNNEGOTIATE", list.getRows().get(ids(list).indexOf(9L)).get("negotiatestatus"));
        // the newest negotiation of tender 7 is past its offer time; an older open one does not count
        assertNull(list.getRows().get(ids(list).indexOf(7L)).get("negotiatestatus"));
    }

    @Test
    void withdrawButtonFollowsTheRevokeParameterOfTheOrg() {
        // Setting sysparam 9101 to false hides btn_unsubmit on the next open; the list already
        // open is not checked.
        assertEquals(Boolean.TRUE, open().getVisible().get("btn_unsubmit"));
        update("bos_sysparam", 9101L, "value", false);
        assertEquals(Boolean.FALSE, open().getVisible().get("btn_unsubmit"));
    }

    @Test
    void downloadChecksPermissionSelectionAndFeesThenDownloadsThePublishedFiles() {
        ListView list = open();
        // Multi-select is refused first; tender 7 alone then downloads both files under its
        // announcement's folder in the order shown.
        assertEquals("下载标书不允许多选。", act(list, "btn_batch_download", 7L, 8L));
        act(list, "btn_batch_download", 7L);
        assertEquals(Arrays.asList("/files/301/jsbs.pdf", "/files/301/swbs.pdf"), list.getDownloads());

        // Tender 10's fee record 401 goes from unpaid (pay-first tip) to status "1"
        // (buyer-unconfirmed tip) to status "2", where the download runs; its file is the third
        // download because tender 7 added two.
        assertEquals("请先缴纳标书费。", act(list, "btn_batch_download", 10L));
        update("bid_pay_list", 401L, "status", "1");
        assertEquals("采购方未确认标书费，请联系确认。", act(list, "btn_batch_download", 10L));
        update("bid_pay_list", 401L, "status", "2");
        act(list, "btn_batch_download", 10L);
        assertEquals("/files/302/zbwj.pdf", list.getDownloads().get(2));

        RequestContext.get().setCurrUserId(1002L);
        ListView other = open();
        // User 1002 lacks permission for tender 8, so the refusal comes before any download.
        assertEquals("没有操作权限。", act(other, "btn_batch_download", 8L));
        assertTrue(other.getDownloads().isEmpty());
    }

    @Test
    void tenderChecksComeInOrder() {
        ListView list = open();
        assertEquals("投标不允许多选。", act(list, "btn_tender", 7L, 8L));
        // The deadline message for tender 11 is replaced once bidopen is off on project 3, and
        // that one once bidpublish is off, so the publish-step check runs before the open-step
        // check, which runs before the deadline check.
        assertTrue(act(list, "btn_tender", 11L).contains("已经截止不能进行投标"));
        update("bid_project", 3L, "bidopen", false);
        assertEquals("该招标不含有开标环节，不允许投标。", act(list, "btn_tender", 11L));
        update("bid_project", 3L, "bidpublish", false);
        assertEquals("本次招标不含有发标环节，不支持投标。", act(list, "btn_tender", 11L));

        // An unpaid bond, type "1" with status "0", for supplier 11 on project 2 blocks tender 9
        // with the bond tip.
        DynamicObject bond = BusinessDataServiceHelper.newDynamicObject("bid_pay_list");
        bond.set("bidproject", BusinessDataServiceHelper.loadSingle(2L, "bid_project"));
        bond.set("supplier", BusinessDataServiceHelper.loadSingle(11L, "bd_supplier"));
        bond.set("type", "1");
        bond.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[]{bond});
        assertEquals("请缴纳投标保证金。", act(list, "btn_tender", 9L));

        // Each status written to tender 8 gives its own refusal, and none of these refused
        // attempts opens a form, as the following assert checks.
        String[][] refused = {{"UNTENDERED", "该投标单已做弃标，无法投标。"}, {"FAILURE", "该招标项已流标，不支持投标。"},
                {"INVITED", "该招标项暂未发标，不支持投标。"}, {"UNINVITED", "当前状态下不支持投标。"}};
        for (String[] status : refused) {
            update("ten_mytender", 8L, "tenderstatus", status[0]);
            assertEquals(status[1], act(list, "btn_tender", 8L));
        }
        assertTrue(list.getShownForms().isEmpty());

        RequestContext.get().setCurrUserId(1002L);
        // User 1002 is refused on tender 8 for lack of permission, as in the download test.
        assertEquals("没有操作权限。", act(open(), "btn_tender", 8L));
    }

    @Test
    void tenderOpensTheBillByStatusInANewMainTab() {
        ListView list = open();
        // Tender 7 already has bill 701, so it opens read-only in a new main tab with onlineBidId,
        // myTenderId, bidProjectId and appId "ten" as custom params.
        act(list, "btn_tender", 7L);
        BillShowParameter view = (BillShowParameter) lastShown(list);
        assertEquals("ten_online_bid", view.getFormId());
        assertEquals(701L, view.getPkId());
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals(ShowType.MainNewTabPage, view.getOpenStyle().getShowType());
        assertEquals(Arrays.asList(701L, 7L, 1L, "ten"), Arrays.asList(view.getCustomParam("onlineBidId"),
                view.getCustomParam("myTenderId"), view.getCustomParam("bidProjectId"), view.getCustomParam("appId")));
        // Tender 10 is refused as already tendered rather than opened.
        assertEquals("该招标项已投标，不能再次投标。", act(list, "btn_tender", 10L));

        // Tender 8 opens its existing bill 704 for editing.
        act(list, "btn_tender", 8L);
        assertEquals(704L, ((BillShowParameter) lastShown(list)).getPkId());
        assertEquals(OperationStatus.EDIT, lastShown(list).getStatus());

        // Tender 9 gets a new bill copied from 703 as round 2 in billstatus "A", opened for
        // editing; the copy is loaded by the pk the form was given.
        act(list, "btn_tender", 9L);
        BillShowParameter round = (BillShowParameter) lastShown(list);
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(round.getPkId(), "ten_online_bid");
        assertEquals(OperationStatus.EDIT, round.getStatus());
        assertEquals(703L, copy.get("sourcebillid"));
        assertEquals(2, copy.getInt("rounds"));
        assertEquals("A", copy.getString("billstatus"));

        // Once bill 704 is deleted, tender 8 opens an ADDNEW form with no pk, carrying only
        // myTenderId 8.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ten_online_bid"), new Object[]{704L});
        act(list, "btn_tender", 8L);
        assertNull(((BillShowParameter) lastShown(list)).getPkId());
        assertEquals(OperationStatus.ADDNEW, lastShown(list).getStatus());
        assertEquals(8L, lastShown(list).getCustomParam("myTenderId"));
    }

    @Test
    void onlineQuestionReopensTheDraftOrAddsOneWhereTheProjectHasAnAnswerStep() {
        ListView list = open();
        // Tender 8 reopens draft question 1201 for editing, tender 7 gets a new one keyed
        // "mytenderId" with a lower-case t, and tender 10's project has no answer step so it is
        // refused.
        act(list, "btn_online_answer", 8L);
        assertEquals("ten_question", lastShown(list).getFormId());
        assertEquals(1201L, ((BillShowParameter) lastShown(list)).getPkId());
        assertEquals(OperationStatus.EDIT, lastShown(list).getStatus());
        act(list, "btn_online_answer", 7L);
        assertEquals(OperationStatus.ADDNEW, lastShown(list).getStatus());
        assertEquals(7L, lastShown(list).getCustomParam("mytenderId"));
        assertEquals("该招标项没有答疑环节，不允许进行在线提问。", act(list, "btn_online_answer", 10L));
    }

    @Test
    void clarifyOpensThePendingClarificationsOfTheSupplier() {
        ListView list = open();
        // Clarify passes supplier 12 and project 2 to ten_questionclarify_show; tender 7 has no
        // pending clarification and is refused.
        act(list, "btn_clarify", 10L);
        FormShowParameter shown = lastShown(list);
        assertEquals("ten_questionclarify_show", shown.getFormId());
        assertEquals(12L, shown.getCustomParam("supplierId"));
        assertEquals(2L, shown.getCustomParam("bidprojectId"));
        assertEquals("不存在有效的待澄清业务，不允许澄清。", act(list, "btn_clarify", 7L));
    }

    @Test
    void negotiateOpensTheNewestNegotiationWhileItsOfferTimeRuns() {
        ListView list = open();
        // Negotiation 901 opens with negotiatetabpage as the string "false"; tender 7 is refused
        // because its offer time has passed and tender 10 because it has no open negotiation.
        act(list, "negotiate", 9L);
        BillShowParameter shown = (BillShowParameter) lastShown(list);
        assertEquals("ten_onlie_bustalk", shown.getFormId());
        assertEquals(901L, shown.getPkId());
        assertEquals("false", shown.getCustomParam("negotiatetabpage"));
        assertEquals("已过报价截止时间，不允许商务谈判。", act(list, "negotiate", 7L));
        assertEquals("不存在有效的待商务谈判，不允许商务谈判。", act(list, "negotiate", 10L));
    }

    @Test
    void abandonOpensTheConfirmDialogForAPretenderedTender() {
        ListView list = open();
        // Tender 8 is pretendered, so abandon opens the confirm dialog modally with supplier,
        // project and tender ids; tender 7 is refused.
        act(list, "untender", 8L);
        FormShowParameter shown = lastShown(list);
        assertEquals("ten_untender_confirm", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(Arrays.asList(12L, 1L, 8L), Arrays.asList(shown.getCustomParam("supplierId"),
                shown.getCustomParam("bidProjectId"), shown.getCustomParam("myTenderId")));
        assertEquals("仅支持待投标的数据进行弃标。", act(list, "untender", 7L));
    }

    @Test
    void withdrawAsksThenRevokesTheBidAndRefreshes() {
        ListView list = open();
        // Tender 8 is refused for not being tendered and tender 10 for having no online bill;
        // tender 7 asks for confirmation, and confirming sets bill 701 back to "A", refreshes row
        // 7 to PRETENDERED and shows one success notice.
        assertEquals("仅允许对当前状态为已投标的数据进行撤标操作。", act(list, "unsubmit", 8L));
        assertEquals("不存在在线投标单，不允许撤标", act(list, "unsubmit", 10L));
        act(list, "unsubmit", 7L);
        assertEquals(Collections.singletonList("请确认是否撤标？"), list.getConfirms());
        list.confirm(true);

        assertEquals("A", BusinessDataServiceHelper.loadSingle(701L, "ten_online_bid").getString("billstatus"));
        assertEquals("PRETENDERED", list.getRows().get(ids(list).indexOf(7L)).getString("tenderstatus"));
        assertEquals(Collections.singletonList("撤标成功。"), list.getNotifications("success"));

        // With the revoke parameter off, tender 10 now gets the not-enabled message instead of the
        // no-bill one, so the parameter check runs first.
        update("bos_sysparam", 9101L, "value", false);
        assertEquals("你选择的记录未启用允许撤标，不允许撤标。", act(list, "unsubmit", 10L));
    }

    @Test
    void historyOpensTheEarlierRoundsOfTheTender() {
        ListView list = open();
        // History opens a ten_online_bid list with project 1, the viewhistory flag, tender 7 and
        // supplier 11; the child list, found by its page id, holds only bill 702.
        act(list, "viewhistory", 7L);
        ListShowParameter shown = (ListShowParameter) lastShown(list);
        assertEquals("ten_online_bid", shown.getBillFormId());
        assertEquals(Arrays.asList(1L, "viewhistory", 7L, 11L), Arrays.asList(shown.getCustomParam("bidProjectId"),
                shown.getCustomParam("viewhistory"), shown.getCustomParam("myTenderId"), shown.getCustomParam("supplier")));
        assertEquals(Collections.singletonList(702L), ids((ListView) list.getView(shown.getPageId())));
        assertEquals("您当前选择的记录未发生历史投标业务。", act(list, "viewhistory", 10L));

        // The main list offers tenderstatus and supplieruser.name as common filters and
        // bidproject.name as a scheme filter, while a list opened with the viewhistory param
        // offers none.
        assertEquals("{common=[tenderstatus, supplieruser.name], scheme=[bidproject.name]}",
                list.getShownValues().get("filtercontainerap").toString());
        assertEquals("{common=[], scheme=[]}", open("viewhistory", "viewhistory").getShownValues().get("filtercontainerap").toString());
    }

    @Test
    void tendererChoiceIsThePartnersUsersForAnAdministratorElseOneself() {
        // The tenderer choice for administrator 1001 lists users 601 and 602, and for user 1002
        // only 602.
        assertEquals(Arrays.asList(601L, 602L), open().filterF7Select("supplieruser.name"));
        RequestContext.get().setCurrUserId(1002L);
        assertEquals(Collections.singletonList(602L), open().filterF7Select("supplieruser.name"));
    }
}
