package net.sysaza.utilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Null-safe readers of document fields, and small helpers on ids and data types.
 */
public final class DataUtils {

    private DataUtils() {
    }

    /**
     * @return the field as text (non-text values through toString), or defaultValue when the
     * document or the field is missing or null
     */
    public static String getDocString(@Nullable Document doc, String key, String defaultValue) {
        final Object value = doc == null ? null : doc.get(key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * @return the field as a boolean (text "true"/"false" accepted), or defaultValue when missing
     */
    public static boolean getDocBool(@Nullable Document doc, String key, boolean defaultValue) {
        final Object value = doc == null ? null : doc.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any text other than "true" in any case gives false, not defaultValue; a number or
        // another type gives defaultValue.
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }

    /**
     * @return the field as an int (numbers and numeric text accepted), or defaultValue when it is
     * missing or not a number
     */
    public static int getDocInt(@Nullable Document doc, String key, int defaultValue) {
        final Object value = doc == null ? null : doc.get(key);
        if (value instanceof Number) {
            // intValue follows the number's type: a long beyond int range keeps only its low 32
            // bits, and a double is cut toward zero.
            return ((Number) value).intValue();
        }
        // Text is read as a double, so "12.9" gives 12 and "1e3" gives 1000, and beyond int range
        // the cast stops at Integer.MAX_VALUE or MIN_VALUE. Text that is not a number gives
        // defaultValue, which survives the double round trip exactly.
        return value instanceof String ? (int) NumberUtils.toDouble((String) value, defaultValue) : defaultValue;
    }

    /**
     * A field holding anything other than a nested document gives defaultValue, as a missing one
     * does.
     */
    public static Document getDocument(@Nullable Document doc, String key, Document defaultValue) {
        final Object value = doc == null ? null : doc.get(key);
        return value instanceof Document ? (Document) value : defaultValue;
    }

    /**
     * @return the list held by the field, or defaultValue when the field is missing or not a list
     */
    public static List<Document> getDocList(@Nullable Document doc, String key, List<Document> defaultValue) {
        return getList(doc, key, defaultValue);
    }

    public static List<String> getStringList(@Nullable Document doc, String key, List<String> defaultValue) {
        return getList(doc, key, defaultValue);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> getList(@Nullable Document doc, String key, List<T> defaultValue) {
        final Object value = doc == null ? null : doc.get(key);
        // The elements are not checked, so a list of another element type is returned as it is. It
        // fails with ClassCastException only where an element is read as T.
        return value instanceof List ? (List<T>) value : defaultValue;
    }

    /**
     * @return a JSON array of the documents
     */
    public static @NonNull String listToJSON(@NonNull List<Document> list) {
        // An empty list gives [].
        return list.stream().map(Document::toJson).collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * @return the fields of the document as text, in order; null fields are left out
     */
    public static @NonNull Map<String, String> convertToMap(@NonNull Document doc) {
        // LinkedHashMap keeps the document's field order.
        final Map<String, String> map = new LinkedHashMap<>();
        doc.forEach((key, value) -> {
            if (value != null) {
                map.put(key, value.toString());
            }
        });
        return map;
    }

    /**
     * Removes the system fields (named nw...) from the document.
     */
    public static void stripNwFields(@NonNull Document doc) {
        // This works through the key view, so the document itself changes. The match is
        // case-sensitive: a field starting with Nw or NW stays.
        doc.keySet().removeIf(key -> key.startsWith("nw"));
    }

    public static @NonNull String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Puts 32 hexadecimal digits into the dashed form of a UUID (8-4-4-4-12).
     */
    public static @NonNull String formatUUID(@NonNull String hex) {
        // Needs at least 20 characters, else StringIndexOutOfBoundsException; anything past 32
        // ends up in the last group. E.g. 32 digits split as 8, 4, 4, 4 and 12.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /**
     * @return the sort direction of an index field: -1 for "DESC", a number as it is, else 1
     */
    public static int getIndexType(@Nullable Object indexType) {
        if (indexType instanceof Number) {
            return ((Number) indexType).intValue();
        }
        // Only "DESC" in upper case gives -1; "desc", null and any other value give 1.
        return "DESC".equals(indexType) ? -1 : 1;
    }

    /**
     * @return whether the data type holds plain text (Text, Label, TextArea, TextEditor, Email,
     * Link, Color, Phone), in any case
     */
    public static boolean checkIfTextType(@Nullable String dataType) {
        // Null gives false, here and in checkIfCompositeControl.
        return StringUtils.equalsAnyIgnoreCase(dataType, "Text", "Label", "TextArea", "TextEditor", "Email",
                "Link", "Color", "Phone");
    }

    /**
     * @return whether the data type is a composite control (Name or Address), in any case
     */
    public static boolean checkIfCompositeControl(@Nullable String dataType) {
        return StringUtils.equalsAnyIgnoreCase(dataType, "Name", "Address");
    }
}
