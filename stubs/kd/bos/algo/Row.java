package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 平台替身：数据集的一行，按列标签（不分大小写）取值。
 */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String field) {
        Object value = values.get(field.toLowerCase());
        return value == null ? null : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = values.get(field.toLowerCase());
        return value == null ? null : new BigDecimal(value.toString());
    }

    public String getString(String field) {
        Object value = values.get(field.toLowerCase());
        return value == null ? null : value.toString();
    }
}
