/*
 * Maps each customizable table name to the ObjectDefinition that describes its records, and
 * answers lookups by name. Five entries reuse the shared definition instances. TableSchemas,
 * LogicBlocks and Menus are built inline as anonymous subclasses, and the first two of these
 * supply their own validator. LogicBlocks and Menus declare no keyed subtables.
 */
package net.sysaza.customization.deltaengine.objectdefinitions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.customization.validations.CustomizationLogicBlockValidation;
import net.sysaza.customization.validations.CustomizationObjectValidation;
import net.sysaza.customization.validations.CustomizationTableSchemaValidation;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The tables whose records can be customized, and the definition of each.
 */
public final class CustomizableTable {

    /**
     * The map is immutable, rejects null and duplicate keys, and fits Map.of's ten-pair limit with
     * its eight entries. Lookups are case-sensitive, so "applications" is not found.
     */
    private static final Map<String, ObjectDefinition> DEFINITIONS = Map.of(
        "Applications", CustomizableApplication.getInstance(),
        "AppSettings", CustomizableAppSetting.getInstance(),
        "DataItems", CustomizableDataItem.getInstance(),
        "Lookups", CustomizableListLookup.getInstance(),
        "WorkflowHeader", CustomizableWorkflow.getInstance(),
        "TableSchemas", new ObjectDefinition(Map.of(
            "Fields", List.of("Field"),
            "Indexes", List.of("IndexId"),
            "IndexFields", List.of("IndexId", "IndexFieldName"))) {
            @Override
            public CustomizationObjectValidation getObjectValidator() {
                return new CustomizationTableSchemaValidation();
            }
        },
        "LogicBlocks", new ObjectDefinition(Map.of()) {
            @Override
            public CustomizationObjectValidation getObjectValidator() {
                return new CustomizationLogicBlockValidation();
            }
        },
        "Menus", new ObjectDefinition(Map.of()) {
        });

    private CustomizableTable() {
    }

    /**
     * @return the definition of the table's records, or null if they cannot be customized.
     */
    public static @Nullable ObjectDefinition getDefinitionFromTable(@Nullable String table) {
        // The null check is needed because a Map.of map throws NullPointerException on get(null).
        return table == null ? null : DEFINITIONS.get(table);
    }

    public static boolean isCustomizableTable(@Nullable String table) {
        // Checked for null first because containsKey(null) also throws on a Map.of map.
        return table != null && DEFINITIONS.containsKey(table);
    }

    public static @NonNull Set<String> getCustomizableTables() {
        // This is the immutable map's key set, so callers cannot add to it or remove from it.
        return DEFINITIONS.keySet();
    }
}
