/*
 * Drives the supplier's online bid detail form. When the form binds, initTenDidDetail fills a new
 * detail from the bid project section passed in the "parentParam" custom parameter, copies the
 * supplier's republish description and attachments into the bill, and scales the stored rate
 * fractions to percentages. afterBindData then sets the required, visible and enabled fields and
 * the reback and republish panels. While the supplier edits, propertyChanged recomputes each row's
 * tax and the header totals and overall VAT rate. beforeDoOperation divides the rates by 100 for
 * save and submit and afterDoOperation multiplies them back, so the percentage form only ever
 * lives in the view.
 */
package kd.scm.ten.formplugin.onlinebid;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.ten.common.util.AttachmentUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * @Description 供应商在线投标：投标明细界面
 */
public class TenOnlineBidDetailEditPlugin extends AbstractBillPlugIn {

    /**
     * Fills and converts the data before the view binds it; clearing the changed flag afterwards
     * keeps the values written by initTenDidDetail from counting as edits, so merely opening the
     * form does not leave it marked as modified.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTenDidDetail();
        this.getModel().setDataChanged(false);
    }

    /**
     * Runs after binding because the visibility rules read the bid project and the section name
     * from the bound model.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setControlMustInputVisible();
        this.setRebackPanleVisiable();
        this.setRePublishPanleVisiable();
    }

    /**
     * Shows "republishpanle" only when all of these hold: the project has more than one bid
     * publish, the current supplier is not new in the latest publish (isnewbill '1'), it is not
     * new in a completed invitation while the publish source is "resupplierInvitation", the form
     * was not opened from a reback bid, and rounds is not 1. Every other case hides it.
     */
    @SuppressWarnings("unchecked")
    private void setRePublishPanleVisiable() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParamMap = (Map<String, Object>) formShowParameter.getCustomParam("parentParam");
        Object bidProjectId = customParamMap.get("bidProjectId");
        int rounds = (Integer) customParamMap.get("rounds");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The entity name prefix before its first underscore picks the application: "ten" reads
        // the "bid_" forms and any other prefix reads the "rebm_" forms, so one plugin serves both
        // form families.
        String appId = dataEntity.getDynamicObjectType().getName().split("_")[0];
        String bidAppId = "ten".equalsIgnoreCase(appId) ? "bid" : "rebm";

        // Only the number of publishes is used below, so just the id field is loaded.
        DynamicObject[] load = BusinessDataServiceHelper.load(bidAppId + "_bidpublish", "id", new QFilter[]{new QFilter("bidproject", "=", bidProjectId)});
        boolean isnew=false;
        boolean isnew_invitation=false;

        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(bidAppId + "_bidpublish",
                new QFilter[]{new QFilter("bidproject", "=", bidProjectId), new QFilter("isnewbill", "=", '1')});
        Object source = bidPublish == null ? null : bidPublish.get("source");
        // The supplier keys come from a different helper per application, and only the first key
        // in the list is compared below.
        List<Object> supplierPkArray = "ten".equalsIgnoreCase(appId) ? SupplierUtil.getSupplierPkArray() :
                SupplierUtil.getRESMSupplierByUserPkArray();
        // whether the current supplier is marked as newly added in the latest publish
        if (null != bidPublish){
            DynamicObjectCollection bidSections = bidPublish.getDynamicObjectCollection("bidsection");
            OrmLocaleValue sectionnames = (OrmLocaleValue) this.getModel().getValue("sectionname");
            String sectionName = sectionnames.getLocaleValue();
            // Sections are matched by localized name, not by id; if several supplier entries
            // match, the last one's isnew flag wins.
            for (int i=0;i<bidSections.size();i++) {
                OrmLocaleValue publish_SectionNames = (OrmLocaleValue)(bidSections.get(i)).get("sectionname");
                String publish_SectionName = publish_SectionNames.getLocaleValue();
                if (publish_SectionName.equals(sectionName)) {
                    DynamicObjectCollection supplierentry = bidSections.get(i).getDynamicObjectCollection("supplierentry");
                        for (int j=0;j<supplierentry.size();j++) {
                            if (supplierentry.get(j).getDynamicObject("supplier").getPkValue().equals(supplierPkArray.get(0))) {
                                isnew = supplierentry.get(j).getBoolean("isnew");
                            }
                        }
                }
            }
        }
        // Unboxed straight from the parameter map, so the parent must always pass "fromReBackBid".
        boolean fromReBackBid = (Boolean) customParamMap.get("fromReBackBid");
        // Only an invitation with billstatus "C" supplies the flag, while the count on the next
        // statement covers invitations in any status.
        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(bidAppId + "_supplierinvitation",
                new QFilter[]{new QFilter("bidproject", "=", bidProjectId),new QFilter("billstatus", "=", "C")});

