// Stand-in for the host platform: a shown list of a bill form: its rows, filtered by its plug-ins, and the user's selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Layout: forms/<billFormId>.list.json. Act as the user with {@link #selectRows} and {@link #hyperLinkClick}. */
public class ListView extends FormView implements IListView {

    private static final List<String> DATA_OPERATIONS = Arrays.asList("save", "submit", "unsubmit", "audit", "delete");

    private final ListShowParameter listParameter;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int[] selected = new int[0];
    private final Map<String, Object> chosenFilters = new LinkedHashMap<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parameter.getBillFormId() + ".list", parent);
        this.listParameter = parameter;
        BillList billList = new BillList();
        billList.setKey("billlistap");
        FilterContainer filterContainer = new FilterContainer();
        filterContainer.setKey("filtercontainerap");
        createControlIndex(Arrays.<Control>asList(billList, filterContainer));
    }

    @Override
    protected void load() {
        startPlugins();
        bindData();
        initFilterContainer();
        refresh();
    }

    /** The filter panel is set up with the layout's common and scheme columns; when it has some, it shows what the plug-ins leave. */
    private void initFilterContainer() {
        List<FilterColumn> common = filterColumns("common");
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, common));
        args.getSchemeFilterColumns().addAll(filterColumns("scheme"));
        boolean declared = !common.isEmpty() || !args.getSchemeFilterColumns().isEmpty();
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(args);
        }
        if (declared) {
            Map<String, List<String>> shown = new LinkedHashMap<>();
            shown.put("common", fieldNames(common));
            shown.put("scheme", fieldNames(args.getSchemeFilterColumns()));
            if (!choices(common).isEmpty()) {
                shown.put("choices", choices(common));
            }
            showValue("filtercontainerap", shown);
        }
    }

    /** The user chooses a value in a common filter of the panel: it reaches setFilter as "field = value" (an entry's field by its path); the rows are read again. */
    public void chooseFilter(String fieldName, Object value) {
        String entry = fieldName.contains(".") ? null : layout.getEntryOf(fieldName);
        chosenFilters.put(entry == null ? fieldName : entry + "." + fieldName, value);
        refresh();
    }

    /** The user opens the selection list of a filter field: the pks of the layout's F7 entity rows the plug-ins' filters let through. */
    public List<Object> filterF7Select(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(getControl("filtercontainerap"), fieldName);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerBeforeF7Select(event);
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(layout.getF7Entity(fieldName), "id",
                event.getCustomQFilters().toArray(new QFilter[0]))) {
            pks.add(row.getPkValue());
        }
        showValue(fieldName, pks);
        return pks;
    }

    /** setFilter, beforeCreateListDataProvider, then the rows; the selection is cleared. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        chosenFilters.forEach((property, value) -> filters.add(new QFilter(property, "=", value)));
        SetFilterEvent filterEvent = new SetFilterEvent(filters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(filterEvent);
        }
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setQuery(getEntityId(), layout.getColumns(), filters.toArray(new QFilter[0]));
        rows = provider.getData(0, Integer.MAX_VALUE);
        selected = new int[0];
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) plugin);
            }
        }
        return listPlugins;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The user selects rows (by index); the last one is the current row. */
    public void selectRows(int... indexes) {
        selected = indexes.clone();
    }

    /** The user clicks the link of a field in the current row. */
    public void hyperLinkClick(String fieldName) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        // unless a plug-in cancels, the link opens the current row's bill in a new main tab
        ListSelectedRow row = getCurrentSelectedRowInfo();
        if (!args.isCancel() && row != null) {
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(row.getPrimaryKeyValue());
            bill.setStatus(kd.bos.bill.OperationStatus.EDIT);
            bill.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
            showForm(bill);
        }
    }

    @Override
    public String getBillFormId() {
        return listParameter.getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        for (int index : selected) {
            selectedRows.add(selectedRow(rows.get(index)));
        }
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.length == 0 ? null : selectedRow(rows.get(selected[selected.length - 1]));
    }

    private ListSelectedRow selectedRow(DynamicObject row) {
        String entry = layout.getEntryEntity();
        return new ListSelectedRow(row.get("id"), entry == null ? null : row.get(entry + ".id"));
    }

    /** The orgs chosen in the list's main-org filter: the current org, when one is set. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        if (RequestContext.get().getOrgId() != 0L) {
            orgIds.add(RequestContext.get().getOrgId());
        }
        return orgIds;
    }

    @Override
    protected ListSelectedRowCollection getListSelectedData() {
        return getSelectedRows();
    }

    /** A list's operations work on its selected bills; the rows are read again after those that change them. */
    @Override
    protected List<DynamicObject> getOperationTargets() {
        List<DynamicObject> bills = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            bills.add(BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), getEntityId()));
        }
        return bills;
    }

    @Override
    protected void doOperation(String operateKey) {
        super.doOperation(operateKey);
        if (!isClosed() && DATA_OPERATIONS.contains(operateKey)) {
            refresh();
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(super.toString());
        for (DynamicObject row : rows) {
            text.append("\n  row: ").append(row);
        }
        line(text, "selected", getSelectedRows().isEmpty() ? "[]" : Arrays.toString(selected));
        return text.toString();
    }
}
