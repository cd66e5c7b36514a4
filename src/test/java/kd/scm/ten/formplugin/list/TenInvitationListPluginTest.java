/*
 * Checks the ten_invitation_list portal list on the invitation fixture: which released invitations
 * a user sees, the enable state tied to the confirm deadline, its filters, and status names that
 * follow the language. It also covers the revoke operation with its checks and its writes to the
 * invitation, the shortlist, the project and the my-tender data. The last test covers the name
 * link to the detail form, whose close refreshes the list. The rows helper flattens each row to
 * "id status enable" so whole lists compare as strings, and revoke returns the first message not
 * shown before.
 */
package kd.scm.ten.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TenInvitationListPluginTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing the store and attachment helper and fixing the language to zh_CN keeps each
        // test on the seeded data and on the status names asserted.
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setLang(Lang.zh_CN);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/invitation.json")), StandardCharsets.UTF_8));
    }

    private static ListView open() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ten_invitation_list");
        return (ListView) FormView.open(parameter);
    }

    /** Each row as "invitation status enable". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            // The status is read through the supplierentry path, so a row prints as for example
            // "501 ACCEPTED 0".
            rows.add(row.get("id") + " " + row.get("supplierentry.invitationstatus") + " " + row.get("enable"));
        }
        return rows;
    }

    @Test
    void listHoldsTheSentReleasedInvitationsOfTheUsersSuppliersStatedFromTheDeadline() {
        ListView list = open();
        // User 1001 sees invitations 501 to 504 with enable 0, 0, 1 and 2; the filter container
        // offers org 100 as default, purchase type 401 and the three statuses.
        assertEquals(Arrays.asList("501 ACCEPTED 0", "502 UNCONFIRM 0", "503 REJECTED 1", "504 REJECTED 2"), rows(list));
        assertEquals("{common=[bidproject.org.name, bidproject.purtype.name, enable, invitationstatus], scheme=[], choices=["
                + "bidproject.org.name=[100] default 100, bidproject.purtype.name=[401], invitationstatus=[UNCONFIRM, ACCEPTED, REJECTED]]}",
                list.getShownValues().get("filtercontainerap").toString());

        // A new enable choice replaces the previous one, so "0" after "2" brings back both 0 rows;
        // the status filter then narrows those to 502.
        list.chooseFilter("enable", "1");
        assertEquals(Collections.singletonList("503 REJECTED 1"), rows(list));
        list.chooseFilter("enable", "2");
        assertEquals(Collections.singletonList("504 REJECTED 2"), rows(list));
        list.chooseFilter("enable", "0");
        assertEquals(Arrays.asList("501 ACCEPTED 0", "502 UNCONFIRM 0"), rows(list));
        list.chooseFilter("invitationstatus", "UNCONFIRM");
        assertEquals(Collections.singletonList("502 UNCONFIRM 0"), rows(list));
    }

    @Test
    void partnerUsersSeeTheirOwnRowsStrangersNoneAndStatusesFollowTheLanguage() {
        // User 1002 sees 501, 503 and 504, while user 1003 is no supplier and gets an empty list
        // with one tip.
        RequestContext.get().setCurrUserId(1002L);
        assertEquals(Arrays.asList("501 ACCEPTED 0", "503 REJECTED 1", "504 REJECTED 2"), rows(open()));

        RequestContext.get().setCurrUserId(1003L);
        ListView stranger = open();
        assertTrue(stranger.getRows().isEmpty());
        assertEquals(Collections.singletonList("您不是供应商，无法查看。"), stranger.getNotifications("tip"));

        RequestContext.get().setCurrUserId(1001L);
        // Under en_US the accepted and rejected statuses show as INVIATIONACCEPTED and
        // INVIATIONREJECTED while UNCONFIRM stays, and the filter choices and chooseFilter take
        // the same names.
        RequestContext.get().setLang(Lang.en_US);
        ListView english = open();
        assertEquals(Arrays.asList("501 INVIATIONACCEPTED 0", "502 UNCONFIRM 0", "503 INVIATIONREJECTED 1", "504 INVIATIONREJECTED 2"), rows(english));
        assertTrue(english.getShownValues().get("filtercontainerap").toString()
                .contains("invitationstatus=[UNCONFIRM, INVIATIONACCEPTED, INVIATIONREJECTED]"));
        english.chooseFilter("invitationstatus", "INVIATIONACCEPTED");
        assertEquals(Collections.singletonList("501 INVIATIONACCEPTED 0"), rows(english));
    }

    private static List<String> notifications(ListView list) {
        List<String> shown = new ArrayList<>();
        // Messages are gathered as errors, then tips, then successes, so a new message of each
        // kind lands in a fixed order.
        for (String kind : Arrays.asList("error", "tip", "success")) {
            shown.addAll(list.getNotifications(kind));
        }
        return shown;
    }

    /** The message the revoke of these rows shows. */
    private static String revoke(ListView list, int... rows) {
        // The snapshot is removed from the new list, so any string equal to an earlier message is
        // dropped too; get(0) throws if the operation showed nothing new.
        List<String> before = notifications(list);
        list.selectRows(rows);
        list.invokeOperation("revoke");
        List<String> shown = notifications(list);
        shown.removeAll(before);
        return shown.get(0);
    }

    @Test
    void revokeTakesOneAnsweredRowBeforeTheDeadlineWithItsShortlistOpenAndResetsTheReplies() {
        ListView list = open();
        // Revoke checks run single-select, then answered status, then the confirm deadline (quoted
        // in the message), then the shortlist bill's state.
        assertEquals("撤销操作只允许单选。", revoke(list, 0, 1));
        assertEquals("只能选择“已接受邀请”和“已拒绝邀请”的数据。", revoke(list, 1));
        assertEquals("当前邀请函已超过确认截止时间“2020-06-30 18:00:00”，不可撤回。", revoke(list, 2));
        assertEquals("对应的供方入围单不是“暂存”或“未开始”，不允许在门户端撤销。", revoke(list, 3));

        // Revoking 501 returns its row to UNCONFIRM; in invitation 501 only the first supplier
        // entry is reset and the second keeps ACCEPTED.
        assertEquals("撤销成功。", revoke(list, 0));
        assertEquals("501 UNCONFIRM 0", rows(list).get(0));
        DynamicObjectCollection replies = BusinessDataServiceHelper.loadSingle(501L, "bid_invitation").getDynamicObjectCollection("supplierentry");
        assertEquals(Arrays.asList("UNCONFIRM", "ACCEPTED"), Arrays.asList(replies.get(0).getString("invitationstatus"), replies.get(1).getString("invitationstatus")));
        DynamicObjectCollection sections = BusinessDataServiceHelper.loadSingle(601L, "bid_supplierinvitation").getDynamicObjectCollection("bidsection");
        // In shortlist 601 the first supplier of the first section is reset to UNCONFIRM, loses
        // its recommendation and attachments, and the second supplier is untouched.
        DynamicObject shortlisted = sections.get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("UNCONFIRM", shortlisted.getString("invitationstatus"));
        assertEquals(false, shortlisted.getBoolean("isrecommend"));
        assertTrue(shortlisted.getDynamicObjectCollection("inviteattachfile").isEmpty());
        assertEquals("ACCEPTED", sections.get(0).getDynamicObjectCollection("supplierentry").get(1).getString("invitationstatus"));
        // Project 1's roll sections end as UNCONFIRM, ACCEPTED, UNCONFIRM, UNCONFIRM, and
        // my-tender 701 is deleted while 702 remains.
        DynamicObjectCollection rollSections = BusinessDataServiceHelper.loadSingle(1L, "bid_project").getDynamicObjectCollection("bidrollsection");
        List<String> rollStatuses = new ArrayList<>();
        for (DynamicObject section : rollSections) {
            for (DynamicObject supplier : section.getDynamicObjectCollection("supplierentry")) {
                rollStatuses.add(supplier.getString("invitationstatus"));
            }
        }
        assertEquals(Arrays.asList("UNCONFIRM", "ACCEPTED", "UNCONFIRM", "UNCONFIRM"), rollStatuses);
        assertNull(BusinessDataServiceHelper.loadSingle(701L, "ten_mytender"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(702L, "ten_mytender"));
    }

    @Test
    void nameLinkOpensTheDetailReadOnlyAndItsCloseRefreshesTheList() {
        ListView list = open();
        list.selectRows(1);
        // The name link on row 1 opens one detail form read-only in a new main tab, passing entry
        // 5021 and invitation 502.
        list.hyperLinkClick("name");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("ten_invitation_detail", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(Arrays.asList(5021L, 502L), Arrays.asList(shown.getCustomParam("invitationEntryId"), shown.getCustomParam("invitationId")));
        assertEquals(1, list.getShownForms().size());

        // Refusing in the detail and confirming leaves the list row at UNCONFIRM until the detail
        // is closed; the close refreshes the list, which then shows REJECTED.
        FormView detail = (FormView) list.getView(shown.getPageId());
        assertEquals("办公楼改造工程追加邀请函", detail.getModel().getValue("name"));
        detail.invokeOperation("refuse");
        detail.confirm(true);
        assertEquals("502 UNCONFIRM 0", rows(list).get(1));
        detail.close();
        assertEquals("502 REJECTED 0", rows(list).get(1));
    }
}
