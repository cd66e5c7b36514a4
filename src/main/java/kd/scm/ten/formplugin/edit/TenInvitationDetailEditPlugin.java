/*
 * Lets a supplier user view one tender invitation and accept or refuse it. getInvitation resolves
 * the invitation on each form event that needs it: beforeBindData, afterBindData,
 * beforeDoOperation and confirmCallBack. It uses either an invitation entry id or a header pkId
 * with supplierId and formId, filtered to the suppliers linked to the current user, and it
 * refreshes the shared fields invitationEntryId and currentSupplierId. beforeBindData fills the
 * labels, the rich content with attachments and the deadline countdowns, and afterBindData then
 * decides which buttons, status label and countdown panel are visible. beforeDoOperation checks
 * permissions and either opens a modal confirm form (accept, finished in closedCallBack) or a
 * confirmation box (refuse, finished in confirmCallBack, which also notifies the project team).
 */
package kd.scm.ten.formplugin.edit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.MsgUtils;
import kd.scm.ten.business.basedata.ITenInvitationService;
import kd.scm.ten.business.basedata.serviceImpl.TenInvitationServiceImpl;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.AttachmentUtil;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * 投标人对招标邀请函进行查看、响应
 */
public class TenInvitationDetailEditPlugin extends TenBaseFormPlugin implements CountDownListener {
    /**
     * ACCEPT and REFUSE are both operation keys checked in beforeDoOperation and control keys
     * hidden or shown on the view; REFUSE is also the callback id of the refuse confirmation box.
     */
    private static final String ACCEPT = "accept";
    private static final String REFUSE = "refuse";
    /**
     * Prefix joined with a supplier id to name that supplier's own attachment panel, e.g. supplier
     * 1001 gives "atta1001".
     */
    private static final String ATTACHE_TAG = "atta";
    private static final String CUSTOMCONTROLAP= "customcontrolap";
    private static final String LABEL_INVITATIONSTATUS = "invitationstatus";

    /**
     * Performs the rejection in confirmCallBack; its boolean result decides between updating the
     * status and the "already handled" tip.
     */
    private ITenInvitationService invitationService = new TenInvitationServiceImpl();

