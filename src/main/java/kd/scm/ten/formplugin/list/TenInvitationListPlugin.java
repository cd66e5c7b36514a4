/*
 * Backs the supplier-side list of tender invitations: it decides which invitation rows the current
 * user may see, adjusts each fetched row for display, builds the filter panel, and handles the
 * "revoke" operation. A custom data provider fetches each page, rewrites invitation status codes
 * to match the session language, then recomputes the row's tender state through ListInvitation.
 * setFilter turns the panel's synthetic selections into database filters and limits rows to the
 * suppliers linked to the user, resolved through getFromAppId. Revoking a response first checks
 * the deadline, the response status and the shortlist bill, then resets the supplier to UNCONFIRM
 * on the invitation, the shortlist bills and the project, in that order, and finally deletes the
 * matching "mytender" records.
 */
package kd.scm.ten.formplugin.list;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.BizLog;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.bidabordrepair.BidAbortiveUtil;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseListPlugin;
import kd.scm.ten.formplugin.util.SupplierUtil;

public class TenInvitationListPlugin extends TenBaseListPlugin implements BeforeFilterF7SelectListener {
    private static final String CACHE_ORGID = "cache_orgid";
    private static final String Id = "id";
    /**
     * Page-cache key for a counter that filterContainerInit increments each time the filter panel
     * is initialised.
     */
    private static final String LENGTH = "length";



