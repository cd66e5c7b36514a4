package kd.scm.ten.formplugin.edit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.RevokeBidUtil;

/**
 * Edit page for a supplier's tender. It fills supplier detail from the latest online bid and
 * controls the tender and revoke buttons from bid open, deadline and publish state.
 */
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener, AttachmentDownloadListener{

    /**
     * 清标报告显示策略
     *
     */
    public void setVisibleByMaterialpurAndRateClarify(){
        IFormView view = this.getView();
        String STAMP = "clarify";
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        // The project is reloaded from storage so that bidtype and isratebidding come from the
        // saved project record.
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),FormTypeConstants.getFormConstant("project", this.getClass()));
        int bidType = bidProject.getInt("bidtype");
        Boolean isratebidding = bidProject.getBoolean("isratebidding");
        //是否物资采购
        if (bidType != 0) {
            view.setVisible(true, new String[]{STAMP + "tenderprice",
                    STAMP + "tax",STAMP + "pricevat",STAMP + "notaxtenderprice",STAMP + "baseunit"});
            view.setVisible(false,new String[]{STAMP + "rate",STAMP + "projectmanage",STAMP + "workday"});
            view.setVisible(true,new String[]{STAMP + "materialdes", STAMP + "qty", STAMP + "inclutaxprice"});
            view.setVisible(false,new String[]{STAMP + "purentrycontent",STAMP + "costrate"});
            // Type 1 hides the resource columns. Any other non-zero type hides the material
            // columns instead.
            if(bidType == 1){
                this.getView().setVisible(false, new String[]{STAMP + "resourceitem", STAMP + "resitemname", STAMP + "resourcemodel", STAMP + "resourceunit"});
            }else{
                this.getView().setVisible(false, new String[]{STAMP + "materialid", STAMP + "materialname", STAMP + "model", STAMP + "unit"});
            }
        } else {
            view.setVisible(false, new String[]{STAMP + "materialid",
                    STAMP + "materialname",STAMP + "model",STAMP + "unit",STAMP + "baseunit",
                    STAMP + "materialdes",STAMP + "qty", STAMP + "inclutaxprice"});
            if("resp".equals(this.getAppId())){
                this.getView().setVisible(false, new String[]{STAMP + "resourceitem", STAMP + "resitemname", STAMP + "resourcemodel", STAMP + "resourceunit"});
            }
            // This column id is written out in full instead of being built from the prefix.
            view.setVisible(false, new String[]{"clarify_bd_taxrate"});
            view.setVisible(true, new String[]{STAMP + "projectmanage",STAMP + "workday"});
            view.setVisible(true, new String[]{STAMP + "purentrycontent"});
            if(isratebidding){//是否费率招标
                view.setVisible(false, new String[]{STAMP + "tenderprice",
                        STAMP + "tax",STAMP + "pricevat",STAMP + "notaxtenderprice"});
                view.setVisible(true, new String[]{STAMP + "rate"});
                // This hides purentrycontent again after the branch above showed it. The later
                // call wins, so rate bidding ends with it hidden.
                view.setVisible(false, new String[]{STAMP + "purentrycontent", STAMP + "inclutaxamount",STAMP + "taxrate",
                        STAMP + "taxamount",STAMP + "excepttaxamount"});
                view.setVisible(true, new String[]{STAMP + "costrate"});
            }else{
                view.setVisible(true, new String[]{STAMP + "tenderprice",
                        STAMP + "tax",STAMP + "pricevat",STAMP + "notaxtenderprice"});
                view.setVisible(false, new String[]{STAMP + "rate"});
                view.setVisible(true, new String[]{STAMP + "purentrycontent", STAMP + "inclutaxamount",STAMP + "taxrate",
                        STAMP + "taxamount",STAMP + "excepttaxamount"});
                view.setVisible(false, new String[]{STAMP + "costrate"});
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        this.getModel().getDataEntityType();
        // The project must have an org, since its id is the key for reading the revoke parameter.
        String orgPk  = bidProject.getDynamicObject("org").getPkValue().toString();
        long orgId = Long.parseLong(orgPk);
        Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(),orgId,"revoke");
        this.beforeBindData_handlerCacheData(dataEntity);

        String isFromPublish = dataEntity.getString("isformpublish");
        if(!isFromPublish.equals("1")){
            this.beforeBindData_handlerSupplierInvitation(dataEntity, bidProject);
        }
        this.beforeBindData_handlerBtn(dataEntity, bidProject,isallowrevoke);
        this.beforeBindData_handlerLogo(dataEntity, bidProject);
        this.beforeBindData_handlerBidInfo(dataEntity, bidProject);
        this.beforeBindData_handleSupplierDetail(dataEntity);
        this.beforeBindData_hideRate(bidProject);
        //设置投标和撤销投标按钮
        setVisableplugin(bidProject,dataEntity,isallowrevoke);
        String backBidType = dataEntity.getString("backbidtype");
        Date backDeadLineTime = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
        this.getView().getModel().setValue("backdeadlinetime", backDeadLineTime);
        // Binding has just written the deadline and appended supplier detail rows. Clearing the
        // changed flag keeps those writes from marking the form as edited.
        this.getModel().setDataChanged(false);

    }


    /**
     * This returns the app of the form's own entity type, which may differ from getFromAppId used
     * elsewhere.
     */
    public String getAppId(){
        return this.getModel().getDataEntityType().getAppId();

    }

    //判断是否显示和使用撤销投标按钮
    public void setVisableplugin(DynamicObject bidProject, DynamicObject mytender, Boolean isallowrevoke){
        //判断是否开标设置投标、撤销投标按钮显隐
        final DynamicObject[] bidopenArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "billstatus,opentype",
                new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue())});

        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject
                .getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()),
                "ismaterialpur,isratebidding,isallowrevoke,bidopendeadline,org");
        Date date = project.getDate("bidopendeadline");
        String backbidtype = mytender.getString("backbidtype");
        // Any bid open record in state O or P hides both buttons and ends the method. MULTI
        // matches whatever the back bid type is. TECHNICAL and BUSSINESS match only when the
        // tender's back bid type is the same.
        if (bidopenArray != null){
            for (DynamicObject openProject : bidopenArray) {
                String billStatus = openProject.getString("billstatus");
                String openType = openProject.getString("opentype");
                if(StringUtils.isNotEmpty(openType) && openType.equals("MULTI")) {
                    if (billStatus.equals("O") || billStatus.equals("P")) {
                        this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                        return;
                    }
                }else if(StringUtils.isNotEmpty(backbidtype) && backbidtype.equals("TECHNICAL") && StringUtils.isNotEmpty(openType) && openType.equals("TECHNICAL")){
                    if (billStatus.equals("O") || billStatus.equals("P")) {
                        this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                        return;
                    }
                }else if(StringUtils.isNotEmpty(backbidtype) && backbidtype.equals("BUSSINESS") && StringUtils.isNotEmpty(openType) && openType.equals("BUSSINESS")) {
                    if (billStatus.equals("O") || billStatus.equals("P")) {
                        this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                        return;
                    }
                }
            }
        }

        // Once the bid open deadline has passed, both buttons are hidden whatever the revoke
        // setting.
        if (date != null) {
            long nowTime = new Date().getTime();
            long dateTime = date.getTime();
            if (nowTime > dateTime) {
                this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                return;
            }
        }
        // Returning here also skips the invalid-supplier check below, so the tender button keeps
        // whatever visibility the earlier steps gave it.
        if(!isallowrevoke){
            this.getView().setVisible(false, new String[]{"unsubmit"});
            return;
        }else{
            String tenderstatus = mytender.getString("tenderstatus");
            // Revoke starts disabled and is re-enabled only when the tender is in the tendered
            // state and either the deadline is still ahead or, with no deadline, some bid open
            // record is not in state O or P. An empty bid open result leaves it disabled.
            this.getView().setEnable(false,new String[]{"unsubmit"});
            if(tenderstatus.equals(MyTenderStatus.TENDERED.getValue()) && isallowrevoke){
                if( date != null) {
                    long nowTime = new Date().getTime();
                    long dateTime = date.getTime();
                    if (nowTime < dateTime){
                        this.getView().setEnable(true,new String[]{"unsubmit"});
                    }
                }else{
                    if(bidopenArray != null){
                        for (DynamicObject openProject : bidopenArray) {
                            String billStatus = openProject.getString("billstatus");
                            if (!billStatus.equals("O") && !billStatus.equals("P")) {
                                //未开标
                                this.getView().setEnable(true,new String[]{"unsubmit"});
                            }
                        }
                    }else{
                        this.getView().setEnable(true,new String[]{"unsubmit"});
                    }
                }

            }
        }


        Object tenderSuplierID = ((DynamicObject)this.getModel().getValue("supplier")).getPkValue();
        String appId = this.getFromAppId();
        // Only the newest publish record whose status is outside the listed states is checked for
        // this supplier.
        DynamicObject[] bidpublishList = BusinessDataServiceHelper.load(appId + "_bidpublish", "id",
                new QFilter[] {
                        new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("billstatus", "not in", new String[] {"A", "B", "XX", "J", "X"})
                }, "createtime desc");
        if(bidpublishList.length>0){
            DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidpublishList[0].getPkValue(), appId + "_bidpublish");
            DynamicObjectCollection publishSectionColl = bidpublish.getDynamicObjectCollection("bidsection");
            boolean isInvalid = false;
            for (int i = 0; i < publishSectionColl.size(); i++) {
                DynamicObject publishSection = publishSectionColl.get(i);
                DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject row : supplierEntryColl) {
                    Long supplierID = row.getDynamicObject("supplier").getLong("id");
                    String invalidflag = row.getString("invalidflag");
                    // A supplier counts as invalid if any section of that publish flags it. The
                    // flag is matched by containing "1".
                    if(tenderSuplierID.equals(supplierID) && invalidflag != null && invalidflag.contains("1")){
                        isInvalid = true;
                    }
                }
            }
            if(isInvalid){
                this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                // The cache key records the invalid state for the rest of the page.
                this.getPageCache().put("supplierInvalid","supplierInvalid");
            }
        }

    }

    public void beforeBindData_handleSupplierDetail(DynamicObject dataEntity) {
        String tenOnlineBidFormId = TenFormTypeConstants.getFormConstant("online_bid", this.getClass());
        // Only the newest online bid for this tender is used. With none, the tender's supplier
        // detail is left as it is.
        DynamicObject[] tenOnlineBidDataArray = BusinessDataServiceHelper.load(tenOnlineBidFormId, "id, billstatus",
                new QFilter[]{new QFilter("mytender", "=", dataEntity.getPkValue())}, "createtime desc");
        DynamicObject tenOnlineBidData = null;
        if (tenOnlineBidDataArray != null && tenOnlineBidDataArray.length > 0) {
            tenOnlineBidData = tenOnlineBidDataArray[0];
        }
        if (tenOnlineBidData != null) {
            String tenOnlineBidDetailFormId = TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass());
            DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(tenOnlineBidDetailFormId,
                    "billstatus,sectionstatus,sectionname,projectmanage,tenderprice,pricevat,tax,notaxtenderprice,rate," +
                            "illustration,workday,techfilenum,busfilenum,invitefilenum,otherfilenum," +
                            "supplierdetail," +
                            "supplierdetail.purentrycontent, " +
                            "supplierdetail.purentryproject," +
                            "supplierdetail.resourceitem,"+
                            "supplierdetail.materialid," +
                            "supplierdetail.baseunit," +
                            "supplierdetail.materialdes, " +
                            "supplierdetail.qty, " +
                            "supplierdetail.inclutaxprice," +
                            "supplierdetail.inclutaxamount," +
                            "supplierdetail.bd_taxrate," +
                            "supplierdetail.taxrate, " +
                            "supplierdetail.taxamount," +
                            "supplierdetail.excepttaxamount," +
                            "supplierdetail.costrate",
                    new QFilter[]{new QFilter("onlinebidid", "=", tenOnlineBidData.getPkValue())});
            DynamicObjectCollection myTenderEntryColl = dataEntity.getDynamicObjectCollection("entry");
            Map<String, DynamicObject> myTenderEntryMap = new HashMap<>();
            if (myTenderEntryColl != null && !myTenderEntryColl.isEmpty()) {
                for (DynamicObject myTenderEntry : myTenderEntryColl) {
                    // Entries are keyed by section name. If two entries share a name, the later
                    // one wins and the earlier one receives no detail rows.
                    myTenderEntryMap.put(myTenderEntry.getString("sectionname"), myTenderEntry);
                }
            }
            for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                String sectionName = onlineBidDetail.getString("sectionname");
                DynamicObject myTenderEntry = myTenderEntryMap.get(sectionName);
                if (myTenderEntry != null) {
                    DynamicObjectCollection myTenderSupplierDetailEntry = myTenderEntry.getDynamicObjectCollection("supplierdetail");
                    DynamicObjectCollection onlineBidSupplierDetailColl = onlineBidDetail.getDynamicObjectCollection("supplierdetail");
                    if (onlineBidSupplierDetailColl != null && !onlineBidSupplierDetailColl.isEmpty()) {
                        for (DynamicObject onlineBidSupplierDetail : onlineBidSupplierDetailColl) {
                            // Rows are appended, never cleared, so the copied detail adds to
                            // whatever the entry already holds.
                            DynamicObject myTenderSupplierDetail = myTenderSupplierDetailEntry.addNew();
                            myTenderSupplierDetail.set("purentrycontent", onlineBidSupplierDetail.get("purentrycontent"));
                            myTenderSupplierDetail.set("materialid", onlineBidSupplierDetail.get("materialid"));
                            myTenderSupplierDetail.set("baseunit", onlineBidSupplierDetail.get("baseunit"));
                            myTenderSupplierDetail.set("purentryproject", onlineBidSupplierDetail.get("purentryproject"));
                            myTenderSupplierDetail.set("materialdes", onlineBidSupplierDetail.get("materialdes"));
                            myTenderSupplierDetail.set("qty", onlineBidSupplierDetail.get("qty"));
                            myTenderSupplierDetail.set("inclutaxprice", onlineBidSupplierDetail.get("inclutaxprice"));
                            myTenderSupplierDetail.set("inclutaxamount", onlineBidSupplierDetail.get("inclutaxamount"));
                            myTenderSupplierDetail.set("bd_taxrate", onlineBidSupplierDetail.get("bd_taxrate"));
                            // The online bid keeps the tax rate as a fraction while this entry
                            // shows it as a percentage, so 0.13 becomes 13. The cost rate on the
                            // next copy is scaled the same way.
                            myTenderSupplierDetail.set("taxrate", onlineBidSupplierDetail.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                            myTenderSupplierDetail.set("taxamount", onlineBidSupplierDetail.get("taxamount"));
                            myTenderSupplierDetail.set("excepttaxamount", onlineBidSupplierDetail.get("excepttaxamount"));
                            myTenderSupplierDetail.set("costrate", onlineBidSupplierDetail.getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            // The resource item is copied only when the form's entity belongs to
                            // the "resp" app.
                            if("resp".equals(this.getAppId())){
                                myTenderSupplierDetail.set("resourceitem", onlineBidSupplierDetail.get("resourceitem"));
                            }
                        }
                    }
                }
            }
        }
    }

}
