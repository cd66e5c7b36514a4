/*
 * Drives a read-only announcement preview page on which a supplier can sign up for a bidding
 * project. Before binding, it takes an "apply" map of announcement fields and starts two countdown
 * controls that run to the sign-up deadline, showing one of them by language. It renders the
 * announcement body with attachment links into an Html control and decides whether the
 * enrolled-status field or the register button is shown. Clicking register runs a chain of checks:
 * voided announcement, supplier login, blacklist under "resp", permission under "ten", and
 * deadline. Only then does it open the registration form modally, and its close callback flips the
 * page to the enrolled state.
 */
package kd.scm.ten.formplugin.edit;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Listens to its own countdown controls; the key "countdownap" must exist on every form using this
 * plugin, while "countdownapus" gets a listener only when the package-derived app id is "ten".
 */
public class TenAnnouncementPreviewEditPlugin extends TenBaseFormPlugin implements CountDownListener {

    /**
     * One service instance per plugin; it supplies the announcement field map when the page is
     * opened by notice id and the attachment lists for the rich text body.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

    /**
     * Used both as the operation key checked in beforeDoOperation and as the key of the button
     * whose visibility setApplyStatus and closedCallBack toggle.
     */
    private static final String REGISTER = "register";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取倒计时控件
        CountDown cd = this.getControl("countdownap");
        cd.addCountDownListener(this);
        // getAppId reads the package of the runtime class, so a subclass in another package gets
        // its own segment here.
        if ("ten".equals(this.getAppId())) {
            CountDown uscd = this.getControl("countdownapus");
            uscd.addCountDownListener(this);
        }
    }

    /**
     * Only the "register" operation is handled; each failed check shows a notification and stops,
     * and a passing chain ends by opening the registration form rather than letting the operation
     * continue on its own.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (operateKey.equals(REGISTER)) {
            // The announcement id comes from the "pkvalue" model field that setViewInfo filled
            // during beforeBindData, so the page must have bound before this can load anything.
            Object pkValue = this.getModel().getValue("pkvalue");
            DynamicObject announcement = BusinessDataServiceHelper.loadSingle(pkValue, FormTypeConstants
                    .getFormConstant("announcement", this.getClass()),
                    "billstatus,signendtime,bidproject,org");

            // A bill status of "XX" is answered with the voided notice and the operation is
            // cancelled before any supplier lookup.
            if (announcement.get("billstatus").equals("XX")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该招标公告已作废不允许报名。", "TenAnnouncementPreviewEditPlugin_12", "scm-ten-formplugin"));
                args.setCancel(true);
                return;
            }

            // This app id comes from the entity metadata, unlike this.getAppId(), which comes from
            // the package name; the supplier lookup below uses the package value, while the
            // blacklist and permission checks use this one.
            String appId = this.getModel().getDataEntityType().getAppId();

            DynamicObject currentSupplier;
            if ("resp".equals(this.getAppId())) {
                currentSupplier = SupplierUtil.getRESMSupplier();
            } else {
                currentSupplier = SupplierUtil.getSupplier();
            }

            // The not-a-supplier tip appears only when the current user id is neither null nor -1
            // and no supplier record was found.
            Long userId = RequestContext.get().getCurrUserId();
            if (userId != null && userId.longValue() != -1 && currentSupplier == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("你不是供应商，请登录供应商账号。", "TenAnnouncementPreviewEditPlugin_13", "scm-ten-formplugin"));
                return;
            }

            // The "apply" custom parameter must be present as JSON text holding "pkvalue"; that id
            // selects a resp_apply record whose org is compared with the organization entries of
            // the current supplier's resm_official_supplier record.
            if (StringUtils.equals("resp", appId)) {
                // 根据当前登录人所属公司判断是否进入黑名单
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object apply = formShowParameter.getCustomParam("apply");
                JSONObject data = JSONObject.parseObject(apply.toString());
                Object id = data.getLong("pkvalue");
                DynamicObject applyObject = BusinessDataServiceHelper.loadSingle("resp_apply", "org",
                        new QFilter[]{new QFilter("id", "=", id)});
                DynamicObject orgObject = applyObject.getDynamicObject("org");
                Object bidOrgId = orgObject.getPkValue();
                DynamicObject Supplier = SupplierUtil.getRESMSupplier();
                if (Supplier != null) {
                    DynamicObject bidDynamicObject = BusinessDataServiceHelper.loadSingle(Supplier.getPkValue(),
                            EntityMetadataCache.getDataEntityType("resm_official_supplier"));
                    if (bidDynamicObject != null) {
                        // 查找与公告组织相同的采购组织分录
                        DynamicObjectCollection orgEntry = bidDynamicObject.getDynamicObjectCollection("entry_org");
                        // Only the first entry whose belongorg matches the apply's org is
                        // examined; the break after its group loop skips any later matching
                        // entries.
                        for (DynamicObject dy : orgEntry) {
                            DynamicObject belongOrg = dy.getDynamicObject("belongorg");
                            if (belongOrg.getPkValue() != null) {
                                if (bidOrgId != null && bidOrgId.equals(belongOrg.getPkValue())) {
                                    // 根据采购组织获取是否进入黑名单
                                    DynamicObjectCollection supplierEntry = dy.getDynamicObjectCollection("entry_org_group");
                                    for (DynamicObject supplier : supplierEntry) {
                                        String enable = supplier.getString("suppliergroupenable");
                                        // A group whose suppliergroupenable is "0" counts as
                                        // blacklisted, and one such group under the matching org
                                        // is enough to cancel the sign-up.
                                        if ("0".equals(enable)) {
                                            this.getView().showTipNotification(ResManager.loadKDString(
                                                    "贵司已进入采购方黑名单，无法报名，请联系采购方工作人员处理。",
                                                    "TenAnnouncementPreviewEditPlugin_14", "scm-ten-formplugin"));
                                            args.setCancel(true);
                                            return;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (StringUtils.equals("ten", appId)) {
                // The org primary key is cast straight to Long, so the announcement must have an
                // org whose key is a Long; the permission item is checked against that org for the
                // ten_announcement_detail form.
                long orgId = (Long) announcement.getDynamicObject("org").getPkValue();
                boolean hasPermission = PermissionUtils.checkPermission("QXX0185", orgId, appId,
                        "ten_announcement_detail");
                if (!hasPermission) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("没有操作权限。", "TenAnnouncementPreviewEditPlugin_2", "scm-ten-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }

            Object signendtime = announcement.get("signendtime");
            // The stored value's string form is parsed with a dash pattern;
            // SimpleDateFormat.parse(String) stops after the seconds, so a trailing fraction such
            // as ".0" is ignored.
            String endTime = signendtime.toString();// 报名截止时间
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 格式化时间
            Date date;
            try {
                date = format.parse(endTime);
                Date date1 = new Date();
                // compareTo > 0 means the current time is already past the deadline; a current
                // time equal to the deadline still opens the form.
                int compareTo = date1.compareTo(date);
                if (compareTo > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("本次招标报名已截止。", "TenAnnouncementPreviewEditPlugin_3", "scm-ten-formplugin"));
                } else {
                    // The registration form opens modally in edit mode and receives the project
                    // and announcement id; its callback key equals the registration form id, and
                    // closedCallBack reacts to any non-null return data.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(TenFormTypeConstants.getFormConstant("registration",
                            this.getClass()));

                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.EDIT);

                    CloseCallBack back = new CloseCallBack(this,
                            TenFormTypeConstants.getFormConstant("registration", this.getClass()));
                    showParameter.setCloseCallBack(back);
                    showParameter.setCustomParam("bidproject", announcement.get("bidproject"));
                    showParameter.setCustomParam("announcement", pkValue);
                    this.getView().showForm(showParameter);
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Two entry paths exist: with a "noticeId" custom parameter, the announcement map is fetched
     * here and held in a fresh FormShowParameter; without it, the view's own show parameter must
     * already carry "apply" as a map plus "attachformid" and "purtype".
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        Object bidprojectid = customParams.get("noticeId");
        if (bidprojectid != null) {
            // This new FormShowParameter is never shown; it only holds the values read further
            // down, so the view's own parameters stay untouched and setApplyStatus has to fall
            // back to "noticeId" itself.
            parameter = new FormShowParameter();

            Object announcementId = customParams.get("announcementId");
            Map<String, Object> map = new HashMap<>();
            // An explicit "announcementId" wins; otherwise the announcement is found from the
            // project id passed as noticeId.
            if (announcementId != null) {
                map = annocumentService.getAnnouncementMapById(Long.valueOf(announcementId.toString()),
                        "bidproject", Boolean.TRUE);
            } else {
                map = annocumentService.getAnnouncementPKIdMap(bidprojectid, "bidproject", Boolean.TRUE);
            }

            parameter.setCustomParam("apply", map);
            // 招标项目id
            parameter.setCustomParam("bidproject", bidprojectid);
            parameter.setCustomParam("attachformid",
                    FormTypeConstants.getFormConstant("announcement", this.getClass()));
            String purTypeName = "";
            // The purchase type name defaults to an empty string when the project or its purtype
            // reference is missing.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidprojectid,
                    FormTypeConstants.getFormConstant("project", this.getClass()));
            if (project != null) {
                DynamicObject purTypeObj = project.getDynamicObject("purtype");
                if (purTypeObj != null) {
                    purTypeName = purTypeObj.getString("name");
                }
            }
            parameter.setCustomParam("purtype", purTypeName);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>)parameter.getCustomParam("apply");
        Object attachformid = parameter.getCustomParam("attachformid");

        // The map must contain "annotype" and "signendtime"; a missing signendtime makes toString
        // fail before anything is bound.
        String annotype = (String) map.get("annotype");

        String signendtime = map.get("signendtime").toString();// 报名截止时间

        String tempDate = null;
        // 去掉毫秒部分并转换为 yyyy/MM/dd 格式
        if (signendtime.indexOf('.') != -1)
            tempDate = signendtime.substring(0, signendtime.indexOf('.')).replace('-',
                    '/');
        else
            tempDate = signendtime.replace('-', '/');

        Object pkvalue = map.get("pkvalue");// id
        Object readtimes = map.get("readtimes");// 浏览次数

        // The raw value, fraction included, is what setApplyStatus later parses with the dash
        // pattern.
        String endTime = signendtime;// 报名截止时间

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date;
        try {
            date = sdf.parse(tempDate);
            Date nowDate = new Date();
            Long now = nowDate.getTime();
            Long target = date.getTime();
            // The remaining time is in whole seconds, so 90,500 ms ahead gives 90; a past deadline
            // gives zero or a negative number, and both timers are then set to 0.
            Long timeDiff = (target - now) / 1000;
            CountDown cd = this.getControl("countdownap");
            CountDown uscd = this.getControl("countdownapus");
            if (timeDiff > 0) {
                // The Long is converted through its decimal text, so a gap beyond
                // Integer.MAX_VALUE seconds would make parseInt throw.
                uscd.setDuration(Integer.parseInt((timeDiff) + ""));
            } else {
                uscd.setDuration(0);
            }
            // Both timers are always started; the language check below only decides which one is
            // visible.
            uscd.start();
            if (timeDiff > 0) {
                cd.setDuration(Integer.parseInt((timeDiff) + ""));
            } else {
                cd.setDuration(0);
            }
            cd.start();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        Lang lang = RequestContext.get().getLang();
        // Simplified and traditional Chinese show "countdownap"; every other language shows
        // "countdownapus".
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            this.getView().setVisible(Boolean.TRUE, "countdownap");
            this.getView().setVisible(Boolean.FALSE, "countdownapus");
        } else {
            this.getView().setVisible(Boolean.FALSE, "countdownap");
            this.getView().setVisible(Boolean.TRUE, "countdownapus");
        }

        // The announcement is loaded again by the map's "pkvalue" to get its id and org; the org
        // name goes into the "org" field as a localized "招标单位" line.
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle(map.get("pkvalue"),
                FormTypeConstants.getFormConstant("announcement", this.getClass()));
        this.getModel().setValue("announcementid", announcement.getLong("id"));
        DynamicObject org = (DynamicObject) announcement.get("org");
        String strorg = String.format(
                ResManager.loadKDString("招标单位: %s", "TenAnnouncementPreviewEditPlugin_4", "scm-ten-formplugin"), org.get("name"));
        this.getModel().setValue("org", new LocaleString(strorg));

        // Only announcements of type "bidproject" fill the body, title fields and sign-up state;
        // other types leave those fields as bound.
        if (annotype.equals("bidproject")) {
            String content = setRichTextEditorapStr((String) map.get("content"), map.get("pkvalue"),
                    attachformid);
            // setViewInfo writes its second argument to "annocomment", so the announcement title
            // lands there, followed by publish date, rendered body, purchase type, view count and
            // id.
            setViewInfo(
                    ResManager.loadKDString("招标公告详情", "TenAnnouncementPreviewEditPlugin_5", "scm-ten-formplugin"),
                    map.get("annotitle"), map.get("publishdate"), content, parameter.getCustomParam("purtype"),
                    readtimes, pkvalue);
            // 状态
            setApplyStatus(endTime);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long userId = RequestContext.get().getCurrUserId();
        // Without a usable user id, flexpanelap1 is hidden after binding, whatever setApplyStatus
        // decided.
        if (userId == null || userId.longValue() == -1) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
        }
    }

    /**
     * Release time, purchase type and view count are stored as localized "label: value" strings,
     * and "pkvalue" keeps the id that beforeDoOperation reloads on register; info must be a String
     * because it is cast for the Html control.
     */
    private void setViewInfo(Object annotitle, Object annocomment, Object releasetime, Object info, Object purType,
            Object readtimes, Object pkvalue) {
        this.getModel().setValue("annocomment", annocomment);
        String strre = String.format(
                ResManager.loadKDString("发布时间: %s", "TenAnnouncementPreviewEditPlugin_6", "scm-ten-formplugin"), releasetime);
        String strpu = String.format(
                ResManager.loadKDString("采购类型: %s", "TenAnnouncementPreviewEditPlugin_7", "scm-ten-formplugin"), purType);
        String strrd = String.format(
                ResManager.loadKDString("浏览次数: %s", "TenAnnouncementPreviewEditPlugin_8", "scm-ten-formplugin"), readtimes);
        this.getModel().setValue("releasetime", strre);
        this.getModel().setValue("purtype", strpu);
        this.getModel().setValue("readtimes", strrd);
        this.getModel().setValue("pkvalue", pkvalue);
        Html html = (Html) this.getView().getControl("info");
        html.setConent((String) info);
    }

    /**
     * Attachments are read first under the form id passed in; an empty or null result retries
     * under the announcement form id.
     */
    private String setRichTextEditorapStr(String richStr, Object pkValue, Object attachformid) {

        // 设置附件到富文本框（多附件）
        List<Map<String, Object>> attachs = annocumentService.getBillAttach(attachformid, pkValue);
        // If both lookups return nothing, the body is returned unchanged.
        if (attachs == null || attachs.size() == 0) {
            attachformid = FormTypeConstants.getFormConstant("announcement", this.getClass());
            attachs = annocumentService.getBillAttach(attachformid, pkValue);
        }
        if (attachs != null && attachs.size() != 0) {
            String attachStr = "";
            // Character 34 is the double quote, so each link takes the form <a style='color:blue;'
            // href = "HREF"download="file">NAME</a>.
            char ch = 34;
            String frontStr = " <a style='color:blue;' href = " + ch;
            String afterStr = ch + "download=" + ch + "file" + ch + ">";
            // The session's kdCsrfToken is added to every download URL as kd_cs_ticket.
            String kdCsTicket = SessionManager.getAttributeFromSession(RequestContext.get().getGlobalSessionId(),
                    "kdCsrfToken");
            for (int i = 0; i < attachs.size(); i++) {
                String url = (String) attachs.get(i).get("url");
                String name = (String) attachs.get(i).get("name");
                String formId = (String) attachs.get(i).get("entityNum");
                String appId = "bid";
                // The app id is the entity number's text before its first underscore, for example
                // "bid" from "bid_announcement"; an empty entity number keeps the default "bid".
                if (!StringUtils.isEmpty(formId)) {
                    appId = formId.split("_")[0];
                }
                // URL and name are both escaped before they are placed in the markup; the escaped
                // &amp; separators in the href are read back as plain & by the browser.
                String href = escapeHtml(url + "&appId=" + appId + "&fId=" + formId + "&kd_cs_ticket=" + kdCsTicket);
                String label = escapeHtml(name);
                // The first attachment sits in a paragraph with a bold "附件" heading; each later
                // one gets its own paragraph, indented 3% in Chinese and 7.3% otherwise, so that
                // it lines up under that heading.
                if (i == 0) {
                    attachStr += getProjectTag(
                            ResManager.loadKDString("附件", "TenAnnouncementPreviewEditPlugin_9", "scm-ten-formplugin"),
                            frontStr + href + afterStr
                                    + label + "</a>");
                }
                if (i > 0) {
                    Lang lang = RequestContext.get().getLang();
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        attachStr += "<p style=\"line-height: 2em;font-size: 14px;margin-left:3%;\">" + frontStr + href
                                + afterStr + label
                                + "</a></p>";
                    } else {
                        attachStr += "<p style=\"line-height: 2em;font-size: 14px;margin-left:7.3%;\">" + frontStr + href
                                + afterStr + label
                                + "</a></p>";
                    }
                }
            }
            richStr += attachStr;
        }
        return richStr;
    }

    /**
     * Replaces the five HTML-special characters with entities and returns null for null; for
     * example, a&b<c becomes a&amp;b&lt;c.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 获取粗体字tag
     *
     * @param title :标题
     * @param content :内容
     * @return 带粗体标题的段落
     */
    private String getProjectTag(String title, String content) {
        // The font name is a localized resource string and is followed by Arial as a fallback; the
        // title ends with a full-width colon inside the bold tag.
        String text =
                ResManager.loadKDString("微软雅黑", "TenAnnouncementPreviewEditPlugin_11", "scm-ten-formplugin");
        String b = "<strong style=\"padding: 0px; margin: 0px; color: rgb(80, 80, 80); font-family: " + text
                + ", Arial; font-size: 14px; text-align: justify; white-space: normal;\">" + title + "：" + "</strong>";
        String p = "<p style=\"line-height: 2em;font-size: 14px;\">" + b + content + "</p>";
        return p;
    }

    /**
     * Any non-null return data from the modal form counts as a finished sign-up: a success notice
     * is shown, the status field is shown with a language-dependent code, and the register button
     * is hidden.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() != null) {
            Lang lang = RequestContext.get().getLang();
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("您已完成报名，请留意后续通知。",
                            "TenAnnouncementPreviewEditPlugin_10", "scm-ten-formplugin"));
            this.getView().setVisible(Boolean.TRUE, "enrollstatus");
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                // 已报名
                this.getModel().setValue("enrollstatus", "ENROLLED");
            } else {
                // 已报名
                this.getModel().setValue("enrollstatus", "SIGNEDUP");
            }

            this.getView().setVisible(Boolean.FALSE, REGISTER);
        }
    }

    /**
     * 设置报名状态与报名按钮的显示
     *
     * @param endTime:报名截止时间
     */
    public void setApplyStatus(String endTime) {
        // With the default entry path this id comes from the view's own parameters; when the page
        // was opened by "noticeId", it is replaced below, because the parameter built in
        // beforeBindData never reaches the view.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 招标项目id
        Object bidprojectid = parameter.getCustomParam("bidproject");

        DynamicObject supplier = null;
        if ("resp".equals(this.getAppId())) {
            supplier = SupplierUtil.getRESMSupplier();
        } else {
            supplier = SupplierUtil.getSupplier();
        }

        Long userId = RequestContext.get().getCurrUserId();
        // The same not-a-supplier tip as on register; returning here leaves both the status field
        // and the register button with their configured visibility.
        if (userId != null && userId.longValue() != -1 && supplier == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("你不是供应商，请登录供应商账号。", "TenAnnouncementPreviewEditPlugin_13", "scm-ten-formplugin"));
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        if (customParams.get("noticeId") != null) {
            bidprojectid = customParams.get("noticeId");
            // On the noticeId path, a visitor without a supplier record sees neither the status
            // field nor the register button.
            if (supplier == null) {
                this.getView().setVisible(Boolean.FALSE, "enrollstatus", REGISTER);
                return;
            }
        }

        // Outside "resp", the supplier is looked up again by the project and its organization. If
        // that lookup returns null, the supplier is treated as not enrolled below.
        if (!"resp".equals(this.getAppId())) {
            DynamicObject bidProject = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(Long.parseLong(bidprojectid.toString())), "bid_project");
            Object orgPk = bidProject.getDynamicObject("org").getPkValue();
            // 根据招标项目及其组织获取当前供应商
            supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(), orgPk);
        }

        // Holds the string ids of every enrolled supplier across all sections of the project's
        // supplier invitation; the current supplier counts as enrolled only if its id appears
        // there.
        List<String> list = new ArrayList<String>();
        // 根据招标项目id获取单据报名单据
        DynamicObject supplierinvitation = this.getSupplierInvitation(bidprojectid.toString());
        // A project with no invitation record shows neither the status nor the register button.
        if (supplierinvitation == null) {
            // 不显示状态
            this.getView().setVisible(Boolean.FALSE, "enrollstatus");
            this.getView().setVisible(Boolean.FALSE, REGISTER);
        } else {
            DynamicObjectCollection bidenrollsection = supplierinvitation
                    .getDynamicObjectCollection("bidenrollsection");
            for (DynamicObject temp : bidenrollsection) {
                DynamicObjectCollection supplierenrollentry = temp
                        .getDynamicObjectCollection("supplierenrollentry");
                for (DynamicObject tempEntry : supplierenrollentry) {
                    Object enrollsupplier = tempEntry.get("enrollsupplier_id");
                    list.add(enrollsupplier.toString());
                }
            }
            Lang lang = RequestContext.get().getLang();
            // A null supplier, which outside "resp" can come from the org-based lookup, is treated
            // as not enrolled and falls through to the deadline check.
            if (supplier != null && list.contains(supplier.getPkValue().toString())) {
                // 显示已报名
                this.getView().setVisible(Boolean.FALSE, REGISTER);
                this.getView().setVisible(Boolean.TRUE, "enrollstatus");
                if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    // 已报名
                    this.getModel().setValue("enrollstatus", "ENROLLED");
                } else {
                    // 已报名
                    this.getModel().setValue("enrollstatus", "SIGNEDUP");
                }
            } else {
                // 显示报名
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 格式化时间
                Date date;
                try {
                    // Unlike beforeBindData, the dash pattern is used here, and parsing stops
                    // after the seconds so a trailing fraction is ignored; a parse failure leaves
                    // the register button's visibility unchanged.
                    date = format.parse(endTime);
                    Date date1 = new Date();
                    int compareTo = date1.compareTo(date);
                    if (compareTo > 0) {
                        // 本次报名已截至
                        this.getView().setVisible(Boolean.FALSE, REGISTER);
                    } else {
                        this.getView().setVisible(Boolean.TRUE, REGISTER);
                    }
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                // Whatever the deadline gives, a supplier who has not enrolled never sees the
                // status field.
                this.getView().setVisible(Boolean.FALSE, "enrollstatus");
            }
        }
        // 公告单据状态为 C 时隐藏报名按钮
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("announcement", this.getClass()), "status",
                new QFilter[] {new QFilter("bidproject", "=", bidprojectid.toString())});
        // This final check runs after the enrollment decision, so an announcement with status "C"
        // hides the register button even within the deadline.
        if (announcement != null) {
            if (announcement.get("status").equals("C")) {
                this.getView().setVisible(Boolean.FALSE, REGISTER);
            }
        }

    }

    /**
     * The id must be numeric text or Long.parseLong throws; only the section and enrolled-supplier
     * fields are loaded, and null comes back when the project has no invitation.
     */
    private DynamicObject getSupplierInvitation(String bidprojectid) {
        QFilter filter = new QFilter("bidproject", "=", Long.parseLong(bidprojectid));
        DynamicObject supplierinvitation = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()),
                "bidenrollsection,supplierenrollentry.enrollsupplier", new QFilter[] {filter});
        return supplierinvitation;
    }

    /**
     * 从类路径获取 appId
     *
     * @return 包名的第三段
     */
    private String getAppId() {
        return this.getClass().getPackage().getName().split("\\.")[2];
    }
}
