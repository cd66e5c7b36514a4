package kd.scm.ten.formplugin.edit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.SupplierUtil;

// Handlers that set up the logo and the button visibility and enablement for the supplier's
// "my tender" edit page, based on the tender status, the bid project state and the bid open records.
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener, AttachmentDownloadListener {

    private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();


    //设置系统当前时间
    private Date nowDate = new Date();

    /**
     * 处理页签高亮
     */
    public void beforeBindData_handlerLogo(DynamicObject dataEntity,DynamicObject bidProject) {
        String isFromPublish = dataEntity.getString("isformpublish");
        MyTenderStatus myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("tenderstatus")) ;
        if(myTenderStatus.equals(MyTenderStatus.FAILURE)){
            // A failed tender takes its tab highlights from the status it had before failing, so
            // the tabs reached before the failure stay lit.
            myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("statusbeforefailure")) ;
        }

        if(MyTenderStatus.PRETENDERED.equals(myTenderStatus)){
            this.getView().setVisible(Boolean.TRUE, "baritemap1") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "baritemap1") ;
        }
        Long currentSupplierID = dataEntity.getDynamicObject("supplier").getLong("id");
        //先全部设置为灰
        this.getView().setEnable(Boolean.FALSE,"button_bid_file",
                "button_online_answer","button_tender_info","button_result","button_bidclarificaiton") ;
        // The apply and invite buttons are disabled only for tenders created from a publish.
        // Otherwise their enablement is left as it was.
        if(isFromPublish.equals("1")) {
            this.getView().setEnable(Boolean.FALSE, "button_apply_info", "button_invite_info");
        }
        //1.投标文件高亮
        //1.1 对应项目的“投标项目发布”节点已激活&&我的状态不为“申请投标”、“邀请投标”、“接受邀请”、“未受邀”和“未投标”
        if(bidProject.getBoolean("bidpublish") && !myTenderStatus.equals(MyTenderStatus.APPLIED) && !myTenderStatus.equals(MyTenderStatus.INVITED)
                && !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED) && !myTenderStatus.equals(MyTenderStatus.UNINVITED) && !myTenderStatus.equals(MyTenderStatus.UNTENDERED)){
            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_bid_file") ;
        }
        //答疑页签：存在答疑文件且对应项目的“答疑文件页签”已激活，则高亮
        DynamicObject[] bidClarificaiton = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("clarificaiton", this.getClass()), "id\t",
                new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()) });
        // Both conditions are needed: at least one clarification record for the project, and the
        // project's clarification tab flag switched on.
        if(bidClarificaiton != null && bidClarificaiton.length > 0 && bidProject.getBoolean("clarificaiton")){
            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_bidclarificaiton") ;
        }
        // currentstep is matched by substring. Any of the four step names counts as having reached
        // the online answer step.
        String currentStep = bidProject.getString("currentstep");

        //3.网上答疑
        //对应项目的“网上答疑节点”已激活&&自己的状态不为“未受邀”的情况&&“当前步骤”不能落后于“网上答疑节点”，否则灰色
        if(bidProject.getBoolean("bidanswerquestion") && (currentStep.contains("BidAnswerQuestion") ||
                currentStep.contains("BidOpen") || currentStep.contains("BidEvaluation") || currentStep.contains("BidDecision"))
                && !myTenderStatus.equals(MyTenderStatus.UNINVITED)){
            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_online_answer") ;
        }

        //5.投标信息
        //状态不能为已申请、已受邀、已接受邀请、未受邀、预投标、未投标
        if(!myTenderStatus.equals(MyTenderStatus.APPLIED) && !myTenderStatus.equals(MyTenderStatus.INVITED) &&
                !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED) && !myTenderStatus.equals(MyTenderStatus.UNINVITED) && !myTenderStatus.equals(MyTenderStatus.PRETENDERED) && !myTenderStatus.equals(MyTenderStatus.UNTENDERED)){

            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_tender_info") ;
        }
        //6.投标保证金页签根据是否存在缴款记录进行判断，如果存在则页签点亮
        DynamicObject[] bidPayList = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list", this.getClass()), "id, status",
                new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("supplier.id", "=", currentSupplierID) });
        // Any payment record for this supplier enables the deposit tab, whatever its status.
        if (null != bidPayList && bidPayList.length > 0) {
            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_bid_pay") ;
        }else{
            this.getView().setEnable(Boolean.FALSE, "button_bid_pay") ;
        }

        Object bidprojectId = bidProject.getPkValue();
        Object supplierID = currentSupplierID;

        //7.澄清管理页签高亮
        this.setEnableClarifyLogo(bidprojectId,supplierID);

        //8.谈判管理页签高亮
        this.setEnableNegotiateLogo(bidprojectId,supplierID);

        //2.中标/成交结果处理
        if (myTenderStatus.equals(MyTenderStatus.DECIDED) || myTenderStatus.equals(MyTenderStatus.SECTIONAL_DECIDED) || myTenderStatus.equals(MyTenderStatus.UNDECIDED)
                || myTenderStatus.equals(MyTenderStatus.SECTIONAL_SIGNED) || myTenderStatus.equals(MyTenderStatus.SIGNED) || myTenderStatus.equals(MyTenderStatus.UNSIGNED)) {
            Long projectId = (Long) bidProject.get("id");
            // 项目关联的决标项
            DynamicObject bidDecision = bidDecisionService.getBidDecisionByProjectId(projectId,
                    "id,bidsection,bidsection.sectionname");
            // Returning here also skips the apply/invite logo visibility and the current_logo_key
            // cache entry below. Those are only set when a decision exists or the status is
            // outside the decided/signed group.
            if (bidDecision == null) {
                return;
            }

            boolean showHighlight = false;

            DynamicObjectCollection sectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");// 标段行
            String fromAppId = this.getFromAppId();
            for (DynamicObject section : sectionColl) {
                // The section id is turned into text and parsed back, so the filter gets the same
                // long value.
                String decisionSectionId = ((Long)section.get("id")).toString();
                QFilter sectionIdFilter =new QFilter("decisionsectionid", "=", Long.parseLong(decisionSectionId)) ;
                QFilter supplierIdFilter =new QFilter("supplierentry.supplier", "=", currentSupplierID) ;
                QFilter statusFilter =new QFilter("status", "=", "C") ;
                QFilter issueFilter =new QFilter("issuestatus", "=", "ISSUED") ;
                QFilter[] filters = {sectionIdFilter,supplierIdFilter,statusFilter,issueFilter} ;
                // Entity names are built from the calling app id, for example a "_winnotice"
                // suffix. Both queries share the same filters: this section, this supplier, status
                // "C" and issued.
                DynamicObject winNotice = QueryServiceHelper.queryOne(fromAppId + "_winnotice", "id",filters);
                DynamicObject thanksLetter = QueryServiceHelper.queryOne(fromAppId + "_thanksletter", "id",filters);

                // One issued notice or letter in any section is enough, so the loop stops at the
                // first match.
                if (winNotice != null || thanksLetter != null) {// 存在已审核并已发布的
                    showHighlight = true;
                    break;
                }
            }
            // If no section matches, the result button stays disabled, as it was set at the start.
            this.getView().setEnable(showHighlight, "button_result") ;
        }

        //公开招标显示申请函，否则显示邀请函
        if(dataEntity.getBoolean("ispublicbid")){
            this.getView().setVisible(Boolean.TRUE, "flex_logo_apply_info") ;
            this.getView().setVisible(Boolean.FALSE, "flex_logo_invite_info") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "flex_logo_apply_info") ;
            this.getView().setVisible(Boolean.TRUE, "flex_logo_invite_info") ;
        }
        IPageCache cache = this.getView().getService(IPageCache.class) ;
        // The bid info tab is stored as the current logo, so later tab handling starts from it.
        cache.put("current_logo_key", "button_bid_info");

    }

    /**
     * 按钮显隐处理
     */
    public void beforeBindData_handlerBtn(DynamicObject dataEntity,DynamicObject bidProject,boolean isallowrevoke){
        //应答问询的最迟时间
        Date answerQuestionTime = bidProject.getDate("answerquestiontime");

        //我的投标状态
        MyTenderStatus myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("tenderstatus")) ;

        IPageCache cache = this.getView().getService(IPageCache.class) ;
        //投标文件批量下载按钮
        if(bidProject.getBoolean("bidpublish") && cache.get("isAlreadyBidPublish").equals("true") && !myTenderStatus.equals(MyTenderStatus.FAILURE)){
            this.getView().setVisible(Boolean.TRUE, "btn_batch_download") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "btn_batch_download") ;
        }

        if(MyTenderStatus.PRETENDERED.equals(myTenderStatus)){
            this.getView().setVisible(Boolean.TRUE, "baritemap1") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "baritemap1") ;
        }



        //网上答疑按钮
        //对应项目的“网上答疑节点”已激活&&“应答问询的最迟时间”还有时间&&“当前步骤”已到达“网上答疑节点”&&“我的投标状态”为“已投标”或“预投标”
        if(bidProject.getBoolean("bidanswerquestion") && (answerQuestionTime == null || answerQuestionTime.compareTo(nowDate) >= 0) && bidProject.getString("currentstep").contains("BidAnswerQuestion") && (MyTenderStatus.TENDERED.equals(myTenderStatus) || MyTenderStatus.PRETENDERED.equals(myTenderStatus))){
            this.getView().setVisible(Boolean.TRUE, "btn_online_answer") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "btn_online_answer") ;
        }
        //控制投标、撤回投标按钮的显示/隐藏
        if (isallowrevoke) {
            if (myTenderStatus.equals(MyTenderStatus.PRETENDERED) && bidProject.getBoolean("bidopen")) {
                this.getView().setVisible(Boolean.TRUE, "btn_tender", "unsubmit");
                this.getView().setEnable(Boolean.TRUE, "btn_tender");
            } else if (myTenderStatus.equals(MyTenderStatus.TENDERED) && bidProject.getBoolean("bidopen")) {
                this.getView().setEnable(Boolean.FALSE, "btn_tender");
            } else {
                this.getView().setVisible(Boolean.FALSE, "btn_tender", "unsubmit");
            }
        } else {
            if (myTenderStatus.equals(MyTenderStatus.PRETENDERED) && bidProject.getBoolean("bidopen")) {
                this.getView().setVisible(Boolean.TRUE, "btn_tender");
            } else {
                this.getView().setVisible(Boolean.FALSE, "btn_tender");
            }
        }

        Object bidprojectId = bidProject.getPkValue();
        Object supplierId = dataEntity.getDynamicObject("supplier").getPkValue();

        //澄清管理页签澄清按钮
        this.setVisibleClarifyBtn(bidprojectId,supplierId);
        //谈判管理页签邀请谈判按钮
        this.setVisibleNegotiateBtn(bidprojectId,supplierId);
        //申请函/邀请函
        //如果启用多标段，则拼接申请函、邀请函上的标段名称
        if(this.getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("enablemultisection")){
            StringBuilder sectionNameDesc = new StringBuilder();
            //遍历标段
            for (DynamicObject myTenderEntry : dataEntity.getDynamicObjectCollection("entry")) {
                //如果由申请函创建
                if(dataEntity.getBoolean("ispublicbid")){
                    //申请函标段描述
                    //判断是否已报名
                    if(!this.checkIsRegistration(myTenderEntry)){
                        sectionNameDesc.append(myTenderEntry.getString("sectionname"));
                        sectionNameDesc.append(';');
                    }
                }else{
                    //邀请函标段描述
                    //判断是否已接受邀请
                    if(this.checkIsAcceptInvitation(myTenderEntry)){
                        sectionNameDesc.append(myTenderEntry.getString("sectionname"));
                        sectionNameDesc.append(';');
                    }
                }
            }
            // This drops the trailing separator, so "A;B;" becomes "A;B". Both description fields
            // get the same text. When no section qualifies, both fields keep their previous
            // values.
            if(sectionNameDesc.length() > 0){
                dataEntity.set("apply_sectionnamedesc",sectionNameDesc.substring(0, sectionNameDesc.length() - 1));
                dataEntity.set("invite_sectionnamedesc",sectionNameDesc.substring(0, sectionNameDesc.length() - 1));
            }
        }

        //判断是否已超过开标截止时间
        Date bidopendeadline = null;
        if (bidProject != null) {
            bidopendeadline = CommonUtil.getOpenDeadLineDateFiled(bidProject);
        }
        boolean before = false;
        if(null != bidopendeadline){
            Date newDate = new Date();
            // before is true once the open deadline has passed. A missing deadline never counts as
            // passed.
            before = bidopendeadline.before(newDate);
        }
        //保证金缴纳记录
        List<Object> supplierIds = new ArrayList<Object>();
        // The source of the supplier ids depends on which payment form the constant resolves to.
        if("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))){
            supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
        }else {
            supplierIds = SupplierUtil.getSupplierPkArray();
        }

        //查询缴款记录
        DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list", this.getClass()),
                "id,status,realsum,type,modifytime,paytime,sectionname", new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getLong("id")),
                        new QFilter("supplier.id", "in", supplierIds)});

        DynamicObject[] bidPayList = null;

        //已中标的标段，不显示对应标段的投标保证金缴纳记录
        List<String> underTenderSectionList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(),supplierIds);

        if(tempBidPayArray != null && tempBidPayArray.length > 0){
            List<DynamicObject> tempBidPayList = new ArrayList<>();
            for(DynamicObject tempBidPay : tempBidPayArray){
                String type = tempBidPay.getString("type");
                // Type "1" payment records are dropped for sections this supplier has already won.
                // All other types are always kept.
                if("1".equals(type)){
                    String sectionName = tempBidPay.getString("sectionname");
                    if (StringUtils.isEmpty(sectionName)) {
                        // A record with no section name falls back to the localized default
                        // section name, so it can still match the list of won sections.
                        sectionName = ResManager.loadKDString("标段一","MyTenderEditPlugin_14",
                                "scm-ten-formplugin",new Object[0]);
                    }
                    //已经中标的标段  走自动转投标保证金的方式
                    if (CollectionUtils.isEmpty(underTenderSectionList)
                            || !underTenderSectionList.contains(sectionName)) {
                        tempBidPayList.add(tempBidPay);
                    }
                }else{
                    tempBidPayList.add(tempBidPay);
                }
            }
            // bidPayList stays null when no record survives. The checks below treat that the same
            // as having no payment records.
            if(tempBidPayList != null && tempBidPayList.size() > 0){
                bidPayList = new DynamicObject[tempBidPayList.size()];
                tempBidPayList.toArray(bidPayList);
            }
        }

        QFilter qFilter1 = new QFilter("id", "=", bidProject.getPkValue()) ;
        DynamicObject tempBidProject = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("project", this.getClass()), "id, billstatus, bidopentype", new QFilter[] { qFilter1 });

        DynamicObject bidOpen = null;
        String bidOpenType = tempBidProject.getString("bidopentype");
        // The bid open type decides which open record governs the pay button. Technical-first uses
        // the technical open and business-first uses the business open. Any other type takes the
        // project's bid_bidopen record.
        if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)){
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue()) ;
            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id, billstatus", new QFilter[] { qFilter }) ;;
        } else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)){
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue()) ;
            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id, billstatus", new QFilter[] { qFilter }) ;;
        }else {
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue()) ;
            bidOpen = QueryServiceHelper.queryOne("bid_bidopen", "id, billstatus", new QFilter[] { qFilter });
        }


        // 按照开标单状态和缴款记录控制纳保按钮
        if (null != bidOpen) {
            String billstatus = bidOpen.getString("billstatus");
            // The pay bar can show only when all of these hold: the open deadline has not passed,
            // payment records exist, the project is not invalid, and the open record's status is
            // neither "O" nor "P". At least one record must also be in status "0".
            if(!before && null != bidPayList && bidPayList.length != 0 && !BillStatusEnum.INVALID.getVal().equals(tempBidProject.getString("billstatus")) && !billstatus.equals("O") && !billstatus.equals("P")){
                //投标保证金的状态，只有 0 未纳保，才显示纳保按钮
                boolean status0 = false;
                if (bidPayList != null && bidPayList.length != 0) {
                    for(int i = 0 ; i < bidPayList.length ; i++) {
                        String status = bidPayList[i].getString("status");
                        if ("0".equals(status)) {
                            status0 = true;
                            break;
                        }
                    }
                }
                if (status0) {
                    this.getView().setVisible(Boolean.TRUE, "bar_pay");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "bar_pay");
                }
            }else{
                //已过开标截止时间、缴款记录没有数据、项目已作废或开标单状态不允许
                this.getView().setVisible(Boolean.FALSE, "bar_pay");
            }
        }else{
            // With no open record, the same rules apply without the open status check.
            if(null != bidPayList && bidPayList.length != 0 && !BillStatusEnum.INVALID.getVal().equals(tempBidProject.getString("billstatus")) && !before) {
                //投标保证金的状态，只有 0 未纳保，才显示纳保按钮
                boolean status0 = false;
                if (bidPayList != null && bidPayList.length != 0) {
                    for(int i = 0 ; i < bidPayList.length ; i++) {
                        String status = bidPayList[i].getString("status");
                        if ("0".equals(status)) {
                            status0 = true;
                            break;
                        }
                    }
                }
                if (status0) {
                    this.getView().setVisible(Boolean.TRUE, "bar_pay");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "bar_pay");
                }
            }else{
                //已过开标截止时间、缴款记录没有数据或项目已作废
                this.getView().setVisible(Boolean.FALSE, "bar_pay");
            }
        }
        // This runs last so that an untendered status hides the payment bar whatever the checks
        // above decided. Moving it earlier would let those checks show the bar again.
        if(MyTenderStatus.UNTENDERED.getValue().equals(myTenderStatus.getValue())){
            //未投标状态 直接隐藏缴纳记录标签页
            this.getView().setVisible(Boolean.FALSE, "bar_pay");
        }
    }
}
