/*
 * Stand-in for the kd.bos platform: a record typed by entity metadata, or, with no type, a flat
 * query row whose keys are the selected names. get("a.b") reads through references; a basedata
 * field that holds a bare id reads as the record loaded from the store.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import standin.Store;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
        if (type != null) {
            type.getProperties().values().forEach(p -> values.put(p.getName(), p.initialValue()));
        }
        if (type instanceof MainEntityType) {
            ((MainEntityType) type).getAllEntities().values().stream().filter(e -> e != type)
                    .forEach(e -> values.put(e.getName(), new DynamicObjectCollection(e)));
        }
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (values.containsKey(name) || dot < 0) {
            Object value = values.get(name);
            DataEntityProperty property = type == null ? null : type.findProperty(name);
            if (property != null && property.isBasedata() && value != null && !(value instanceof DynamicObject)) {
                return Store.find(property.getType(), value);
            }
            return value;
        }
        Object head = get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** A basedata field gives its record's id; null gives 0. */
    public Long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : Long.valueOf(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public EntityType getDataEntityType() {
        return type;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
