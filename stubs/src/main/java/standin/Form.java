/*
 * Stand-in for the kd.bos platform's form host. open() builds a form from its metadata, creates
 * the plug-ins it names and runs their start events; the other public methods do what a user does
 * (click a row, set or fill a field, open a picker, run an operation), and the public fields hold what the
 * form showed.
 */
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class Form implements IFormView, IDataModel {
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final List<FormShowParameter> shown = new ArrayList<>();
    public ListShowParameter picker;
    public Object returnedData;
    public boolean closed;

    private final FormShowParameter parameter;
    private final MainEntityType type;
    private final DynamicObject bill;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    private Form(FormShowParameter parameter, DynamicObject bill) {
        this.parameter = parameter;
        this.type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        this.bill = bill == null ? new DynamicObject(type) : bill;
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type) {
                controls.put(entity.getName(), new EntryGrid(entity.getName()));
            }
            entity.getProperties().values().forEach(p -> controls.put(p.getName(), p.isBasedata() ? new BasedataEdit(p.getName()) : new Control(p.getName())));
        }
        type.getControls().keySet().forEach(key -> controls.put(key, new Label(key)));
    }

    /** Opens the form of that id: the stored bill billId, or a new one when billId is null. */
    public static Form open(String formId, Object billId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        customParams.forEach(parameter::setCustomParam);
        DynamicObject bill = billId == null ? null : Store.find(formId, billId);
        if (billId != null && bill == null) {
            throw new IllegalArgumentException("no " + formId + " with id " + billId);
        }
        Form form = new Form(parameter, bill);
        for (String name : form.type.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(form);
                form.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        form.plugins.forEach(p -> p.registerListener(new EventObject(form)));
        if (bill == null) {
            form.plugins.forEach(p -> p.afterCreateNewData(new EventObject(form)));
        }
        return form;
    }

    /** Clicks a row of the entry, or, with -1, the grid with no row selected. */
    public void clickRow(String entry, int row) {
        if (row >= 0) {
            currentRows.put(entry, row);
        }
        this.<EntryGrid>getControl(entry).click(row);
    }

    /** Selects rows of the entry's grid, as a user does before an operation. */
    public void selectRows(String entry, int... rows) {
        this.<EntryGrid>getControl(entry).selectRows(rows);
    }

    /** Opens a basedata field's picker (on that entry row, or -1 for a header field) and gives the records it lists. */
    public List<DynamicObject> openPicker(String key, int row) {
        DataEntityProperty property = property(key);
        if (row >= 0) {
            currentRows.put(property.getOwner().getName(), row);
        }
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId(property.getType());
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, picker);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        this.picker = picker;
        return Store.select(property.getType(), picker.allFilters());
    }

    /** Runs an operation of the form; false when a plug-in cancelled it. */
    public boolean runOperation(String key) {
        if (!type.getOperations().contains(key)) {
            throw new IllegalArgumentException(type.getName() + " has no operation " + key);
        }
        AbstractOperate operate = new AbstractOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate);
        plugins.forEach(p -> p.afterDoOperation(after));
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    /** A header field, or an entry field of that row (of the current row for -1). */
    @Override
    public Object getValue(String key, int row) {
        DynamicObject record = holder(property(key), row);
        return record == null ? null : record.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Sets the field, a basedata field from its record or its id, and tells the plug-ins, as the platform does. */
    @Override
    public void setValue(String key, Object value, int row) {
        fill(key, value, row);
    }

    /** Sets the field on those rows at once, as a batch fill or a paste does, and tells the plug-ins in one change. */
    public void fill(String key, Object value, int... rows) {
        DataEntityProperty property = property(key);
        if (property.isBasedata() && value != null && !(value instanceof DynamicObject)) {
            value = Store.find(property.getType(), value);
        }
        ChangeData[] changes = new ChangeData[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject record = holder(property, rows[i]);
            changes[i] = new ChangeData(rows[i], record, record.get(key), value);
            record.set(key, value);
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property, changes);
        plugins.forEach(p -> p.propertyChanged(args));
    }

    private DataEntityProperty property(String key) {
        DataEntityProperty property = type.findAnyProperty(key);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        return property;
    }

    private DynamicObject holder(DataEntityProperty property, int row) {
        String entry = property.getOwner().getName();
        return property.getOwner() == type ? bill : getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        List<DynamicObject> rows = bill.getDynamicObjectCollection(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, -1);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            bill.getDynamicObjectCollection(entry).addNew();
            rows[i] = bill.getDynamicObjectCollection(entry).size() - 1;
        }
        return rows;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }
}
