/*
 * Drives the ten_mytender form through FormView.invokeOperation and checks each supplier action's
 * outcome. An action either opens a form, whose form id, status, show type and custom params are
 * checked, or shows a tip instead; the bills it changes are checked as well. Each test starts from
 * a cleared store and attachment service, the JSON seed file, and no business partner on the
 * request context. The helpers change or delete seeded records between steps, so that one refusal
 * after another can be checked on the same view.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The supplier's actions on the my-tender page, on example/mytender-actions.json. */
class MyTenderEditPluginActionsTest {

    /**
     * One day either side of the run time, so deadline checks get a past and a future without
     * fixed dates.
     */
    private static final Date PAST = new Date(System.currentTimeMillis() - 86400000L);
    private static final Date FUTURE = new Date(System.currentTimeMillis() + 86400000L);

    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setBizPartnerId(null);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/mytender-actions.json")), StandardCharsets.UTF_8));
    }

    private static FormView open(long pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ten_mytender");
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }

    /**
     * Compares the shown-forms count before and after, so an operation that only shows a tip or a
     * confirm returns null.
     */
    private static FormShowParameter act(FormView view, String operation) {
        int shown = view.getShownForms().size();
        view.invokeOperation(operation);
        return view.getShownForms().size() > shown ? view.getShownForms().get(view.getShownForms().size() - 1) : null;
    }

    private static String lastTip(FormView view) {
        List<String> tips = view.getNotifications("tip");
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    /**
     * A refusal means no form was shown and the last tip equals the expected text; the operation
     * name is the failure message.
     */
    private static void refused(FormView view, String operation, String tip) {
        assertNull(act(view, operation), operation);
        assertEquals(tip, lastTip(view));
    }

    /**
     * params alternate key and expected value, for example "appId", "ten"; each key also serves as
     * its assertion's message.
     */
    private static void assertShown(FormShowParameter shown, String formId, OperationStatus status, ShowType showType, Object... params) {
        assertEquals(formId, shown.getFormId());
        assertEquals(status, shown.getStatus());
        assertEquals(showType, shown.getOpenStyle().getShowType());
        for (int i = 0; i < params.length; i += 2) {
            assertEquals(params[i + 1], shown.getCustomParam((String) params[i]), (String) params[i]);
        }
    }

    /**
     * Loads, changes and saves through the service helpers, so the view's next operation reads the
     * change from the store.
     */
    private static void update(String entity, long pk, Consumer<DynamicObject> change) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
        change.accept(object);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    private static void delete(String entity, String field, Object value) {
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    /**
     * Seeds bid opening 909 in status O for the given project; withdrawChecksRunInTheCodesOrder
     * later deletes it by that pk.
     */
    private static void runningBidOpen(long projectId) {
        Store.get().seedJson("{\"bid_bidopen\": [{\"id\": 909, \"billstatus\": \"O\", \"opentype\": \"MULTI\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": " + projectId + "}}]}");
    }

    @Test
    void tenderOpensTheOpenOnlineBidANewRoundOrANewBill() {
        // Tender 100 has online bid 701 in an editable state, so that bill opens for edit and its
        // pk is also passed as a param.
        FormView view = open(100);
        BillShowParameter shown = (BillShowParameter) act(view, "btn_tender");
        assertShown(shown, "ten_online_bid", OperationStatus.EDIT, ShowType.MainNewTabPage,
                "onlineBidId", 701L, "myTenderId", 100L, "bidProjectId", 1L, "appId", "ten");
        assertEquals(701L, shown.getPkId());

        // With 701 deleted, a new round is created from the earlier bill 700 with rounds 2 and
        // status A, and the new pk is passed as onlineBidId.
        delete("ten_online_bid", "id", 701L);
        shown = (BillShowParameter) act(view, "btn_tender");
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        DynamicObject round = BusinessDataServiceHelper.loadSingle(shown.getPkId(), "ten_online_bid");
        assertEquals(shown.getPkId(), shown.getCustomParam("onlineBidId"));
        assertEquals(Arrays.asList(700L, 2L, "A"), Arrays.asList(round.get("sourcebillid"), round.getLong("rounds"), round.get("billstatus")));

        // Once the tender has no online bid left, a new bill opens in ADDNEW with no pk and a null
        // onlineBidId.
        delete("ten_online_bid", "mytender", 100L);
        shown = (BillShowParameter) act(view, "btn_tender");
        assertShown(shown, "ten_online_bid", OperationStatus.ADDNEW, ShowType.MainNewTabPage, "onlineBidId", null, "myTenderId", 100L);
        assertNull(shown.getPkId());
    }

    @Test
    void tenderIsRefusedWhenUntenderedUnpaidLateOrWhileABidOpeningRuns() {
        FormView view = open(100);
        // Each step removes the previous refusal's cause and sets up the next one. The steps are:
        // margin required; then margin unconfirmed (status 1); then, with the margin confirmed
        // (status 2), a running opening; then an abandoned tender. Tender 300's deadline has
        // already passed.
        update("bid_project", 1L, project -> project.set("chargingstage", "backproject"));
        refused(view, "btn_tender", "请缴纳投标保证金。");
        update("bid_pay_list", 802L, margin -> margin.set("status", "1"));
        refused(view, "btn_tender", "采购方未确认投标保证金，请联系确认。");
        update("bid_pay_list", 802L, margin -> margin.set("status", "2"));
        runningBidOpen(1L);
        refused(view, "btn_tender", "存在进行中或已完成的开标业务，无法进行投标操作。");
        update("ten_mytender", 100L, tender -> tender.set("tenderstatus", "UNTENDERED"));
        refused(view, "btn_tender", "该投标单已做弃标，无法下载标书。");
        refused(open(300), "btn_tender", "“投标时间2025-03-01 10:00:00”已经截止不能进行投标。");
    }

    @Test
    void withdrawAsksThenRevokesTheBidOpeningTenderAndOnlineBid() {
        // The first unsubmit only asks for confirmation, and online bid 702 keeps status B until
        // the answer comes.
        FormView view = open(200);
        assertNull(act(view, "unsubmit"));
        assertEquals(Collections.singletonList("请确认是否撤标？"), view.getConfirms());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(702L, "ten_online_bid").get("billstatus"));

        // Confirming revokes the tender. Online bid 702 goes back to A with revokebidnumber 1, and
        // every section of it and of my-tender 200 becomes PRETENDERED. Bid opening 902's supplier
        // rows are cleared, two revoke records are written, and one withdraw message goes to each
        // of receivers 61 and 62.
        view.confirm(true);
        assertEquals(Collections.singletonList("撤标成功。"), view.getNotifications("success"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("button_tender_info"));
        assertEquals("PRETENDERED", view.getModel().getValue("tenderstatus"));
        DynamicObject onlineBid = BusinessDataServiceHelper.loadSingle(702L, "ten_online_bid");
        assertEquals(Arrays.asList("A", "PRETENDERED", 1L, "PRETENDERED", "PRETENDERED"), Arrays.asList(onlineBid.get("billstatus"),
                onlineBid.get("tenderstatus"), onlineBid.getLong("revokebidnumber"),
                onlineBid.getDynamicObjectCollection("sectionentry").get(0).get("sectionstatus"),
                onlineBid.getDynamicObjectCollection("sectionentry").get(1).get("sectionstatus")));
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(200L, "ten_mytender");
        assertEquals(Arrays.asList("PRETENDERED", "PRETENDERED"), Arrays.asList(myTender.get("entry.sectionstatus"),
                myTender.getDynamicObjectCollection("entry").get(1).get("sectionstatus")));
        for (DynamicObject section : BusinessDataServiceHelper.loadSingle(902L, "bid_bidopen").getDynamicObjectCollection("bidsection")) {
            assertFalse(section.getBoolean("supplierentry.supplier_istender"));
            assertNull(section.get("supplierentry.supplier_tenderprice"));
            assertNull(section.get("supplierdetail.inclutaxamount"));
        }
        assertEquals(2, QueryServiceHelper.query("bid_tenderrecord", "id", new QFilter[]{new QFilter("istender", "=", false)}).size());
        List<Object> receivers = new ArrayList<>();
        for (DynamicObject message : QueryServiceHelper.query("msg_message", "receiver, tplscene", null)) {
            assertEquals("ten_bidding_withdraw", message.get("tplscene"));
            receivers.add(message.get("receiver"));
        }
        assertEquals(Arrays.asList(61L, 62L), receivers);
    }

    @Test
    void withdrawChecksRunInTheCodesOrder() {
        FormView view = open(200);
        // Every blocking condition is set up front. Each round expects the tip of the first
        // condition still in place and then removes it, so the tips must come in the order the
        // plugin checks them.
        delete("bos_sysparam", "key", "revoke");
        update("ten_mytender", 200L, tender -> tender.set("tenderstatus", "PRETENDERED"));
        update("bid_project", 2L, project -> project.set("bidopendeadline", PAST));
        runningBidOpen(2L);
        update("ten_online_bid", 702L, bill -> bill.set("billstatus", "XX"));
        // The first repeated tip comes from publish 304 and then from the status-C supplier
        // invitations. The two re-publish tips come from publish 302 in status J, and then from
        // every section's first supplier row being UNNEEDBID, which a single NEEDBID row clears.
        Store.get().seedJson("{\"bid_bidpublish\": [{\"id\": 304, \"billstatus\": \"P\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 2}}],"
                + "\"bid_supplierinvitation\": [{\"id\": 305, \"billstatus\": \"C\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 2}},"
                + " {\"id\": 306, \"billstatus\": \"C\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 2}}]}");
        update("bid_bidpublish", 302L, publish -> publish.set("billstatus", "J"));
        String late = "已到“截标时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(PAST) + "”，不允许撤标。";
        String again = "当前招标项将进行重新发标，暂不允许撤标。";
        String[] tips = {"当前组织不允许撤标。", "仅允许对当前状态为已投标的数据进行撤标操作。", late,
                "存在进行中或已完成的开标业务，无法进行撤标操作。", "不存在在线投标单，不允许撤标。", again, again,
                "再次发标后，不允许撤标。", "再次发标后，不允许撤标。"};
        // fixes[i] removes exactly the cause of tips[i], so the next refusal can only come from a
        // later check.
        Runnable[] fixes = {
            () -> Store.get().seedJson("{\"bos_sysparam\": [{\"appid\": \"APP-BID\", \"orgid\": 5, \"key\": \"revoke\", \"value\": true}]}"),
            () -> update("ten_mytender", 200L, tender -> tender.set("tenderstatus", "TENDERED")),
            () -> update("bid_project", 2L, project -> project.set("bidopendeadline", FUTURE)),
            () -> delete("bid_bidopen", "id", 909L),
            () -> update("ten_online_bid", 702L, bill -> bill.set("billstatus", "B")),
            () -> delete("bid_bidpublish", "id", 304L),
            () -> delete("bid_supplierinvitation", "bidproject", 2L),
            () -> update("bid_bidpublish", 302L, publish -> {
                publish.set("billstatus", "P");
                for (DynamicObject section : publish.getDynamicObjectCollection("bidsection")) {
                    section.getDynamicObjectCollection("supplierentry").get(0).set("tenderstrategy", "UNNEEDBID");
                }
            }),
            () -> update("bid_bidpublish", 302L, publish -> publish.getDynamicObjectCollection("bidsection").get(1)
                    .getDynamicObjectCollection("supplierentry").get(0).set("tenderstrategy", "NEEDBID"))};
        for (int i = 0; i < tips.length; i++) {
            refused(view, "unsubmit", tips[i]);
            fixes[i].run();
        }
        // No confirm was asked during the refusals. The fully cleared tender asks once, and
        // answering no leaves 702 in status B.
        assertTrue(view.getConfirms().isEmpty());
        act(view, "unsubmit");
        assertEquals(Collections.singletonList("请确认是否撤标？"), view.getConfirms());
        view.confirm(false);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(702L, "ten_online_bid").get("billstatus"));
    }

    @Test
    void abandonOpensTheConfirmFormOnlyForAPretenderedTenderBeforeTheDeadline() {
        // Tender 100 is pretendered before its deadline, so the abandon confirm form opens as a
        // modal with supplier 21. Then come the refusals for a past deadline, a project without an
        // opening, and an already-tendered bill.
        assertShown(act(open(100), "untender"), "ten_untender_confirm", OperationStatus.ADDNEW, ShowType.Modal,
                "supplierId", 21L, "bidProjectId", 1L, "myTenderId", 100L);
        refused(open(300), "untender", "投标时间“2025-03-01 10:00:00”已经截止不能进行弃标。");
        update("bid_project", 1L, project -> project.set("bidopen", false));
        refused(open(100), "untender", "该招标不含有开标环节，不支持弃标。");
        update("ten_mytender", 100L, tender -> tender.set("tenderstatus", "TENDERED"));
        refused(open(100), "untender", "仅支持待投标的数据进行弃标。");
    }

    @Test
    void confirmWinningChoosesAmongWonSectionsOrOpensTheOneOrHidesTheButton() {
        FormView view = open(300);
        FormShowParameter choose = act(view, "confirmbidinformation");
        // Tender 300 has won two sections, so a chooser lists both. Returning the second opens
        // ten_confirm_bid for it as the second shown form.
        assertShown(choose, "ten_choose_section", OperationStatus.VIEW, ShowType.Modal, "sectionnames", Arrays.asList("标段一", "标段二"));
        FormView chooser = (FormView) view.getView(choose.getPageId());
        chooser.returnDataToParent("标段二");
        chooser.close();
        Object[] confirm = {"linkman", "王经理", "tenUnit", "华兴建设", "linkPhone", "13800000051", "bidprojectId", "ZB-003",
                "sectionName", "标段二", "supplierId", 21L};
        assertShown(view.getShownForms().get(1), "ten_confirm_bid", OperationStatus.EDIT, ShowType.Modal, confirm);

        // Marks the first supplier row of the given decision section as confirmed, with
        // suppisconfirmbid set to "1".
        Consumer<Integer> confirmSection = row -> update("bid_decision", 403L, decision -> decision.getDynamicObjectCollection("bidsection")
                .get(row).getDynamicObjectCollection("supplierentry").get(0).set("suppisconfirmbid", "1"));
        confirmSection.accept(0);
        // With the first section confirmed only the second is left, so it opens without the
        // chooser.
        assertShown(act(view, "confirmbidinformation"), "ten_confirm_bid", OperationStatus.EDIT, ShowType.Modal, confirm);
        confirmSection.accept(1);
        // With both sections confirmed nothing opens and the button is hidden.
        assertNull(act(view, "confirmbidinformation"));
        assertEquals(Boolean.FALSE, view.getVisible().get("confirmbidinformation"));
    }

    @Test
    void payOpensThePayFormWhoseReturnRefreshesThePage() {
        FormView view = open(100);
        FormShowParameter pay = act(view, "pay");
        assertShown(pay, "ten_pay", OperationStatus.ADDNEW, ShowType.Modal, "bidProjectID", 1L);
        DynamicObject before = view.getModel().getDataEntity();
        FormView payView = (FormView) view.getView(pay.getPageId());
        payView.returnDataToParent(Collections.singletonMap("success", "success"));
        payView.close();
        assertEquals(Collections.singletonList("缴费成功。"), view.getNotifications("success"));
        // A success result from the pay form reloads the page, so a new data entity replaces the
        // earlier one.
        assertNotSame(before, view.getModel().getDataEntity());

        // Tender 300 has nothing left unpaid.
        refused(open(300), "pay", "暂时没有未缴费的信息。");

        ((Button) view.getControl("button_bid_pay")).click();
        FormShowParameter list = view.getShownForms().get(view.getShownForms().size() - 1);
        // The pay-list button embeds the list view inside the page's content_pay_info container
        // rather than opening a new tab.
        assertShown(list, "ten_paylist", OperationStatus.VIEW, ShowType.InContainer, "bidProjectID", 1L);
        assertEquals("content_pay_info", list.getOpenStyle().getTargetKey());
    }

    @Test
    void downloadGivesEachFileOrTheTipThatStopsIt() {
        FormView view = open(100);
        act(view, "btn_batch_download");
        // Each file of publish 301 is downloaded with the app id and form id in its download
        // address.
        assertEquals(Arrays.asList("http://localhost/attachment/download.do?path=/bid/301/zbwj.pdf&appId=ten&fId=ten_mytender",
                "http://localhost/attachment/download.do?path=/bid/301/gclqd.xlsx&appId=ten&fId=ten_mytender"), view.getDownloads());
        // Publish 301 in status A blocks the download, and then an abandoned tender blocks it.
        update("bid_bidpublish", 301L, publish -> publish.set("billstatus", "A"));
        refused(view, "btn_batch_download", "没有发标，无法下载文件。");
        update("ten_mytender", 100L, tender -> tender.set("tenderstatus", "UNTENDERED"));
        refused(view, "btn_batch_download", "该投标单已做弃标，无法下载标书。");

        view = open(300);
        // Tender 300's fee is first unconfirmed, then unpaid (status 0). Once it is confirmed
        // (status 2) there is still no file, so a tip is shown and nothing is downloaded.
        refused(view, "btn_batch_download", "采购方未确认标书费，请联系确认。");
        update("bid_pay_list", 804L, fee -> fee.set("status", "0"));
        refused(view, "btn_batch_download", "请先缴纳标书费。");
        update("bid_pay_list", 804L, fee -> fee.set("status", "2"));
        act(view, "btn_batch_download");
        assertEquals("暂无可下载的标书文件。", lastTip(view));
        assertTrue(view.getDownloads().isEmpty());
    }

    @Test
    void onlineQuestionsEmbedTheQaPageAndOpenTheDraftOrANewQuestion() {
        FormView view = open(100);
        ((Button) view.getControl("button_online_answer")).click();
        FormShowParameter qa = view.getShownForms().get(view.getShownForms().size() - 1);
        // The Q&A button embeds the Q&A page in the online_question_info container.
        assertShown(qa, "ten_onlie_answer_question", OperationStatus.ADDNEW, ShowType.InContainer, "bidProjectID", 1L);
        assertEquals("online_question_info", qa.getOpenStyle().getTargetKey());

        // The draft question 1601 opens for edit; once it is in status B, a new question opens
        // instead.
        BillShowParameter question = (BillShowParameter) act(view, "btn_online_answer");
        assertShown(question, "ten_question", OperationStatus.EDIT, ShowType.MainNewTabPage, "mytenderId", "100");
        assertEquals(1601L, question.getPkId());
        update("ten_question", 1601L, draft -> draft.set("billstatus", "B"));
        assertShown(act(view, "btn_online_answer"), "ten_question", OperationStatus.ADDNEW, ShowType.MainNewTabPage, "mytenderId", "100");

        // A running opening ends Q&A, and tender 300 is already past its Q&A deadline.
        runningBidOpen(1L);
        refused(view, "btn_online_answer", "答疑已完成，不允许操作。");
        refused(open(300), "btn_online_answer", "“答疑时间2025-02-20 18:00:00”已截止，不允许进行答疑。");
    }

    @Test
    void clarifyOpensTheClarificationWhileOneIsPending() {
        // Tender 100 has a pending clarification, so the clarification form opens; tender 300 has
        // none.
        assertShown(act(open(100), "btn_clarify"), "ten_questionclarify_show", OperationStatus.ADDNEW, ShowType.MainNewTabPage,
                "supplierId", 21L, "bidprojectId", 1L);
        refused(open(300), "btn_clarify", "不存在有效的待澄清业务，不允许澄清。");
    }

    @Test
    void negotiateCardsEmbedTheChosenNegotiationAndOpenItWithPermissionBeforeItsDeadline() {
        FormView view = open(100);
        ((Button) view.getControl("button_negotiate_info")).click();
        // With no card chosen yet, negotiating shows nothing. The two cards show their statuses as
        // text.
        assertNull(act(view, "negotiate"));
        assertEquals(Arrays.asList("待商务谈判", "未商务谈判"), Arrays.asList(view.getModel().getValue("negotiatestatustext", 0),
                view.getModel().getValue("negotiatestatustext", 1)));
        ((EntryGrid) view.getControl("negotiateentrycard")).rowClick(0);
        BillShowParameter embedded = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertShown(embedded, "ten_onlie_bustalk", OperationStatus.VIEW, ShowType.InContainer, "negotiatetabpage", "true");
        // Clicking the first card embeds negotiation 1701 read-only in the negotiatetabpage
        // container, with the flag set to "true".
        assertEquals(Arrays.asList("negotiatetabpage", "1701"), Arrays.asList(embedded.getOpenStyle().getTargetKey(), embedded.getPkId()));

        // Negotiating then opens 1701 in a new tab, in ADDNEW with its pk, and the flag is set to
        // "false".
        BillShowParameter bill = (BillShowParameter) act(view, "negotiate");
        assertShown(bill, "ten_onlie_bustalk", OperationStatus.ADDNEW, ShowType.MainNewTabPage,
                "negotiatetabpage", "false", "onlieBustalkId", 1701L);
        assertEquals(1701L, bill.getPkId());

        ((EntryGrid) view.getControl("negotiateentrycard")).rowClick(1);
        // The second card's quote deadline has passed.
        refused(view, "negotiate", "已过报价截止时间，不允许商务谈判。");
        delete("perm_grant", "permitem", "SWTP007");
        // Without the permission grant, the same card gets an error notification and no tip, so
        // the permission check runs before the deadline check.
        assertNull(act(view, "negotiate"));
        assertEquals(Collections.singletonList("没有操作权限。"), view.getNotifications("error"));
    }

    @Test
    void historyOpensTheEarlierRoundsOrSaysThereAreNone() {
        // Tender 100 has earlier rounds, so a ten_online_bid list opens with the project, tender
        // and supplier params; tender 300 has none and gets a tip.
        ListShowParameter history = (ListShowParameter) act(open(100), "viewhistory");
        assertShown(history, null, OperationStatus.ADDNEW, ShowType.MainNewTabPage,
                "bidProjectId", 1L, "viewhistory", "viewhistory", "myTenderId", 100L, "supplier", 21L);
        assertEquals("ten_online_bid", history.getBillFormId());
        assertTrue(history.toString().contains("\"投标历史列表\""));
        refused(open(300), "viewhistory", "您当前选择的记录未发生历史投标业务。");
    }

    @Test
    void refreshBringsTheSuppliersTenderStatusesUpToDate() {
        FormView view = open(300);
        // Refresh recomputes tender 300 to sections TENDERED, TENDERED, UNTENDERED and header
        // TENDERED, and the open view shows the new header. Tender 100 stays PRETENDERED.
        act(view, "refresh");
        DynamicObject tender = BusinessDataServiceHelper.loadSingle(300L, "ten_mytender");
        List<Object> sections = new ArrayList<>();
        for (DynamicObject entry : tender.getDynamicObjectCollection("entry")) {
            sections.add(entry.get("sectionstatus"));
        }
        assertEquals(Arrays.asList("TENDERED", "TENDERED", "UNTENDERED"), sections);
        assertEquals("TENDERED", tender.get("tenderstatus"));
        assertEquals("TENDERED", view.getModel().getValue("tenderstatus"));
        assertEquals("PRETENDERED", BusinessDataServiceHelper.loadSingle(100L, "ten_mytender").get("tenderstatus"));
    }
}