    /**
     * Both fields are rewritten by every getInvitation call, so their values are only current
     * right after that call in the same event.
     */
    private Object invitationEntryId = null;
    private String currentSupplierId = "";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * Returns a single flat query row carrying header fields plus the supplierentry.* and
     * bidproject.* fields of a matching supplier entry, or null after showing a tip. As a side
     * effect it stores the entry id in the model and resets currentSupplierId.
     */
    private DynamicObject getInvitation() {
        DynamicObject invitation = null;

        // 1. 获取参数。
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        // The entry id is also copied into the model field so it is held with the form data.
        invitationEntryId =  parameter.getCustomParam("invitationEntryId");
        this.getModel().setValue("invitationentryid", invitationEntryId);
        // 2. 获取邀请函
        if (invitationEntryId == null) {
            // Without an entry id the form was opened with the invitation header id, a supplier id
            // and a form id instead.
            Object pkIdStr = parameter.getCustomParam("pkId");
            Long pkId = Long.parseLong(pkIdStr.toString());
            // This supplier id is only a first value; the supplier-entry scan further down can
            // replace it.
            currentSupplierId = (String)parameter.getCustomParam("supplierId");
            String formId = (String)parameter.getCustomParam("formId");
            if (pkId == null || currentSupplierId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("参数不正确，请刷新后重试。", "TenInvitationDetailEditPlugin_0", "scm-ten-formplugin", new Object[0]));
                return null;
            }
            // 非资源招标
            if("ten_invitation_detail".equals(formId)){
                // 获取供应商标识（适用于多个供应商的情况，取第一个供应商）
                List<Object> ids = SupplierUtil.getSupplierPkArray();
                QFilter[] invitationFilter = {
                        new QFilter("id", "=", pkId),
                        new QFilter("supplierentry.supplier", "in", ids)
                };
                // Filtering on supplierentry.supplier makes the returned row come from a supplier
                // entry that belongs to one of the user's suppliers.
                invitation = QueryServiceHelper.queryOne("bid_invitation",
                        "id,name,enable,publishdate,supplierentry.supplier,supplierentry.invitationstatus,deadlinedate,bidproject,supplierentry.content,supplierentry.id,bidproject.invitationdeadline",
                        invitationFilter);
            }
            else {
                // 获取供应商标识（适用于多个供应商的情况，取第一个供应商）
                List<Object> ids = SupplierUtil.getRESMSupplierByUserPkArray();
                QFilter[] invitationFilter = null;
                // A single supplier uses "=", several use "in"; both filters select the same rows.
                if (ids.size() == 1) {
                    invitationFilter = new QFilter[] {new QFilter("id", "=", pkId), new QFilter("supplierentry.supplier", "=", ids.get(0))};
                } else {
                    invitationFilter = new QFilter[] {new QFilter("id", "=", pkId), new QFilter("supplierentry.supplier", "in", ids)};
                }
                invitation = QueryServiceHelper.queryOne("rebm_invitation",
                        "id,name,enable,publishdate,supplierentry.supplier,supplierentry.invitationstatus,deadlinedate,bidproject,supplierentry.content,supplierentry.id,bidproject.invitationdeadline",
                        invitationFilter);
            }
        } else {
            //子实体id过滤对应的供应商数据
            List<Object> entrySupplierIds;
            // In the entry-id path the app id, not a form id, picks the supplier source, and the
            // entity name comes from FormTypeConstants for this class.
            if ("ten".equals(this.getAppId())) {
                entrySupplierIds = SupplierUtil.getSupplierPkArray();
            } else {
                entrySupplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
            }
            QFilter[] supplierFilter = new QFilter[] {new QFilter("supplierentry.id", "=", invitationEntryId),
                    new QFilter("supplierentry.supplier", "in", entrySupplierIds)};
            // Matching on supplierentry.id plus the user's suppliers means an entry id belonging
            // to another supplier yields no row.
            invitation = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("invitation", this.getClass()),
                    "id,name,enable,publishdate,supplierentry.supplier,supplierentry.invitationstatus,deadlinedate,bidproject,supplierentry.content,supplierentry.id,bidproject.invitationdeadline",
                    supplierFilter);
        }
        // No row means the invitation was withdrawn or none of its entries belongs to the user's
        // suppliers.
        if (invitation==null) {
            this.getView().showTipNotification(ResManager.loadKDString("你访问的消息数据已撤回或者已失效。", "TenInvitationDetailEditPlugin_11", "scm-ten-formplugin", new Object[0]));
            return null;
        }
        // 获取当前供应商
        DynamicObject tempInva = BusinessDataServiceHelper.loadSingle(invitation.get("id"), FormTypeConstants.getFormConstant("invitation", this.getClass()));
        DynamicObjectCollection supplierCollection = tempInva.getDynamicObjectCollection("supplierentry");
        List<Object> supplierIds = new ArrayList<>();
        if("ten".equals(this.getAppId())){
            supplierIds = SupplierUtil.getSupplierPkArray();
        }else {
            supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
        }
        // The first entry whose supplier is among the user's suppliers sets currentSupplierId; if
        // none matches, the value set earlier is kept.
        for (DynamicObject row : supplierCollection) {
            final DynamicObject tempSupplier = row.getDynamicObject("supplier");
            final Object pkValue = tempSupplier.getPkValue();
            if (supplierIds.contains(pkValue)) {
                currentSupplierId = pkValue.toString();
                break;
            }
        }
        return invitation;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取要显示的邀请函
        DynamicObject invitation = getInvitation();
        if (invitation != null) {
            this.getIsSamePerson(invitation);
            // 判断按钮是否影藏
            String invitationStatus = (String) invitation.get("supplierentry.invitationstatus");
            Object enable = invitation.get("enable");

            // 未确认，并且未截标 并且 不是 被截标项目就显示确认和拒绝按钮
            if ("UNCONFIRM".equals(invitationStatus) && !this.isEnd(invitation) && !"2".equals(enable)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{ACCEPT, REFUSE});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{ACCEPT, REFUSE});
            }

            // 已确认或已拒绝时才显示响应状态
            if (!"UNCONFIRM".equals(invitationStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{LABEL_INVITATIONSTATUS});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{LABEL_INVITATIONSTATUS});
            }

            // 未确认且不是被截标项目时显示倒计时
            if ("UNCONFIRM".equals(invitationStatus) && !"2".equals(enable)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{CUSTOMCONTROLAP});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{CUSTOMCONTROLAP});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final CountDown cd = this.getControl("countdownap");
        cd.addCountDownListener(this);
        if("ten".equals(this.getAppId())){
            final CountDown uscd = this.getControl("countdownapus");
            uscd.addCountDownListener(this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Lang lang = RequestContext.get().getLang();
        if (closedCallBackEvent.getReturnData() != null) {
            this.getView().setVisible(Boolean.TRUE, new String[]{LABEL_INVITATIONSTATUS});
            // Languages other than simplified and traditional Chinese use a separate status value,
            // INVIATIONACCEPTED, instead of ACCEPTED.
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                this.getModel().setValue(LABEL_INVITATIONSTATUS, "INVIATIONACCEPTED");
            } else {
                this.getModel().setValue(LABEL_INVITATIONSTATUS, "ACCEPTED");
            }
            this.getView().setVisible(Boolean.FALSE, new String[] {ACCEPT, REFUSE});
            this.getView().setVisible(Boolean.FALSE, new String[] {CUSTOMCONTROLAP});
            this.getView().showSuccessNotification(ResManager.loadKDString("邀请函确认成功。", "TenInvitationDetailEditPlugin_2", "scm-ten-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // 获取邀请函
        DynamicObject invitation = getInvitation();
        if (invitation == null) {
            return ;
        }
        String id = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(id, REFUSE)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The deadline is checked again here because the box may have stayed open until
                // after the deadline had passed.
                if (isEnd(invitation)) {
                    Date deadlineDateString = (Date) invitation.get("bidproject.invitationdeadline");
                    // The deadline is shown as yyyy-MM-dd HH:mm:ss inside the localized message.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formattedDeadline = dateFormat.format(deadlineDateString.getTime());
                    this.getView()
                            .showTipNotification(
                                    String.format(
                                            ResManager.loadKDString("本次招标邀请确认时间%s已截止。",
                                                    "TenInvitationDetailEditPlugin_3", "scm-ten-formplugin", new Object[0]),
                                            formattedDeadline));
                    return;
                }

                // currentSupplierId was just refreshed by getInvitation at the top of this method;
                // a false result means the entry was already handled.
                boolean isSuccess = invitationService.rejectInvitation(invitation, currentSupplierId);
                Lang lang = RequestContext.get().getLang();
                if (isSuccess) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{LABEL_INVITATIONSTATUS});
                    // Same language rule as in closedCallBack: non-Chinese languages store
                    // INVIATIONREJECTED instead of REJECTED.
                    if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                        this.getModel().setValue(LABEL_INVITATIONSTATUS, "INVIATIONREJECTED");
                    } else {
                        this.getModel().setValue(LABEL_INVITATIONSTATUS, "REJECTED");
                    }
                    this.getView().setVisible(Boolean.FALSE, new String[] {ACCEPT, REFUSE});
                    this.getView().setVisible(Boolean.FALSE, new String[] {CUSTOMCONTROLAP});
                    //发送拒绝消息
                    DynamicObject currentSupplier = SupplierUtil.getSupplier();
                    sendRejectMessage(currentSupplier,invitation);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该邀请函已经处理，请刷新列表后重新操作。", "TenInvitationDetailEditPlugin_4", "scm-ten-formplugin", new Object[0]));
                }
            }
        }
    }
    /**
     * 发送拒绝消息
     * @param currentSupplier
     * @param invitation
     */
    private void sendRejectMessage(DynamicObject currentSupplier,DynamicObject invitation){
        // 发送消息，工作台
        HashMap<String, Object> msgParam = new HashMap<String, Object>();
        // 需要跳转到邀请函详情列表页面
        DynamicObject bidproject;
        DynamicObject[] dynamicObject;
        // The "ten" app writes to the bid entities with app "bid"; any other app uses the rebm
        // entities with app "rebm".
        if("ten".equals(this.getAppId())) {
            msgParam.put("formId", "bid_supplierinvitation");
            DynamicObject invitationdata = BusinessDataServiceHelper.loadSingle(invitation.get("id"), "bid_invitation");
            bidproject = BusinessDataServiceHelper.loadSingle(invitationdata.getDynamicObject("bidproject").getPkValue(), "bid_project");
            // Supplier invitation records of the project are sorted newest first, and the first
            // one becomes the link target (pkId) of the message.
            dynamicObject = BusinessDataServiceHelper.load("bid_supplierinvitation", "id", new QFilter[]{new QFilter("bidproject.id", "=", bidproject.getPkValue())}, "createtime desc");
            msgParam.put("appId", "bid");
        } else {
            msgParam.put("formId", "rebm_supplierinvitation");
            msgParam.put("appId", "rebm");
            DynamicObject invitationdata = BusinessDataServiceHelper.loadSingle(invitation.get("id"), "rebm_invitation");
            bidproject = BusinessDataServiceHelper.loadSingle(invitationdata.getDynamicObject("bidproject").getPkValue(), "rebm_project");
            dynamicObject = BusinessDataServiceHelper.load("rebm_supplierinvitation", "id", new QFilter[]{new QFilter("bidproject.id", "=", bidproject.getPkValue())}, "createtime desc");
            msgParam.put("appId", "rebm");
        }
        // The message id is the record created by MsgUtils.saveBidMsgSend for this project and
        // supplier name.
        msgParam.put("id", MsgUtils.saveBidMsgSend(bidproject.getPkValue(),currentSupplier.getString("name")));
        msgParam.put("pkId", dynamicObject[0].get("id"));
        msgParam.put("supplierId", currentSupplier.getPkValue());
        msgParam.put("title", null);
        msgParam.put("operation","btn_tender");
        // Lists which msgParam keys are passed as URL parameters when the message link is opened.
        msgParam.put("urlParams", Arrays.asList("formId", "pkId", "supplierId"));
        DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");// 项目团队
        Set<DynamicObject> memberSet = new HashSet<>();
        List<Long> receiveUserIds = new ArrayList<>();
        // Recipients are team members whose respbusiness list contains "02" or who are marked
        // director; e.g. "01,02" splits into ["01","02"] and the "02" adds that member's user.
        for(DynamicObject member:memberColl){
            // 采购负责人
            String[] values = member.getString("respbusiness").split(",");
            if (values != null && values.length > 0) {
                for(int m=0;m<values.length;m++){
                    if("02".equals(values[m])){
                        memberSet.add(member.getDynamicObject("user"));
                    }
                }
            }
            // 该项目的项目总监
            if (member.getBoolean("isdirector")){
                memberSet.add(member.getDynamicObject("user"));
            }

        }
        // Users are gathered in a set first and then turned into user ids; an empty team gives an
        // empty recipient list.
        if(!memberSet.isEmpty()){
            for(DynamicObject set:memberSet){
                receiveUserIds.add(set.getLong("id"));
            }
        }
        msgParam.put("content", null);
        msgParam.put("msgentity", "bid_msg_send");
        msgParam.put("tplScene", "supunagreesec");    // 供应商拒绝消息发送
        // The template scene and the notify channel are looked up with the same scene key and
        // message entity, so both refer to the supplier-refusal template.
        String notifyType = MessageChannelUtil.getNotifyType("supunagreesec", "bid_msg_send");
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 获取邀请函
        DynamicObject invitation = getInvitation();

        Lang lang = RequestContext.get().getLang();
        // 获取显示内容
        if (invitation != null) {
            Long bidProjectId = (Long) invitation.get("bidproject");
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                    FormTypeConstants.getFormConstant("project", this.getClass()));
            // The tender org and purchase type names are put into localized templates, e.g. "招标单位:
            // %s" filled with the org name.
            DynamicObject org = (DynamicObject) bidProject.get("org");

            DynamicObject purtype = (DynamicObject) bidProject.get("purtype");
            String strmb = String.format(
                    ResManager.loadKDString("招标单位: %s", "TenInvitationDetailEditPlugin_5",
                            "scm-ten-formplugin", new Object[0]),
                    org.get("name"));
            String strpu = String.format(
                    ResManager.loadKDString("采购类型: %s", "TenInvitationDetailEditPlugin_6",
                            "scm-ten-formplugin", new Object[0]),
                    purtype.get("name"));
            this.getModel().setValue("bidorgname", new LocaleString(strmb));
            this.getModel().setValue("purtype", new LocaleString(strpu));

            // publishdate is shown in yyyy-MM-dd HH:mm:ss format inside its label template.
            String publishDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(invitation.get("publishdate"));
            String strti = String.format(
                    ResManager.loadKDString("发布时间: %s", "TenInvitationDetailEditPlugin_7",
                            "scm-ten-formplugin", new Object[0]),
                    publishDate);
            this.getModel().setValue("publishdate", new LocaleString(strti));
            // 处理响应状态
            String invitationStatus = invitation.getString("supplierentry.invitationstatus");
            // In non-Chinese languages only ACCEPTED and REJECTED are mapped to their INVIATION
            // values and UNCONFIRM leaves the field untouched; Chinese languages store the raw
            // status.
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                if ("ACCEPTED".equals(invitationStatus)) {
                    this.getModel().setValue(LABEL_INVITATIONSTATUS, "INVIATIONACCEPTED");
                } else if ("REJECTED".equals(invitationStatus)) {
                    this.getModel().setValue(LABEL_INVITATIONSTATUS, "INVIATIONREJECTED");
                }
            } else {
                this.getModel().setValue(LABEL_INVITATIONSTATUS, invitationStatus);
            }

            this.getModel().setValue("name", invitation.get("name"));

            // Public attachments come from the shared panel "attachmentpanelap" and are later
            // merged with the supplier's own attachments.
            List<Map<String, Object>> publicAttachs = AttachmentUtil.listAttach(
                    FormTypeConstants.getFormConstant("invitation", this.getClass()),
                    invitation.get("id"), "attachmentpanelap");
            String content = (String) invitation.get("supplierentry.content");
            Html html = (Html) this.getView().getControl("content");
            // currentSupplierId, set by getInvitation above, selects the supplier-specific
            // attachment panel.
            html.setConent(setRichTextEditorapStr(content, (Long) invitation.get("id"), currentSupplierId, publicAttachs));

            // 判断项目截止时间倒计时
            String invitationdeadline = invitation.getString("bidproject.invitationdeadline");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String tempDate = null;
            // The deadline text is reduced to yyyy/MM/dd HH:mm:ss: any part from the first '.' is
            // cut off and '-' becomes '/', so yyyy-MM-dd HH:mm:ss.S turns into the pattern of sdf.
            if (invitationdeadline.indexOf('.') != -1) {
                tempDate = invitationdeadline.substring(0, invitationdeadline.indexOf('.'))
                        .replace('-', '/');
            } else {
                tempDate = invitationdeadline.replace('-', '/');
            }
            Date date;
            try {
                date = sdf.parse(tempDate);
                Date nowDate = new Date();
                Long now = nowDate.getTime();
                Long target = date.getTime();
                // Remaining time in whole seconds, e.g. a target 90,500 ms ahead gives 90; a
                // deadline already passed gives a negative value, which is replaced by 0 below.
                Long timeDiff = (target - now) / 1000;
                final CountDown cd = this.<CountDown>getControl("countdownap");
                // Both countdowns are set and started; the language check at the end of the method
                // makes only one of them visible.
                final CountDown uscd = this.<CountDown>getControl("countdownapus");
                if (timeDiff >= 0) {
                    uscd.setDuration(java.lang.Integer.parseInt(timeDiff + ""));
                } else {
                    uscd.setDuration(0);
                }
                // 将倒计时开始
                uscd.start();
                if (timeDiff >= 0) {
                    cd.setDuration(java.lang.Integer.parseInt(timeDiff + ""));
                } else {
                    cd.setDuration(0);
                }
                // 将倒计时开始
                cd.start();
            } catch (ParseException e1) {
                e1.printStackTrace();
            }


        }
        // Countdown visibility depends only on the language and is set even when no invitation was
        // found.
        if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"countdownap"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"countdownapus"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"countdownap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"countdownapus"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 获取邀请函
        DynamicObject invitation = getInvitation();
        if (invitation == null) {
            this.getView().showTipNotification(ResManager.loadKDString("你访问的消息数据已撤回或者已失效。", "TenInvitationDetailEditPlugin_11", "scm-ten-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        Long bidProjectId = (Long) invitation.get("bidproject");
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                FormTypeConstants.getFormConstant("project", this.getClass()));
        // The project's org id is the scope of the permission checks below.
        long orgId = (Long)bidProject.getDynamicObject("org").getPkValue();

        String appId = this.getView().getFormShowParameter().getServiceAppId();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, ACCEPT)) {
            if (StringUtils.equals("ten", appId)) {
                // Only the "ten" app checks permission codes (QXX0186 to accept, QXX0187 to
                // refuse); other apps go straight on.
                boolean hasPermission = PermissionUtils.checkPermission("QXX0186", orgId, appId, "ten_invitation_detail");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。",
                            "TenInvitationDetailEditPlugin_8", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return ;
                }
            }
            // Accepting opens the confirm form as a modal editor with the invitation row and the
            // same-person flag; the result arrives in closedCallBack.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(TenFormTypeConstants.getFormConstant("invitation_confirm", this.getClass()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("invitationMap", invitation);
            showParameter.setCustomParam("isSamePer", this.getIsSamePerson(invitation));
            CloseCallBack closeCallBack = new CloseCallBack(this, "ten_invitation_confirm");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(operateKey, REFUSE)) {
            if (StringUtils.equals("ten", appId)) {
                boolean hasPermission = PermissionUtils.checkPermission("QXX0187", orgId, appId, "ten_invitation_detail");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。",
                            "TenInvitationDetailEditPlugin_8", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return ;
                }
            }
            // Refusing shows an OK/Cancel box whose answer is handled in confirmCallBack with
            // callback id REFUSE.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REFUSE, this);
            this.getView().showConfirm(ResManager.loadKDString("是否确定拒绝本次招标邀请？", "TenInvitationDetailEditPlugin_9", "scm-ten-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * True only when the current time is strictly after the project's invitation deadline; at
     * exactly the deadline it returns false.
     */
    private boolean isEnd(DynamicObject invitation) {
        int compareTo = 0;
        Date deadlineDateString = (Date) invitation.get("bidproject.invitationdeadline");
        Date now = new Date();
        compareTo = now.compareTo(deadlineDateString);
        if (compareTo > 0) {
            return true;
        }
        return false;
    }

    /**
     * The supplier's own attachments (panel "atta" plus pkValue) come first in the list, then the
     * public ones, and AttachmentUtil.getRichContent merges them into the content under a
     * localized "附件" label.
     */
    private String setRichTextEditorapStr(String content, final Long invitationId,
                                          Object pkValue, final List<Map<String, Object>> publicAttachs) {
        final List<Map<String, Object>> attachList = new ArrayList<>();
        final List<Map<String, Object>> attachs = AttachmentUtil.listAttach(
                FormTypeConstants.getFormConstant("invitation", this.getClass()),
                invitationId, ATTACHE_TAG + String.valueOf(pkValue));
        if (attachs != null) {
            attachList.addAll(attachs);
        }
        if (publicAttachs != null) {
            attachList.addAll(publicAttachs);
        }
        content = AttachmentUtil.getRichContent(attachList, content, ResManager
                .loadKDString("附件", "TenInvitationDetailEditPlugin_10", "scm-ten-formplugin", new Object[0]));
        return content;
    }

    /**
     * Returns true when a supplier entry of that supplier in any invitation of the same project
     * names the current user as invitationuser. It also returns true when the number of that
     * supplier's entries without an invitationuser equals the number of invitations loaded.
     */
    private boolean getIsSamePerson(DynamicObject invitation) {
        String userId = RequestContext.get().getUserId();
        Boolean isSamePer = Boolean.FALSE;
        if (invitation != null) {
            Object bidProject = invitation.get("bidproject");
            Set<String> supplierPkSet = SupplierUtil.getSupplierPkSet();
            // 获取邀请函（获取供应商标识）
            final DynamicObject tempInva = BusinessDataServiceHelper.loadSingle(invitation.get("id"),
                    FormTypeConstants.getFormConstant("invitation", this.getClass()));
            final DynamicObjectCollection collection = tempInva.getDynamicObjectCollection("supplierentry");
            // Fallback supplier when no entry matches: SupplierUtil.getSupplier, or the RESM
            // supplier in the "resp" app.
            DynamicObject supplier = SupplierUtil.getSupplier();
            if ("resp".equals(this.getAppId())){
                supplier = SupplierUtil.getRESMSupplier();
            }
            // The first entry whose supplier id is in the user's supplier set replaces the
            // fallback.
            for (DynamicObject row : collection) {
                final String pk = row.getDynamicObject("supplier").getPkValue().toString();
                if (supplierPkSet.contains(pk)) {
                    // 获取当前供应商
                    supplier = row.getDynamicObject("supplier");
                    break;
                }
            }

            // Loads every invitation of the same project that contains this supplier, not only the
            // invitation on display.
            QFilter[] supplierEntryFilter = {new QFilter("bidproject", "=", bidProject), new QFilter("supplierentry.supplier", "=", supplier.getPkValue())};
            DynamicObject[] bidInvitations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("invitation", this.getClass()), "id,supplierentry.invitationuser,supplierentry.supplier,supplierentry.invitationstatus", supplierEntryFilter);
            int invitationuserCount = 0;
            for (int i = 0; i < bidInvitations.length; i++) {
                DynamicObjectCollection supplierEntryColl = bidInvitations[i].getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierEntryColl.size(); j++) {
                    DynamicObject supplierEntry = supplierEntryColl.get(j);
                    if (supplierEntry.getDynamicObject("supplier").getPkValue().toString().equals(supplier.getPkValue().toString())) {
                        if (supplierEntry.get("invitationuser") != null) {
                            if (supplierEntry.getDynamicObject("invitationuser").getPkValue().toString().equals(userId)){
                                isSamePer = Boolean.TRUE;
                            }
                        } else {
                            invitationuserCount++;
                        }
                    }
                }
            }
            // e.g. two invitations whose entries for this supplier both lack an invitationuser
            // give a count of 2, which equals 2 and yields true; with no invitations loaded, 0
            // equals 0 and also yields true.
            if (invitationuserCount == bidInvitations.length) {
                isSamePer = Boolean.TRUE;
            }
        }
        return isSamePer;
    }

    /**
     * The service app id of the show parameter decides the branches such as "ten", "resp" and any
     * other app.
     */
    private String getAppId() {
        return this.getView().getFormShowParameter().getServiceAppId();
    }
}
