/*
 * Offers a helper that appends a "key: value, " fragment to running text and skips empty values.
 */
package net.sysaza.tablecomparison;

import org.apache.commons.lang3.StringUtils;

public abstract class ObjectComparison {
    public static String concatOutputValue (String output, String key, String value) {
        if (output == null) {
            output = "";
        }

        // A null or empty value adds nothing, and a null output becomes empty text, so the result
        // is never null.
        if (StringUtils.isNotEmpty(value)) {
            output = output + key + ": " + value + ", ";
        }

        return output;
    }
}
