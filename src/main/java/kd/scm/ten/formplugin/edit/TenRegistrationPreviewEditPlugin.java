/*
 * Drives a supplier registration preview form for a bid project, which it reads from the form's
 * custom parameter "bidproject". When the project has multiple sections enabled, it adds one
 * boolean property per row from SupplierUtil.getSupplierInvitation: getEntityType registers the
 * properties, createNewData seeds them, loadCustomControlMetas and beforeBindData lay out the
 * checkboxes, and onGetControl resolves their keys. All these places build the key as "section"
 * plus the row's primary key, so the names must stay in step. beforeBindData also starts countdown
 * timers to the enrolment deadline and fills the supplier and contact fields. beforeDoOperation
 * gates the register operation for "resp" forms with blacklist and supplier-group checks, and
 * opens an attachment upload form for uploadfile. afterDoOperation returns TRUE to the parent and
 * closes the view after a successful registration.
 */
package kd.scm.ten.formplugin.edit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.common.util.TipsUtil;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.ResmSupplierBlackUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * @desc 报名
 */
public class TenRegistrationPreviewEditPlugin extends TenBaseFormPlugin implements ClickListener, CountDownListener {
    /**
     * Key of the container that receives the generated section checkboxes, used as the item id in
     * loadCustomControlMetas and looked up again in beforeBindData.
     */
    private static final String KEY_MYFIELDCONTAINER = "checkpanel";
    /**
     * Operation key that beforeDoOperation validates and afterDoOperation watches to close the
     * form on success.
     */
    private static final String ITEM_REGISTER = "register";
    private static final String ENROLLSUPPLIER = "enrollsupplier";//报名供应商
    private static final String ENROLLSUPPLIERCONTACT = "enrollsuppliercontact";//报名供应商联系人
    private static final String ENROLLCONTACTPHONE = "enrollcontactphone";//报名联系人电话
    private static final String ENROLLADDRESS = "enrolladdress";//报名邮寄地址
    private static final String ENROLLFAX = "enrollfax";//报名供应商传真
    private static final String ENROLLEMAIL = "enrollemail";//报名供应商邮箱
    private static final String BIDPROJECT = "bidproject";//报名项目
    private static final String ANNOUNCEMENT = "announcement";//报名项目公告
    private static final String BOS_BIZPARTNERUSER = "bos_bizpartneruser";//商业伙伴账号
    private static final String BD_BIZPARTNER = "bd_bizpartner";//商业伙伴
    private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";
    /**
     * Operation key that makes beforeDoOperation open the registration attachment form in a modal
     * window.
     */
    private static final String UPLOAD_FILE = "uploadfile";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CountDown cd = this.getControl("countdownap");
        cd.addCountDownListener(this);
        if ("ten".equals(getAppId())) {
            CountDown uscd = this.getControl("countdownapus");
            uscd.addCountDownListener(this);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Object bidproject = formShowParameter.getCustomParam("bidproject");
        DynamicObject bid_project = BusinessDataServiceHelper.loadSingle(bidproject, FormTypeConstants.getFormConstant("project", this.getClass()));
        // The project field is unboxed by the if below, so it must hold a non-null Boolean.
        Boolean enablemultisection = (Boolean) bid_project.get("enablemultisection");
        if (enablemultisection) {
            DynamicObjectCollection colls = SupplierUtil.getSupplierInvitation(bidproject.toString());
            FlexPanelAp headAp = createDynamicPanel(colls);
            Map<String, Object> mapHead = new HashMap<String, Object>();
            mapHead.put("id", KEY_MYFIELDCONTAINER);
            mapHead.put("items", headAp.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("DynamicCreateCardEntry", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidproject = formShowParameter.getCustomParam("bidproject");
        DynamicObject bid_project = BusinessDataServiceHelper.loadSingle(bidproject, FormTypeConstants.getFormConstant("project", this.getClass()));
        Boolean enablemultisection = (Boolean) bid_project.get("enablemultisection");
        if (enablemultisection) {
            DynamicObjectCollection colls = SupplierUtil.getSupplierInvitation(bidproject.toString());
            for (DynamicObject temp : colls) {
                dataEntity.set("section" + temp.getPkValue(), Boolean.FALSE);
                // setDataEntity is only reached inside the loop: with multisection off or no
                // invitation rows, this method hands no entity to the event. Repeated calls pass
                // the same object, so only the first one matters.
                e.setDataEntity(dataEntity);
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidproject = formShowParameter.getCustomParam(BIDPROJECT);
        Object announcementId = formShowParameter.getCustomParam(ANNOUNCEMENT);

        DynamicObject bid_project = BusinessDataServiceHelper.loadSingle(bidproject, FormTypeConstants.getFormConstant("project", this.getClass()));
        Boolean enablemultisection = (Boolean) bid_project.get("enablemultisection");
        if (enablemultisection) {
            // 根据项目ID获取邀请供应商
            DynamicObjectCollection colls = SupplierUtil.getSupplierInvitation(bidproject.toString());
            // Builds the runtime controls from the same panel layout used for the metadata and
            // moves their items into the checkpanel container. It then indexes them so the view
            // can find each section control by key.
            FlexPanelAp dynamicPanel = createDynamicPanel(colls);
            Container myFldPanel = this.getView().getControl(KEY_MYFIELDCONTAINER);
            myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
            this.getView().createControlIndex(myFldPanel.getItems());
        } else {
            // Single-section projects have no checkboxes to show, so both section panels are
            // hidden.
            this.getView().setVisible(false, "bidinfopanel", "flexpanelap3");
        }
        //根据当前会话获取当前用户
        String uid = RequestContext.get().getUserId();
        // 获取当前项目的报名截至日期
        String enrolldeadline = bid_project.getString("enrolldeadline");
        // Turns the deadline text into the "yyyy/MM/dd HH:mm:ss" form parsed below: anything from
        // the first '.' on (fractional seconds) is cut off, then every '-' becomes '/'.
        String tempDate = null;
        if (enrolldeadline.indexOf('.') != -1) {
            tempDate = enrolldeadline.substring(0, enrolldeadline.indexOf('.')).replace('-', '/');
        } else {
            tempDate = enrolldeadline.replace('-', '/');
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            Date date = sdf.parse(tempDate);
            //获取当前时间
            Date nowDate = new Date();
            Long now = nowDate.getTime();
            Long target = date.getTime();
            // Seconds left until the deadline, truncated toward zero by integer division. For
            // example, a target 90,500 ms ahead gives 90, and a target 500 ms in the past gives 0.
            Long timeDiff = (target - now) / 1000;
            CountDown cd = this.getControl("countdownap");
            if (timeDiff >= 0) {
                // A past deadline (negative difference) falls to the else branch with duration 0.
                // The value goes through a string, so a difference above Integer.MAX_VALUE seconds
                // would throw NumberFormatException.
                cd.setDuration(Integer.parseInt(timeDiff + ""));
            } else {
                cd.setDuration(0);
            }
            CountDown uscd = this.getControl("countdownapus");
            if (timeDiff >= 0) {
                uscd.setDuration(Integer.parseInt(timeDiff + ""));
            } else {
                uscd.setDuration(0);
            }
            // Both timers are started whatever the language; the block below only decides which
            // one is visible.
            uscd.start();
            cd.start();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        Lang lang = RequestContext.get().getLang();
        // Simplified and traditional Chinese sessions see countdownap, and every other language
        // sees countdownapus.
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            this.getView().setVisible(Boolean.TRUE, "countdownap");
            this.getView().setVisible(Boolean.FALSE, "countdownapus");
        } else {
            this.getView().setVisible(Boolean.FALSE, "countdownap");
            this.getView().setVisible(Boolean.TRUE, "countdownapus");
        }
        // The contact name, phone and email come from the session user's bos_user record, while
        // supplier name, address and fax come from the business partner.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
        //获取供应商信息
        DynamicObject obj = getPartner();
        // With no partner found, none of these fields is set, including the project and
        // announcement references.
        if (obj != null) {
            Object name = obj.get("name");
            Object address = obj.get("address");
            Object fax = obj.get("fax");
            Object username = user.get("name");
            Object phone = user.get("phone");
            Object email = user.get("email");
            this.getModel().setValue(ENROLLSUPPLIER, name);
            this.getModel().setValue(ENROLLSUPPLIERCONTACT, username);
            this.getModel().setValue(ENROLLCONTACTPHONE, phone);
            this.getModel().setValue(ENROLLADDRESS, address);
            this.getModel().setValue(ENROLLFAX, fax);
            this.getModel().setValue(ENROLLEMAIL, email);
            this.getModel().setValue(BIDPROJECT, bidproject);
            this.getModel().setValue(ANNOUNCEMENT, announcementId);
        }
    }

    /**
     * Delegates to SupplierUtil.getPartner; beforeBindData treats a null result as "no supplier"
     * and skips filling the enrolment fields.
     */
    public DynamicObject getPartner() {
        return SupplierUtil.getPartner();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey().startsWith("section")) {
            FieldEdit textEdit = new FieldEdit();
            textEdit.setKey(e.getKey());
            //推荐单据对象的setView方法进行关联
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    /**
     *
     * <p>方法描述：创建动态Panel</p>
     * @param colls
     * @return
     */
    private FlexPanelAp createDynamicPanel(DynamicObjectCollection colls) {
        // For each invitation row, adds a checkbox with id and key "section" plus the row's
        // primary key, labelled with its entrysectionname. For example, a row with key 1001 yields
        // "section1001". A single Style with a 12px left margin is shared by all checkboxes.
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("12px");
        style.setMargin(margin);

        for (DynamicObject temp : colls) {
            FieldAp checkboxAp = new FieldAp();
            checkboxAp.setId("section" + temp.getPkValue());
            checkboxAp.setKey("section" + temp.getPkValue());
            checkboxAp.setName(new LocaleString(temp.getString("entrysectionname")));
            checkboxAp.setBackColor("#FFFFFF");
            checkboxAp.setStyle(style);
            // Fires update events so a change to the checkbox is posted to the server-side model.
            checkboxAp.setFireUpdEvt(true);
            checkboxAp.setWidth(new LocaleString("90px"));
            checkboxAp.setHeight(new LocaleString("20px"));

            CheckBoxField checkboxField = new CheckBoxField();
            checkboxField.setId("section" + temp.getPkValue());
            checkboxField.setKey("section" + temp.getPkValue());
            // The metadata default is true, but createNewData writes FALSE into new entities.
            checkboxField.setDefValue(true);
            //设置1，可显示为图标
            checkboxField.setShowStyle(1);
            checkboxAp.setField(checkboxField);
            headPanelAp.getItems().add(checkboxAp);

        }
        return headPanelAp;
    }

    /**
     *
     * <p>方法描述：注册动态属性</p>
     * @param newMainType
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // Reloads the project and registers one BooleanProp per invitation row, named like the
        // checkbox keys. The properties are marked DB-ignored, so their values exist only in the
        // form model and are not persisted.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidproject = formShowParameter.getCustomParam("bidproject");
        DynamicObject bid_project = BusinessDataServiceHelper.loadSingle(bidproject, FormTypeConstants.getFormConstant("project", this.getClass()));
        Boolean enablemultisection = (Boolean) bid_project.get("enablemultisection");
        if (enablemultisection) {
            DynamicObjectCollection colls = SupplierUtil.getSupplierInvitation(bidproject.toString());
            for (DynamicObject temp : colls) {
                BooleanProp boolProp = new BooleanProp();
                boolProp.setName("section" + temp.getPkValue());
                boolProp.setDisplayName(new LocaleString(ResManager.loadKDString("自动复选框", "TenRegistrationPreviewEditPlugin_0", "scm-ten-formplugin", new Object[0])));
                boolProp.setDbIgnore(true);
                boolProp.setAlias("");
                boolProp.setDefaultValue(true);
                newMainType.registerSimpleProperty(boolProp);

            }

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取操作编码
        String operateKey = formOperate.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidProjectId = formShowParameter.getCustomParam(BIDPROJECT);
        // The app is the form id prefix before the first underscore; a form id starting "resp_"
        // yields "resp". Only that branch also loads the project's suppliergroup field, which the
        // group checks below read.
        String appId = formShowParameter.getFormId().split("_")[0];
        DynamicObject bidProject = null;
        if ("resp".equals(appId)) {
            appId = "resp";
            bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                    FormTypeConstants.getFormConstant("project", this.getClass()),
                    "enablemultisection,org,suppliergroup");
        } else {
            bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                    FormTypeConstants.getFormConstant("project", this.getClass()),
                    "enablemultisection,org");
        }
        // Registration outside the "resp" app passes through with no checks here.
        if (operateKey.equals(ITEM_REGISTER)) {
            if (StringUtils.equals("resp", appId)) {
                // The bidding organization is taken from the resp_apply record linked to this
                // project, not from the project's own org field.
                DynamicObject applyObject = BusinessDataServiceHelper.loadSingle("resp_apply", "org",new QFilter[]{new QFilter("project.id","=",bidProjectId)});
                DynamicObject orgObject = applyObject.getDynamicObject("org");
                Object bidOrgId = orgObject.getPkValue();
                DynamicObject supplier = SupplierUtil.getRESMSupplier();
                // The checks run only when both the current supplier and its
                // resm_official_supplier record are found. Otherwise the operation is not
                // cancelled here.
                if (supplier != null) {
                    DynamicObject resmOfficialSupplier = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(),
                            EntityMetadataCache.getDataEntityType("resm_official_supplier"));
                    if (resmOfficialSupplier != null) {
                        // 判断当前供应商 是否在 组织的黑名单中
                        List<Object> backSupplierList = ResmSupplierBlackUtil.getOrgBlackSupplierIdList(bidOrgId);
                        // A supplier on the organization's blacklist is stopped with tip
                        // apply_tips_0.
                        if (!CollectionUtils.isEmpty(backSupplierList)) {
                            if(backSupplierList.contains(resmOfficialSupplier.getPkValue())){
                                this.getView().showTipNotification(TipsUtil.getTipsTextByNumber("resp", "apply_tips_0"));
                                args.setCancel(true);
                                return;
                            }
                        }
                        // Groups the project requires, taken from its suppliergroup rows; rows
                        // with an empty fbasedataid are skipped.
                        DynamicObjectCollection requiredSupplierGroupCol = bidProject.getDynamicObjectCollection("suppliergroup");
                        List<Object> requiredSupplierGroupList = new ArrayList<>();
                        for (DynamicObject requiredSupplierGroup : requiredSupplierGroupCol) {
                            DynamicObject baseData = requiredSupplierGroup.getDynamicObject("fbasedataid");
                            if (baseData != null) {
                                requiredSupplierGroupList.add(baseData.getPkValue());
                            }
                        }
                        // Collects the supplier's groups from its entry_org rows that belong to
                        // the bidding organization, and serviceOrgFlag records whether any such
                        // row exists.
                        boolean serviceOrgFlag = false;
                        DynamicObjectCollection orgEntryCol = resmOfficialSupplier.getDynamicObjectCollection("entry_org");
                        List<Object> resmSupplierGroupList = new ArrayList<>();
                        for (DynamicObject orgEntry : orgEntryCol) {
                            DynamicObject belongOrg = orgEntry.getDynamicObject("belongorg");
                            if (bidOrgId.equals(belongOrg.getPkValue())) {
                                serviceOrgFlag = true;
                                DynamicObjectCollection entryOrgGroupCol = orgEntry.getDynamicObjectCollection("entry_org_group");
                                for (DynamicObject entryOrgGroup : entryOrgGroupCol) {
                                    DynamicObject supplierGroup = entryOrgGroup.getDynamicObject("suppliergroup");
                                    resmSupplierGroupList.add(supplierGroup.getPkValue());
                                }
                            }
                        }
                        // Without a row for the bidding organization, the supplier's create
                        // organization is used instead. bidOrgId is overwritten, so the frozen and
                        // unqualified lookups below also query that organization.
                        if(!serviceOrgFlag){
                            bidOrgId = resmOfficialSupplier.getDynamicObject("createorg").getPkValue();
                            for (DynamicObject orgEntry : orgEntryCol) {
                                DynamicObject belongOrg = orgEntry.getDynamicObject("belongorg");
                                if (bidOrgId.equals(belongOrg.getPkValue())) {
                                    DynamicObjectCollection entryOrgGroupCol = orgEntry.getDynamicObjectCollection("entry_org_group");
                                    for (DynamicObject entryOrgGroup : entryOrgGroupCol) {
                                        DynamicObject supplierGroup = entryOrgGroup.getDynamicObject("suppliergroup");
                                        resmSupplierGroupList.add(supplierGroup.getPkValue());
                                    }
                                }
                            }
                        }
                        // 冻结分组 和 不合格分组
                        TreeSet<Object> unqualifiedFrozenGroupSet = new TreeSet<>();
                        // 冻结的分组
                        List<Object> frozenGroupList = ResmSupplierBlackUtil.getFrozenGroups(supplier.getPkValue(), bidOrgId);
                        if(!CollectionUtils.isEmpty(frozenGroupList)){
                            for (Object supplierGroup : resmSupplierGroupList) {
                                if(frozenGroupList.contains(supplierGroup)){
                                    unqualifiedFrozenGroupSet.add(supplierGroup);
                                }
                            }
                        }
                        // 不合格分组
                        List<Object> unqualifiedGroupList = ResmSupplierBlackUtil.getUnqualifiredGroups(supplier.getPkValue(), bidOrgId);
                        if(!CollectionUtils.isEmpty(unqualifiedGroupList)){
                            for (Object supplierGroup : resmSupplierGroupList) {
                                if(unqualifiedGroupList.contains(supplierGroup)){
                                    unqualifiedFrozenGroupSet.add(supplierGroup);
                                }
                            }
                        }
                        // When the project requires groups, three cases are rejected with
                        // apply_tips_2: the supplier has no groups, none of its groups overlap the
                        // required ones, or any overlapping group is frozen or unqualified. For
                        // example, required {A,B}, supplier {B,C} and frozen {B} give overlap {B},
                        // which blocks.
                        if(!CollectionUtils.isEmpty(requiredSupplierGroupList)){
                            if(CollectionUtils.isEmpty(resmSupplierGroupList)){
                                this.getView().showTipNotification(TipsUtil.getTipsTextByNumber("resp", "apply_tips_2"));
                                args.setCancel(true);
                                return;
                            }
                            // 求交集
                            List<Object> intersectionList = requiredSupplierGroupList.stream().filter(item -> resmSupplierGroupList.contains(item)).collect(Collectors.toList());
                            if(CollectionUtils.isEmpty(intersectionList)){
                                this.getView().showTipNotification(TipsUtil.getTipsTextByNumber("resp", "apply_tips_2"));
                                args.setCancel(true);
                                return;
                            }
                            boolean flag = false;
                            for (Object supplierGroup : intersectionList) {
                                if(unqualifiedFrozenGroupSet.contains(supplierGroup)){
                                    flag = true;
                                    break;
                                }
                            }
                            if(flag){
                                this.getView().showTipNotification(TipsUtil.getTipsTextByNumber("resp", "apply_tips_2"));
                                args.setCancel(true);
                                return;
                            }
                        }else{
                            if(!CollectionUtils.isEmpty(unqualifiedFrozenGroupSet)){
                                boolean flag = true;
                                for (Object supplierGroup : resmSupplierGroupList) {
                                    if(!unqualifiedFrozenGroupSet.contains(supplierGroup)) {
                                        flag = false;
                                    }
                                }
                                if(flag){
                                    this.getView().showTipNotification(TipsUtil.getTipsTextByNumber("resp", "apply_tips_1"));
                                    args.setCancel(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }else if(UPLOAD_FILE.equals(operateKey)){
            // In the "ten" app the supplier is resolved from the project and its organization;
            // elsewhere it is the current resm supplier. Either way, a null result cancels with a
            // tip.
            DynamicObject supplier = null;
            if ("ten".equals(this.getAppId())) {
                supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(), bidProject.getDynamicObject("org").getPkValue());
            } else {
                supplier = SupplierUtil.getRESMSupplier();
            }
            if(supplier == null){
                this.getView().showTipNotification(ResManager.loadKDString("无法获取供应商，请联系管理员。", "TenRegistrationPreviewEditPlugin_7", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object announcementId = formShowParameter.getCustomParam(ANNOUNCEMENT);
            BillShowParameter billShowParameter = new BillShowParameter();
            String registerInviteFileFormId = this.getAppId() + "_register_invite_file";
            // Looks for an existing registration attachment record for this supplier, project and
            // announcement, and opens it by primary key when found, otherwise as a new bill. The
            // announcement parameter must parse as a long.
            DynamicObject registerInviteFile = BusinessDataServiceHelper.loadSingle(registerInviteFileFormId,
                    "id,type,supplierid,bidprojectid, announcementid",
                    new QFilter[]{new QFilter("type","=","register"),
                            new QFilter("supplierid","=",supplier.getPkValue()),
                            new QFilter("bidprojectid","=", bidProject.getPkValue()),
                            new QFilter("announcementid","=", Long.valueOf(announcementId.toString()))});
            if(registerInviteFile != null){
                billShowParameter.setPkId(registerInviteFile.getPkValue());
            }
            billShowParameter.setCustomParam("type", "register");//供应商报名附件上传
            billShowParameter.setCustomParam("supplierId", supplier.getPkValue());//供应商id
            billShowParameter.setCustomParam("bidProjectId", bidProject.getPkValue());//项目id
            billShowParameter.setCustomParam("announcementId", Long.valueOf(announcementId.toString()));//项目公告id
            billShowParameter.setCustomParam("appId", this.getAppId());//应用id
            billShowParameter.setCaption(ResManager.loadKDString("报名附件上传", "TenRegistrationPreviewEditPlugin_6", "scm-ten-formplugin", new Object[0]));
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The form id uses the same "<app>_register_invite_file" entity that was queried
            // above, so the lookup and the opened bill match.
            billShowParameter.setFormId(this.getAppId() + "_register_invite_file");
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperateKey().equals(ITEM_REGISTER)) {
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                this.getView().returnDataToParent(Boolean.TRUE);
                this.getView().close();
            }
        }
    }

    private String getAppId() {
        // Returns the third dot-separated segment of the runtime class's package, which is "ten"
        // for this class; a subclass in another package yields its own package's third segment.
        return this.getClass().getPackage().getName().split("\\.")[2];
    }
}
