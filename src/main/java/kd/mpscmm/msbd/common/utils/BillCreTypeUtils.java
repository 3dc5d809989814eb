/*
 * Turns base-data references that arrive through import or API into records. format4ImportAndApi
 * normalizes a raw value into a map whose importprop names the property to match on. getBaseDatas
 * queries by that property plus any extra filters, and getBaseData takes the first hit.
 * getBillCreType tells import from API by whether any top-level value is a map that carries
 * importprop.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.BillCreTypeEnum;

public class BillCreTypeUtils {
    // 引入或API传入的基础资料：{"id": ..}、{"number": ..} 或只给编码；importprop 指明按哪个属性匹配
    @SuppressWarnings("unchecked")
    public static Map<String, Object> format4ImportAndApi(Object value) {
        if (value == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            // A map input is copied, so adding importprop leaves the caller's map unchanged.
            map.putAll((Map<String, Object>) value);
        } else {
            // A plain value is taken as the record's number.
            map.put("number", value);
        }
        if (map.get("importprop") == null) {
            // An explicit importprop wins. Otherwise id is used when it is non-null, number when
            // its key is present (even with a null value), and name last. So {"id": 7} picks id,
            // {"number": null} picks number, and {"name": "X"} picks name.
            map.put("importprop", map.get("id") != null ? "id" : map.containsKey("number") ? "number" : "name");
        }
        return map;
    }

    public static DynamicObject getBaseData(Map<String, Object> map, String entityName, String properties,
                                            QFilter[] filters) {
        Map<Object, DynamicObject> baseDatas = getBaseDatas(map, entityName, properties, filters);
        // With several matches the first in load order is returned, since getBaseDatas keeps
        // insertion order.
        return baseDatas.isEmpty() ? null : baseDatas.values().iterator().next();
    }

    // 按importprop指明的属性值及附加条件查询基础资料，以主键为键
    public static Map<Object, DynamicObject> getBaseDatas(Map<String, Object> map, String entityName,
                                                          String properties, QFilter[] filters) {
        Map<Object, DynamicObject> baseDatas = new LinkedHashMap<>();
        if (map == null) {
            return baseDatas;
        }
        String importProp = (String) map.get("importprop");
        List<QFilter> qFilters = new ArrayList<>();
        // Expects importprop to be set, as format4ImportAndApi ensures, and matches the map's
        // value under that key by equality.
        qFilters.add(new QFilter(importProp, "=", map.get(importProp)));
        if (filters != null) {
            qFilters.addAll(Arrays.asList(filters));
        }
        for (DynamicObject baseData : BusinessDataServiceHelper.load(entityName, properties,
                qFilters.toArray(new QFilter[0]))) {
            // Records are keyed by primary key, so a record loaded twice appears only once.
            baseDatas.put(baseData.getPkValue(), baseData);
        }
        return baseDatas;
    }

    // 引入的数据中基础资料带有importprop，API传入的不带
    public static String getBillCreType(Map<String, Object> sourceData) {
        // Only top-level values are checked; a source with no such map counts as API.
        boolean isImport = sourceData.values().stream()
                .anyMatch(value -> value instanceof Map && ((Map<?, ?>) value).containsKey("importprop"));
        return (isImport ? BillCreTypeEnum.IMPORT : BillCreTypeEnum.API).getValue();
    }
}
