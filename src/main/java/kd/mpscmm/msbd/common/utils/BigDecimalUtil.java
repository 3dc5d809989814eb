/*
 * Null-tolerant BigDecimal helpers that treat null as zero in tests and comparisons.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

// 空值按零处理
public class BigDecimalUtil {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal HUNDRED = new BigDecimal(100);

    public static BigDecimal getNotNull(Object value) {
        // Other types are parsed from toString, so Integer 5 becomes 5 and a non-numeric string
        // throws NumberFormatException.
        return value == null ? ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public static boolean isZero(BigDecimal value) {
        return getNotNull(value).signum() == 0;
    }

    public static boolean largeThan(BigDecimal a, BigDecimal b) {
        // For example, largeThan(null, -1) is true because null is taken as 0.
        return getNotNull(a).compareTo(getNotNull(b)) > 0;
    }

    public static boolean lessThan(BigDecimal a, BigDecimal b) {
        return getNotNull(a).compareTo(getNotNull(b)) < 0;
    }
}