    /**
     * Replaces the list's data provider so that every page is adjusted after the base query has
     * run and before it reaches the grid.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider(){
            // Gets the page from the base provider, rewrites status codes for the session
            // language, then hands the rows to ListInvitation to recompute "enable". An empty page
            // is returned at once, which skips that per-row work.
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }else{
                    for (DynamicObject row : rows) {
                        //判断当前是中文或者中文繁体，显示之前的
                        Lang lang = RequestContext.get().getLang();
                        if(Lang.zh_CN.equals(lang)||Lang.zh_TW.equals(lang)){
                            if (row.getString("supplierentry.invitationstatus").equals("ACCEPTED")) {
                                //接受邀请
                                row.set("supplierentry.invitationstatus", "ACCEPTED");
                            } else if (row.getString("supplierentry.invitationstatus").equals("REJECTED")) {
                                //拒绝邀请
                                row.set("supplierentry.invitationstatus", "REJECTED");
                            }
                        }else{
                            // Outside Chinese and Traditional Chinese sessions, stored ACCEPTED
                            // and REJECTED become INVIATIONACCEPTED and INVIATIONREJECTED. These
                            // are the combo values that buildInvitationStatusFilterColumn offers
                            // in those languages, so the displayed code matches the filter choice.
                            if (row.getString("supplierentry.invitationstatus").equals("ACCEPTED")) {
                                //接受邀请
                                row.set("supplierentry.invitationstatus", "INVIATIONACCEPTED");
                            } else if (row.getString("supplierentry.invitationstatus").equals("REJECTED")) {
                                //拒绝邀请
                                row.set("supplierentry.invitationstatus", "INVIATIONREJECTED");
                            }
                        }
                    }
                }

                // ListInvitation changes the same collection in place and returns it, so the grid
                // receives the relabelled rows with "enable" recomputed.
                return ListInvitation(rows);
            }
        });
    }

    /**
     * Rewrites the incoming filters before the base plugin runs. It replaces the "enable" and
     * invitation-status selections with real conditions, adds filters for published bills and for
     * the user's suppliers, can add a project-partner filter, and hides bills whose status is
     * NOT_SHOW.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 初始化数据库条件
        List<QFilter> filterList = e.getQFilters();
        Iterator<QFilter> filterIterator = filterList.iterator();
        List<QFilter> additionFilterList = new ArrayList<>();
        Date now = new Date();
        while (filterIterator.hasNext()) {
            QFilter qfilter = filterIterator.next();
            String property = qfilter.getProperty();
            Object value = qfilter.getValue();
            // 前端点击筛选之后，重新计算enable筛选，按照计算的来进行筛选
            if ("enable".equals(property)) {
                // "enable" is not stored in the form the panel offers, so the panel's filter is
                // removed here and rebuilt from the deadline and status columns.
                filterIterator.remove();

                String enable =qfilter.getValue().toString();
                // The base condition 1 != 1 matches no row, so after the OR below only the chosen
                // branch takes effect. If the value is not "0", "1" or "2", the base condition
                // stays alone and the list returns no rows.
                QFilter enableQfilter = new QFilter("1", "!=", 1);

                // Value "2" selects voided bills (status X). "1" selects bills whose project
                // invitation deadline is before now. "0" selects bills whose deadline is after
                // now. Values "1" and "0" also exclude voided bills.
                if ("2".equals(enable)) {
                    //已作废
                    enableQfilter.or(new QFilter("status", "=", "X"));
                } else if ("1".equals(enable)) {
                    //已截至
                    enableQfilter.or(new QFilter("bidproject.invitationdeadline", "<", now).and(new QFilter("status", "!=", "X")));
                } else if ("0".equals(enable)) {
                    //进行中
                    enableQfilter.or(new QFilter("bidproject.invitationdeadline", ">", now).and(new QFilter("status", "!=", "X")));
                }
                // New filters are collected in a separate list and added after the loop, because
                // adding them to filterList during the loop would break the iterator.
                additionFilterList.add(enableQfilter);
                continue;
            } else if ("supplierentry.invitationstatus".equals(property)) {
                // The panel's status filter is removed and replaced by one that accepts both
                // stored spellings of a status.
                filterIterator.remove();
                // 邀请状态国际化问题，调用引用字段的值去筛选
                if ("INVIATIONACCEPTED".equals(value)) {
                    additionFilterList.add(new QFilter("supplierentry.invitationstatus", "in", Arrays.asList("ACCEPTED", "INVIATIONACCEPTED")));
                } else if ("INVIATIONREJECTED".equals(value)) {
                    additionFilterList.add(new QFilter("supplierentry.invitationstatus", "in", Arrays.asList("REJECTED", "INVIATIONREJECTED")));
                } else {
                    // Any other value, such as UNCONFIRM or the Chinese-session ACCEPTED, is
                    // matched exactly.
                    additionFilterList.add(new QFilter("supplierentry.invitationstatus", "=", value));
                }
            }
        }
        // 只显示已发布的单据
        additionFilterList.add(new QFilter("releasestatus", "=", "P"));
        filterList.addAll(additionFilterList);

        DynamicObject[] suppliers = null;
        //判断是标准的地产，还是地产招标协同
        if("rebm".equals(getFromAppId())){
            suppliers = SupplierUtil.getRESMSupplierByUser();
        }else{
            suppliers = SupplierUtil.getSupplierByUser();
        }
        if (suppliers != null && suppliers.length != 0) {
            List<Object> supplierIds = new ArrayList<>(10);
            for (DynamicObject supplier : suppliers) {
                supplierIds.add(supplier.getPkValue());
            }
            // Keeps only invitation rows whose supplier entry belongs to one of the user's
            // suppliers. The list is created with room for 10 ids, but it grows as needed.
            filterList.add(new QFilter("supplierentry.supplier", "in", supplierIds));
            // Rows still in UNSEND status have not been sent to the supplier, so they are
            // excluded.
            filterList.add(new QFilter("supplierentry.invitationstatus", "!=", "UNSEND"));
            // Restricts rows to the invitation entity type that FormTypeConstants resolves for
            // this plugin class.
            filterList.add(new QFilter("entitytypeid", "=", FormTypeConstants.getFormConstant("invitation", this.getClass())));
        }else {
            if("rebm".equals(getFromAppId())){
                this.getView().showTipNotification(ResManager.loadKDString("您尚未加入地产供应商库，请联系采购方进行调整。",
                        "TenInvitationListPlugin_0", "scm-ten-formplugin", new Object[0]));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("您不是供应商，无法查看。",
                        "TenInvitationListPlugin_1", "scm-ten-formplugin", new Object[0]));
            }
            // With no supplier found, the user sees the notice above and gets a filter on supplier
            // id 0, so the list is empty.
            filterList.add(new QFilter("supplierentry.supplier", "=", 0L));
        }
        //这里根据供应商的成员信息，过滤出单据，成员以邀请确认人为准
        if (!"rebm".equals(getFromAppId())) {
            // The partner check runs only outside "rebm". The user id string from the request
            // context must parse as a long.
            String userId = RequestContext.get().getUserId();
            QFilter userIdFilter = new QFilter("user", "=", Long.parseLong(userId));
            DynamicObject partner = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
                    "bizpartner,org,user,isadmin", new QFilter[]{userIdFilter});
            // 非商务伙伴用户或商务伙伴管理员不做成员过滤
            boolean flag = false;
            // A user with no bos_bizpartneruser record, or one marked isadmin, sees every row of
            // their suppliers. Any other partner user sees only the rows described below.
            if (partner == null) {
                flag = true;
            } else {
                flag = partner.getBoolean("isadmin");
            }
            // For a non-admin partner user, a supplier entry is shown only if its projectpartner
            // is 0, null, or this user's id.
            if (!flag){
                QFilter isNotPartner = new QFilter("supplierentry.projectpartner", "=", 0L);
                isNotPartner.or(new QFilter("supplierentry.projectpartner","is null",null));
                QFilter partnerFilter = new QFilter("supplierentry.projectpartner", "=", Long.parseLong(userId));
                isNotPartner.or(partnerFilter);
                filterList.add(isNotPartner);
            }

        }

        // The list's bill form id is split on "_" and its first segment is passed with the full
        // id. For example, a form id "ten_invitation" passes "ten". BidAbortiveUtil returns the
        // name of the status field to test.
        String billFormId = ((IListView) this.getView()).getBillFormId();
        String billStatusName = BidAbortiveUtil.getBillStatusName(billFormId,billFormId.split("_")[0]);
        //排除主单状态为不展示（NOT_SHOW）的单据
        filterList.add(new QFilter(billStatusName, "!=", "NOT_SHOW"));
        BizLog.log(filterList.toString());
        // The base setFilter is called last, so it receives the filter list with every condition
        // added above.
        super.setFilter(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control key filtercontainerap must exist on the list form, or the cast and the
        // listener registration fail.
        FilterContainer filterContainer = (FilterContainer) getView().getControl("filtercontainerap");
        // 监听筛选面板的F7选择事件
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * Adjusts the common filter columns before the panel is shown. It inserts the
     * invitation-status column, trims purchase-type choices to this app's type, and, in the "ten"
     * app, trims purchase-org choices to the orgs the user has permission for.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 记录筛选面板初始化次数
        IPageCache pageCache = this.getPageCache();
        // 拿到页面的缓存
        String lengthStr = pageCache.get(LENGTH);
        if (lengthStr != null) {
            int length = 0;
            length = Integer.parseInt(lengthStr);
            length += 1;
            pageCache.put(LENGTH, Integer.toString(length));
        }
        this.buildIsEndFilterColumn();

        CommonFilterColumn invitationStatusFilterColumn = this.buildInvitationStatusFilterColumn();
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        //在index3位置添加一个状态筛选字段
        filterColumnList.add(3, invitationStatusFilterColumn);
        for (FilterColumn filterColumnItem : filterColumnList) {
            // Each common column, including the one just inserted, is treated as a
            // CommonFilterColumn.
            CommonFilterColumn commonFilterColumnItem = (CommonFilterColumn) filterColumnItem;
            if ("bidproject.purtype.name".equals(commonFilterColumnItem.getFieldName())) {
                List<ComboItem> comboItemList = commonFilterColumnItem.getComboItems();
                Iterator<ComboItem> comboItemIterator = comboItemList.iterator();
                while (comboItemIterator.hasNext()) {
                    ComboItem comboItem = comboItemIterator.next();
                    String purTypeId = comboItem.getValue();
                    // Each combo value is parsed as a bid_purtype id, so a value that is not
                    // numeric throws NumberFormatException. One query runs per combo item.
                    QFilter[] purTypeFilter = { new QFilter("id", "=", Long.parseLong(purTypeId)) };
                    DynamicObject purType = QueryServiceHelper.queryOne("bid_purtype",
                            "id,entitytypeid", purTypeFilter);
                    // An item whose purchase type is not found is kept. A found item is removed
                    // when its entitytypeid differs from this class's "purtype" form constant.
                    if (purType != null) {
                        //只保留当前应用对应的采购类型
                        String entityTypeId = (String) purType.get("entitytypeid");
                        if (!FormTypeConstants.getFormConstant("purtype", this.getClass()).equals(entityTypeId)) {
                            comboItemIterator.remove();
                        }
                    }
                }
                // 2.采购组织筛选过滤
            } else if ("bidproject.org.name".equals(commonFilterColumnItem.getFieldName())) {
                // Org trimming applies only when the list was opened under the "ten" service app.
                String appId = this.getView().getFormShowParameter().getServiceAppId();
                if (StringUtils.equals("ten", appId)) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumnItem;
                    List<ComboItem> comboItemList = commonFilterColumnItem.getComboItems();
                    if (null != comboItemList) {
                        long userId = Long.parseLong(RequestContext.get().getUserId());
                        // Gets every org the user holds for the ten_invitation_list form and the
                        // given permission item. Each org combo value is parsed as a long and
                        // compared against this list.
                        List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId,
                                "ten_invitation_list",
                                "47150e89000000ac");
                        Iterator<ComboItem> it = comboItemList.iterator();
                        while (it.hasNext()) {
                            String value = it.next().getValue();
                            if (!hasPermOrgs.contains(Long.parseLong(value))) {
                                it.remove();
                            }
                        }
                        // After trimming, the first remaining org becomes the default choice. If
                        // none remain, no default is set.
                        if (!comboItemList.isEmpty()) {
                            commonFilterColumn.setDefaultValue(comboItemList.get(0).getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取邀请函状态的筛选条件
     */
    private CommonFilterColumn buildIsEndFilterColumn() {
        // The column uses the field name "enable", the property that setFilter catches and
        // rebuilds from the deadline and status.
        CommonFilterColumn isEndColumn = new CommonFilterColumn();
        // 设置过滤栏唯一标识
        isEndColumn.setKey("isend");
        // 设置过滤栏位名称
        isEndColumn.setCaption(new LocaleString(ResManager.loadKDString("招标状态", "TenInvitationListPlugin_2",  "scm-ten-formplugin", new Object[0])));
        // 设置过滤栏实体属性
        isEndColumn.setFieldName("enable");
        // The two choices carry the values "noend" (in progress) and "end" (closed), with
        // localised captions.
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem noEndItem = new ComboItem();
        noEndItem.setId("noend");
        noEndItem.setCaption(new LocaleString(ResManager.loadKDString("进行中", "TenInvitationListPlugin_3","scm-ten-formplugin", new Object[0])));
        noEndItem.setValue("noend");
        comboItemList.add(noEndItem);
        ComboItem endItem = new ComboItem();
        endItem.setId("end");
        endItem.setCaption(new LocaleString(ResManager.loadKDString("已截止", "TenInvitationListPlugin_4","scm-ten-formplugin", new Object[0])));
        endItem.setValue("end");
        comboItemList.add(endItem);
        isEndColumn.setComboItems(comboItemList);
        isEndColumn.setType("enum");
        isEndColumn.setMustInput(false);

        return isEndColumn;
    }

