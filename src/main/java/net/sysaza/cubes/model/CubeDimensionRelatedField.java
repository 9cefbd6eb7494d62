/*
 * Holds one related field that a Cube can show with its dimensions: its name, the looked-up table
 * that holds it, and an enabled flag, each read and written by the data layer under its
 * NwDataField key. The no-argument constructor serves that data mapping, and the two-argument one
 * builds an entry in code. Equality and hashing cover all three fields, so two entries with the
 * same name and table still differ when only one is enabled.
 */
package net.sysaza.cubes.model;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A field of a table looked up from a Cube's continuous table, named "LookupField_RelatedField",
 * that the Cube may show with its dimensions when enabled.
 */
@NwDataEnabled
public class CubeDimensionRelatedField {

    @NwDataField(key = "CubeDimensionRelatedField", type = NwDataFieldType.TEXT, required = true)
    private String dimensionRelatedFieldName;

    /**
     * Not marked required, unlike the name.
     */
    @NwDataField(key = "CubeDimensionRelatedFieldTable", type = NwDataFieldType.TEXT)
    private String dimensionRelatedFieldTable;

    /**
     * A primitive, so it is false until set.
     */
    @NwDataField(key = "CubeDimensionRelatedFieldEnabled", type = NwDataFieldType.TRUEFALSE)
    private boolean dimensionRelatedFieldEnabled;

    public CubeDimensionRelatedField() {
        // for NwDataUtils
    }

    /**
     * Leaves the field disabled; callers turn it on with setDimensionRelatedFieldEnabled.
     */
    public CubeDimensionRelatedField(@NonNull String dimensionRelatedFieldName, @NonNull String dimensionRelatedFieldTable) {
        this.dimensionRelatedFieldName = dimensionRelatedFieldName;
        this.dimensionRelatedFieldTable = dimensionRelatedFieldTable;
    }

    public String getDimensionRelatedFieldName() {
        return dimensionRelatedFieldName;
    }

    /**
     * @return the looked-up table that holds the field.
     */
    public String getDimensionRelatedFieldTable() {
        return dimensionRelatedFieldTable;
    }

    public boolean isDimensionRelatedFieldEnabled() {
        return dimensionRelatedFieldEnabled;
    }

    public void setDimensionRelatedFieldEnabled(boolean dimensionRelatedFieldEnabled) {
        this.dimensionRelatedFieldEnabled = dimensionRelatedFieldEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CubeDimensionRelatedField that = (CubeDimensionRelatedField) o;
        // The enabled flag is part of identity, so toggling it changes equals and hashCode; don't
        // toggle an entry while it sits in a hash-based set or map.
        return dimensionRelatedFieldEnabled == that.dimensionRelatedFieldEnabled
            && Objects.equals(dimensionRelatedFieldName, that.dimensionRelatedFieldName)
            && Objects.equals(dimensionRelatedFieldTable, that.dimensionRelatedFieldTable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimensionRelatedFieldName, dimensionRelatedFieldTable, dimensionRelatedFieldEnabled);
    }
}
