// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * A filter on a property path, evaluated in memory: paths run through base data and entries, a
 * row passes when any value on the path passes, and values compare loosely as SQL does.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean sqlExpress;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean sqlExpress) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.sqlExpress = sqlExpress;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** A SQL condition on the property; its plain form "select fCOL from TABLE where fA = 'v' and …" is evaluated. */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        return new QFilter(property, cp, "(" + sql + ")", true);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** Whether a record passes; nested filters are applied left to right. */
    public boolean test(DynamicObject record) {
        boolean result = sqlExpress ? new QFilter(property, cp, Store.select(value.toString())).test(record)
                : matches(values(record, property.split("\\.")));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matches(List<Object> values) {
        if ("is null".equals(cp)) {
            return values.stream().allMatch(v -> v == null || "".equals(v));
        }
        for (Object v : values) {
            if (v == null) {
                continue;
            }
            if ("in".equals(cp)) {
                Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                        : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
                if (items.stream().anyMatch(item -> item != null && compare(v, item) == 0)) {
                    return true;
                }
                continue;
            }
            if (value == null) {
                continue;
            }
            int c = compare(v, value);
            boolean pass = switch (cp) {
                case "=" -> c == 0;
                case "!=" -> c != 0;
                case ">" -> c > 0;
                case ">=" -> c >= 0;
                case "<" -> c < 0;
                case "<=" -> c <= 0;
                // In this stub, a filter with any operator other than "is null", "in", "=", "!=",
                // ">", ">=", "<" or "<=" throws here once the path yields a non-null value and the
                // filter value is non-null, so "like" or "not in" fail. "is not null" has no
                // value, so it never gets here and never passes. The platform's QFilter accepts
                // all of these operators.
                default -> throw new IllegalArgumentException("unknown compare: " + cp);
            };
            if (pass) {
                return true;
            }
        }
        return false;
    }

    /** The values at the end of a path; base data at the end stand for their pk. */
    private static List<Object> values(Object node, String[] path) {
        List<Object> out = new ArrayList<>();
        collect(node, path, 0, out);
        return out;
    }

    private static void collect(Object node, String[] path, int i, List<Object> out) {
        if (node instanceof Collection) {
            ((Collection<?>) node).forEach(item -> collect(item, path, i, out));
        } else if (i < path.length && node instanceof DynamicObject) {
            collect(((DynamicObject) node).get(path[i]), path, i + 1, out);
        } else if (node instanceof DynamicObject) {
            out.add(((DynamicObject) node).getPkValue());
        } else if (i == path.length) {
            out.add(node);
        }
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return Store.date(a).compareTo(Store.date(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.toString((Object[]) value)
                : value instanceof Date ? Store.format(value) : value;
        StringBuilder text = new StringBuilder(property + " " + cp + (shown == null ? "" : " " + shown));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
