package kd.scm.ten.formplugin.edit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.DownDocumentFileUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener, AttachmentDownloadListener {

    private static String[] LOGO_ARR = {"button_apply_info", "button_bid_file", "button_bid_pay", "button_bid_info", "button_invite_info",
            "button_online_answer", "button_result", "button_tender_info", "button_clarify_info", "button_negotiate_info", "button_bidclarificaiton"};

    /**
     * 按标段状态控制投标信息的显示
     * @param myTenderEntryID
     */
    public void beforeBindData_handlerBidding(Long myTenderEntryID) {
        // Loads the full entity. When no entry id is passed, the entry collection must hold at
        // least one row, because element 0 is read directly below.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
        //我的投标分录id
        String myTenderEntryId = "";
        //标段名称
        String sectionName = "";
        //标段状态
        String sectionStatus = "";
        // Holds the chosen section's name and status. If the given id matches no entry, both stay
        // unset, so no online bid detail matches in the loop further down. The status check at the
        // end then finds an empty status and takes its last branch.
        Map<String, String> nameAndStatus = new HashMap<>();
        if (myTenderEntryID != null) {
            myTenderEntryId = myTenderEntryID.toString();
            for (int i = 0; i < entryColl.size(); i++) {
                // Keys are compared as strings so that the Long argument matches whatever type the
                // entry key has. The matching grid row is also selected so the grid highlights the
                // section being shown.
                String pk = ((DynamicObject) entryColl.get(i)).getPkValue().toString();
                if (pk.equals(myTenderEntryId)) {
                    sectionName = ((DynamicObject) entryColl.get(i)).getString("sectionname");
                    sectionStatus = ((DynamicObject) entryColl.get(i)).getString("sectionstatus");
                    nameAndStatus.put("sectionName", sectionName);
                    nameAndStatus.put("sectionStatus", sectionStatus);
                    EntryGrid grid = this.getView().getControl("entry");
                    if (grid != null) {
                        grid.selectRows(i);
                    }
                }
            }
        } else {
            // With no entry id, the first section is the default.
            sectionName = ((DynamicObject) entryColl.get(0)).getString("sectionname");
            sectionStatus = ((DynamicObject) entryColl.get(0)).getString("sectionstatus");
            nameAndStatus.put("sectionName", sectionName);
            nameAndStatus.put("sectionStatus", sectionStatus);
        }
        //根据我的投标id查询标书
        DynamicObject[] onlineBidArray = BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()), "id", new QFilter[]{new QFilter("mytender", "=", dataEntity.getPkValue())}, "createtime desc", 1);
        // Only the newest online bid for this tender is used ("createtime desc", limit 1). With
        // none, the whole detail block is skipped and only the status check at the end sets
        // visibility.
        if (onlineBidArray != null && onlineBidArray.length > 0) {
            DynamicObject onlineBidData = onlineBidArray[0];
            //标书邀请函附件
            List<Map<String, Object>> inviteAttachments = AttachmentServiceHelper.getAttachments(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()), onlineBidData.getPkValue(), "inviteattachment");

            // Reloads the project by key, and doctype, bidtype and isratebidding are read from
            // this copy.
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
            //开标类别
            String docType = bidProject.getString("doctype");
            //标段明细的查询字段
            String onlineBidDetailSelectProperties = "sectionname,sectionstatus,projectmanage,tenderprice,pricevat,tax,notaxtenderprice,rate,illustration, workday,techfilenum,busfilenum,invitefilenum,otherfilenum,supplierdetail,supplierdetail.purentrycontent, supplierdetail.purentryproject," + "supplierdetail.materialid,supplierdetail.baseunit,supplierdetail.materialdes,supplierdetail.qty, supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.bd_taxrate,supplierdetail.taxrate, supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate";

            String appId = getAppId();

            // 如果是资源投标, 这增加"资源项目"信息
            if ("resp".equals(appId)) {
                // Resource tendering ("resp") also needs the resource item on each detail row.
                onlineBidDetailSelectProperties += ",resourceitem";
            }

            // 根据标书编号查询标段信息
            DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass()), onlineBidDetailSelectProperties, new QFilter[]{new QFilter("onlinebidid", "=", onlineBidData.getPkValue())});
            // Details are matched to the chosen section by name, not by id, and only the matching
            // detail changes the view.
            for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                String currentSectionName = onlineBidDetail.getString("sectionname");
                //只有本标段才控制操作
                if (currentSectionName.equals(nameAndStatus.get("sectionName"))) {
                    // The status check after the loop handles UNINVITED and UNTENDERED again and
                    // runs last, so its settings for these panels (including flexpanelap51) are
                    // the ones that remain.
                    if (nameAndStatus.get("sectionStatus").equals("UNINVITED")) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5", "untenderflex"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"uninvitedflex"});
                        //添加缺省页面
                        Lang lang = RequestContext.get().getLang();
                        // Both Chinese locales, simplified and traditional, get nodataimage1.
                        // Every other language gets nodataimageus.
                        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"nodataimage1"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"nodataimageus"});
                        } else {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"nodataimage1"});
                            this.getView().setVisible(Boolean.TRUE, new String[]{"nodataimageus"});
                        }
                    } else if (nameAndStatus.get("sectionStatus").equals("UNTENDERED")) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5", "uninvitedflex"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"untenderflex"});
                    } else {
                        // rate and pricevat are multiplied by 100 for display, e.g. a stored 0.13
                        // shows as 13.00.
                        this.getModel().setValue("rate", onlineBidDetail.getBigDecimal("rate").multiply(new BigDecimal("100")));
                        this.getModel().setValue("tenderprice", onlineBidDetail.get("tenderprice"));
                        this.getModel().setValue("pricevat", onlineBidDetail.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
                        this.getModel().setValue("manager", onlineBidDetail.get("projectmanage"));
                        this.getModel().setValue("workday", onlineBidDetail.get("workday"));
                        this.getModel().setValue("illustration", onlineBidDetail.get("illustration"));
                        this.getModel().setValue("tax", onlineBidDetail.get("tax"));
                        this.getModel().setValue("notaxtenderprice", onlineBidDetail.get("notaxtenderprice"));

                        //物料和资源的单位需要进行隐藏
                        String bidType = bidProject.getString("bidtype");
                        // Every bid type other than PROJECT hides the project-only fields and
                        // shows baseunit. Under "resp", a material bid hides the resource columns
                        // and a resource bid hides the material columns.
                        if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"rate"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"manager"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"workday"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});
                            this.getView().setVisible(Boolean.TRUE, new String[]{"baseunit"});
                            if ("resp".equals(getAppId())) {
                                if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem", "resitemname", "resourcemodel"});
                                } else {
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialid", "materialname", "model"});
                                }
                            }
                        } else {
                            // For PROJECT bids the material columns are always hidden. Rate
                            // bidding then decides whether the rate fields or the price and tax
                            // fields stay visible.
                            boolean isRateBidding = bidProject.getBoolean("isratebidding");
                            //本页面不显示物料信息
                            this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"model"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"baseunit"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"materialdes"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"qty"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxprice"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"bd_taxrate"});
                            // 资源投标的时候，不显示资源项目
                            if ("resp".equals(getAppId())) {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem", "resitemname", "resourcemodel", "resourceunit"});
                            }
                            if (!isRateBidding) {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"rate"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});
                            } else {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"tenderprice"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"pricevat"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"totaltax\t"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"notaxtenderprice"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"taxrate"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxamount"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"tax"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"taxamount"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"excepttaxamount"});
                            }
                        }
                        //标书各个维度的附件
                        List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass()), onlineBidDetail.getPkValue(), "techattachment");
                        // Business attachments are bound to the panel keyed "commercattachment",
                        // not to one named after the attachment field.
                        List<Map<String, Object>> commAttachments = AttachmentServiceHelper.getAttachments(TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass()), onlineBidDetail.getPkValue().toString(), "busattachment");
                        List<Map<String, Object>> otherAttachments = AttachmentServiceHelper.getAttachments(TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass()), onlineBidDetail.getPkValue(), "otherattachment");

                        AttachmentPanel techAttachmentPanel = this.getView().getControl("techattachment");
                        techAttachmentPanel.bindData(techAttachments);
                        AttachmentPanel commAttachmentPanel = this.getView().getControl("commercattachment");
                        commAttachmentPanel.bindData(commAttachments);
                        AttachmentPanel inviteAttachmentPanel = this.getView().getControl("inviteattachment");
                        inviteAttachmentPanel.bindData(inviteAttachments);
                        AttachmentPanel otherAttachmentPanel = this.getView().getControl("otherattachment");
                        otherAttachmentPanel.bindData(otherAttachments);

                        // A business-type opening hides flexpanelap4. Every other doc type shows
                        // it along with the other detail panels.
                        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap2", "flexpanelap7", "flexpanelap6", "flexpanelap5"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap4"});
                        } else {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5"});
                        }
                        // Once a detail is shown, both placeholder panels are hidden.
                        this.getView().setVisible(Boolean.FALSE, new String[]{"uninvitedflex", "untenderflex"});
                    }
                }
            }
        }
        // Runs whether or not an online bid or a matching detail exists. An empty status falls
        // through to showing flexpanelap51.
        if (MyTenderStatus.UNINVITED.getValue().equals(sectionStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap51", "fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5", "untenderflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"uninvitedflex"});
            //添加缺省页面
            Lang lang = RequestContext.get().getLang();
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"nodataimage1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"nodataimageus"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"nodataimage1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"nodataimageus"});
            }
        } else if (MyTenderStatus.UNTENDERED.getValue().equals(sectionStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap51", "fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5", "uninvitedflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"untenderflex"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap51"});
        }
    }

    /**
     * 根据招标方式，隐藏字段
     * @param bidProject
     */
    public void beforeBindData_hideRate(DynamicObject bidProject) {
        // Only isratebidding is loaded from the project.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "isratebidding");
        Boolean isratebidding = project.getBoolean("isratebidding");
        // Rate bidding hides the price fields, and price bidding hides the rate field.
        if (isratebidding) {
            getView().setVisible(Boolean.FALSE, new String[]{"tenderprice", "pricevat"});
        }else {
            getView().setVisible(Boolean.FALSE, new String[]{"rate"});
        }
    }

    /**
     * 激活第一个标段的页签
     */
    public void onClick_setFirstTab() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");

        Tab tab = this.getView().getControl("tabap_bidsection");
        // Tab page keys are "tabpageap_" plus the entry key, e.g. entry 1001 gives
        // "tabpageap_1001". The entry collection must not be empty.
        tab.activeTab("tabpageap_" + ((DynamicObject) entryColl.get(0)).getPkValue());
    }

    public String getFromAppId() {
        // Maps this form's app to its source app: "ten" gives "bid", "resp" gives "rebm", and any
        // other app gives an empty string.
        String appid = getModel().getDataEntityType().getAppId();
        if (StringUtils.equals("ten", appid)) {
            return "bid";
        } else if (StringUtils.equals("resp", appid)) {
            return "rebm";
        } else {
            return "";
        }
    }

    /**
     * @param myTenderEntry
     * @return
     */
    public boolean checkIsRegistration(DynamicObject myTenderEntry) {
        boolean isRegistration = false;
        String sectionName = myTenderEntry.getString("sectionname");

        DynamicObject myTender = getModel().getDataEntity(true);
        DynamicObject supplier = myTender.getDynamicObject("supplier");
        DynamicObject bidProject = myTender.getDynamicObject("bidproject");
        // The publish record is first found through bid_bidpublish to read its entitytypeid, and
        // publish records with billstatus "XX" are excluded.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id,entitytypeid", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "!=", "XX")});
        if (tempObj != null) {
            // The text before the first underscore picks the form to reload from, e.g.
            // "rebm_bidpublish" gives "rebm". Any other prefix reloads from bid_bidpublish.
            String entityTypePre = tempObj.getString("entitytypeid").split("_")[0];
            DynamicObject bidPublish = null;
            if ("rebm".equals(entityTypePre)) {
                bidPublish = BusinessDataServiceHelper.loadSingle("rebm_bidpublish", "billstatus,bidsection.sectionname,supplierentry.supplier,supplierentry.isnew", new QFilter[]{new QFilter("id", "=", tempObj.getPkValue())});

            } else {
                bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "billstatus,bidsection.sectionname,supplierentry.supplier,supplierentry.isnew", new QFilter[]{new QFilter("id", "=", tempObj.getPkValue())});
            }
            if (bidPublish != null) {
                DynamicObjectCollection bidsectionColl = bidPublish.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidsectionColl.size(); i++) {
                    String sectioName1 = ((DynamicObject) bidsectionColl.get(i)).getString("sectionname");
                    // Sections are matched by name. The supplier counts as registered only if one
                    // of its entries in that section has isnew set.
                    if (sectioName1.equals(sectionName)) {
                        DynamicObjectCollection supplierEntryColl = ((DynamicObject) bidsectionColl.get(i)).getDynamicObjectCollection("supplierentry");
                        for (int j = 0; j < supplierEntryColl.size(); j++) {
                            DynamicObject supplierEntry = ((DynamicObject) supplierEntryColl.get(j));
                            String supplierId = supplierEntry.getDynamicObject("supplier").getPkValue().toString();
                            boolean isNew = supplierEntry.getBoolean("isnew");
                            // Keys are compared as strings. The loop keeps running after a match,
                            // and the result stays true.
                            if (isNew && supplier.getPkValue().toString().equals(supplierId)) {
                                isRegistration = true;
                            }
                        }
                    }
                }
            }
        }
        return isRegistration;
    }

    /**
     * @param myTenderEntry
     * @return
     */
    public boolean checkIsAcceptInvitation(DynamicObject myTenderEntry) {
        boolean isAcceptInvitation = false;
        String sectionName = myTenderEntry.getString("sectionname");

        DynamicObject myTender = getModel().getDataEntity(true);
        DynamicObject supplier = myTender.getDynamicObject("supplier");
        DynamicObject bidProject = myTender.getDynamicObject("bidproject");
        // Unlike the registration check, this lookup applies no billstatus filter.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id,entitytypeid", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});
        if (tempObj != null) {
            // The prefix choice works as in checkIsRegistration: "rebm" reloads from
            // rebm_supplierinvitation, and anything else reloads from bid_supplierinvitation.
            String entityTypePre = tempObj.getString("entitytypeid").split("_")[0];
            DynamicObject supplierInvitation = null;
            if ("rebm".equals(entityTypePre)) {
                supplierInvitation = BusinessDataServiceHelper.loadSingle("rebm_supplierinvitation", "bidsection.sectionname,supplierentry.supplier,supplierentry.invitationstatus", new QFilter[]{new QFilter("id", "=", tempObj.getPkValue())});

            } else {
                supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "bidsection.sectionname,supplierentry.supplier,supplierentry.invitationstatus", new QFilter[]{new QFilter("id", "=", tempObj.getPkValue())});
            }

            if (supplierInvitation != null) {
                DynamicObjectCollection bidsectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidsectionColl.size(); i++) {
                    String sectioName1 = ((DynamicObject) bidsectionColl.get(i)).getString("sectionname");
                    if (sectioName1.equals(sectionName)) {
                        DynamicObjectCollection supplierEntryColl = ((DynamicObject) bidsectionColl.get(i)).getDynamicObjectCollection("supplierentry");
                        for (int j = 0; j < supplierEntryColl.size(); j++) {
                            DynamicObject supplierEntry = ((DynamicObject) supplierEntryColl.get(j));
                            String supplierId = supplierEntry.getDynamicObject("supplier").getPkValue().toString();
                            String invitationStatus = supplierEntry.getString("invitationstatus");
                            // Acceptance needs this supplier's entry to have status "ACCEPTED".
                            // The break only leaves the inner loop, so any later section with the
                            // same name is still scanned.
                            if (supplier.getPkValue().toString().equals(supplierId) && invitationStatus.equals("ACCEPTED")) {
                                isAcceptInvitation = true;
                                break;
                            }
                        }
                    }
                }

            }
        }
        return isAcceptInvitation;
    }

    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        // The panel key of the event source decides which record this download updates.
        String key = ((AttachmentPanel) evt.getSource()).getKey();
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // Downloads from "attachmentpanelap" go to the bid-open supplier entry. Any other panel
        // marks the clarification instead.
        if ("attachmentpanelap".equals(key)) {
            DownDocumentFileUtil.updateBidOpenSupplierEntry(dataEntity);
        } else {
            // 将当前供应商在澄清单中标记为已下载
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            ORM orm = ORM.create();

            DynamicObjectCollection bidClarificaitonArr = orm.query(FormTypeConstants.getFormConstant("clarificaiton", this.getClass()), new QFilter[]{new QFilter("bidproject", "=", Long.valueOf(bidProject.getLong("id")))});
            DynamicObject clarificaitonObject = null;
            // Only the first clarification returned for the project is used.
            if (bidClarificaitonArr != null && bidClarificaitonArr.size() > 0) {
                clarificaitonObject = (DynamicObject) bidClarificaitonArr.get(0);
            }
            if (clarificaitonObject != null) {
                DynamicObjectCollection entryview = clarificaitonObject.getDynamicObjectCollection("entryview");
                if (entryview != null && entryview.size() > 0) {

                    // The supplier is resolved by the service app: "resp" uses getRESMSupplier and
                    // "ten" uses getSupplier. Any other app, or no supplier found, returns without
                    // saving.
                    String appId = this.getView().getFormShowParameter().getServiceAppId();
                    DynamicObject supplier = null;
                    if ("resp".equals(appId)) {
                        supplier = SupplierUtil.getRESMSupplier();
                    } else if ("ten".equals(appId)) {
                        supplier = SupplierUtil.getSupplier();
                    }

                    if (supplier == null) {
                        return;
                    }

                    String name = supplier.getString("name");
                    DynamicObject viewSupplier;
                    // View rows are matched to the supplier by name, not by key, and every row
                    // with that name gets flagged. The flag is written as the string "1".
                    for (DynamicObject view : entryview) {
                        viewSupplier = view.getDynamicObject("supplier");
                        if (name.equals(viewSupplier.getString("name"))) {
                            view.set("isdownload", "1");
                        }

                    }
                }
                // Saved whenever a clarification exists, even if no view row was changed.
                SaveServiceHelper.update(new DynamicObject[]{clarificaitonObject});
            }
        }

    }
}
