// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MainEntityType.Field;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** An open bill form: its data model and its view, with the plug-in the metadata names. */
public class BillForm implements IDataModel, IFormView {
    private final MainEntityType type;
    private AbstractBillPlugIn plugin;
    private DynamicObject bill;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private Set<String> importSet;
    private ConfirmCallBackListener confirmListener;
    private String confirmCustomValue;
    /** What the view shows: tips not yet read, locked fields ("field" or "field#row"), the pending confirm. */
    public final List<String> tips = new ArrayList<>();
    public final Set<String> locked = new TreeSet<>();
    public String confirm;

    public BillForm(MainEntityType type) {
        this.type = type;
    }

    /** Opens a new bill: a new plug-in, its listeners, the new data and its binding. */
    public void newBill() throws Exception {
        plugin = (AbstractBillPlugIn) Class.forName(type.getPlugin()).getDeclaredConstructor().newInstance();
        plugin.setView(this);
        controls.clear();
        cache.clear();
        currentRows.clear();
        locked.clear();
        confirm = null;
        bill = new DynamicObject();
        for (Field f : type.fields.values()) {
            if (f.entry == null) {
                bill.set(f.name, "entry".equals(f.type) ? new DynamicObjectCollection() : initial(f));
            }
        }
        // Only registerListener, afterCreateNewData and afterBindData are raised, in that order,
        // where the platform also raises other form events, such as initialize and beforeBindData,
        // when it opens a new bill.
        EventObject e = new EventObject(this);
        plugin.registerListener(e);
        plugin.afterCreateNewData(e);
        plugin.afterBindData(e);
    }

    private static Object initial(Field f) {
        return switch (f.type) {
            case "decimal" -> BigDecimal.ZERO;
            case "integer" -> 0;
            case "boolean" -> false;
            case "combo" -> f.arg;
            default -> null;
        };
    }

    private Field field(String name) {
        Field f = type.fields.get(name);
        if (f == null) {
            throw new IllegalArgumentException("no field " + name);
        }
        return f;
    }

    private DynamicObject holder(Field f, int row) {
        return f.entry == null ? bill : bill.getDynamicObjectCollection(f.entry).get(row);
    }

    private String entityOf(Field f, int rowIndex) {
        return "owner".equals(f.type) ? holder(f, rowIndex).getString(f.arg) : f.arg;
    }

