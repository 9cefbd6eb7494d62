/*
 * Lists, in one shared instance, the columns that identify the rows of each subtable of an
 * application record. Most subtables are keyed by one column, while list fields, schema lists,
 * actions and controls need several columns. The class also supplies the validator for application
 * records and a pre-processor for the list view's key change. A list field is now keyed by
 * TableSchema and Field, where the old key used Field alone.
 */
package net.sysaza.customization.deltaengine.objectdefinitions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.customization.mergers.MergingPreProcessor;
import net.sysaza.customization.mergers.ModifiedListViewKeyChangePreProcessor;
import net.sysaza.customization.validations.CustomizationObjectValidation;
import net.sysaza.customization.validations.applications.CustomizationApplicationValidationImpl;

/**
 * The customizable parts of an application (Applications): the keys that identify the rows of each
 * subtable. "ListFieldSelectionOld" is the former key of the list view's rows, kept to remap
 * customizations made under it.
 */
public final class CustomizableApplication extends ObjectDefinition {

    /**
     * RowActions and FormActions share this list because both identify rows by the same three
     * columns.
     */
    private static final List<String> ACTION_KEYS = List.of("AppLinkName", "LogicBlockLookup", "ActionName");

    /**
     * Created once when the class loads; the private constructor keeps this the only instance.
     */
    private static final CustomizableApplication INSTANCE = new CustomizableApplication();

    private CustomizableApplication() {
        // Uses Map.ofEntries because Map.of takes at most ten pairs and there are sixteen here.
        // The result is immutable, throws on a duplicate key, and has no set iteration order.
        super(Map.ofEntries(
            Map.entry("FieldSelection", List.of("Field")),
            Map.entry("ListFieldSelection", List.of("TableSchema", "Field")),
            Map.entry("ListFieldSelectionOld", List.of("Field")),
            Map.entry("SchemaListFieldSelection", List.of("SchemaList", "Field")),
            Map.entry("CardLayoutFieldSelection", List.of("Field")),
            Map.entry("Pages", List.of("Page")),
            Map.entry("Rows", List.of("Row")),
            Map.entry("CardLayoutPages", List.of("Page")),
            Map.entry("CardLayoutRows", List.of("Row")),
            Map.entry("DetailApplications", List.of("DetailApplication")),
            Map.entry("FieldActions", List.of("LogicBlock", "ActionName", "FieldSchemaList", "FieldText")),
            Map.entry("RowActions", ACTION_KEYS),
            Map.entry("FormActions", ACTION_KEYS),
            Map.entry("ControlActions", List.of("LinkedForm", "RowFormAction", "ActionName", "TableSchema")),
            Map.entry("SearchActions", List.of("SearchLookupField")),
            Map.entry("CompositeAppSteps", List.of("CompositeStepName"))));
    }

    public static CustomizableApplication getInstance() {
        return INSTANCE;
    }

    @Override
    public CustomizationObjectValidation getObjectValidator() {
        // Returns a new validator on each call, so calls share no validator state.
        return new CustomizationApplicationValidationImpl();
    }

    @Override
    public List<MergingPreProcessor> getPreProcessors() {
        // Builds a fresh mutable list on each call, so a caller can add to it without changing
        // what other callers get.
        List<MergingPreProcessor> preProcessors = new ArrayList<>();
        preProcessors.add(new ModifiedListViewKeyChangePreProcessor());
        return preProcessors;
    }
}
