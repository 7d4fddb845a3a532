/*
 * Formats integers with comma digit grouping. The String overload parses first and throws
 * NumberFormatException on non-integer text.
 */
package util;

import java.text.DecimalFormat;

public class NumberFormatUtils {
    public static String getCommaNumber(int num) {
        DecimalFormat decimalFormat
                = new DecimalFormat("#,###,###");
        return decimalFormat.format(num);
    }

    public static String getCommaNumber(String num) {
        int n = Integer.parseInt(num);
        return getCommaNumber(n);
    }
}