    @Override
    public Object getValue(String name) {
        Field f = field(name);
        return getValue(name, f.entry == null ? 0 : getEntryCurrentRowIndex(f.entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return holder(field(name), rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        Field f = field(name);
        setValue(name, value, f.entry == null ? 0 : getEntryCurrentRowIndex(f.entry));
    }

    /** Stores the value as the field type holds it, and tells the plug-in when it changed. */
    @Override
    public void setValue(String name, Object value, int rowIndex) {
        Field f = field(name);
        DynamicObject holder = holder(f, rowIndex);
        Object old = holder.get(name);
        Object v = convert(f, rowIndex, value);
        holder.set(name, v);
        if (importSet != null) {
            importSet.add(name);
        }
        if (!Objects.equals(old, v)) {
            plugin.propertyChanged(new PropertyChangedArgs(f, new ChangeData(old, v, rowIndex)));
        }
    }

    private Object convert(Field f, int rowIndex, Object v) {
        return switch (f.type) {
            case "basedata", "owner" -> Store.get(entityOf(f, rowIndex), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            case "decimal" -> v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
            case "integer" -> v == null ? 0 : Integer.valueOf(v.toString());
            case "boolean" -> v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
            case "date" -> v == null ? null : Store.date(v);
            case "mullang" -> v == null || v instanceof ILocaleString ? v : new LocaleString(v.toString());
            default -> v == null ? null : v.toString();
        };
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, 0);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryName);
        DynamicObject row = new DynamicObject();
        type.fields.values().stream().filter(f -> entryName.equals(f.entry)).forEach(f -> row.set(f.name, initial(f)));
        rows.add(row);
        int index = rows.size() - 1;
        currentRows.put(entryName, index);
        plugin.afterAddRow(new AfterAddRowEventArgs(field(entryName), new RowDataEntity(index)));
        return index;
    }

    @Override
    public void deleteEntryData(String entryName) {
        bill.getDynamicObjectCollection(entryName).clear();
        currentRows.put(entryName, 0);
        plugin.afterDeleteRow(new AfterDeleteRowEventArgs(field(entryName)));
    }

    public void deleteEntryRow(String entryName, int rowIndex) {
        bill.getDynamicObjectCollection(entryName).remove(rowIndex);
        currentRows.put(entryName, 0);
        plugin.afterDeleteRow(new AfterDeleteRowEventArgs(field(entryName)));
    }

    @Override
    public Control getControl(String key) {
        Field f = type.fields.get(key);
        return f == null ? null : controls.computeIfAbsent(key, k ->
                "basedata".equals(f.type) || "owner".equals(f.type) ? new BasedataEdit(k) : new Control(k));
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener callBackListener) {
        showConfirm(msg, null, options, confirmTypes, callBackListener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener callBackListener, Map<Integer, String> btnNameMaps,
                            String customVaule) {
        // Only the message, the listener and the custom value are kept, and the detail, options,
        // confirm type and button names are ignored, where the platform shows them in the dialog.
        confirm = msg;
        confirmListener = callBackListener;
        confirmCustomValue = customVaule;
    }

    /** The answer to the pending confirm goes to the plug-in its listener names, or to every plug-in. */
    public void answer(boolean yes) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm is pending");
        }
        confirm = null;
        String name = confirmListener.getPluginName();
        if (name.isEmpty() || name.equals(plugin.getClass().getName())) {
            plugin.confirmCallBack(new MessageBoxClosedEvent(confirmListener.getCallBackId(),
                    yes ? MessageBoxResult.Yes : MessageBoxResult.No, confirmCustomValue));
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            if (value) {
                locked.remove(key);
            } else {
                locked.add(key);
            }
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            setEnable(value, key + "#" + rowIndex);
        }
    }

    /** The host shows the data itself after each command, so there is nothing to refresh. */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        // A new parameter is built on each call with only the app id set, so anything a plug-in
        // sets on it is lost, where the platform hands back the form's own show parameter.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId(type.getAppId());
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    /** Opens a base-data field's picker: the parameter its listeners filled, or null when one cancelled. */
    public ListShowParameter openF7(String key, int rowIndex) {
        Field f = field(key);
        if (f.entry != null) {
            currentRows.put(f.entry, rowIndex);
        }
        BasedataEdit edit = (BasedataEdit) getControl(key);
        ListShowParameter parameter = new ListShowParameter();
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, f, parameter);
        for (BeforeF7SelectListener listener : edit.beforeF7SelectListeners) {
            listener.beforeF7Select(e);
        }
        return e.isCancel() ? null : parameter;
    }

    /** The records the picker lists: those of the field's entity that pass the filters and the header org may use. */
    public List<DynamicObject> records(String key, int rowIndex, List<QFilter> filters) {
        String entity = entityOf(field(key), rowIndex);
        DynamicObject org = bill.getDynamicObject("org");
        List<QFilter> all = new ArrayList<>(filters);
        all.add(BaseDataServiceHelper.getBaseDataFilter(entity, org == null ? null : (Long) org.getPkValue()));
        return Store.query(entity, all);
    }

    /** Picked records fill the row and the rows after it, adding rows as needed. */
    public void pick(String key, int rowIndex, List<Object> pks) {
        Field f = field(key);
        for (int i = 0; i < (f.entry == null ? 1 : pks.size()); i++) {
            while (f.entry != null && bill.getDynamicObjectCollection(f.entry).size() <= rowIndex + i) {
                createNewEntryRow(f.entry);
            }
            setValue(key, pks.get(i), rowIndex + i);
        }
        if (f.entry != null) {
            currentRows.put(f.entry, rowIndex);
        }
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.addAll(pks);
        BasedataEdit edit = (BasedataEdit) getControl(key);
        for (AfterF7SelectListener listener : edit.afterF7SelectListeners) {
            listener.afterF7Select(new AfterF7SelectEvent(edit, rowIndex, selected));
        }
    }

