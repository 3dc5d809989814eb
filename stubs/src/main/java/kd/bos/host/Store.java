// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.host;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The base-data store: records per entity from a JSON data file. In a record, an object naming
 * "entity" and "id" is a reference to another record, an array of objects is an entry.
 */
public final class Store {
    static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS);
    private static final Map<String, Map<Long, Map<String, Object>>> DATA = new LinkedHashMap<>();
    private static final Map<String, String> TABLES = new LinkedHashMap<>();
    private static final Pattern SELECT = Pattern.compile("select f(\\w+) from (\\w+) where ([^)]*)");
    private static final Pattern CONDITION = Pattern.compile("f(\\w+) = '([^']*)'");
    public static long currentUserId;

    private Store() {
    }

    /** Reads {"currentUser": id, "tables": {table: entity}, "entities": {entity: [record, ...]}}. */
    @SuppressWarnings("unchecked")
    public static void load(String file) throws Exception {
        Map<String, Object> root = JSON.readValue(new File(file), Map.class);
        DATA.clear();
        currentUserId = (Long) root.get("currentUser");
        TABLES.clear();
        TABLES.putAll((Map<String, String>) root.getOrDefault("tables", Map.of()));
        ((Map<String, List<Map<String, Object>>>) root.get("entities")).forEach((entity, records) -> {
            Map<Long, Map<String, Object>> byId = new LinkedHashMap<>();
            records.forEach(r -> byId.put((Long) r.get("id"), r));
            DATA.put(entity, byId);
        });
    }

    public static DynamicObject get(String entity, Object pk) {
        if (pk == null || !DATA.containsKey(entity)) {
            return null;
        }
        Map<String, Object> raw = DATA.get(entity).get(Long.valueOf(pk.toString()));
        return raw == null ? null : build(raw);
    }

    public static List<DynamicObject> query(String entity, List<QFilter> filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> raw : DATA.getOrDefault(entity, Map.of()).values()) {
            DynamicObject record = build(raw);
            if (filters.stream().allMatch(f -> f == null || f.test(record))) {
                out.add(record);
            }
        }
        return out;
    }

    /** The column's values in the rows of "select fCOL from TABLE where fA = 'v' and …", a table naming an entity. */
    public static List<Object> select(String sql) {
        Matcher select = SELECT.matcher(sql);
        if (!select.find()) {
            throw new IllegalArgumentException("unsupported sql: " + sql);
        }
        List<QFilter> filters = new ArrayList<>();
        for (Matcher c = CONDITION.matcher(select.group(3)); c.find(); ) {
            filters.add(new QFilter(c.group(1), "=", c.group(2)));
        }
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : query(TABLES.getOrDefault(select.group(2), select.group(2)), filters)) {
            Object v = row.get(select.group(1));
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject build(Map<String, Object> raw) {
        DynamicObject record = new DynamicObject();
        raw.forEach((k, v) -> record.set(k, value(v)));
        return record;
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object v) {
        if (v instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) v;
            return map.containsKey("entity") ? get((String) map.get("entity"), map.get("id")) : build(map);
        }
        if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((List<?>) v).forEach(row -> rows.add((DynamicObject) value(row)));
            return rows;
        }
        return v;
    }

    /** A Date, or a "yyyy-MM-dd" text as a Date. */
    public static Date date(Object v) {
        try {
            return v instanceof Date ? (Date) v : new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v);
        }
    }

    public static String format(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
