// Stand-in for the host platform: a form's data; entry fields and nested entries as the form's layout names them.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.metadata.form.FormMetadata;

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

    /** Sets the value; outside beginInit/endInit a change reaches the plug-ins' propertyChanged. */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        Object oldValue = owner.get(key);
        owner.set(key, value);
        dataChanged = true;
        if (initDepth == 0 && !Objects.equals(oldValue, value)) {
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
        rows.addNew();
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

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