    /** Runs the validators of an operation; when none reports, does its work. Returns the messages. */
    public List<String> runOperation(String key) throws Exception {
        Map<String, Object> operation = type.getOperation(key);
        List<String> messages = new ArrayList<>();
        for (Object validatorClass : (List<?>) operation.getOrDefault("validators", List.of())) {
            AbstractValidator validator = (AbstractValidator) Class.forName((String) validatorClass)
                    .getDeclaredConstructor().newInstance();
            validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(loaded(validator.preparePropertys()))});
            validator.validate();
            messages.addAll(validator.getMessages());
        }
        if (messages.isEmpty()) {
            if (operation.containsKey("field")) {
                setValue((String) operation.get("field"), operation.get("value"));
            }
            messages.add(key + ": done");
            plugin.afterDoOperation(new AfterDoOperationEventArgs(key));
        }
        return messages;
    }

    /** The bill as loaded for a validator: the fields it prepared, a reference with its id, number and name alone. */
    private DynamicObject loaded(Set<String> properties) {
        DynamicObject out = new DynamicObject();
        out.set("id", bill.getPkValue());
        for (String property : properties) {
            Object v = bill.get(property);
            if (v instanceof DynamicObject record) {
                v = new DynamicObject();
                for (String key : List.of("id", "number", "name")) {
                    ((DynamicObject) v).set(key, record.get(key));
                }
            }
            out.set(property, v);
        }
        return out;
    }

    /**
     * Imports a row of source data into a new bill: the plug-in checks it first; the fields it
     * set itself meanwhile keep its values. Returns the cancel messages, or "imported".
     */
    @SuppressWarnings("unchecked")
    public List<String> importRow(Map<String, Object> source) throws Exception {
        newBill();
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(source);
        Set<String> setByPlugin = importSet = new HashSet<>();
        try {
            plugin.beforeImportData(e);
        } finally {
            importSet = null;
        }
        if (e.isCancel()) {
            return e.getCancelMessages();
        }
        for (Map.Entry<String, Object> cell : source.entrySet()) {
            Field f = type.fields.get(cell.getKey());
            if (f == null || setByPlugin.contains(f.name)) {
                continue;
            }
            if ("entry".equals(f.type)) {
                for (Object row : (List<?>) cell.getValue()) {
                    int r = createNewEntryRow(f.name);
                    ((Map<String, Object>) row).forEach((k, v) -> setValue(k, imported(field(k), r, v), r));
                }
            } else {
                setValue(f.name, imported(f, 0, cell.getValue()));
            }
        }
        return List.of("imported");
    }

    /** A base-data cell, as {"id": …}, {"number": …}, with "importprop" naming its key or as its number, as a pk. */
    private Object imported(Field f, int rowIndex, Object v) {
        if (!"basedata".equals(f.type) && !"owner".equals(f.type) || v == null) {
            return v;
        }
        Map<?, ?> cell = v instanceof Map ? (Map<?, ?>) v : Map.of("number", v);
        if (cell.get("id") != null) {
            return cell.get("id");
        }
        String prop = cell.get("importprop") != null ? (String) cell.get("importprop") : "number";
        List<DynamicObject> found = Store.query(entityOf(f, rowIndex), List.of(new QFilter(prop, "=", cell.get(prop))));
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    /** The bill as text: header fields by name, entry fields as entry[row].field. */
    public Map<String, String> snapshot() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Field f : bill == null ? List.<Field>of() : type.fields.values()) {
            if (f.entry == null && !"entry".equals(f.type)) {
                out.put(f.name, text(bill.get(f.name)));
            } else if (f.entry != null) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(f.entry);
                for (int i = 0; i < rows.size(); i++) {
                    out.put(f.entry + "[" + i + "]." + f.name, text(rows.get(i).get(f.name)));
                }
            }
        }
        return out;
    }

    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) v;
            Object label = record.get("number") != null ? record.get("number") : record.get("name");
            return record.getPkValue() + (label == null ? "" : " " + label);
        }
        return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
                : v instanceof java.util.Date ? Store.format(v) : v.toString();
    }
}
