package net.sysaza.customization.deltaengine.objectdefinitions;

import java.util.List;
import java.util.Map;

/**
 * The customizable parts of a list lookup (Lookups): a key is identified by its value.
 */
public final class CustomizableListLookup extends ObjectDefinition {

    private static final CustomizableListLookup INSTANCE = new CustomizableListLookup();

    private CustomizableListLookup() {
        // A lookup key row is identified by LookupValue alone, so two rows with the same value
        // stand for the same key.
        super(Map.of("LookupKeys", List.of("LookupValue")));
    }

    public static CustomizableListLookup getInstance() {
        return INSTANCE;
    }
}
