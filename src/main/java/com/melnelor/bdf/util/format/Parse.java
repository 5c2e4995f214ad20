/*
 * Lenient conversions for query values. getInt falls back to a default instead of throwing,
 * getString maps null to a default, and blob2String reads a whole Blob as UTF-8 text.
 */
package com.melnelor.bdf.util.format;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * 类型转换
 */
public class Parse {

    public static int getInt(Object value) {
        return getInt(value, 0);
    }

    /**
     * 数字取整数部分，字符串按整数解析；null、空串与无法解析的值返回默认值
     */
    public static int getInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            // Fractions are truncated, so 3.7 gives 3.
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static String getString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static String blob2String(Blob blob) throws SQLException {
        // The length is cast to int, and reading starts at position 1, the first byte in JDBC's
        // one-based numbering.
        return new String(blob.getBytes(1, (int) blob.length()), StandardCharsets.UTF_8);
    }
}
