package net.sysaza.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helpers on documents and their values.
 */
public final class NwDocumentUtils {

    private NwDocumentUtils() {
    }

    /**
     * @return a new list of the elements of value (when it is a list) that are of the given type;
     * empty when value is not a list
     */
    public static <T> @NonNull List<T> safeTypeList(@Nullable Object value, @NonNull Class<T> type) {
        final List<T> result = new ArrayList<>();
        // Null and values that are not lists, arrays included, give an empty list, never null.
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                // Null elements and elements of other types are dropped, so the result can be
                // shorter than the source. [1, "a", null] with String.class gives ["a"].
                if (type.isInstance(element)) {
                    result.add(type.cast(element));
                }
            }
        }
        return result;
    }

    /**
     * @return the field as interned text, or null when it is missing
     */
    public static @Nullable String internDocString(@NonNull Document doc, @NonNull String key) {
        // A field of another type is turned into text, so the integer 5 gives "5". A missing key
        // or a null value gives null.
        return NwStringUtils.safeIntern(Objects.toString(doc.get(key), null));
    }

    /**
     * @return the documents as a JSON array
     */
    public static @NonNull String docListToJson(@NonNull List<Document> docs) {
        return DataUtils.listToJSON(docs);
    }
}
