/*
 * Holds one weighted option of a field value generator's custom distribution, pairing a stored
 * percentage with the value to use. After deserialization, buildPercentage scales the stored
 * fraction into a whole-number percentage, stored in percentage alongside the raw value.
 */
package net.sysaza.datagenerator.model;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

/**
 * Custom distribution info for field value generator
 */
@NwDataEnabled
public class FieldValueGeneratorCustomDistributionPercentagesSTRow {
    public static final String FIELD_VALUE_GEN_CUSTOM_DIST_PERCENTAGE_KEY = "FieldValueGenCustomDistPercentage";
    public static final String FIELD_VALUE_GEN_CUSTOM_DIST_PERCENTAGE_VALUE_KEY = "FieldValueGenCustomDistPercentValue";

    /**
     * Read from storage as a number and converted when the stored type differs; it is scaled by
     * 100 after loading.
     */
    @NwDataField(key = FIELD_VALUE_GEN_CUSTOM_DIST_PERCENTAGE_KEY, type = NwDataFieldType.NUMBER, required = true, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Double storedPercentage;

    /**
     * Stored percentage multiplied by 100 and rounded, built after deserialization
     */
    private long percentage;

    /**
     * Optional value of any stored type; a missing entry leaves it null.
     */
    @NwDataField(key = FIELD_VALUE_GEN_CUSTOM_DIST_PERCENTAGE_VALUE_KEY, type = NwDataFieldType.OBJECT)
    private NwChameleonObject value;

    // **********
    // Getters
    // **********

    public long getPercentage() {
        return percentage;
    }

    public NwChameleonObject getValue() {
        return value;
    }

    // **********
    // Logic
    // **********

    @NwDataPostDeserialization
    public void buildPercentage() {
        // Math.round of 0.125 times 100 gives 13; a null stored value would fail on unboxing.
        percentage = Math.round(storedPercentage * 100);
    }
}
