package net.sysaza.ml.utils;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is an util function class
 */
public class DataUtils {

	/**
	 * This method is utility function to convert from org.bson.Document to Map
	 *
	 * @param document The Document object which contains the row data in key-value pairs
	 * @return Map containing row data in key-value pairs
	 */

	public static Map<String, String> convertToMap(@NonNull Document document) {
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, Object> entry : document.entrySet()) {
			String key = entry.getKey();
			// A key containing "$" keeps only the text after its first "$", so "a$b" becomes "b"
			// and "a$b$c" becomes "b$c".
			if (key.contains("$")) {
				key = key.substring(key.indexOf('$') + 1);
			}
			// When two keys strip to the same name, the first entry in the document's iteration
			// order wins and later ones are dropped.
			if (map.containsKey(key)) {
				continue;
			}
			// Null values are stored as the empty string, so the map never holds null values.
			map.put(key, entry.getValue() == null ? "" : entry.getValue().toString());
		}
		return map;
	}
}