    /**
     * 获取参与状态的筛选条件
     */
    private CommonFilterColumn buildInvitationStatusFilterColumn() {
        // The language is read once, so the accepted and rejected values below follow the same
        // rule that getData uses when relabelling rows.
        Lang lang = RequestContext.get().getLang();
        CommonFilterColumn invitationStatusColumn = new CommonFilterColumn();
        invitationStatusColumn.setCaption(new LocaleString(ResManager.loadKDString("报名情况", "TenInvitationListPlugin_5",  "scm-ten-formplugin", new Object[0])));
        invitationStatusColumn.setKey("invitationstatus");
        invitationStatusColumn.setFieldName("invitationstatus");
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem unConfirmItem = new ComboItem();
        unConfirmItem.setId("unconfirm");
        unConfirmItem.setCaption(new LocaleString(ResManager.loadKDString("待确认", "TenInvitationListPlugin_6",  "scm-ten-formplugin", new Object[0])));
        unConfirmItem.setValue("UNCONFIRM");
        comboItemList.add(unConfirmItem);
        ComboItem acceptedItem = new ComboItem();
        acceptedItem.setId("accepted");
        acceptedItem.setCaption(new LocaleString(ResManager.loadKDString("已接受", "TenInvitationListPlugin_7",  "scm-ten-formplugin", new Object[0])));
        // Chinese sessions filter on the stored codes ACCEPTED and REJECTED. Other languages use
        // the INVIATION-prefixed codes, which setFilter widens to cover both spellings.
        if(Lang.zh_CN.equals(lang)||Lang.zh_TW.equals(lang)){
            acceptedItem.setValue("ACCEPTED");
        }else {
            acceptedItem.setValue("INVIATIONACCEPTED");
        }
        comboItemList.add(acceptedItem);
        ComboItem rejectedItem = new ComboItem();
        rejectedItem.setId("rejected");
        rejectedItem.setCaption(new LocaleString(ResManager.loadKDString("已拒绝", "TenInvitationListPlugin_8",  "scm-ten-formplugin", new Object[0])));
        if(Lang.zh_CN.equals(lang)||Lang.zh_TW.equals(lang)){
            rejectedItem.setValue("REJECTED");
        }else {
            rejectedItem.setValue("INVIATIONREJECTED");
        }
        comboItemList.add(rejectedItem);
        invitationStatusColumn.setComboItems(comboItemList);
        invitationStatusColumn.setType("enum");
        invitationStatusColumn.setMustInput(false);

        return invitationStatusColumn;
    }

