package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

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
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TenAnnouncementPreviewEditPluginTest {

    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setBizPartnerId(null);
        RequestContext.get().setLang(Lang.zh_CN);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/announcement.json")), StandardCharsets.UTF_8));
    }

    static FormView open(long projectId, Long announcementId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ten_announcement_detail");
        parameter.setCustomParam("noticeId", projectId);
        if (announcementId != null) {
            parameter.setCustomParam("announcementId", announcementId);
        }
        return FormView.open(parameter);
    }

    @Test
    void previewShowsTheAnnouncementCountsTheReadAndLinksItsFilesEscaped() {
        FormView view = open(1L, null);
        assertEquals(301L, view.getModel().getValue("pkvalue"));
        assertEquals("招标单位: 华东采购中心", view.getModel().getValue("org").toString());
        assertEquals("办公楼装修工程招标公告", view.getModel().getValue("annocomment"));
        assertEquals("发布时间: 2026-01-05 09:00:00", view.getModel().getValue("releasetime"));
        assertEquals("采购类型: 公开招标", view.getModel().getValue("purtype"));
        assertEquals("浏览次数: 8", view.getModel().getValue("readtimes"));
        assertEquals(8, BusinessDataServiceHelper.loadSingle(301L, "bid_announcement").getInt("readtimes"));
        String info = (String) view.getShownValues().get("info");
        assertTrue(info.startsWith("<p>欢迎报名。</p>"));
        assertTrue(info.contains("附件：</strong> <a style='color:blue;' href = \"files/301-1.pdf?id=1&amp;appId=bid&amp;fId=bid_announcement"));
        assertTrue(info.contains("margin-left:3%;\">"));
        assertTrue(info.contains(">图纸&lt;A&gt;&amp;说明.zip</a></p>"));
        assertTrue(Long.parseLong(((String) view.getShownValues().get("countdownap")).replace("s", "")) > 0);
        assertEquals(true, view.getVisible().get("countdownap"));
        assertEquals(false, view.getVisible().get("countdownapus"));
        assertEquals(true, view.getVisible().get("register"));
        assertEquals(false, view.getVisible().get("enrollstatus"));
    }

    @Test
    void signUpStateShowsEnrolledAndTellsOthersAndHidesPanelsFromAnonymousUsers() {
        RequestContext.get().setLang(Lang.en_US);
        FormView enrolled = open(2L, null);
        assertEquals("SIGNEDUP", enrolled.getModel().getValue("enrollstatus"));
        assertEquals(true, enrolled.getVisible().get("enrollstatus"));
        assertEquals(false, enrolled.getVisible().get("register"));
        assertEquals(true, enrolled.getVisible().get("countdownapus"));
        assertEquals("0s", enrolled.getShownValues().get("countdownapus"));
        RequestContext.get().setLang(Lang.zh_CN);

        DynamicObject announcement = BusinessDataServiceHelper.loadSingle(301L, "bid_announcement");
        announcement.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{announcement});
        assertEquals(false, open(1L, null).getVisible().get("register"));

        RequestContext.get().setCurrUserId(52L);
        FormView noSupplier = open(1L, null);
        assertEquals(Collections.singletonList("你不是供应商，请登录供应商账号。"), noSupplier.getNotifications("tip"));
        assertFalse(noSupplier.getVisible().containsKey("register"));

        RequestContext.get().setCurrUserId(-1L);
        FormView anonymous = open(1L, null);
        assertTrue(anonymous.getNotifications("tip").isEmpty());
        assertEquals(false, anonymous.getVisible().get("register"));
        assertEquals(false, anonymous.getVisible().get("enrollstatus"));
        assertEquals(false, anonymous.getVisible().get("flexpanelap1"));
    }

    @Test
    void registerIsRefusedWhenVoidedNotASupplierWithoutPermissionOrPastTheDeadline() {
        FormView voided = open(3L, 304L);
        voided.invokeOperation("register");
        assertEquals(Collections.singletonList("该招标公告已作废不允许报名。"), voided.getNotifications("tip"));
        FormView noPermission = open(3L, null);
        noPermission.invokeOperation("register");
        assertEquals(Collections.singletonList("没有操作权限。"), noPermission.getNotifications("error"));
        FormView closed = open(2L, null);
        closed.invokeOperation("register");
        assertEquals(Collections.singletonList("本次招标报名已截止。"), closed.getNotifications("tip"));
        RequestContext.get().setCurrUserId(52L);
        FormView noSupplier = open(1L, null);
        noSupplier.invokeOperation("register");
        assertEquals(2, noSupplier.getNotifications("tip").size());
        for (FormView view : new FormView[]{voided, noPermission, closed, noSupplier}) {
            assertTrue(view.getShownForms().isEmpty());
        }
    }

    @Test
    void registerOpensTheRegistrationAsModalAndItsReturnShowsTheEnrolledState() {
        FormView view = open(1L, null);
        view.invokeOperation("register");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("ten_registration", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(1L, shown.getCustomParam("bidproject"));
        assertEquals(301L, shown.getCustomParam("announcement"));

        FormView registration = (FormView) view.getView(shown.getPageId());
        registration.getModel().setValue("section4011", true);
        registration.invokeOperation("register");
        assertEquals(Collections.singletonList("您已完成报名，请留意后续通知。"), view.getNotifications("success"));
        assertEquals("ENROLLED", view.getModel().getValue("enrollstatus"));
        assertEquals(true, view.getVisible().get("enrollstatus"));
        assertEquals(false, view.getVisible().get("register"));
        FormView again = open(1L, null);
        assertEquals("ENROLLED", again.getModel().getValue("enrollstatus"));
        assertEquals(false, again.getVisible().get("register"));
        DynamicObject enrolment = BusinessDataServiceHelper.loadSingle(401L, "bid_supplierinvitation")
                .getDynamicObjectCollection("bidenrollsection").get(0).getDynamicObjectCollection("supplierenrollentry").get(1);
        assertEquals(Arrays.asList(21L, "张三", "13800000051", "上海市浦东新区1号", "021-5555", "zhangsan@example.com", 51L),
                Arrays.asList(enrolment.get("enrollsupplier_id"), enrolment.get("enrollsuppliercontact"), enrolment.get("enrollcontactphone"),
                        enrolment.get("enrolladdress"), enrolment.get("enrollfax"), enrolment.get("enrollemail"), enrolment.get("applyuser_id")));
    }
}
