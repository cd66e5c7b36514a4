package kd.scm.ten.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.BidRevokeUtil;

public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener, AttachmentDownloadListener {
    /** 用于存储点击的标签名 */
    private String CACHE_CLICKITEMKEY = "cache_clickitemkey";

    /**
     * Returns "rebm" only when the form was opened under the "resp" service app id. Otherwise it
     * returns "bid".
     */
    public String getBidAppId() { // 根据服务Id，获取服务标识（resp:rebm，其他:bid）
        String bidAppId = "bid";
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if ("resp".equals(formShowParameter.getServiceAppId())) {
            bidAppId = "rebm";
        }
        return bidAppId;
    }

    /**
     * 取消操作并提示
     */
    public void setCancelAndShowTip(String showTip, BeforeDoOperationEventArgs args) {
        getView().showTipNotification(showTip);
        args.setCancel(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("pay".equals(operateKey)) { // 弹出缴费界面
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Which pay form opens depends on how "pay_list" resolves for this class, so
            // subclasses can switch to "resp_pay".
            if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
                showParameter.setFormId("resp_pay");
            } else {
                showParameter.setFormId("ten_pay");
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true); // 获取表头对象
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject"); // 获取项目基础资料
            // The pay form receives the project id, so the bill must have a project before "pay"
            // succeeds.
            showParameter.setCustomParam("bidProjectID", bidProject.getLong("id")); // 向账单页面传递项目id
            CloseCallBack callBack = new CloseCallBack(this, "bid_pay_file"); // 关闭后回到当前表单处理
            showParameter.setCloseCallBack(callBack);
            // 显示缴费账单表单
            getView().showForm(showParameter);
        } else if ("viewhistory".equals(operateKey)) { // 投标历史
            // Both the project and the supplier must be set on the bill, or reading their keys
            // fails.
            Object bidProjectId = ((DynamicObject) this.getModel().getValue("bidproject")).getPkValue(); // 得到项目标识
            Object supplier = ((DynamicObject) this.getModel().getValue("supplier")).getPkValue();  // 得到供应商标识
            // 判断该记录是否有历史投标业务数据
            if (BidHistoryUtil.haveTenderHistory("ten", bidProjectId, supplier)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // The third package segment is taken from the runtime class, so
                // "kd.scm.ten.formplugin.edit" gives "ten" and a bill form id of "ten_online_bid".
                // A subclass in another package changes this value.
                String appId = this.getClass().getPackage().getName().split("\\.")[2]; // rebm 或 ten
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectId", bidProjectId); // 得到项目标识
                listShowParameter.setCustomParam("viewhistory", "viewhistory"); // 参数：显示历史
                listShowParameter.setCustomParam("myTenderId", dataEntity.getPkValue()); // 当前表头(ten_mytender或rebm_mytender)的 id
                listShowParameter.setCustomParam("supplier", supplier); // 得到供应商标识
                listShowParameter.setMultiSelect(false); // 单选
                listShowParameter.setHasRight(true);
                listShowParameter.setCaption(ResManager.loadKDString("投标历史列表", "MyTenderEditPlugin_57", "scm-ten-formplugin", new Object[0]));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 在标签显示
                listShowParameter.setBillFormId(appId + "_online_bid"); // 投标单（ten_online_bid或rebm_online_bid）
                CloseCallBack callBack = new CloseCallBack(this, "viewhistory"); // 关闭回调
                listShowParameter.setCloseCallBack(callBack);
                getView().showForm(listShowParameter); // 显示投标历史列表
            } else {
                getView().showTipNotification(ResManager.loadKDString("您当前选择的记录未发生历史投标业务。", "MyTenderEditPlugin_44", "scm-ten-formplugin", new Object[0]));
            }
        } else if ("btn_batch_download".equals(operateKey)) { // 若是下载所有的标书文件，刷新并调用“标书文件”控件点击事件
            // The view is refreshed before the synthetic click. The click is dispatched with a
            // button keyed "button_bid_file" so the shared click handler takes the bid-file
            // branch.
            this.getView().updateView(); // 刷新页面控件
            Button button = new Button(); // 创建新的按钮控件，用来返回点击的值
            button.setKey("button_bid_file"); // 标书文件控件Key值
            EventObject e = new EventObject(button);  // 创建新的点击事件，将新控件传递进去
            this.click(e); // 触发标书文件点击处理
        }
    }

    /**
     * 弹框关闭回调
     * @param closedCallBackEvent 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId(); // 获取关闭回调标识
        // The pay form returns data only on completion, so closing it without paying shows no
        // success message.
        if ("bid_pay_file".equals(actionId) && closedCallBackEvent.getReturnData() != null) { // 缴费界面有返回数据时
            this.getView().showSuccessNotification(ResManager.loadKDString("缴费成功。", "MyTenderEditPlugin_45", "scm-ten-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh"); // 刷新
        }

        // 读取缓存的点击控件Key值
        String cache_clickItemKey = this.getPageCache().get(CACHE_CLICKITEMKEY);
        // A clicked item key cached earlier replays the bid-file button click after whichever
        // child form closed.
        if (cache_clickItemKey != null && "button_bid_file".equals(cache_clickItemKey)) {
            ((Button) this.getView().getControl("button_bid_file")).click(); // 点击标书文件按钮控件
        }

        // Every close callback runs this lookup, including the pay and history callbacks. The user
        // id must therefore parse as a long, and the model's supplier must be set whenever any
        // child form closes.
        String userId = RequestContext.get().getUserId(); // 获取当前人员id
        // 人员Id过滤条件
        QFilter userFilter = new QFilter("user", "=", Long.parseLong(userId));
        DynamicObject suppUser = BusinessDataServiceHelper.loadSingle( // 加载供应商人员
                                "bos_bizpartneruser",
                                "user , name , phone",
                                new QFilter[]{userFilter});

        String username = ""; // 联系人姓名
        String phone = "";  // 联系人电话
        // 姓名、电话赋值
        if (suppUser != null) {
            username = suppUser.getDynamicObject("user").getString("name");
            phone = suppUser.getDynamicObject("user").getString("phone");
        }

        DynamicObject tenInfo = this.getModel().getDataEntity();

        tenInfo.getString("bidproject.name");
        String bidprojectId = tenInfo.getString("bidproject.billno");
        DynamicObject supplier = tenInfo.getDynamicObject("supplier");

        Long supplierId =  Long.valueOf(supplier.getPkValue().toString());
        String tenUnit = supplier.getString("name"); // 投标单位值

        // Only the section picker's close opens the confirm form, which reports back under
        // "ten_confirm_bid". Every other action id stops after the lookups above.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ten_choose_section")) { // 选择标段界面的关闭回调
            Object returnData = closedCallBackEvent.getReturnData(); // 选择标段界面返回的数据
            if (returnData == null) { // 返回数据为空时，停止操作
                return;
            }
            String sectionName = returnData.toString(); // 选择的标段名称
            // 确认页面
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TenFormTypeConstants.getFormConstant("confirm_bid", this.getClass()));
            parameter.setCustomParam("linkman", username); // 联系人
            parameter.setCustomParam("tenUnit", tenUnit); // 投标单位
            parameter.setCustomParam("linkPhone", phone); // 联系人电话
            parameter.setCustomParam("bidprojectId", bidprojectId); // 项目编码
            parameter.setCustomParam("sectionName", sectionName); // 标段名称
            parameter.setCustomParam("supplierId", supplierId); // 供应商ID
            OpenStyle openStyle = parameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.EDIT);
            CloseCallBack callBack = new CloseCallBack(this, "ten_confirm_bid"); // 回调标识值 “ten_confirm_bid”
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Revocation runs only when the user answers Yes to the "unsubmitMessage" prompt.
        if ("unsubmitMessage".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject myTender = getModel().getDataEntity(true); // 获取当前投标单对象
            // Only the id is read here. Bills whose status is INVALIDXX are left out, so a tender
            // already voided is not matched again.
            DynamicObject onlineBidTemp = BusinessDataServiceHelper.loadSingle(
                    TenFormTypeConstants.getFormConstant("online_bid", this.getClass()),
                    "id",
                    new QFilter[]{new QFilter("mytender", "=", myTender.getPkValue()),
                            // 排除无效状态的在线投标单
                            new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())}); // 得到投标单对象

            // With no matching online bid, the confirmation ends silently: no message, no refresh,
            // and the button stays enabled.
            if (onlineBidTemp != null) {
                // The revoke step gets the full data package loaded by primary key, not the
                // id-only row found above.
                DynamicObject onlineBidEntity = BusinessDataServiceHelper.loadSingle(
                        onlineBidTemp.getPkValue(), TenFormTypeConstants.getFormConstant("online_bid", this.getClass())); // 获取投标单对象数据包
                BidRevokeUtil.revokeBid(onlineBidEntity); // 投标撤销
                this.getView().showSuccessNotification(ResManager.loadKDString("撤标成功。", "MyTenderEditPlugin_46", "scm-ten-formplugin", new Object[0])); // 撤标成功
                this.getView().invokeOperation("refresh"); // 刷新页面
                this.getView().setEnable(Boolean.FALSE, new String[]{"button_tender_info"});
            }
        }
    }

    /**
     * 发送消息
     */
    public void sendMessage(DynamicObject bidproject, DynamicObject supplier, DynamicObject bidopen, Object id) {
        Object openId = bidopen.get("id");
        bidproject.getString("name");

        HashMap<String, Object> msgParam = new HashMap<String, Object>();
        msgParam.put("pkId", openId);
        msgParam.put("id", id);
        msgParam.put("title", null);
        msgParam.put("content", null);

        // An app id of "ten" selects the bid open form and the mytender withdraw template. Any
        // other value selects the rebm/resp set.
        if ("ten".equals(this.getAppId())) {
            msgParam.put("appId", "bid");
            msgParam.put("formId", "bid_bidopen");
            msgParam.put("msgentity", "ten_mytender");
            msgParam.put("tplScene", "ten_mytender_withdraw");
        }
        else {
            msgParam.put("appId", "rebm");
            msgParam.put("formId", "rebm_bidopen");
            msgParam.put("msgentity", "resp_mytender");
            msgParam.put("tplScene", "resp_mytender_withdraw");
        }


        // These name the message keys used to build the message link: the bid open form and the
        // bid open id in "pkId".
        msgParam.put("urlParams", Arrays.asList("formId", "pkId")); // 链接参数
        msgParam.put("operation", "unsubmit");
        List<Long> receiveUserIds = new ArrayList<>();

        HashSet<DynamicObject> memberSet = new HashSet<>(); // 消息接收人

        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),
                                        FormTypeConstants.getFormConstant("project", this.getClass())); // 获取项目数据包
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity"); // 获取项目成员分录
        for (DynamicObject member : memberColl) { // 循环遍历成员分录
            // Business codes are compared exactly after splitting on commas, so "06, 11" matches
            // "06" but not " 11".
            String[] values = member.getString("respbusiness").split(","); // 获取成员负责业务
            if (values != null && values.length > 0) { // 负责业务为06、11、12的成员
                for (int i = 0; i < values.length; i++) {
                    if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])) {
                        memberSet.add(member.getDynamicObject("user"));
                    }
                }
            }
            // Directors are notified whatever their business codes are.
            if (member.getBoolean("isdirector")) { // 负责人
                memberSet.add(member.getDynamicObject("user"));
            }
        }
        // With no qualifying members, an empty receiver list is still passed to the send call.
        if (!memberSet.isEmpty()) {
            for (DynamicObject set : memberSet) {
                receiveUserIds.add(set.getLong("id"));
            }
        }

        // 发送消息
        String notifyType;
        // The channel lookup keys on "bid" rather than "ten", so it is chosen separately from the
        // template scene above.
        if ("bid".equals(this.getAppId())) {
            notifyType = MessageChannelUtil.getNotifyType("ten_bidding_withdraw", "ten_bidding");
        }
        else {
            notifyType = MessageChannelUtil.getNotifyType("resp_bidding_withdraw", "resp_online_bid");
        }
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
    }
}
