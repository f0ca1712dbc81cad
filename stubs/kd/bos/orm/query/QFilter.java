// Stand-in for the host platform: a filter condition, evaluated here on rows of the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Joins another condition with AND to this filter, changing it. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row meets this filter and its joined conditions, taken from left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject row) {
        List<Object> found = values(row, property);
        switch (cp) {
            case "is null":
                return found.isEmpty() || found.stream().anyMatch(v -> v == null);
            case "is not null":
                return found.stream().anyMatch(v -> v != null);
            case "in":
                return found.stream().anyMatch(v -> elements(value).stream().anyMatch(e -> same(v, e)));
            case "not in":
                return found.stream().noneMatch(v -> elements(value).stream().anyMatch(e -> same(v, e)));
            case "=":
                return found.stream().anyMatch(v -> same(v, value));
            case "!=":
            case "<>":
                return found.stream().anyMatch(v -> !same(v, value));
            case "like":
                // The pattern is used as a regular expression after % and _ are swapped, so other
                // characters such as a dot or bracket act as regex syntax here, whereas SQL LIKE
                // reads them literally.
                String regex = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return found.stream().anyMatch(v -> v != null && String.valueOf(v).matches(regex));
            default:
                return found.stream().anyMatch(v -> v != null && value != null && order(compare(v, value)));
        }
    }

    private boolean order(int c) {
        switch (cp) {
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private static List<Object> elements(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) value) {
                list.add(v);
            }
            return list;
        }
        return value == null ? new ArrayList<>() : new ArrayList<>(List.of(value));
    }

    /** The values a dotted path reaches from the row; entry rows on the way each give theirs. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> current = new ArrayList<>(List.of(row));
        String[] parts = path.trim().split("\\.");
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                if (!(obj instanceof DynamicObject)) {
                    if ("id".equals(parts[i]) && obj != null) {
                        next.add(obj);
                    }
                    continue;
                }
                DynamicObject dyn = (DynamicObject) obj;
                String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
                if (i > 0 && dyn.containsProperty(rest)) {
                    next.add(dyn.get(rest));
                    continue;
                }
                Object v = dyn.get(parts[i]);
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject entry : (DynamicObjectCollection) v) {
                        next.add(last && entry.containsProperty("fbasedataid") ? entry.get("fbasedataid") : entry);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Equality as the database sees it: numbers by value, an unset field as its type's empty value. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || Boolean.FALSE.equals(other)
                    || (other instanceof Number && new BigDecimal(other.toString()).signum() == 0);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        try {
            return compare(a, b) == 0;
        } catch (RuntimeException e) {
            return a.toString().equals(b.toString());
        }
    }

    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        return a.toString().compareTo(b.toString());
    }
}
