/*
 * Runs the supplier-side list of the current user's tenders. It limits which tender rows the user
 * sees, adds clarification and negotiation markers to each row, and checks each toolbar operation
 * before the platform runs it. setFilter builds the row filters and stores the chosen org in the
 * page cache; afterBindData reads that cached org to show or hide the revoke button, and the
 * wrapped data provider passes every fetched page through ListTender. beforeDoOperation checks the
 * selected row for each operation key and either cancels with a tip or opens the follow-up form
 * itself. afterDoOperation then runs the bid-document download and the history view, and
 * confirmCallBack performs the revoke once the user confirms, using the tender key cached by the
 * unsubmit checks.
 */
package kd.scm.ten.formplugin.list;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.bidabordrepair.BidAbortiveUtil;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.ten.business.bill.IMyTenderService;
import kd.scm.ten.business.bill.ITenQuestionClarifyService;
import kd.scm.ten.business.bill.serviceImpl.ITenQuestionClarifyServiceImpl;
import kd.scm.ten.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.base.TenBaseListPlugin;
import kd.scm.ten.formplugin.util.BidRevokeUtil;
import kd.scm.ten.formplugin.util.ChargeStagePdUtil;
import kd.scm.ten.formplugin.util.OnlineBidUtil;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 当前用户投标主列表的动态表单插件
 */
public class MyTenderListPlugin extends TenBaseListPlugin {
    /**
     * Page-cache key that the download check in beforeDoOperation sets to "1" whenever it blocks a
     * download. It is protected so subclasses can read it, and no code in this class ever clears
     * or reads it back.
     */
    protected static final String IS_CANNOT_DOWN_FILE = "isCannotDownFile";
    private static final String BTN_BATCH_DOWNLOAD = "btn_batch_download";
    private static final String BTN_TENDER = "btn_tender";
    // 在线提问
    private static final String BTN_ONLINE_ANSWER = "btn_online_answer";
    // 撤标
    private static final String UNSUBMITMESSAGE = "unsubmitMessage";
    /**
     * Page-cache key holding the primary key of the tender row last examined by the unsubmit
     * checks. The confirmation dialog raised there leads to confirmCallBack, which reads this key
     * to decide which online bid to revoke.
     */
    private static final String MYTENDERPKCACHE = "mytenderpkcache";
    // 记录组织信息
    private static final String SelectOrgId = "selectOrgId";
    private static final String BTN_CLARIFY = "btn_clarify";
    private static final String NEGOTIATE = "negotiate";