        DynamicObject[] supplierInvitations = BusinessDataServiceHelper.load(bidAppId + "_supplierinvitation", "id", new QFilter[]{new QFilter("bidproject", "=", bidProjectId)});
        // whether the current supplier is marked as newly added in the supplier invitation
        if (null != supplierInvitation && supplierInvitations.length != 1){
            DynamicObjectCollection bidSections_invitation = supplierInvitation.getDynamicObjectCollection("bidsection");
            // Here the section name is read as a plain string from the entity, unlike the
            // localized value compared for the publish.
            String sectionName = dataEntity.getString("sectionname");
            for (int i=0;i<bidSections_invitation.size();i++) {
                String invitation_SectionName = bidSections_invitation.get(i).getString("sectionname");
                if (invitation_SectionName.equals(sectionName)) {
                    DynamicObjectCollection supplierentry = bidSections_invitation.get(i).getDynamicObjectCollection("supplierentry");
                    for (int j=0;j<supplierentry.size();j++) {
                        if (supplierentry.get(j).getDynamicObject("supplier").getPkValue().equals(supplierPkArray.get(0))) {
                            isnew_invitation = supplierentry.get(j).getBoolean("isnew");
                        }
                    }
                }
            }
        }

        // The checks run in order and the first one that holds hides the panel. For example, a
        // supplier in round 2 that is not marked new anywhere and not coming from a reback sees
        // it, while rounds 1 hides it regardless.
        if (load.length > 1) {
            if (isnew) {
                this.getView().setVisible(false,"republishpanle");
            }
            else if (isnew_invitation && "resupplierInvitation".equals(source)){
                this.getView().setVisible(false,"republishpanle");
            }
            else if (fromReBackBid) {
                this.getView().setVisible(false,"republishpanle");
            }
            else if (rounds == 1) {
                this.getView().setVisible(false,"republishpanle");
            }
            else {
                this.getView().setVisible(true,"republishpanle");
            }
        } else {
            this.getView().setVisible(false,"republishpanle");
        }
    }

    /**
     * The reback panel is visible exactly when the parent passed fromReBackBid as true; a missing
     * value fails on unboxing.
     */
    @SuppressWarnings("unchecked")
    protected void setRebackPanleVisiable(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParamMap = (Map<String, Object>) formShowParameter.getCustomParam("parentParam");
        boolean fromReBackBid = (Boolean) customParamMap.get("fromReBackBid");
        this.getView().setVisible(fromReBackBid,"rebackpanle");
    }

    /**
     * Initializes the online bid detail.
     */
    @SuppressWarnings("unchecked")
    public void initTenDidDetail() {
        // Keys converted with toString must be present in "parentParam"; the other values are
        // passed on as they are and may be null.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParamMap = (Map<String, Object>) formShowParameter.getCustomParam("parentParam");
        Object myTenderId = customParamMap.get("myTenderId");
        Object bidProjectId = customParamMap.get("bidProjectId");
        String sectionId = customParamMap.get("sectionId").toString();
        String sectionName = customParamMap.get("sectionName").toString();
        String sectionStatus = customParamMap.get("sectionStatus").toString();
        String backBidWay = customParamMap.get("backBidWay").toString();
        String backBidType = customParamMap.get("backBidType").toString();
        Object supplierId = customParamMap.get("supplierId");
        Object onlineBidId = customParamMap.get("onlineBidId");

        // Only a new bill (ADDNEW) is pre-filled from the project; an existing bill keeps its
        // stored values and only gets the republish copy and the percentage scaling below.
        OperationStatus status = formShowParameter.getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection supplierDetailCol = dataEntity.getDynamicObjectCollection("supplierdetail");

        if (OperationStatus.ADDNEW.equals(status)) {
            // The project form id is resolved from this plugin's class, and the currency and bid
            // type come from that project.
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
            /* copy project and section information into the bid detail */
            this.getModel().setValue("bidproject", bidProjectId);
            this.getModel().setValue("projectsectionid", sectionId);
            this.getModel().setValue("sectionname", sectionName);
            this.getModel().setValue("sectionstatus", sectionStatus);
            this.getModel().setValue("onlinebidid", onlineBidId);
            this.getModel().setValue("currency", bidProject.get("currency"));
            this.getModel().setValue("mytenderid", myTenderId);
            this.getModel().setValue("backbidtype", backBidType);
            this.getModel().setValue("backbidway", backBidWay);

            String bidType = bidProject.getString("bidtype");
            DynamicObjectCollection projectSectionCol = bidProject.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < projectSectionCol.size(); i++) {
                DynamicObject projectSection = projectSectionCol.get(i);
                // The section is matched by comparing its primary key as a string with the
                // sectionId parameter; its workload becomes the bill's workday.
                if (sectionId.equals(projectSection.getPkValue().toString())) {
                    this.getModel().setValue("workday", projectSection.get("workload"));

                    DynamicObjectCollection projectEntryCol = projectSection.getDynamicObjectCollection("projectentry");
                    // One detail row is appended per project entry in project order, copying
                    // content, material, unit, description and quantity.
                    for (DynamicObject projectEntry : projectEntryCol) {
                        DynamicObject supplierDetail = supplierDetailCol.addNew();
                        supplierDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
                        supplierDetail.set("materialid", projectEntry.get("materialid"));
                        supplierDetail.set("baseunit", projectEntry.get("baseunit"));
                        supplierDetail.set("purentryproject", projectEntry.get("purentryproject"));
                        supplierDetail.set("materialdes", projectEntry.get("materialdes"));
                        supplierDetail.set("qty", projectEntry.get("qty"));

                        // Resource items are copied only for resource-type bids; other types leave
                        // that field unset.
                        if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
                            supplierDetail.set("resourceitem", projectEntry.get("resourceitem"));
                        }
                    }
                }
            }
        }
        // Marks every detail row, whether added above or loaded, as push-changed on its data
        // entity state.
        supplierDetailCol.forEach(entry -> entry.getDataEntityState().setPushChanged(true));
        // The copy runs inside its own TXHandle from TX.requiresNew, closed by try-with-resources.
        // Any Throwable from it, checked or not, is rethrown as a KDBizException that carries only
        // the original message, so beforeBindData stops with that message.
        try(final  TXHandle handle = TX.requiresNew()) {
            try {
                copyDescAndAttachFromRePublish(sectionName,supplierId,bidProjectId,dataEntity);
            } catch (Throwable ex) {
                throw new KDBizException(ex.getMessage());
            }
        }

        // rates are stored as fractions and shown as percentages
        BigDecimal pricevat = dataEntity.getBigDecimal("pricevat").multiply(new BigDecimal("100"));
        // For example, a stored pricevat of 0.13 shows as 13. beforeDoOperation divides by 100
        // again, so both conversions must change together or a saved rate moves by a factor of
        // 100.
        dataEntity.set("pricevat", pricevat);
        BigDecimal rate = dataEntity.getBigDecimal("rate").multiply(new BigDecimal("100"));
        dataEntity.set("rate", rate);

        // Row tax and cost rates get the same scaling; a row taxrate of 0.09 becomes 9, the unit
        // that propertyChanged expects when it divides by 100.
        for (DynamicObject supplierDetail : supplierDetailCol) {
            BigDecimal taxRate = supplierDetail.getBigDecimal("taxrate").multiply(new BigDecimal("100"));
            BigDecimal costRate = supplierDetail.getBigDecimal("costrate").multiply(new BigDecimal("100"));
            supplierDetail.set("taxrate", taxRate);
            supplierDetail.set("costrate", costRate);
        }
    }

    /**
     * Copies the supplier's republish description and attachments from the bid publish whose id is
     * "bidpublishid" in "parentParam". It returns without touching the bill when that publish, the
     * section named sectionName, or a supplier entry for supplierId with tenderstrategy "NEEDBID"
     * or empty is not found. Once an entry is found, the description is overwritten and the
     * attachment panel is emptied before the publish's attachments are copied in, so reopening
     * does not pile up copies.
     */
    @SuppressWarnings("unchecked")
    public void copyDescAndAttachFromRePublish(String sectionName,Object supplierId,Object bidProjectId,DynamicObject dataEntity){
        String appId = dataEntity.getDynamicObjectType().getName().split("_")[0];
        String bidAppId = "ten".equalsIgnoreCase(appId) ? "bid" : "rebm";
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParamMap = (Map<String, Object>) formShowParameter.getCustomParam("parentParam");


        int rounds = (Integer) customParamMap.get("rounds");
        Object bidPublishId =  customParamMap.get("bidpublishid");
        // Loads only the fields needed to reach the section, the supplier entry, its strategy,
        // description and attachments.
        DynamicObject[] bidPublishs = BusinessDataServiceHelper.load(bidAppId + "_bidpublish", "bidsection,sectionname,supplierentry,supplier,repdescription,tenderstrategy,republishattachment", new QFilter[]{new QFilter("id", "=", bidPublishId)});
        if(bidPublishs.length==0){
            return;
        }
            DynamicObject rebackBid = bidPublishs[0];
            DynamicObjectCollection bidsection = rebackBid.getDynamicObjectCollection("bidsection");
            // The first section with the same name is used, so names, not ids, link the bill to
            // the publish section.
            Optional<DynamicObject> sectionEntry = bidsection.stream().filter(section -> section.getString("sectionname").equals(sectionName)).findFirst();
            if(!sectionEntry.isPresent()){
                return;
            }
            DynamicObjectCollection supplierentry = sectionEntry.get().getDynamicObjectCollection("supplierentry");

            // Keys are compared as strings, so a numeric key and a string parameter with the same
            // digits match; for example, key 1001 matches supplierId "1001".
            Optional<DynamicObject> supEntry = supplierentry.stream().filter(entry -> "NEEDBID".equals(entry.get("tenderstrategy")) || "".equals(entry.get("tenderstrategy"))).filter(entry -> String.valueOf(entry.getDynamicObject("supplier").getPkValue()).equals(String.valueOf(supplierId))).findFirst();

           if(!supEntry.isPresent()){
               return;
           }
            DynamicObject entry = supEntry.get();
            String privateDesc = entry.getString("repdescription");
            // Null and empty descriptions both leave republishdesc empty, replacing any earlier
            // value.
            if(privateDesc!=null && !privateDesc.isEmpty()){
                dataEntity.set("republishdesc", privateDesc);
            }else{
                dataEntity.set("republishdesc", "");
            }

            DynamicObjectCollection attachments = entry.getDynamicObjectCollection("republishattachment");


            // Collects the distinct attachment keys, each taken from the fbasedataid reference of
            // a row in the entry's attachment field.
            Set<Object> attachIdSet = new HashSet<>(16);

            if(attachments.size()>0){
                for (DynamicObject attachment : attachments) {
                    DynamicObject data = attachment.getDynamicObject("fbasedataid");
                    Object attachId = data.getPkValue();
                    attachIdSet.add(attachId);
                }
            }
            AttachmentPanel control = (AttachmentPanel)this.getView().getControl("republishattach");
            List<Map<String, Object>> attachmentData = control.getAttachmentData();

            // clear the existing attachments before copying the republish ones
            for (Iterator<Map<String, Object>> iterator = attachmentData.iterator(); iterator.hasNext(); ) {
                // Each panel entry is removed both through AttachmentServiceHelper, keyed by its
                // entity number, bill key and uid, and from the control itself.
                Map map =  iterator.next();
                String formId = map.get("entityNum").toString();
                Object pkId = map.get("billPkId");
                Object fileUid = map.get("uid");
                AttachmentServiceHelper.remove(formId,pkId,fileUid);
                control.remove(map);
            }

            // Copies the collected attachments by id onto "republishattach" for this entity type
            // and bill id.
            AttachmentUtil.copyAttachFieldToAttachPanelByAttachId(attachIdSet, dataEntity.getDataEntityType().getName(), dataEntity.get("id"), "republishattach");


    }

    /**
     * Sets the required and visible fields according to the bid project's bidding mode and bid type.
     */
    public void setControlMustInputVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // Rate bidding and bid type come from the bound bid project, so the project must already
        // be set, as initTenDidDetail does for a new bill.
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        Boolean isRateBidDing = bidProject.getBoolean("isratebidding");

        String bidType = bidProject.getString("bidtype");

        // In rate bidding the supplier bids a rate instead of a price: tenderprice and pricevat
        // are hidden and optional, and rate becomes required.
        if (isRateBidDing) {
            FieldEdit tenderPrice = (FieldEdit) this.getView().getControl("tenderprice");
            tenderPrice.setMustInput(false);
            FieldEdit priceVatFieldEdit = (FieldEdit) this.getView().getControl("pricevat");
            priceVatFieldEdit.setMustInput(false);
            FieldEdit rate = (FieldEdit) this.getView().getControl("rate");
            rate.setMustInput(true);
            this.getView().setVisible(Boolean.FALSE, new String[]{"tenderprice", "pricevat"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"rate"});

            // A project-type rate bid also requires a cost rate per row. It hides every price,
            // tax, material and resource column, leaving work day, project manage, rate and cost
            // rate; taxrate becomes optional along with its hidden column.
            if (BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                FieldEdit costRateEdit = (FieldEdit) this.getView().getControl("costrate");
                costRateEdit.setMustInput(true);

                this.getView().setEnable(Boolean.TRUE, new String[]{"pricevat"});

                this.getView().setVisible(Boolean.TRUE, new String[]{"projectmanage", "workday", "rate"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"tenderprice", "notaxtenderprice", "tax"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxprice", "inclutaxamount", "taxrate", "bd_taxrate", "taxamount", "excepttaxamount",
                        "materialname", "materialid", "materialdes", "model", "unit", "baseunit",
                        "qty", "resourceitem", "resitemname", "resourcemodel", "resourceunit"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"costrate"});
                FieldEdit taxRatePrice = (FieldEdit) this.getView().getControl("taxrate");
                taxRatePrice.setMustInput(false);
            }
        } else {
            // Price bidding hides and frees the rate fields and makes the header totals read-only,
            // since propertyChanged computes them from the rows.
            FieldEdit rate = (FieldEdit) this.getView().getControl("rate");
            rate.setMustInput(false);
            this.getView().setVisible(Boolean.TRUE, new String[]{"tenderprice", "pricevat"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"rate", "costrate"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tenderprice", "notaxtenderprice", "tax", "pricevat"});

            // Non-project price bids require a VAT rate choice, a tax-included unit price and a
            // tax rate on every row; propertyChanged derives the row tax from the unit price.
            if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pricevat", "tenderprice", "baseunit"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"projectmanage", "workday", "rate"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent", "costrate"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"tenderprice", "notaxtenderprice", "tax", "pricevat"});

                EntryGrid entryEntityGrid = this.getControl("supplierdetail");
                entryEntityGrid.setColumnProperty("inclutaxamount", "l", 55);
                entryEntityGrid.setColumnProperty("taxrate", "l", 55);

                FieldEdit purTypeControl = (FieldEdit) this.getView().getControl("bd_taxrate");
                purTypeControl.setMustInput(true);
                FieldEdit includeTaxPriceControl = (FieldEdit) this.getView().getControl("inclutaxprice");
                includeTaxPriceControl.setMustInput(true);
                FieldEdit taxRateControl = (FieldEdit) this.getView().getControl("taxrate");
                taxRateControl.setMustInput(true);

                // Material bids hide the resource columns and the remaining types hide the
                // material columns, so each sees only its own item fields.
                if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem", "resitemname", "resourcemodel", "resourceunit"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent", "materialid", "materialname", "model", "unit"});
                }
            } else {
                // Project-type price bids enter a tax-included amount per row instead of a unit
                // price, so that amount is enabled and required together with the tax rate, while
                // quantity, unit price and VAT rate choice are hidden.
                this.getView().setVisible(Boolean.TRUE, new String[]{"projectmanage", "workday"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"purentrycontent"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"materialid", "materialname", "model", "unit", "baseunit", "materialdes", "qty", "inclutaxprice",
                        "resourceitem", "resitemname", "resourcemodel", "resourceunit", "bd_taxrate", "baseunit"});

                this.getView().setEnable(Boolean.TRUE, new String[]{"inclutaxamount", "projectmanage"});
                FieldEdit includeTaxAmountPriceEdit = (FieldEdit) this.getView().getControl("inclutaxamount");
                includeTaxAmountPriceEdit.setMustInput(true);
                FieldEdit taxRateEdit = (FieldEdit) this.getView().getControl("taxrate");
                taxRateEdit.setMustInput(true);

            }
        }
    }

    /**
     * Keeps the row tax, header totals and overall VAT rate in step with row edits. It also sets
     * the no-tax price to the tender price for "resp" when VAT is zero, and copies a chosen VAT
     * rate into the row's taxrate. Only the first entry of the change set is used in each branch.
     */
    @SuppressWarnings({"unused", "unchecked"})
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String filedName = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        if (StringUtils.equals(filedName, "inclutaxprice") || StringUtils.equals(filedName, "taxrate")
                || StringUtils.equals(filedName, "inclutaxamount")) {

            // The row index comes from the first change, and the project on the bill is reloaded
            // so its bid type can be read.
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            ChangeData[] dataSet = args.getChangeSet();
            ChangeData changedata = dataSet[0];
            int index = changedata.getRowIndex();
            BigDecimal sumIncludeTaxPrice = BigDecimal.ZERO;
            BigDecimal sumTaxRate = BigDecimal.ZERO;
            BigDecimal sumTaxAmount = BigDecimal.ZERO;
            BigDecimal sumExceptTaxAmount  = BigDecimal.ZERO;
            // reload the project to read its bid type
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
            String bidType = bidProject.getString("bidtype");

            // recalculate the tax amount of the changed row
            DynamicObjectCollection supplierDetailCol = dataEntity.getDynamicObjectCollection("supplierdetail");
            DynamicObject supplierDetailRow = supplierDetailCol.get(index);
            // Project bids take the tax from the entered tax-included amount, with a null amount
            // counted as zero.
            if (BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                BigDecimal includeTaxAmount = Objects.isNull(supplierDetailRow.getBigDecimal("inclutaxamount")) ? BigDecimal.ZERO : supplierDetailRow.getBigDecimal("inclutaxamount");
                BigDecimal taxRate = supplierDetailRow.getBigDecimal("taxrate");
                // The tax is the amount times r/(1+r), where r is the percentage divided by 100,
                // kept at 10 decimals, rounded HALF_UP. Example: 113 at 13 gives 113
                // × 0.13 / 1.13 = 13. A null tax rate throws here.
                BigDecimal taxAmount = includeTaxAmount.multiply(taxRate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxRate.divide(new BigDecimal("100"))), 10, BigDecimal.ROUND_HALF_UP);
                // taxamount is not one of the fields this branch reacts to, so writing it cannot
                // re-enter this branch even if the write raises its own change event.
                this.getModel().setValue("taxamount", taxAmount, index);
            } else {
                // Other bids first form qty × unit price at 10 decimals and apply the same formula
                // to it. For example, qty 2 at 56.5 with rate 13 gives 113 and a tax of 13. This
                // product is used only for the tax here.
                BigDecimal includeTaxPrice = Objects.isNull(supplierDetailRow.getBigDecimal("inclutaxprice")) ? BigDecimal.ZERO : supplierDetailRow.getBigDecimal("inclutaxprice");
                BigDecimal qty = supplierDetailRow.getBigDecimal("qty");
                BigDecimal includeTaxAmount = qty.multiply(includeTaxPrice).setScale(10, BigDecimal.ROUND_HALF_UP);
                BigDecimal taxRate = supplierDetailRow.getBigDecimal("taxrate");
                BigDecimal taxAmount = includeTaxAmount.multiply(taxRate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxRate.divide(new BigDecimal("100"))), 10, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("taxamount", taxAmount, index);


            }
            // Holds the distinct row tax rates, used below to tell whether all rows share one
            // rate.
            Set<BigDecimal>  taxSet =  new HashSet<BigDecimal>();
            // sum up the amounts over all detail rows
            for (DynamicObject supplierDetail : supplierDetailCol) {
                // Null amounts count as zero, so rows without prices add nothing. The sums cover
                // every row, not just the changed one.
                taxSet.add(supplierDetail.getBigDecimal("taxrate"));
                  BigDecimal singleIncludeTaxPrice;
                  BigDecimal singleTaxAmount;
                  BigDecimal singleExceptTaxAmount;
                  if(supplierDetail.getBigDecimal("inclutaxamount") == null){
                      singleIncludeTaxPrice = BigDecimal.ZERO ;
                  }else{
                      singleIncludeTaxPrice = supplierDetail.getBigDecimal("inclutaxamount");
                  }
                  if(supplierDetail.getBigDecimal("taxamount") == null){
                      singleTaxAmount = BigDecimal.ZERO ;
                  }else{
                      singleTaxAmount = supplierDetail.getBigDecimal("taxamount");
                  }
                  if(supplierDetail.getBigDecimal("excepttaxamount") == null){
                      singleExceptTaxAmount = BigDecimal.ZERO ;
                  }else{
                      singleExceptTaxAmount = supplierDetail.getBigDecimal("excepttaxamount");
                  }
                  sumIncludeTaxPrice = sumIncludeTaxPrice.add(singleIncludeTaxPrice);
                  sumTaxAmount = sumTaxAmount.add(singleTaxAmount);
                  sumExceptTaxAmount = sumExceptTaxAmount.add(singleExceptTaxAmount);
            }
            // overall tax rate of the bid
            if(sumExceptTaxAmount.compareTo(BigDecimal.ZERO) !=0){
                // The overall rate is total tax divided by total no-tax amount at 4 decimals. For
                // example, taxes 13 and 26 on 100 and 200 give 39/300 = 0.1300. A zero no-tax
                // total yields zero instead of a division by zero.
                sumTaxRate  = sumTaxAmount.divide(sumExceptTaxAmount, 4,BigDecimal.ROUND_HALF_UP);
            }else{
                sumTaxRate = BigDecimal.ZERO;
            }

                // The tender price is the sum of the rows' tax-included amounts.
                this.getModel().setValue("tenderprice", sumIncludeTaxPrice);

                // With one row, or with all rows sharing one rate, the first row's rate, already a
                // percentage, is used unrounded. Otherwise the 4-decimal ratio is scaled to a
                // percentage, so 0.1300 becomes 13.00.
                if(supplierDetailCol.size() == 1 || taxSet.size()==1){
                    this.getModel().setValue("pricevat", supplierDetailCol.get(0).getBigDecimal("taxrate"));
                }else{
                    this.getModel().setValue("pricevat", sumTaxRate.multiply(new BigDecimal("100")));
                }

                this.getModel().setValue("notaxtenderprice", sumExceptTaxAmount);
                this.getModel().setValue("tax", sumTaxAmount);

                // After the totals are set, an empty unit price on the changed row is filled with
                // zero.
                BigDecimal inclutaxprice = (BigDecimal)this.getModel().getValue("inclutaxprice",index);
            if(Objects.isNull(inclutaxprice)){
                this.getModel().setValue("inclutaxprice",BigDecimal.ZERO,index);
            }


            // The four header fields are refreshed explicitly so the view shows the new totals.
            this.getView().updateView("tenderprice");
            this.getView().updateView("pricevat");
            this.getView().updateView("notaxtenderprice");
            this.getView().updateView("tax");
        } else if (StringUtils.equals(filedName, "tenderprice") || StringUtils.equals(filedName, "pricevat")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParamMap = (Map<String, Object>) formShowParameter.getCustomParam("parentParam");
            // This appId is the "appId" parameter passed by the parent, not the entity name prefix
            // used elsewhere.
            String appId = customParamMap.get("appId").toString();

            if ("resp".equals(appId)) {
                // The VAT percentage is turned back into a fraction before the zero test. With
                // zero VAT the no-tax price simply equals the tender price; a nonzero VAT leaves
                // it unchanged here.
                BigDecimal priceVat = dataEntity.getBigDecimal("pricevat").divide(new BigDecimal("100"));
                BigDecimal tenderPrice = dataEntity.getBigDecimal("tenderprice");

                if (priceVat.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("notaxtenderprice", tenderPrice);
                }
            }
        } else if(StringUtils.equals(filedName, "bd_taxrate")){
            // the row's tax rate follows the selected VAT rate
            ChangeData[] dataSet = args.getChangeSet();
            ChangeData changedata = dataSet[0];
            Object newVal =  changedata.getNewValue();
            int rowIndex = changedata.getRowIndex();
            // Clearing the VAT rate choice sets the row's taxrate to 0, and a chosen rate copies
            // its taxrate value; if that write raises a change event, the first branch
            // recalculates the row and the totals.
            if(newVal ==null){
                this.getModel().setValue("taxrate", new BigDecimal(0), rowIndex);
            }else{
                DynamicObject bdTaxRate = (DynamicObject)newVal;
                this.getModel().setValue("taxrate", bdTaxRate.getBigDecimal("taxrate"), rowIndex);
            }

        }
    }

    /**
     * Converts the percentages back to fractions right before save or submit, undoing the scaling
     * in initTenDidDetail; for example, 13 becomes 0.13. Dividing by 100 always terminates, so no
     * scale or rounding mode is needed. Other operations leave the values as percentages.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // save / submit: convert percentages back to fractions
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            BigDecimal pricevat = dataEntity.getBigDecimal("pricevat").divide(new BigDecimal("100"));
            dataEntity.set("pricevat", pricevat);
            BigDecimal rate = dataEntity.getBigDecimal("rate").divide(new BigDecimal("100"));
            dataEntity.set("rate", rate);

            DynamicObjectCollection supplierDetailCol = dataEntity.getDynamicObjectCollection("supplierdetail");

            for (DynamicObject supplierDetail : supplierDetailCol) {
                BigDecimal taxRate = supplierDetail.getBigDecimal("taxrate").divide(new BigDecimal("100"));
                BigDecimal costRate = supplierDetail.getBigDecimal("costrate").divide(new BigDecimal("100"));
                supplierDetail.set("taxrate", taxRate);
                supplierDetail.set("costrate", costRate);
            }
        }
    }

    /**
     * Shows the rates as percentages again after save or submit, whether or not it succeeded, and
     * suppresses the platform's result message after every operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // save / submit: show the stored fractions as percentages again
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // The operation result is not checked, so the multiplication always undoes the
            // division in beforeDoOperation, turning 0.13 back into 13.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            dataEntity.set("pricevat", dataEntity.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
            dataEntity.set("rate", dataEntity.getBigDecimal("rate").multiply(new BigDecimal("100")));
            for (DynamicObject supplierDetail : dataEntity.getDynamicObjectCollection("supplierdetail")) {
                supplierDetail.set("taxrate", supplierDetail.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                supplierDetail.set("costrate", supplierDetail.getBigDecimal("costrate").multiply(new BigDecimal("100")));
            }
            // Refreshes the header and the grid so they show the percentages again.
            this.getView().updateView("pricevat");
            this.getView().updateView("rate");
            this.getView().updateView("supplierdetail");
        }
        OperationResult operationResult = args.getOperationResult();
        // The result may be null, and then there is no message to hide.
        if (operationResult != null) {
            // suppress the operation result message
            operationResult.setShowMessage(false);
        }

    }

}
