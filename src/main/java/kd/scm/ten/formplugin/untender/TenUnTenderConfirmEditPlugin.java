/*
 * Lets a supplier user abandon bids on chosen sections of a bid project. getSection finds the
 * sections that the supplier's my-tender record still shows as pre-tendered. For each one,
 * getEntityType registers a boolean property, and loadCustomControlMetas and onGetControl build a
 * matching checkbox; all of them use the key "section" plus the section id, so the three must
 * agree. beforeBindData fills the header from the current user and business partner. The confirm
 * operation is checked and cancelled in beforeDoOperation, which asks the user to confirm. A Yes
 * in confirmCallBack saves this bill, then, in a new transaction, updates the my-tender record and
 * the bid-opening supplier entries and sends a message.
 */
package kd.scm.ten.formplugin.untender;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.AttachmentUtil;
import kd.scm.ten.formplugin.util.BidMessageUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/* 供应商 供应商弃标单编辑界面插件*/
public class TenUnTenderConfirmEditPlugin extends AbstractFormPlugin {

    /**
     * Key of the existing container that receives the generated section checkboxes in
     * loadCustomControlMetas.
     */
    private static final String KEY_MYFIELDCONTAINER = "checkpanel";

    /**
     * Serves both as the operation key checked in beforeDoOperation and as the callback id matched
     * in confirmCallBack.
     */
    private static final String BTN_CONFIRM = "confirm";

    private static final String BID_PROJECT = "bidproject";

    private static final String ORG = "orgname";

    private static final String CONTACTS = "contacts";

    private static final String PHONE = "phone";

    private static final String ADDRESS = "address";

    private static final String FAX = "fax";

    private static final String EMAIL = "email";

    private static final String REASON = "reason";

    private static final String BILL_NO = "billno";

    private static final String SUPPLIER = "supplierid";

    /**
     * Model field holding the my-tender record id passed in by the caller; updateMyTenderStatus
     * reads it back as a long.
     */
    private static final String MY_TENDER = "mytenderid";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The generated checkbox keys all begin with section, so each such key gets a FieldEdit
        // bound to this view; any other key is left to the default lookup.
        if (e.getKey().startsWith("section")) {
            FieldEdit textEdit = new FieldEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller passes the bid project, supplier and my-tender ids as custom parameters; they
        // reach the model only when a business partner is found for the current user.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object bidProjectPk = parameter.getCustomParam("bidProjectId");
        Object supplierId = parameter.getCustomParam("supplierId");
        Object myTenderId = parameter.getCustomParam("myTenderId");

        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectPk,
            FormTypeConstants.getFormConstant("project", this.getClass()));

