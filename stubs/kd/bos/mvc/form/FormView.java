// Stand-in for the host platform: a shown form: opens from its layout, runs its plug-ins, dispatches the user's actions, records what it showed.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Open a form with {@link #open}; act as the user through the controls (Button.click, Tab.select,
 * EntryGrid.rowClick/cellClick), {@link #itemClick}, {@link #invokeOperation}, the model's setValue,
 * {@link #confirm} and {@link #close}; read what the view showed through the getters of the record.
 */
public class FormView implements IFormView {

    private static final Map<String, FormView> OPEN_VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, String> BILL_STATUS = new LinkedHashMap<>();
    /** The prompt the host shows when a form with changed data is closed. */
    public static final String DATA_CHANGED_PROMPT = "内容已修改，是否保存？";

    static {
        BILL_STATUS.put("submit", "B");
        BILL_STATUS.put("unsubmit", "A");
        BILL_STATUS.put("audit", "C");
    }

    protected final FormMetadata layout;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormShowParameter parameter;
    private final FormView parent;
    private final AbstractFormDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private OperationStatus status;
    private Object returnData;
    private boolean closed;
    private MessageBoxOptions confirmOptions;
    private ConfirmCallBackListener confirmListener;

    private final Map<String, List<String>> notifications = new LinkedHashMap<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Object> shownValues = new LinkedHashMap<>();

    protected FormView(FormShowParameter parameter, String layoutName, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.layout = FormMetadata.load(layoutName);
        this.status = parameter.getStatus();
        this.model = new AbstractFormDataModel(layout) {
            @Override
            protected void propertyChanged(PropertyChangedArgs args) {
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.propertyChanged(args);
                }
            }
        };
        for (String className : layout.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " of " + layoutName, e);
            }
        }
        OPEN_VIEWS.put(parameter.getPageId(), this);
    }

    /** Opens a form (a ListShowParameter: the list of its bill form) and runs its plug-ins' opening events. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = parameter instanceof ListShowParameter
                ? new ListView((ListShowParameter) parameter, parent) : new FormView(parameter, parameter.getFormId(), parent);
        view.load();
        return view;
    }

    protected void load() {
        startPlugins();
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(getEntityId()));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.getEntityType(typeArgs);
        }
        model.setDataEntityType(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType());
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
        }
        for (Map<String, Object> item : metas.getItems()) {
            updateControlMetadata((String) item.get("id"), item);
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject dataEntity = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, model.getDataEntityType());
        if (dataEntity != null) {
            model.setDataEntity(dataEntity);
        } else {
            BizDataEventArgs dataArgs = new BizDataEventArgs();
            for (AbstractFormPlugin plugin : plugins) {
                plugin.createNewData(dataArgs);
            }
            model.setDataEntity(dataArgs.getDataEntity() != null ? dataArgs.getDataEntity() : new DynamicObject(model.getDataEntityType()));
            // a new bill has pk 0 until it is stored
            model.getDataEntity().getValues().putIfAbsent("id", 0L);
            layout.getDefaults(null).forEach(model.getDataEntity().getValues()::putIfAbsent);
            for (Map.Entry<String, Integer> rows : layout.getNewEntryRows().entrySet()) {
                for (int row = 0; row < rows.getValue(); row++) {
                    model.createNewEntryRow(rows.getKey());
                }
            }
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(new EventObject(this));
            }
        }
        bindData();
        initFilterContainers();
    }

    /** The layout's filter containers are set up when the form binds: their init listeners hear the common columns; each shows them and their choices. */
    private void initFilterContainers() {
        for (String key : layout.getControlKeys("filtercontainer")) {
            List<FilterColumn> common = filterColumns("common");
            ((FilterContainer) getControl(key)).init(common);
            Map<String, List<String>> shown = new LinkedHashMap<>();
            shown.put("common", fieldNames(common));
            shown.put("choices", choices(common));
            showValue(key, shown);
        }
    }

    /** The layout's filter panel columns of a kind ("common" or "scheme"). */
    protected List<FilterColumn> filterColumns(String kind) {
        List<FilterColumn> columns = new ArrayList<>();
        for (String fieldName : layout.getFilterColumns(kind)) {
            FilterColumn column = "common".equals(kind) ? commonFilterColumn(fieldName) : new FilterColumn();
            column.setFieldName(fieldName);
            columns.add(column);
        }
        return columns;
    }

    /** A common column; a field of the layout's "filterCombos" offers the records of its entity (value: pk, caption: name). */
    private CommonFilterColumn commonFilterColumn(String fieldName) {
        CommonFilterColumn column = new CommonFilterColumn();
        String entity = layout.getFilterComboEntity(fieldName);
        if (entity != null) {
            for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id,name", new QFilter[0])) {
                column.getComboItems().add(new ComboItem(record.getLocaleString("name"), String.valueOf(record.getPkValue())));
            }
        }
        return column;
    }

    /** The choices of the common columns that offer some: "field=[values]", with " default X" when one is set. */
    protected static List<String> choices(List<FilterColumn> columns) {
        List<String> choices = new ArrayList<>();
        for (FilterColumn column : columns) {
            if (column instanceof CommonFilterColumn && !((CommonFilterColumn) column).getComboItems().isEmpty()) {
                CommonFilterColumn common = (CommonFilterColumn) column;
                List<String> values = new ArrayList<>();
                for (ComboItem item : common.getComboItems()) {
                    values.add(item.getValue());
                }
                choices.add(column.getFieldName() + "=" + values + (common.getDefaultValue() == null ? "" : " default " + common.getDefaultValue()));
            }
        }
        return choices;
    }

    protected static List<String> fieldNames(List<FilterColumn> columns) {
        List<String> names = new ArrayList<>();
        for (FilterColumn column : columns) {
            names.add(column.getFieldName());
        }
        return names;
    }

    /** Each plug-in initializes, then each registers its listeners. */
    protected void startPlugins() {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
    }

    protected void bindData() {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(event);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(event);
        }
    }

    /** Reloads the data entity from the store and binds it again. */
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject dataEntity = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, model.getDataEntityType());
        if (dataEntity != null) {
            model.setDataEntity(dataEntity);
        }
        bindData();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return layout.getEntityId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> type) {
        // This stub serves only the page cache, and other service types give null; the platform
        // also serves client-side services here.
        return type.isInstance(pageCache) ? type.cast(pageCache) : null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** An open view by its page id, or null. */
    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : OPEN_VIEWS.get(pageId);
    }

    /**
     * The control of a key: indexed, else typed by the layout, else from a plug-in's onGetControl, else a plain field
     * control for a key the layout names or a property of the data entity; else null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(layout.getControlType(key));
            if (control == null) {
                OnGetControlArgs args = new OnGetControlArgs(key);
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.onGetControl(args);
                }
                control = args.getControl() != null ? args.getControl() : isField(key) ? new FieldEdit() : null;
            }
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private boolean isField(String key) {
        DynamicObject dataEntity = model.getDataEntity();
        return layout.names(key) || dataEntity != null && dataEntity.containsProperty(key)
                || model.getDataEntityType() != null && model.getDataEntityType().getProperties().containsKey(key);
    }

    private static Control newControl(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "tab": return new Tab();
            case "entrygrid": return new EntryGrid();
            case "cardentry": return new CardEntry();
            case "container": return new Container();
            case "html": return new Html();
            case "label": return new Label();
            case "button": return new Button();
            case "attachmentpanel": return new AttachmentPanel();
            case "countdown": return new CountDown();
            case "progressbar": return new ProgressBar();
            case "filtercontainer": return new FilterContainer();
            case "billlist": return new BillList();
            case "combo": return new ComboEdit();
            case "text": return new TextEdit();
            case "decimal": return new DecimalEdit();
            case "field": return new FieldEdit();
            default: throw new IllegalArgumentException("control type not known: " + type);
        }
    }

    /** Makes these controls (and the items of containers among them) found by their keys. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            control.setView(this);
            controls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    /** The user clicks a toolbar item: the plug-ins' itemClick hears it. */
    public void itemClick(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(getControl(itemKey));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.itemClick(event);
        }
    }

    /** The client asks a progress bar for its progress: the plug-ins that report progress answer; the bar shows it. */
    public void progress(String barKey) {
        kd.bos.form.control.events.ProgressEvent event = new kd.bos.form.control.events.ProgressEvent(getControl(barKey));
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof kd.bos.form.control.events.ProgresssListener) {
                ((kd.bos.form.control.events.ProgresssListener) plugin).onProgress(event);
            }
        }
        showValue(barKey, event.getProgress() + "% " + event.getText());
    }

    /**
     * beforeDoOperation (a plug-in may cancel), the operation on the data, then afterDoOperation with its result;
     * a business exception from any of them is shown as an error and ends the operation, unsuccessful.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getListSelectedData());
        OperationResult result = new OperationResult();
        try {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeDoOperation(before);
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            if (mustInputFilled(operateKey, result)) {
                doOperation(operateKey);
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterDoOperation(after);
            }
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /** The operations the layout names (mustInputOperations) fail on a field set must-input left empty (null, blank or zero). */
    private boolean mustInputFilled(String operateKey, OperationResult result) {
        ValidateResult errors = new ValidateResult();
        for (Control control : layout.getMustInputOperations().contains(operateKey) ? controls.values() : new ArrayList<Control>()) {
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                String entry = layout.getEntryOf(control.getKey());
                for (DynamicObject owner : entry == null ? Collections.singletonList(model.getDataEntity()) : model.getEntryEntity(entry)) {
                    Object value = owner.get(control.getKey());
                    if (value == null || value.toString().trim().isEmpty() || value instanceof Number && new BigDecimal(value.toString()).signum() == 0) {
                        errors.getAllErrorInfo().add(new OperateErrorInfo(control.getKey() + " must be filled in"));
                        break;
                    }
                }
            }
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.getValidateResult().getValidateErrors().add(errors);
        }
        return result.isSuccess();
    }

    /** The form's own new bill, once stored, is edited from now on; files uploaded into its panels are kept with it. */
    private void stored(DynamicObject bill) {
        if (bill != model.getDataEntity()) {
            return;
        }
        model.setDataChanged(false);
        if (status == OperationStatus.ADDNEW) {
            status = OperationStatus.EDIT;
            parameter.setStatus(OperationStatus.EDIT);
            if (parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(bill.getPkValue());
            }
        }
        for (Control control : controls.values()) {
            if (control instanceof AttachmentPanel) {
                ((AttachmentPanel) control).keepUploads(bill.getPkValue());
            }
        }
    }

    /** The open form shown inside this form's container (a tab page) of that key, or null. */
    public FormView getPage(String containerKey) {
        for (FormView view : OPEN_VIEWS.values()) {
            if (view.parent == this && containerKey.equals(view.parameter.getOpenStyle().getTargetKey())) {
                return view;
            }
        }
        return null;
    }

    protected ListSelectedRowCollection getListSelectedData() {
        return new ListSelectedRowCollection();
    }

    /** The bills an operation works on: the form's data entity. */
    protected List<DynamicObject> getOperationTargets() {
        return Collections.singletonList(model.getDataEntity());
    }

    /**
     * save stores; submit, unsubmit and audit set billstatus B, A, C (or the layout's "billStatus") and store; delete,
     * refresh, close. Before that, the operation's own step the layout names ("operations") runs on the bills, for any key.
     */
    protected void doOperation(String operateKey) {
        List<DynamicObject> bills = getOperationTargets();
        String className = layout.getOperationPlugin(operateKey);
        if (className != null) {
            try {
                ((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance())
                        .beforeExecuteOperationTransaction(new BeforeOperationArgs(bills.toArray(new DynamicObject[0])));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation step " + className, e);
            }
        }
        switch (operateKey) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
                String billStatus = layout.getBillStatus(operateKey);
                billStatus = billStatus != null ? billStatus : BILL_STATUS.get(operateKey);
                for (DynamicObject bill : bills) {
                    if (billStatus != null) {
                        bill.set("billstatus", billStatus);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                    stored(bill);
                }
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject bill : bills) {
                    pks.add(bill.getPkValue());
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
                DeleteServiceHelper.delete(type, pks.toArray());
                break;
            case "refresh":
                refresh();
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The platform has the client open the form; this stub records the parameter and opens the
        // form in-process as a child of this view.
        shownForms.add(parameter);
        open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** beforeClosed, then the parent's closedCallBack with the returned data when the form was shown with a CloseCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        // changed data still checked: the host asks whether to save; here the form closes as if not
        if (event.isCheckDataChange() && model.isDataChanged()) {
            confirms.add(DATA_CHANGED_PROMPT);
        }
        closed = true;
        OPEN_VIEWS.remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // This stub only records the box, and the answer comes through confirm(); the platform
        // shows the box to the user.
        confirms.add(message);
        confirmOptions = options;
        confirmListener = listener;
    }

    /** The user answers the open confirm box; the confirming button (Yes or OK) comes back as Yes. */
    public void confirm(boolean yes) {
        ConfirmCallBackListener listener = confirmListener;
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        confirmListener = null;
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : confirmOptions == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    /**
     * Notifications are only recorded in this stub; the platform shows them to the user on the
     * client.
     */
    private void notify(String kind, String message) {
        notifications.computeIfAbsent(kind, k -> new ArrayList<>()).add(message);
    }

    @Override
    public void download(String url) {
        // Only recorded in this stub; the platform makes the client download the url.
        downloads.add(url);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        showValue(key, metadata);
    }

    /** The page shows the model as it is; nothing to redraw here. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    /**
     * An empty body in this stub; the platform sends the given view's pending client actions to
     * the browser here.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** A control records what it now shows (text, content, selection, metadata). */
    public void showValue(String key, Object value) {
        shownValues.put(key, value);
    }

    /** Notifications of a kind: "success", "tip" or "error". */
    public List<String> getNotifications(String kind) {
        return notifications.getOrDefault(kind, Collections.emptyList());
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** Keys set visible (true) or hidden (false), the last setting of each. */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /** Keys set enabled (true) or disabled (false), the last setting of each. */
    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    /** What controls show, by key. */
    public Map<String, Object> getShownValues() {
        return shownValues;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public boolean isClosed() {
        return closed;
    }

    /** What the form handed back to the page that opened it (returnDataToParent), or null. */
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(' ').append(parameter)
                .append(closed ? " (closed)" : "").append("\n  status: ").append(status);
        if (model.getDataEntity() != null) {
            text.append("\n  data: ").append(model.getDataEntity());
        }
        line(text, "notifications", notifications);
        line(text, "confirms", confirms);
        line(text, "forms shown", shownForms);
        line(text, "downloads", downloads);
        line(text, "visible", visible);
        line(text, "enabled", enabled);
        line(text, "shown", shownValues);
        line(text, "page cache", pageCache);
        return text.toString();
    }

    protected static void line(StringBuilder text, String name, Object record) {
        if (!record.toString().matches("\\[]|\\{}")) {
            text.append("\n  ").append(name).append(": ").append(record);
        }
    }

    private static class PageCache implements IPageCache {

        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
