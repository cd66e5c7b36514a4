/*
 * Drives an online bid form in which each bid section appears as a tab that hosts its own embedded
 * detail form. The section list from getSectionList is turned into tab pages twice: as metadata in
 * loadCustomControlMetas and as runtime controls in beforeBindData. initOnlineBidData fills the
 * header and entry rows, and afterBindData and tabSelected then open child pages lazily. The page
 * cache links these steps by holding the first visible tab key, the supplier id and one child page
 * id per section. beforeDoOperation checks submit and unsubmit, afterDoOperation repeats save,
 * submit and unsubmit on open child pages and rolls statuses back on failure, and a confirmed
 * revoke runs in confirmCallBack.
 */
package kd.scm.ten.formplugin.onlinebid;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidBackTypeEnum;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.AppIdUtil;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.util.BidRevokeUtil;
import kd.scm.ten.formplugin.util.ConfirmBidUtil;
import kd.scm.ten.formplugin.util.IsIllegalBidUtil;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 在线投标维护插件
 */
public class TenOnlineBidEditPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * 缓存中存储的第一个标段KEY
     */
    private static String FIRST_TAB_KEY = "onlineTenderTabKey";
    /**
     * 缓存中存储的标段子页面ID
     */
    private static String SUB_SECTION_PAGE = "subSectionPage_";
    /**
     * 缓存中存储的供应商ID
     */
    private static String SUPPLIER = "onlineBidSupplier_";

    /**
     * One helper per plugin instance. afterDoOperation hands it the saved header only after a
     * successful submit in which every open child page also succeeded, and an exception from it
     * triggers rollbackStatus.
     */
    private ConfirmBidUtil confirmBidUtil = new ConfirmBidUtil();

    /**
     * Builds the section tabs as runtime controls. The section list comes from getSectionList with
     * the same three custom params that loadCustomControlMetas reads, so the runtime pages line up
     * with the metadata already sent for sectiontab.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取页面传入的参数信息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // These values come from the custom params given when this form was opened. onlineBidId
        // may be null or "0" for a bid that was never saved, and getSectionList then reads
        // sections from the tender instead of a stored document.
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        Object onlineBidId = formShowParameter.getCustomParam("onlineBidId");
        // 获取标段信息列表
        List<Map<String, Object>> sectionList = this.getSectionList(appId,onlineBidId, bidProjectId);
        // 初始化单据数据，添加标段数据分录行
        this.initOnlineBidData(sectionList);
        // 创建标段页签
        TabAp dynamicPanel = this.createDynamicTabAp(sectionList);
        // The generated pages are appended to the existing sectiontab container and then indexed,
        // so getControl and tab events can reach each page by its section id key.
        Container myFldPanel = (Container) this.getView().getControl("sectiontab");
        myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(myFldPanel.getItems());
        // 设置数据改变为false
        this.getModel().setDataChanged(false);
    }

    /**
     * Opens the child page of the first visible section only. Its key was cached by
     * createTabPageAp while the tabs were built; when every tab is hidden the key stays blank and
     * no child page opens here.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 打开第一个标段页面
        String firstTabKey = this.getPageCache().get(FIRST_TAB_KEY);
        if(StringUtils.isNotBlank(firstTabKey)) {
            this.showSectionChildView(firstTabKey,false);
        }
    }

    /**
     * 初始化表单数据，添加标段数据分录行
     * @param sectionList 标段list
     */
    public void initOnlineBidData(List<Map<String, Object>> sectionList) {
        // 获取页面传入的参数信息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // myTenderId, bidProjectId and appId are the same opening parameters the other handlers
        // read. appId chooses both the project entity and the way the supplier is resolved below.
        Object myTenderId = formShowParameter.getCustomParam("myTenderId");
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        // The form status, together with the stored billstatus, decides whether the section
        // entries are rebuilt. ADDNEW always rebuilds them; an existing document is rebuilt only
        // while its billstatus is still SAVE.
        OperationStatus status = formShowParameter.getStatus();

        // The header entity is edited in place below: its sectionentry rows are cleared and
        // refilled, and header fields are set through the model.
        DynamicObject onlineBidEntity = this.getView().getModel().getDataEntity(true);

        // 获取我的投标
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId,
                TenFormTypeConstants.getFormConstant("mytender", this.getClass()));
      // 获取项目、供应商信息
        DynamicObject bidProject = null;
        // For appId "resp" the supplier comes from SupplierUtil.getRESMSupplier and the project
        // from rebm_bidproject_f7. Any other appId loads bidproject_f7 and looks up the supplier
        // by the project and the project's org, so that project needs an org.
        DynamicObject supplier = null;
        if(appId.equals("resp")){
          supplier = SupplierUtil.getRESMSupplier();
          bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "rebm_bidproject_f7");
        }else {
          bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bidproject_f7");
          Object orgPk = bidProject.getDynamicObject("org").getPkValue();
          supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(), orgPk);
        }
        // 缓存供应商ID
        this.getPageCache().put(SUPPLIER, supplier.getString("id"));
        // 获取标段分录
        DynamicObjectCollection sectionEntryCol = onlineBidEntity.getDynamicObjectCollection("sectionentry");
        // 初始化单据头信息，标段名称列表、供应商、投标项目、货币、我的投标、报价轮次等信息
        StringBuilder sectionNameSb = new StringBuilder();
        // billStatus is read before anything changes, so a document still saved as SAVE is
        // re-initialised from the current section list each time it is opened, not only when it is
        // new.
        String billStatus = onlineBidEntity.getString("billstatus");
        // 新增或暂存状态，初始化单据数据，添加标段数据分录行
        if (OperationStatus.ADDNEW.equals(status) || BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            // Clearing first keeps rows from piling up across opens: each rebuild leaves exactly
            // one entry row per map in sectionList, in list order.
            sectionEntryCol.clear();
            // Maps each section id to its current status. Its keys filter the detail query below
            // and its values overwrite the stored detail statuses.
            Map<String, String> sectionListMap = new HashMap<>(16);
            for (Map<String, Object> sectionMap : sectionList) {
                // 新增行，设置数据
                DynamicObject sectionEntry = sectionEntryCol.addNew();
                sectionEntry.set("projectsectionid", sectionMap.get("sectionid"));
                sectionEntry.set("sectionname", sectionMap.get("sectionname"));
                sectionEntry.set("sectionstatus", sectionMap.get("sectionstatus"));
                sectionEntry.set("enablemultisection", sectionMap.get("enablemultisection"));
                sectionEntry.set("currentroundflag", sectionMap.get("currentroundflag"));
                sectionEntry.set("fromrebackflag", sectionMap.get("fromrebackflag"));
                // 处理单据头中的标段名称列表
                String sectionStatus = sectionMap.get("sectionstatus").toString();
                // Only sections still in PRETENDERED status are named in the header list, each
                // followed by a semicolon. For example, sections A (PRETENDERED) and B (any other
                // status) give a sectionnamelist of "A;".
                if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                    String value = sectionMap.get("sectionname") + ";";
                    sectionNameSb.append(value);
                }
                // The cast to String works because getSectionList stores sectionid as a String in
                // both of its branches.
                sectionListMap.put((String) sectionMap.get("sectionid"), sectionStatus);
            }

            // 获取项目生效的发标单据
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(
                    FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "id",
                    new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
                            new QFilter("billstatus", "not in", new String[] { "X", "J" }) });
            // The publish document found for the project, excluding billstatus X and J, is
            // remembered in bidpublishid. That value is passed to every child page and is loaded
            // again by validatorRevoke; when none is found the field is left as it was.
            if (bidPublish != null) {
                this.getModel().setValue("bidpublishid", bidPublish.getPkValue());
            }
            // 修正数据中错误标段状态
            String formId = appId + "_" + "online_bid_detail";
            // Detail records already saved under this header for the listed sections get their
            // sectionstatus replaced by the status in sectionList. A status that changed on the
            // tender since the last save therefore reaches the stored detail rows; rows for
            // sections not in the list are left as they are.
            DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(formId,
                    "id,projectsectionid,sectionstatus",
                    new QFilter[] { new QFilter("onlinebidid", "=", onlineBidEntity.getPkValue()),
                            new QFilter("projectsectionid", "in", sectionListMap.keySet()) });
            if (null != onlineBidDetailArray && onlineBidDetailArray.length > 0) {
                for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                    String projectSectionId = onlineBidDetail.getString("projectsectionid");
                    String sectionStatus = sectionListMap.get(projectSectionId);
                    onlineBidDetail.set("sectionstatus", sectionStatus);
                }
                // update writes the corrected statuses to the database during data binding, before
                // the user acts on the form.
                SaveServiceHelper.update(onlineBidDetailArray);
            }

            // The header fields follow. In these states tenderstatus always starts as PRETENDERED,
            // whatever the individual section statuses are.
            this.getModel().setValue("sectionnamelist", sectionNameSb);
            this.getModel().setValue("supplier", supplier);
            this.getModel().setValue("bidproject", bidProject.getPkValue());
            this.getModel().setValue("currency", bidProject.get("currency"));
            this.getModel().setValue("mytender", myTender.getPkValue());
            this.getModel().setValue("node", myTender.getString("node"));
            this.getModel().setValue("tenderstatus", MyTenderStatus.PRETENDERED.getValue());
            // 设置回标方式、回标类型
            this.getModel().setValue("backbidway", myTender.get("backbidway"));
            this.getModel().setValue("backbidtype", myTender.get("backbidtype"));

            // 新增状态，设置报价轮次
            if (OperationStatus.ADDNEW.equals(status)) {
                // Only a brand-new document starts at round 1. The listrounds caption fills the
                // localized round pattern with CommonUtil.toChinese("1").
                this.getModel().setValue("rounds", 1);
                this.getModel().setValue("listrounds", String.format(
                        ResManager.loadKDString("第%s次", "TenOnlineBidEditPlugin_0", "scm-ten-formplugin"),
                        CommonUtil.toChinese("1")));
            }
        }

        // 根据回标类型，获取截标时间
        Date backDeadLineDate = CommonUtil.getBackDeadLineDate(myTender.getString("backbidtype"), bidProjectId);
        // The back deadline is set on every open in every status, from the tender's backbidtype
        // and the project id. Its null or non-null result is stored as is.
        this.getModel().setValue("bidbackdeadline", backDeadLineDate);
    }

    /**
     * 选择标段后切换至该标段中维护的数据
     * @param tabSelectEvent 事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Selecting a tab opens that section's child page lazily. Because refreshFlag is false, a
        // page that was already opened is kept and not shown again.
        String tabKey = tabSelectEvent.getTabKey();
        this.showSectionChildView(tabKey, false);
    }

    /**
     * 打开子页面信息
     * @param tabKey Tab标段ID
     * @param refreshFlag 是否刷新标志
     */
    public void showSectionChildView(String tabKey, boolean refreshFlag) {
        // 未打开对应标段则调用打开其对应页面信息
        String subPageId = this.getPageCache().get(SUB_SECTION_PAGE + tabKey);
        // A cached page id means this section's child form was shown before, so it is reused.
        // refreshFlag true skips this test, and showForm then runs again and overwrites the cached
        // id.
        if (subPageId != null && !refreshFlag) {
            return;
        }
        // 获取页面传入的参数信息
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object myTenderId = formShowParameter.getCustomParam("myTenderId");
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 加载单据信息
        String formId = appId + "_" + "online_bid_detail";
        BillShowParameter subParameter = new BillShowParameter();
        subParameter.setFormId(formId);
        OperationStatus status = OperationStatus.ADDNEW;
        // The child opens in ADDNEW status unless a detail record already exists for this header
        // id and section id. In that case it opens that record in EDIT status.
        DynamicObject subOnlineTender = BusinessDataServiceHelper.loadSingle(formId, "id",
                new QFilter[] { new QFilter("onlinebidid", "=", dataEntity.getPkValue()),
                        new QFilter("projectsectionid", "=", tabKey) });
        if (subOnlineTender != null) {

            subParameter.setPkId(subOnlineTender.getPkValue());
            status = OperationStatus.EDIT;
        }
        // Entry rows are indexed by projectsectionid so the tab key can find its row. The tab key
        // is expected to match one row, because tabs and entry rows are both built from the same
        // section list.
        Map<String, DynamicObject> sectionMap = new HashMap<>();
        DynamicObjectCollection sectionEntryCol = dataEntity.getDynamicObjectCollection("sectionentry");
        for(DynamicObject sectionEntry : sectionEntryCol) {
            sectionMap.put(sectionEntry.getString("projectsectionid"), sectionEntry);
        }

        subParameter.setHasRight(true);
        subParameter.setStatus(status);
        OpenStyle openStyle = new OpenStyle();
        // The child is shown inside the container whose key equals the section id; createTabPageAp
        // used that same id as the tab page key.
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(tabKey);
        subParameter.setOpenStyle(openStyle);

        // Every value for the child travels in one custom param named parentParam. It is a map
        // holding the tender, project, app, section, header, return type, supplier, round and
        // publish references.
        Map<String, Object> customParamMap = new HashMap<>();

        customParamMap.put("myTenderId", myTenderId);
        customParamMap.put("bidProjectId", bidProjectId);
        customParamMap.put("appId", appId);
        // 传递标段id、状态
        customParamMap.put("sectionId", tabKey);
        DynamicObject sectionEntry = sectionMap.get(tabKey);
        customParamMap.put("sectionName", sectionEntry.getString("sectionname"));
        customParamMap.put("sectionStatus", sectionEntry.getString("sectionstatus"));
        // 传递单据ID
        customParamMap.put("onlineBidId", dataEntity.getPkValue());

        customParamMap.put("backBidWay",dataEntity.get("backbidway"));
        customParamMap.put("backBidType",dataEntity.get("backbidtype"));

        customParamMap.put("fromReBackBid", sectionEntry.getBoolean("fromrebackflag"));

        // The header's supplier must already be set, either by initOnlineBidData or from the
        // stored document; its primary key is what the child receives.
        Object supplierId = dataEntity.getDynamicObject("supplier").getPkValue();
        customParamMap.put("supplierId", supplierId);
        customParamMap.put("rounds",dataEntity.get("rounds"));

        customParamMap.put("bidpublishid",dataEntity.get("bidpublishid"));

        subParameter.setCustomParam("parentParam",customParamMap);
        this.getView().showForm(subParameter);

        // The page id is cached only after showForm and is keyed by section id. beforeDoOperation,
        // afterDoOperation and confirmCallBack use this key to reach the live child view.
        this.getPageCache().put(SUB_SECTION_PAGE + tabKey, subParameter.getPageId());
    }

    /**
     * 注册监听，将插件注册为监听者
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Registering on sectiontab sends tab clicks to tabSelected. The cast requires sectiontab
        // to be a Tab control.
        super.registerListener(e);
        // 将插件注册为监听者
        Control sectionTab = this.getView().getControl("sectiontab");
        ((Tab) sectionTab).addTabSelectListener(this);
    }

    /**
     * 加载自定义控件元数据
     * @param e 事件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Sends the client a metadata entry for sectiontab whose items are the pages generated
        // from the section list. beforeBindData builds the same pages as runtime controls, so both
        // must see the same section list for keys to match.
        super.loadCustomControlMetas(e);
        // 获取页面传入的参数信息
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        Object onlineBidId = formShowParameter.getCustomParam("onlineBidId");
        // 获取标段信息列表
        List<Map<String, Object>> sectionList = this.getSectionList(appId,onlineBidId, bidProjectId);
        // 生成指定标段数量的标段页签
        TabAp tab = this.createDynamicTabAp(sectionList);
        // Only the items of the generated TabAp are sent, under the existing control id
        // sectiontab, so the tab gains one page per section.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "sectiontab");
        mapHead.put("items", tab.createControl().get("items"));
        e.getItems().add(mapHead);

    }

    /**
     * 创建指定标段数量的标段页签
     * @return TabAp
     */
    public TabAp createDynamicTabAp(List<Map<String, Object>> list) {
        // Creates one TabPageAp per section map, in list order; an empty list yields a tab with no
        // pages. The TabAp key is reassigned on each pass, so with three sections it ends as
        // sectiontab2, and callers use only its items.
        TabAp tab = new TabAp();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            tab.setKey("sectiontab" + i);
            TabPageAp tpa = this.createTabPageAp(map);
            tab.getItems().add(tpa);
        }

        return tab;
    }

    /**
     * 创建控件TabPageAp
     * @param map 标段信息
     * @return TabPageAp
     */
    public TabPageAp createTabPageAp(Map<String, Object> map) {

        // The map comes from getSectionList, which stores sectionid and sectionstatus as Strings
        // and both flags as Booleans, matching these casts.
        String sectionId = (String) map.get("sectionid");
        String sectionName = (String) map.get("sectionname");
        Boolean enableMultiSection = (Boolean) map.get("enablemultisection");
        String sectionStatus = (String) map.get("sectionstatus");
        Boolean currentRoundFlag = (Boolean) map.get("currentroundflag");

        TabPageAp tpa = new TabPageAp();
        // The section id serves as both the key and the id of the tab page. showSectionChildView
        // uses it as the target key, and tabSelected receives it back as the tab key.
        String tpaKey = sectionId;

        tpa.setKey(tpaKey);
        tpa.setId(sectionId);

        // A page is visible only when its status is not UNTENDERED and currentroundflag is true.
        // For example, a PRETENDERED section of the current round is shown, while a section with
        // currentroundflag false is hidden whatever its status.
        boolean hidden = false;
        // 标段状态不是未投标且为当前轮次时显示，否则隐藏
        if (MyTenderStatus.UNTENDERED.getValue().equals(sectionStatus)
                || (!currentRoundFlag)) {
            hidden = true;
        } else if(currentRoundFlag) {
            hidden = false;
        }
        tpa.setHidden(hidden);

        // In a project without multiple sections the page caption is the fixed bid-information
        // text rather than the section name.
        if(!enableMultiSection) {
            tpa.setName(new LocaleString(ResManager.loadKDString("投标信息", "TenOnlineBidEditPlugin_1", "scm-ten-formplugin")));
        } else {
            tpa.setName(new LocaleString(sectionName));
        }

        // 记录第一个TabKey，在打开页面时根据该key打开对应页面
        IPageCache pageCache = this.getPageCache();
        if (null != pageCache && !hidden) {
            String firstTabKey = pageCache.get(FIRST_TAB_KEY);
            if (firstTabKey == null) {
                pageCache.put(FIRST_TAB_KEY, tpaKey);
            }
        }

        FlexPanelAp fpa = new FlexPanelAp();
        fpa.setKey("container");
        fpa.setId("container");
        fpa.setWidth(new LocaleString("100%"));
        fpa.setBackColor("#EBEEF2");

        return tpa;
    }

    /**
     * 根据投标appId获取招标appId
     * @param appId appId
     * @return 招标appId
     */
    public String getBidAppId(String appId) {
        // Maps "ten" to "bid"; every other value maps to "rebm", including "resp" and null.
        if ("ten".equals(appId)) {
            appId = "bid";
        } else {
            appId = "rebm";
        }
        return appId;
    }

    /**
     * 校验供应商绑定的商务伙伴是否为当前登录的商务伙伴
     *
     * @param appId              AppId
     * @param onlineBidEntity    数据
     * @param args               事件
     */
    public void checkSupplierBizPartner(String appId,  DynamicObject onlineBidEntity, BeforeDoOperationEventArgs args){
        // Compares the business partner bound to the header's supplier with the partner of the
        // current request. A missing supplier, supplier record or partner link shows the generic
        // supplier-data tip and cancels the operation.
        final Long bizPartnerId = RequestContext.get().getBizPartnerId();
        final DynamicObject currentSupplier = onlineBidEntity.getDynamicObject("supplier");
        if (currentSupplier == null) {
            this.tipSupplierDataError(args);
            args.setCancel(true);
            return;
        }
      //校验供应商是否已绑定商务伙伴
      DynamicObject supplier = null;
      // appId here is the bidding app id from getBidAppId. For rebm the supplier is read from
      // resm_official_supplier, otherwise from bd_supplier, and only the bizpartner field is
      // loaded.
      if("rebm".equals(appId)){
        supplier = BusinessDataServiceHelper.loadSingle(currentSupplier.getPkValue(),"resm_official_supplier","bizpartner");
      }else {
        supplier = BusinessDataServiceHelper.loadSingle(currentSupplier.getPkValue(),"bd_supplier","bizpartner");
      }
      if(supplier == null){
        this.tipSupplierDataError(args);
        args.setCancel(true);
        return;
      }
      DynamicObject bizPartner = supplier.getDynamicObject("bizpartner");
      if (bizPartner == null) {
        this.tipSupplierDataError(args);
        args.setCancel(true);
        return;
      }
        // The ids are compared as strings: the partner's id field against the request's Long
        // turned into text. A mismatch names the expected partner in the tip.
        if (!bizPartner.getString("id").equals(bizPartnerId.toString())) {
            String bizPartnerName = bizPartner.getString("name");
            String tip = String.format(ResManager.loadKDString(
                    "当前登录的商务伙伴与投标的数据的商务伙伴不一致，请在右上角点击【人物头像】->【商务伙伴】点击图标切换商务伙伴为【%s】进行投标！",
                    "TenOnlineBidEditPlugin_37", "scm-ten-formplugin"), bizPartnerName);
            this.getView().showTipNotification(tip);
            args.setCancel(true);
            return;
        }
    }

    /**
     * Shows the tip only. Cancelling is left to the caller, and each call in
     * checkSupplierBizPartner sets cancel right after it.
     */
    public void tipSupplierDataError(BeforeDoOperationEventArgs args) {
        String tip = ResManager.loadKDString("供应商数据存在问题，请联系管理员。", "TenOnlineBidEditPlugin_36",
                "scm-ten-formplugin");
        this.getView().showTipNotification(tip);
    }

    /**
     * 操作前校验
     * @param args 事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the unsubmit and submit keys are checked; every other operation key passes through
        // this handler without checks.
        super.beforeDoOperation(args);
        // 获取相关信息
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject onlineBidEntity = this.getModel().getDataEntity(true);
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        Object myTenderId = formShowParameter.getCustomParam("myTenderId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        // validatorRevoke always cancels unsubmit. It either reports why the revoke is refused or
        // asks for confirmation, and the revoke itself then runs in confirmCallBack.
        if ("unsubmit".equals(operateKey)) {
            this.validatorRevoke(onlineBidEntity, args);
        } else if ("submit".equals(operateKey)) {
            // 保存用户本次投标使用的ip地址
            onlineBidEntity.set("ten_ip", IsIllegalBidUtil.getLoginIp());
            // 查询该项目开标状态
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", "bidopentype");
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId, "ten_mytender",
                    "backbidtype,tenderstatus");
            // Submit stops when CommonUtil.checkBidOpenStatus reports a bid opening in progress or
            // finished for this project and tender. The IP value written to the header just before
            // stays on the entity even when this cancels.
            if (!CommonUtil.checkBidOpenStatus(bidProject, myTender)) {
                this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行投标操作。",
                        "TenOnlineBidEditPlugin_39", "scm-ten-formplugin"));
                args.setCancel(true);
                return;
            }
            // 如果该投标单据对应的我的投标状态为“做废标”，则不允许提交。
            String tenderStatus = myTender.getString("tenderstatus");
            // A tender already in UNTENDERED status cannot be submitted.
            if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("该投标单已做废标，无法投标。",
                            "TenOnlineBidEditPlugin_28", "scm-ten-formplugin"));
                args.setCancel(true);
                return;
            }

            // bidAppId prefixes the publish and invitation entities queried below: "ten" gives
            // bid_bidpublish, any other appId gives rebm_bidpublish.
            String bidAppId = this.getBidAppId(appId);
            this.checkSupplierBizPartner(bidAppId, onlineBidEntity, args);
            // 如果存在再次发标，则不允许提交
            DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load(bidAppId + "_bidpublish", "id",
                    new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
                            new QFilter("billstatus", "not in", new String[] { "X" }) });
            // More than one publish document outside status X means the project is being published
            // again, so submission is refused. A single document passes this check.
            if (null != bidPublishArray && bidPublishArray.length > 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前招标项将进行重新发标，不允许投标。",
                                "TenOnlineBidEditPlugin_40", "scm-ten-formplugin"));
                args.setCancel(true);
                return;
            }

            DynamicObject[] supplierInvitationArray = BusinessDataServiceHelper.load(bidAppId + "_supplierinvitation", "id",
                    new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
                            new QFilter("billstatus", "not in", new String[] { "XX" }) });
            // The same rule applies to supplier invitations, here excluding only status XX.
            if (null != supplierInvitationArray && supplierInvitationArray.length > 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前招标项将进行重新发标，不允许投标。",
                                "TenOnlineBidEditPlugin_40", "scm-ten-formplugin"));
                args.setCancel(true);;
                return;
            }

            // 校验各标段数据
            List<Map<String, Object>> sectionList = this.getSectionList(appId,onlineBidEntity.getPkValue(), bidProjectId);
            // Every section is checked. An open child page is validated from its live model; a
            // PRETENDERED section without an open page is validated from its saved detail record;
            // any other section without an open page is skipped.
            for (Map<String, Object> sectionMap : sectionList) {
                String tabKey = (String) sectionMap.get("sectionid");
                // 标段名称
                String sectionName = (String) sectionMap.get("sectionname");
                // 标段状态
                String sectionStatus = (String) sectionMap.get("sectionstatus");
                String sonPageId = this.getPageCache().get(SUB_SECTION_PAGE + tabKey);
                // Both a cached id and a live view are required. A section whose page was opened
                // and later closed falls through to the database branch.
                if (sonPageId != null && null != this.getView().getView(sonPageId)) {
                    // 已打开的标段，对子页面进行校验
                    IFormView subView = this.getView().getView(sonPageId);
                    if ("submit".equals(operateKey)) {
                        DynamicObject onlineBidDetailEntity = subView.getModel().getDataEntity(true);
                        // Passing subView makes validatorOnlineBidDetail read attachments from the
                        // page's attachment panels instead of from storage. The first failing
                        // section cancels the submit.
                        boolean validatorResult = this.validatorOnlineBidDetail(appId, operateKey, onlineBidDetailEntity, subView);
                        if (!validatorResult) {
                            args.setCancel(true);
                            return;
                        }
                    }
                } else {
                    // 对待投标状态的标段检查未填写数据的情况。
                    if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                        // 未打开对应标段，从数据库加载标段数据进行校验
                        String formId = appId + "_" + "online_bid_detail";
                        DynamicObject subOnlineTenderTemp = BusinessDataServiceHelper.loadSingle(formId, "id",
                                new QFilter[] { new QFilter("onlinebidid", "=", onlineBidEntity.getPkValue()),
                                        new QFilter("projectsectionid", "=", tabKey) });
                        // A PRETENDERED section that was never opened and has no saved detail
                        // record stops the submit, and the tip names that section.
                        if (subOnlineTenderTemp == null) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”未填写数据。",
                                    "TenOnlineBidEditPlugin_41", "scm-ten-formplugin"), sectionName));
                            args.setCancel(true);
                            return;
                        } else {
                            // The first query loads only the id. The full record is then loaded
                            // for validation, and with no view passed its attachments are read
                            // from storage.
                            DynamicObject subOnlineTender = BusinessDataServiceHelper.loadSingle(subOnlineTenderTemp.getPkValue(), formId);
                            boolean validatorResult = this.validatorOnlineBidDetail(appId, operateKey, subOnlineTender, null);
                            if (!validatorResult) {
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 操作后对于数据状态进行变更
     * @param args 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs only after a successful operation; a null or failed result leaves everything
        // untouched.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            // 获取相关信息
            DynamicObject onlineBidEntity = this.getModel().getDataEntity(true);
            BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
            String appId = (String) formShowParameter.getCustomParam("appId");
            // The section list is read again with the header's primary key. Once the header is
            // stored outside SAVE status, getSectionList takes the rows from the document instead
            // of the tender.
            List<Map<String, Object>> sectionList = this.getSectionList(appId,onlineBidEntity.getPkValue(), bidProjectId);

            // sectionNameList limits the rollback query below to detail rows whose section name is
            // among the current sections.
            List<String> sectionNameList = new ArrayList<>();
            if (sectionList != null && sectionList.size() > 0) {
                sectionNameList = sectionList.stream().map(sectionMap -> String.valueOf(sectionMap.get("sectionname")))
                        .collect(Collectors.toList());
            }
            // For save, submit and unsubmit, the same operation is invoked on each open child
            // view. Each section's detail is therefore saved, submitted or unsubmitted only after
            // the header operation has succeeded.
            if ("save".equals(operateKey) || "submit".equals(operateKey)
                    || "unsubmit".equals(operateKey)) {
                for (Map<String, Object> sectionMap : sectionList) {
                    // 处理标段id
                    String tabKey = String.valueOf(sectionMap.get("sectionid"));
                    // 标段名称
                    String sectionName = String.valueOf(sectionMap.get("sectionname"));
                    // 获取子页面
                    String sonPageId = this.getPageCache().get(SUB_SECTION_PAGE + tabKey);
                    IFormView subView = this.getView().getView(sonPageId);
                    // 子界面可能已经关闭
                    if (subView != null) {
                        BizLog.log(ResManager.loadKDString("投标子页面缓存不为空，开始调用子页面操作方法，标段名称：",
                                "TenOnlineBidEditPlugin_42", "scm-ten-formplugin") + sectionName);
                        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                            // 设置子界面关联的单据ID
                            onlineBidEntity.set("id", onlineBidEntity.getPkValue());
                            DynamicObject subDataEntity = subView.getModel().getDataEntity();
                            // The child detail is linked to the header's primary key before it
                            // saves. On submit, its section status is also set to TENDERED before
                            // the child runs its own operation.
                            subDataEntity.set("onlinebidid", onlineBidEntity.getPkValue());

                            if ("submit".equals(operateKey)) {
                                subDataEntity.set("sectionstatus", MyTenderStatus.TENDERED.getValue());
                            }
                        }
                        // The child runs the same operation key, and its result decides between
                        // rollback and refresh for the whole document.
                        OperationResult subOperationResult = subView.invokeOperation(operateKey);
                        BizLog.log(ResManager.loadKDString("投标子页面缓存不为空，调用子页面操作",
                                "TenOnlineBidEditPlugin_43", "scm-ten-formplugin") + operateKey + ResManager.loadKDString("方法，返回结果：",
                                "TenOnlineBidEditPlugin_44", "scm-ten-formplugin") + subOperationResult.isSuccess() + ResManager.loadKDString(" 信息",
                                "TenOnlineBidEditPlugin_45", "scm-ten-formplugin"));
                        // 判断子页面操作是否执行成功
                        if (!subOperationResult.isSuccess()) {
                            // 保存主单据的状态
                            onlineBidEntity.set("billstatus", BillStatusEnum.SAVE.getVal());
                            // When a child fails, the header is set back to SAVE and saved. Every
                            // detail row of this header whose section name is in the list is reset
                            // to SAVE billstatus and PRETENDERED section status, and the header
                            // view is then refreshed.
                            SaveServiceHelper.save(new DynamicObject[] { onlineBidEntity });
                            DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(
                                    appId + "_" + "online_bid_detail", "billstatus,sectionstatus",
                                    new QFilter[] { new QFilter("onlinebidid", "=", onlineBidEntity.getPkValue()),
                                            new QFilter("sectionname", "in", sectionNameList) });
                            for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                                onlineBidDetail.set("billstatus", BillStatusEnum.SAVE.getVal());
                                onlineBidDetail.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
                            }
                            SaveServiceHelper.save(onlineBidDetailArray);
                            this.getView().invokeOperation("refresh");
                            // 设置操作失败异常提示处理
                            String msg = "";
                            // Only one message survives, because each pass overwrites msg: first
                            // from the overall error list, then from the validation errors, which
                            // win when present. When there are no errors at all, msg stays an
                            // empty string.
                            List<OperateErrorInfo> allErrorInfoList = subOperationResult.getAllErrorInfo();
                            for (OperateErrorInfo operateErrorInfo : allErrorInfoList) {
                                msg = operateErrorInfo.getMessage();
                            }
                            if (subOperationResult.getValidateResult() != null) {
                                List<ValidateResult> validateResultList = subOperationResult.getValidateResult()
                                        .getValidateErrors();
                                for (ValidateResult validateResult : validateResultList) {
                                    List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
                                    for (OperateErrorInfo errorInfo : errorInfoList) {
                                        msg = errorInfo.getMessage();
                                    }
                                }
                            }
                            // Throwing here ends the loop, so later sections are not processed and
                            // confirmBid below does not run for this submit.
                            throw new KDBizException(
                                    ResManager.loadKDString(
                                            "保存标段数据失败，数据回滚成功，请退出后重试。异常信息：%1$s。",
                                            "TenOnlineBidEditPlugin_34", "scm-ten-formplugin", msg));
                        } else {
                            // On success the child is refreshed and its pending actions are pushed
                            // through the parent view, so the embedded page shows its new state.
                            subView.invokeOperation("refresh");
                            this.getView().sendFormAction(subView);
                        }
                    }
                }
            }
            // 已投投标，进行数据业务处理
            if ("submit".equals(operateKey)) {
                // confirmBid runs only for submit and only after every open child page succeeded.
                // Any exception resets the header and its details to billstatus A through
                // rollbackStatus and is rethrown as a business exception carrying the original
                // message.
                try {
                    this.confirmBidUtil.confirmBid(onlineBidEntity);
                } catch (Exception e) {
                    this.rollbackStatus(appId, operateKey, onlineBidEntity);
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "投标数据反写异常，数据回滚成功。异常信息：%1$s。",
                                    "TenOnlineBidEditPlugin_33", "scm-ten-formplugin", e.getMessage()));
                } finally {
                    // The refresh runs whether confirmBid succeeded or threw.
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * 撤标确认回调，撤标后刷新主页面和已打开的子页面。
     *
     * @param messageBoxClosedEvent 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on the revoke confirmation raised by validatorRevoke, and only when the user
        // answered Yes.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("revoke".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            final DynamicObject onlineBidEntity = this.getModel().getDataEntity(true);
            BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
            String appId = (String) formShowParameter.getCustomParam("appId");
            // The revoke, the page refreshes and the success tip all run inside a required
            // transaction named revoke. Any Throwable marks it for rollback and is rethrown, so
            // the success tip appears only when every step completed.
            try (TXHandle txHandle = TX.required("revoke")) {
                try {
                    BidRevokeUtil.revokeBid(onlineBidEntity);
                    // 数据撤回后刷新页面。
                    this.getView().invokeOperation("refresh");
                    // 获取标段数据信息列表
                    List<Map<String, Object>> sectionList = this.getSectionList(appId,onlineBidEntity.getPkValue(), bidProjectId);
                    // After the header refresh, every section whose page id is cached and whose
                    // view is still live is refreshed, and its actions are pushed through the
                    // parent so it shows the revoked state.
                    for (Map<String, Object> sectionMap : sectionList) {
                        String tabKey = (String) sectionMap.get("sectionid");
                        // 获取子页面
                        String sonPageId = this.getPageCache().get(SUB_SECTION_PAGE + tabKey);
                        if (sonPageId != null) {
                            IFormView subView = this.getView().getView(sonPageId);
                            if (subView != null) {
                                subView.invokeOperation("refresh");
                                this.getView().sendFormAction(subView);
                            }
                        }
                    }
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("撤标成功。", "TenOnlineBidEditPlugin_3", "scm-ten-formplugin"));
                } catch (Throwable e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 获取标段信息数据
     * @param tenAppId 投标AppId
     * @param onlineBidId 在线投标单据ID
     * @param bidProjectId 招标项目ID
     * @return List<Map<String, Object>>
     */
    @SdkDeprecated
    public List<Map<String, Object>> getSectionList(String tenAppId,Object onlineBidId, Object bidProjectId) {
        // Builds one map per section with the keys sectionid, sectionname, sectionstatus,
        // currentroundflag, enablemultisection and fromrebackflag. Tab building, initialisation
        // and every operation handler read these keys.
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> sectionMap = null;
        DynamicObject onlineBidData = null;
        // The project is loaded from bid_project whatever tenAppId is, and only its
        // enablemultisection value is used, in the tender branch.
        String projectProperties = "id,bidopentype,bidsection,bidsection.sectionname,enablemultisection";

        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", projectProperties);

        // The supplier filter holds the ids from SupplierUtil.getSupplierPkArray. For "resp" the
        // RESM supplier id is appended, so the tender search covers both.
        List<Object> pkSet = SupplierUtil.getSupplierPkArray();
        if ("resp".equals(tenAppId)) {
            //认定供应商
            DynamicObject currentSupplier = SupplierUtil.getRESMSupplier();
            pkSet.add(currentSupplier.getPkValue());
        }
        
        //获取当前供应商在该项目下的我的投标
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(tenAppId + "_mytender", "entry,projectsection,sectionname,sectionstatus,fromrebackflag",
                new QFilter[] { 
                		new QFilter("supplier","in",pkSet),
                		new QFilter("bidproject", "=", bidProjectId)});
        // A tender is expected to exist for these suppliers and this project. Its entry rows are
        // read before the branch choice, even when the stored document is used instead.
        DynamicObjectCollection tenderEntryCol = myTender.getDynamicObjectCollection("entry");
        
        // A null id or the text "0" counts as no stored document, so the tender branch is used.
        if (onlineBidId != null && false == "0".equals(onlineBidId.toString())) {
            onlineBidData = BusinessDataServiceHelper.loadSingle(onlineBidId, tenAppId + "_online_bid");
        }

        // A stored document in any status other than SAVE keeps its own section rows, including
        // the round flag saved with them. A missing or SAVE document has its rows rebuilt from the
        // tender.
        if (onlineBidData != null && false == BillStatusEnum.SAVE.getVal().equals(onlineBidData.getString("billstatus"))) {
            // 状态非暂存：从在线投标单据中取
            DynamicObjectCollection sectionEntryCol = onlineBidData.getDynamicObjectCollection("sectionentry");
            for (DynamicObject sectionEntry : sectionEntryCol) {
                sectionMap = new HashMap<>();
                String sectionName = sectionEntry.getString("sectionname");
                sectionMap.put("sectionid", sectionEntry.getString("projectsectionid"));
                sectionMap.put("sectionname", sectionName);
                sectionMap.put("sectionstatus", sectionEntry.getString("sectionstatus"));
                sectionMap.put("currentroundflag", sectionEntry.getBoolean("currentroundflag"));
                sectionMap.put("enablemultisection", sectionEntry.getBoolean("enablemultisection"));
                sectionMap.put("fromrebackflag", sectionEntry.getBoolean("fromrebackflag"));
                result.add(sectionMap);
            }
        } else {
            // 新增或暂存状态：从我的投标中取
            for (DynamicObject tenderEntry : tenderEntryCol) {
                String sectionName = tenderEntry.getString("sectionname");
                String sectionStatus = tenderEntry.getString("sectionstatus");
                DynamicObject projectSection = tenderEntry.getDynamicObject("projectsection");

                sectionMap = new HashMap<>();
                // The section id is converted with String.valueOf so it can serve as tab key,
                // cache suffix and query value.
                sectionMap.put("sectionid", String.valueOf(projectSection.getPkValue()));
                sectionMap.put("sectionname", sectionName);
                sectionMap.put("sectionstatus", sectionStatus);
                sectionMap.put("enablemultisection", project.getBoolean("enablemultisection"));
                sectionMap.put("fromrebackflag", tenderEntry.getBoolean("fromrebackflag"));
                // In the tender branch the round flag follows the status: only PRETENDERED
                // sections count as current. For example, statuses PRETENDERED and TENDERED give
                // flags true and false.
                if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                    sectionMap.put("currentroundflag", Boolean.TRUE);
                } else {
                    sectionMap.put("currentroundflag", Boolean.FALSE);
                }
                result.add(sectionMap);
            }
        }

        return result;
    }

    /**
     * 子业务异常，回退投标状态
     * @param onlineBidEntity 投标数据
     * @Param tenAppId 投标AppId
     * @Param operateKey 操作key
     */
    public void rollbackStatus(String tenAppId, String operateKey, DynamicObject onlineBidEntity) {
        // Acts only for submit. The header and every detail row of this header get billstatus A
        // and are written with update, and then only the billstatus field of the view is
        // refreshed.
        if ("submit".equals(operateKey)) {
            onlineBidEntity.set("billstatus", "A");
            // 设置标段数据状态为新建
            DynamicObject[] subOnlineTenderArray = BusinessDataServiceHelper
                    .load(tenAppId + "_online_bid_detail", "id,billstatus",
                            new QFilter[] { new QFilter("onlinebidid", "=", onlineBidEntity.getPkValue()) });
            for (DynamicObject subOnlineTender : subOnlineTenderArray) {
                subOnlineTender.set("billstatus", "A");
            }
            SaveServiceHelper.update(subOnlineTenderArray);
            SaveServiceHelper.update(onlineBidEntity);
            // UI刷新
            this.getView().updateView("billstatus");
        }
    }

    /**
     * 校验撤标校验，时间和权限校验
     * @param onlineBidEntity 投标信息
     * @param args 事件
     */
    public void validatorRevoke(DynamicObject onlineBidEntity, BeforeDoOperationEventArgs args) {
        //根据项目实体类型获取appId，区分ten还是rebm
        DynamicObject bidProject = onlineBidEntity.getDynamicObject("bidproject");
        // The bidding app id is the text before the first underscore of the project's entity type
        // id; for example, an entity type id of bid_project gives bid.
        String bidAppId = bidProject.getString("entitytypeid").split("_")[0];
        DynamicObject org = bidProject.getDynamicObject("org");
        // AppIdUtil.getTenAppId turns the bidding app id into the tendering app id. The permission
        // check below runs only when that id is ten.
        String tenAppId = AppIdUtil.getTenAppId(bidAppId);
        // 权限校验，判断是否可以维护我的投标。
        if(StringUtils.equals("ten",tenAppId)){
            //我的投标.投标管理
            boolean hasPermission = PermissionUtils.checkPermission("QXX0293", (Long) org.getPkValue(), tenAppId, "ten_mytender");
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "TenOnlineBidEditPlugin_4", "scm-ten-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        //不可以撤标
        Boolean isAllowRevoke = RevokeBidUtil.getSystemParameter(bidAppId,(Long)org.getPkValue(),"revoke");
        // The org-level revoke parameter is read for this bidding app and org; a false value stops
        // the revoke before any date check.
        if(!isAllowRevoke){
            this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许撤标。", "TenOnlineBidEditPlugin_5", "scm-ten-formplugin"));
            args.setCancel(true);
            return;
        }
        
        // 截标时间校验
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Object myTenderId = formShowParameter.getCustomParam("myTenderId");

        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId,
                TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderstatus,bidproject,supplier,backbidtype");

        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                FormTypeConstants.getFormConstant("project", this.getClass()), "bidopentype");

        // With no deadline there is no time check. Once the current time is past the deadline, the
        // revoke stops and the tip shows the deadline in yyyy-MM-dd HH:mm:ss form.
        Date backDeadLineDate = CommonUtil.getBackDeadLineDate(myTender.getString("backbidtype"), project.getPkValue());
        if (null != backDeadLineDate) {
            long nowTime = new Date().getTime();
            long dateTime = backDeadLineDate.getTime();
            if (nowTime > dateTime) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String str = dateFormat.format(Long.valueOf(backDeadLineDate.getTime()));
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "已到“截标时间%s”，不允许撤标。",
                        "TenOnlineBidEditPlugin_46", "scm-ten-formplugin"), str));
                args.setCancel(true);
                return;
            }
        }

        // 判断开标状态，如果当前项目中存在处于正在开标或者已经开标的业务 则不允许撤标
        if (!CommonUtil.checkBidOpenStatus(project, myTender)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行撤标操作。",
                            "TenOnlineBidEditPlugin_47", "scm-ten-formplugin"));
            args.setCancel(true);
            return;
        }

        // If any section came from a rejoin, marked by fromrebackflag, all of the re-publish
        // checks below are skipped and the flow goes straight to confirmation.
        boolean fromReBackFlag = false;
        //是否来源于重新参与标记
        DynamicObjectCollection sectionEntryCol = onlineBidEntity.getDynamicObjectCollection("sectionentry");
        for (DynamicObject sectionEntry : sectionEntryCol) {
            if (sectionEntry.getBoolean("fromrebackflag")) {
                fromReBackFlag = true;
                break;
            }
        }
        if (!fromReBackFlag) {
            // 存在多张发标单据时，不允许撤标
            DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load(bidAppId + "_bidpublish", "id",
                    new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
                            new QFilter("billstatus", "not in", new String[] { "X" }) });
            // As in submit, more than one publish document outside status X, or more than one
            // invitation outside XX, blocks the revoke.
            if (null != bidPublishArray && bidPublishArray.length > 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前招标项将进行重新发标，暂不允许撤标。",
                                "TenOnlineBidEditPlugin_48", "scm-ten-formplugin"));
                args.setCancel(true);
                return;
            }

        	DynamicObject[] supplierInvitationArray = BusinessDataServiceHelper.load(bidAppId + "_supplierinvitation", "id",
                new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "not in", new String[] { "XX" }) });
        	if (null != supplierInvitationArray && supplierInvitationArray.length > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前招标项将进行重新发标，暂不允许撤标。",
                            "TenOnlineBidEditPlugin_48", "scm-ten-formplugin"));
            args.setCancel(true);
            return;
        }

            // 发标单据已作废或调整中，不允许撤标
            Object bidPublishId = this.getModel().getValue("bidpublishid");
            // The publish document remembered in bidpublishid is expected to exist here. A
            // document in INVALID or ADJUSTING status blocks the revoke.
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(bidPublishId,
                    FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
            if(BillStatusEnum.INVALID.getVal().equals(bidPublish.get("billstatus")) || BillStatusEnum.ADJUSTING.getVal().equals(bidPublish.get("billstatus"))){
                this.getView().showTipNotification(ResManager.loadKDString("再次发标后，不允许撤标。",
                        "TenOnlineBidEditPlugin_49", "scm-ten-formplugin"));
                args.setCancel(true);
                return;
            }

            
            Object tenderSupplierId = myTender.getDynamicObject("supplier").getPkValue(); 
            
            // Scans the supplier rows of every publish section. The revoke may continue only if
            // the tender's supplier appears in at least one row whose tender strategy is not
            // UNNEEDBID.
            DynamicObjectCollection publishSectionColl =bidPublish.getDynamicObjectCollection("bidsection");

            // 当前供应商在发标标段中是否仍需投标
            boolean isReTender = false;

            for(int i=0;i<publishSectionColl.size();i++ ) {
            	DynamicObject publishSection = publishSectionColl.get(i);
            	

            	DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
            	
               	for (DynamicObject supplierEntry : supplierEntryColl) {
            		Long supplierID = supplierEntry.getDynamicObject("supplier").getLong("id");

            		String tenderStrategy =  supplierEntry.getString("tenderstrategy");
            		
            		// equals compares the supplier's primary key with a Long, so a match requires
            		// that key to be a Long as well.
            		if(tenderSupplierId.equals(supplierID) && (!"UNNEEDBID".equals(tenderStrategy))) {
            			isReTender = true;
            			
            		}
                }	
            }
            if(!isReTender) {
            	 this.getView().showTipNotification(ResManager.loadKDString("再次发标后，不允许撤标。",
                         "TenOnlineBidEditPlugin_49", "scm-ten-formplugin"));
                 args.setCancel(true);
                 return;
            }

        }
        // 确认操作，询问是否操作撤标。
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("revoke", this);
        String confirmTip = ResManager.loadKDString("请确认是否撤标？", "TenOnlineBidEditPlugin_12",
                "scm-ten-formplugin");
        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        // The operation is cancelled even after the dialog is shown. The revoke itself happens in
        // confirmCallBack once the user answers Yes.
        args.setCancel(true);
    }

    /**
     * 校验标段投标数据
     * @param appId 投标AppId
     * @param operateKey 操作key
     * @param onlineBidDetailEntity 表单数据
     * @param subView 子页面信息
     * @return true or false
     */
    public boolean validatorOnlineBidDetail(String appId, String operateKey, DynamicObject onlineBidDetailEntity, IFormView subView) {
        // Returns true for any section not in PRETENDERED status and for operations other than
        // submit and save. Otherwise it checks tax rates, attachments, the deadline and price or
        // rate in that order; the first failure is shown as a tip on this form and returns false.
        String selectProperties = "enablemultisection,isratebidding,ismaterialpur,bidopendeadline,doctype,bidtype";
        DynamicObject bidProject = onlineBidDetailEntity.getDynamicObject("bidproject");
        if(bidProject != null) {
            // The project is reloaded from the bidding app's project entity with only the fields
            // listed above. A PRETENDERED section is expected to carry a project.
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), AppIdUtil.getBidAppId(appId) +"_project", selectProperties);
        }
        String sectionStatus = onlineBidDetailEntity.getString("sectionstatus");
        if ("PRETENDERED".equals(sectionStatus)) {
            //校验数据
            Boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
            Boolean isRateBidding = bidProject.getBoolean("isratebidding");
            String backBidType = onlineBidDetailEntity.getString("backbidtype");
            String bidType = bidProject.getString("bidtype");
            String sectionName = onlineBidDetailEntity.getString("sectionname");
            List<Map<String, Object>> techFileList;
            List<Map<String, Object>> busFileList;
            // With a view, the attachment lists come from the page's panels. Without one, they are
            // read from storage by form id, record id and panel key.
            if (subView != null) {
                //通过界面控件获取，比较及时
                AttachmentPanel techPanel = (AttachmentPanel) subView.getControl("techattachment");
                techFileList = techPanel.getAttachmentData();
                AttachmentPanel busPanel = (AttachmentPanel) subView.getControl("busattachment");
                busFileList = busPanel.getAttachmentData();  
            } else {
                //通过数据库获取
                String formId = appId + "_online_bid_detail";
                techFileList =AttachmentServiceHelper.getAttachments(formId, onlineBidDetailEntity.getPkValue(), "techattachment");
                busFileList = AttachmentServiceHelper.getAttachments(formId, onlineBidDetailEntity.getPkValue(), "busattachment");
            }
            //本次操作为提交或保存
            if (StringUtils.equals(operateKey,"submit") || StringUtils.equals(operateKey,"save")) {
                //非综合费率且非技术标时，校验分录税率
                if (false == isRateBidding && false == BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
                    // A tax rate is required on every supplierdetail row only when the project is
                    // not rate bidding, the return type is not technical-only and the bid type is
                    // not PROJECT. The first row without a rate stops the check.
                    DynamicObjectCollection supplierDetail = onlineBidDetailEntity.getDynamicObjectCollection("supplierdetail");
                    //非工程类招标时，分录未填写税率则给出提示
                    for (int i=0;i<supplierDetail.size();i++) {
                        DynamicObject row = supplierDetail.get(i);
                        if (false == BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                            DynamicObject bd_taxrate = row.getDynamicObject("bd_taxrate");
                            if (bd_taxrate == null) {

                                if(enableMultiSection){
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写%s分录税率名称。","TenOnlineBidEditPlugin_30", "scm-ten-formplugin"),sectionName));
                                } else{
                                    this.getView().showTipNotification(ResManager.loadKDString("请填写分录税率名称。","TenOnlineBidEditPlugin_29", "scm-ten-formplugin"));
                                }
                                return false;
                            }
                        }
                    }
                }

                //按回标类型检查技术标书、商务标书附件是否存在
                if (BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
                    // A technical-only return needs at least one technical attachment; business
                    // attachments are not checked in this case.
                    if (techFileList.isEmpty() || techFileList.size() == 0 ) {
                        if (enableMultiSection) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入“%s”的“技术标书附件”。","TenOnlineBidEditPlugin_50", "scm-ten-formplugin"),sectionName));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请输入的“技术标书附件”。","TenOnlineBidEditPlugin_51", "scm-ten-formplugin"));
                        }
                        return false;
                    }
                } else if (BidBackTypeEnum.BUSSINESS.getValue().equals(backBidType)) {
                    // A business-only return needs at least one business attachment.
                    if (busFileList.isEmpty() && busFileList.size() == 0) {
                        if (enableMultiSection) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入“%s”的“商务标书附件”。","TenOnlineBidEditPlugin_52", "scm-ten-formplugin"),sectionName));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请输入的“商务标书附件”。","TenOnlineBidEditPlugin_19", "scm-ten-formplugin"));
                        }
                        return false;
                    }
                } else {
                    // Any other return type needs both kinds of attachment, and the technical one
                    // is checked first.
                    if ( techFileList.isEmpty() || techFileList.size() == 0) {
                        if(enableMultiSection){
                            this.getView().showTipNotification(String
                                .format(ResManager.loadKDString("请输入“%s”的“技术标书附件”。", "TenOnlineBidEditPlugin_50",
                                    "scm-ten-formplugin"), sectionName));
                        }else{
                            this.getView().showTipNotification( ResManager.loadKDString("请输入的“技术标书附件”。", "TenOnlineBidEditPlugin_51",
                                "scm-ten-formplugin"));
                        }
                        return false;
                    }
                    if (busFileList.isEmpty() || busFileList.size() == 0) {
                        if(enableMultiSection){
                            this.getView().showTipNotification(String
                                .format(ResManager.loadKDString("请输入“%s”的“商务标书附件”。", "TenOnlineBidEditPlugin_52",
                                    "scm-ten-formplugin"), sectionName));
                        }else{
                            this.getView().showTipNotification(
                                ResManager.loadKDString("请输入的“商务标书附件”。", "TenOnlineBidEditPlugin_19",
                                    "scm-ten-formplugin"));
                        }
                        return false;
                    }
                }

                //提交时校验是否已过截标时间
                if (StringUtils.equals(operateKey,"submit")) {
                    // Applies on submit only. A current time later than the deadline rejects the
                    // section, while a time exactly equal still passes because only compareTo
                    // greater than zero fails.
                    Boolean isDeadline = Boolean.TRUE;
                    Date backDeadLineDate = CommonUtil.getBackDeadLineDate( backBidType,bidProject.getPkValue());
                    if (null != backDeadLineDate) {
                        Date date = new Date();
                        int compareTo = date.compareTo(backDeadLineDate);
                        if (compareTo > 0) {
                            isDeadline = Boolean.FALSE;
                        }
                        if (!isDeadline) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String str = dateFormat.format(Long.valueOf(backDeadLineDate.getTime()));
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("投标时间%1$s已经截止不能进行投标。", "TenOnlineBidEditPlugin_20", "scm-ten-formplugin"), str));
                            return false;
                        }
                    }
                }

                //投标报价不能小于0
                if (false == isRateBidding) {
                    // For bidding without a rate, a negative tender price fails and zero is
                    // accepted.
                    BigDecimal TenderPrice = onlineBidDetailEntity.getBigDecimal("tenderprice");
                    if (TenderPrice.compareTo(BigDecimal.ZERO) < 0) {
                        if(enableMultiSection){
                            String str = String.format(
                                ResManager.loadKDString("%s的“投标报价”需输入有效值。", "TenOnlineBidEditPlugin_26",
                                    "scm-ten-formplugin"), sectionName);
                            this.getView().showTipNotification(str);
                        }else{
                            this.getView().showTipNotification(ResManager.loadKDString("“投标报价”需输入有效值。", "TenOnlineBidEditPlugin_23",
                                "scm-ten-formplugin"));
                        }
                        return false;
                    }
                } else {
                    //综合费率不能为空，工期不能小于0
                    BigDecimal rate = onlineBidDetailEntity.getBigDecimal("rate");
                    // For rate bidding, a null rate fails, and a work period below zero fails, so
                    // a work period of 0 days is accepted.
                    if (rate == null) {
                        if(enableMultiSection){
                            String str = String.format(
                                ResManager.loadKDString("%s的“综合费率”需输入有效值。", "TenOnlineBidEditPlugin_31",
                                    "scm-ten-formplugin"), sectionName);
                            this.getView().showTipNotification(str);
                        }else{
                            this.getView().showTipNotification(ResManager.loadKDString("“综合费率”需输入有效值。", "TenOnlineBidEditPlugin_32",
                                "scm-ten-formplugin"));
                        }
                        return false;
                    }
                    Integer workDay = onlineBidDetailEntity.getInt("workday");
                    if (workDay < 0) {
                        if(enableMultiSection){
                            String str = String.format(
                                ResManager.loadKDString("%s的“工期”需输入有效值。", "TenOnlineBidEditPlugin_27",
                                    "scm-ten-formplugin"), sectionName);
                            this.getView().showTipNotification(str);
                        }else{
                            this.getView().showTipNotification(ResManager.loadKDString("“工期”需输入有效值。", "TenOnlineBidEditPlugin_25",
                                "scm-ten-formplugin"));
                        }
                        return false;
                    }
                }
            }
        }
        // Reaching this point means no check failed, or none applied to this status or operation.
        return true;
    }

}
