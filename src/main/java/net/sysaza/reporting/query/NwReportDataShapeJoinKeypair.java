/*
 * Pairs one field name of the parent shape (primaryKey) with one field name of the joined shape
 * (foreignKey). NwReportDataShape checks each side against the matching shape's field list, and
 * NwReportDataShapeJoinDetail equality compares lists of these pairs.
 */
package net.sysaza.reporting.query;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class NwReportDataShapeJoinKeypair {

    @NwDataField(key = "primaryKey", required = true, type = NwDataFieldType.TEXT)
    private String primaryKey;

    @NwDataField(key = "foreignKey", required = true, type = NwDataFieldType.TEXT)
    private String foreignKey;

    public NwReportDataShapeJoinKeypair() {
        // Allows the object to be (de)serialized
    }

    public NwReportDataShapeJoinKeypair(@NonNull String primaryKey, @NonNull String foreignKey) {
        this.primaryKey = primaryKey;
        this.foreignKey = foreignKey;
    }

    public String getPrimaryKey() {
        return this.primaryKey;
    }

    public String getForeignKey() {
        return this.foreignKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NwReportDataShapeJoinKeypair that = (NwReportDataShapeJoinKeypair) o;
        // Objects.equals also accepts null keys, for example on an instance from the no-argument
        // constructor; the pair is directional, so (a, b) and (b, a) are not equal.
        return Objects.equals(this.primaryKey, that.primaryKey) && Objects.equals(this.foreignKey, that.foreignKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primaryKey, foreignKey);
    }

}
