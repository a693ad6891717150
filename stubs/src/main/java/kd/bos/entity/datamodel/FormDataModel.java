// Stand-in for the host platform's kd.bos.entity.datamodel.FormDataModel: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.*;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.form.FormView;

/**
 * The model of a form: one object of the form's entity. Setting a reference field to an id makes it load that
 * object; a multi-reference field takes ids, objects or a collection and holds rows whose "fbasedataid" is the
 * object. Each change raises propertyChanged in the form's plug-ins, except between beginInit and endInit. An
 * entry field without a row reads and writes the entry's current row.
 */
public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private int initLevel;
    private final Map<String,Integer> currentRows = new HashMap<>();

    public FormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    /** A new object with the fields' default values. */
    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
    }

    /** The entity a reference or multi-reference field refers to, else null. */
    public String getRefEntity(String key) {
        IDataEntityProperty prop = type.findProperty(key);
        if (prop instanceof MulBasedataProp) {
            prop = ((DynamicObjectType) ((MulBasedataProp) prop).getItemType()).getProperty("fbasedataid");
        }
        return prop instanceof BasedataProp ? ((BasedataProp) prop).refEntity : null;
    }

    /** The object holding a field: the header, or the row (the current one when row < 0) of the field's entry. */
    private DynamicObject holder(IDataEntityProperty prop, int row) {
        String owner = prop.getParent().getName();
        return owner.equals(type.getName()) ? data : getEntryEntity(owner).get(row < 0 ? getEntryCurrentRowIndex(owner) : row);
    }

    private IDataEntityProperty field(String key) {
        IDataEntityProperty prop = type.findProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("no field " + key + " on form " + type.getName());
        }
        return prop;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }
    public Object getValue(String key, int row) {
        return holder(field(key), row).get(key);
    }
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = field(key);
        DynamicObject holder = holder(prop, row);
        Object old = holder.get(key);
        if (prop instanceof MulBasedataProp) {
            DynamicObjectCollection was = new DynamicObjectCollection();
            was.addAll((DynamicObjectCollection) old);
            old = was;
            value = refRows((MulBasedataProp) prop, value);
        } else if (value == null && prop instanceof DynamicProperty && ((DynamicProperty) prop).type != null
                && Number.class.isAssignableFrom(((DynamicProperty) prop).type)) {
            value = 0; // a cleared number field holds 0
        }
        holder.set(key, value);
        Object now = holder.get(key);
        if (initLevel == 0 && !Objects.equals(show(old), show(now))) {
            ChangeData change = new ChangeData(prop.getParent() == type ? 0 : row < 0 ? getEntryCurrentRowIndex(prop.getParent().getName()) : row, old, now);
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(this, prop, new ChangeData[] {change})));
        }
    }

    /** Rows of a multi-reference, one per id or object given (an array, a collection or one value). */
    private static DynamicObjectCollection refRows(MulBasedataProp prop, Object value) {
        Collection<?> refs = value == null ? Collections.emptyList() : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object ref : new ArrayList<>(refs)) {
            if (ref instanceof DynamicObject && ((DynamicObject) ref).getDataEntityType().getProperties().containsKey("fbasedataid")) {
                ref = ((DynamicObject) ref).get("fbasedataid");
            }
            DynamicObject row = new DynamicObject((DynamicObjectType) prop.getItemType());
            row.set("fbasedataid", ref);
            rows.add(row);
        }
        return rows;
    }

    /** A value compared by what it shows: objects by id, collections by their ids. */
    private static Object show(Object value) {
        if (value instanceof Collection) {
            List<Object> ids = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> ids.add(show(v)));
            return ids;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getDataEntityType().getProperties().containsKey("fbasedataid") ? show(obj.get("fbasedataid")) : obj.getPkValue();
        }
        return value;
    }

    public void beginInit() {
        initLevel++;
    }
    public void endInit() {
        initLevel--;
    }
    public DynamicObject getDataEntity() {
        return data;
    }
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }
    public MainEntityType getDataEntityType() {
        return type;
    }
    /** The rows of an entry; a sub-entry's are those of its parent entry's current row. */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp prop = (EntryProp) field(entryKey);
        String owner = prop.getParent().getName();
        DynamicObject holder = owner.equals(type.getName()) ? data : getEntryEntity(owner).get(getEntryCurrentRowIndex(owner));
        return holder.getDynamicObjectCollection(entryKey);
    }
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }
    /** Focuses a row of an entry, as a click in that row does. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
    /** Adds rows at the end of an entry, the last one current; afterAddRow is raised unless initialising. */
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            added[i] = rows.size() - 1;
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
            if (initLevel == 0) {
                view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(this, (EntryProp) field(entryKey))));
            }
        }
        return added;
    }
    /** Deletes rows of an entry as the user does: beforeDeleteRow (a plug-in refuses by throwing), then afterDeleteRow. */
    public void deleteEntryRows(String entryKey, int... rowIndexes) {
        EntryProp prop = (EntryProp) field(entryKey);
        if (!view.fire(p -> p.beforeDeleteRow(new BeforeDeleteRowEventArgs(this, prop, rowIndexes)))) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        setEntryCurrentRowIndex(entryKey, Math.max(0, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1)));
        view.fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(this, prop)));
    }
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        setEntryCurrentRowIndex(entryKey, 0);
    }
}