    /**
     * Handles "revoke", which returns the current supplier's response on one invitation to
     * UNCONFIRM. All other operations pass through after the base handler.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("revoke".equals(operateKey)) {
            //校验选中行
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // With nothing selected, the method returns without cancelling, and the later checks
            // and updates do not run.
            if (listSelectedData == null || listSelectedData.size() == 0) {
                return;
            }
            // Only one row may be revoked at a time. Selecting more cancels the operation with an
            // error.
            if (listSelectedData.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("撤销操作只允许单选。", "TenInvitationListPlugin_14", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //校验邀请函截止日期是否已过，已过则提示并return
            ListSelectedRow selectedRow = listSelectedData.get(0);
            Object invitationId = selectedRow.getPrimaryKeyValue();
            DynamicObject invitation = BusinessDataServiceHelper.loadSingle(invitationId, FormTypeConstants.getFormConstant("invitation", this.getClass()));
            // isEnd compares now with the project's invitation deadline. A revoke after the
            // deadline is cancelled with a tip showing that deadline.
            if (this.isEnd(invitation)) {
                Date deadlineDateString = (Date) invitation.get("bidproject.invitationdeadline");
                // Example: a deadline of 18:30 on the 5th of a month is shown as yyyy-MM-dd
                // 18:30:00, in the server's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String deadlineText = dateFormat.format(deadlineDateString.getTime());
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前邀请函已超过确认截止时间“%s”，不可撤回。", "TenInvitationListPlugin_15", "scm-ten-formplugin", new Object[0]),deadlineText));

                args.setCancel(true);
                return;
            }

            getView().getFormShowParameter().getServiceAppId();
            String invitationListStr = TenFormTypeConstants.getFormConstant("invitation_list", this.getClass());
            // The same primary key is loaded again as the "invitation_list" form so that its
            // supplier entries can be read with their invitationstatus.
            DynamicObject invitationListObject = BusinessDataServiceHelper.loadSingle(invitationId, invitationListStr);
            DynamicObject[] suppliers = null;
            if("rebm".equals(getFromAppId())){
                suppliers = SupplierUtil.getRESMSupplierByUser();
            }else{
                suppliers = SupplierUtil.getSupplierByUser();
            }
            DynamicObjectCollection supplierentry = invitationListObject.getDynamicObjectCollection("supplierentry");
            String invitationstatus = "";
            if (suppliers == null || suppliers.length == 0) {
                if("rebm".equals(getFromAppId())){
                    this.getView().showTipNotification(ResManager.loadKDString("您尚未加入地产供应商库，请联系采购方进行调整。",
                            "TenInvitationListPlugin_0", "scm-ten-formplugin", new Object[0]));
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("您不是供应商，无法查看。",
                            "TenInvitationListPlugin_1", "scm-ten-formplugin", new Object[0]));
                }
                return;
            }
            // Finds the user's supplier among the invitation's supplier entries. break leaves only
            // the inner loop, so if several of the user's suppliers appear, the status of the last
            // match in suppliers order is kept.
            for (DynamicObject currSupplier : suppliers) {
                for (DynamicObject suppEntry : supplierentry) {
                    long currSupplierId = currSupplier.getLong("id");
                    long suppEntryId = suppEntry.getDynamicObject("supplier").getLong("id");

                    if (currSupplierId == suppEntryId) {
                        invitationstatus = suppEntry.getString("invitationstatus");
                        break;
                    }
                }
            }
            List<String> list = new ArrayList<>();
            list.add("ACCEPTED");
            list.add("REJECTED");
            list.add("INVIATIONACCEPTED");
            list.add("INVIATIONREJECTED");
            // If no match is found, invitationstatus stays "", which fails this check. Only the
            // four accepted or rejected codes, in either spelling, may be revoked.
            if (!list.contains(invitationstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择“已接受邀请”和“已拒绝邀请”的数据。", "TenInvitationListPlugin_16", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //校验对应的供方入围单状态
            DynamicObject bidproject = invitation.getDynamicObject("bidproject");
            DynamicObject supplierinvitation=invitation.getDynamicObject("supplierinvitation");//关联的供方入围单
            // The bid project is assumed present on the invitation. Its id is used for the
            // shortlist lookup and for the updates that follow.
            String bidprojectId = bidproject.getPkValue().toString();
            QFilter projectQfilter = new QFilter("bidproject", "=", Long.valueOf(bidprojectId));
            // When the invitation links a shortlist bill, only that bill is checked. Its
            // billstatus must be A or D for the revoke to go on.
            if(supplierinvitation != null){
                supplierinvitation = BusinessDataServiceHelper.loadSingle(supplierinvitation.getLong("id") ,FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
                String billstatus = supplierinvitation.getString("billstatus");
                if (!"A".equals(billstatus)&&!"D".equals(billstatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("对应的供方入围单不是“暂存”或“未开始”，不允许在门户端撤销。","TenInvitationListPlugin_17", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);

                    return;
                }
            }else{
                // With no linked bill, the shortlist bills of the whole project are loaded. Zero
                // found lets the revoke continue, exactly one must be in status A or D, and two or
                // more cancel the operation.
                DynamicObject[]  invitationObjects = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()), "id,billstatus", projectQfilter.toArray());
                if(invitationObjects.length==1){
                    String billstatus = invitationObjects[0].getString("billstatus");
                    if (!"A".equals(billstatus)&&!"D".equals(billstatus)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("对应的供方入围单不是“暂存”或“未开始”，不允许在门户端撤销。","TenInvitationListPlugin_17", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                else if(invitationObjects.length>=2){
                    this.getView().showErrorNotification(ResManager.loadKDString("对应的供方入围单不是“暂存”或“未开始”，不允许在门户端撤销。","TenInvitationListPlugin_17", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            //更新邀请函
            this.updateInvitation(invitation, suppliers);
            //更新标段供应商
            HashMap<String, String> sectionSuppMap = updatebidSupplierInvitation(bidprojectId,invitationId);
            //更新项目
            this.updateBidproject(bidprojectId, sectionSuppMap);

            //删除我的招标数据
            Long aLong = Long.valueOf(invitationId.toString());
            // The three updates above run in order: the invitation, then the shortlist bills, then
            // the project. The project update depends on the section-to-supplier map returned by
            // the shortlist step.
            List<Long> supplierIds = Arrays.stream(suppliers).map(e -> e.getLong("id")).collect(Collectors.toList());
            // Deletes the "mytender" records that link this invitation to any of the user's
            // suppliers.
            DeleteServiceHelper.delete(TenFormTypeConstants.getFormConstant("mytender", this.getClass()),new QFilter[] {
                    new QFilter("invitation", "=", aLong)
                            .and(
                                    new QFilter("supplier", "in", supplierIds)
                            )
            });

            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。","TenInvitationListPlugin_13", "scm-ten-formplugin", new Object[0]));
        }
    }

    /**
     * Returns true only when now is strictly after the project's invitation deadline. A deadline
     * equal to now counts as not ended.
     */
    private boolean isEnd(DynamicObject invitation) {
        int compareTo = 0;
        Date deadlineDateString = (Date) invitation.get("bidproject.invitationdeadline");
        Date now = new Date();
        compareTo = now.compareTo(deadlineDateString);
        if (compareTo > 0) {
            // 当前时间晚于截止时间
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新标段供应商投标状态 为待确认
     * @param bidprojectId
     */
    public void updateBidproject(String bidprojectId,HashMap<String, String> sectionSuppMap) {
        // Loads the project by id. If no project is found, nothing is changed.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidprojectId, FormTypeConstants.getFormConstant("project", this.getClass()));
        if(bidProject == null) {
            return;
        }
        // 更新项目，更新参与状态
        sectionSuppMap.keySet();
        // For each roll section whose rollsectionname matches a key in sectionSuppMap, the
        // matching supplier entry is set back to UNCONFIRM.
        DynamicObjectCollection sectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
        for (DynamicObject sectionEntry : sectionEntryColl) {
            for (Map.Entry<String,String> sectionSupp : sectionSuppMap.entrySet()) {
                String sectionName = sectionSupp.getKey();
                if(sectionEntry.getString("rollsectionname").equals(sectionName)) {
                    DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : supplierEntryColl) {
                        String suppId = sectionSupp.getValue();
                        String entitytypeid = bidProject.getString("entitytypeid");
                        String suppCharact="";
                        // Projects whose entitytypeid contains "rebm" keep the supplier reference
                        // in "suppliername". All others keep it in "supplier".
                        if (entitytypeid!=null&&entitytypeid.contains("rebm")){
                            suppCharact="suppliername";
                        }else{
                            suppCharact="supplier";
                        }
                        String bidprojectSuppId = supplierEntry.getDynamicObject(suppCharact).getPkValue().toString();
                        // The ids are compared as strings. The map value is String.valueOf of a
                        // long id, so it must match the supplier's primary key written in the same
                        // form.
                        if(suppId!=null && bidprojectSuppId!=null && bidprojectSuppId.equals(suppId)) {
                            supplierEntry.set("invitationstatus", "UNCONFIRM");
                            // The whole project is saved each time a matching supplier entry
                            // changes.
                            SaveServiceHelper.update(bidProject);
                        }
                    }
                }
            }
        }

    }
    /**
     * Resets the user's suppliers on every shortlist bill of the project and returns a map from
     * section name to supplier id. updateBidproject uses that map to find the project sections to
     * change.
     */
    public HashMap<String,String> updatebidSupplierInvitation(String bidprojectId,Object invitationId) {
        // Shortlist bills in billstatus XX are excluded.
        QFilter[] bidProjectFilter = {
                new QFilter("bidproject", "=", Long.parseLong(bidprojectId))
                , new QFilter("billstatus", "!=", "XX")
        };
        DynamicObject[] bidSupplierInvitationObject = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass())
                , "entitytypeid,bidsection,supplierentry,supplierentry.invitationstatus,supplierentry.suppliercontact,bidsection.sectionname,supplierentry.supplier,supplierentry.invitation,supplierentry.isrecommend,supplierentry.inviteattachfile", bidProjectFilter);
        // Keyed by section name, so each section keeps only one supplier id. If two of the user's
        // suppliers sit in the same section, the one met later wins.
        HashMap<String, String> suppMap = new HashMap<String,String>();
        DynamicObject[] currSuppliers = null;
        if("rebm".equals(getFromAppId())){
            currSuppliers = SupplierUtil.getRESMSupplierByUser();
        }else{
            currSuppliers = SupplierUtil.getSupplierByUser();
        }
        ArrayList<Long> currSuppIds = new ArrayList<Long>();
        // If the supplier lookup returns null, the id list stays empty, no entries match, and the
        // bills are saved unchanged.
        if (currSuppliers != null) {
            for (DynamicObject currSupplier : currSuppliers) {
                currSuppIds.add(currSupplier.getLong("id"));
            }
        }
        if(bidSupplierInvitationObject != null && bidSupplierInvitationObject.length>0) {
            for (DynamicObject supplierInvitation : bidSupplierInvitationObject) {
                DynamicObjectCollection bidsections = supplierInvitation.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidsection : bidsections) {
                    DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplier : supplierentry) {
                        long suppId = supplier.getDynamicObject("supplier").getLong("id");
                        // Each matching supplier entry is set back to UNCONFIRM, loses its
                        // recommended flag, and has its receipt attachments cleared. This leaves
                        // it in the state of a supplier that has not yet answered.
                        if(currSuppIds.contains(suppId)) {
                            // 设置供应商的邀请状态为待确认
                            supplier.set("invitationstatus", "UNCONFIRM");
                            // 取消推荐供应商
                            supplier.set("isrecommend", Boolean.FALSE);
                            // 清空供应商报名回执附件
                            DynamicObjectCollection attachFiles = supplier.getDynamicObjectCollection("inviteattachfile");
                            attachFiles.clear();
                            suppMap.put(bidsection.getString("sectionname"),String.valueOf(suppId));
                        }
                    }
                }
            }
        }
        // All loaded bills are saved, including ones with no matching supplier.
        SaveServiceHelper.save(bidSupplierInvitationObject);
        return suppMap;
    }

    /**
     * 将当前供应商在邀请函中的邀请状态重置为待确认
     */
    public void updateInvitation(DynamicObject invitation,DynamicObject[] suppliers) {
        // Sets each supplier entry belonging to one of the user's suppliers back to UNCONFIRM,
        // saving each matching row as it is found.
        DynamicObjectCollection supplierentry = invitation.getDynamicObjectCollection("supplierentry");
        if(supplierentry != null) {
            for (DynamicObject supplierRow : supplierentry) {
                DynamicObject invitationSupplier = supplierRow.getDynamicObject("supplier");
                for (DynamicObject supplier : suppliers) {
                    // Ids are compared as primitive longs, so equal ids match even across
                    // different object instances.
                    if(invitationSupplier.getLong("id") == supplier.getLong("id")) {
                        supplierRow.set("invitationstatus", "UNCONFIRM");
                        SaveServiceHelper.update(supplierRow);
                    }
                }
            }
            // Refreshes the list after the update, but only when the invitation has a supplier
            // entry collection.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * A click on the "name" column opens the invitation detail instead of the default link action.
     * The detail form receives the entry and bill ids through custom parameters.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        //点击名称打开邀请函详情
        if (StringUtils.equals("name", fieldName)) {
            // Cancelling stops the list's default hyperlink handling, so only the form built below
            // opens.
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(TenFormTypeConstants.getFormConstant("invitation_detail", this.getClass()));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // 传递页面关闭参数
            CloseCallBack closeCallBack = new CloseCallBack(this, "ten_invitation_list");
            // The callback key ten_invitation_list sends the detail form's close event to
            // closedCallBack, which refreshes the list.
            showParameter.setCloseCallBack(closeCallBack);
            // Uses the row that was clicked. The entry id identifies the supplier entry within the
            // invitation.
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object invitationEntryId = sr.getEntryPrimaryKeyValue();
            showParameter.setCustomParam("invitationEntryId", invitationEntryId);
            showParameter.setCustomParam("invitationId", sr.getPrimaryKeyValue());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Reloads billlistap whenever any child form opened with a callback closes, so status
        // changes made in the detail form show up.
        BillList billList = (BillList) getView().getControl("billlistap");
        // 刷新
        billList.refresh();
    }

    /**
     * Sets each row's "enable" to 2 (voided), 1 (closed) or 0 (in progress). Rows whose invitation
     * cannot be found are left unchanged.
     */
    private DynamicObjectCollection ListInvitation(DynamicObjectCollection rows) {
        Iterator<DynamicObject> invitationIterator = rows.iterator();
        Date now = new Date();
        // 根据截止时间重新计算每行的招标状态：2已作废，1已截止，0进行中
        while (invitationIterator.hasNext()) {
            DynamicObject invitationItem = invitationIterator.next();
            // Each row is re-queried by its supplier entry id, so one query runs per displayed
            // row.
            Long supplierEntryId = (Long) invitationItem.get("supplierentry.id");
            QFilter[] supplierFilter = { new QFilter("supplierentry.id", "=", supplierEntryId) };
            DynamicObject invitation = QueryServiceHelper.queryOne("bid_invitation",
                    "enable,supplierentry.supplier,supplierentry.invitationstatus,bidproject.invitationdeadline,deadlinedate", supplierFilter);
            if (invitation != null) {
                // 优先取项目的邀请截止时间，为空时取邀请函的截止日期
                Date invitationDeadline = (Date) invitation.get("bidproject.invitationdeadline");
                // Uses the project's invitation deadline and falls back to the invitation's own
                // deadlinedate when the project has none.
                if(invitationDeadline == null){
                    invitationDeadline = (Date) invitation.get("deadlinedate");
                }
                Object enable = invitation.get("enable");
                // A stored enable of "2" (voided) is kept whatever the deadline. Any other value
                // is recomputed from the deadline.
                if (!"2".equals(enable)) {
                    // Example: with a deadline of 10:00 and now 10:05, compareTo is positive, so
                    // the row shows 1 (closed). At exactly 10:00 it shows 0.
                    int compareTo = now.compareTo(invitationDeadline);
                    if (compareTo > 0) {
                        invitationItem.set("enable", 1);
                    } else {
                        invitationItem.set("enable", 0);
                    }
                } else {
                    invitationItem.set("enable", 2);
                }
            }
        }
        return rows;
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * Maps the third package segment of the runtime class to an app id. Because getClass() is
     * used, a subclass in another package gets its own answer.
     */
    private String getFromAppId() {
        String packageName = this.getClass().getPackage().getName();

        // 按 "." 拆分包名
        String[] pls = packageName.split("\\.");
        // For this class's package, kd.scm.ten.formplugin.list, the segments are kd, scm, ten,
        // ..., so pls[2] is "ten". A package with fewer than three segments would throw
        // ArrayIndexOutOfBoundsException.
        String appid = pls[2];
        // Segment "ten" maps to "bid" and segment "resp" maps to "rebm". Callers compare the
        // result only against "rebm", so "ten" takes the plain supplier lookup.
        if (StringUtils.equals("ten", appid)) {// 标准服务台
            return "bid";
        } else if(StringUtils.equals("resp", appid)) {// 地产协同
            return "rebm";
        }

        // Any other segment returns "", which callers treat the same way as "bid".
        return "";
    }

}
