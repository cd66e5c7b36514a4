// Stand-in for the host platform: a form's data; entry fields and nested entries as the form's layout names them.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    private final FormMetadata layout;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private MainEntityType dataEntityType;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private int initDepth;

    protected AbstractFormDataModel(FormMetadata layout) {
        this.layout = layout;
    }

    /** The view hands the plug-ins a changed value. */
    protected abstract void propertyChanged(PropertyChangedArgs args);

    public void setDataEntityType(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        dataEntity.setDataEntityType(dataEntityType);
        for (IDataEntityProperty property : dataEntityType == null ? new ArrayList<IDataEntityProperty>() : dataEntityType.getProperties().values()) {
            Object value = property instanceof FieldProp ? ((FieldProp) property).getDefaultValue() : null;
            if (value != null && !dataEntity.containsProperty(property.getName())) {
                dataEntity.set(property.getName(), value);
            }
        }
        // the rows of an entry with "defaults" are of a type whose properties start with them, however added
        for (String entry : layout.getEntries()) {
            if (layout.getParentEntry(entry) == null && !layout.getDefaults(entry).isEmpty()) {
                DynamicObjectType rowType = dataEntity.getDynamicObjectCollection(entry).getDynamicObjectType();
                layout.getDefaults(entry).forEach((name, value) -> {
                    FieldProp property = new FieldProp() {
                        @Override
                        public Object getDefaultValue() {
                            return value;
                        }
                    };
                    property.setName(name);
                    rowType.registerSimpleProperty(property);
                });
            }
        }
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    /** The rows of an entry; of a nested entry, those under its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = layout.getParentEntry(entryKey);
        DynamicObject owner = dataEntity;
        if (parent != null) {
            DynamicObjectCollection parentRows = getEntryEntity(parent);
            int row = getEntryCurrentRowIndex(parent);
            owner = row < parentRows.size() ? parentRows.get(row) : null;
        }
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    /** An entry field gives the value of the entry's current row. */
    @Override
    public Object getValue(String key) {
        String entry = layout.getEntryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = layout.getEntryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    /**
     * Sets the value (a pk given for a base data field: the record loaded; a text for a check box: true or false); outside beginInit/endInit
     * a change first sets the layout's formulas over it (when both their fields have values), then
     * reaches the plug-ins' propertyChanged.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        Object oldValue = owner.get(key);
        String basedata = layout.getBasedataEntity(key);
        if (basedata != null && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, basedata);
        }
        if (value instanceof String && dataEntityType.getProperties().get(key) instanceof BooleanProp) {
            value = Boolean.valueOf((String) value);
        }
        owner.set(key, value);
        dataChanged = true;
        if (initDepth == 0 && !Objects.equals(oldValue, value)) {
            for (Map.Entry<String, Object> formula : layout.getFormulas().entrySet()) {
                String[] terms = formula.getValue().toString().split(" ");
                BigDecimal a = owner.getBigDecimal(terms[0]);
                BigDecimal b = owner.getBigDecimal(terms[2]);
                if ((key.equals(terms[0]) || key.equals(terms[2])) && a != null && b != null) {
                    setValue(formula.getKey(), "+".equals(terms[1]) ? a.add(b) : "-".equals(terms[1]) ? a.subtract(b) : a.multiply(b), row);
                }
            }
            IDataEntityProperty registered = dataEntityType.getProperties().get(key);
            IDataEntityProperty property = registered != null ? registered : () -> key;
            propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, oldValue, value)}));
        }
    }

    private DynamicObject owner(String key, int row) {
        String entry = layout.getEntryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        layout.getDefaults(entryKey).forEach(rows.addNew()::set);
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** Whether a value was set since the data was loaded or marked unchanged. */
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
