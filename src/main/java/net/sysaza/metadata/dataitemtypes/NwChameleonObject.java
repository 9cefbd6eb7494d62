package net.sysaza.metadata.dataitemtypes;

import java.util.Objects;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The value of an Object field that takes the type of a data item (a "chameleon" value): the data
 * item's name and type, the value itself, of any type, and for a number its decimal places.
 */
@NwDataEnabled
public class NwChameleonObject {

    @NwDataField(key = "dataItemName", type = NwDataFieldType.TEXT)
    private String dataItemName;

    @NwDataField(key = "dataItemType", type = NwDataFieldType.TEXT)
    private DataItemType dataItemType;

    @NwDataField(key = "dataItemValue", type = NwDataFieldType.OBJECT)
    private Object dataItemValue;

    /** The decimal places of a number value. */
    @NwDataField(key = "dataPrecision", type = NwDataFieldType.NUMBER)
    private Integer dataPrecision;

    public NwChameleonObject() {
        // for NwDataUtils
    }

    /**
     * Only the value is set; the name, type and precision stay null until a setter or a document
     * fills them.
     */
    public NwChameleonObject(@Nullable Object value) {
        this.dataItemValue = value;
    }

    public void setDataItemName(@Nullable String dataItemName) {
        this.dataItemName = dataItemName;
    }

    public void setDataItemType(@Nullable DataItemType dataItemType) {
        this.dataItemType = dataItemType;
    }

    public @Nullable Integer getDataPrecision() {
        return dataPrecision;
    }

    /**
     * Replaces the value.
     */
    public void setValues(@Nullable Object value) {
        // Replaces only the value; the name, type and precision are kept.
        this.dataItemValue = value;
    }

    public @Nullable Object getValue() {
        return dataItemValue;
    }

    /**
     * @return the stored "dataItemValue", as getValue.
     */
    public @Nullable Object getDataItemValue() {
        return dataItemValue;
    }

    public @Nullable String getValueAsString() {
        return dataItemValue == null ? null : dataItemValue.toString();
    }

    /**
     * @return whether there is no value, or the value is an empty text.
     */
    public boolean isEmpty() {
        // Only the empty String counts; a blank text, a zero or an empty collection is not empty.
        return dataItemValue == null || "".equals(dataItemValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NwChameleonObject that = (NwChameleonObject) o;
        // All four fields take part, so the same value under another name, type or precision is
        // not equal; hashCode uses the same four.
        return Objects.equals(dataItemName, that.dataItemName) && Objects.equals(dataItemType, that.dataItemType)
            && Objects.equals(dataItemValue, that.dataItemValue) && Objects.equals(dataPrecision, that.dataPrecision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataItemName, dataItemType, dataItemValue, dataPrecision);
    }
}
