package net.sysaza.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A hint to the client about how to show a record: on a table (Schema), optionally a field or
 * subtable field and the header or detail part, the hint types to apply (HideField,
 * DisableField, RefreshDisplay, RecordUpdated ...), and whether the user may change it (Locked).
 */
public final class InterfaceHints {

    private final Document hint;

    private InterfaceHints(Document hint) {
        this.hint = hint;
    }

    /**
     * @return the hints as documents, for the UserInterfaceHints of a reply
     */
    public static @NonNull List<Document> getDocumentList(@Nullable Collection<InterfaceHints> hints) {
        // Each hint is copied one level deep into a new document, so its HintTypes list stays
        // shared. Null gives an empty, modifiable list.
        return hints == null ? new ArrayList<>()
                : hints.stream().map(each -> new Document(each.hint)).collect(Collectors.toList());
    }

    /**
     * Builds hints; a builder may be reused, each build takes the values set so far.
     */
    public static final class Builder {
        private String schema;
        private String field;
        private String subTableField;
        private String headerDetail;
        private String detailApplicationName;
        private boolean locked;
        /**
         * Values persist between builds: building twice without changes gives equal hints, and
         * hint types accumulate.
         */
        private final List<String> hintTypes = new ArrayList<>();

        public @NonNull Builder setSchema(String schema) {
            this.schema = schema;
            return this;
        }

        public @NonNull Builder setField(String field) {
            this.field = field;
            return this;
        }

        public @NonNull Builder setSubTableField(String subTableField) {
            this.subTableField = subTableField;
            return this;
        }

        /**
         * @param headerDetail the part of a header-detail application: header or detail
         */
        public @NonNull Builder setHeaderDetail(String headerDetail) {
            this.headerDetail = headerDetail;
            return this;
        }

        /**
         * @param detailApplicationName the detail application a detail hint applies to
         */
        public @NonNull Builder setDetailApplicationName(String detailApplicationName) {
            this.detailApplicationName = detailApplicationName;
            return this;
        }

        public @NonNull Builder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public @NonNull Builder addHintType(@NonNull String hintType) {
            hintTypes.add(hintType);
            return this;
        }

        /**
         * @return the hint types added so far
         */
        public @NonNull List<String> getHintTypes() {
            // This is a read-only view, and it shows hint types added after the call.
            return Collections.unmodifiableList(hintTypes);
        }

        public @NonNull InterfaceHints build() {
            // Schema is always written, even when null. HintTypes is copied, so later addHintType
            // calls leave built hints unchanged.
            final Document hint = new Document("Schema", schema).append("HintTypes", new ArrayList<>(hintTypes));
            // Optional entries are written only when set, so the document has no key rather than a
            // null value.
            if (field != null) {
                hint.append("Field", field);
            }
            if (subTableField != null) {
                hint.append("SubTableField", subTableField);
            }
            if (headerDetail != null) {
                hint.append("HeaderDetail", headerDetail);
            }
            if (detailApplicationName != null) {
                hint.append("DetailApplicationName", detailApplicationName);
            }
            // Locked is written only when true.
            if (locked) {
                hint.append("Locked", true);
            }
            return new InterfaceHints(hint);
        }
    }
}
