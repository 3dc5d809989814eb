/*
 * Small checks for form logic: a broad emptiness test, and a change test that ignores differences
 * in object identity and numeric scale.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {
    // 空对象、空字符串、空集合均视为空
    public static boolean isNull(Object value) {
        // Whitespace-only strings count as empty; numbers, including zero, never do.
        return value == null || value instanceof String && ((String) value).trim().isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    // 值是否真正改变：基础资料比较主键，数值比较大小
    public static boolean isRealChanged(ChangeData changeData) {
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // Base data is reduced to primary keys, so a reloaded copy of the same record is not a
        // change. A record compared with its raw key also matches.
        if (oldValue instanceof DynamicObject || newValue instanceof DynamicObject) {
            oldValue = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getPkValue() : oldValue;
            newValue = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue;
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 to 1.00 is no change, although equals would report
            // one.
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        // Handles nulls: null to null is no change, and null to a value is a change.
        return !Objects.equals(oldValue, newValue);
    }
}
