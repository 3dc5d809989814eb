// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** A record or a row: property name to value; base data are DynamicObjects, entries DynamicObjectCollections. */
public class DynamicObject {
    /**
     * Any name may be stored or read here, and an unknown one gives null, where the platform's
     * DynamicObject checks names against its entity type and throws on an unknown one.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String prop) {
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : v.toString();
    }

    public long getLong(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v == null ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        return v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String prop) {
        Object v = get(prop);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }
}