        String uid = RequestContext.get().getUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
        // The user id string is parsed as a long to match the user field of the business partner
        // user record; if none matches, every header field stays empty.
        QFilter filter = new QFilter("user", "=", Long.parseLong(uid));
        DynamicObject partner =
            BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "bizpartner,org", new QFilter[] {filter});
        String appId = this.getAppId();

        if (partner != null) {
            DynamicObject bizpartner = (DynamicObject) partner.get("bizpartner");
            String bizpartnerId = bizpartner.get("id").toString();// 商务伙伴
            DynamicObject userPartner = SupplierUtil.getPartner();
            // Outside the ten app, the partner shown is the one linked to the RESM supplier,
            // reloaded as bd_bizpartner; it replaces the value from SupplierUtil.getPartner.
            if (!"ten".equals(appId)) {
                DynamicObject supplier = SupplierUtil.getRESMSupplier();
                DynamicObject respPartner = supplier.getDynamicObject("bizpartner");
                userPartner =
                    BusinessDataServiceHelper.loadSingle(respPartner.getPkValue(), "bd_bizpartner");
            }
            if (userPartner == null) {
                return;
            }
            this.getModel().setValue(SUPPLIER, supplierId);
            this.getModel().setValue(MY_TENDER, myTenderId);
            // The bill number is the current time in epoch milliseconds, so two bills created in
            // the same millisecond get the same number.
            this.getModel().setValue(BILL_NO, new Date().getTime());
            this.getModel().setValue(BID_PROJECT, bidProject);
            this.getModel().setValue(ORG, userPartner.get("name"));
            this.getModel().setValue(ADDRESS, userPartner.get("address"));
            this.getModel().setValue(FAX, userPartner.get("fax"));
            // Contact name, phone and email come from the logged-in user, not the partner; they
            // are checked on confirm and later copied into bid-opening supplier entries.
            this.getModel().setValue(CONTACTS, user.get("name"));
            this.getModel().setValue(PHONE, user.get("phone"));
            this.getModel().setValue(EMAIL, user.get("email"));
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The project id is read from the event source's show parameter. The section map is built
        // the same way as in registDynamicProps, so control keys match the registered properties.
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        Object bidProjectPk = parameter.getCustomParam("bidProjectId");
        Map<String, String> sectionMap = this.getSection(this.getAppId(), bidProjectPk);
        FlexPanelAp headAp = this.createDynamicPanel(sectionMap);
        Map<String, Object> map_head = new HashMap<>();
        // The map carries only the container id and the generated items, so the checkboxes are
        // added into the checkpanel container rather than as a new panel.
        map_head.put("id", KEY_MYFIELDCONTAINER);
        map_head.put("items", headAp.createControl().get("items"));
        // 将该面板放入到该页签
        e.getItems().add(map_head);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 复制原有的元数据
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original entity type is cloned, so the section properties go into this form's
            // copy only; a clone failure is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("DynamicCreateCardEntry", exp.getMessage()));
        }
        // 注册动态属性及绑定数据
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers one boolean property named section plus the section id for each pre-tendered
     * section. setDbIgnore keeps them out of storage, so the ticks live only in the form model,
     * where getSelectBidSection reads them.
     */
    public void registDynamicProps(MainEntityType newMainType) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object bidProjectPk = parameter.getCustomParam("bidProjectId");
        Map<String, String> sectionMap = this.getSection(this.getAppId(), bidProjectPk);
        for (String sectionId : sectionMap.keySet()) {
            BooleanProp boolProp = new BooleanProp();
            boolProp.setName("section" + sectionId);
            boolProp.setDisplayName(new LocaleString(ResManager.loadKDString("自动复选框",
                "TenUnTenderConfirmEditPlugin_0", "scm-ten-formplugin", new Object[0])));
            boolProp.setDbIgnore(true);
            boolProp.setAlias("");
            newMainType.registerSimpleProperty(boolProp);
        }
    }

    /**
     * 动态产生复选框面板
     * 
     * @param sectionMap
     *            标段集合
     */
    private FlexPanelAp createDynamicPanel(Map<String, String> sectionMap) {
        // 添加标段信息
        FlexPanelAp headPanelAp = new FlexPanelAp();
        // A single Style with a 12px left margin is created once and shared by every checkbox.
        headPanelAp.setKey("headAp");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("12px");
        style.setMargin(margin);
        // Iterates the TreeMap from getSection, so checkboxes appear in string order of the
        // section ids (id "10" comes before "9"); each is captioned with the section name.
        for (Map.Entry<String, String> section : sectionMap.entrySet()) {
            FieldAp checkboxAp = new FieldAp();
            // Id and key must equal the property name registered in registDynamicProps and start
            // with the prefix checked in onGetControl.
            checkboxAp.setId("section" + section.getKey());
            checkboxAp.setKey("section" + section.getKey());
            checkboxAp.setName(new LocaleString(section.getValue()));
            checkboxAp.setBackColor("#FFFFFF");
            checkboxAp.setWidth(new LocaleString("90px"));
            checkboxAp.setStyle(style);
            checkboxAp.setHeight(new LocaleString("20px"));
            checkboxAp.setFireUpdEvt(true);
            CheckBoxField checkboxField = new CheckBoxField();
            checkboxField.setId("section" + section.getKey());
            checkboxField.setKey("section" + section.getKey());
            checkboxField.setShowStyle(1);
            checkboxAp.setField(checkboxField);
            headPanelAp.getItems().add(checkboxAp);
        }

        return headPanelAp;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        final FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The selected sections are computed for every operation, but only the confirm branch uses
        // them.
        Map<String, String> selectSectionMap = this.getSelectBidSection();
        if (operateKey.equals(BTN_CONFIRM)) {
            // Confirm needs at least one ticked section; otherwise the operation is cancelled with
            // a tip.
            if (selectSectionMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择标段",
                    "TenUnTenderConfirmEditPlugin_1", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String phone = dataEntity.getString("phone");
            String email = dataEntity.getString("email");
            String atRegex = "@";
            String dotRegex = ".";
            String[] split = email.split(atRegex);
            String phoneRegex = "^1[0-9]{10}$";
            if (split == null || split.length <= 1 || split[1].startsWith(dotRegex)
                || split[1].endsWith(dotRegex) || !split[1].contains(dotRegex)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("“邮箱”格式不正确。",
                        "TenUnTenderConfirmEditPlugin_4", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The phone must be exactly 11 digits starting with 1; for example, 13800000000 passes
            // and the 10-digit 1380000000 fails.
            if (!phone.matches(phoneRegex)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("“联系电话”格式不正确。",
                        "TenUnTenderConfirmEditPlugin_5", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_CONFIRM, this);
            String confirmTip = ResManager.loadKDString("弃标后将无法参与该标段后续投标环节，是否弃标？",
                "TenUnTenderConfirmEditPlugin_7", "scm-ten-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, confirmCallBacks);
            // The operation is always cancelled here, even after passing the checks; the real work
            // happens in confirmCallBack, and only if the user answers the dialog.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);
        // Only the confirm dialog's Yes result goes ahead; any other answer changes nothing.
        if (BTN_CONFIRM.equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            String appId = "";
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Map<String, String> selectSectionMap = this.getSelectBidSection();
            // 保存时，把标段名称通过标段id，关联到该标段名称
            DynamicObjectCollection sectionEntryCol = dataEntity.getDynamicObjectCollection("sectionentry");
            List<String> sectionNameList = new ArrayList<>(16);
            // Each selected section adds a sectionentry row holding only its name. The names are
            // also collected, because updateMyTenderStatus and updateBidOpen match sections by
            // name rather than by id.
            for (Map.Entry<String, String> selectSectionMapData : selectSectionMap.entrySet()) {
                DynamicObject sectionEntry = sectionEntryCol.addNew();
                // 标段名称
                sectionEntry.set("sectionname", selectSectionMapData.getValue());
                sectionNameList.add(selectSectionMapData.getValue());
            }
            appId = this.getAppId();
            Set<String> supplierIds = new HashSet<>();
            // In the resp app the affected supplier is the RESM supplier; otherwise it is every
            // supplier returned for the current user. Ids are kept as strings to match the
            // supplier id strings compared in updateBidOpen.
            if ("resp".equals(appId)) {
                DynamicObject currentSupplier = SupplierUtil.getRESMSupplier();
                supplierIds.add(currentSupplier.getPkValue().toString());
            } else {
                DynamicObject[] byUser = SupplierUtil.getSupplierByUser();
                for (DynamicObject temp : byUser) {
                    supplierIds.add(temp.getPkValue().toString());
                }
            }
            // This save runs before the new transaction starts and outside it, so a later rollback
            // does not undo the saved bill.
            this.getView().invokeOperation("save");
            // bidproject must already be set in the model; beforeBindData sets it only when a
            // business partner was found.
            Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            // 开启事务
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // 更新我的投标状态
                    this.updateMyTenderStatus(dataEntity, sectionNameList);
                    // 更新供应商响应信息
                    this.updateBidOpen(supplierIds, bidProjectId, sectionNameList);
                    // 发送消息
                    BidMessageUtil.sendMsgByUntender(appId, dataEntity);
                    // After success, the parent view shows a notice and is refreshed, the action
                    // is pushed to it, and this form closes.
                    IFormView formView = this.getView().getParentView();
                    formView
                        .showSuccessNotification(
                            ResManager.loadKDString("弃标成功", "TenUnTenderConfirmEditPlugin_3", "scm-ten-formplugin", new Object[0]));
                    formView.invokeOperation("refresh");
                    this.getView().sendFormAction(formView);
                    this.getView().invokeOperation("close");
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only delegates to the base class and adds no behaviour.
        super.afterDoOperation(args);
    }

    public void updateMyTenderStatus(DynamicObject dataEntity, List<String> sectionNameList) {
        // The record is loaded by this id and filtered to the current user's suppliers, plus the
        // RESM supplier in the resp app; a record owned by another supplier is therefore not
        // found.
        Object myTenderId = dataEntity.getLong(MY_TENDER);
        // 当前用户所属供应商
        List<Object> supplierPkList = SupplierUtil.getSupplierPkArray();
        if ("resp".equals(this.getAppId())) {
            DynamicObject currentSupplier = SupplierUtil.getRESMSupplier();
            supplierPkList.add(currentSupplier.getPkValue());
        }
        // 更新我的投标对应标段状态及标段是否已经弃标标志
        DynamicObject myTenderObject =
            BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                "id,bidproject,tenderstatus,entry,entry.projectsection,entry.sectionname,entry.sectionstatus,entry.untenderflag",
                new QFilter[] {
                    new QFilter("id", "=", myTenderId),
                    new QFilter("supplier", "in", supplierPkList)
                });
        // When no matching my-tender record exists, nothing is updated.
        if (myTenderObject == null) {
            return;
        }

        DynamicObjectCollection myTenderSectionEntryCol =
            myTenderObject.getDynamicObjectCollection("entry");
        // 根据所选的标段，更新我的投标标段状态
        for (DynamicObject myTenderEntry : myTenderObject
            .getDynamicObjectCollection("entry")) {
            // Entries are matched by section name; matching entries become untendered with the
            // untender flag set, and all others keep their status.
            String sectionName = myTenderEntry.getString("sectionname");
            if (sectionNameList.contains(sectionName)) {
                myTenderEntry.set("sectionstatus", MyTenderStatus.UNTENDERED);
                // 将弃标标志设为是
                myTenderEntry.set("untenderflag", true);
            }
        }
        // 重新设置我的投标状态
        List<String> sectionStatusList = new ArrayList<>();
        for (DynamicObject myTenderSectionEntry : myTenderSectionEntryCol) {
            String sectionStatus = myTenderSectionEntry.getString("sectionstatus");
            sectionStatusList.add(sectionStatus);
        }
        if (sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue())) {
            myTenderObject.set("tenderstatus", MyTenderStatus.PRETENDERED);
        } else if (!sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue())
            && sectionStatusList.contains(MyTenderStatus.TENDERED.getValue())) {
            myTenderObject.set("tenderstatus", MyTenderStatus.TENDERED);
        } else {
            myTenderObject.set("tenderstatus", MyTenderStatus.UNTENDERED);
        }
        SaveServiceHelper.update(myTenderObject);
    }

    public void updateBidOpen(Set<String> supplierPkSet, Object bidProjectId,
        List<String> selectSectionNameList) {
        // The loaded fields cover the section name, the supplier reference and every supplier
        // entry field this method writes or clears.
        String selectBidOpenProperties =
            "id,entitytypeid,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier, "
                + "supplierentry.supplier_isinvalid,supplierentry.untenderflag,supplierentry.untendertype,supplierentry.untenderreason, "
                + "supplierentry.untenderattach,supplierentry.suppliercontact,supplierentry.contactphone,"
                + "supplierentry.supplier_techattach,supplierentry.supplier_comattach,supplierentry.supplier_tenattach,supplierentry.supplier_otherattach";
        // 根据所选的标段，更新弃标供应商
        DynamicObject[] bidOpenArray =
            BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                selectBidOpenProperties,
                new QFilter[] {new QFilter("bidproject", "=", bidProjectId),
                    new QFilter("billstatus", "not in", new String[] {"X", "XX"})/* 标记为X的忽略*/});
        // When no bid-opening record exists for the project, besides those with bill status X or
        // XX, nothing is changed or saved.
        if (bidOpenArray != null && bidOpenArray.length > 0) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            for (DynamicObject bidOpen : bidOpenArray) {
                // 获取供应商弃标信息返回标段是否一致，供应商id是否一致，获取标段分组
                DynamicObjectCollection bidSectionColl =
                    bidOpen.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidSection : bidSectionColl) {
                    String sectionName = bidSection.getString("sectionname");
                    // Only sections whose name was selected are touched; inside them, supplier
                    // entries are matched by supplier id string against the set built in
                    // confirmCallBack.
                    if (selectSectionNameList.contains(sectionName)) {
                        DynamicObjectCollection supplierEntryCollection =
                            bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCollection) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null && supplierPkSet.contains(supplier.getString("id"))) {
                                // A matched supplier entry is set not invalid, given untender type
                                // "0" and flagged as untendered, and it takes the reason, contact
                                // and phone entered on this form.
                                supplierEntry.set("supplier_isinvalid", Boolean.FALSE);
                                supplierEntry.set("untendertype", "0");
                                // 将弃标标志设为是
                                supplierEntry.set("untenderflag", true);
                                supplierEntry.set("untenderreason", dataEntity
                                    .get(REASON));
                                supplierEntry.set("suppliercontact",
                                    dataEntity.get(CONTACTS));
                                supplierEntry.set("contactphone", dataEntity.get(PHONE));
                                // 清除原投标附件
                                supplierEntry.getDynamicObjectCollection("supplier_techattach").clear();
                                supplierEntry.getDynamicObjectCollection("supplier_comattach").clear();
                                supplierEntry.getDynamicObjectCollection("supplier_tenattach").clear();
                                supplierEntry.getDynamicObjectCollection("supplier_otherattach").clear();
                                // 获取附件面板附件
                                List<Map<String, Object>> fileList =
                                    AttachmentServiceHelper.getAttachments(
                                        this.getAppId() + "_untender_confirm",
                                        this.getModel().getDataEntity(true).getPkValue(),
                                        "attachmentpanel");
                                List<DynamicObject> attachments =
                                    AttachmentUtil.copyToEntryAttachment(fileList);
                                DynamicObjectCollection untenderAttachs =
                                    supplierEntry.getDynamicObjectCollection("untenderattach");
                                // Earlier untender attachments are replaced rather than appended,
                                // so each entry ends up holding only the files currently on this
                                // form.
                                untenderAttachs.clear();
                                attachments.stream().forEach(item -> {
                                    DynamicObject untenderAttach = untenderAttachs.addNew();
                                    untenderAttach.set("fbasedataid", item);
                                });
                            }
                        }
                    }
                }
            }
            // Every loaded bid-opening record is saved, including those in which no supplier entry
            // matched.
            SaveServiceHelper.save(bidOpenArray);
        }
    }

    public Map<String, String> getSelectBidSection() {
        Map<String, String> selectSectionMap = new HashMap<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject(BID_PROJECT);
        // The sections are recomputed from the bid project instead of being cached, so the same
        // pre-tendered set that produced the checkboxes is checked here; each ticked section maps
        // its id to its name.
        Map<String, String> sectionMap = this.getSection(this.getAppId(), bidProject.getPkValue());
        for (Map.Entry<String, String> checkSectionData : sectionMap.entrySet()) {
            String key = checkSectionData.getKey();
            Boolean isCheck = (Boolean) dataEntity.get("section" + key);
            if (isCheck) {
                selectSectionMap.put(key, checkSectionData.getValue());
            }
        }
        return selectSectionMap;
    }

    private String getAppId() {
        // The app id is the third segment of the runtime class's package name;
        // kd.scm.ten.formplugin.untender gives "ten", and a subclass in a kd.scm.resp package
        // would give "resp".
        String fullName = this.getClass().getPackage().getName();
        return fullName.split("\\.")[2];
    }

    public static Map<String, String> getSection(String appId, Object bidProjectId) {
        // A TreeMap keeps the result sorted by section id string, which fixes the checkbox order
        // and the order of the sectionentry rows.
        Map<String, String> sectionMap = new TreeMap<>();
        // 供应商
        List<Object> pkSet = SupplierUtil.getSupplierPkArray();
        if ("resp".equals(appId)) {
            DynamicObject currentSupplier = SupplierUtil.getRESMSupplier();
            pkSet.add(currentSupplier.getPkValue());
        }
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(
                appId + "_mytender",
                "entry,projectsection,sectionname,sectionstatus",
                new QFilter[] {
                        new QFilter("supplier", "in", pkSet),
                        new QFilter("bidproject", "=", bidProjectId)
                }
        );
        DynamicObjectCollection tenderEntryCol = myTender.getDynamicObjectCollection("entry");
        // 获取我的投标预投标的标段
        for (DynamicObject tenderEntry : tenderEntryCol) {
            String sectionName = tenderEntry.getString("sectionname");
            String sectionStatus = tenderEntry.getString("sectionstatus");
            DynamicObject projectSection = tenderEntry.getDynamicObject("projectsection");
            // Only pre-tendered sections are offered, so sections already tendered or untendered
            // never appear as checkboxes and cannot be abandoned from this form.
            if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                sectionMap.put(String.valueOf(projectSection.getPkValue()), sectionName);
            }
        }
        return sectionMap;
    }
}
