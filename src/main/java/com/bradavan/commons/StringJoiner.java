package com.bradavan.commons;

/**
 * Joins strings with a separator; with IgnoreNullValues the null entries are left out, so
 * {"a", null, "b"} joined by "&" gives "a&b". Without it a null entry is written as "null".
 */
public class StringJoiner {
    public enum StringJoinOption {
        IgnoreNullValues
    }

    public static String join(String separator, String[] values) {
        return join(separator, values, null);
    }

    public static String join(String separator, String[] values, StringJoinOption option) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (value == null && option == StringJoinOption.IgnoreNullValues)
                continue;
            if (!first)
                result.append(separator);
            result.append(value);
            first = false;
        }
        return result.toString();
    }
}
