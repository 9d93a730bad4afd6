/*
 * Provides null-tolerant emptiness and equality checks, and joins lists or arrays with a
 * separator.
 */
package cn.uc.gamesdk.lib.util;

import java.util.Arrays;
import java.util.List;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The separator depends on the text built so far, so an item with empty text adds
            // none; for example, ["", "a"] joined with "," gives "a".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            // A null item is appended as the text "null".
            sb.append(item);
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    public static String joinArray(String[] items, String separator) {
        // Resolves to the Object[] overload, since a String[] is an Object[].
        return join(items, separator);
    }

    public static String[] toArray(List<String> items) {
        return items.toArray(new String[items.size()]);
    }

}
