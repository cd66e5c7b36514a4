// Stand-in for the host platform: a filter on property paths, evaluated in Java over stored objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(true, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(false, filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The deep flag is ignored in this stub, so only this filter's own nests come back, while the
     * platform with deep set also gathers the nests of the nested filters.
     */
    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object passes: this comparison, then each nest left to right. */
    public boolean test(DynamicObject object, Map<String, DynamicObject> boundRows) {
        // a property written as a number is that number, as in SQL ("1 != 1")
        boolean result = compare(property.matches("\\d+") ? Collections.<Object>singletonList(Long.valueOf(property))
                : values(object, property, "", boundRows));
        for (QFilterNest nest : nests) {
            result = nest.and ? result && nest.filter.test(object, boundRows) : result || nest.filter.test(object, boundRows);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> boundRows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object, boundRows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The values a path reaches: through references, and through every row of an entry unless
     * a row of it is bound (query rows of one entry row).
     */
    public static List<Object> values(DynamicObject object, String path, String prefix, Map<String, DynamicObject> boundRows) {
        if (object == null) {
            return Collections.singletonList(null);
        }
        if (object.containsProperty(path)) {
            return Collections.singletonList(object.get(path));
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        String full = prefix.isEmpty() ? head : prefix + "." + head;
        Object value = object.get(head);
        if (value instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = boundRows != null && boundRows.containsKey(full)
                    ? Collections.singletonList(boundRows.get(full)) : (DynamicObjectCollection) value;
            List<Object> result = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (rest == null) {
                    result.add(row);
                } else {
                    result.addAll(values(row, rest, full, boundRows));
                }
            }
            return result;
        }
        if (rest == null) {
            return Collections.singletonList(value);
        }
        if (value instanceof DynamicObject) {
            return values((DynamicObject) value, rest, full, boundRows);
        }
        return Collections.singletonList("id".equals(rest) ? value : null);
    }

    /** Any reached value passing decides, as rows of a join would; no entry row counts as one null. */
    private boolean compare(List<Object> candidates) {
        if (candidates.isEmpty()) {
            return compareOne(null);
        }
        for (Object candidate : candidates) {
            if (compareOne(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean compareOne(Object candidate) {
        Object left = normalize(candidate);
        switch (cp) {
            case "=":
                return same(left, normalize(value));
            case "!=":
            case "<>":
                return !same(left, normalize(value));
            case "in":
                return inValues(left);
            case "not in":
                return !inValues(left);
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "like":
                return left != null && like(left.toString(), String.valueOf(value));
            case "<":
                return order(left, normalize(value)) < 0;
            case "<=":
                return order(left, normalize(value)) <= 0 && left != null;
            case ">":
                return order(left, normalize(value)) > 0;
            case ">=":
                return order(left, normalize(value)) >= 0 && left != null;
            default:
                throw new IllegalArgumentException("comparison not supported: " + cp);
        }
    }

    private boolean inValues(Object left) {
        Object values = value;
        if (values instanceof Collection) {
            values = ((Collection<?>) values).toArray();
        }
        if (values == null || !values.getClass().isArray()) {
            return same(left, normalize(values));
        }
        for (int i = 0; i < Array.getLength(values); i++) {
            if (same(left, normalize(Array.get(values, i)))) {
                return true;
            }
        }
        return false;
    }

    /** Blank texts count as null, references as their pk, flags as "1"/"0". */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Enum || value instanceof Character) {
            value = value.toString();
        }
        if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        }
        if (value instanceof String) {
            String text = (String) value;
            if (text.trim().isEmpty()) {
                return null;
            }
            if ("true".equals(text) || "false".equals(text)) {
                return "true".equals(text) ? "1" : "0";
            }
        }
        return value;
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return left.toString().equals(right.toString());
    }

    private static int order(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Order of two values as a sort uses it (nulls first). */
    public static int compareValues(Object left, Object right) {
        return order(normalize(left), normalize(right));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests);
    }

    public static class QFilterNest implements Serializable {

        private final boolean and;
        private final QFilter filter;

        QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return (and ? "and " : "or ") + filter;
        }
    }
}
