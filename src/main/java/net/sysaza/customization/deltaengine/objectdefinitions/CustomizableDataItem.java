package net.sysaza.customization.deltaengine.objectdefinitions;

import java.util.List;
import java.util.Map;

/**
 * The customizable parts of a data item (DataItems): a synonym is identified by where it applies
 * (families, modules, application, join table, table lookup, subtable).
 */
public final class CustomizableDataItem extends ObjectDefinition {

    private static final CustomizableDataItem INSTANCE = new CustomizableDataItem();

    private CustomizableDataItem() {
        // A synonym row is identified by all six fields together. Two synonyms that differ in any
        // one of them are distinct rows.
        super(Map.of("Synonyms",
            List.of("SynFamily", "SynModule", "ApplicationName", "JoinTable", "TableLookupDataItem", "SubtableField")));
    }

    public static CustomizableDataItem getInstance() {
        return INSTANCE;
    }
}
