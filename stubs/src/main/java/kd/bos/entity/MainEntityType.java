// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The form metadata of a bill, read from its JSON file. */
public class MainEntityType {
    /** A field: type is text, mullang, decimal, integer, boolean, date, combo, basedata, owner or entry. */
    public static class Field {
        public final String name;
        public final String type;
        /** basedata: its entity; owner: the field naming the entity; combo: the default. */
        public final String arg;
        /** The entry holding the field, null on the header. */
        public final String entry;

        Field(String name, String spec, String entry) {
            String[] parts = spec.split(":", 2);
            this.name = name;
            this.type = parts[0];
            this.arg = parts.length > 1 ? parts[1] : null;
            this.entry = entry;
        }

        public String getName() {
            return name;
        }
    }

    private final Map<String, Object> meta;
    public final Map<String, Field> fields = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public MainEntityType(String file) throws Exception {
        meta = new ObjectMapper().readValue(new File(file), Map.class);
        ((Map<String, String>) meta.get("fields")).forEach((k, v) -> fields.put(k, new Field(k, v, null)));
        ((Map<String, Map<String, String>>) meta.get("entries")).forEach((entry, entryFields) -> {
            fields.put(entry, new Field(entry, "entry", null));
            entryFields.forEach((k, v) -> fields.put(k, new Field(k, v, entry)));
        });
        AppMetadataCache.APPS.put(getAppId(), new AppInfo((String) meta.get("cloudNum")));
    }

    public String getName() {
        return (String) meta.get("name");
    }

    public String getAppId() {
        return (String) meta.get("appId");
    }

    public String getBizAppNumber() {
        return (String) meta.get("bizAppNumber");
    }

    public String getPlugin() {
        return (String) meta.get("plugin");
    }

    /** An operation: its validator classes, and the field and value it sets. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getOperation(String key) {
        return ((Map<String, Map<String, Object>>) meta.get("operations")).get(key);
    }
}
