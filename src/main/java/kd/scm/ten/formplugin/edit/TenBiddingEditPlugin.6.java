package kd.scm.ten.formplugin.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.scm.ten.formplugin.util.RevokeBidUtil;

/**
 * Edit plugin for a tender bid bill. It validates the bill on save and submit, and on unsubmit it
 * checks whether revoking the bid is allowed before asking the user to confirm.
 */
public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {

    /**
     * Each check cancels the operation and shows one message at the first failure. Later checks
     * are not run after that.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        DynamicObject bidding = this.getModel().getDataEntity(true);
        // With no data entity, no check runs and the operation is not cancelled.
        if (bidding == null) {
            return;
        }
        String operateKey = operate.getOperateKey();
        DynamicObjectCollection entry = bidding.getDynamicObjectCollection("entry");
        // 提交或保存时校验分录税率
        if (StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "save")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object myTenderId = formShowParameter.getCustomParam("mytenderId");
            // The "mytenderId" custom parameter must identify an existing tender record. The
            // project is then reached through that record's bidproject.
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId,
                    TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                    "bidproject,entry,entry.projectsection,entry.sectionstatus");
            DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                    FormTypeConstants.getFormConstant("project", this.getClass()));
            Boolean isRateBidding = project.getBoolean("isratebidding");
            // Tax rates are only required when the project is not rate bidding and its bidtype is
            // not 0. Every supplierdetail row of every entry then needs bd_taxrate, and the first
            // missing one cancels.
            if (!isRateBidding) {
                for (DynamicObject e : entry) {
                    DynamicObjectCollection supplierdetail = e.getDynamicObjectCollection("supplierdetail");
                    for (int i = 0; i < supplierdetail.size(); i++) {
                        DynamicObject row = supplierdetail.get(i);
                        int bidType = project.getInt("bidtype");
                        if (bidType != 0) {
                            DynamicObject bd_taxrate = row.getDynamicObject("bd_taxrate");
                            if (bd_taxrate == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("请填写分录税率名称。", "TenBiddingEditPlugin_19", "scm-ten-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }

                }
            }
        }
        if (StringUtils.equals(operateKey, "submit")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object myTenderId = formShowParameter.getCustomParam("mytenderId");
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId,
                    TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                    "bidproject,entry,entry.projectsection,entry.sectionstatus");
            DynamicObject bidProjectF7 = (DynamicObject) myTender.get("bidproject");
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(),
                    FormTypeConstants.getFormConstant("project", this.getClass()),
                    "enablemultisection,isratebidding,ismaterialpur,bidopendeadline,doctype");
            Boolean enablemultisection = bidProject.getBoolean("enablemultisection");
            Boolean isRateBidding = bidProject.getBoolean("isratebidding");
            Object bidOpenTime = bidProject.get("bidopendeadline");
            String docTypeStr = bidProject.getString("doctype");
            // Each map in this list is read by its "id" and "name" keys. The name is used in
            // messages only when multiple sections are enabled.
            List<Map<String, String>> idNamelist = this.getIdAndName(formShowParameter);
            // 设置时间格式
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 为 false 表示已过截标时间
            Boolean isDeadline = Boolean.TRUE;
            QFilter qFilter_bidOpen = new QFilter("bidproject.id", "=", bidProject.getPkValue());
            // The deadline and status checks run once per bid-open record of the project. With no
            // matching record, no deadline or status check is made at all.
            DynamicObject[] bidOpenArr = BusinessDataServiceHelper.load("bid_bidopen", "billstatus,opentype", new QFilter[]{qFilter_bidOpen});
            if (bidOpenArr != null) {
                for (int i = 0; i < bidOpenArr.length; i++) {
                    DynamicObject tempOpen = bidOpenArr[i];
                    if (bidOpenTime != null) {
                        try {
                            // The deadline is read back through its string form using the pattern
                            // yyyy-MM-dd HH:mm:ss. If parsing fails, the exception is only printed
                            // and isDeadline stays true, so the deadline is treated as not yet
                            // reached.
                            Date date = format.parse(bidOpenTime.toString());
                            Date date1 = new Date();
                            // A positive result means the current time is strictly after the
                            // deadline. A submit at exactly the deadline millisecond is still
                            // accepted.
                            int compareTo = date1.compareTo(date);
                            if (compareTo > 0) {
                                isDeadline = Boolean.FALSE;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // isDeadline is never reset to true. Once one record finds the deadline
                        // passed, that result holds, and the first such record cancels the submit.
                        if (!isDeadline) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String str = dateFormat.format(((Date) bidOpenTime).getTime());
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("投标时间%s已经截止不能进行投标。", "TenBiddingEditPlugin_20", "scm-ten-formplugin",
                                            new Object[0]), str));
                            args.setCancel(true);
                            return;
                        }
                    } else if ("O".equals(tempOpen.getString("billstatus")) || "P".equals(tempOpen.getString("billstatus"))) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("该标已出于开标或发标状态无法进行投标。", "TenBiddingEditPlugin_21", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    if (!isDeadline && ("O".equals(tempOpen.getString("billstatus")) || "P".equals(tempOpen.getString("billstatus")))) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("投标时间已经截止，且该表处于开标或发标状态，不能进行投标。", "TenBiddingEditPlugin_22",
                                        "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            DynamicObjectCollection entrys = bidding.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                // This assumes idNamelist has at least as many items as there are entry rows. A
                // shorter list throws IndexOutOfBoundsException.
                Map<String, String> map = idNamelist.get(i);
                String sectionName = "";
                if (enablemultisection) {
                    sectionName = map.get("name");
                } else {
                    sectionName = "";
                }
            }
            for (int i = 0; i < idNamelist.size(); i++) {
                Map<String, String> map = idNamelist.get(i);
                if (!isRateBidding) {
                    // The price is only required when the document type includes a commercial
                    // part, that is BUSSINESS or MULTI.
                    if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                        // Price fields are dynamic model keys made from a prefix and the row id.
                        // For example, id "1001" reads "texttenderprice1001" and
                        // "textpricevat1001".
                        Object tenderPrice = this.getModel().getValue("texttenderprice" + map.get("id"));
                        Object pricevat = this.getModel().getValue("textpricevat" + map.get("id"));
                        // The model value is parsed through its string form. A null value becomes
                        // "null", and that or any non-numeric text throws NumberFormatException.
                        Float tenderPriceFloat = Float.parseFloat(tenderPrice + "");
                        Float priceVatFloat = Float.parseFloat(pricevat + "");
                        // Only a price of exactly zero cancels the submit here. A negative price
                        // passes this check.
                        if (tenderPriceFloat == null || tenderPriceFloat == 0) {
                            if (enablemultisection) {
                                this.getView()
                                        .showTipNotification(String.format(ResManager.loadKDString("请输入“%s”的“投标报价”。", "TenBiddingEditPlugin_57", "scm-ten-formplugin",
                                                new Object[0]), map.get("name")));
                            } else {
                                this.getView()
                                        .showTipNotification(ResManager.loadKDString("请输入“投标报价”。", "TenBiddingEditPlugin_58", "scm-ten-formplugin", new Object[0]));
                            }
                            args.setCancel(true);
                            return;
                        }

                    }
                } else {
                    if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                        // The rate field follows the same naming pattern as the price fields, e.g.
                        // "textrate1001".
                        Object rate = this.getModel().getValue("textrate" + map.get("id"));
                        Float rateFloat = Float.parseFloat(rate + "");
                        // The comprehensive rate must be strictly positive. Zero or any negative
                        // value cancels the submit.
                        if (rate == null || rateFloat == 0 || rateFloat < 0) {
                            if (enablemultisection) {
                                String str = String.format(ResManager.loadKDString("%s”综合费率“需>0。", "TenBiddingEditPlugin_25", "scm-ten-formplugin", new Object[0]),
                                        map.get("name"));
                                this.getView().showTipNotification(str);
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("“综合费率”需>0。", "TenBiddingEditPlugin_26", "scm-ten-formplugin", new Object[0]));
                            }
                            args.setCancel(true);
                            return;

                        }
                    }
                }

                DynamicObject dataEntity = bidding;
                // 第一次提交时保存数据校验附件
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW) && dataEntity == null) {
                    // 当前行的id
                    String entryId = map.get("id");
                    // Attachments cached during editing are stored per page under "TampAttCache"
                    // plus the page id. This keeps two open pages from sharing one cache entry.
                    String key = "TampAttCache" + this.getView().getPageId();
                    Object xObject = this.getPageCache().get(key);
                    if (xObject == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请上传附件。", "TenBiddingEditPlugin_35", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // The cache value is a JSON object keyed by attachment field. Each key is a
                    // prefix plus the row id, e.g. "attatech1001".
                    JSONObject attObject = (JSONObject) JSONArray.parse(this.getPageCache().get(key));
                    String techKey = "attatech" + entryId;
                    String commerceKey = "attacommerce" + entryId;
                    String inviteKey = "attainvite" + entryId;

                    if (attObject.get(techKey) == null) {
                        if (enablemultisection) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("请输入%s的”技术标书附件“。", "TenBiddingEditPlugin_27", "scm-ten-formplugin", new Object[0]),
                                            map.get("name")));
                        } else {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("请输入“技术标书附件”。", "TenBiddingEditPlugin_59", "scm-ten-formplugin", new Object[0]));
                        }
                        args.setCancel(true);
                        return;
                    }
                    if (attObject.get(commerceKey) == null) {
                        if (enablemultisection) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("请输入%s的”商务标书附件“。", "TenBiddingEditPlugin_30", "scm-ten-formplugin", new Object[0]),
                                            map.get("name")));
                        } else {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("请输入的”商务标书附件“。", "TenBiddingEditPlugin_32", "scm-ten-formplugin", new Object[0]));
                        }
                        args.setCancel(true);
                        return;
                    }
                    if (attObject.get(inviteKey) == null) {
                        if (enablemultisection) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("请输入%s的”投标承诺函附件“。", "TenBiddingEditPlugin_33", "scm-ten-formplugin", new Object[0]),
                                            map.get("name")));
                        } else {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("请输入的“投标承诺函附件”。", "TenBiddingEditPlugin_34", "scm-ten-formplugin", new Object[0]));
                        }
                        args.setCancel(true);
                        return;
                    }
                } else {// 除了第一次提交，其余都是从数据库的附件字段中查询
                    // Saved attachments are looked up by the bill's primary key and the same
                    // per-row field keys used in the page cache.
                    Object pk = dataEntity.getPkValue();
                    String key = "TampAttCache" + this.getView().getPageId();
                    // 页面缓存中的附件
                    Object xObject = this.getPageCache().get(key);
                    String entryId = map.get("id");
                    String techKey = "attatech" + entryId;
                    String commerceKey = "attacommerce" + entryId;
                    String inviteKey = "attainvite" + entryId;
                    JSONObject attObject = null;
                    // 已保存的附件
                    List<Map<String, Object>> techFileList = AttachmentServiceHelper
                            .getAttachments(TenFormTypeConstants.getFormConstant("bidding", this.getClass()),
                                    pk, techKey);
                    List<Map<String, Object>> commerceFileList = AttachmentServiceHelper
                            .getAttachments(TenFormTypeConstants.getFormConstant("bidding", this.getClass()),
                                    pk, commerceKey);
                    List<Map<String, Object>> inviteFileList = AttachmentServiceHelper
                            .getAttachments(TenFormTypeConstants.getFormConstant("bidding", this.getClass()),
                                    pk, inviteKey);
                    // When the page cache holds attachments, a field passes if either the cached
                    // list or the saved list is non-empty.
                    if (xObject != null) {// 如果存在附件
                        attObject = (JSONObject) JSONArray.parse(this.getPageCache().get(key));
                        JSONArray tech = (JSONArray) attObject.get(techKey);
                        JSONArray commerce = (JSONArray) attObject.get(commerceKey);
                        JSONArray invite = (JSONArray) attObject.get(inviteKey);
                        // 技术标书或综合标书校验技术标书附件，商务标书或综合标书校验商务标书附件
                        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                            // An empty cached array counts as missing only if nothing was saved
                            // for that field either.
                            if (tech != null) {
                                if (tech.isEmpty() && techFileList.isEmpty()) {
                                    if (enablemultisection) {
                                        this.getView().showTipNotification(String.format(ResManager.
                                                loadKDString("请输入%s的”技术标书附件“。",
                                                        "TenBiddingEditPlugin_27", "scm-ten-formplugin",
                                                        new Object[]{})
                                                , map.get("name")));
                                    } else {
                                        this.getView().showTipNotification(ResManager.
                                                loadKDString("请输入“技术标书附件”。",
                                                        "TenBiddingEditPlugin_59", "scm-ten-formplugin",
                                                        new Object[]{}));
                                    }
                                    args.setCancel(true);
                                    return;
                                }
                            } else {// 如果没有这种技术附件
                                // A field absent from the cache falls back to the saved
                                // attachments alone.
                                if (attObject.get(techKey) == null && techFileList.isEmpty()) {
                                    if (enablemultisection) {
                                        this.getView().showTipNotification(String.format(ResManager.
                                                loadKDString("请输入%s的”技术标书附件“。",
                                                        "TenBiddingEditPlugin_27", "scm-ten-formplugin",
                                                        new Object[]{})
                                                , map.get("name")));
                                    } else {
                                        this.getView().showTipNotification(ResManager.
                                                loadKDString("请输入的“技术标书附件”。",
                                                        "TenBiddingEditPlugin_29", "scm-ten-formplugin",
                                                        new Object[]{}));
                                    }
                                    args.setCancel(true);
                                    return;
                                }

                            }
                        }
                        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                            if (commerce != null) {
                                if (commerce.isEmpty() && commerceFileList.isEmpty()) {
                                    if (enablemultisection) {
                                        this.getView().showTipNotification(String.format(ResManager.
                                                loadKDString("请输入%s的”商务标书附件“。",
                                                        "TenBiddingEditPlugin_30", "scm-ten-formplugin",
                                                        new Object[]{})
                                                , map.get("name")));
                                    } else {
                                        this.getView().showTipNotification(ResManager.
                                                loadKDString("请输入的“商务标书附件”。",
                                                        "TenBiddingEditPlugin_31", "scm-ten-formplugin",
                                                        new Object[]{}));
                                    }
                                    args.setCancel(true);
                                    return;
                                }
                            } else {
                                if (attObject.get(commerceKey) == null && commerceFileList.isEmpty()) {
                                    if (enablemultisection) {
                                        this.getView().showTipNotification(String.format(ResManager.
                                                loadKDString("请输入%s的”商务标书附件“。",
                                                        "TenBiddingEditPlugin_30", "scm-ten-formplugin",
                                                        new Object[]{})
                                                , map.get("name")));
                                    } else {
                                        this.getView().showTipNotification(ResManager.
                                                loadKDString("请输入的”商务标书附件“。",
                                                        "TenBiddingEditPlugin_32", "scm-ten-formplugin",
                                                        new Object[]{}));
                                    }
                                    args.setCancel(true);
                                    return;
                                }
                            }
                        }
                        if (invite != null) {
                            if (invite.isEmpty() && inviteFileList.isEmpty()) {
                            }
                        } else {
                            if (attObject.get(inviteKey) == null && inviteFileList.isEmpty()) {
                            }
                        }

                    } else {
                        // 页面缓存中没有附件时，只校验已保存的附件
                        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                            if (techFileList.isEmpty()) {
                                if (enablemultisection) {
                                    this.getView().showTipNotification(String.format(ResManager.
                                            loadKDString("请输入%s的”技术标书附件“。",
                                                    "TenBiddingEditPlugin_27", "scm-ten-formplugin",
                                                    new Object[]{}), map.get("name")));
                                } else {
                                    this.getView().showTipNotification(ResManager.
                                            loadKDString("请输入“技术标书附件”。",
                                                    "TenBiddingEditPlugin_59", "scm-ten-formplugin",
                                                    new Object[]{}));
                                }
                                args.setCancel(true);
                                return;
                            }
                        }
                        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                            if (commerceFileList.isEmpty()) {
                                if (enablemultisection) {
                                    this.getView().showTipNotification(String.format(ResManager.
                                            loadKDString("请输入%s的”商务标书附件“。",
                                                    "TenBiddingEditPlugin_30", "scm-ten-formplugin",
                                                    new Object[]{})
                                            , map.get("name")));
                                } else {
                                    this.getView().showTipNotification(ResManager.
                                            loadKDString("请输入的”商务标书附件“。",
                                                    "TenBiddingEditPlugin_32", "scm-ten-formplugin",
                                                    new Object[]{}));
                                }
                                args.setCancel(true);
                                return;
                            }
                        }
                        if (inviteFileList.isEmpty()) {
                        }
                    }

                }
            }
        } else if (StringUtils.equals(operateKey, "unsubmit")) {
            // 获取主组织
            long orgId = 0;
            // orgId stays 0 when the page cache has no main-org entry. That 0 is then passed to
            // both the permission check and the revoke parameter lookup.
            String orgIdStr = this.getPageCache().get("mianOrgPageCache");
            if (orgIdStr != null) {
                orgId = Long.parseLong(orgIdStr);
            }
            // 权限校验
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            // The permission check applies only when the form was opened from the "ten" app. Other
            // apps skip it.
            if (StringUtils.equals("ten", appId)) {
                boolean hasPermission = PermissionUtils.checkPermission("QXX0293", orgId, appId, "ten_mytender");
                if (!hasPermission) {
                    getView()
                            .showErrorNotification(ResManager.loadKDString("没有操作权限。", "TenBiddingEditPlugin_36", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Revoking must be switched on in the "revoke" system parameter for this org,
            // otherwise the unsubmit is cancelled.
            Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(), orgId, "revoke");
            if (!isallowrevoke) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许撤标。", "TenBiddingEditPlugin_37", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object myTenderId = formShowParameter.getCustomParam("mytenderId");
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId,
                    TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                    "tenderstatus,bidproject,supplier");
            DynamicObject bidProject = myTender.getDynamicObject("bidproject");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                    FormTypeConstants.getFormConstant("project", this.getClass()), "bidopendeadline");
            Date date = project.getDate("bidopendeadline");
            // 判断是否投标
            if (!myTender.getString("tenderstatus").equals(MyTenderStatus.TENDERED.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("未投标数据不允许撤标。", "TenBiddingEditPlugin_38", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 判断供应商是否受邀参与重新招标/二次招标
            Object bidpublishid = this.getModel().getValue("bidpublishid");
            DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidpublishid,
                    FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
            // A publish bill in INVALID or ADJUSTING status blocks revoking. The same message is
            // used later when the supplier is not invited again.
            if (BillStatusEnum.INVALID.getVal().equals(bidpublish.get("billstatus"))
                    || BillStatusEnum.ADJUSTING.getVal().equals(bidpublish.get("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("再次发标后，不允许撤标。", "TenBiddingEditPlugin_60", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object tenderSuplierID = myTender.getDynamicObject("supplier").getPkValue();
            DynamicObjectCollection publishSectionColl = bidpublish.getDynamicObjectCollection("bidsection");
            boolean isRetender = false;
            // isRetender becomes true if the tender's supplier appears in any section with a
            // strategy other than UNNEEDBID. If no section lists it that way, the revoke is
            // refused.
            for (int i = 0; i < publishSectionColl.size(); i++) {
                DynamicObject publishSection = (DynamicObject) publishSectionColl.get(i);
                DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : supplierEntryColl) {
                    Long supplierID = supplierEntry.getDynamicObject("supplier").getLong("id");
                    String tenderstrategy = supplierEntry.getString("tenderstrategy");
                    // The supplier key is compared as an Object against a Long. This only matches
                    // when the key is itself a Long with the same value.
                    if (tenderSuplierID.equals(supplierID) && (!"UNNEEDBID".equals(tenderstrategy))) {
                        isRetender = true;
                    }
                }
            }
            if (!isRetender) {
                setCancelAndShowTip(ResManager.loadKDString("再次发标后，不允许撤标。", "TenBiddingEditPlugin_60", "scm-ten-formplugin", new Object[0]), args);
                return;
            }
            // 如果确认开标或者提交
            DynamicObject[] bidopenArray = BusinessDataServiceHelper.load(
                    FormTypeConstants.getFormConstant("bidopen", this.getClass()), "billstatus",
                    new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});
            if (bidopenArray != null) {
                // The current time is taken once, so every bid-open record is compared against the
                // same instant.
                long nowTime = (new java.util.Date()).getTime();
                // Each blocking status (I, C, O, B) has its own message. The first record in such
                // a status decides which message is shown.
                for (DynamicObject bidopen : bidopenArray) {
                    String billStatus = bidopen.getString("billstatus");
                    if (billStatus.equals("I")) {
                        setCancelAndShowTip(ResManager.loadKDString("开标单审核中，不允许撤标。", "TenBiddingEditPlugin_61", "scm-ten-formplugin", new Object[0]),
                                args);
                        return;
                    }
                    if (billStatus.equals("C")) {
                        setCancelAndShowTip(ResManager.loadKDString("开标单已审核，不允许撤标。", "TenBiddingEditPlugin_62", "scm-ten-formplugin", new Object[0]),
                                args);
                        return;
                    }
                    if (billStatus.equals("O")) {
                        setCancelAndShowTip(ResManager.loadKDString("已经确认开标，不允许撤标。", "TenBiddingEditPlugin_63", "scm-ten-formplugin", new Object[0]),
                                args);
                        return;
                    }
                    if (billStatus.equals("B")) {
                        setCancelAndShowTip(ResManager.loadKDString("开标单已提交，不允许撤标。", "TenBiddingEditPlugin_64", "scm-ten-formplugin", new Object[0]),
                                args);
                        return;
                    }

                    if (date != null) {
                        long dateTime = date.getTime();
                        // The revoke is refused once the current time is strictly past the
                        // deadline. At exactly the deadline it is still allowed.
                        if (nowTime > dateTime) {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("已到“截标时间”，不允许撤标。",
                                            "TenBiddingEditPlugin_44", "scm-ten-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    } else {
                        // With no deadline set, only status P can reach this block, because O has
                        // already returned above.
                        if (billStatus.equals("O") || billStatus.equals("P")) {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("已到“截标时间”，不允许撤标。",
                                            "TenBiddingEditPlugin_44", "scm-ten-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }

                    }
                }
                // The operation is always cancelled here. Any revoke only happens after the user
                // answers the Yes/No prompt, through the "unsubmitMessage" callback on this
                // plugin. This prompt is only reached when the bid-open query returns an array,
                // and only after every record has passed the checks above.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("unsubmitMessage", this);
                String confirmTip = ResManager.loadKDString("请确认是否撤标？", "TenBiddingEditPlugin_45", "scm-ten-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }

        }
    }
}
