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

public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {

    private String CACHE_CLICKITEMKEY = "cache_clickitemkey";
    public static final String BUTTON_BID_FILE = "button_bid_file";
    private static final String ATTACHE_TAG = "atta";
    private static final String TEXT = "text";
    private static final String MYTENDER = "mytender";
    private static final String BIDPROJECT = "bidproject";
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
    private static final String[] TEXT_FEILD_ID = {"texttenderprice", "textpricevat", "texttax", "textnotaxtenderprice",
            "textprojectmanage", "textworkday"};
    private static final String[] ATTACH_FEILD_ID = {"attatech", "attacommerce", "attainvite", "attaother"};

    private static final String REVOKEBIDNUMBER = "revokebidnumber";
    private static final String PAGECACHE = "pagecache";
    private static final String MainOrgPageCache = "mianOrgPageCache";
    private static final String UNSUBMITMESSAGE = "unsubmitMessage";
    private static final String CLOSEMESSAGE = "closeMessage";

    private static final String FIRSTTABAPKEY = "firsttabapkey";

    /**
     * A new array of localized labels is loaded by resource key on every call.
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
    private final TenBiddingExportUtil tenBiddingExportUtil = new TenBiddingExportUtil();

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        List<Map<String, String>> list = getIdAndName(formShowParameter);
        /*
         * 动态tabap
         */
        TabAp tab = createDynamicTabAp(list);

        // Only the items of the built tab are sent, and they are attached to the existing control
        // sectiontab.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "sectiontab");
        mapHead.put("items", tab.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        super.propertyChanged(propertychangedargs);
        IDataEntityProperty pro = propertychangedargs.getProperty();
        String filedName = pro.getName();
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        if(StringUtils.equals(filedName,"inclutaxprice")||StringUtils.equals(filedName,"taxrate")
                ||StringUtils.equals(filedName,"inclutaxamount")){
            DynamicObject bidproject = dataentity.getDynamicObject(BIDPROJECT);
            boolean enablemultisection = bidproject.getBoolean("enablemultisection");
            DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
            DynamicObject defaultEntry=null;
            // With multiple sections enabled and a section selected, the matching entry is used.
            // Otherwise the first entry is always used.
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
            // The project is reloaded by its primary key to read bidtype. The form id comes from
            // the runtime class.
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                    FormTypeConstants.getFormConstant("project",this.getClass()));
            int bidType = bidProject.getInt("bidtype");
            // 获取正在修改的row
            ChangeData[] datas = propertychangedargs.getChangeSet();
            // Only the first change in the change set is used, and its row index picks the
            // supplierdetail row to recompute.
            ChangeData changedata = datas[0];
            int index = changedata.getRowIndex();
            DynamicObject supplierDetailRow = detailEntryCols.get(index);
            // 单行数据 计算税额
            if(bidType!=0){
                BigDecimal inclutaxprice = supplierDetailRow.getBigDecimal("inclutaxprice");//含税单价
                BigDecimal qty = supplierDetailRow.getBigDecimal("qty");//数量
                // When bidtype is not 0, the tax-inclusive amount is recomputed as qty times the
                // tax-inclusive unit price, rounded to 2 places half up. For example, 3 × 37.666 =
                // 112.998, which rounds to 113.00. Only taxamount is written back to the row.
                BigDecimal inclutaxamount = qty.multiply(inclutaxprice).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal taxrate = supplierDetailRow.getBigDecimal("taxrate");
                // Tax is taken out of a tax-inclusive amount as amount × r / (1 + r), with r =
                // taxrate / 100. For example, 113.00 at 13 gives 113 × 0.13 / 1.13 = 13.00.
                // Dividing by 100 always has an exact result, so those divides need no scale.
                BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("taxamount", taxamount, index);
            }else{
                // When bidtype is 0, the tax-inclusive amount entered on the row is used as it is.
                BigDecimal inclutaxamount = supplierDetailRow.getBigDecimal("inclutaxamount");//含税金额
                BigDecimal taxrate = supplierDetailRow.getBigDecimal("taxrate");
                BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("taxamount", taxamount, index);
            }
            // 合计含税金额、税额、不含税金额
            for (DynamicObject supplierdetailcol : detailEntryCols) {
                BigDecimal singleInclutaxprice;
                BigDecimal singletaxamount;// 单笔税额
                BigDecimal singleexcepttaxamount;//除税金额
                // Empty amounts count as zero in the totals.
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
            // This return keeps the divide below from failing on zero, and it leaves the header
            // totals as they were.
            if(sumexcepttaxamount.compareTo(BigDecimal.ZERO)==0){
                return;
            }
            // The overall rate is total tax over total tax-exclusive amount, kept to 4 places and
            // then shown as a percentage. For example, 13.00 / 100.00 gives 0.1300, shown as
            // 13.0000.
            sumtaxrate = sumtaxamount.divide(sumexcepttaxamount, 4, BigDecimal.ROUND_HALF_UP);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("texttenderprice"+this.getDisPlaySectionID(),sumInclutaxprice);
            // With one detail row, that row's rate is copied as it is rather than derived from
            // rounded sums.
            if(detailEntryCols.size()==1){
                dataEntity.set("textpricevat"+this.getDisPlaySectionID(),detailEntryCols.get(0).getBigDecimal("taxrate"));
            }else{
                dataEntity.set("textpricevat"+this.getDisPlaySectionID(),sumtaxrate.multiply(new BigDecimal("100")));
            }
            // The price and rate are written straight to the entity, so each key is refreshed in
            // the view by hand.
            this.getView().updateView("texttenderprice"+this.getDisPlaySectionID());
            this.getView().updateView("textpricevat"+this.getDisPlaySectionID());
            this.getModel().setValue("textnotaxtenderprice"+this.getDisPlaySectionID(),sumexcepttaxamount);
            this.getModel().setValue("texttax"+this.getDisPlaySectionID(),sumtaxamount);
        }else if(StringUtils.equals(filedName,"texttenderprice"+this.getDisPlaySectionID())||
                StringUtils.equals(filedName,"textpricevat"+this.getDisPlaySectionID())){
            String thisPackage = this.getClass().getPackage().getName();
            // This reads the third package segment of the runtime class. The block runs only for
            // subclasses whose package has "resp" in that place.
            String retPart = thisPackage.split("\\.")[2];
            if ("resp".equals(retPart)) {// 响应方
                BigDecimal priceVat = dataentity.getBigDecimal("textpricevat"+this.getDisPlaySectionID()).divide(new BigDecimal("100"));
                BigDecimal tenderPrice = dataentity.getBigDecimal("texttenderprice"+this.getDisPlaySectionID());
                BigDecimal tax = BigDecimal.ZERO; // 税额
                BigDecimal notTaxTenderPrice = BigDecimal.ZERO; //不含税投标报价
                if (priceVat.compareTo(BigDecimal.ZERO) <= 0 || tenderPrice.compareTo(BigDecimal.ZERO) <= 0) {
                    // Only a zero rate copies the tax-inclusive price into the tax-exclusive price
                    // field. Any other non-positive case changes nothing.
                    if(priceVat.compareTo(BigDecimal.ZERO)==0){
                        this.getModel().setValue("textnotaxtenderprice"+this.getDisPlaySectionID(), tenderPrice);
                    }
                }
            }
        }else if(StringUtils.equals(filedName, "bd_taxrate")){
            ChangeData[] datas = propertychangedargs.getChangeSet();
            ChangeData changedata = datas[0];
            Object newVal = changedata.getNewValue();
            int rowindex = changedata.getRowIndex();
            // Clearing the tax-rate base data resets the row rate to 0.
            if(newVal == null){
                this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
            }else{
                DynamicObject bd_taxrate = (DynamicObject) newVal;
                this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
            }
        }

        // Changes to these fields store "close" in the page cache. Any other change stores
        // "noClose".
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
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entry");
        if(!entryColl.isEmpty()){
            for(int i=0;i<entryColl.size();i++){
                DynamicObject biddingEntry = (DynamicObject) entryColl.get(i);
                String entryId = biddingEntry.getString("mytenderentry");
                // Each entry has its own attachment panels, keyed by the ATTACH_FEILD_ID prefix
                // plus that entry's mytenderentry value.
                String techKey = "attatech" + entryId;
                String commerceKey = "attacommerce" + entryId;
                String inviteKey = "attainvite" + entryId;
                AttachmentPanel techPanel = this.getView().getControl(techKey);
                List<Map<String, Object>> techFileList = techPanel.getAttachmentData();
                System.out.println(techFileList.size());
            }
        }
    }


    private TabAp createDynamicTabAp(List<Map<String, String>> list) {
        TabAp tab = new TabAp();
        for (int i = 0; i < list.size(); i++) {
            // The first section in the list becomes the displayed section. Header field keys such
            // as texttenderprice are suffixed with its id.
            if(i == 0){
                this.setDisPlaySectionID(list.get(0).get("id"));
            }
            Map<String, String> map = list.get(i);
            // The key is overwritten on every pass, so it ends as sectiontab plus the last index.
            tab.setKey("sectiontab"+i);
            TabPageAp tpa = createTabPageAp(map);
            tab.getItems().add(tpa);
        }
        return tab;
    }

}
