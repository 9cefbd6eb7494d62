package net.sysaza.cubes.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A field of a Cube's decisional data rows that is shown with the row but is not a dimension or a
 * metric; the values that rows already hold are kept when the rows are rewritten.
 */
@NwDataEnabled
public class CubeDisplayField {

    @NwDataField(key = "CubeDisplayFieldAlias", type = NwDataFieldType.TEXT, required = true)
    private String displayFieldName;

    public String getDisplayFieldName() {
        return displayFieldName;
    }

    /**
     * Copies into {@code preExisting} the display field values that the row holds.
     */
    public static void extractPreExistingDisplayFieldsFromDecisionalDataRecord(@NonNull Map<String, Object> preExisting,
        @NonNull Document row, @NonNull List<String> displayFieldAliasFields) {
        // Only aliases the row holds are copied, so an absent alias leaves any earlier entry in
        // preExisting as it was. An alias present with null is copied as null.
        for (String alias : displayFieldAliasFields) {
            if (row.containsKey(alias)) {
                preExisting.put(alias, row.get(alias));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the alias alone, matching hashCode.
        return this == o || o != null && getClass() == o.getClass() && Objects.equals(displayFieldName, ((CubeDisplayField) o).displayFieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(displayFieldName);
    }
}