    /**
     * Service objects created once per plugin instance. myTenderService refreshes supplier bidding
     * statuses each time setFilter runs, and questionClarifyService finds the pending
     * clarification that the clarify operation needs before it opens its form.
     */
    IMyTenderService myTenderService = new MyTenderServiceImpl();
    ITenQuestionClarifyService questionClarifyService = new ITenQuestionClarifyServiceImpl();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the list data provider with one that sends each fetched page through ListTender
        // before display. An empty page is returned as it is, which skips all the per-row lookups.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                return ListTender(rows);
            }
        });
    }

    /**
     * Builds a new collection from the page. For each row it reloads the tender, sets the display
     * fields clearstatus and negotiatestatus, and keeps the row in the original order. A row whose
     * tender cannot be loaded, or has no supplier, is dropped, so a page can come back shorter
     * than the requested limit. Each kept row costs three queries: the tender, the clarification
     * and the negotiations.
     */
    private DynamicObjectCollection ListTender(DynamicObjectCollection rows) {
        Iterator<DynamicObject> tenderItem = rows.iterator();
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // The current time is taken once and used for every row's negotiation deadline. The
        // clarification query below builds a fresh Date for each row instead.
        Date date = new Date();
        while (tenderItem.hasNext()) {
            DynamicObject tender = tenderItem.next();
            // Only the listed tender fields are loaded. The supplier used in the lookups below
            // comes from this load, while bidproject.id and tenderstatus are read from the list
            // row itself, so the list must select those two fields.
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(tender.getPkValue(), TenFormTypeConstants.
                            getFormConstant("mytender", this.getClass()),
                    "bidproject,rounds,listrounds,supplier,entry, entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus");
            if (dataEntity == null || dataEntity.getDynamicObject("supplier") == null) {
                continue;
            }
            Object supplierId = dataEntity.getDynamicObject("supplier").getPkValue();
            Long id = (Long) tender.get("bidproject.id");
            // A clarification counts as pending when a questionclarify record exists with the same
            // project and status UNCLARIFIED, with clarifysupplier starting with the supplier
            // key's text, a deadline later than now, and is_again_bidding equal to "0" or to a
            // single space. For example, supplier key 1001 matches clarifysupplier values that
            // begin with "1001".
            DynamicObject questionClear = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("questionclarify", this.getClass()),
                    "id,billstatus", new QFilter[]{
                            new QFilter("bidproject.id", "=", id),//当前投标对应的项目
                            new QFilter("billstatus", "=", "UNCLARIFIED"),//待澄清
                            new QFilter("clarifysupplier", "like", supplierId + "%"),//当前供应商
                            new QFilter("clarifydeadline", ">", new Date()),//大于当前时间
                            new QFilter("is_again_bidding", "=", "0").or(new QFilter("is_again_bidding", "=", ' ')),//非二次投标
                    });
            // A found clarification marks the row "UNCLARIFIED"; otherwise the field becomes an
            // empty string. The pre-tender check below can still replace either value with null.
            if (questionClear != null) {

                tender.set("clearstatus", "UNCLARIFIED");
            } else {
                tender.set("clearstatus", "");
            }

            //我的投标状态为预投标时，不显示澄清
            String tenderStatus = tender.getString("tenderstatus");
            // The status comes from the list row. A PRETENDERED row always ends with a null
            // clearstatus, even when a pending clarification was found above.
            if (tenderStatus.equals("PRETENDERED")) {
                tender.set("clearstatus", null);
            }

            // Only the newest negotiation, since the query sorts by createtime descending, decides
            // the marker; older negotiations for the same project and supplier are ignored.
            DynamicObject[] onlieBustalk = getOnlieBustalk(id, supplierId);
            if (onlieBustalk != null && onlieBustalk.length > 0) {
                String billstatus = onlieBustalk[0].getString("billstatus");
                // The row is marked UNNEGOTIATE only when the newest negotiation has status "A"
                // and its offerstoptime is still after the captured time. For example, with
                // offerstoptime at 10:00 and the page read at 09:59 the difference is positive and
                // the row is marked; read at exactly 10:00 the difference is 0 and the marker
                // becomes null. Every other case also gives null.
                if (StringUtils.equals(billstatus, "A")) {
                    Date offerstoptime = onlieBustalk[0].getDate("offerstoptime");
                    if (offerstoptime.getTime() - date.getTime() > 0L) {
                        tender.set("negotiatestatus", "UNNEGOTIATE");
                    } else {
                        tender.set("negotiatestatus", null);
                    }
                } else {
                    tender.set("negotiatestatus", null);
                }

            } else {
                tender.set("negotiatestatus", null);
            }
            dynamicObjectCollection.add(tender);
        }
        return dynamicObjectCollection;
    }

    // 按创建时间倒序查询招标项下该供应商的在线谈判单
    public DynamicObject[] getOnlieBustalk(Object bidprojectId, Object supplierId) {

        // Filters on the project reference and the supplier key directly. ListTender and the
        // negotiate branch both call this and read only index 0, and both check the result for
        // null and for length zero before doing so.
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidprojectId);
        QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
        DynamicObject[] onlieBustalk = BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("onlie_bustalk", this.getClass()),
                "id,offerstoptime,bustalktheme,billstatus,submituser", new QFilter[]{bidProjectFilter, supplierFilter}, "createtime desc");
        return onlieBustalk;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


        // An orgId of 0 means no org is known, and in that case the system parameter is never
        // consulted.
        long orgId = 0;
        Boolean isallowrevoke=Boolean.FALSE;
        // Takes the third segment of the runtime class's package name. For
        // kd.scm.ten.formplugin.list this is "ten"; a subclass declared in another package yields
        // that package's segment instead.
        String appid = this.getClass().getPackage().getName().split("\\.")[2];
        // In the "ten" app the org is the list's first selected main org. With none selected orgId
        // stays 0, isallowrevoke stays FALSE and the button is hidden. In other apps the org comes
        // from the value setFilter cached; when nothing is cached the button is shown without any
        // parameter lookup.
        if(StringUtils.equals("ten",appid)){
            orgId = getMainOrgId();
        }else{
            String  selectOrgId = getPageCache().get(SelectOrgId);
            if(selectOrgId!=null){
                orgId=Long.parseLong(selectOrgId);
            }else{
                isallowrevoke=Boolean.TRUE;
            }
        }
        if(orgId!=0){
            // getFromAppId turns the package segment into "bid" or "rebm", and the "revoke" system
            // parameter under that app for this org decides whether the button is visible.
            isallowrevoke = RevokeBidUtil.getSystemParameter(getFromAppId(), orgId, "revoke");
        }
        if (!isallowrevoke) {
            getView().setVisible(false, "btn_unsubmit");
        }else {
            getView().setVisible(true, "btn_unsubmit");
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every branch below is keyed on the operation key. Each either cancels the operation with
        // a tip, opens a follow-up form, or lets the operation go on to afterDoOperation.
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection src = ((IListView) this.getView()).getSelectedRows();
        // With no selected row the method returns without cancelling. Every branch below therefore
        // assumes at least one row, which the repeated src.getPrimaryKeyValues()[0] calls rely on.
        if (src == null || src.size() == 0) {
            return;
        }
        if (StringUtils.equals(operateKey, BTN_BATCH_DOWNLOAD)) {
            // The permission check only runs when the service app id is "ten". It uses the first
            // selected main org, or -1 when the list reports none.
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            if (StringUtils.equals("ten", appId)) {
                long orgId = -1;
                List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
                if (mainOrgIds != null && mainOrgIds.size() != 0) {
                    orgId = mainOrgIds.get(0);
                }
                boolean hasPermission = PermissionUtils.checkPermission("QXX0188", orgId, appId, "ten_mytender");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Downloading works on one tender at a time, so a selection of two or more rows is
            // refused before any data is loaded.
            if (src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("下载标书不允许多选。", "MyTenderListPlugin_1", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。", "MyTenderListPlugin_2", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The tender's project reference is followed and the project reloaded only for
            // chargingstage, which decides below whether margin payments can block the download.
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(src.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderer,bidproject,tenderstatus");
            DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "chargingstage");
            List<Object> supplierIds = new ArrayList<>();
            // The supplier list depends on which payment form applies. When the pay_list constant
            // resolves to "rebm_pay_list", the suppliers come from getRESMSupplierByUserPkArray;
            // otherwise they come from getSupplierPkArray. The tender branch makes the same
            // choice.
            if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
                supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
            } else {
                supplierIds = SupplierUtil.getSupplierPkArray();
            }
            String tenderStatus = myTender.getString("tenderstatus");
            // An abandoned tender (UNTENDERED) stops here with its own tip, before any payment
            // record is read.
            if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("该投标单已做弃标，无法下载标书。", "MyTenderListPlugin_76", "scm-ten-formplugin", new Object[0]));
                return;
            }
            List<DynamicObject> tenderFee = new ArrayList<DynamicObject>();
            List<DynamicObject> margins = new ArrayList<DynamicObject>();
            // Loads the payment records of this project for any of the user's suppliers, with the
            // fields the status checks below need.
            DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list", this.getClass()),
                    "id,status,realsum,type,modifytime,paytime,sectionname",
                    new QFilter[]{
                            new QFilter("bidproject.id", "=", bidProject.getLong("id")),
                            new QFilter("supplier.id", "in", supplierIds)});
            // A margin record (type "1") is dropped when its section name appears in this list; a
            // blank section name is first replaced with the localized label for the first section.
            // Fee records and records of any other type are always kept.
            List<String> sectionNameList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(), supplierIds);
            if (tempBidPayArray != null && tempBidPayArray.length > 0) {
                List<DynamicObject> tempBidPayList = new ArrayList<DynamicObject>();
                for (DynamicObject tempBidPay : tempBidPayArray) {
                    String type = tempBidPay.getString("type");
                    if ("1".equals(type)) {
                        String sectionName = tempBidPay.getString("sectionname");
                        if (StringUtils.isEmpty(sectionName)) {
                            sectionName = ResManager.loadKDString("标段一", "MyTenderListPlugin_10", "scm-ten-formplugin", new Object[0]);
                        }
                        if (!CollectionUtils.isEmpty(sectionNameList) && sectionNameList.contains(sectionName)) {
                            //不投标的标段不校验缴费
                        } else {
                            tempBidPayList.add(tempBidPay);
                        }
                    } else {
                        tempBidPayList.add(tempBidPay);
                    }
                }
                // Splits the kept records: type "0" goes to tenderFee and type "1" to margins.
                // Records of any other type end up in neither list and so can never block the
                // download.
                if (tempBidPayList != null && tempBidPayList.size() > 0) {
                    for (int i = 0; i < tempBidPayList.size(); i++) {
                        String type = tempBidPayList.get(i).getString("type");
                        if ("0".equals(type)) {
                            tenderFee.add(tempBidPayList.get(i));
                        } else if ("1".equals(type)) {
                            margins.add(tempBidPayList.get(i));
                        }
                    }
                }
            }

            // 是否禁止下载
            Boolean blockFlag = Boolean.TRUE;
            // blockFlag starts TRUE. Each case below either clears it or sets a message, and the
            // final check blocks when the flag is still set or the message is not empty.
            String tipText = "";
            // With fees but no margins, only the first fee record decides. Status "0" or "4" asks
            // the user to pay the fee, status "1" asks them to get the purchaser to confirm it,
            // and any other status allows the download. For example, a first fee with status "2"
            // leaves blockFlag FALSE and the message empty, so the download goes ahead.
            if (tenderFee.size() > 0 && margins.size() == 0) {
                // 有投标费，无保证金(使用第一条数据)
                DynamicObject type0 = tenderFee.get(0);
                if (null != type0 && ("0".equals(type0.getString("status"))
                        || "4".equals(type0.getString("status")))) {
                    tipText = ResManager.loadKDString("请先缴纳标书费。", "MyTenderListPlugin_3", "scm-ten-formplugin", new Object[0]);

                } else if (null != type0 && "1".equals(type0.getString("status"))) {
                    tipText = ResManager.loadKDString("采购方未确认标书费，请联系确认。", "MyTenderListPlugin_4", "scm-ten-formplugin", new Object[0]);
                } else {
                    blockFlag = Boolean.FALSE;
                }
            } else if (tenderFee.size() == 0 && margins.size() > 0) {
                // 无投标费，有保证金
                String chargeStatge = bidProject.getString("chargingstage");
                // With margins but no fee the download is allowed by default. Margin statuses are
                // checked only when ChargeStagePdUtil reports that the project's charging stage
                // covers "backbook".
                boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                blockFlag = Boolean.FALSE;
                tipText = "";
                if (chargeFlag) {

                    // 校验各标段保证金的缴费状态
                    for (DynamicObject margin : margins) {
                        // Each margin overwrites blockFlag, but tipText is never reset inside the
                        // loop. Once any margin has set a message, the final check still blocks
                        // even if a later margin cleared blockFlag. For example, margins with
                        // statuses "0" then "2" end with blockFlag FALSE but keep the pay-margin
                        // message, so the download is blocked.
                        if (margin == null) {
                            continue;
                        }
                        if ("0".equals(margin.getString("status")) || "4".equals(margin.getString("status"))) {
                            blockFlag = Boolean.TRUE;
                            tipText = ResManager.loadKDString("请缴纳投标保证金。", "MyTenderListPlugin_5", "scm-ten-formplugin", new Object[0]);
                        } else if ("1".equals(margin.getString("status"))) {
                            tipText = ResManager.loadKDString("采购方未确认投标保证金，请联系确认。", "MyTenderListPlugin_6", "scm-ten-formplugin", new Object[0]);
                            blockFlag = Boolean.TRUE;
                        } else {
                            blockFlag = Boolean.FALSE;
                        }
                    }
                }
            } else if (tenderFee.size() > 0) {
                // 有投标费，有保证金(投标费以第一条数据为准)
                DynamicObject type0 = tenderFee.get(0);
                // With both fees and margins, the first fee record is checked first. Status "0" or
                // "4" sets the pay-fee message and leaves blockFlag TRUE, and the margins are not
                // examined at all.
                if (null != type0 && ("0".equals(type0.getString("status")) || "4".equals(type0.getString("status")))) {
                    tipText = ResManager.loadKDString("请先缴纳标书费。", "MyTenderListPlugin_3", "scm-ten-formplugin", new Object[0]);
                } else if (null != type0 && "1".equals(type0.getString("status"))) {
                    tipText = ResManager.loadKDString("采购方未确认标书费，请联系确认。", "MyTenderListPlugin_4", "scm-ten-formplugin", new Object[0]);
                    // 校验保证金的缴费状态
                    String chargeStatge = bidProject.getString("chargingstage");
                    // A fee with status "1" has already set a non-empty message, so the download
                    // is blocked whatever happens here. The margin loop, which runs only when the
                    // stage covers "backbook", can only swap that text for one of the combined
                    // fee-and-margin messages.
                    boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                    blockFlag = Boolean.FALSE;
                    if (chargeFlag) {
                        for (DynamicObject margin : margins) {
                            if (margin == null) {
                                continue;
                            }
                            if ("0".equals(margin.getString("status")) || "4".equals(margin.getString("status"))) {
                                tipText = ResManager.loadKDString("采购方未确认标书费和未缴纳投标保证金，请联系确认。",
                                        "MyTenderListPlugin_7", "scm-ten-formplugin", new Object[0]);
                                blockFlag = Boolean.TRUE;
                            } else if ("1".equals(margin.getString("status"))) {
                                tipText = ResManager.loadKDString("采购方未确认标书费和投标保证金，请联系确认。",
                                        "MyTenderListPlugin_8", "scm-ten-formplugin", new Object[0]);
                                blockFlag = Boolean.TRUE;
                            } else {
                                blockFlag = Boolean.FALSE;
                            }
                        }
                    }
                } else {
                    // For any other fee status the download starts as allowed. A margin with
                    // status "0" or "4" blocks only when the stage covers "backbook". A margin
                    // with status "1" does the same only when the fee status is exactly "2". Each
                    // matching margin overwrites both values, and margins that match neither case
                    // leave them as they are.
                    tipText = "";
                    blockFlag = Boolean.FALSE;
                    for (DynamicObject margin : margins) {
                        if (null != margin && ("0".equals(margin.getString("status")) || "4".equals(margin.getString("status")))) {
                            String chargeStatge = bidProject.getString("chargingstage");
                            blockFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                            tipText = blockFlag ? ResManager.loadKDString("请缴纳投标保证金。", "MyTenderListPlugin_5", "scm-ten-formplugin", new Object[0]) : "";
                        } else if (null != margin && type0 != null && "2".equals(type0.getString("status")) && "1".equals(margin.getString("status"))) {
                            String chargeStatge = bidProject.getString("chargingstage");
                            blockFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                            tipText = blockFlag ? ResManager.loadKDString("采购方未确认投标保证金，请联系确认。", "MyTenderListPlugin_6", "scm-ten-formplugin", new Object[0]) : "";
                        }
                    }
                }
            } else if (tenderFee.size() == 0 && margins.size() == 0) {
                // With no fee and no margin records there is nothing to pay, so the download is
                // allowed.
                blockFlag = Boolean.FALSE;
            }
            // A blocked download records the page-cache flag, shows the message and cancels the
            // operation. Cancelling here is what stops afterDoOperation from starting the file
            // download.
            if (blockFlag || !StringUtils.isEmpty(tipText)) {
                this.getPageCache().put(IS_CANNOT_DOWN_FILE, "1");
                this.getView().showTipNotification(tipText);
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, BTN_TENDER)) {
            // Unlike the other branches, this one takes the app id from the list's entity type
            // through getAppId. The same value is later passed as the "appId" parameter of the
            // online bid form.
            String appId = getAppId();
            if (StringUtils.equals("ten", appId)) {
                long orgId = -1;
                List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
                if (mainOrgIds != null && mainOrgIds.size() != 0) {
                    orgId = mainOrgIds.get(0);
                }
                boolean hasPermission = PermissionUtils.checkPermission("QXX0190", orgId, appId, "ten_mytender");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Tendering also works on one row only, so two or more selected rows are refused here.
            if (src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("投标不允许多选。", "MyTenderListPlugin_9", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。", "MyTenderListPlugin_2", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Loads the tender with backbidtype and supplier, then reloads the project with the
            // publish flag, open flag and charging stage that the checks below read.
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(src.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderer,backbidtype,bidproject,tenderstatus,supplier");
            DynamicObject bidProject = myTender.getDynamicObject("bidproject");
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidopentype,bidopendeadline,bidpublish,bidopen,chargingstage");
            String chargeStatge = bidProject.getString("chargingstage");
            // Payment is checked only when the project's charging stage covers "backproject". The
            // supplier choice and the section filtering of margin records are the same as in the
            // download branch.
            boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backproject", chargeStatge);
            if (chargeFlag) {
                // 校验缴费状态
                List<Object> supplierIds = new ArrayList<>();
                if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
                    supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
                } else {
                    supplierIds = SupplierUtil.getSupplierPkArray();
                }
                List<String> sectionNameList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(), supplierIds);
                DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list", this.getClass()),
                        "id,status,realsum,type,modifytime,paytime,sectionname",
                        new QFilter[]{
                                new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                                new QFilter("supplier.id", "in", supplierIds)});
                if (tempBidPayArray != null && tempBidPayArray.length > 0) {
                    List<DynamicObject> tempBidPayList = new ArrayList<DynamicObject>();
                    for (DynamicObject tempBidPay : tempBidPayArray) {
                        String type = tempBidPay.getString("type");
                        if ("1".equals(type)) {
                            String sectionName = tempBidPay.getString("sectionname");
                            if (StringUtils.isEmpty(sectionName)) {
                                sectionName = ResManager.loadKDString("标段一", "MyTenderListPlugin_10", "scm-ten-formplugin", new Object[0]);
                            }
                            if (!CollectionUtils.isEmpty(sectionNameList) && sectionNameList.contains(sectionName)) {
                                //不投标的标段不校验缴费
                            } else {
                                tempBidPayList.add(tempBidPay);
                            }
                        } else {
                            tempBidPayList.add(tempBidPay);
                        }
                    }
                    if (tempBidPayList != null && tempBidPayList.size() > 0) {
                        DynamicObject[] bidPayList = new DynamicObject[tempBidPayList.size()];
                        tempBidPayList.toArray(bidPayList);
                        // isCanCharge returns the literal "true" when the payments allow
                        // tendering; any other return value is itself the message shown before the
                        // operation is cancelled.
                        String canCharge = ChargeStagePdUtil.isCanCharge(bidPayList);
                        if (!StringUtils.equals("true", canCharge)) {
                            args.setCancel(true);
                            this.getView().showTipNotification(canCharge);
                            return;
                        }
                    }
                }
            }
            // The deadline is resolved from backbidtype and the project. A null deadline never
            // counts as passed.
            Object tenderStatus = myTender.get("tenderstatus");
            String backBidType = myTender.getString("backbidtype");
            // 获取截标时间
            Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());

            Boolean bidPublishFlag = bidProject.getBoolean("bidpublish");
            Boolean bidOpenFlag = bidProject.getBoolean("bidopen");
            Boolean isDeadline = Boolean.FALSE;
            // The checks run in this order: publish step, open step, deadline, then tender status.
            // The first failing check decides the message shown.
            if (!bidPublishFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("本次招标不含有发标环节，不支持投标。", "MyTenderListPlugin_17", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!bidOpenFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标不含有开标环节，不允许投标。", "MyTenderListPlugin_11", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (backDeadLineDate != null) {
                Date date = new Date();
                // compareTo is greater than 0 only strictly after the deadline, so a request at
                // the exact deadline instant still counts as in time.
                int compareTo = date.compareTo(backDeadLineDate);
                if (compareTo > 0) {
                    isDeadline = Boolean.TRUE;
                }
            }
            BillShowParameter showParameter = new BillShowParameter();
            // Finds this tender's online bid whose status is not XX, J or X. It is loaded before
            // the status dispatch because both the after-tender case and the pre-tender case use
            // it.
            DynamicObject tenOnlineBidData = BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()), "id,billstatus",
                    new QFilter[]{
                            new QFilter("mytender", "=", src.getPrimaryKeyValues()[0]),
                            new QFilter("billstatus", "not in", new String[]{"XX", "J", "X"})
                    });
            if (isDeadline) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String tipText = dateFormat.format(backDeadLineDate.getTime());
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“投标时间%s”已经截止不能进行投标。"
                        , "MyTenderListPlugin_68", "scm-ten-formplugin", new Object[0]), tipText));
                args.setCancel(true);
                return;
            }
            // tenderStatus is an Object compared with string literals through equals. Each listed
            // status either cancels with its own tip or opens the online bid form.
            if (tenderStatus.equals("UNTENDERED")) {
                //已弃标不允许投标
                this.getView().showTipNotification(ResManager.loadKDString("该投标单已做弃标，无法投标。", "MyTenderListPlugin_65", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else if (tenderStatus.equals("FAILURE")) {
                // 该状态不支持投标
                this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持投标。", "MyTenderListPlugin_13", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else if (tenderStatus.equals("TENDERED") ||
                    tenderStatus.equals("DECIDED") ||
                    tenderStatus.equals("SECTIONAL_DECIDED") ||
                    tenderStatus.equals("UNDECIDED") ||
                    tenderStatus.equals("SIGNED") ||
                    tenderStatus.equals("SECTIONAL_SIGNED") ||
                    tenderStatus.equals("UNSIGNED") || tenderStatus.equals("REJECTION")) {
                // “我的投标”状态是“已投标”、“已决策”、“分段已决策”、“未决策”、“已定标”、“分段已定标”、“未定标”或“驳回(废标)”时
                if (tenOnlineBidData != null) {
                    // 存在非作废的投标单
                    showParameter.setPkId(tenOnlineBidData.getPkValue());
                    // For a tender that is already submitted, decided, awarded or rejected, the
                    // existing online bid opens read-only in a main-window tab. The tender,
                    // project and app ids go along as custom parameters.
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setFormId(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("onlineBidId", tenOnlineBidData.getPkValue());
                    showParameter.setCustomParam("myTenderId", src.getPrimaryKeyValues()[0]);
                    showParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
                    showParameter.setCustomParam("appId", appId);
                    this.getView().showForm(showParameter);
                } else {
                    //不存在非作废的投标单
                    this.getView().showTipNotification(ResManager.loadKDString("该招标项已投标，不能再次投标。",
                            "MyTenderListPlugin_66", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else if (tenderStatus.equals("PRETENDERED") && isDeadline == false) {
                // “我的投标”状态是“预投标”且没过截标时间时
                // 开标业务进行中或已完成时，不允许打开投标单
                Boolean checkBidOpen = CommonUtil.checkBidOpenStatus(bidProject, myTender);
                // In the pre-tender case, an open-bid activity that is in progress or finished
                // prevents the online bid form from opening at all.
                if (!checkBidOpen) {
                    //预投标的投标单已无法进行投标操作
                    this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行投标操作。", "MyTenderListPlugin_77", "scm-ten-formplugin", new Object[0]));
                    return;
                }
                Object onlineBidId = null;
                Object billStatus = null;

                // With no active online bid, the newest XX record, if any, is passed to
                // OnlineBidUtil.createOnlineBid. Its return value becomes the id of the form that
                // opens.
                if (tenOnlineBidData == null) {

                    // 如果投标单过滤“暂存”的单据不存在（包括“删除”）
                    DynamicObject[] tenOnlineBidHistoryArray = BusinessDataServiceHelper.load(
                            TenFormTypeConstants.getFormConstant("online_bid", this.getClass()), "id, billstatus",
                            new QFilter[]{
                                    new QFilter("mytender", "=", src.getPrimaryKeyValues()[0]),
                                    new QFilter("billstatus", "=", "XX")},
                            "createtime desc");

                    // 如果投标单不存在“暂存”状态的单据，拷贝“我的投标”数据生成一张“暂存”投标单;由于可能存在多个“暂存”的投标单，则取创建时间最近的一个
                    if (tenOnlineBidHistoryArray != null && tenOnlineBidHistoryArray.length > 0) {
                        DynamicObject tenOnlineBidHistory = tenOnlineBidHistoryArray[0];
                        onlineBidId = OnlineBidUtil.createOnlineBid(appId, tenOnlineBidHistory);
                    }
                } else {
                    // An active online bid already exists, so its key is used directly and no new
                    // record is created.
                    onlineBidId = tenOnlineBidData.getPkValue();
                }

                // 如果“暂存”的投标单存在，弹出“投标”表单，表单状态为“编辑”
                if (onlineBidId != null) {
                    // A known online bid id opens the form in edit mode. A null id, meaning no
                    // active bid and no XX record, or a null return from createOnlineBid, opens
                    // the form in add mode instead.
                    showParameter.setPkId(onlineBidId);
                    showParameter.setStatus(OperationStatus.EDIT);
                }

                // 如果“暂存”的投标单不存在，弹出“投标”表单，表单状态为“新增”
                else {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                }

                // onlineBidId is passed even when it is null, so the online bid form must handle a
                // null value in add mode.
                showParameter.setFormId(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("onlineBidId", onlineBidId);
                showParameter.setCustomParam("myTenderId", src.getPrimaryKeyValues()[0]);
                showParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
                showParameter.setCustomParam("appId", appId);
                this.getView().showForm(showParameter);
            } else if (tenderStatus.equals("APPLIED") || tenderStatus.equals("INVITED") || tenderStatus.equals(MyTenderStatus.ACCEPT_INVITED.getValue())) {
                // 该状态不支持投标
                this.getView().showTipNotification(ResManager.loadKDString("该招标项暂未发标，不支持投标。", "MyTenderListPlugin_14", "scm-ten-formplugin", new Object[0]));
                // Statuses before publication, namely applied, invited and accepted invitation,
                // are refused with the not-yet-published tip.
                args.setCancel(true);
                return;
            } else if (tenderStatus.equals("UNINVITED")) {
                // “我的投标”状态是“未邀请”时
                // 该状态不支持投标
                this.getView().showTipNotification(ResManager.loadKDString("当前状态下不支持投标。", "MyTenderListPlugin_15", "scm-ten-formplugin", new Object[0]));
                // An uninvited tender gets the generic "not supported in the current state" tip.
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, BTN_ONLINE_ANSWER)) {
            // This branch resolves the org before reading the app id. The permission check is
            // still limited to the "ten" service app.
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            if (StringUtils.equals("ten", appId)) {
                boolean hasPermission = PermissionUtils.checkPermission("QXX0189", orgId, appId, "ten_mytender");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if (src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("在线答疑不允许多选。", "MyTenderListPlugin_18", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The whole tender is loaded with no field list, because the answer deadline,
            // answer-step flag and current step are read below through its bidproject reference.
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(src.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender", this.getClass()));
            DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
            Object tenderStatus = myTender.get("tenderstatus");
            Object answerQuestionTime = bidProject.get("answerquestiontime");
            Object bidAnswerQuestion = bidProject.get("bidanswerquestion");
            Object currentStep = bidProject.get("currentstep");
            // Only an explicit false in bidanswerquestion blocks here; a null value passes this
            // check.
            if (bidAnswerQuestion != null && !Boolean.parseBoolean(bidAnswerQuestion.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标项没有答疑环节，不允许进行在线提问。", "MyTenderListPlugin_19",
                        "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The open-bid check runs before any status check, so a finished open-bid step blocks
            // every tender status.
            Boolean checkBidOpen = CommonUtil.checkBidOpenStatus(bidProject, myTender);
            // 开标业务进行中或已完成时不允许操作
            if (!checkBidOpen) {
                this.getView().showTipNotification(ResManager.loadKDString("答疑已完成，不允许操作。", "MyTenderListPlugin_75", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // A null status skips all three checks below. Otherwise the status must be TENDERED or
            // PRETENDERED, the current step text must contain "BidAnswerQuestion" (a null step
            // passes), and the answer deadline must not have passed.
            if (tenderStatus != null) {


                if (!MyTenderStatus.TENDERED.getValue().equals(tenderStatus.toString()) && !MyTenderStatus.PRETENDERED.getValue().equals(tenderStatus.toString())) {
                    //“我的投标”状态不是“已投标”或“预投标”时提示：
                    //当前状态不允许答疑
                    this.getView().showTipNotification(ResManager.loadKDString("当前状态不允许答疑。", "MyTenderListPlugin_74", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                    //判断当前步骤为答疑
                } else if (currentStep != null && !currentStep.toString().contains("BidAnswerQuestion")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前状态不允许答疑。", "MyTenderListPlugin_74", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                } else if (answerQuestionTime != null) {
                    // Any exception, for example answerquestiontime not holding a Date, is printed
                    // and ignored, and the question form still opens.
                    try {
                        Date date = new Date();
                        int compareTo = date.compareTo((Date) answerQuestionTime);
                        if (compareTo > 0) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String tipText = dateFormat.format(((Date) answerQuestionTime).getTime());
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("“答疑时间%s”已截止，不允许进行答疑。", "MyTenderListPlugin_22", "scm-ten-formplugin", new Object[0]), tipText));
                            args.setCancel(true);
                            return;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            BillShowParameter showParameter = new BillShowParameter();
            // A saved draft question for this tender (status SAVE) is reopened for editing;
            // otherwise a new question is started. The tender id is passed under "mytenderId", a
            // key spelled differently from the "myTenderId" the other forms receive.
            QFilter[] filters = new QFilter[]{new QFilter("mytender", "=", src.getPrimaryKeyValues()[0]),
                    new QFilter("billstatus", "=", BillStatusEnum.SAVE.getVal())};
            // 查询暂存状态的在线提问单据
            DynamicObject question = BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("question", this.getClass()), "billstatus", filters);
            if (null != question) {
                // 说明存在暂存状态的在线提问单据
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setPkId(question.getPkValue());
            } else {
                // 说明不存在暂存状态的单据
                showParameter.setStatus(OperationStatus.ADDNEW);
            }
            showParameter.setFormId(TenFormTypeConstants.getFormConstant("question", this.getClass()));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("mytenderId", src.getPrimaryKeyValues()[0]);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(operateKey, "unsubmit")) {
            // The revoke (unsubmit) branch only checks and asks for confirmation; the revoke
            // itself runs in confirmCallBack.
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            if (StringUtils.equals("ten", appId)) {
                boolean hasPermission = PermissionUtils.checkPermission("QXX0293", orgId, appId, "ten_mytender");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // The selection is read again here. It always matches src, since nothing between the
            // two reads changes it.
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            if (rows != null && rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("撤标不允许多选。", "MyTenderListPlugin_73", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Resolves the org the same way afterBindData does, except when the package is not
            // "ten" and no org is cached: then the org of the selected tender is used. A tender
            // without an org leaves orgSelectId at 0, and that 0 is still passed to the parameter
            // lookup.
            long orgSelectId = 0;
            String appid = this.getClass().getPackage().getName().split("\\.")[2];
            if (StringUtils.equals("ten", appid)) {
                orgSelectId = getMainOrgId();
            } else {
                String selectOrgId = this.getPageCache().get(SelectOrgId);
                if (selectOrgId != null) {
                    orgSelectId = Long.parseLong(selectOrgId);
                } else {
                    for (ListSelectedRow selectedRow : rows) {
                        Object myTenderpKValue = selectedRow.getPrimaryKeyValue();
                        // 查询当前单据对应的数据
                        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderpKValue, TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "org");
                        // 获取当前组织
                        DynamicObject org = myTender.getDynamicObject("org");
                        if (org != null) {
                            orgSelectId = org.getLong("id");
                        }
                    }
                }
            }
            // Revoking must be switched on in the "revoke" system parameter of the resolved org;
            // otherwise the operation is cancelled.
            Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(), orgSelectId, "revoke");
            if (!isallowrevoke) {
                this.getView().showTipNotification(ResManager.loadKDString("你选择的记录未启用允许撤标，不允许撤标。", "MyTenderListPlugin_24", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (rows != null && rows.size() > 0) {
                // The current time is taken once and compared against the deadline of each
                // selected row.
                long nowTime = new Date().getTime();
                for (ListSelectedRow row : rows) {
                    Object myTenderpKValue = row.getPrimaryKeyValue();
                    // The key is cached before any check runs. Only a confirmation answered Yes
                    // reads it, and that dialog is raised only after every check below has passed.
                    getPageCache().put(MYTENDERPKCACHE, myTenderpKValue.toString());
                    DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderpKValue, TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderstatus,bidproject,tenderer,supplier,backbidtype");
                    DynamicObject bidproject = (DynamicObject) myTender.get("bidproject");
                    // 判断当前“我的投标”状态
                    if (!StringUtils.equals(MyTenderStatus.TENDERED.getValue(), myTender.getString("tenderstatus"))) {
                        setCancelAndShowTip(ResManager.loadKDString("仅允许对当前状态为已投标的数据进行撤标操作。", "MyTenderListPlugin_26", "scm-ten-formplugin", new Object[0]), args);
                        return;
                    }
                    // 判断是否过了截标时间
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidopentype");
                    String backBidType = myTender.getString("backbidtype");
                    Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, project.getPkValue());
                    if (backDeadLineDate != null) {
                        long dateTime = backDeadLineDate.getTime();
                        // A revoke is refused only when the current time is strictly after the
                        // deadline.
                        if (nowTime > dateTime) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String tipText = dateFormat.format(backDeadLineDate.getTime());
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("已到“截标时间%s”，不允许撤标。"
                                    , "MyTenderListPlugin_78", "scm-ten-formplugin", new Object[0]), tipText));
                            args.setCancel(true);
                            return;
                        }
                    }
                    // 获取开标环节状态，如果正在进行中或者完成状态就不能进行撤标操作
                    Boolean checkBidOpen = CommonUtil.checkBidOpenStatus(project, myTender);
                    if (!checkBidOpen) {
                        this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行撤标操作。", "MyTenderListPlugin_79", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // Looks for the tender's online bid that is not in INVALIDXX status. Without
                    // one the revoke is refused.
                    DynamicObject onlineBid = BusinessDataServiceHelper.loadSingle(
                            TenFormTypeConstants.getFormConstant("online_bid", this.getClass()),
                            "id,bidpublishid,sectionentry,fromrebackflag",
                            new QFilter[]{
                                    new QFilter("mytender", "=", myTenderpKValue),
                                    new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
                    if (onlineBid != null) {
                        // If any section entry of the online bid has fromrebackflag set, the
                        // republication checks below are skipped and the confirmation appears
                        // straight away.
                        boolean fromReBackFlag = false;
                        DynamicObjectCollection sectionEntryCol = onlineBid.getDynamicObjectCollection("sectionentry");
                        for (DynamicObject sectionEntry : sectionEntryCol) {
                            if (sectionEntry.getBoolean("fromrebackflag")) {
                                fromReBackFlag = true;
                                break;
                            }
                        }
                        if (!fromReBackFlag) {
                            Object tenderSupplierID = ((DynamicObject) myTender.get("supplier")).getPkValue();
                            Object bidPublishId = onlineBid.get("bidpublishid");

                            // The publication record is loaded in full from the online bid's
                            // bidpublishid, because its status and section entries are both read
                            // below.
                            DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidPublishId, FormTypeConstants.getFormConstant("bidpublish", this.getClass()));

                            // A publication in INVALID or ADJUSTING status means a new publication
                            // has replaced it, so the revoke is refused.
                            if (BillStatusEnum.INVALID.getVal().equals(bidpublish.get("billstatus"))
                                    || BillStatusEnum.ADJUSTING.getVal().equals(bidpublish.get("billstatus"))) {
                                this.getView().showTipNotification(ResManager.loadKDString("再次发标后，不允许撤标。", "MyTenderListPlugin_80", "scm-ten-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                            // 判断当前招标项下是否处于重新发标状态
                            DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "id",
                                    new QFilter[]{
                                            new QFilter("bidproject", "=", bidproject.getPkValue()),
                                            new QFilter("billstatus", "not in", new String[]{"X"})});
                            // For example, two publication records for the project whose status is
                            // not "X" cancel the revoke.
                            if (bidPublishArray != null && bidPublishArray.length > 1) { // 若存在多个发标单，说明重新发标
                                this.getView().showTipNotification(ResManager.loadKDString("当前招标项将进行重新发标，暂不允许撤标。", "MyTenderListPlugin_81", "scm-ten-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }

                            // isRetender becomes true when the supplier appears in any section's
                            // supplier entries with a strategy other than UNNEEDBID. A supplier
                            // listed on two sections, both UNNEEDBID, leaves it false, and the
                            // revoke is refused.
                            DynamicObjectCollection publishSectionColl = bidpublish.getDynamicObjectCollection("bidsection");
                            boolean isRetender = false;
                            for (int i = 0; i < publishSectionColl.size(); i++) {
                                DynamicObject publishSection = publishSectionColl.get(i);
                                DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
                                for (DynamicObject supplierEntry : supplierEntryColl) {
                                    Long supplierID = supplierEntry.getDynamicObject("supplier").getLong("id");
                                    String tenderstrategy = supplierEntry.getString("tenderstrategy");// 投标策略
                                    if (tenderSupplierID.equals(supplierID) && !"UNNEEDBID".equals(tenderstrategy)) {// 排除不投标的供应商
                                        isRetender = true;
                                    }
                                }
                            }

                            if (!isRetender) {// 发标单中该供应商无需要投标的标段时不允许撤标
                                setCancelAndShowTip(ResManager.loadKDString("再次发标后，不允许撤标。", "MyTenderListPlugin_80", "scm-ten-formplugin", new Object[0]), args);
                                return;
                            }
                        }

                        // Shows a yes/no confirmation tagged with UNSUBMITMESSAGE and always
                        // cancels the operation, so the platform's own unsubmit never runs;
                        // confirmCallBack performs the revoke.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UNSUBMITMESSAGE, this);
                        String confirmTip = ResManager.loadKDString("请确认是否撤标？", "MyTenderListPlugin_34", "scm-ten-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("不存在在线投标单，不允许撤标", "MyTenderListPlugin_82", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, BTN_CLARIFY)) {
            // The clarify branch uses its own permission code, again checked only for the "ten"
            // service app.
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            if (StringUtils.equals("ten", appId)) {
                boolean hasPermission = PermissionUtils.checkPermission("QXX0191", orgId, appId, "ten_mytender");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("澄清不允许多选。", "MyTenderListPlugin_35", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 查询当前单据对应的数据
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(src.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "bidproject,supplier,tenderstatus");
            // A tender whose project has failed (FAILURE) cannot be clarified.
            Object tenderstatus = myTender.get("tenderstatus");
            if (tenderstatus.equals("FAILURE")) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持澄清。", "MyTenderListPlugin_36", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 获取当前招标项
            DynamicObject bidproject = myTender.getDynamicObject("bidproject");
            Object bidprojectId = bidproject.getPkValue();
            // 获取当前供应商id
            Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
            // 获取待澄清数据
            DynamicObject clarifyQest = questionClarifyService.getUnclarifiedData(bidprojectId, supplierId);
            // 判断是否存在澄清的业务
            if (clarifyQest == null) {
                // Without a pending clarification for this project and supplier, only a tip is
                // shown.
                this.getView().showTipNotification(ResManager.loadKDString("不存在有效的待澄清业务，不允许澄清。", "MyTenderListPlugin_37", "scm-ten-formplugin", new Object[0]));
                return;
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                // 传递params用于单据查询和供应商过滤
                showParameter.setCustomParam("supplierId", supplierId);
                showParameter.setCustomParam("bidprojectId", bidprojectId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The form id is the package segment plus "_questionclarify_show", giving
                // "ten_questionclarify_show" for this package. The supplier and project ids go to
                // that form for its own lookups.
                showParameter.setFormId(this.getClass().getPackage().getName().split("\\.")[2] + "_questionclarify_show");
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, NEGOTIATE)) {
            // The negotiate branch follows the same permission, single-selection and
            // failed-project checks as clarify.
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            if (StringUtils.equals("ten", appId)) {
                boolean hasPermission = PermissionUtils.checkPermission("SWTP007", orgId, appId, "ten_mytender");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("商务谈判不允许多选。", "MyTenderListPlugin_38", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 查询当前单据对应的数据
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(src.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "bidproject,supplier,tenderstatus");
            Object tenderstatus = myTender.get("tenderstatus");
            if (tenderstatus.equals("FAILURE")) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持商务谈判。", "MyTenderListPlugin_39", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 获取当前招标项
            DynamicObject bidproject = myTender.getDynamicObject("bidproject");
            Object bidprojectId = bidproject.getPkValue();
            // 获取当前供应商id
            Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
            // Uses the same newest-first negotiation lookup as the list marker and reads only the
            // first record.
            DynamicObject[] onlieBustalk = getOnlieBustalk(bidprojectId, supplierId);
            if (onlieBustalk == null || onlieBustalk.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在有效的待商务谈判，不允许商务谈判。", "MyTenderListPlugin_40", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billstatus = onlieBustalk[0].getString("billstatus");
            // Only status "B" is refused here, so any other status, not just "A", goes on to the
            // deadline check. The list marker, by contrast, needs status "A".
            if (StringUtils.equals(billstatus, "B")) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在有效的待商务谈判，不允许商务谈判。", "MyTenderListPlugin_40", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Date offerstoptime = onlieBustalk[0].getDate("offerstoptime");
            // A negative remaining time refuses the negotiation; a remaining time of exactly zero
            // still opens the negotiation form.
            long time = offerstoptime.getTime() - new Date().getTime();
            if (time < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已过报价截止时间，不允许商务谈判。", "MyTenderListPlugin_41", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(onlieBustalk[0].getPkValue());
                // The negotiation opens in a main-window tab with its id both as the primary key
                // and as "onlieBustalkId", and with "negotiatetabpage" set to "false".
                showParameter.setCustomParam("onlieBustalkId", onlieBustalk[0].getPkValue());
                showParameter.setCustomParam("negotiatetabpage", "false");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setFormId(TenFormTypeConstants.getFormConstant("onlie_bustalk", this.getClass()));
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "untender")) {
            //只支持单选
            if (src != null && src.size() > 1) {
                // Abandoning a bid (untender) is limited to one selected row.
                this.getView().showTipNotification(ResManager.loadKDString("弃标不允许多选。", "MyTenderListPlugin_42", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //获取投标单
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(src.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "bidproject,supplier,tenderstatus,backbidtype");
            //获取投标单的状态
            Object tenderStatus = myTender.get("tenderstatus");
            // Only a PRETENDERED tender can be abandoned.
            if (!MyTenderStatus.PRETENDERED.getValue().equals(tenderStatus)) {
                //仅支持待投标的数据进行弃标
                this.getView().showTipNotification(ResManager.loadKDString("仅支持待投标的数据进行弃标。", "MyTenderListPlugin_83", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject bidProject = myTender.getDynamicObject("bidproject");
            // 查询招标项目的发标、开标环节
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidopentype,bidopendeadline,bidpublish,bidopen");
            //是否发标
            Boolean bidPublish = project.getBoolean("bidpublish");
            //是否开标
            Boolean bidOpen = project.getBoolean("bidopen");

            // isDeadline can only become true when the project has both a publish step and an open
            // step.
            Boolean isDeadline = Boolean.FALSE;

            String backBidType = myTender.getString("backbidtype");
            // 获取截标时间
            Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
            // A publish step without an open step refuses the abandonment. With no publish step
            // the deadline is never checked and the confirmation form opens directly.
            if (bidPublish) {
                //发标
                if (bidOpen) {
                    //开标
                    if (backDeadLineDate != null) {
                        Date date = new Date();
                        int compareTo = date.compareTo(backDeadLineDate);
                        if (compareTo > 0) {
                            //截标
                            isDeadline = Boolean.TRUE;
                        }
                    }
                } else {
                    //未开标
                    this.getView().showTipNotification(ResManager.loadKDString("该招标不含有开标环节，不支持弃标。", "MyTenderListPlugin_44", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

            }
            if (isDeadline) {
                //已截标不支持弃标
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The passed deadline is formatted as yyyy-MM-dd HH:mm:ss and inserted into the
                // localized tip.
                String tipText = dateFormat.format(backDeadLineDate.getTime());
                this.getView().showTipNotification(String.format(ResManager.loadKDString("投标时间“%s”已经截止不能进行弃标。", "MyTenderListPlugin_84", "scm-ten-formplugin", new Object[0]), tipText));
                args.setCancel(true);
                return;
            }
            Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            // 传递params用于单据查询和供应商过滤
            showParameter.setCustomParam("supplierId", supplierId);
            showParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
            showParameter.setCustomParam("myTenderId", myTender.getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Opens the modal confirmation form named after getAppId plus "_untender_confirm",
            // passing the supplier, project and tender ids. The abandonment itself is carried out
            // from that form.
            showParameter.setFormId(getAppId() + "_untender_confirm");
            this.getView().showForm(showParameter);
        }
    }

    // 判断状态是否在对应的状态列表中
    protected Boolean tenderStatusList(String status, Boolean flag) {

        // flag true checks against the earlier statuses (uninvited through abandoned); flag false
        // checks against the decision, award and failure statuses. UNINVITED is in both lists. For
        // example, TENDERED gives true with flag true and false with flag false, and a null status
        // gives false either way.
        String[] tenderStatus = null;
        if (flag) {
            tenderStatus = new String[]{MyTenderStatus.UNINVITED.getValue(), MyTenderStatus.INVITED.getValue(),
                    MyTenderStatus.ACCEPT_INVITED.getValue(), MyTenderStatus.PRETENDERED.getValue(),
                    MyTenderStatus.APPLIED.getValue(), MyTenderStatus.TENDERED.getValue(),
                    MyTenderStatus.UNTENDERED.getValue()};
        } else {
            tenderStatus = new String[]{MyTenderStatus.UNINVITED.getValue(), MyTenderStatus.DECIDED.getValue(),
                    MyTenderStatus.SECTIONAL_DECIDED.getValue(), MyTenderStatus.UNDECIDED.getValue(),
                    MyTenderStatus.SECTIONAL_SIGNED.getValue(), MyTenderStatus.SIGNED.getValue(),
                    MyTenderStatus.FAILURE.getValue()};
        }
        return Arrays.asList(tenderStatus).contains(status);
    }

    /**
     * 撤标发送消息
     */
    private void sendMessage(DynamicObject bidproject, DynamicObject supplier, DynamicObject bidopen, String myTenderpKValue) {
        // The open-bid record's id becomes the message's pkId. myTenderpKValue must be numeric
        // text, or Long.parseLong throws NumberFormatException.
        Object id = bidopen.get("id");
        String projectName = bidproject.getString("name");
        HashMap<String, Object> msgParam = new HashMap<>();
        // 业务单据ID
        msgParam.put("pkId", id);// 开标单id
        msgParam.put("id", Long.parseLong(myTenderpKValue));// 我的投标id
        msgParam.put("title", String.format(ResManager.loadKDString("您好，您有一条（%s）供应商撤标消息，请及时处理。", "MyTenderListPlugin_46", "scm-ten-formplugin", new Object[0]), projectName));
        msgParam.put("content", String.format(ResManager.loadKDString("您好，供应商%1$s已撤销（%2$s）投标内容。", "MyTenderListPlugin_47", "scm-ten-formplugin", new Object[0]), supplier.getString("name"), projectName));
        // Inside the "ten" app the message targets the bid app's open-bid form and the
        // ten_mytender template; everywhere else it targets the rebm equivalents.
        if ("ten".equals(getAppId())) {
            msgParam.put("appId", "bid");
            msgParam.put("formId", "bid_bidopen");
            msgParam.put("msgentity", "ten_mytender");
            msgParam.put("tplScene", "ten_mytender_withdraw");
        } else {
            msgParam.put("appId", "rebm");
            msgParam.put("formId", "rebm_bidopen");
            msgParam.put("msgentity", "resp_mytender");
            msgParam.put("tplScene", "resp_mytender_withdraw");
        }

        // urlParams names the formId and pkId entries so that the message link can open the
        // open-bid record.
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        msgParam.put("operation", "unsubmit");
        List<Long> receiveUserIds = new ArrayList<Long>();
        HashSet<DynamicObject> memberSet = new HashSet<>();
        // 获取招标项目成员
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
        // Recipients are project members whose comma-separated respbusiness contains "06", "11" or
        // "12", plus every member marked as director. Each member's user object is added to the
        // set once for each match.
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
        for (DynamicObject member : memberColl) {
            String[] values = member.getString("respbusiness").split(",");
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])) {
                        memberSet.add(member.getDynamicObject("user"));
                    }
                }
            }
            if (member.getBoolean("isdirector")) {
                memberSet.add(member.getDynamicObject("user"));
            }
        }
        if (!memberSet.isEmpty()) {
            for (DynamicObject set : memberSet) {
                receiveUserIds.add(set.getLong("id"));
            }
        }
        // The id list can be empty when no member matches; it is passed on as it is.
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds);
    }

    /**
     * Reads the app id from the entity type of the "billlistap" list control. Unlike getFromAppId,
     * the result does not depend on the plugin's package.
     */
    public String getAppId() {
        BillList view = (BillList) this.getView().getControl("billlistap");
        return ((BillEntityType) view.getEntityType()).getAppId();
    }

    /**
     * 设置操作状态并提示信息
     */
    private void setCancelAndShowTip(String showTip, BeforeDoOperationEventArgs args) {
        // Shows the tip first and then cancels the operation, in a single call for the revoke
        // checks.
        this.getView().showTipNotification(showTip);
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the UNSUBMITMESSAGE callback answered Yes does anything; No, or an empty cached
        // key, leaves everything unchanged.
        super.confirmCallBack(messageBoxClosedEvent);

        if (UNSUBMITMESSAGE.equals(messageBoxClosedEvent.getCallBackId())) {
            // 处理页面确认框

            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 点击确认按钮
                String myTenderId = getPageCache().get(MYTENDERPKCACHE);
                if (StringUtils.isNotEmpty(myTenderId)) {
                    DynamicObject onlineBidTemp = BusinessDataServiceHelper.loadSingle(
                            TenFormTypeConstants.getFormConstant("online_bid", this.getClass()),
                            "id",
                            new QFilter[]{
                                    new QFilter("mytender", "=", Long.valueOf(myTenderId)),
                                    new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});


                    // The online bid is queried again at confirmation time and then reloaded in
                    // full for BidRevokeUtil.revokeBid. The list is refreshed and a success tip
                    // shown only when such a bid still exists.
                    if (onlineBidTemp != null) {
                        DynamicObject onlineBidEntity = BusinessDataServiceHelper.loadSingle(onlineBidTemp.getPkValue(),
                                TenFormTypeConstants.getFormConstant("online_bid", this.getClass()));
                        BidRevokeUtil.revokeBid(onlineBidEntity);
                        this.getView().invokeOperation("refresh");
                        this.getView().showSuccessNotification(ResManager.loadKDString("撤标成功。", "MyTenderListPlugin_50", "scm-ten-formplugin", new Object[0]));
                    }

                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // A failed operation result ends the method before either operation key is handled.
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }
        if (StringUtils.equals(operateKey, BTN_BATCH_DOWNLOAD)) {
            // Reached only when the download checks in beforeDoOperation did not cancel, so the
            // current row is a single selected tender.
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // 调用下载标书逻辑
            itemClickBatchDownload(sr);
        } else if ("viewhistory".equals(operateKey)) {
            // 查看历史投标
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // 投标单
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), TenFormTypeConstants
                    .getFormConstant("mytender", this.getClass()));
            // 投标项目
            Object bidProjectId = myTender.getDynamicObject("bidproject").getPkValue();
            // The history list receives the project, tender and supplier ids plus the
            // "viewhistory" marker. filterContainerInit uses that marker to clear the list's
            // filter columns.
            Object supplier = myTender.getDynamicObject("supplier").getPkValue();
            // The package segment both selects the history lookup and builds the
            // "<segment>_online_bid" form id, for example "ten_online_bid".
            String appId = this.getClass().getPackage().getName().split("\\.")[2];
            if (BidHistoryUtil.haveTenderHistory(appId, bidProjectId, supplier)) {
                // 获取历史投标单
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectId", bidProjectId);
                listShowParameter.setCustomParam("viewhistory", "viewhistory");
                listShowParameter.setCustomParam("myTenderId", myTender.getPkValue());
                listShowParameter.setCustomParam("supplier", supplier);
                listShowParameter.setMultiSelect(false);//设置列表不支持多选
                listShowParameter.setHasRight(true);//设置有权限，默认权限控制
                listShowParameter.setCaption(ResManager.loadKDString("投标历史列表", "MyTenderListPlugin_51", "scm-ten-formplugin", new Object[0]));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId(appId + "_online_bid");
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("您当前选择的记录未发生历史投标业务。", "MyTenderListPlugin_52", "scm-ten-formplugin", new Object[0]));
            }
        }
    }

    private void itemClickBatchDownload(ListSelectedRow sr) {
        // The row key is cast to Long, so the tender list must use long primary keys.
        Long pkValue = (Long) sr.getPrimaryKeyValue();
        // 查询当前单据对应的数据
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(pkValue, TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "bidproject,tenderstatus");
        // 判断当前“我的投标”状态
        String tenderStatus = myTender.getString("tenderstatus");
        // An abandoned tender returns silently, since beforeDoOperation has already shown the tip
        // for it.
        if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
            return;
        }
        // 获取当前招标项的发标环节，通过发标单的标书附件字段获取标书文件
        DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
        // 查询招标项目的招标方式
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidopendeadline,bidmode.bidpublish");
        // The publish flag comes from the project's bid mode, unlike the tender branch, which
        // reads the project's own bidpublish field.
        DynamicObject bidMode = (DynamicObject) project.get("bidmode");
        // 是否有发标环节
        Boolean isPublish = bidMode.getBoolean("bidpublish");
        if (!isPublish) {
            this.getView().showTipNotification(ResManager.loadKDString("本次招标不含有发标环节，不支持下载标书。", "MyTenderListPlugin_53", "scm-ten-formplugin", new Object[0]));
            return;
        }
        if (tenderStatus.equals("FAILURE")) {
            this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持下载标书。", "MyTenderListPlugin_54", "scm-ten-formplugin", new Object[0]));
            return;
        }
        if (tenderStatus.equals("UNINVITED")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前状态下不支持下载标书。", "MyTenderListPlugin_55", "scm-ten-formplugin", new Object[0]));
            return;
        } else if (tenderStatus.equals("APPLIED") || tenderStatus.equals("INVITED") || tenderStatus.equals(MyTenderStatus.ACCEPT_INVITED.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("该招标项暂未发标，不支持下载标书。", "MyTenderListPlugin_56", "scm-ten-formplugin", new Object[0]));
            return;
        } else {
            DynamicObject bidPublish = null;
            // Uses the newest publication record (createtime descending) in status P, J or XX;
            // with none found, the no-publication tip is shown.
            DynamicObject[] bidPublishArr = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "bidprojectnumber",
                    new QFilter[]{new QFilter("bidproject", "=", bidProject.getLong("id")),
                            new QFilter("billstatus", "in", new String[]{"P", "J", "XX"})}, "createtime desc");
            if (bidPublishArr.length > 0) { // 不为空取创建时间最近的一个
                bidPublish = bidPublishArr[0];
            }
            if (bidPublish != null) {
                // 获取发标单的标书附件、商务附件、技术附件
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(String.valueOf(FormTypeConstants.getFormConstant("bidpublish", this.getClass())), bidPublish.getPkValue().toString(), "attachmentpanel");
                List<Map<String, Object>> comAttachments = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), bidPublish.getPkValue().toString(), "com_attachmentpanel");
                List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), bidPublish.getPkValue().toString(), "tech_attachmentpanelap");
                // isseparatedoc is read from the bidproject reference loaded with the tender, not
                // from the reloaded project.
                boolean isseparatedoc = bidProject.getBoolean("isseparatedoc");
                // Separate documents download every technical attachment and then every commercial
                // one, and the no-file tip appears only when both panels are empty. Otherwise
                // every attachment of the combined panel is downloaded. Each attachment map's
                // "url" triggers one download.
                if (isseparatedoc) {
                    Boolean flag = Boolean.FALSE;
                    if (techAttachments != null && techAttachments.size() != 0) {
                        for (int i = 0; i < techAttachments.size(); i++) {
                            Map<String, Object> map = techAttachments.get(i);
                            this.getView().download(map.get("url").toString());
                        }
                        flag = Boolean.TRUE;
                    }
                    if (comAttachments != null && comAttachments.size() != 0) {
                        for (int i = 0; i < comAttachments.size(); i++) {
                            Map<String, Object> map = comAttachments.get(i);
                            this.getView().download(map.get("url").toString());
                        }
                        flag = Boolean.TRUE;
                    }
                    if (!flag) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无可下载的标书文件。", "MyTenderListPlugin_57", "scm-ten-formplugin", new Object[0]));
                    }
                } else {
                    if (attachments != null && attachments.size() != 0) {
                        for (int i = 0; i < attachments.size(); i++) {
                            Map<String, Object> map = attachments.get(i);
                            this.getView().download(map.get("url").toString());
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无可下载的标书文件。", "MyTenderListPlugin_57", "scm-ten-formplugin", new Object[0]));
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有发标，无法下载文件。", "MyTenderListPlugin_58", "scm-ten-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filter list from the event is changed in place, so every filter added below becomes
        // part of the list query.
        List<QFilter> filters = e.getQFilters();
        //由于是在列表初始化时会执行该方法必要要进行一次组织值判断
        if (filters.size() == 0) {
            // An empty filter list means no org filter is present, so the cached org is reset to
            // null.
            getPageCache().put(SelectOrgId, null);
        }
        // A filter on "org.id" stores its value and ends the loop; any other filter before it
        // writes null. Without an org filter the cache ends as null. For example, filters [billno,
        // org.id=100] leave "100" in the cache.
        for (QFilter qFilter : filters) {
            //清空重新选择组织时需要走该步骤
            if (qFilter.getProperty().equals("org.id")) {
                getPageCache().put(SelectOrgId, qFilter.getValue().toString());
                break;
            } else {
                getPageCache().put(SelectOrgId, null);
            }
        }
        BizLog.log(ResManager.loadKDString("MyTenderListPlugin->setFilter当前组织id：", "MyTenderListPlugin_85", "scm-ten-formplugin", new Object[0]) + getPageCache().get(SelectOrgId));
        // Limits the rows to records of this app's tender entity type.
        filters.add(new QFilter("entitytypeid", "=", TenFormTypeConstants.getFormConstant("mytender", this.getClass())));
        // The supplier list defaults to getSupplierPkArray; the "rebm" app uses
        // getRESMSupplierByUserPkArray instead.
        List<Object> supplierPkArray = SupplierUtil.getSupplierPkArray();
        if ("rebm".equals(getFromAppId())) {
            supplierPkArray = SupplierUtil.getRESMSupplierByUserPkArray();
        }
        BizLog.log(ResManager.loadKDString("MyTenderListPlugin->setFilter获取供应商id信息: ", "MyTenderListPlugin_86", "scm-ten-formplugin", new Object[0])
                + JSON.toJSONString(supplierPkArray));
        // A filter on id -1 is used to return no rows at all.
        QFilter notDataFilter = new QFilter("id", "=", -1L);
        // The business-partner rules apply only when getFromAppId is "bid", that is, in the "ten"
        // package.
        if ("bid".equals(getFromAppId())) {
            // 通过当前登录用户获取商务伙伴
            DynamicObject partner = SupplierUtil.getPartner();
            if (partner == null) {
                BizLog.log(ResManager.loadKDString("MyTenderListPlugin->setFilter获取商务伙伴为空",
                        "MyTenderListPlugin_87", "scm-ten-formplugin", new Object[0]));
                filters.add(notDataFilter);
            } else {
                long userId = RequestContext.get().getCurrUserId();
                BizLog.log(ResManager.loadKDString("MyTenderListPlugin->setFilter获取商务伙伴: ",
                        "MyTenderListPlugin_88", "scm-ten-formplugin", new Object[0]) + partner.getPkValue());
                // Looks for an enabled partner-user link between the current user and the partner;
                // without one the list shows no rows.
                DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                        "bizpartner, isAdmin",
                        new QFilter[]{new QFilter("bizpartner", "=", partner.getPkValue()),
                                new QFilter("user", "=", userId),
                                new QFilter("enable", "=", true)});
                BizLog.log(ResManager.loadKDString("MyTenderListPlugin->setFilter获取商务伙伴用户: ",
                        "MyTenderListPlugin_89", "scm-ten-formplugin", new Object[0]) + partnerUser);
                if (partnerUser != null) {
                    // A partner admin sees the tenders of all the partner's suppliers, or no rows
                    // when the supplier list is empty. Any other user also sees only the tenders
                    // where they are the tenderer.
                    if (partnerUser.getBoolean("isAdmin")) {
                        if (supplierPkArray != null && supplierPkArray.size() > 0) {
                            filters.add(new QFilter("supplier", "in", supplierPkArray));
                        } else {
                            filters.add(notDataFilter);
                        }
                    } else {
                        filters.add(new QFilter("supplier", "in", supplierPkArray));
                        filters.add(new QFilter("tenderer", "=", userId));
                    }
                } else {
                    filters.add(notDataFilter);
                }
            }

        }
        // Each time the filter is built, the bidding status of every supplier in the list is
        // refreshed with the service app id, before the rows are queried.
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        if (supplierPkArray != null) {
            for (Object pk : supplierPkArray) {
                //刷新供应商的投标单状态
                myTenderService.refreshMyTenderBiddingStatus(pk, appId);
            }
        }
        //过滤不显示的投标单
        String billFormId = ((IListView) this.getView()).getBillFormId();
        // The status field name comes from BidAbortiveUtil using the form id's prefix before the
        // first underscore, for example "ten" from "ten_mytender". Rows whose status is NOT_SHOW
        // are excluded.
        String billStatusName = BidAbortiveUtil.getBillStatusName(billFormId, billFormId.split("_")[0]);
        filters.add(new QFilter(billStatusName, "!=", "NOT_SHOW"));

        BizLog.log(ResManager.loadKDString("MyTenderListPlugin->setFilter过滤条件: ",
                "MyTenderListPlugin_90", "scm-ten-formplugin", new Object[0]) + e.getQFilters());
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Narrows the user picker only for the "supplieruser.name" filter field; other fields go
        // straight to the parent handler.
        if ("supplieruser.name".equals(args.getFieldName())) {
            Long userID = Long.parseLong(RequestContext.get().getUserId());
            // Loads the partner-user link for the current user with no enable filter, unlike
            // setFilter.
            DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                    "bizpartner, isAdmin",
                    new QFilter[]{new QFilter("user", "=", userID)});
            // The default filter, id not equal to "0", keeps the picker unrestricted apart from
            // the partner condition added below.
            QFilter qFilter = new QFilter("id", "!=", "0");
            if (partnerUser != null) {
                DynamicObject partner = partnerUser.getDynamicObject("bizpartner");
                if (partner != null) {
                    DynamicObjectCollection partnerUserColl = QueryServiceHelper.query("bos_bizpartneruser", "user",
                            new QFilter[]{new QFilter("bizpartner", "=", partner.getLong("id"))});
                    //管理员所在公司的所有用户 ,普通用户只能选自己
                    if (partnerUser.getBoolean("isAdmin") && partnerUser.getDynamicObject("bizpartner") != null) {
                        // A partner admin may pick any user of the same partner. A non-admin
                        // outside "rebm" may pick only themselves, and a non-admin in "rebm" keeps
                        // the default filter. In every case the filter is also limited to the
                        // partner.
                        List<Long> userIDList = new ArrayList<Long>();
                        for (DynamicObject aPartnerUser : partnerUserColl) {
                            userIDList.add(aPartnerUser.getLong("user"));
                        }
                        qFilter = new QFilter("user", "in", userIDList);
                    } else if (!"rebm".equals(getFromAppId())) {
                        qFilter = new QFilter("user", "=", userID);
                    }
                    args.addCustomQFilter(qFilter.and("bizpartner", "=", Long.parseLong(partner.getPkValue().toString())));
                }
            }
        }
        // 父类filterContainerBeforeF7Select不能写到前面，不然setCustomQFilters自定义的qfilter会被覆盖
        super.filterContainerBeforeF7Select(args);
    }
    public String getFromAppId() {
        // Maps the package segment to a source app: "ten" gives "bid", "resp" gives "rebm", and
        // any other segment gives an empty string, which no caller here treats specially.
        String appId = this.getClass().getPackage().getName().split("\\.")[2];
        if (StringUtils.equals("ten", appId)) {
            return "bid";
        } else if (StringUtils.equals("resp", appId)) {
            return "rebm";
        } else {
            return "";
        }
    }
    public long getMainOrgId() {
        // Returns the first selected main org of the list, or 0 when the list reports none.
        IListView listView = (IListView) this.getView();
        List<Long> orgIds = listView.getSelectedMainOrgIds();
        long orgId = 0;
        if (orgIds != null && orgIds.size() > 0) {
            orgId = orgIds.get(0);
        }
        return orgId;
    }

    public boolean isResp() {
        boolean isResp = false;
        // True only when the service app id is "resp" or "reten".
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        if (appId.equals("resp") || appId.equals("reten")) {
            isResp = true;
        }
        return isResp;
    }

    @SdkDeprecated
    public void filterContainerInit(FilterContainerInitArgs args) {
        // When the list opens with a non-empty "viewhistory" parameter, as the history view in
        // afterDoOperation sets it, both the common and the scheme filter columns are cleared.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        Boolean enable = StringUtils.isNotEmpty(viewhistory);
        if (enable) {
            List<FilterColumn> CommonFilter = args.getCommonFilterColumns();
            List<FilterColumn> sChemeFilterColumn = args.getSchemeFilterColumns();
            CommonFilter.clear();
            sChemeFilterColumn.clear();
        }
    }


}
