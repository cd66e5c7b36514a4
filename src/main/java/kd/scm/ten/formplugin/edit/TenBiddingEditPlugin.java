/*
 * Drives the edit page of a supplier's bid bill, where one tab page per invited section is built
 * at runtime. getIdAndName turns the linked tender record into section maps. Those maps feed the
 * tab layout (loadCustomControlMetas, beforeBindData) and the matching properties (getEntityType),
 * all keyed as a field prefix plus the tender entry id. Binding fills the header, seeds detail
 * rows and may copy a business talk, clarification or earlier bid. Edits, imports, submit and
 * revoke then recompute totals, validate and update bid-open records. Page-cache keys carry the
 * displayed section, entry index, revoke state and close behaviour between these events.
 */
package kd.scm.ten.formplugin.edit;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;
import kd.scm.ten.formplugin.util.TenBiddingExportUtil;
import java.util.EventObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import java.util.Arrays;
import java.util.Date;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.scm.bid.formplugin.bill.util.OperationLogUtil;
import java.util.Comparator;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.scm.ten.formplugin.util.IsIllegalBidUtil;
import kd.scm.ten.formplugin.util.TenderRecordUtil;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Also serves as the tab-selection listener for the sectiontab control. registerListener attaches
 * it, and tabSelected then keeps the cached display section id and entry index in step with
 * whichever page the user picks, which later edits, exports and imports rely on to find the
 * section they work on.
 */
