/*
 * Stand-in for the JMessage IM SDK's string helpers: not the SDK. SQL selections with "?" for
 * every value.
 */
package cn.jpush.im.android.message;

import java.util.Collection;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** "a = ? AND b = ?" for the columns given. */
    public static String buildSelection(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(column).append(" = ?");
        }
        return sb.toString();
    }

    /** "column IN (1,2,3)": the ids are numbers, so they are written in place. */
    public static String buildInClause(String column, Collection<Long> ids) {
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        boolean first = true;
        for (Long id : ids) {
            if (!first) {
                sb.append(',');
            }
            sb.append(id.longValue());
            first = false;
        }
        return sb.append(')').toString();
    }
}
