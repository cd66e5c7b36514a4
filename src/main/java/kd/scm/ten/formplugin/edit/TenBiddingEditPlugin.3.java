package kd.scm.ten.formplugin.edit;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.logging.BizLog;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Builds one tab per bid section with section-suffixed dynamic fields, fills the bid from the
 * supplier's mytender record, and can copy final prices and files from a business talk.
 */
public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {
    //Id
    private static final String[] TEXT_FEILD_ID = {
            "texttenderprice",
            "textpricevat",
            "texttax",
            "textnotaxtenderprice",
            "textprojectmanage",
            "textworkday"
    };

    //注册动态属性
    private void registDynamicProps(MainEntityType newMainType, List<Map<String, String>> list) {
        //动态类型从0序号开始，至数量-1结束
        for (int i = 0; i < list.size(); i++) {
            // The section "id" becomes the suffix of every property name registered for the
            // section. For example, id "101" yields "textrate101" and "texttenderprice101".
            Map<String, String> map = list.get(i);
            String sercionId = map.get("id");
            //费率属性
            DecimalProp rate = new DecimalProp();
            // The rate field is registered for every section, independent of the configured bid
            // fields.
            rate.setName("textrate" + sercionId);
            rate.setDisplayName(new LocaleString(ResManager.loadKDString("费率(%)", "TenBiddingEditPlugin_14", "scm-ten-formplugin", new Object[0])));
            // Every property registered here is dynamic and is not mapped to a database column.
            // Its values exist only in the form model.
            rate.setDbIgnore(true);
            rate.setAlias(ResManager.loadKDString("费率(%)", "TenBiddingEditPlugin_14", "scm-ten-formplugin", new Object[0]));
            newMainType.registerSimpleProperty(rate);
            // 加载该标包下维护的投标报价字段
            for (int j = 0; j < getTEXT_FEILD().length; j++) {
                // Labels from getTEXT_FEILD() are matched against the same localized resource
                // strings. A label that matches none of them registers no property. The property
                // name comes from TEXT_FEILD_ID[j], so each label must sit at the same index as
                // its id in that array.
                if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("工期（天数）", "TenBiddingEditPlugin_5", "scm-ten-formplugin", new Object[0]))) {
                    IntegerProp singleText = new IntegerProp();
                    singleText.setName(TEXT_FEILD_ID[j] + sercionId);
                    singleText.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
                    singleText.setDbIgnore(true);
                    singleText.setAlias(getTEXT_FEILD()[j]);
                    newMainType.registerSimpleProperty(singleText);
                } else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("投标报价（含税价）", "TenBiddingEditPlugin_0", "scm-ten-formplugin", new Object[0]))) {
                    AmountProp singleText = new AmountProp();
                    singleText.setName(TEXT_FEILD_ID[j] + sercionId);
                    singleText.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
                    singleText.setDbIgnore(true);
                    singleText.setAlias(getTEXT_FEILD()[j]);
                    newMainType.registerSimpleProperty(singleText);

                } else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("投标报价（不含税）", "TenBiddingEditPlugin_3", "scm-ten-formplugin", new Object[0]))) {
                    AmountProp notaxamountProp = new AmountProp();
                    notaxamountProp.setName(TEXT_FEILD_ID[j] + sercionId);
                    notaxamountProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
                    notaxamountProp.setDbIgnore(true);
                    notaxamountProp.setAlias(getTEXT_FEILD()[j]);
                    newMainType.registerSimpleProperty(notaxamountProp);
                } else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("税额", "TenBiddingEditPlugin_2", "scm-ten-formplugin", new Object[0]))) {
                    AmountProp singleText = new AmountProp();
                    singleText.setName(TEXT_FEILD_ID[j] + sercionId);
                    singleText.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
                    singleText.setDbIgnore(true);
                    singleText.setAlias(getTEXT_FEILD()[j]);
                    newMainType.registerSimpleProperty(singleText);

                } else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("项目经理", "TenBiddingEditPlugin_4", "scm-ten-formplugin", new Object[0]))) {
                    MuliLangTextProp mutiText = new MuliLangTextProp();
                    mutiText.setName(TEXT_FEILD_ID[j] + sercionId);
                    mutiText.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
                    mutiText.setDbIgnore(true);
                    mutiText.setAlias(getTEXT_FEILD()[j]);
                    newMainType.registerSimpleProperty(mutiText);
                    // A multi-language property needs a text property of the same name in the
                    // locale type, linked back through the locale collection. Without that link
                    // the per-language values have nowhere to be stored.
                    DynamicObjectType localeDt = newMainType.getOrCreateLocaleType();
                    TextProp muliLangText = new TextProp();
                    muliLangText.setName(TEXT_FEILD_ID[j] + sercionId);
                    muliLangText.setDbIgnore(true);
                    muliLangText.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
                    muliLangText.setAlias(getTEXT_FEILD()[j]);
                    localeDt.registerSimpleProperty(muliLangText);
                    DynamicCollectionProperty localeProp = newMainType.getLocaleProperty();
                    mutiText.setLocaleProperty(localeProp, muliLangText);
                } else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("综合税率(%)", "TenBiddingEditPlugin_1", "scm-ten-formplugin", new Object[0]))) {
                    DecimalProp decimalProp = new DecimalProp();
                    decimalProp.setName(TEXT_FEILD_ID[j] + sercionId);
                    decimalProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
                    decimalProp.setDbIgnore(true);
                    decimalProp.setAlias(ResManager.loadKDString("综合税率(%)", "TenBiddingEditPlugin_1", "scm-ten-formplugin", new Object[0]));
                    newMainType.registerSimpleProperty(decimalProp);
                }
            }
            //增加报价说明多语言字段
            MuliLangTextProp mutiText = new MuliLangTextProp();
            // The quote-description field is registered for every section, whatever labels
            // getTEXT_FEILD() returns.
            mutiText.setName("texttenderstate" + sercionId);
            mutiText.setAlias(ResManager.loadKDString("报价说明", "TenBiddingEditPlugin_13", "scm-ten-formplugin", new Object[0]));
            newMainType.registerSimpleProperty(mutiText);
            DynamicObjectType localeDt = newMainType.getOrCreateLocaleType();
            TextProp muliLangText = new TextProp();
            muliLangText.setName("texttenderstate" + sercionId);
            muliLangText.setDbIgnore(true);
            muliLangText.setDisplayName(new LocaleString(ResManager.loadKDString("报价说明", "TenBiddingEditPlugin_13", "scm-ten-formplugin", new Object[0])));
            muliLangText.setAlias(ResManager.loadKDString("报价说明", "TenBiddingEditPlugin_13", "scm-ten-formplugin", new Object[0]));
            localeDt.registerSimpleProperty(muliLangText);
            DynamicCollectionProperty localeProp = newMainType.getLocaleProperty();
            mutiText.setLocaleProperty(localeProp, muliLangText);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formParameter = this.getView().getFormShowParameter();
        List<Map<String, String>> list = getIdAndName(formParameter);
        TabAp tableaf7ap = this.createDynamicTabAp(list);
        // The runtime controls of the generated tab are appended into "sectiontab" before any
        // model value is set. The section-suffixed fields must exist by the time the content is
        // rendered.
        Container myFldPanel = (Container) this.getView().getControl("sectiontab");
        myFldPanel.getItems().addAll(((Container) tableaf7ap.buildRuntimeControl()).getItems());
        //重构索引，要不然新添加的控件不会显示
        this.getView().createControlIndex(myFldPanel.getItems());
        // mytenderId must be present, because it is parsed as a long when looking up the existing
        // bid.
        Object myTenderId = formParameter.getCustomParam("mytenderId");
        Object biddingId = formParameter.getCustomParam("biddingId");

        // 根据我要投标查询出投标标项
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId,
                TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "bidproject"
        );
        DynamicObject myTenderf7 = BusinessDataServiceHelper.loadSingle(myTenderId,
                TenFormTypeConstants.getFormConstant("mytender_f7", this.getClass()));

        DynamicObject bidProject = myTender.getDynamicObject("bidproject");
        String appId = this.getAppId();
        // The project is reloaded as bidproject_f7 so that its org can be read. The mytender load
        // above fetched only the project reference.
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bidproject_f7");
        //獲取當前用戶對應的供應商信息
        DynamicObject supplier = null;
        Object orgPk = bidProject.getDynamicObject("org").getPkValue();
        // In the "resp" app the supplier comes from SupplierUtil.getRESMSupplier. Otherwise it is
        // resolved from the project and its org.
        if (appId.equals("resp")) {
            supplier = SupplierUtil.getRESMSupplier();
        } else {
            supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(), orgPk);
        }

        this.getModel().setValue("supplier", supplier);
        this.getModel().setValue("mytender", myTenderf7);
        this.getModel().setValue("bidproject", bidProject);
        setPluginVisible(bidProject, list);

        // 开始设置投标明细信息
        DynamicObject tempBidding = BusinessDataServiceHelper.loadSingle(
                TenFormTypeConstants.getFormConstant("bidding", this.getClass()),
                "billstatus",
                new QFilter[]{
                        new QFilter("mytender", "=", Long.parseLong(myTenderId.toString())),
                        new QFilter("billstatus", "not in", new String[]{"XX", "J"})});

        // Only bids whose status is neither XX nor J count as existing ones.
        DynamicObject bidding = null;
        // 第一次进入没有投标单记录
        if ((tempBidding == null) && (biddingId == null)) {
            // The string "null" in the page cache marks that no bid exists yet for this mytender.
            getPageCache().put("tempBidding", "null");
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if (billStatus.equals("XX")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit"});
            }
        } else {
            // When the page cache holds no main org, the system parameter is read with org id 0.
            long orgId = 0L;
            String orgIdStr = (String) getPageCache().get("mianOrgPageCache");
            if (orgIdStr != null) {
                orgId = Long.parseLong(orgIdStr);
            }
            Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(), orgId, "revoke");
            // An explicit biddingId takes precedence over the bid found through mytender.
            if (biddingId != null) {
                bidding = BusinessDataServiceHelper.loadSingle(biddingId, EntityMetadataCache.getDataEntityType(
                        TenFormTypeConstants.getFormConstant("bidding", this.getClass())));
            } else {
                bidding = BusinessDataServiceHelper.loadSingle(tempBidding.getPkValue(), EntityMetadataCache.getDataEntityType(
                        TenFormTypeConstants.getFormConstant("bidding", this.getClass())));
            }
            String billStatus = bidding.getString("billstatus");
            // With status B and revoke allowed, save is hidden and submit stays visible but
            // disabled. With status B and revoke not allowed, both are hidden, as they are for XX.
            // Any other status leaves both buttons unchanged.
            if (billStatus.equals("B") && isallowrevoke) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"save"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"submit"});
            } else if (billStatus.equals("B") && !isallowrevoke) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit"});
            } else if (billStatus.equals("XX")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit"});
            }
            // 渲染投标内容
            this.setTabContent(bidding);
        }
        // Publications with status X or J are ignored. When none is found, bidpublishid is left
        // unchanged.
        Object projectId = bidProject.getPkValue();
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("bidpublish", this.getClass()),
                "id",
                new QFilter[]{
                        new QFilter("bidproject", "=", projectId),
                        new QFilter("billstatus", "not in", new String[]{"X", "J"})});
        if (bidPublish != null) {
            this.getModel().setValue("bidpublishid", bidPublish.getPkValue());
        }

        this.getView().updateView("supplierdetail");

    }


    /**
     * 是否开启商务谈判取最终商务标书费用
     *
     * @return false无，true有
     */
    public boolean copyByBusTalkBill(DynamicObject bidproject, DynamicObject biddingSupplier) {
        // Returns false, leaving the bid untouched, when business talk is off for the project, no
        // audited talk remains unconsumed, the supplier appears in no talk, or the latest talk
        // cannot be loaded.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean isBidBusTalk = bidproject.getBoolean("bidbustalk");
        if (!isBidBusTalk) {
            return false;
        }
        //商务谈判表单标识
        String busTalkType = FormTypeConstants.getFormConstant("bustalk", this.getClass());
        QFilter filters = new QFilter("bidproject.id", "=", bidproject.getPkValue());
        QFilter billStatus = new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal());
        QFilter isAgainBidDing = new QFilter("is_again_bidding", "!=", "2");
        DynamicObjectCollection busTalkList = QueryServiceHelper.query("bid_bustalk", "id,billstatus", new QFilter[]{filters, billStatus, isAgainBidDing}, "judge_num asc");
        if (busTalkList.size() == 0) {
            return false;
        }
        boolean hasBiddingSupplier = false;
        DynamicObject myTender = (DynamicObject) dataEntity.getDynamicObject("mytender");
        DynamicObject myeTenderData = BusinessDataServiceHelper.loadSingle(myTender.getPkValue(), "ten_mytender");
        DynamicObjectCollection myTenderEntryColl = myeTenderData.getDynamicObjectCollection("entry");
        Map<String, DynamicObject> myTenderEntryMap = new HashMap<>();
        // Entries are keyed by section name, so a duplicate name keeps only the last entry.
        for (DynamicObject myTenderSection : myTenderEntryColl) {
            myTenderEntryMap.put(myTenderSection.getString("sectionname"), myTenderSection);
        }
        Map<String, Object> busTalkFileMap = new HashMap<>();
        // Talks are visited in ascending judge_num, so a later talk overwrites an earlier one's
        // key. For each section the map keeps the supplier-entry id from the highest-numbered talk
        // whose technology or business flag is non-zero. For example, section "A" gives the keys
        // "Atechnology" and "Abusiness".
        for (DynamicObject bustalk : busTalkList) {
            bustalk = BusinessDataServiceHelper.loadSingle(bustalk.get("id"), busTalkType);
            DynamicObjectCollection bidSections = bustalk.getDynamicObjectCollection("bidsection");
            for (DynamicObject section : bidSections) {
                String sectionName = section.getString("sectionname");
                DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : supplierEntrys) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    if (supplier.getPkValue().equals(biddingSupplier.getPkValue())) {
                        hasBiddingSupplier = true;
                        if (0 != supplierEntry.getInt("technology")) {
                            busTalkFileMap.put(sectionName + "technology", supplierEntry.getPkValue());
                        }
                        if (0 != supplierEntry.getInt("business")) {
                            busTalkFileMap.put(sectionName + "business", supplierEntry.getPkValue());
                        }
                    }
                }
            }
        }
        if (!hasBiddingSupplier) {
            return false;
        }
        // 取最后一条数据
        DynamicObject busTalk = BusinessDataServiceHelper.loadSingle(((DynamicObject) busTalkList.get(busTalkList.size() - 1)).get("id"), busTalkType);
        if (busTalk == null) {
            return false;
        }
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entry");
        DynamicObjectCollection sectionColl = busTalk.getDynamicObjectCollection("bidsection");
        // Bid entries and the business-talk sections are paired by position, so both collections
        // must list the same sections in the same order. Rows of "supplierdetail" are paired by
        // index j in the same way.
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject entry = (DynamicObject) entryColl.get(i);
            String currentSectionName = ((DynamicObject) entry.getDynamicObject("projectsection")).getString("sectionname");
            // Each bid section name must exist among the mytender entries. Otherwise the lookup
            // yields null and reading its id fails.
            DynamicObject myTenderSection = myTenderEntryMap.get(currentSectionName);
            //投标关联的我要投标标段id
            String entryId = myTenderSection.getString("id");
            DynamicObjectCollection supplierEntrys = ((DynamicObject) sectionColl.get(i)).getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntrys) {
                DynamicObject supplierBus = (DynamicObject) supplierEntry.getDynamicObject("supplier");
                if (supplierBus.getPkValue().equals(biddingSupplier.getPkValue())) {
                    String str = String.format(ResManager.loadKDString("投标带入商务谈判数据，供应商id（%1$s）、投标单id（%2$s）、商务谈判id（%3$s）。",
                            "TenBiddingEditPlugin_15", "scm-ten-formplugin", new Object[0]),
                            supplierBus.getPkValue(), myTender.getPkValue(), busTalk.getPkValue());
                    BizLog.log(str);
                    //投标关联我要投标
                    entry.set("mytenderentry", entryId);
                    entry.set("tenderprice", supplierEntry.get("new_price"));
                    entry.set("notaxtenderprice", supplierEntry.getBigDecimal("bus_exceptvat"));
                    entry.set("pricevat", supplierEntry.getBigDecimal("taxrate"));

                    //税额
                    entry.set("tax", supplierEntry.getBigDecimal("pricevat"));
                    entry.set("rate", supplierEntry.getBigDecimal("newrate"));
                    //附件标识
                    String techKey = "attatech" + entryId;
                    String commerceKey = "attacommerce" + entryId;
                    String sectionName = entry.getDynamicObject("projectsection").getString("sectionname");
                    //记录标段名称
                    entry.set("sectionName", sectionName);
                    //技术标
                    Object techFileEntryID = biddingSupplier.getPkValue();
                    if (busTalkFileMap.containsKey(sectionName + "technology")) {
                        techFileEntryID = busTalkFileMap.get(sectionName + "technology");
                    }
                    //商务标
                    Object commerceFileEntryID = biddingSupplier.getPkValue();
                    if (busTalkFileMap.containsKey(sectionName + "business")) {
                        commerceFileEntryID = busTalkFileMap.get(sectionName + "business");
                    }
                    String bidDingType = TenFormTypeConstants.getFormConstant("bidding", this.getClass());
                    DynamicObject techFile = getFileRecordBus(biddingSupplier.getPkValue(), techFileEntryID, "techFile", "id,status");
                    DynamicObject commerceFile = getFileRecordBus(biddingSupplier.getPkValue(), commerceFileEntryID, "comFile", "id,status");
                    if (techFile != null) {
                        BidFileHelper.copyFileFromAToB("bid_bustalk_file", techFile.get("id"), "attachmentpanelap", bidDingType, dataEntity.getPkValue(), techKey);
                    }
                    if (commerceFile != null) {
                        BidFileHelper.copyFileFromAToB("bid_bustalk_file", commerceFile.get("id"), "attachmentpanelap", bidDingType, dataEntity.getPkValue(), commerceKey);
                    }
                }
            }
            DynamicObjectCollection supplierDetailColl = entry.getDynamicObjectCollection("supplierdetail");
            DynamicObjectCollection purAllDetails = ((DynamicObject) sectionColl.get(i)).getDynamicObjectCollection("supplierdetail");
            for (int j = 0; j < supplierDetailColl.size(); j++) {
                ((DynamicObject) supplierDetailColl.get(j)).set("inclutaxprice", ((DynamicObject) purAllDetails.get(j)).get("inclutaxprice"));
                ((DynamicObject) supplierDetailColl.get(j)).set("inclutaxamount", ((DynamicObject) purAllDetails.get(j)).get("inclutaxamount"));
                ((DynamicObject) supplierDetailColl.get(j)).set("bd_taxrate", ((DynamicObject) purAllDetails.get(j)).get("bd_taxrate"));
                ((DynamicObject) supplierDetailColl.get(j)).set("taxrate", ((DynamicObject) purAllDetails.get(j)).getBigDecimal("staxrate"));
                ((DynamicObject) supplierDetailColl.get(j)).set("taxamount", ((DynamicObject) purAllDetails.get(j)).get("taxamount"));
                ((DynamicObject) supplierDetailColl.get(j)).set("excepttaxamount", ((DynamicObject) purAllDetails.get(j)).get("excepttaxamount"));
                ((DynamicObject) supplierDetailColl.get(j)).set("costrate", ((DynamicObject) purAllDetails.get(j)).getBigDecimal("costrate"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        if (busTalk != null) {
            // Setting is_again_bidding to "2" drops this talk from the query filter used above. A
            // later call therefore will not copy from it again. The bid is saved first, so the
            // talk is marked only once its data has been written.
            busTalk.set("is_again_bidding", "2");
            SaveServiceHelper.save(new DynamicObject[]{busTalk});
        }
        this.getView().updateView();
        return true;
    }

    /**
     * 商务谈判取附件
     */
    protected DynamicObject getFileRecordBus(Object supplyId, Object sectionId, String type, String selectFields) {
        QFilter qFilter1 = new QFilter("supplierid", "=", supplyId);
        QFilter qFilter2 = new QFilter("sectionid", "=", sectionId);
        QFilter qFilter3 = new QFilter("type", "=", type);
        return QueryServiceHelper.queryOne("bid_bustalk_file", selectFields, new QFilter[]{qFilter1, qFilter2, qFilter3});
    }

}
