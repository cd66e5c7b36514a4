package kd.scm.ten.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Edit plugin for a supplier's bid bill. It fills each section's tab from the bill entries, shows
 * or hides price and rate fields by project settings, and controls the submit and revoke buttons.
 */
public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {


    /**
     * Notifies project members about the submitted bid. Recipients are members whose
     * comma-separated respbusiness contains 06, 11 or 12, plus any director.
     */
    private void sendMessageToMember(DynamicObject data, DynamicObject bidopen, DynamicObject bidProject) {
        Object id = bidopen.get("id");
        bidProject.getString("name");
        HashMap<String, Object> msgParam = new HashMap<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        msgParam.put("pkId", id);

        msgParam.put("id", dataEntity.getPkValue());
        msgParam.put("title", null);
        msgParam.put("content", null);
        DynamicObject supplier = SupplierUtil.getSupplier();
        // App "ten" routes the message to the bid open form. Any other app routes it to the rebm
        // forms and uses the RESM supplier lookup.
        if ("ten".equals(this.getAppId())) {
            msgParam.put("appId", "bid");
            msgParam.put("formId", "bid_bidopen");
            msgParam.put("msgentity", "ten_bidding");
            msgParam.put("tplScene", "ten_bidding_tender");
        } else {
            msgParam.put("appId", "rebm");
            msgParam.put("formId", "rebm_bidopen");
            msgParam.put("msgentity", "resp_bidding");
            msgParam.put("tplScene", "resp_bidding_tender");
            supplier = SupplierUtil.getRESMSupplier();
        }
        // These are the keys the message link carries; both pkId and formId are put into msgParam.
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        msgParam.put("operation", "submit");
        List<Long> receiveUserIds = new ArrayList<>();
        HashSet<DynamicObject> memberSet = new HashSet<>();
        // Members are read from a fresh load of the project, not from the passed bidProject
        // object.
        DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
        DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");
        for (DynamicObject member : memberColl) {
            // A member with several matching codes, or one that is also a director, is added more
            // than once; memberSet keeps one entry per equal user object.
            String[] values = member.getString("respbusiness").split(",");
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])) {
                        memberSet.add(member.getDynamicObject("user"));
                    }
                }
            }
            if(member.getBoolean("isdirector")){
                memberSet.add(member.getDynamicObject("user"));
            }
        }
        // With no matching members, receiveUserIds is sent empty.
        if (!memberSet.isEmpty()) {
            for (DynamicObject set : memberSet) {
                receiveUserIds.add(set.getLong("id"));
            }
        }
        String notifyType = MessageChannelUtil.getNotifyType("ten_bidding_tender", "ten_bidding");
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
    }

    /**
     * Copies each bill entry into its section's controls. Every control key is a base name plus
     * the entry's mytenderentry id, e.g. texttax + 1001 gives texttax1001.
     */
    private void setTabContent(DynamicObject bidding) {
        DynamicObjectCollection entryColl = bidding.getDynamicObjectCollection("entry");
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        // Only doctype is loaded, because it alone decides which attachment panels are set up.
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "doctype");
        String docTypeStr = bidProject.getString("doctype");
        // An empty entry collection leaves every section control untouched.
        if (!entryColl.isEmpty()) {
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject biddingEntry = entryColl.get(i);
                String entryId = biddingEntry.getString("mytenderentry");
                this.getModel().setValue("texttenderprice" + entryId, biddingEntry.get("tenderprice"));
                this.getModel().setValue("textprojectmanage" + entryId, biddingEntry.get("projectmanage"));
                this.getModel().setValue("textnotaxtenderprice" + entryId, biddingEntry.get("notaxtenderprice"));
                this.getModel().setValue("texttax" + entryId, biddingEntry.get("tax"));
                this.getModel().setValue("textworkday" + entryId, biddingEntry.get("workday"));
                this.getModel().setValue("texttenderstate" + entryId, biddingEntry.get("tenderstate"));
                // pricevat and rate are stored as fractions and shown as percentages: 0.13 is
                // displayed as 13.
                this.getModel().setValue("textpricevat" + entryId, biddingEntry.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
                this.getModel().setValue("textrate" + entryId, biddingEntry.getBigDecimal("rate").multiply(new BigDecimal("100")));

                // The technical panel is used for TECHNICAL or MULTI documents. The commerce panel
                // below is used for BUSSINESS or MULTI. The invite and other panels are set for
                // every doc type.
                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)
                        || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                    String techKey = "attatech" + entryId;
                    AttachmentPanel techPanel = (AttachmentPanel) this.getView().getControl(techKey);
                    // The key is set and the panel expanded before updateView, so the refreshed
                    // panel keeps this state.
                    techPanel.setKey(techKey);
                    techPanel.setDefaultCollapse(false);
                    this.getView().updateView(techKey);
                }

                if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
                        || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                    String commerceKey = "attacommerce" + entryId;
                    AttachmentPanel commercePanel = (AttachmentPanel) this.getView().getControl(commerceKey);
                    commercePanel.setKey(commerceKey);
                    commercePanel.setDefaultCollapse(false);
                    this.getView().updateView(commerceKey);
                }
                String inviteKey = "attainvite" + entryId;
                AttachmentPanel invitePanel = (AttachmentPanel) this.getView().getControl(inviteKey);
                invitePanel.setKey(inviteKey);
                invitePanel.setDefaultCollapse(false);
                this.getView().updateView(inviteKey);

                String otherKey = "attaother" + entryId;
                AttachmentPanel otherPanel = (AttachmentPanel) this.getView().getControl(otherKey);
                otherPanel.setKey(otherKey);
                otherPanel.setDefaultCollapse(false);
                this.getView().updateView(otherKey);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // In VIEW status the dirty flag is cleared, so closing never asks to save.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            this.getModel().setDataChanged(false);
        }
        String close = this.getPageCache().get("closeMessage");
        if (close != null) {
            // A "close" marker in the page cache skips the data-change check for this close only.
            if (StringUtils.equals("close", close)) {
                e.setCheckDataChange(false);
            }
        }

        String billStatus = (String)this.getModel().getValue("billstatus");
        // For billstatus A or B the dirty flag is cleared, so no save prompt appears.
        if ("A".equals(billStatus) || "B".equals(billStatus)) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Sets visibility, enabled state and required flags for each section listed in list, then
     * decides whether submit and revoke stay available.
     */
    private void setPluginVisible(DynamicObject bidProject, List<Map<String, String>> list) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
        // This loads the project's bid open bills, leaving out those in status XX or J.
        DynamicObject[] openProjectArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "billstatus",
        		new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                new QFilter("billstatus", "not in", new String[]{"XX", "J"})});
        Date date = project.getDate("bidopendeadline");
        DynamicObject org = project.getDynamicObject("org");
        Boolean isratebidding = (Boolean) project.getBoolean("isratebidding");
        int bidType = project.getInt("bidtype");
        //根据标段类型设置字段是否必传、可见等情况
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> map = list.get(i);
            String setcionId =  map.get("id");
            // Rate bidding hides the price fields and shows the rate field. Otherwise price is
            // shown read-only and rate is hidden.
            if(isratebidding){
                this.getView().setVisible(Boolean.FALSE, new String[]{"texttenderprice" + setcionId});
                FieldEdit tenderPrice = (FieldEdit) this.getView().getControl("texttenderprice" + setcionId);
                tenderPrice.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{"textpricevat" + setcionId});
                FieldEdit pricevat = (FieldEdit) this.getView().getControl("textpricevat" + setcionId);
                pricevat.setMustInput(false);
                this.getView().setVisible(Boolean.TRUE, new String[]{"textrate" + setcionId});
                // bidType 0 shows project manager, work days and cost rate, hides the tax and
                // material columns, and makes textrate and costrate required.
                if(bidType == 0){
                    this.getView().setVisible(Boolean.TRUE, new String[]{"textprojectmanage" + setcionId});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"textworkday" + setcionId});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"costrate" + setcionId});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"texttenderprice" + setcionId});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"textnotaxtenderprice" + setcionId});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"texttax" + setcionId});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"textrate" + setcionId});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxprice"});//含税价
                    this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxamount"});//含税合计
                    this.getView().setVisible(Boolean.FALSE, new String[]{"taxrate"});//税率
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bd_taxrate"});//税率(基础资料)
                    this.getView().setVisible(Boolean.FALSE, new String[]{"taxamount"});//税额
                    this.getView().setVisible(Boolean.FALSE, new String[]{"excepttaxamount"});//不含税合计
                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});//物料
                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});//物料编号
                    this.getView().setVisible(Boolean.FALSE, new String[]{"model"});//规格型号
                    this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});//单位
                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialdes"});//物料描述
                    this.getView().setVisible(Boolean.FALSE, new String[]{"qty"});//数量
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem"});//资源事项
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resitemname"});//资源事项名称
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourcemodel"});//资源型号
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});//资源单位
                    this.setControlMustInput("textrate" + setcionId + ",costrate");
                    this.getView().setEnable(Boolean.TRUE, new String[]{"textrate" + setcionId});
                }
            }else{
                this.getView().setVisible(Boolean.TRUE, new String[]{"texttenderprice" + setcionId});
                this.getView().setVisible(Boolean.TRUE, new String[]{"textpricevat" + setcionId});
                this.getView().setVisible(Boolean.FALSE, new String[]{"textrate" + setcionId});
                this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});//成本价
                FieldEdit rate = (FieldEdit) this.getView().getControl("textrate" + setcionId);
                rate.setMustInput(false);
                this.getView().setEnable(Boolean.FALSE, new String[]{"texttenderprice" + setcionId});
                this.getView().setEnable(Boolean.FALSE, new String[]{"textnotaxtenderprice" + setcionId});
                this.getView().setEnable(Boolean.FALSE, new String[]{"texttax" + setcionId});
                this.getView().setEnable(Boolean.FALSE, new String[]{"textpricevat" + setcionId});

                // For any nonzero bidType, taxrate stays required. bidType 1 hides the resource
                // columns, and other values hide the material columns.
                if(bidType != 0){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"textprojectmanage" + setcionId});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"textworkday" + setcionId});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent"});//采购标的物
                    this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent,costrate"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"textpricevat" + setcionId});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"textrate" + setcionId});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"texttenderprice" + setcionId});

                    this.getView().setEnable(Boolean.FALSE, new String[]{"texttenderprice" + setcionId});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"textnotaxtenderprice" + setcionId});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"texttax" + setcionId});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"textpricevat" + setcionId});

                    EntryGrid entryEntityGrid = this.getControl("supplierdetail");

                    entryEntityGrid.setColumnProperty("inclutaxamount", "l", 55);
                    entryEntityGrid.setColumnProperty("taxrate", "l", 55);

                    this.setControlMustInput("bd_taxrate");
                    if(bidType == 1){
                        this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem"});//资源事项
                        this.getView().setVisible(Boolean.FALSE, new String[]{"resitemname"});//资源事项名称
                        this.getView().setVisible(Boolean.FALSE, new String[]{"resourcemodel"});//资源型号
                        this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});//资源单位
                    }else {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent"});//采购标的物
                        this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});//物料
                        this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});//物料编号
                        this.getView().setVisible(Boolean.FALSE, new String[]{"model"});//规格型号
                        this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});//单位
                    }
                    this.setControlMustInput("inclutaxprice,taxrate");
                }else{
                    this.getView().setVisible(Boolean.TRUE, new String[]{"textprojectmanage" + setcionId});//项目经理
                    this.getView().setVisible(Boolean.TRUE, new String[]{"textworkday" + setcionId});//预估工日
                    this.getView().setVisible(Boolean.TRUE, new String[]{"purentrycontent"});//采购标的物
                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});//物料
                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});//物料编号
                    this.getView().setVisible(Boolean.FALSE, new String[]{"model"});//规格型号
                    this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});//单位
                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialdes"});//物料描述
                    this.getView().setVisible(Boolean.FALSE, new String[]{"qty"});//数量
                    this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxprice"});//含税单价
                    this.getView().setEnable(Boolean.TRUE, new String[]{"inclutaxamount"});//含税合计
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem"});//资源事项
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resitemname"});//资源事项名称
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourcemodel"});//资源型号
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});//资源单位
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bd_taxrate"});//税率(基础资料)
                    this.setControlMustInput("inclutaxamount,taxrate");
                }
            }
        }


        // Any open bill in status P or O hides both buttons and returns early. None of the revoke
        // settings below are applied then.
        for (DynamicObject openProject : openProjectArray) {
            if (openProject != null) {
                String billStatus = openProject.getString("billstatus");
                if (billStatus.equals("XX") || billStatus.equals("P") || billStatus.equals("O")) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"unsubmit", "submit"});
                    return;
                }
            }
        }

        // Once the bid open deadline has passed, both buttons are hidden and the method returns. A
        // null deadline skips this check.
        if (date != null) {
            long nowTime = (new Date()).getTime();
            long dateTime = date.getTime();
            if (nowTime > dateTime) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"unsubmit", "submit"});
                return;
            }
        }




        // Without an org, orgId stays 0 for the parameter lookup and nothing is cached for the
        // org.
        long orgId = 0L;
        if (org != null) {
            // The org primary key must parse as a long.
            orgId = Long.parseLong(String.valueOf(org.getPkValue()));
            this.getPageCache().put("mianOrgPageCache", org.getPkValue().toString());
        }

        // The "revoke" system parameter decides whether the revoke button is shown at all.
        Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(), orgId, "revoke");
        IPageCache pageCache = this.getPageCache();
        if (isallowrevoke.booleanValue()) {
            //设置撤销投标按钮可见、可用
            this.getView().setVisible(Boolean.TRUE, new String[]{"unsubmit"});
            if (date != null) {
                long nowTime = (new Date()).getTime();
                long dateTime = date.getTime();
                // Before the deadline, revoke is enabled and pagecache is set to "1" so the tender
                // status check below runs.
                if (nowTime < dateTime) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"unsubmit"});
                    pageCache.put("pagecache", "1");
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
                }
            } else {
                // With no deadline, each open bill overwrites the enabled state, so the last bill
                // decides it. Status A or D enables revoke. With no open bills, the state is left
                // unchanged.
                for (DynamicObject openProject : openProjectArray) {
                    String billStatus = openProject.getString("billstatus");
                    if (!billStatus.equals("A") && !billStatus.equals("D")) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[]{"unsubmit"});
                        pageCache.put("pagecache", "1");
                    }
                }
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"unsubmit"});
        }



        // pagecache lives in the page cache, so a "1" written earlier on this page also triggers
        // the check. A TENDERED tender marks it "2". Any other status disables revoke.
        if (pageCache.get("pagecache") != null && pageCache.get("pagecache").equals("1")) {
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(
                    this.getModel().getDataEntity().getDynamicObject("mytender").getPkValue(),
                    TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderstatus");
            if (myTender.getString("tenderstatus").equals(MyTenderStatus.TENDERED.getValue())) {
                pageCache.put("pagecache", "2");
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
            }
        }
    }

    /**
     * Marks each comma-separated control key as required. Every key must name a FieldEdit control,
     * otherwise the cast throws.
     */
    private void setControlMustInput(String controlKeys) {
        String[] arr = controlKeys.split(",");
        for(String thisArg : arr){
            FieldEdit purTypeControl = (FieldEdit) this.getView().getControl(thisArg);
            purTypeControl.setMustInput(true);
        }
    }


    private String getAppId() {
        return this.getModel().getDataEntityType().getAppId();
    }

    private String getBidAppId() {
        // Maps app "resp" to "rebm" and every other app to "bid".
        return this.getAppId().equals("resp") ? "rebm" : "bid";
    }
}
