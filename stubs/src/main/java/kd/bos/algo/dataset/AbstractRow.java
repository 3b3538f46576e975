// Stand-in for the host platform's row: values by column name, case-insensitive.
package kd.bos.algo.dataset;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Row;

public class AbstractRow implements Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public AbstractRow(Map<String, Object> values) {
        this.values.putAll(values);
    }

    /**
     * A copy that outlives its data set.
     */
    public AbstractRow persist() {
        return new AbstractRow(values);
    }

    @Override
    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public Integer getInteger(String field) {
        Object value = values.get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    @Override
    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    @Override
    public Boolean getBoolean(String field) {
        Object value = values.get(field);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    @Override
    public Date getDate(String field) {
        return (Date) values.get(field);
    }
}