public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {

    /**
     * Page-cache key read from the parent view's cache, not this page's, in
     * clickParentViewBidFile. There it holds the key of the item the parent last clicked, which
     * decides whether the parent's bid-file button is clicked again after binding.
     */
    private String CACHE_CLICKITEMKEY = "cache_clickitemkey";
    /**
     * Control key of the parent page's bid-file button. clickParentViewBidFile compares the
     * parent's cached click with the same literal text and, when they match, looks up and clicks
     * the control with this key.
     */
    public static final String BUTTON_BID_FILE = "button_bid_file";
    /**
     * Prefix that onGetControl tests, written as a literal there, to recognise runtime attachment
     * panel keys. An example is attatech followed by a section id, which is how the four panel
     * kinds are keyed on each page.
     */
    private static final String ATTACHE_TAG = "atta";
    private static final String TEXT = "text";
    private static final String MYTENDER = "mytender";
    private static final String BIDPROJECT = "bidproject";
    /**
     * Prefixes of the per-section header fields. The real control and property key is the prefix
     * joined to a tender entry id, so texttenderprice plus 123 gives texttenderprice123, and the
     * same joining is repeated wherever those fields are read or written.
     */
    private static final String TEXT_TENDERPRICE = "texttenderprice";
    private static final String TEXT_NOTAXTENDERPRICE = "textnotaxtenderprice";
    private static final String TEXT_TAX = "texttax";
    private static final String TEXT_PRICEVAT = "textpricevat";
    private static final String TEXT_PROJECTMANAGE = "textprojectmanage";
    private static final String TEXT_WORKDAY = "textworkday";
    private static final String TEXT_RATE = "textrate";
    private static final String TEXT_DETAIL_COSTRATE = "costrate";
    private static final String TEXT_TENDERSTATE = "texttenderstate";
    private static final String TEXT_PURENTRYCONTENT = "purentrycontent";
    /**
     * 文本字段标识：含税报价、综合税率、税额、不含税报价、项目经理、工期
     */
    private static final String[] TEXT_FEILD_ID = {"texttenderprice", "textpricevat", "texttax", "textnotaxtenderprice",
            "textprojectmanage", "textworkday"};
    /**
     * 标书附件标识：技术标书、商务标书、邀请函、其他
     */
    private static final String[] ATTACH_FEILD_ID = {"attatech", "attacommerce", "attainvite", "attaother"};

    private static final String REVOKEBIDNUMBER = "revokebidnumber";
    private static final String PAGECACHE = "pagecache";
    /**
     * Its value is the page-cache key under which setPluginVisible stores the project's
     * organisation id. beforeBindData and the unsubmit check read it back and use 0 when the key
     * is absent.
     */
    private static final String MainOrgPageCache = "mianOrgPageCache";
    /**
     * Callback id of the revoke confirmation box. beforeDoOperation registers it, and
     * confirmCallBack acts only when the closed box carries this id and the answer is Yes.
     */
    private static final String UNSUBMITMESSAGE = "unsubmitMessage";
    /**
     * Page-cache key written by propertyChanged on every change and read by beforeClosed. A stored
     * value of close turns off the unsaved-change check when the page closes; noClose leaves the
     * check on.
     */
    private static final String CLOSEMESSAGE = "closeMessage";

    /**
     * Page-cache key holding the key of the first tab page built. confirmCallBack reads it after a
     * successful revoke and brings that page back to the front.
     */
    private static final String FIRSTTABAPKEY = "firsttabapkey";

    /**
     * Builds the localized header labels, one per entry of TEXT_FEILD_ID and in the same order, so
     * index i pairs a label with a key prefix. Every call builds a new array and reloads each
     * resource. createTabPageAp and registDynamicProps choose the kind of field by comparing the
     * label at i with the resource loaded under the same resource key, so the order here must
     * match TEXT_FEILD_ID.
     */
    private String[] getTEXT_FEILD() {
        return new String[]{ResManager.loadKDString("\u6295\u6807\u62a5\u4ef7\uff08\u542b\u7a0e\u4ef7\uff09",
                "TenBiddingEditPlugin_0", "scm-ten-formplugin", new Object[0]),
                ResManager.loadKDString("\u7efc\u5408\u7a0e\u7387(%)", "TenBiddingEditPlugin_1", "scm-ten-formplugin",
                new Object[0]),
                ResManager.loadKDString("\u7a0e\u989d", "TenBiddingEditPlugin_2", "scm-ten-formplugin", new Object[0]),
                ResManager.loadKDString("\u6295\u6807\u62a5\u4ef7\uff08\u4e0d\u542b\u7a0e\uff09",
                "TenBiddingEditPlugin_3", "scm-ten-formplugin", new Object[0]),
                ResManager.loadKDString("\u9879\u76ee\u7ecf\u7406", "TenBiddingEditPlugin_4", "scm-ten-formplugin",
                new Object[0]),
                ResManager.loadKDString("\u5de5\u671f\uff08\u5929\u6570\uff09", "TenBiddingEditPlugin_5",
                "scm-ten-formplugin", new Object[0])};
    }

    /**
     * Labels for the attachment panels, index-aligned with ATTACH_FEILD_ID. createTabPageAp
     * depends on this order: it skips index 0 for business-only documents and index 1 for
     * technical-only ones, so moving entries changes which panel is dropped.
     */
    private String[] getATTACH_FEILD() {
        return new String[]{ResManager.loadKDString("\u6280\u672f\u6807\u4e66", "TenBiddingEditPlugin_6",
                "scm-ten-formplugin", new Object[0]),
                ResManager.loadKDString("\u5546\u52a1\u6807\u4e66", "TenBiddingEditPlugin_7", "scm-ten-formplugin",
                new Object[0]),
                ResManager.loadKDString("\u6295\u6807\u627f\u8bfa\u51fd", "TenBiddingEditPlugin_8",
                "scm-ten-formplugin", new Object[0]),
                ResManager.loadKDString("\u5176\u4ed6\u9644\u4ef6", "TenBiddingEditPlugin_9", "scm-ten-formplugin",
                new Object[0])};
    }

    protected IBidBustalkService bidBustalkService = new BidBustalkServiceImpl();
    /** 导出工具类 **/
    private final TenBiddingExportUtil tenBiddingExportUtil = new TenBiddingExportUtil();

    /**
     * Sends the dynamically built tab pages to the client as the items of the sectiontab control.
     * Building the tabs also stores the first section's id as the displayed section, so this hook
     * changes the page cache as a side effect.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter; its mytenderId custom parameter is what
        // getIdAndName loads the section list from, so the same sections drive layout, properties
        // and binding.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        List<Map<String, String>> list = getIdAndName(formShowParameter);
        /*
         * 动态tabap
         */
        TabAp tab = createDynamicTabAp(list);

        // Only the items of the generated TabAp are used, under the existing control id
        // sectiontab, so the key that createDynamicTabAp assigns to the TabAp itself never reaches
        // the client.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "sectiontab");
        mapHead.put("items", tab.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Reacts to field edits in three groups: a detail row's unit price, rate or amount; a
     * section's header price or composite rate; and the tax-rate base data picked on a row. After
     * that every call records in the page cache whether this change lets the page close without a
     * save prompt, and reads each section's technical attachment panel.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        super.propertyChanged(propertychangedargs);
        IDataEntityProperty pro = propertychangedargs.getProperty();
        String filedName = pro.getName();
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        // Detail edits recompute the changed row's tax and roll all rows of the edited section up
        // into that section's header fields, whose keys end with the cached display section id.
        if(StringUtils.equals(filedName,"inclutaxprice")||StringUtils.equals(filedName,"taxrate")
                ||StringUtils.equals(filedName,"inclutaxamount")){
            DynamicObject bidproject = dataentity.getDynamicObject(BIDPROJECT);
            boolean enablemultisection = bidproject.getBoolean("enablemultisection");
            DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
            DynamicObject defaultEntry=null;
            // Picks the section entry being edited: the cached entry index when the project has
            // several sections and tabSelected or createTabPageAp has stored one, otherwise the
            // first entry. getEntrySeq returns -1 when nothing is cached, which forces the first
            // entry.
            if(enablemultisection==true&&this.getEntrySeq()!=-1){
                defaultEntry = entry.get(this.getEntrySeq());
            }else{
                defaultEntry = entry.get(0);
            }
            DynamicObjectCollection detailEntryCols = defaultEntry.getDynamicObjectCollection("supplierdetail");
            // 合计：含税金额，税率，税额，不含税金额
            BigDecimal sumInclutaxprice = BigDecimal.ZERO;
            BigDecimal sumtaxrate = BigDecimal.ZERO;
            BigDecimal sumtaxamount = BigDecimal.ZERO;
            BigDecimal sumexcepttaxamount = BigDecimal.ZERO;
            DynamicObject bidProject = dataentity.getDynamicObject("bidproject");
            // The bill only holds a reference to the project, so the project is reloaded with the
            // full project form; its bidtype decides whether the tax is based on a unit price or
            // on an entered amount.
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                    FormTypeConstants.getFormConstant("project",this.getClass()));
            int bidType = bidProject.getInt("bidtype");
            // 获取正在修改的row
            ChangeData[] datas = propertychangedargs.getChangeSet();
            // Only the first change of the set is used. Its row index is taken as a row of the
            // chosen section's supplierdetail, so the edit is expected to come from the grid of
            // the section that is currently cached.
            ChangeData changedata = datas[0];
            int index = changedata.getRowIndex();
            DynamicObject supplierDetailRow = detailEntryCols.get(index);
            // 单行数据 计算税额
            if(bidType!=0){
                BigDecimal inclutaxprice = supplierDetailRow.getBigDecimal("inclutaxprice");//含税单价
                BigDecimal qty = supplierDetailRow.getBigDecimal("qty");//数量
                BigDecimal inclutaxamount = qty.multiply(inclutaxprice).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal taxrate = supplierDetailRow.getBigDecimal("taxrate");
                BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("taxamount", taxamount, index);
            }else{
                // Bid type 0 has no unit price, so the tax comes straight from the entered
                // tax-inclusive amount with the same formula; for example 113.00 at rate 13 gives
                // 113 × 0.13 ÷ 1.13 = 13.00.
                BigDecimal inclutaxamount = supplierDetailRow.getBigDecimal("inclutaxamount");//含税金额
                BigDecimal taxrate = supplierDetailRow.getBigDecimal("taxrate");
                BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("taxamount", taxamount, index);
            }
            // 合计含税金额、税额、不含税金额
            for (DynamicObject supplierdetailcol : detailEntryCols) {
                // Sums every row of the section, counting an empty value as zero. The
                // excluding-tax total adds each row's stored excepttaxamount as it stands; this
                // method does not recompute it from amount and tax.
                BigDecimal singleInclutaxprice;
                BigDecimal singletaxamount;// 单笔税额
                BigDecimal singleexcepttaxamount;//除税金额
                if(supplierdetailcol.getBigDecimal("inclutaxamount") == null){
                    singleInclutaxprice = BigDecimal.ZERO;
                }else{
                    singleInclutaxprice = supplierdetailcol.getBigDecimal("inclutaxamount");
                }
                if(supplierdetailcol.getBigDecimal("taxamount") == null){
                    singletaxamount = BigDecimal.ZERO;
                }else{
                    singletaxamount = supplierdetailcol.getBigDecimal("taxamount");
                }
                if(supplierdetailcol.getBigDecimal("excepttaxamount") == null){
                    singleexcepttaxamount = BigDecimal.ZERO;
                }else{
                    singleexcepttaxamount = supplierdetailcol.getBigDecimal("excepttaxamount");
                }
                sumInclutaxprice = sumInclutaxprice.add(singleInclutaxprice);
                sumtaxamount = sumtaxamount.add(singletaxamount);
                sumexcepttaxamount = sumexcepttaxamount.add(singleexcepttaxamount);
            }
            // Stops before the header is touched when the excluding-tax total is zero, which also
            // keeps the rate division below from dividing by zero; the header keeps its earlier
            // values then.
            if(sumexcepttaxamount.compareTo(BigDecimal.ZERO)==0){
                return;
            }
            // The overall rate is total tax over total excluding tax, kept to 4 places; for
            // example 13.00 ÷ 100.00 = 0.1300, which the next lines show as 13.0000 percent.
            sumtaxrate = sumtaxamount.divide(sumexcepttaxamount, 4, BigDecimal.ROUND_HALF_UP);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The price and rate header values are set straight on the data entity and refreshed
            // with updateView, while the excluding-tax total and the tax further down go through
            // the model's setValue.
            dataEntity.set("texttenderprice"+this.getDisPlaySectionID(),sumInclutaxprice);
            // With a single detail row, that row's own rate is shown as entered instead of a rate
            // derived from the rounded totals, so 13 stays 13 rather than 13.0000 or a slightly
            // different value.
            if(detailEntryCols.size()==1){
                dataEntity.set("textpricevat"+this.getDisPlaySectionID(),detailEntryCols.get(0).getBigDecimal("taxrate"));
            }else{
                dataEntity.set("textpricevat"+this.getDisPlaySectionID(),sumtaxrate.multiply(new BigDecimal("100")));
            }
            this.getView().updateView("texttenderprice"+this.getDisPlaySectionID());
            this.getView().updateView("textpricevat"+this.getDisPlaySectionID());
            this.getModel().setValue("textnotaxtenderprice"+this.getDisPlaySectionID(),sumexcepttaxamount);
            this.getModel().setValue("texttax"+this.getDisPlaySectionID(),sumtaxamount);
        }else if(StringUtils.equals(filedName,"texttenderprice"+this.getDisPlaySectionID())||
                StringUtils.equals(filedName,"textpricevat"+this.getDisPlaySectionID())){
            // The side is read from the third segment of the runtime class's package name. For
            // this class's own package that segment is ten, so the block below only does anything
            // for a class whose package has resp in that place.
            String thisPackage = this.getClass().getPackage().getName();
            String retPart = thisPackage.split("\\.")[2];
            if ("resp".equals(retPart)) {// 响应方
                BigDecimal priceVat = dataentity.getBigDecimal("textpricevat"+this.getDisPlaySectionID()).divide(new BigDecimal("100"));
                BigDecimal tenderPrice = dataentity.getBigDecimal("texttenderprice"+this.getDisPlaySectionID());
                BigDecimal tax = BigDecimal.ZERO; // 税额
                BigDecimal notTaxTenderPrice = BigDecimal.ZERO; //不含税投标报价
                // Only a zero rate changes anything: the excluding-tax price is then set equal to
                // the tax-inclusive price. A negative rate or a price that is zero or below leaves
                // the fields unchanged.
                if (priceVat.compareTo(BigDecimal.ZERO) <= 0 || tenderPrice.compareTo(BigDecimal.ZERO) <= 0) {
                    if(priceVat.compareTo(BigDecimal.ZERO)==0){
                        this.getModel().setValue("textnotaxtenderprice"+this.getDisPlaySectionID(), tenderPrice);
                    }
                }
            }
        }else if(StringUtils.equals(filedName, "bd_taxrate")){
            // Picking a tax-rate base record copies its numeric rate into the row's taxrate field
            // on the same row; clearing the base record sets the rate to 0 instead of leaving the
            // old value.
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData changedata = datas[0];
            Object newVal = changedata.getNewValue();
            int rowindex = changedata.getRowIndex();
            if(newVal == null){
                this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
            }else{
                DynamicObject bd_taxrate = (DynamicObject) newVal;
                this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
            }
        }

        // The listed identity fields mark the page as closable without a prompt; any other change
        // stores noClose. The flag is rewritten on every change, so the most recently edited field
        // decides what beforeClosed sees.
        if(StringUtils.equals(filedName, "projectsection")
                ||StringUtils.equals(filedName, "supplier")
                ||StringUtils.equals(filedName, "mytender")
                ||StringUtils.equals(filedName, "bidproject")
                ||StringUtils.equals(filedName, "purentrycontent")
                ||StringUtils.equals(filedName, "materialid")
                ||StringUtils.equals(filedName, "materialname")
                ||StringUtils.equals(filedName, "materialdes")
                ||StringUtils.equals(filedName, "qty")){
            getPageCache().put("closeMessage", "close");
        }else{
            getPageCache().put("closeMessage", "noClose");
        }
        // For every section entry this looks up the technical attachment panel built for it, using
        // mytenderentry as the section part of the key, and reads that panel's attachment list;
        // every entry is expected to have such a panel.
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entry");
        if(!entryColl.isEmpty()){
            for(int i=0;i<entryColl.size();i++){
                DynamicObject biddingEntry = entryColl.get(i);
                String entryId = biddingEntry.getString("mytenderentry");
                String techKey = "attatech" + entryId;
                String commerceKey = "attacommerce" + entryId;
                String inviteKey = "attainvite" + entryId;
                AttachmentPanel techPanel = this.getView().getControl(techKey);
                List<Map<String, Object>> techFileList = techPanel.getAttachmentData();
                System.out.println(techFileList.size());
            }
        }
    }


    /**
     * Builds one tab page per section map, in list order. The TabAp key is reassigned on every
     * pass, so three sections leave it as sectiontab2; callers only use the pages. The first
     * section also becomes the displayed section in the page cache, which createTabPageAp may then
     * override.
     */
    private TabAp createDynamicTabAp(List<Map<String, String>> list) {
        TabAp tab = new TabAp();
        for (int i = 0; i < list.size(); i++) {
            if(i == 0){
                this.setDisPlaySectionID(list.get(0).get("id"));
            }
            Map<String, String> map = list.get(i);
            tab.setKey("sectiontab"+i);
            TabPageAp tpa = createTabPageAp(map);
            tab.getItems().add(tpa);
        }
        return tab;
    }

    /**
     * 动态创建分标页签
     *
     */
	private TabPageAp createTabPageAp(Map<String, String> map) {
		// 分标区域ID
		String setcionId = map.get("id");
		// 分标区域名称
		String sectionName = map.get("name");

		// Index of the matching section in the array loaded by getIdAndName; it is joined into the
		// page key so pages stay distinct.
		String seq = map.get("seq");

		// 多分标类型（true 多分标 false 单分标）
		String isenablemultisection = map.get("enablemultisection");

		// doctypestr文档类型
		String docTypeStr = map.get("doctype");

		// 1、区域对象
		TabPageAp tpa = new TabPageAp();

		/** 设置区域标识 */
		String tpaKey = setcionId + "_" + seq;
		// The page key is section id, underscore, seq, for example 123_0. tabSelected splits on
		// the underscore to get the section id back, so the id part is expected to contain no
		// underscore.
		tpa.setKey(tpaKey);
		tpa.setId(setcionId);

		IPageCache pageCache = this.getPageCache();

		// Only the first key stored survives, because later pages and later rebuilds find it
		// already set; confirmCallBack reactivates that page after a revoke.
		if (pageCache != null) {

			String firstTabapKey = pageCache.get("firsttabapkey");

			if (firstTabapKey == null) {
				pageCache.put("firsttabapkey", tpaKey);
			}

		}

		/** 判断是否是多分标，并设置区域名称 */
		if (!isenablemultisection.equals(Boolean.toString(true))) {
			// The flag arrives as the text true or false. A single-section project gets the fixed
			// page title and makes this section the displayed one; a multi-section project gets
			// the section name as title and resets the cached entry index to 0.
			this.setDisPlaySectionID(setcionId);

			tpa.setName(new LocaleString(
					ResManager.loadKDString("投标信息", "TenBiddingEditPlugin_10", "scm-ten-formplugin", new Object[0])));
		} else {
			tpa.setName(new LocaleString(sectionName));
			this.setEntrySeq(0);
		}

		// 2 Panel
		FlexPanelAp fpa = new FlexPanelAp();
		// The flex panel and fieldset keys are the same fixed text on every page; only field and
		// attachment keys carry the section id and so differ between pages.
		fpa.setKey("container");
		fpa.setId("container");
		fpa.setWidth(new LocaleString("100%"));
		fpa.setBackColor("#EBEEF2");

		// 基本信息 begin
		FieldsetPanelAp fpa1 = new FieldsetPanelAp();
		fpa1.setCollapsible(true);
		fpa1.setName(new LocaleString(
				ResManager.loadKDString("基本信息", "TenBiddingEditPlugin_11", "scm-ten-formplugin", new Object[0])));
		fpa1.setKey("container" + 1);
		fpa1.setId("container" + 1);
		fpa1.setBackColor("#ffffff");

		//综合费率
		FieldAp rateAp = new FieldAp();
		// The composite fee rate field is built for every document type. It is mandatory with 2
		// decimals in the range 0 to 100, and setPluginVisible later shows it and keeps it
		// mandatory only when the project uses rate bidding.
		String rateKey = "textrate" + setcionId;
		rateAp.setId(rateKey);
		rateAp.setKey(rateKey);
		rateAp.setName(new LocaleString(ResManager.loadKDString("综合费率(%)", "TenBiddingEditPlugin_12",
				"scm-ten-formplugin", new Object[0])));
		rateAp.setBackColor("#FFFFFF");
		rateAp.setFireUpdEvt(true);
		rateAp.setNoDisplayScaleZero(true);

		DecimalField rateField = new DecimalField();
		rateField.setId(rateKey);
		rateField.setKey(rateKey);
		rateField.setScale(2);
		rateField.setDataScope("[0,100]");
		rateField.setZeroShow(true);
		rateField.setMustInput(true);
		rateAp.setField(rateField);

		fpa1.getItems().add(rateAp);

		// 循环字段
		for (int i = 0; i < TenBiddingEditPlugin.this.getTEXT_FEILD().length; i++) {

			// Each pass builds the field for one label, keyed as TEXT_FEILD_ID[i] plus the section
			// id. Duration and project manager are always added; the two prices, the tax and the
			// composite tax rate are added only for business or combined documents, so a
			// technical-only page has no price fields.
			FieldAp fieldAp = new FieldAp();
			String key = TEXT_FEILD_ID[i] + setcionId;
			fieldAp.setId(key);
			fieldAp.setKey(key);
			fieldAp.setName(new LocaleString(TenBiddingEditPlugin.this.getTEXT_FEILD()[i]));
			fieldAp.setBackColor("#FFFFFF");
			fieldAp.setFireUpdEvt(true);

			if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("工期（天数）", "TenBiddingEditPlugin_5", "scm-ten-formplugin", new Object[0]))) {

				// Duration is an optional whole number that may not go below 0 and has no upper
				// bound.
				IntegerField inField = new IntegerField();
				inField.setId(key);
				inField.setKey(key);
				inField.setMustInput(false);
				inField.setDataScope("[0,]");
				fieldAp.setField(inField);
				fpa1.getItems().add(fieldAp);
			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("投标报价（含税价）", "TenBiddingEditPlugin_0", "scm-ten-formplugin", new Object[0]))) {

				// 含税报价
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
						|| BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
					// Amount fields need entity metadata: the bidding form's runtime form and
					// entity metadata are read, the field is added to that entity and linked to
					// currency field id 1. The same lookup is repeated for each amount field of
					// each page.
					AmountField amountField = new AmountField();
					amountField.setId(key);
					amountField.setKey(key);
					amountField.setDataScope("[0,]");
					final MainEntityType mainType = EntityMetadataCache
							.getDataEntityType(TenFormTypeConstants.getFormConstant("bidding", this.getClass()));
					final String formId = MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form);
					final FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId,
							MetaCategory.Form);
					final String entityId = formMetadata.getEntityId();
					final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
							MetaCategory.Entity);
					amountField.setCurrencyFieldId("1"); // 关联币别
					amountField.setEntityMetadata(entityMetadata);
					entityMetadata.getItems().add(amountField);
					amountField.setMustInput(true);
					
					fieldAp.setField(amountField);
		            fpa1.getItems().add(fieldAp);
				}
			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("投标报价（不含税）", "TenBiddingEditPlugin_3", "scm-ten-formplugin", new Object[0]))) {

				{
					if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
							|| BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
						// The excluding-tax price uses the same amount setup as the tax-inclusive
						// price: mandatory and not below zero.
						AmountField notaxamountField = new AmountField();
						notaxamountField.setId(key);
						notaxamountField.setKey(key);
						notaxamountField.setDataScope("[0,]");
						final MainEntityType mainType = EntityMetadataCache.getDataEntityType(
								TenFormTypeConstants.getFormConstant("bidding", this.getClass()));
						final String formId = MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form);
						final FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId,
								MetaCategory.Form);
						final String entityId = formMetadata.getEntityId();
						final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
								MetaCategory.Entity);
						notaxamountField.setCurrencyFieldId("1"); // 关联币别
						notaxamountField.setEntityMetadata(entityMetadata);
						entityMetadata.getItems().add(notaxamountField);
						notaxamountField.setMustInput(true);

						fieldAp.setField(notaxamountField);
			            fpa1.getItems().add(fieldAp);
					
					}
				}

			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("税额", "TenBiddingEditPlugin_2", "scm-ten-formplugin", new Object[0]))) {
				{

					if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
							|| BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
						// Tax is mandatory as well but defaults to zero and shows zero, so each
						// page starts with a value in the field.
						AmountField taxField = new AmountField();
						taxField.setId(key);
						taxField.setKey(key);
						taxField.setDataScope("[0,]");
						final MainEntityType mainType = EntityMetadataCache.getDataEntityType(
								TenFormTypeConstants.getFormConstant("bidding", this.getClass()));
						final String formId = MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form);
						final FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId,
								MetaCategory.Form);
						final String entityId = formMetadata.getEntityId();
						final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
								MetaCategory.Entity);
						taxField.setCurrencyFieldId("1"); // 关联币别
						taxField.setEntityMetadata(entityMetadata);
						entityMetadata.getItems().add(taxField);
						taxField.setMustInput(true);
						taxField.setZeroShow(true);
						taxField.setDefValue(BigDecimal.ZERO);
						fieldAp.setField(taxField);
			            fpa1.getItems().add(fieldAp);
					}

				}
			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("项目经理", "TenBiddingEditPlugin_4", "scm-ten-formplugin", new Object[0]))) {
				// Project manager is optional multi-language text limited to 20 characters.
				final MuliLangTextField field = new MuliLangTextField();
				field.setId(key);
				field.setKey(key);
				field.setMustInput(false);
				field.setMaxLength(20);
				fieldAp.setField(field);
	            fpa1.getItems().add(fieldAp);
			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("综合税率(%)", "TenBiddingEditPlugin_1", "scm-ten-formplugin", new Object[0]))) {
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
						|| BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
					// 综合税率（%）
					FieldAp pricevatAp = new FieldAp();
					// The composite tax rate builds its own FieldAp instead of using fieldAp; its
					// key, textpricevat plus section id, is the same key the loop would have
					// produced for this label.
					String pricevatKey = "textpricevat" + setcionId;
					pricevatAp.setId(pricevatKey);
					pricevatAp.setKey(pricevatKey);
					pricevatAp.setName(new LocaleString(ResManager.loadKDString("综合税率(%)", "TenBiddingEditPlugin_1",
							"scm-ten-formplugin", new Object[0])));
					pricevatAp.setBackColor("#FFFFFF");
					pricevatAp.setFireUpdEvt(true);
					pricevatAp.setNoDisplayScaleZero(true);
					DecimalField pricevatField = new DecimalField();
					pricevatField.setId(pricevatKey);
					pricevatField.setKey(pricevatKey);
					pricevatField.setMustInput(true);
					pricevatField.setDataScope("[0,100]");
					pricevatField.setZeroShow(true);
					pricevatField.setDefValue(BigDecimal.ZERO);
					pricevatField.setScale(2);
					pricevatAp.setField(pricevatField);

					fpa1.getItems().add(pricevatAp);
				}
			}

		}

		// 报价说明
		FieldAp fieldAp = new FieldAp();
		// Quote explanation: optional multi-line text on a full line, up to 800 characters, keyed
		// texttenderstate plus the section id; setTabContent fills it from a saved entry's
		// tenderstate.
		String key = "texttenderstate" + setcionId; // 多行文本类型
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setName(new LocaleString(ResManager.loadKDString("报价说明", "TenBiddingEditPlugin_13", "scm-ten-formplugin", new Object[0])));
		fieldAp.setBackColor("#FFFFFF");
		fieldAp.setFireUpdEvt(true);
		fieldAp.setFullLine(true);
		fieldAp.setFieldStyle(0);
		final MuliLangTextField muField = new MuliLangTextField();
		muField.setId(key);
		muField.setKey(key);
		muField.setMustInput(false);
		muField.setMutiLine(true);
		muField.setMaxLength(800);
		fieldAp.setField(muField);
		fpa1.getItems().add(fieldAp);

		// 基本信息 end
		fpa.getItems().add(fpa1);

		// 标书上传 begin
		// 循环附件字段
		for (int i = 0; i < TenBiddingEditPlugin.this.getATTACH_FEILD().length; i++) {
			// Index 0 (technical) is skipped for business-only documents and index 1 (commercial)
			// for technical-only ones; the invite and other panels are always built. A technical
			// document therefore gets the technical, invite and other panels.
			if (i == 0 && BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
				continue;
			}

			if (i == 1 && BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
				continue;
			}

			// 创建附件控件
			final AttachmentPanelAp attaAp = new AttachmentPanelAp();
			// The panel key is the ATTACH_FEILD_ID entry plus the section id, for example
			// attacommerce123; validation and the copy helpers build the same key from the tender
			// entry id.
			final String attaKey = ATTACH_FEILD_ID[i] + setcionId;
			attaAp.setId(attaKey);
			attaAp.setKey(attaKey);
			attaAp.setMaxAtmSize(1048);
			attaAp.setLock("view");
			attaAp.setCollapsible(true);
			attaAp.setWidth(new LocaleString("100%"));
			attaAp.setName(new LocaleString(TenBiddingEditPlugin.this.getATTACH_FEILD()[i]));
			attaAp.setBackColor("#ffffff");

			fpa.getItems().add(attaAp);

		}

		// Each page holds a single flex panel: the fieldset of header fields first, then the
		// attachment panels in label order.
		tpa.getItems().add(fpa);

		return tpa;
	}

	/**
	 * Gives the model a copy of the bill's entity type with one set of properties per section, so
	 * the runtime-built controls have values to bind to. The original type is left unchanged, and
	 * a failed clone is rethrown as a KDException.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {

		// 获取系统注册的这个billformid对应的动态对象，这是在form设计器中的根对象
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;

		// 采用clone一个备份，不要直接在原表单动态对象上做注册。
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("MyBiddingEdit", exp.getMessage()), new Object[0]);
		}

		// The sections come from the same show parameter as the layout, so property names line up
		// with the control keys built in createTabPageAp.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<Map<String, String>> list = this.getIdAndName(formShowParameter);
		this.registDynamicProps(newMainType, list);
		e.setNewEntityType(newMainType);
	}

	/**
	 * Attaches this plug-in to the sectiontab control so that every page switch reaches
	 * tabSelected.
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);

		Control contractTab = this.getView().getControl("sectiontab");
		((Tab) contractTab).addTabSelectListener((TabSelectListener) this);
	}

	/**
	 * tab 页切换
	 */
	public void tabSelected(TabSelectEvent event) {
		// Maps the clicked page back to its section and caches it as the displayed section and the
		// current entry index, then selects the matching entry row.
		IFormView view = this.getView();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<Map<String, String>> list = this.getIdAndName(formShowParameter);

		// 获取点中的tabpage 的fieldkey
		String fieldkey = event.getTabKey();
		// The page key is section id, underscore, seq; the first part is the section id.
		String[] sectionIds = fieldkey.split("\\_");
		String sectionId = sectionIds[0];
		int rowInt = 0;
		// The position in the section list becomes the entry index; for example ids [456, 789] and
		// key 789_1 give index 1. If no id matches, nothing is cached and row 0 is selected. The
		// entry grid is expected to list sections in the same order as the list.
		for (int i = 0; i < list.size(); i++) {
			String sectionMapId = (list.get(i)).get("id");
			if (!StringUtils.equals(sectionId, sectionMapId)) {
				continue;
			}

			rowInt = i;

			this.setDisPlaySectionID(sectionMapId);
			this.setEntrySeq(i);

		}

		// entry 切换选中行
		final EntryGrid grid = (EntryGrid) view.getControl("entry");

		// The entry grid may be absent from the view, in which case the row selection is skipped.
		if (grid != null) {
			grid.selectRows(rowInt);
		}
	}

    //注册动态属性
    private void registDynamicProps(MainEntityType newMainType, List<Map<String, String>> list) {
        //动态类型从0序号开始，至数量-1结束
        for (int i = 0; i < list.size(); i++) {
            // Registers, for each section, properties whose names match the control keys built in
            // createTabPageAp. The price, tax and composite rate properties are registered for
            // every document type, even though their controls exist only on business or combined
            // pages. setTabContent refills these values from the saved entry fields.
            Map<String, String> map = list.get(i);
            String sercionId = map.get("id");
            //费率属性
            DecimalProp rate = new DecimalProp();
            // Fee rate property, named textrate plus the section id to match the control.
            rate.setName("textrate" + sercionId);
            rate.setDisplayName(new LocaleString(ResManager.loadKDString("费率(%)", "TenBiddingEditPlugin_14", "scm-ten-formplugin", new Object[0])));
            rate.setDbIgnore(true);
            rate.setAlias(ResManager.loadKDString("费率(%)", "TenBiddingEditPlugin_14", "scm-ten-formplugin", new Object[0]));
            newMainType.registerSimpleProperty(rate);
            // 加载该标包下维护的投标报价字段
            for (int j = 0; j < getTEXT_FEILD().length; j++) {
                if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("工期（天数）", "TenBiddingEditPlugin_5", "scm-ten-formplugin", new Object[0]))) {
                    // Duration maps to an integer property, matching the IntegerField built on the
                    // page.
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
                    // Multi-language text needs a second text property on the locale sub-type,
                    // linked to the main property with setLocaleProperty, so the value can be held
                    // per language.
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
            // The quote explanation gets the same main-plus-locale property pair as the project
            // manager.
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
        // Lays the section tabs out again on the real view, loads tender, project and supplier
        // into the header, sets field visibility and restores a bill already saved for this
        // tender. setPluginVisible must run before the revoke check below because it stores the
        // organisation id that check reads.
        super.beforeBindData(e);
        FormShowParameter formParameter = this.getView().getFormShowParameter();
        List<Map<String, String>> list = getIdAndName(formParameter);
        TabAp tableaf7ap = this.createDynamicTabAp(list);
        Container myFldPanel = (Container) this.getView().getControl("sectiontab");
        // Runtime controls built from the same tab metadata are added to the existing container
        // and then indexed, so the view can find them by key.
        myFldPanel.getItems().addAll(((Container) tableaf7ap.buildRuntimeControl()).getItems());
        //重构索引，要不然新添加的控件不会显示
        this.getView().createControlIndex(myFldPanel.getItems());
        // mytenderId must be present. biddingId is optional and, when given, names the bill to
        // show instead of the one found by the tender query.
        Object myTenderId = formParameter.getCustomParam("mytenderId");
        Object biddingId = formParameter.getCustomParam("biddingId");

        // 根据我要投标查询出投标标项
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId,
                TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "bidproject"
        );
        // The f7 form of the same tender record is the one placed into the mytender field.
        DynamicObject myTenderf7 = BusinessDataServiceHelper.loadSingle(myTenderId,
                TenFormTypeConstants.getFormConstant("mytender_f7", this.getClass()));

        DynamicObject bidProject = myTender.getDynamicObject("bidproject");
        String appId = this.getAppId();
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bidproject_f7");
        //獲取當前用戶對應的供應商信息
        DynamicObject supplier = null;
        Object orgPk = bidProject.getDynamicObject("org").getPkValue();
        // The responding side takes the supplier from its own lookup; other apps look the supplier
        // up by project and organisation.
        if (appId.equals("resp")) {
            supplier = SupplierUtil.getRESMSupplier();
        } else {
            supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(), orgPk);
        }

        // The header links are set before setPluginVisible so its later reads of the model's
        // mytender find a value.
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

        // tempBidding above is a live bill of this tender, one whose status is neither XX nor J;
        // getLastBidding looks for the opposite set of statuses.
        DynamicObject bidding = null;
        // 第一次进入没有投标单记录
        if ((tempBidding == null) && (biddingId == null)) {
            // No live bill and no passed id means a first visit. The cache records it, and save
            // and submit are hidden only when the model is already in status XX.
            getPageCache().put("tempBidding", "null");
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if (billStatus.equals("XX")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit"});
            }
        } else {
            // The organisation id comes from the page cache set by setPluginVisible; when that
            // method returned early the key is absent and 0 is used for the parameter lookup.
            long orgId = 0L;
            String orgIdStr = getPageCache().get("mianOrgPageCache");
            if (orgIdStr != null) {
                orgId = Long.parseLong(orgIdStr);
            }
            Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(), orgId, "revoke");
            // An explicit biddingId takes priority over the bill found by the tender query.
            if (biddingId != null) {
                bidding = BusinessDataServiceHelper.loadSingle(biddingId, EntityMetadataCache.getDataEntityType(
                        TenFormTypeConstants.getFormConstant("bidding", this.getClass())));
            } else {
                bidding = BusinessDataServiceHelper.loadSingle(tempBidding.getPkValue(), EntityMetadataCache.getDataEntityType(
                        TenFormTypeConstants.getFormConstant("bidding", this.getClass())));
            }
            String billStatus = bidding.getString("billstatus");
            // Status B with revoking allowed keeps submit visible but disabled, so the unsubmit
            // path stays reachable; without revoking, and in status XX, save and submit are
            // hidden.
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
        Object projectId = bidProject.getPkValue();
        // The publication of this project whose status is neither X nor J is stored in
        // bidpublishid, which the unsubmit check loads later.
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
        // Copies prices, detail rows and files of the latest business-talk round into this bill,
        // saves it and marks that round as used. It returns false without changes when talks are
        // off for the project, no audited unused round exists or the supplier is in none; true
        // makes afterBindData skip every other source.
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
        // Rounds come in judge_num order, so the last element is the final round. Rounds already
        // flagged 2 are excluded, which is what lets a round be used only once.
        DynamicObjectCollection busTalkList = QueryServiceHelper.query("bid_bustalk", "id,billstatus", new QFilter[]{filters, billStatus, isAgainBidDing}, "judge_num asc");
        if (busTalkList.size() == 0) {
            return false;
        }
        boolean hasBiddingSupplier = false;
        DynamicObject myTender = dataEntity.getDynamicObject("mytender");
        DynamicObject myeTenderData = BusinessDataServiceHelper.loadSingle(myTender.getPkValue(), "ten_mytender");
        DynamicObjectCollection myTenderEntryColl = myeTenderData.getDynamicObjectCollection("entry");
        Map<String, DynamicObject> myTenderEntryMap = new HashMap<>();
        // Tender entries keyed by section name; bill entries are matched to them by name to get
        // the entry id that attachment keys use.
        for (DynamicObject myTenderSection : myTenderEntryColl) {
            myTenderEntryMap.put(myTenderSection.getString("sectionname"), myTenderSection);
        }
        Map<String, Object> busTalkFileMap = new HashMap<>();
        // Collects, per section name, which supplier entry holds a technical or a commercial file.
        // Later rounds overwrite earlier ones, so each key points at the last round whose flag was
        // non-zero, for example S1technology to that round's entry id.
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
        DynamicObject busTalk = BusinessDataServiceHelper.loadSingle(busTalkList.get(busTalkList.size() - 1).get("id"), busTalkType);
        if (busTalk == null) {
            return false;
        }
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entry");
        DynamicObjectCollection sectionColl = busTalk.getDynamicObjectCollection("bidsection");
        // Entry i of the bill is paired with section i of the last round, so both lists are
        // expected to hold the sections in the same order.
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject entry = entryColl.get(i);
            String currentSectionName = entry.getDynamicObject("projectsection").getString("sectionname");
            DynamicObject myTenderSection = myTenderEntryMap.get(currentSectionName);
            //投标关联的我要投标标段id
            String entryId = myTenderSection.getString("id");
            DynamicObjectCollection supplierEntrys = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntrys) {
                DynamicObject supplierBus = supplierEntry.getDynamicObject("supplier");
                if (supplierBus.getPkValue().equals(biddingSupplier.getPkValue())) {
                    String str = String.format(ResManager.loadKDString("投标带入商务谈判数据，供应商id（%1$s）、投标单id（%2$s）、商务谈判id（%3$s）。",
                            "TenBiddingEditPlugin_15", "scm-ten-formplugin", new Object[0]),
                            supplierBus.getPkValue(), myTender.getPkValue(), busTalk.getPkValue());
                    BizLog.log(str);
                    //投标关联我要投标
                    entry.set("mytenderentry", entryId);
                    // The fields pair up as follows: the bill's tax takes the round's pricevat,
                    // and the bill's pricevat takes the round's taxrate.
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
                    entry.set("sectionname", sectionName);
                    //技术标
                    Object techFileEntryID = biddingSupplier.getPkValue();
                    // When no round recorded a file for the section, the supplier's id is used as
                    // the section key of the file lookup.
                    if (busTalkFileMap.containsKey(sectionName + "technology")) {
                        techFileEntryID = busTalkFileMap.get(sectionName + "technology");
                    }
                    //商务标
                    Object commerceFileEntryID = biddingSupplier.getPkValue();
                    if (busTalkFileMap.containsKey(sectionName + "business")) {
                        commerceFileEntryID = busTalkFileMap.get(sectionName + "business");
                    }
                    String bidDingType = TenFormTypeConstants.getFormConstant("bidding", this.getClass());
                    // File records found for the supplier are copied into this bill's attachment
                    // fields, keyed by the tender entry id, against the bill's current primary
                    // key.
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
            DynamicObjectCollection purAllDetails = sectionColl.get(i).getDynamicObjectCollection("supplierdetail");
            // Detail rows are copied by position, so row j of the bill takes row j of the round;
            // the rate comes from the round's staxrate field.
            for (int j = 0; j < supplierDetailColl.size(); j++) {
                supplierDetailColl.get(j).set("inclutaxprice", purAllDetails.get(j).get("inclutaxprice"));
                supplierDetailColl.get(j).set("inclutaxamount", purAllDetails.get(j).get("inclutaxamount"));
                supplierDetailColl.get(j).set("bd_taxrate", purAllDetails.get(j).get("bd_taxrate"));
                supplierDetailColl.get(j).set("taxrate", purAllDetails.get(j).getBigDecimal("staxrate"));
                supplierDetailColl.get(j).set("taxamount", purAllDetails.get(j).get("taxamount"));
                supplierDetailColl.get(j).set("excepttaxamount", purAllDetails.get(j).get("excepttaxamount"));
                supplierDetailColl.get(j).set("costrate", purAllDetails.get(j).getBigDecimal("costrate"));
            }
        }
        // The bill is saved first; then the round is flagged 2 and saved, so later queries skip
        // it.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        if (busTalk != null) {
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
        // Finds the one business-talk file record for a supplier, a section key and a file type
        // such as techFile or comFile; the result is null when nothing matches.
        QFilter qFilter1 = new QFilter("supplierid", "=", supplyId);
        QFilter qFilter2 = new QFilter("sectionid", "=", sectionId);
        QFilter qFilter3 = new QFilter("type", "=", type);
        return QueryServiceHelper.queryOne("bid_bustalk_file", selectFields, new QFilter[]{qFilter1, qFilter2, qFilter3});
    }

    /**
     * Applies each clarification in list order, newest first, to the matching section entries:
     * header values, three attachment fields and detail rows. It then saves the bill in status A
     * and flags the clarification 2 so getLastClarifyQuestion stops returning it. A null list does
     * nothing.
     */
    private void copyByClarifyQuestionHistoryBill(List<DynamicObject> clarifyQestHisList, boolean enableMultiSection) {
        if (clarifyQestHisList == null) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 报价项目指向的投标信息报名 id
        DynamicObject myTender = dataEntity.getDynamicObject("mytender");
        DynamicObject myeTenderData = BusinessDataServiceHelper.loadSingle(myTender.getPkValue(), "ten_mytender");
        DynamicObjectCollection myTenderEntryColl = myeTenderData.getDynamicObjectCollection("entry");
        Map<String,DynamicObject> myTenderEntryMap = new HashMap<>();
        for (DynamicObject myTenderSection : myTenderEntryColl){
            myTenderEntryMap.put(myTenderSection.getString("sectionname"), myTenderSection);
        }
        for (DynamicObject clarifyQuestionHistory : clarifyQestHisList){
            Object clarifyQuestionHisId = clarifyQuestionHistory.get("id");
            // The list holds only a few fields, so each clarification is reloaded in full before
            // its values are read.
            clarifyQuestionHistory = BusinessDataServiceHelper.loadSingle(clarifyQuestionHisId,EntityMetadataCache.getDataEntityType(TenFormTypeConstants.getFormConstant("questionclarify", this.getClass())));
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
            DynamicObjectCollection sectionColl = clarifyQuestionHistory.getDynamicObjectCollection("bidsection");
            for(int i =0 ; i < entryColl.size() ; i++){
                DynamicObject entry = entryColl.get(i);
                // 当前标段名称
                String currentSectionName = entry.getDynamicObject("projectsection").getString("sectionname");
                DynamicObject myTenderSection = null;
                // With several sections only the entry whose name equals the clarification's first
                // section is updated; with one section the entry is matched to the tender by its
                // own section name.
                if (enableMultiSection){
                    String clarifySectionName = sectionColl.get(0).getString("sectionname");
                    if (!StringUtils.equals(currentSectionName, clarifySectionName)){
                        continue;
                    }
                    myTenderSection = myTenderEntryMap.get(clarifySectionName);
                }else {
                    myTenderSection = myTenderEntryMap.get(currentSectionName);
                }

                // An entry whose section name has no tender entry keeps its values.
                if (myTenderSection != null){
                    // 标段名
                    entry.set("sectionname",myTenderSection.getString("sectionname"));
                    String entryId = myTenderSection.getString("id");
                    // 报价总价
                    entry.set("tenderprice",clarifyQuestionHistory.get("tenderprice"));
                    // 不含税总价
                    entry.set("notaxtenderprice",clarifyQuestionHistory.get("notaxtenderprice"));
                    // 增值税
                    entry.set("pricevat",clarifyQuestionHistory.getBigDecimal("pricevat"));
                    // 税金
                    entry.set("tax",clarifyQuestionHistory.get("tax"));
                    // 项目经理
                    entry.set("projectmanage",clarifyQuestionHistory.get("projectmanage"));
                    // 工期
                    entry.set("workday",clarifyQuestionHistory.get("workday"));
                    // 标段
                    entry.set("mytenderentry",myTenderSection.getPkValue());
                    // 增值税率
                    entry.set("rate",clarifyQuestionHistory.getBigDecimal("rate"));
                    // 复制附件
                    String techKey = "attatech"+entryId;
                    String commerceKey = "attacommerce"+entryId;
                    String inviteKey = "attaother"+entryId;
                    String techHisKey = "techattachment";
                    String commerceHisKey = "commercattachment";
                    String inviteHisKey = "otherattachment";
                    String clarifyType = TenFormTypeConstants.getFormConstant("questionclarify", this.getClass());
                    String biddingType = TenFormTypeConstants.getFormConstant("bidding", this.getClass());

                    // The clarification's technical, other and commercial attachment fields go to
                    // the attatech, attaother and attacommerce panels of the same section; the
                    // invite panel is not filled here.
                    BidFileHelper.copyFileFromAToB(clarifyType,clarifyQuestionHisId,techHisKey,biddingType,dataEntity.getPkValue(),techKey);
                    BidFileHelper.copyFileFromAToB(clarifyType,clarifyQuestionHisId,inviteHisKey,biddingType,dataEntity.getPkValue(),inviteKey);
                    BidFileHelper.copyFileFromAToB(clarifyType,clarifyQuestionHisId,commerceHisKey,biddingType,dataEntity.getPkValue(),commerceKey);
                    // 供应商分录
                    DynamicObjectCollection supplierdetailColl = entryColl.get(i).getDynamicObjectCollection("supplierdetail");
                    DynamicObjectCollection supplierdetailHisColl = sectionColl.get(0).getDynamicObjectCollection("supplierdetail");
                    // Detail rows are copied by position from the clarification's first section.
                    for (int j=0 ; j< supplierdetailColl.size() ; j++){
                        supplierdetailColl.get(j).set("inclutaxprice",supplierdetailHisColl.get(j).get("inclutaxprice"));
                        supplierdetailColl.get(j).set("inclutaxamount",supplierdetailHisColl.get(j).get("inclutaxamount"));
                        supplierdetailColl.get(j).set("bd_taxrate",supplierdetailHisColl.get(j).get("bd_taxrate"));
                        supplierdetailColl.get(j).set("taxrate",supplierdetailHisColl.get(j).getBigDecimal("taxrate"));
                        supplierdetailColl.get(j).set("taxamount",supplierdetailHisColl.get(j).get("taxamount"));
                        supplierdetailColl.get(j).set("excepttaxamount",supplierdetailHisColl.get(j).get("excepttaxamount"));
                        supplierdetailColl.get(j).set("costrate",supplierdetailHisColl.get(j).getBigDecimal("costrate"));
                    }
                    // 把标识置为已投标
                    clarifyQuestionHistory.set("is_again_bidding",2);
                }
            }
            // The bill is saved once per clarification, so several clarifications mean several
            // saves, and each application overwrites the values of the section it targets.
            dataEntity.set("billstatus","A");
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            if (null != clarifyQestHisList && clarifyQestHisList.size() > 0){
                DynamicObject[] clarifyQuestionArray = new DynamicObject[clarifyQestHisList.size()];
                SaveServiceHelper.save(new DynamicObject[]{clarifyQuestionHistory});
            }
        }
        this.getView().updateView();
    }

    /**
     * Copies the last withdrawn or closed bill's sections, matched by project section id, into
     * this bill: header values, all four attachment fields and the detail rows. It then saves and
     * refreshes. Entries without a match keep their values.
     */
    private void copyByBiddingHistoryBill(Object biddingHisId){
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Object id = dataEntity.getPkValue();
        DynamicObject biddingHis = BusinessDataServiceHelper.loadSingle(biddingHisId,EntityMetadataCache.getDataEntityType(TenFormTypeConstants.getFormConstant("bidding", this.getClass())));
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
        DynamicObjectCollection entryHistoryColl = biddingHis.getDynamicObjectCollection("entry");
        Map<String,DynamicObject> entryHistoryMap = new HashMap<>();
        // Old entries without a project section cannot be matched and are left out of the map.
        for (DynamicObject entryHistory : entryHistoryColl){
            DynamicObject projectSection = entryHistory.getDynamicObject("projectsection");
            if (projectSection != null){
                entryHistoryMap.put(projectSection.getString("id"), entryHistory);
            }
        }
        for (int i = 0 ; i < entryColl.size() ; i++) {
            // 当前标段信息
            DynamicObject entry = entryColl.get(i);
            DynamicObject projectSection = entryColl.get(i).getDynamicObject("projectsection");
            String projectSectionId = "";
            if (projectSection != null){
                projectSectionId = projectSection.getString("id");
            }
            DynamicObject bidDingEntry = entryHistoryMap.get(projectSectionId);

            if (bidDingEntry != null){
                // 报价总价
                entry.set("tenderprice",bidDingEntry.getBigDecimal("tenderprice"));
                // 不含税总价
                entry.set("notaxtenderprice",bidDingEntry.getBigDecimal("notaxtenderprice"));
                // 增值税
                entry.set("pricevat",bidDingEntry.getBigDecimal("pricevat"));
                // 税金
                entry.set("tax",bidDingEntry.getBigDecimal("tax"));
                // 项目经理
                entry.set("projectmanage",bidDingEntry.get("projectmanage"));
                // 工期
                entry.set("workday",bidDingEntry.get("workday"));
                // 中标状态
                entry.set("tenderstate",bidDingEntry.get("tenderstate"));
                // 归属标段
                entry.set("projectsection",bidDingEntry.get("projectsection"));
                // 标段名称
                entry.set("sectionname",bidDingEntry.get("sectionname"));
                // 所属标段
                entry.set("mytenderentry",bidDingEntry.get("mytenderentry"));
                // 增值税率
                entry.set("rate",bidDingEntry.get("rate"));
                // 复制附件
                String entryHisId = entryColl.get(i).getString("mytenderentry");
                String techKey = "attatech"+entryHisId;
                String commerceKey = "attacommerce"+entryHisId;
                String inviteKey = "attainvite"+entryHisId;
                String otherKey = "attaother"+entryHisId;
                String techHisKey = "attatech"+entryHisId;
                String commerceHisKey = "attacommerce"+entryHisId;
                String inviteHisKey = "attainvite"+entryHisId;
                String otherKeyHis = "attaother"+entryHisId;
                String billType = TenFormTypeConstants.getFormConstant("bidding", this.getClass());
                BidFileHelper.copyFileFromAToB(billType,biddingHisId,techHisKey,billType,id,techKey);
                BidFileHelper.copyFileFromAToB(billType,biddingHisId,inviteHisKey,billType,id,inviteKey);
                BidFileHelper.copyFileFromAToB(billType,biddingHisId,commerceHisKey,billType,id,commerceKey);
                BidFileHelper.copyFileFromAToB(billType,biddingHisId,otherKeyHis,billType,id,otherKey);
                // 供应商分录
                DynamicObjectCollection supplierDetailColl = entryColl.get(i).getDynamicObjectCollection("supplierdetail");
                DynamicObjectCollection supplierDetailHisColl = bidDingEntry.getDynamicObjectCollection("supplierdetail");
                // Rows are paired by position, so the bill needs no more detail rows than the old
                // entry has.
                for (int j=0 ; j < supplierDetailColl.size() ; j++){
                    supplierDetailColl.get(j).set("inclutaxprice",supplierDetailHisColl.get(j).get("inclutaxprice"));
                    supplierDetailColl.get(j).set("inclutaxamount",supplierDetailHisColl.get(j).get("inclutaxamount"));
                    supplierDetailColl.get(j).set("taxrate",supplierDetailHisColl.get(j).getBigDecimal("taxrate"));
                    supplierDetailColl.get(j).set("taxamount",supplierDetailHisColl.get(j).get("taxamount"));
                    supplierDetailColl.get(j).set("excepttaxamount",supplierDetailHisColl.get(j).get("excepttaxamount"));
                    supplierDetailColl.get(j).set("costrate",supplierDetailHisColl.get(j).getBigDecimal("costrate"));
                    supplierDetailColl.get(j).set("bd_taxrate",supplierDetailHisColl.get(j).get("bd_taxrate"));
                }

            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        getView().updateView();
    }


    /**
     * Supplies control objects for keys that exist only at runtime: keys starting with text get a
     * text edit, and keys starting with atta an expanded attachment panel, each bound to this
     * view. Other keys keep the default lookup.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey().startsWith("text")) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }else if (e.getKey().startsWith("atta")) {
            AttachmentPanel panel = new AttachmentPanel();
            String key = e.getKey();
            panel.setKey(key);
            panel.setDefaultCollapse(false);
            panel.setView(this.getView());
            e.setControl(panel);
        }
    }

    /**
     * Turns the tender's section entries into maps for the tab layout: id (tender entry id),
     * projectSectionId, name, seq, doctype and enablemultisection as text. UNINVITED sections are
     * left out, so three entries with the second uninvited give two maps. Each call queries the
     * database again.
     */
    private List<Map<String,String>> getIdAndName(FormShowParameter formShowParameter){
        Object myTenderId = formShowParameter.getCustomParam("mytenderId");
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId
                , TenFormTypeConstants.getFormConstant("mytender", this.getClass())
                , "bidproject,entry,entry.projectsection,entry.sectionstatus");
        DynamicObject bidProjectF7 = (DynamicObject)myTender.get("bidproject");

        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue()
                , FormTypeConstants.getFormConstant("project", this.getClass())
                ,"enablemultisection,doctype");
        Boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        String docTypeStr = bidProject.getString("doctype");
        DynamicObjectCollection entryColl = myTender.getDynamicObjectCollection("entry");
        List<Map<String,String>> list = new ArrayList<>();
        Set<Long> set = new HashSet<>(16);
        // Section ids are gathered so all names load in one query; each id must be numeric text.
        for(int i =0;i<entryColl.size();i++){
            Object projectSectionId = entryColl.get(i).get("projectsection_id");
            set.add(Long.parseLong(projectSectionId.toString()));
        }

        QFilter filter = new QFilter("id", "in", set);
        DynamicObject[] projectsection =  BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("projectsection_f7"
                ,this.getClass()),"sectionname", new QFilter[]{filter});
        for(int i =0;i<entryColl.size();i++){
            DynamicObject entry = entryColl.get(i);
            String projectSectionId = entry.get("projectsection_id").toString();
            Object sectionStatus = entry.get("sectionstatus");
            String pk = entry.getPkValue().toString();
            if(!sectionStatus.equals("UNINVITED")){
                Map<String,String> map = new HashMap<>();
                map.put("id",pk);
                map.put("projectSectionId",projectSectionId);
                map.put("enablemultisection",enablemultisection.toString());
                map.put("doctype",docTypeStr);
                // seq is the section's position in the loaded array, which follows the query
                // result rather than the tender's entry order; a section missing from the result
                // gets no name and no seq.
                for (int j =0; j< projectsection.length;j++){
                    String tempId = projectsection[j].getPkValue().toString();
                    if(tempId.equals(projectSectionId)){
                        map.put("name",projectsection[j].getString("sectionname"));
                        map.put("seq",String.valueOf(j));
                    }
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * After a successful save or submit, the rates of every detail row are multiplied by 100 so
     * the grid shows percentages, the same scaling afterBindData applies to loaded rows. Submit
     * also locks the page and notifies project members; export and upload are handled here as
     * well.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperateKey().equals("save") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("entry");
            if (null != bidSectionColl && bidSectionColl.size() > 0){
                for (int i = 0 ; i< bidSectionColl.size() ; i++){
                    DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                    if (null != supplierColl && supplierColl.size() > 0){
                        for (int j = 0;j < supplierColl.size();j++) {
                            supplierColl.get(j).set("taxrate", supplierColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                            supplierColl.get(j).set("costrate",supplierColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        }
                    }
                }
            }

            // A cached invokeOperation of save hides the success message once; the key is then
            // removed.
            String invokeOperation = this.getPageCache().get("invokeOperation");

            if ("save".equals(invokeOperation)) {
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                this.getPageCache().remove("invokeOperation");
            }
            this.getView().updateView("supplierdetail");
        } else if (afterDoOperationEventArgs.getOperateKey().equals("submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("entry");
            if (null != bidSectionColl && bidSectionColl.size() >0){
                for (int i = 0 ; i< bidSectionColl.size() ; i++){
                    DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                    if (null != supplierColl && supplierColl.size() > 0){
                        for (int j = 0;j < supplierColl.size();j++) {
                            supplierColl.get(j).set("taxrate", supplierColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                            supplierColl.get(j).set("costrate",supplierColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        }
                    }
                }
            }
            this.getView().updateView("supplierdetail");
                // A pagecache value of 1 or 2, set by setPluginVisible when revoking is open,
                // enables unsubmit; otherwise submit is hidden instead.
                this.getView().setVisible(Boolean.FALSE, new String[]{"save"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"submit"});
                String string = this.getPageCache().get("pagecache");

                if (string != null && (string.equals("1") || string.equals("2"))) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"unsubmit"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"submit"});
                }

            this.getView().setStatus(OperationStatus.VIEW);
            // 获取单据信息
            DynamicObject data = this.getModel().getDataEntity(true);
            // 获取项目信息
            DynamicObject bidproject = (DynamicObject) data.get("bidproject");
            // 获取开标单
            DynamicObject[] bidopen = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass())
                    , "bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier"
                    , new QFilter[]{new QFilter("bidproject", "=", bidproject.getPkValue())}, "createtime asc");
            // Bid opens were ordered by creation time, so the oldest one becomes the message
            // target; with none, nobody is notified.
            if (null != bidopen && bidopen.length > 0)
                sendMessageToMember(data, bidopen[0], bidproject);
        } else if (StringUtils.equals("exportlist_expt", afterDoOperationEventArgs.getOperateKey())) {
            DynamicObject dataentity = this.getView().getModel().getDataEntity(true);
            // 获取项目信息
            DynamicObject bidProject = dataentity.getDynamicObject("bidproject");
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
            // 判断是否启用多标段
            boolean enablemultisection = bidProject.getBoolean("enablemultisection");
            // 获取标段信息
            DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
            DynamicObject defaultEntry = null;
            // Export picks the section entry by the same rule as propertyChanged.
            if ((enablemultisection) && (getEntrySeq() != -1)) {    // 多标段
                defaultEntry = entry.get(getEntrySeq());
            } else {
                defaultEntry = entry.get(0);
            }
            // 获取明细信息
            DynamicObjectCollection supplierdetail = defaultEntry
                    .getDynamicObjectCollection("supplierdetail");

            // The export helper returns a download URL; a blank one is reported as a failure.
            String url = TenBiddingExportUtil.exportEntry(supplierdetail, bidProject);
            if (StringUtils.isNotBlank(url)) {
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "TenBiddingEditPlugin_16", "scm-ten-formplugin",
                        new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败：url生成失败。", "TenBiddingEditPlugin_56", "scm-ten-formplugin",
                        new Object[0]));
            }
        }else if (StringUtils.equals("uploadentry",afterDoOperationEventArgs.getOperateKey())) {
            // Opens the upload dialog modally; its result returns through closedCallBack under the
            // callback id ten_entry_upload.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("formId", "ten_entry_upload");

            FormShowParameter para = FormShowParameter.createFormShowParameter(map);
            OpenStyle openStyle = para.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);

            para.setStatus(OperationStatus.ADDNEW);
            CloseCallBack callBack = new CloseCallBack(this,"ten_entry_upload");
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }
    }


    /**
     * Notifies project members that a bid was submitted. The message points at the bid open record
     * with empty title and content, and the app and template keys depend on whether the app is
     * ten. Recipients are members whose comma-separated respbusiness holds 06, 11 or 12, plus
     * directors.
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
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        msgParam.put("operation", "submit");
        List<Long> receiveUserIds = new ArrayList<>();
        HashSet<DynamicObject> memberSet = new HashSet<>();
        DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
        DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");
        for (DynamicObject member : memberColl) {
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
        if (!memberSet.isEmpty()) {
            for (DynamicObject set : memberSet) {
                receiveUserIds.add(set.getLong("id"));
            }
        }
        // The notify type is resolved for the ten_bidding_tender scene of ten_bidding whatever the
        // app is.
        String notifyType = MessageChannelUtil.getNotifyType("ten_bidding_tender", "ten_bidding");
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
    }

    /**
     * Copies a saved bill's entry values into the section fields, keyed by each entry's
     * mytenderentry, and refreshes the attachment panels that exist for the document type.
     * pricevat and rate are multiplied by 100, so a stored 0.13 shows as 13.
     */
    private void setTabContent(DynamicObject bidding) {
        DynamicObjectCollection entryColl = bidding.getDynamicObjectCollection("entry");
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "doctype");
        String docTypeStr = bidProject.getString("doctype");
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
                this.getModel().setValue("textpricevat" + entryId, biddingEntry.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
                this.getModel().setValue("textrate" + entryId, biddingEntry.getBigDecimal("rate").multiply(new BigDecimal("100")));

                // Panel refresh mirrors createTabPageAp: technical for technical or combined
                // documents, commercial for business or combined ones, invite and other always.
                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)
                        || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                    String techKey = "attatech" + entryId;
                    AttachmentPanel techPanel = (AttachmentPanel) this.getView().getControl(techKey);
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

    /**
     * Decides whether closing asks about unsaved changes: pages in view status and bills in status
     * A or B are marked unchanged, and a closeMessage of close turns the check off.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            this.getModel().setDataChanged(false);
        }
        String close = this.getPageCache().get("closeMessage");
        if (close != null) {
            if (StringUtils.equals("close", close)) {
                e.setCheckDataChange(false);
            }
        }

        String billStatus = (String)this.getModel().getValue("billstatus");
        if ("A".equals(billStatus) || "B".equals(billStatus)) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Sets visibility, mandatory flags and enabled state per section from the project's
     * rate-bidding flag and bid type, then decides whether submit and unsubmit are offered. The
     * early returns after the loop skip caching the organisation id and the whole revoke setup.
     */
    private void setPluginVisible(DynamicObject bidProject, List<Map<String, String>> list) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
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
            // Rate bidding hides the price and tax-rate header fields and shows the fee rate. Only
            // for bid type 0 are project manager, duration and cost rate shown and the price
            // columns of the detail grid hidden.
            if(isratebidding){
                this.getView().setVisible(Boolean.FALSE, new String[]{"texttenderprice" + setcionId});
                FieldEdit tenderPrice = (FieldEdit) this.getView().getControl("texttenderprice" + setcionId);
                tenderPrice.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{"textpricevat" + setcionId});
                FieldEdit pricevat = (FieldEdit) this.getView().getControl("textpricevat" + setcionId);
                pricevat.setMustInput(false);
                this.getView().setVisible(Boolean.TRUE, new String[]{"textrate" + setcionId});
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
                // Price bidding shows the header prices but disables them, since propertyChanged
                // and the import fill them from detail rows; the fee rate is hidden and optional.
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

                // Bid types other than 0 price per unit: the tax-rate base data, unit price and
                // rate become mandatory. Type 1 hides the resource columns; any other non-zero
                // type hides the material columns.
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

                    // Column property l is set to 55 for the amount and rate columns.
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
                    // Bid type 0 prices by content: the amount is entered directly and is
                    // mandatory together with the rate, while material, quantity and unit price
                    // columns are hidden.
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


        // Any bid open in status XX, P or O, or a passed opening deadline, hides submit and
        // unsubmit and ends the method here.
        for (DynamicObject openProject : openProjectArray) {
            if (openProject != null) {
                String billStatus = openProject.getString("billstatus");
                if (billStatus.equals("XX") || billStatus.equals("P") || billStatus.equals("O")) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"unsubmit", "submit"});
                    return;
                }
            }
        }

        if (date != null) {
            long nowTime = (new Date()).getTime();
            long dateTime = date.getTime();
            if (nowTime > dateTime) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"unsubmit", "submit"});
                return;
            }
        }




        // The organisation id is cached for beforeBindData and the unsubmit check; without an
        // organisation, 0 is used for the parameter lookup.
        long orgId = 0L;
        if (org != null) {
            orgId = Long.parseLong(String.valueOf(org.getPkValue()));
            this.getPageCache().put("mianOrgPageCache", org.getPkValue().toString());
        }

        Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(), orgId, "revoke");
        IPageCache pageCache = this.getPageCache();
        // With revoking allowed, unsubmit is visible, and before the deadline it is enabled with
        // pagecache 1 recorded. Without a deadline, each bid open in status A or D enables it and
        // any other disables it, so the last record decides.
        if (isallowrevoke.booleanValue()) {
            //设置撤销投标按钮可见、可用
            this.getView().setVisible(Boolean.TRUE, new String[]{"unsubmit"});
            if (date != null) {
                long nowTime = (new Date()).getTime();
                long dateTime = date.getTime();
                if (nowTime < dateTime) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"unsubmit"});
                    pageCache.put("pagecache", "1");
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
                }
            } else {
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



        // pagecache 1 becomes 2 when the tender is already tendered; otherwise unsubmit is
        // disabled. Example: deadline tomorrow, revoking on, not yet tendered gives 1 and a
        // disabled button; after submit, afterDoOperation sees 1 and enables it.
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
     * Makes each comma-separated control key mandatory; textrate123,costrate gives two keys. Each
     * control must be a field edit.
     */
    private void setControlMustInput(String controlKeys) {
        String[] arr = controlKeys.split(",");
        for(String thisArg : arr){
            FieldEdit purTypeControl = (FieldEdit) this.getView().getControl(thisArg);
            purTypeControl.setMustInput(true);
        }
    }


    /**
     * App of the bill's entity type; the value resp selects responding-side behaviour elsewhere.
     */
    private String getAppId() {
        return this.getModel().getDataEntityType().getAppId();
    }

    /**
     * Maps the app to the bidding side: resp gives rebm and anything else bid, which afterBindData
     * uses to name the project type, such as bid_project.
     */
    private String getBidAppId() {
        return this.getAppId().equals("resp") ? "rebm" : "bid";
    }

    /**
     * Validates save, submit and unsubmit before they run. Save and submit need a tax-rate record
     * on every unit-priced row; submit also checks deadline, header price or fee rate and
     * attachments per section. Unsubmit runs the revoke checks and only asks for confirmation, so
     * the revoke itself happens in confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        DynamicObject bidding = this.getModel().getDataEntity(true);
        if (bidding == null) {
            return;
        }
        String operateKey = operate.getOperateKey();
        DynamicObjectCollection entry = bidding.getDynamicObjectCollection("entry");
        // 提交或保存时校验分录税率
        if (StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "save")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object myTenderId = formShowParameter.getCustomParam("mytenderId");
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId,
                    TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                    "bidproject,entry,entry.projectsection,entry.sectionstatus");
            DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                    FormTypeConstants.getFormConstant("project", this.getClass()));
            Boolean isRateBidding = project.getBoolean("isratebidding");
            // Only price bidding with a non-zero bid type checks rows; the first row without a
            // tax-rate record cancels with a tip.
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
            List<Map<String, String>> idNamelist = this.getIdAndName(formShowParameter);
            // 设置时间格式
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 为 false 表示已过截标时间
            Boolean isDeadline = Boolean.TRUE;
            // The deadline and status checks run inside the loop over this project's bid open
            // records, so with no such record neither is checked here.
            QFilter qFilter_bidOpen = new QFilter("bidproject.id", "=", bidProject.getPkValue());
            DynamicObject[] bidOpenArr = BusinessDataServiceHelper.load("bid_bidopen", "billstatus,opentype", new QFilter[]{qFilter_bidOpen});
            if (bidOpenArr != null) {
                for (int i = 0; i < bidOpenArr.length; i++) {
                    DynamicObject tempOpen = bidOpenArr[i];
                    // A set deadline that has passed cancels the submit; a parse failure is
                    // printed and leaves isDeadline true, so the submit goes on.
                    if (bidOpenTime != null) {
                        try {
                            Date date = format.parse(bidOpenTime.toString());
                            Date date1 = new Date();
                            int compareTo = date1.compareTo(date);
                            if (compareTo > 0) {
                                isDeadline = Boolean.FALSE;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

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
                        // Without a deadline, a bid open in status O or P blocks the submit.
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
                Map<String, String> map = idNamelist.get(i);
                String sectionName = "";
                if (enablemultisection) {
                    sectionName = map.get("name");
                } else {
                    sectionName = "";
                }
            }
            // Each section is checked in turn; the first failure cancels with a tip that names the
            // section when the project has several.
            for (int i = 0; i < idNamelist.size(); i++) {
                Map<String, String> map = idNamelist.get(i);
                // Price bidding on business or combined documents needs a non-zero tax-inclusive
                // price; the value is turned into text and parsed as a float.
                if (!isRateBidding) {
                    if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                        Object tenderPrice = this.getModel().getValue("texttenderprice" + map.get("id"));
                        Object pricevat = this.getModel().getValue("textpricevat" + map.get("id"));
                        Float tenderPriceFloat = Float.parseFloat(tenderPrice + "");
                        Float priceVatFloat = Float.parseFloat(pricevat + "");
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
                    // Rate bidding needs a fee rate above zero, so 0 or -1 cancels.
                    if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                        Object rate = this.getModel().getValue("textrate" + map.get("id"));
                        Float rateFloat = Float.parseFloat(rate + "");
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
                    String key = "TampAttCache" + this.getView().getPageId();
                    Object xObject = this.getPageCache().get(key);
                    if (xObject == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请上传附件。", "TenBiddingEditPlugin_35", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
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
                    // Attachments count when they are saved on the bill or present in the page
                    // cache under TampAttCache plus the page id, whose JSON maps panel keys to
                    // arrays of uploads.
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
                    // With cached uploads, a required panel fails when its cached list is empty or
                    // missing and nothing is saved. Example: combined document, only attatech123
                    // cached and nothing saved for attacommerce123 gives the commercial attachment
                    // tip.
                    if (xObject != null) {// 如果存在附件
                        attObject = (JSONObject) JSONArray.parse(this.getPageCache().get(key));
                        JSONArray tech = (JSONArray) attObject.get(techKey);
                        JSONArray commerce = (JSONArray) attObject.get(commerceKey);
                        JSONArray invite = (JSONArray) attObject.get(inviteKey);
                        // 技术标书或综合标书校验技术标书附件，商务标书或综合标书校验商务标书附件
                        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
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
                            // Without cached uploads only files already saved on the bill count.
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
            // Unsubmit checks in order: permission (ten app only), the organisation's revoke
            // parameter, the tender being tendered, the publication state, the supplier's
            // invitation, and finally bid open states and the deadline.
            String orgIdStr = this.getPageCache().get("mianOrgPageCache");
            if (orgIdStr != null) {
                orgId = Long.parseLong(orgIdStr);
            }
            // 权限校验
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            if (StringUtils.equals("ten", appId)) {
                // Permission item QXX0293 is checked against ten_mytender for the cached
                // organisation.
                boolean hasPermission = PermissionUtils.checkPermission("QXX0293", orgId, appId, "ten_mytender");
                if (!hasPermission) {
                    getView()
                            .showErrorNotification(ResManager.loadKDString("没有操作权限。", "TenBiddingEditPlugin_36", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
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
            // bidpublishid was set in beforeBindData; an invalid or adjusting publication means it
            // was published again, which blocks the revoke.
            DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidpublishid,
                    FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
            if (BillStatusEnum.INVALID.getVal().equals(bidpublish.get("billstatus"))
                    || BillStatusEnum.ADJUSTING.getVal().equals(bidpublish.get("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("再次发标后，不允许撤标。", "TenBiddingEditPlugin_60", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object tenderSuplierID = myTender.getDynamicObject("supplier").getPkValue();
            DynamicObjectCollection publishSectionColl = bidpublish.getDynamicObjectCollection("bidsection");
            boolean isRetender = false;
            // The supplier counts as invited when any section of the publication lists it with a
            // strategy other than UNNEEDBID.
            for (int i = 0; i < publishSectionColl.size(); i++) {
                DynamicObject publishSection = publishSectionColl.get(i);
                DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : supplierEntryColl) {
                    Long supplierID = supplierEntry.getDynamicObject("supplier").getLong("id");
                    String tenderstrategy = supplierEntry.getString("tenderstrategy");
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
                long nowTime = (new java.util.Date()).getTime();
                // Any bid open in status I, C, O or B blocks the revoke; a passed deadline does
                // too, or, when there is no deadline, status O or P.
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
                        if (nowTime > dateTime) {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("已到“截标时间”，不允许撤标。",
                                            "TenBiddingEditPlugin_44", "scm-ten-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    } else {
                        if (billStatus.equals("O") || billStatus.equals("P")) {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("已到“截标时间”，不允许撤标。",
                                            "TenBiddingEditPlugin_44", "scm-ten-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }

                    }
                }
                // All checks passed: the operation is cancelled and a yes/no box is shown;
                // confirmCallBack does the work when the answer is yes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("unsubmitMessage", this);
                String confirmTip = ResManager.loadKDString("请确认是否撤标？", "TenBiddingEditPlugin_45", "scm-ten-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }

        }
    }

	// 撤标确认回调
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On a confirmed revoke this increments the revoke count, returns the bill to status A,
        // saves it with rates divided by 100, unlocks editing, writes a log, restores the ×100
        // display, updates bid opens and the tender, and shows the first tab again.
        super.confirmCallBack(messageBoxClosedEvent);
        if("unsubmitMessage".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 更新撤标次数
            String numberStr = this.getModel().getValue("revokebidnumber").toString();
            // revokebidnumber must hold a number; the new count is later copied to the bid open's
            // supplier entries.
            int number = Integer.parseInt(numberStr);
            this.getModel().setValue("revokebidnumber", number + 1);
            
            this.getModel().setValue("billstatus", "A");
            DynamicObject bidding = this.getModel().getDataEntity(true);
            ArrayList<Integer> zeroRowList = new ArrayList<Integer>();
           
			DynamicObjectCollection entry = bidding.getDynamicObjectCollection("entry");
            if(entry != null && entry.size() > 0) {
               
				// Rates go back to the stored scale before saving, so 13 becomes 0.13; entries
				// whose mytenderentry is 0 are collected and removed after the loop.
				for(int i=0;i<entry.size();i++) {
	            	 DynamicObjectCollection supplierDetail = entry.get(i).getDynamicObjectCollection("supplierdetail");
	            	 Long mytenderentryId = entry.get(i).getLong("mytenderentry");
	            	 // -----预览界面-删除供应商空白投标物料行------
	            	if (0 == mytenderentryId){
	            		zeroRowList.add(i);
	            	}
	            	 for (int j = 0; j < supplierDetail.size(); j++) {
	            		 supplierDetail.get(j).set("taxrate", supplierDetail.get(j).getBigDecimal("taxrate").divide(new BigDecimal("100")));
	            		 supplierDetail.get(j).set("costrate", supplierDetail.get(j).getBigDecimal("costrate").divide(new BigDecimal("100")));
	            	 }
	            }
	            int[] zeroRowArr = new int[zeroRowList.size()];
	            for (int i = 0; i < zeroRowList.size(); i++) {
	            	zeroRowArr[i] = zeroRowList.get(i);
				}
	            this.getModel().deleteEntryRows("entry", zeroRowArr);
            }
            
            SaveServiceHelper.save(new DynamicObject[] {bidding});
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, new String[] {"save"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"submit"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"unsubmit"});
            this.getView().showSuccessNotification(ResManager.loadKDString("撤标成功。", "TenBiddingEditPlugin_46", "scm-ten-formplugin", new Object[0]));
            // 添加日志
            addLog(ResManager.loadKDString("撤标", "TenBiddingEditPlugin_47", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("撤标成功。", "TenBiddingEditPlugin_46", "scm-ten-formplugin", new Object[0]));
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("entry");
            // Section names gathered here are passed on as the list the tender record receives.
            List<Map<String, String>> list = new ArrayList<>(16);
            if (bidSectionColl != null && bidSectionColl.size() > 0) {
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    Map<String      , String> map = new HashMap<>(16);
                    DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                    String sectionname = bidSectionColl.get(i).getString("sectionname");
                    map.put("name", sectionname);
                    list.add(map);
                    if (supplierColl != null && supplierColl.size() > 0) {
                        for (int j = 0; j < supplierColl.size(); j++) {
                        	 supplierColl.get(j).set("taxrate", supplierColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                        	 supplierColl.get(j).set("costrate", supplierColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        }
                    }
                }
            }
            // 更新视图
            this.getView().updateView("supplierdetail");
            unsubmitBiddingData(bidding, list);
            
            
            // The first tab key stored by createTabPageAp is reactivated when present.
            String tpaKey = getPageCache().get("firsttabapkey");
            if (tpaKey != null) {
            	Tab sectiontab = this.getView().getControl("sectiontab");
            	sectiontab.activeTab(tpaKey);
            }
        }
    }

	/**
	 * Writes an operation log entry for this app and entity.
	 */
	private void addLog(String operation, String tip) {
    	// 添加日志
        LogServiceHelper logServiceHelper = new LogServiceHelper();
        AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(operation, tip, getAppId(), this.getView().getEntityId());
        LogServiceHelper.addLog(appLogInfo);
	}


	 /**
     * 供应商撤标时，给项目成员发送消息
     * @param bidProject 项目
     * @param bidopen 开标单
     * @param supplier 供应商
     */
    private void sendMessage(DynamicObject bidProject, DynamicObject bidopen, DynamicObject supplier){
        // Notifies project members that the supplier revoked its bid. Title and content carry the
        // project name and the supplier's name; recipients are chosen as in sendMessageToMember,
        // but no notify type is passed.
        Object id = bidopen.get("id");
        String projectName = bidProject.getString("name");
        HashMap<String, Object> msgParam = new HashMap<>();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        msgParam.put("pkId", id);//业务数据ID
        msgParam.put("id", dataEntity.getPkValue());
        msgParam.put("title", String.format(ResManager.loadKDString("您好，您有一条（%s）供应商撤标消息，请及时处理。", "TenBiddingEditPlugin_48", "scm-ten-formplugin", new Object[0]), projectName));//消息标题
        msgParam.put("content", String.format(ResManager.loadKDString("供应商“%1$s”已撤销“%2$s”投标内容。", "TenBiddingEditPlugin_65", "scm-ten-formplugin", new Object[0]), supplier.getString("name"),projectName));//消息内容
        if ("ten".equals(getAppId())){
            msgParam.put("appId", "bid");//应用标识
            msgParam.put("formId", "bid_bidopen");//业务实体标识
            msgParam.put("msgentity", "ten_bidding");//单据类型标识
            msgParam.put("tplScene", "ten_bidding_withdraw");//电子消息模版标识
        } else { // 响应应用.
            msgParam.put("appId", "rebm");//应用标识
            msgParam.put("formId", "rebm_bidopen");//业务实体标识
            msgParam.put("msgentity", "resp_online_bid");//单据类型标识
            msgParam.put("tplScene", "resp_bidding_withdraw");//电子消息模版标识
        }
        List<String> urlParams = Arrays.asList("formId", "pkId");
        msgParam.put("urlParams", urlParams);//非定时发送消息需要传递URL参数
        msgParam.put("operation", "unsubmit");//消息细分类的操作标识
        List<Long> receiveUserIds = new ArrayList<>();

		HashSet<DynamicObject> memberSet = new HashSet<>();
		DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
				FormTypeConstants.getFormConstant("project", this.getClass()));
		DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");
		for (DynamicObject member : memberColl) {
			String[] values = member.getString("respbusiness").split(",");
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])) {
						memberSet.add(member.getDynamicObject("user"));
					}
				}
			}
			if (member.getBoolean("isdirector")) {
				memberSet.add(member.getDynamicObject("user"));
			}
		}
		if (!memberSet.isEmpty()) {
			for (DynamicObject set : memberSet) {
				receiveUserIds.add(set.getLong("id"));
			}
		}

		MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds);
	}
	
	/**
	 * Shows the tip and cancels the pending operation.
	 */
	private void setCancelAndShowTip(String showTip, BeforeDoOperationEventArgs args) {
		this.getView().showTipNotification(showTip);
		args.setCancel(true);
	}

	/**
	 * 获取源单appid
	 */
	private String getFromAppId() {
		// Maps the bill's app to the source app used for the revoke parameter: ten gives bid, resp
		// gives rebm, and any other app an empty id.
		String appid = getModel().getDataEntityType().getAppId();
		if (StringUtils.equals("ten", appid)) {
			return "bid";
		} else if (StringUtils.equals("resp", appid)) {
			return "rebm";
		}
		return "";
	}
	
	/**
	 * Finishes binding: restores display rates of a saved bill, seeds section entries and detail
	 * rows from the project, and for a new bill assigns an id and copies data from a business
	 * talk, clarification or earlier bid. It ends by replaying the parent's bid-file click.
	 */
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
		this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap4"});
        this.getModel().setDataChanged(false);
        IDataModel model = this.getModel();
        DynamicObject bidding = model.getDataEntity(true);

        // 按主键匹配数据库中的分录，将税率、费率乘以100后同步到当前分录
		if(bidding != null && !"0".equals(bidding.getPkValue().toString())){
			// The lookup always uses ten_bidding, whatever the app.
			boolean isExixts = QueryServiceHelper.exists("ten_bidding", new QFilter[]{new QFilter("id", "=",bidding.getLong("id"))});
			if(isExixts){
				DynamicObject tenBidding = BusinessDataServiceHelper.loadSingle(bidding.getPkValue(), "ten_bidding");
				if(tenBidding != null){
					DynamicObjectCollection entry = tenBidding.getDynamicObjectCollection("entry");
					DynamicObjectCollection entryLocal = bidding.getDynamicObjectCollection("entry");
					for(int i = 0; i< entry.size(); i++){
						for(int j = 0;j< entryLocal.size();j++){
							if(entry.get(i).getPkValue().toString().equals(entryLocal.get(j).getPkValue().toString())){
								DynamicObjectCollection supplierdetail = entry.get(i).getDynamicObjectCollection("supplierdetail");
								DynamicObjectCollection supplierdetailLocal = entryLocal.get(j).getDynamicObjectCollection("supplierdetail");
								for(int m = 0;m < supplierdetail.size();m++){
									for(int n = 0;n < supplierdetailLocal.size();n++){
										if(supplierdetail.get(m).getPkValue().toString().equals(supplierdetailLocal.get(n).getPkValue().toString())){
											supplierdetailLocal.get(n).set("taxrate", supplierdetail.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
											supplierdetailLocal.get(n).set("costrate", supplierdetail.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
										}
									}
								}
							}
						}
					}
				}
			}
		}

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObject tempProject = (DynamicObject) this.getModel().getValue("bidproject");
        String tempProjectId = tempProject.getString("id");
        // The project type name is built from the bidding side, for example bid_project.
        DynamicObjectType projectType = EntityMetadataCache.getDataEntityType(this.getBidAppId() + "_project");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(tempProjectId, projectType);
		int bidtype = project.getInt("bidtype");
		Boolean enablemultisection = project.getBoolean("enablemultisection");
        getPageCache().get("tempBidding");

		// Single section: the first entry is made current and gets detail rows only when it has
		// none or its first row lacks the field of its bid type (content for 0, material for 1,
		// resource for 2). Example: bid type 1 with a material on row 0 skips seeding.
		if (!enablemultisection) {
			model.setEntryCurrentRowIndex("entry", 0);

			DynamicObject tempProjectDetail = (DynamicObject) this.getModel().getValue("bidproject");
			String tempProjectIdDetail = tempProjectDetail.getString("id");
			DynamicObject projectDetail = BusinessDataServiceHelper.loadSingle(tempProjectIdDetail, projectType);
			DynamicObjectCollection projSections = projectDetail.getDynamicObjectCollection("bidsection");
			DynamicObject tenBidding = this.getModel().getDataEntity(true);
			DynamicObjectCollection entry = tenBidding.getDynamicObjectCollection("entry");
			if (entry.size() > 0) {
				DynamicObjectCollection supplierDetail = entry.get(0).getDynamicObjectCollection("supplierdetail");
				if ((supplierDetail.size() <= 0 || bidtype != 0 || StringUtils.isEmpty(supplierDetail.get(0).getString("purentrycontent"))) && (supplierDetail.size() <= 0 || bidtype != 1 || supplierDetail.get(0).getDynamicObject("materialid") == null) && (supplierDetail.size() <= 0 || bidtype != 2 || supplierDetail.get(0).getDynamicObject("resourceitem") == null)) {
					DynamicObjectCollection purdetails = null;
					// Each project section is assigned in turn, so the last one stays on the entry
					// and its project rows are the ones seeded.
					for (DynamicObject projsection : projSections) {
						DynamicObject tenProjectSection = BusinessDataServiceHelper.loadSingle(projsection.getPkValue(), "ten_projectsection_f7");
						// 项目段
						if (tenProjectSection != null) {
							entry.get(0).set("projectsection", tenProjectSection);
						}
						
						purdetails = projsection.getDynamicObjectCollection("projectentry");
					}

					if (purdetails != null) {
						for (DynamicObject purdetail : purdetails) {
							int index = model.createNewEntryRow("supplierdetail");
							model.setValue("purentrycontent", purdetail.getString("purentrycontent"), index);
							model.setValue("materialid", purdetail.get("materialid"), index);
							model.setValue("purentryproject", purdetail.get("purentryproject"), index);
							model.setValue("materialdes", purdetail.get("materialdes"), index);
							model.setValue("qty", purdetail.get("qty"), index);
							if (bidtype == 2) {
								model.setValue("resourceitem", purdetail.get("resourceitem"), index);
							}
						}
					}
				}
			}
		} else {
            // Several sections: an entry set without a project section is cleared, one entry is
            // created per missing section with its tender entry id, and detail rows are seeded
            // only for those missing sections.
            List<Map<String, String>> sectionIdAndName = this.getIdAndName(formShowParameter);

            this.setDisPlaySectionID(sectionIdAndName.get(0).get("id"));
            DynamicObject tenBidding = this.getModel().getDataEntity(true);
            DynamicObjectCollection entry = tenBidding.getDynamicObjectCollection("entry");
			if (entry.size() > 0 && entry.get(0).getDynamicObject("projectsection") == null) {
                model.deleteEntryData("entry");
            }

            // Sections already on the bill are recorded before new entries are created, so the
            // seeding below only touches the new entries.
            HashSet<Object> projectSectionSet = new HashSet<>();
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject projectSection = entry.get(i).getDynamicObject("projectsection");
                if (projectSection != null && !projectSectionSet.contains(projectSection.getPkValue()))
                    projectSectionSet.add(projectSection.getPkValue());
            }
            for (int i = 0; i < sectionIdAndName.size(); i++) {
                Map<String, String> sectionidAndNameMap = sectionIdAndName.get(i);
                DynamicObject projectsection = BusinessDataServiceHelper.loadSingle(sectionidAndNameMap.get("projectSectionId"), TenFormTypeConstants.getFormConstant("projectsection_f7", this.getClass()));
                if (!projectSectionSet.contains(projectsection.getPkValue())) {
                    int index = model.createNewEntryRow("entry");
					model.setValue("projectsection", projectsection, index);
                    model.setValue("mytenderentry", sectionidAndNameMap.get("id"), index);
                }
            }
			DynamicObjectCollection entrys = tenBidding.getDynamicObjectCollection("entry");
			DynamicObjectCollection projSections = project.getDynamicObjectCollection("bidsection");
			for (int i = 0; i < projSections.size(); i++) {
				DynamicObject section = projSections.get(i);
				DynamicObjectCollection projectEntryColl = section.getDynamicObjectCollection("projectentry");
	            if (!projectSectionSet.contains(section.getPkValue())) {
	                for (int j = 0; j < sectionIdAndName.size(); j++) {
	                    Map<String, String> idAndName = sectionIdAndName.get(j);
	                    String projectSectionId = idAndName.get("projectSectionId");
	                    // Entry j is paired with list position j, which holds when the entries
	                    // were just created in list order; the current row is set before each new
	                    // detail row so it lands under that entry.
	                    if (StringUtils.equals(projectSectionId, section.getPkValue().toString())) {
	                        DynamicObject projectSection = entrys.get(j).getDynamicObject("projectsection");
	                        if (StringUtils.equals(projectSection.getPkValue().toString(), idAndName.get("projectSectionId"))) {
	                        	for (DynamicObject purdetail : projectEntryColl) {
	                                model.setEntryCurrentRowIndex("entry", j);
	                                int index = model.createNewEntryRow("supplierdetail");

									model.setValue("purentrycontent", purdetail.get("purentrycontent"), index);
	                                model.setValue("materialid", purdetail.get("materialid"), index);
									model.setValue("purentryproject", purdetail.get("purentryproject"), index);
	                                model.setValue("materialdes", purdetail.get("materialdes"), index);
	                                model.setValue("qty", purdetail.get("qty"), index);
	                                if (bidtype == 2) {
	                                    model.setValue("resourceitem", purdetail.get("resourceitem"), index);
	                                }
	                            }
	                        }
	                    }
	                }
	            }
			}

            EntryGrid grid = this.getView().getControl("entry");
            if(grid != null) {
            	grid.selectRows(0);
            }
        }
        String id = this.getModel().getValue("id").toString();
        // A new bill gets its id now because the copy helpers save it and copy attachments against
        // that primary key.
        if ("0".equals(id) || StringUtils.isEmpty(id)) {
            DynamicObject bidDingObject = this.getModel().getDataEntity(true);
            ORM orm = ORM.create();
            Long bidDingId = orm.genLongId(this.getModel().getDataEntityType());
            bidDingObject.set("id", bidDingId);

			// 复制澄清回复函数据
            DynamicObject supplier = (DynamicObject) getModel().getValue("supplier");
            Object supplierId = ((DynamicObject) this.getModel().getValue("supplier")).getPkValue();
            Object tenderId = ((DynamicObject) this.getModel().getValue("mytender")).getPkValue();
			List<DynamicObject> clarifyQuestionHis = getLastClarifyQuestion(project, supplierId);
            // 复制上次投标单数据
			DynamicObject biddingHistory = getLastBidding(tenderId);

			// The business-talk copy runs first and, when it applies, the other sources are
			// skipped; a clarification wins over an earlier bid.
			boolean isCopyBusTalk = copyByBusTalkBill(project, supplier);

			// 没有引用洽谈
			if ((clarifyQuestionHis.size() > 0 || biddingHistory != null) && !isCopyBusTalk) {
				if (clarifyQuestionHis.size() > 0) {
                    copyByClarifyQuestionHistoryBill(clarifyQuestionHis, enablemultisection);
				} else {
					Object biddingHisId = biddingHistory.get("id");
                    copyByBiddingHistoryBill(biddingHisId);
                }
            }

        }
		this.getView().updateView("entry");
		this.getView().updateView("supplierdetail");

		clickParentViewBidFile();
	}

	/**
	 * 父界面为我的标书且上次点击的是投标文件按钮时，重新触发该按钮
	 */
	protected void clickParentViewBidFile() {
		// When the parent is a tender page whose last click was the bid-file button, the button is
		// clicked again and the parent's actions are sent so they take effect.
		IFormView parentView = this.getView().getParentView();
		if(parentView != null) {
			String entityId = parentView.getEntityId();
			if(entityId != null && entityId.endsWith("_mytender")) {
				String cache_clickItemKey = parentView.getPageCache().get(CACHE_CLICKITEMKEY);
				if(cache_clickItemKey != null && "button_bid_file".equals(cache_clickItemKey)) {
					Control buttonBidFile = parentView.getControl("button_bid_file");
					if(buttonBidFile != null) {
						((Button) buttonBidFile).click();
						this.getView().sendFormAction(parentView);
					}
				}
			}
		}
	}



    /**
     * 查询每个标段、每种澄清类型最后一条已澄清且需重新投标的质疑单
     *
     * @param bidproject 招投标项目
     * @return 已澄清的质疑单，按创建时间倒序
     */
    public List<DynamicObject> getLastClarifyQuestion(DynamicObject bidproject, Object supplierId) {
        // Finds, for a project and supplier, the newest clarification per section and type that is
        // clarified, asks for resubmission and is not flagged 2. clarifysupplier is matched as a
        // prefix and split on &&; with three parts the third is the section name. Rows arrive
        // newest first, so the first per key is kept; the result is sorted newest first.
        Long bidproject_id = bidproject.getLong("id");
        QFilter bidproject_filter = new QFilter("bidproject", "=", bidproject_id);
        QFilter supplier_filter = new QFilter("clarifysupplier", "like", supplierId + "%");
        QFilter resubmisstenders = new QFilter("resubmisstenders", "=", true);
        QFilter stutas = new QFilter("billstatus", "=", "CLARIFIED");
        QFilter is_again_bidding = new QFilter("is_again_bidding", "!=", "2");
        DynamicObject[] clarifyQuestionColl = BusinessDataServiceHelper.load("bid_questionclarify",
                "id,createtime,clarifysupplier,clarifytype",
                new QFilter[]{bidproject_filter, supplier_filter, resubmisstenders, stutas, is_again_bidding},
                "createtime desc");
        List<DynamicObject> clarifyQuestionList = new ArrayList<>();
        Map<String, DynamicObject> sectionNameMap = new HashMap<>();
        for (DynamicObject clarifyQuestion : clarifyQuestionColl) {
            String clarifySupplier = clarifyQuestion.getString("clarifysupplier");
            String[] values = clarifySupplier.split("&&");
            String clarifySectionName = "";
            String clarifyType = clarifyQuestion.getString("clarifytype");
            if (values.length == 3) {
                clarifySectionName = values[2];
            }
            String key = clarifySectionName + clarifyType;
            if (!sectionNameMap.containsKey(key)) {
                sectionNameMap.put(key, clarifyQuestion);
            }
        }

        if (sectionNameMap.size() > 0) {
            clarifyQuestionList = sectionNameMap.values().stream().sorted(Comparator.comparingLong((DynamicObject c) -> c.getDate("createtime").getTime()).reversed()).collect(Collectors.toList());
        }
        return clarifyQuestionList;
    }

    /**
     * 投标响应最后一次投标
     *
     * @return 最后一次投标
     */
    public DynamicObject getLastBidding(Object mytenderId) {
        // Latest bill of the tender in status XX or J, the statuses beforeBindData's live-bill
        // query leaves out; null when there is none.
        DynamicObject[] biddingHisColl = BusinessDataServiceHelper.load(
                TenFormTypeConstants.getFormConstant("bidding", this.getClass()),
                "id,createtime",
                new QFilter[]{new QFilter("mytender", "=", mytenderId),
                        new QFilter("billstatus", "in", new String[]{"XX", "J"})},
                "createtime desc");
        if (biddingHisColl.length > 0) {
            return biddingHisColl[0];
        }
        return null;
    }

    /**
     * 获取实体类型
     *
     * @param id 分录标识
     */
    public DynamicObjectType getEntryType(String id) {
        // Looks up an entity of ten_bidding by key among all its entities; null when the key is
        // unknown.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("ten_bidding");
        EntityType type = mainType.getAllEntities().get(id);
        return type;
    }

    //从页面缓存读取当前显示的标段id
    private String getDisPlaySectionID() {
        // Null until some code has stored a section, in which case field keys built from it end in
        // null.
        return getPageCache().get("displaySetcionId");
    }

    //将当前显示的标段id写入页面缓存
    private void setDisPlaySectionID(String sectionId) {
        // Nothing is stored while no view is attached.
        if (getView() != null) {
            getPageCache().put("displaySetcionId", sectionId);
        }
    }

    //从页面缓存读取分录序号，未设置时返回-1
    private int getEntrySeq() {
        // -1 means no index is cached; otherwise the stored text is parsed, so 1 stands for the
        // second section.
        return StringUtils.isEmpty(getPageCache().get("entrySeq")) ? -1
                : Integer.parseInt(getPageCache().get("entrySeq"));
    }

    //将分录序号写入页面缓存
    private void setEntrySeq(int entrySeq) {
        if (getView() != null) {
            getPageCache().put("entrySeq", Integer.toString(entrySeq));
        }
    }

    //撤回投标
    private void unsubmitBiddingData(DynamicObject data, List<Map<String, String>> list) {
        // Undoes the bid on the bidding side. For projects that use bid opening, every bid open in
        // status D or A has this supplier's data cleared and the tender goes back to pre-tendered;
        // members are notified about the first such bid open whatever the opening flag says.
        DynamicObject bidproject = (DynamicObject) data.get("bidproject");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()),
                "bidmode.bidopen,bidmode.biddecision,entitytypeid");
        DynamicObject bidmode = (DynamicObject) project.get("bidmode");
        Boolean isBidOpen = bidmode.getBoolean("bidopen");//判断是否需要开标
        //移除进行中的开标、评标数据
        String entityTypePre = project.getString("entitytypeid").split("_")[0];
        bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), "bidproject_f7");
        Object orgPk = bidproject.getDynamicObject("org").getPkValue();
        DynamicObject supplier = null;
        // The part of entitytypeid before the first underscore selects how the supplier is found,
        // so bid_x gives bid; with neither bid nor rebm the supplier stays null.
        if ("bid".equals(entityTypePre)) {
            supplier = SupplierUtil.getSupplierByOrg(bidproject.getPkValue(), orgPk);
        } else if ("rebm".equals(entityTypePre)) {
            supplier = SupplierUtil.getRESMSupplier();
        }
        // The selected fields come from RevokeBidUtil.selectString; only bid opens in status D or
        // A are loaded.
        DynamicObject[] bidopenArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                new RevokeBidUtil().selectString(), new QFilter[]{new QFilter("bidproject", "=", bidproject.getPkValue())
                        .and(new QFilter("billstatus", "in", new String[]{"D", "A"}))});
        /**
         * 不需要开标 不需要处理开标的记录
         */
        if (isBidOpen && bidopenArray != null) {
            // 做同步操作撤销所有的进行中开标row的状态(包括这个项目的所有人)
            for (DynamicObject bidopen : bidopenArray) {
                saveUnSubmitBidOpenData(data, bidopen, supplier, list, bidproject);
            }
            //同时将我的投标当前标段的状态设置为未投标
            this.revokeUpdateMyTenderStatus(data);
        }

        /**
         * 仅处理单据状态为[D-已保存]、[A-开标中]的开标，其他状态的开标保持不变，不做修改
         */
        if (bidopenArray != null && bidopenArray.length > 0) {
            this.sendMessage(bidproject, bidopenArray[0], supplier);
        }
    }

    //状态为开标中时，修改开标记录（供应商明细）
    private void saveUnSubmitBidOpenData(DynamicObject data, DynamicObject bidopen, DynamicObject supplier, List<Map<String, String>> sectionList, DynamicObject bidProject) {
        // Clears this supplier's entries and detail rows in every section of the bid open, removes
        // its files per section, saves the bid open and records the revoke. Suppliers are matched
        // by primary key text.
        boolean isResp = false;
        if (StringUtils.equals("resp", this.getAppId())) {
            isResp = true;
        }
        boolean isIllegal = false;
        //标段id与我的投标id
        DynamicObject mytender = (DynamicObject) data.get("mytender");
        // Section names come from the tender's own entries through the Object overload of
        // getIdAndName.
        List<Map<String, String>> list = this.getIdAndName(mytender.getPkValue().toString());
        DynamicObjectCollection bidsectioncoll = bidopen.getDynamicObjectCollection("bidsection");
        RevokeBidUtil revokeBidUtil = new RevokeBidUtil();
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            DynamicObjectCollection suppliereEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
            for (int j = 0; j < suppliereEntryColl.size(); j++) {
                DynamicObject supplierentry = suppliereEntryColl.get(j);
                DynamicObject supplier1 = (DynamicObject) supplierentry.get("supplier");
                if (supplier1.getPkValue().toString().equals(supplier.getPkValue().toString())) {
                    // Only a section whose name matches a tender section flips the tendered flag
                    // and takes the revoke count; the clearing that follows runs inside the same
                    // loop for every list element, so the supplier's entry is cleared in each
                    // section of the bid open.
                    for (int k = 0; k < list.size(); k++) {
                        Map<String, String> map = list.get(k);
                        if (map.get("name").equals(bidsection.get("sectionname").toString())) {
                            //是否已经投标
                            supplierentry.set("supplier_istender", Boolean.FALSE);
                            //投标次数
                            supplierentry.set("supplier_revokebidnumber", data.getInt("revokebidnumber"));
                        }
                        //开标清单清空
                        supplierentry.set("supplier_tenderdate", null);
                        //判断从投标线返回的数据
                        supplierentry.set("supplier_isfrombackbid", Boolean.TRUE);
                        supplierentry.set("supplier_manager", null);
                        supplierentry.set("supplier_tenderprice", null);
                        supplierentry.set("supplier_taxrate", null);
                        supplierentry.set("supplier_rate", null);
                        supplierentry.set("supplier_illustration", null);
                        supplierentry.set("supplier_workday", null);
                        //供应商用户登陆IP
                        supplierentry.set("supplier_ip", IsIllegalBidUtil.getLoginIp());
                        //合价未税(元) 含税金额 合价含税(元):税额
                        supplierentry.set("supplier_pricevat", null);
                        supplierentry.set("supplier_exceptvat", null);
                        supplierentry.getDynamicObjectCollection("supplier_techattach").clear();
                        supplierentry.getDynamicObjectCollection("supplier_comattach").clear();
                        supplierentry.getDynamicObjectCollection("supplier_tenattach").clear();
                        supplierentry.getDynamicObjectCollection("supplier_otherattach").clear();
                        //供应商登陆用户作为开标记录的吧标人员信息
                        //增加供应商吧标人
                        supplierentry.set("tender", RequestContext.get().getCurrUserId());
                        // The illegal-bid check runs against rebm_tenderrecord or bid_tenderrecord
                        // depending on the app, using the request's login address.
                        String entityName = isResp ? "rebm_tenderrecord" : "bid_tenderrecord";
                        //判断是否是违规操作
                        isIllegal = IsIllegalBidUtil.isIllegalBidInOpen((Long) supplier.getPkValue(), (Long) bidProject.getPkValue(),
                                bidsection.getString("sectionname"),
                                RequestContext.get().getLoginIP(), entityName);
                        supplierentry.set("isillegalbid", isIllegal);

                    }
                }
            }
            // 开标清单 - 清空数据
            DynamicObjectCollection supplierDetailColl = bidsection.getDynamicObjectCollection("supplierdetail");
            // Detail rows are cleared only where the supplier matches by primary key; null rows
            // are skipped.
            for (DynamicObject bidOpendDetail : supplierDetailColl) {
                if (bidOpendDetail == null) {
                    continue;
                }
                DynamicObject purSupplier = bidOpendDetail.getDynamicObject("pursupplier");
                if (bidOpendDetail != null &&
                        purSupplier != null &&
                        supplier != null &&
                        StringUtils.equals(supplier.getPkValue().toString(), purSupplier.getPkValue().toString())) {
                    //含税单价、含税金额、税率、税额、不含税金额
                    bidOpendDetail.set("inclutaxprice", null);
                    bidOpendDetail.set("inclutaxamount", null);
                    bidOpendDetail.set("taxrate", null);
                    bidOpendDetail.set("taxamount", null);
                    bidOpendDetail.set("excepttaxamount", null);
                    // 成本系数
                    bidOpendDetail.set("costrate", null);
                }
            }
            //删除该供应商在当前标段下的文件
            revokeBidUtil.removeAllFileBySupplier(supplier.getPkValue(), bidsection.getPkValue(), isResp);
        }
        // After the save, the revoke is recorded for bid or rebm with the section name list passed
        // in from confirmCallBack.
        SaveServiceHelper.save(new DynamicObject[]{bidopen});
        //记录撤回投标操作
        TenderRecordUtil.createTenderRecordData(data, "ten".equals(this.getAppId()) ? "bid" : "rebm", false,
                sectionList, bidopen.getPkValue());
    }

    //将我的投标当中当前标段的记录状态更新为未投标
    private void revokeUpdateMyTenderStatus(DynamicObject data) {
        // Sets the tender and every section entry that is not UNINVITED back to pre-tendered;
        // uninvited entries keep their status.
        DynamicObject mytender = (DynamicObject) data.get("mytender");
        DynamicObject myTenderObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(),
                TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                "bidproject,tenderstatus,entry,entry.projectsection,entry.sectionstatus");
        myTenderObject.set("tenderstatus", MyTenderStatus.PRETENDERED);
        for (DynamicObject myTenderEntry : myTenderObject.getDynamicObjectCollection("entry")) {
            if (!MyTenderStatus.UNINVITED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
                myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED);
            }
        }
        SaveServiceHelper.update(myTenderObject);
    }

    /**
     * Same section list as the FormShowParameter overload but built from a tender id, and without
     * doctype and seq; saveUnSubmitBidOpenData uses the name to match bid open sections.
     */
    private List<Map<String, String>> getIdAndName(Object mytendrId) {
        String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(mytendrId,
                TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                "bidproject,entry,entry.projectsection,entry.sectionstatus");
        DynamicObject bidProjectF7 = (DynamicObject) myTender.get("bidproject");
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(),
                FormTypeConstants.getFormConstant("project", this.getClass()),
                "enablemultisection");
        Boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        DynamicObjectCollection entryColll = myTender.getDynamicObjectCollection("entry");
        List<Map<String, String>> list = new ArrayList<>();
        // 查出所有的标段过滤条件
        Set<Long> set = new HashSet<>(16);
        for (int i = 0; i < entryColll.size(); i++) {
            Object projectSectionId = entryColll.get(i).get("projectsection_id");
            set.add(Long.parseLong(projectSectionId.toString()));
        }
        QFilter filter = new QFilter("id", "in", set);
        DynamicObject[] projectsection = BusinessDataServiceHelper.load(
                TenFormTypeConstants.getFormConstant("projectsection_f7", this.getClass()),
                "sectionname", new QFilter[]{filter});
        for (int i = 0; i < entryColll.size(); i++) {
            DynamicObject entry = entryColll.get(i);
            String projectSectionId = entry.get("projectsection_id").toString();
            //标段状态
            Object sectionStatus = entry.get("sectionstatus");
            //我的投标标段Id
            String pk = entry.getPkValue().toString();
            if (!sectionStatus.equals("UNINVITED")) {
                Map<String, String> map = new HashMap<>();
                map.put("id", pk);
                map.put("projectSectionId", projectSectionId);
                //是否启用新标段
                map.put("enablemultisection", enablemultisection.toString());
                for (int j = 0; j < projectsection.length; j++) {
                    String t = projectsection[j].getPkValue().toString();
                    if (t.equals(projectSectionId)) {
                        map.put("name", projectsection[j].getString("sectionname"));
                    }
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Handles the upload dialog: with a file URL the workbook is imported into the displayed
     * section, and a NumberFormatException, such as from text in a price cell, shows a tip. The
     * detail grid is refreshed either way.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("ten_entry_upload".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String fileUrl = (String) map.get("fileUrl");
            String fileName = (String) map.get("fileName");
            if (StringUtils.isNotEmpty(fileUrl)) {
                try {
                    this.loadXLSXFile(fileName, fileUrl);
                } catch (NumberFormatException e) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。", "TenBiddingEditPlugin_69", "scm-ten-formplugin", new Object[0]));
                }
                this.getView().updateView("supplierdetail");
            }
        }
    }

	/**
	 * excel文件（xlsx/xls）导入事件
	 */
	protected void loadXLSXFile(String fileName, String url) {
		// Imports quote rows into the displayed section's detail rows. The first sheet's header
		// must match the export template for the bid type; each data row is checked against the
		// row at the same position, its amount and tax are recomputed, and the section totals are
		// written to the header fields.
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream inputStream = cache.getInputStream(url);
		Workbook workbook = null;
		if (inputStream != null) {
			// The extension picks the reader: xlsx is read as the XML format, anything else as the
			// older binary one. A read failure is printed and leaves the workbook null, which is
			// reported as empty content.
			if (fileName.endsWith("xlsx")) {
				try {
					workbook = new XSSFWorkbook(inputStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					workbook = new HSSFWorkbook(inputStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (workbook == null) {
			this.getView().showTipNotification(ResManager.loadKDString("导入文件内容为空。", "TenBiddingEditPlugin_66", "scm-ten-formplugin", new Object[0]));
			return;
		}
		// 检测数据模板正确性
		for (int numSheet = 0; numSheet < 1; numSheet++) {
			Sheet sheet = workbook.getSheetAt(numSheet);
			if (sheet != null) {
				// A sheet needs a header row and at least one data row.
				if (sheet.getLastRowNum() < 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请使用正确的模板，请在报价明细导出模板。", "TenBiddingEditPlugin_67", "scm-ten-formplugin", new Object[0]));
					return;
				}
				Row headRow = sheet.getRow(0);
				DynamicObject dataentity = this.getView().getModel().getDataEntity(true);
				DynamicObject bidProject = dataentity.getDynamicObject("bidproject");
				bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
				int bidType = bidProject.getInt("bidtype");

				// 设置对应文件头
				String[] headArray;
				// The header must have exactly as many cells as the template array and the same
				// text in each, so one extra column fails.
				if (bidType == 1) {
					headArray = tenBiddingExportUtil.materialpurHeadArray;
				} else if (bidType == 2) {
					headArray = tenBiddingExportUtil.resourcepurHeadArray;
				} else {
					headArray = tenBiddingExportUtil.tenHeadArray;
				}

				// 检查导入的excel文件表头是否合法
				if (headArray.length != headRow.getLastCellNum()) {
					this.getView().showTipNotification(ResManager.loadKDString("导入数据模板错误，请在报价明细导出模板。", "TenBiddingEditPlugin_68", "scm-ten-formplugin", new Object[0]));
					return;
				}
				for (int i = 0; i < headArray.length; i++) {
					if (!headArray[i].equals(headRow.getCell(i).getStringCellValue())) {
						this.getView().showTipNotification(ResManager.loadKDString("导入数据模板错误，请在报价明细导出模板。", "TenBiddingEditPlugin_68", "scm-ten-formplugin", new Object[0]));
						return;
					}
				}

				// 分标段处理
				boolean enablemultisection = bidProject.getBoolean("enablemultisection");
				DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
				DynamicObject defaultEntry = null;
				if (enablemultisection && this.getEntrySeq() != -1) {
					defaultEntry = entry.get(this.getEntrySeq());
				} else {
					defaultEntry = entry.get(0);
				}
				DynamicObjectCollection supplierDetailEntry = defaultEntry.getDynamicObjectCollection("supplierdetail");
				BigDecimal sumInclutaxprice = BigDecimal.ZERO;
				BigDecimal sumtaxamount = BigDecimal.ZERO;
				// More data rows than detail rows fails; fewer is accepted and leaves the
				// remaining rows untouched.
				if (sheet.getLastRowNum() > supplierDetailEntry.size()) {
					this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。", "TenBiddingEditPlugin_69", "scm-ten-formplugin", new Object[0]));
					return;
				}
				// 检测模板内数据有效性
				for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
					Row row = sheet.getRow(rowNum);
					// Sheet row n maps to detail row n−1. A failing row stops the import, while
					// rows already processed keep their new values.
					DynamicObject supplierDetail = supplierDetailEntry.get(rowNum - 1);
					String id = this.getCellStringValue(row, 0); // ID
					if (bidType != 0) {
						this.getCellStringValue(row, 1);
						// Unit-priced rows must match the row id and the material or resource
						// number from column 2.
						String purId = this.getCellStringValue(row, 2); // 物料/资源编码
						String purName = "";
						if (bidType == 1) {
							purName = "materialid";
						} else {
							purName = "resourceitem";
						}
						// 校验id和物料或资源编码是否相同
						if (!supplierDetail.getString("id").equals(id) || !supplierDetail.getDynamicObject(purName).getString("number").equals(purId)) {
							this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。", "TenBiddingEditPlugin_69", "scm-ten-formplugin", new Object[0]));
							return;
						}

						// The price is read from column 8 and the rate from column 11; qty 3 and
						// price 10 at rate 13 give amount 30.00, tax 3.45 and 26.55 excluding tax.
						String inclutaxpriceStr = this.getCellStringValue(row, 8);
						// A blank price or rate cell counts as zero.
						BigDecimal inclutaxprice = StringUtils.isEmpty(inclutaxpriceStr) ? BigDecimal.ZERO : new BigDecimal(inclutaxpriceStr); // 含税单价（元）
						BigDecimal qty = supplierDetail.getBigDecimal("qty"); // 供货数量
						BigDecimal inclutaxamount = qty.multiply(inclutaxprice).setScale(2, RoundingMode.HALF_UP); // 含税金额
						String taxrateStr = tenBiddingExportUtil.getCellStringValue(row, 11);
						BigDecimal taxrate = StringUtils.isEmpty(taxrateStr) ? BigDecimal.ZERO : new BigDecimal(taxrateStr);
						if (validTaxrate(taxrate))
							return;
						BigDecimal taxamount = (inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))).divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, RoundingMode.HALF_UP); // 税额
						sumInclutaxprice = sumInclutaxprice.add(inclutaxamount);
						sumtaxamount = sumtaxamount.add(taxamount);
						supplierDetail.set("inclutaxprice", inclutaxprice);
						supplierDetail.set("inclutaxamount", inclutaxamount);
						supplierDetail.set("taxrate", taxrate);
						supplierDetail.set("taxamount", taxamount);
						supplierDetail.set("excepttaxamount", inclutaxamount.subtract(taxamount));
					} else {
						// Content rows must match id, content and the project name in the current
						// locale; amount and rate are read from columns 3 and 4 and rounded to 2
						// places.
						String purentrycontent = this.getCellStringValue(row, 1); // 采购内容
						String purentryproject = this.getCellStringValue(row, 2);
						String detailCompareproject = supplierDetail.getDynamicObject("purentryproject") == null ? ""
								: supplierDetail.getDynamicObject("purentryproject").getLocaleString("name").getLocaleValue();
						// 校验ID与采购内容
						if (!supplierDetail.getString("id").equals(id) || !supplierDetail.getString("purentrycontent").equals(purentrycontent) || !StringUtils.equals(detailCompareproject, purentryproject)) {
							this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。", "TenBiddingEditPlugin_69", "scm-ten-formplugin", new Object[0]));
							return;
						}

						BigDecimal inclutaxamount = new BigDecimal(0);
						if (StringUtils.isNotEmpty(this.getCellStringValue(row, 3))) {
							inclutaxamount = (new BigDecimal(this.getCellStringValue(row, 3))).setScale(2, RoundingMode.HALF_UP); // 含税金额
						}
						BigDecimal taxrate = new BigDecimal(0);
						if (StringUtils.isNotEmpty(this.getCellStringValue(row, 4))) {
							taxrate = (new BigDecimal(this.getCellStringValue(row, 4))).setScale(2, RoundingMode.HALF_UP); // 税率
							if (validTaxrate(taxrate))
								return;
						}

						supplierDetail.set("inclutaxamount", inclutaxamount);
						supplierDetail.set("taxrate", taxrate);
						BigDecimal taxamount = (inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))).divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, RoundingMode.HALF_UP); // 税额
						sumInclutaxprice = sumInclutaxprice.add(inclutaxamount);
						sumtaxamount = sumtaxamount.add(taxamount);

						supplierDetail.set("taxamount", taxamount);
						supplierDetail.set("excepttaxamount", inclutaxamount.subtract(taxamount));
					}

				}
				DynamicObject dataEntity = this.getModel().getDataEntity();
				// The excluding-tax total is derived as total amount minus total tax, not summed
				// row by row.
				BigDecimal sumexcepttaxamount = sumInclutaxprice.subtract(sumtaxamount);
				BigDecimal sumtaxrate = BigDecimal.ZERO;
				if (sumexcepttaxamount.compareTo(BigDecimal.ZERO) > 0) {
					// The overall rate is total tax divided by total excluding tax, kept to 4
					// places. The textpricevat line below turns it into a percentage: 13.00 / 100.00 = 0.1300, shown
					// as 13.0000. The rate stays zero when the excluding-tax total is zero or
					// negative, so there is no division by zero.
					sumtaxrate = sumtaxamount.divide(sumexcepttaxamount, 4, RoundingMode.HALF_UP);
				}
				dataEntity.set("texttenderprice" + this.getDisPlaySectionID(), sumInclutaxprice);
				dataEntity.set("textpricevat" + this.getDisPlaySectionID(), sumtaxrate.multiply(new BigDecimal("100")));
				this.getView().updateView("texttenderprice" + this.getDisPlaySectionID());
				this.getView().updateView("textpricevat" + this.getDisPlaySectionID());
				this.getModel().setValue("textnotaxtenderprice" + this.getDisPlaySectionID(), sumexcepttaxamount);
				this.getModel().setValue("texttax" + this.getDisPlaySectionID(), sumtaxamount);
				try {
					// The stream is closed once the import has completed.
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 校验税率 **/
	private boolean validTaxrate(BigDecimal taxrate) {
		// 税率
		if (taxrate.compareTo(new BigDecimal(0)) < 0 || taxrate.compareTo(new BigDecimal(100)) > 0) {
			// Returns true, after showing a tip, when the rate lies outside 0 to 100 inclusive,
			// such as 101 or -1; callers stop the import on true.
			this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，税率超出数字范围：0≤税率≤100。", "TenBiddingEditPlugin_70", "scm-ten-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 取得Cell的string
	 */
	public String getCellStringValue(Row row, int index) {
		// Turns a cell into text: numeric cells go through double concatenation, so 12 becomes
		// 12.0, and all others through the string value; a missing cell gives an empty string.
		String value = "";
		Cell cell = row.getCell(index);
		if (cell != null) {
			CellType cellType = cell.getCellType();
			if (cellType.equals(CellType.NUMERIC)) {
				value = cell.getNumericCellValue() + "";
			} else {
				value = cell.getStringCellValue();
			}
		}
		return value;
	}

}
