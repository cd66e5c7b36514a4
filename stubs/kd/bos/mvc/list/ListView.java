// Stand-in for the host platform: a shown list of a bill form: its rows, filtered by its plug-ins, and the user's selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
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

    private final ListShowParameter listParameter;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int[] selected = new int[0];

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parameter.getBillFormId() + ".list", parent);
        this.listParameter = parameter;
        BillList billList = new BillList();
        billList.setKey("billlistap");
        createControlIndex(Collections.<Control>singletonList(billList));
    }

    @Override
    protected void load() {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        bindData();
        refresh();
    }

    /** setFilter, beforeCreateListDataProvider, then the rows; the selection is cleared. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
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

    /** The main org (as the entity type names it) of each selected bill. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        String mainOrg = EntityMetadataCache.getDataEntityType(getEntityId()).getMainOrg();
        for (ListSelectedRow row : getSelectedRows()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), getEntityId());
            if (bill != null && mainOrg != null) {
                orgIds.add(bill.getLong(mainOrg));
            }
        }
        return orgIds;
    }

    @Override
    protected ListSelectedRowCollection getListSelectedData() {
        return getSelectedRows();
    }

    /** A list's operations work on its selected bills; the rows are read again after. */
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
        if (!isClosed() && !"refresh".equals(operateKey)) {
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
