package net.sysaza.metadata.describe;

import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled
public abstract class CompositeField {

    @NwDataField(key = "Name", required = true)
    String fieldName;

    @NwDataField(key = "Type", required = true)
    DataItemType fieldType;

    @NwDataField(key = "Label", required = true)
    String label;

    @NwDataField(key = "ShortLabel", required = true)
    String shortLabel;

    /**
     * Required and Precision are boxed and nullable, so a missing value stays null and isRequired
     * or getPrecision can return null.
     */
    @NwDataField(key = "Required", nullable = true, type = NwDataFieldType.TRUEFALSE)
    Boolean required;

    @NwDataField(key = "Precision", nullable = true)
    Integer precision;

    /**
     * Package-private. It turns the checked NwException into an unchecked
     * NwMetadataRuntimeException that keeps the cause and the field name, so callers need no
     * throws clause. The failure is logged at info level first.
     */
    Document toDocument() {
        try {
            return NwDataUtils.objectToDocument(this);
        } catch (NwException ex) {
            NwServerLogger.info(() ->
                    String.format("About to throw %s for field: %s", NwMetadataRuntimeException.ErrorCode.COMPOSITE_FIELD_SERIALIZATION_FAILED.name(), this.fieldName), ex);
            throw new NwMetadataRuntimeException(ex, NwMetadataRuntimeException.ErrorCode.COMPOSITE_FIELD_SERIALIZATION_FAILED, this.fieldName);
        }
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getShortLabel() {
        return this.shortLabel;
    }

    public void setShortLabel(String shortLabel) {
        this.shortLabel = shortLabel;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public DataItemType getFieldType() {
        return this.fieldType;
    }

    public Boolean isRequired() {
        return this.required;
    }

    public Integer getPrecision() {
        return this.precision;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(DataItemType fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Takes a primitive, so this setter cannot reset the value to null; the same holds for
     * setPrecision.
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

}
