/*
 * Tests the invitation detail form, which open() builds from alternating key and value custom
 * parameters. The cases check what the form shows for each reply state, and which tips appear when
 * a message was withdrawn or the parameters are incomplete. They also cover the accept and refuse
 * operations: the permission check, the modal confirmation and what its return does to the detail,
 * the stored reply status, messages to the buyer's team, and the tips for an expired deadline or
 * an already handled reply. Each case reseeds the same fixture as the confirmation tests, which
 * reuse open() to reach their form.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class TenInvitationDetailEditPluginTest {

    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setLang(Lang.zh_CN);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/invitation.json")), StandardCharsets.UTF_8));
    }

    /**
     * Parameters are read in pairs, so open("pkId", "502", "supplierId", "21") sets two custom
     * params. An odd count reads one past the end and throws ArrayIndexOutOfBoundsException. The
     * method is package-private and static so the confirmation tests can open the same form.
     */
    static FormView open(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ten_invitation_detail");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter);
    }

    @Test
    void detailShowsTheInvitationOfTheUsersSupplierAndOffersAnswersOnlyWhileOpen() {
        FormView detail = open("invitationEntryId", 5021L);
        // Each display field holds its label prefix as part of the value, so the expected strings
        // include the label text.
        assertEquals(Arrays.asList("招标单位: 采购中心", "采购类型: 工程类", "发布时间: 2025-04-01 09:00:00", "UNCONFIRM"),
                Arrays.asList(detail.getModel().getValue("bidorgname").toString(), detail.getModel().getValue("purtype").toString(),
                        detail.getModel().getValue("publishdate").toString(), detail.getModel().getValue("invitationstatus")));
        // The content is HTML: the invitation text comes first and attachment links follow. The
        // test checks the opening text and the two file names as link text, but not the order of
        // the links.
        String content = (String) detail.getShownValues().get("content");
        assertTrue(content.startsWith("<p>诚邀贵司参加办公楼改造工程投标。</p>"));
        assertTrue(content.contains(">补充说明.docx</a>") && content.contains(">招标文件.pdf</a>"));
        assertTrue(Long.parseLong(detail.getShownValues().get("countdownap").toString().replace("s", "")) > 0);
        // For an unanswered reply with time left, accept, refuse and the custom control are
        // visible while the status field is hidden.
        assertEquals(Arrays.asList(true, true, true, false), Arrays.asList(detail.getVisible().get("accept"),
                detail.getVisible().get("refuse"), detail.getVisible().get("customcontrolap"), detail.getVisible().get("invitationstatus")));

        // Entry 5011 is already answered, so accept and the custom control are hidden and the
        // status is shown instead.
        FormView answered = open("invitationEntryId", 5011L);
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(answered.getVisible().get("accept"),
                answered.getVisible().get("customcontrolap"), answered.getVisible().get("invitationstatus")));
        // Entry 5031, whose deadline has passed, also hides accept.
        assertFalse(open("invitationEntryId", 5031L).getVisible().get("accept"));

        // Entry 5022 does not load; the form shows the withdrawn-or-invalid tip instead.
        assertEquals("你访问的消息数据已撤回或者已失效。", open("invitationEntryId", 5022L).getNotifications("tip").get(0));
        // A pkId on its own is rejected with the bad-parameters tip. Together with supplierId and
        // formId, it loads invitation 502 by its primary key.
        assertEquals("参数不正确，请刷新后重试。", open("pkId", "502").getNotifications("tip").get(0));
        assertEquals("办公楼改造工程追加邀请函", open("pkId", "502", "supplierId", "21", "formId", "ten_invitation_detail").getModel().getValue("name"));
    }

    @Test
    void acceptNeedsItsPermissionAndOpensTheConfirmationWhoseReturnMarksItAccepted() {
        // User 1002 lacks the accept permission here (the confirmation test grants it explicitly).
        // Accept therefore adds the no-permission error and opens no form.
        RequestContext.get().setCurrUserId(1002L);
        FormView denied = open("invitationEntryId", 5021L);
        denied.invokeOperation("accept");
        assertEquals(Collections.singletonList("没有操作权限。"), denied.getNotifications("error"));
        assertTrue(denied.getShownForms().isEmpty());

        RequestContext.get().setCurrUserId(1001L);
        FormView detail = open("invitationEntryId", 5021L);
        detail.invokeOperation("accept");
        FormShowParameter shown = detail.getShownForms().get(0);
        // The confirmation opens modally in edit status, and isSamePer is true for user 1001.
        assertEquals(Arrays.asList("ten_invitation_confirm", ShowType.Modal, OperationStatus.EDIT, true),
                Arrays.asList(shown.getFormId(), shown.getOpenStyle().getShowType(), shown.getStatus(), shown.getCustomParam("isSamePer")));
        // invitationMap passes the loaded reply row, and its "supplierentry.id" resolves to 5021.
        assertEquals(5021L, ((DynamicObject) shown.getCustomParam("invitationMap")).get("supplierentry.id"));

        FormView confirm = (FormView) detail.getView(shown.getPageId());
        // Confirming without ticking any section still closes the form with TRUE. The detail's
        // handling of that return sets ACCEPTED, adds the success notice and switches visibility
        // to match an answered reply.
        confirm.invokeOperation("confirm");
        assertTrue(confirm.isClosed());
        assertEquals(Boolean.TRUE, confirm.getReturnData());
        assertEquals("ACCEPTED", detail.getModel().getValue("invitationstatus"));
        assertEquals(Collections.singletonList("邀请函确认成功。"), detail.getNotifications("success"));
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(detail.getVisible().get("accept"),
                detail.getVisible().get("customcontrolap"), detail.getVisible().get("invitationstatus")));
    }

    @Test
    void refuseNeedsItsPermissionAndAfterConfirmingRejectsOnceAndTellsTheBuyersTeamUnlessTheDeadlinePassed() {
        RequestContext.get().setCurrUserId(1002L);
        FormView denied = open("invitationEntryId", 5021L);
        denied.invokeOperation("refuse");
        assertEquals(Collections.singletonList("没有操作权限。"), denied.getNotifications("error"));
        assertTrue(denied.getConfirms().isEmpty());

        RequestContext.get().setCurrUserId(1001L);
        FormView detail = open("invitationEntryId", 5021L);
        detail.invokeOperation("refuse");
        // Refuse first asks a yes-or-no question, and detail.confirm(true) answers it with yes.
        assertEquals(Collections.singletonList("是否确定拒绝本次招标邀请？"), detail.getConfirms());
        detail.confirm(true);
        // The stored reply records the rejection and the user who made it.
        DynamicObject reply = BusinessDataServiceHelper.loadSingle(502L, "bid_invitation").getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(Arrays.asList("REJECTED", 1001L), Arrays.asList(reply.getString("invitationstatus"), reply.getDynamicObject("invitationuser").getPkValue()));
        assertEquals("REJECTED", detail.getModel().getValue("invitationstatus"));
        List<Object> receivers = new ArrayList<>();
        // Messages with the supunagreesec scene go to team members 2001 and 2002. The receivers
        // are sorted before comparing, so the query order does not matter.
        for (DynamicObject message : QueryServiceHelper.query("msg_message", "receiver", new QFilter[]{new QFilter("tplscene", "=", "supunagreesec")})) {
            receivers.add(message.get("receiver"));
        }
        receivers.sort(null);
        assertEquals(Arrays.asList(2001L, 2002L), receivers);

        // A second refuse on the same view finds the reply already handled and shows a tip instead
        // of rejecting again.
        detail.invokeOperation("refuse");
        detail.confirm(true);
        assertEquals(Collections.singletonList("该邀请函已经处理，请刷新列表后重新操作。"), detail.getNotifications("tip"));

        // The deadline tip for entry 5031 includes the formatted closing time.
        FormView ended = open("invitationEntryId", 5031L);
        ended.invokeOperation("refuse");
        ended.confirm(true);
        assertEquals(Collections.singletonList("本次招标邀请确认时间2020-06-30 18:00:00已截止。"), ended.getNotifications("tip"));
    }
}
