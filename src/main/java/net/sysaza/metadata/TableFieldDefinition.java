package net.sysaza.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * No table is named here, so instances are built from subtable rows.
 */
@NwDataEnabled
public class TableFieldDefinition extends NwGenericObject
{
    @NwDataField(key = "Field", type = NwDataFieldType.TEXT)
    private String name;

    @NwDataField(key = "Field_DataItemType", type = NwDataFieldType.SCHEMA_LOOKUP)
    private DataItemType type;

    @NwDataField(key = "WorkField", type = NwDataFieldType.TRUEFALSE)
    private boolean isWorkField;

    @NwDataField(key = "MasterLookup", type = NwDataFieldType.TRUEFALSE)
    private boolean isTableLookupField;

    @NwDataField(key = "Locked", type = NwDataFieldType.TRUEFALSE)
    private boolean isLockedField;

    @NwDataField(key = "Required", type = NwDataFieldType.TRUEFALSE)
    private boolean isRequiredField;

    @NwDataField(key = "TypeAheadOnly", type = NwDataFieldType.TRUEFALSE)
    private boolean isTypeAheadOnlyField;


    // Only set when the type is read from the data item in getAndSetType; null otherwise.
    private String listLookupType;

    /**
     * Build table fields definitions from a list of NW format documents.
     *
     * @param tableFields
     *        the NW format table fields
     * @return the table field definitions
     * @throws NwException
     *         In the event of unexpected data state
     */
    public static List<TableFieldDefinition> buildFieldDefinitionsFromTableFields(
        @NonNull final List<Document> tableFields) throws NwException
    {
        final List<TableFieldDefinition> tableFieldsList = new ArrayList<>();
        // A null list gives an empty result even though the parameter is marked NonNull.
        if(tableFields != null)
        {
            for(final Document field : tableFields)
            {
                tableFieldsList.add(NwDataUtils.documentToObject(TableFieldDefinition.class, field));
            }
        }
        return tableFieldsList;
    }

    /**
     * Returns the table field name
     *
     * @return the table field name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Setter for the field name
     * 
     * @param name
     *        the name to set
     */
    public void setName(final String name)
    {
        this.name = name;
    }

    /**
     * Reads the table field data item type from the database, if it has not already
     * been loaded.
     * 
     * @param nwCtx
     *        The nwCtx.
     * @return the data item value
     * @throws NwSysDataAccessException
     *         In the event of unexpected data state
     */
    public DataItemType getAndSetType(final NwContext nwCtx) throws NwSysDataAccessException
    {
        // The type is read lazily, once per instance; listLookupType is set only on this path, so
        // a type from the document or setType leaves it null.
        if(type == null)
        {
            final Document dataItemDoc =
                DataItemUtilities.readDataItem(nwCtx, name, nwCtx.getLifecycle());
            // A missing or unrecognised DataItemType ends in a NullPointerException naming the
            // field, raised after listLookupType has already been assigned.
            type = DataItemType.getEnum(dataItemDoc.getString("DataItemType"));
            listLookupType = dataItemDoc.getString("LookupType");
            Objects.requireNonNull(type, "No data item type was found for field: " + name);
        }
        return type;
    }

    /**
     * Returns the data item for the table field
     *
     * @return the data item value
     */
    public DataItemType getType()
    {
        return type;
    }

    /**
     * Sets the data item for the table field
     *
     * @param type
     *        the type of data item to set
     */
    public void setType(final DataItemType type)
    {
        this.type = type;
    }

    /**
     * Sets whether the table field is locked
     *
     * @param isLockedField
     *        whether a field is locked.
     */
    public void setIsLockedField(final boolean isLockedField)
    {
        this.isLockedField = isLockedField;
    }

    /**
     * Returns whether the table field is a work field
     *
     * @return true if the table field is a work field. false otherwise.
     */
    public boolean isWorkField()
    {
        return isWorkField;
    }

    /**
     * Returns whether the table field is a table lookup field
     *
     * @return true if the table field is a table lookup field. false otherwise.
     */
    public boolean isTableLookupField()
    {
        return isTableLookupField;
    }

    /**
     * Returns whether the table field is locked
     *
     * @return true if the table field is locked. false otherwise.
     */
    public boolean isLockedField()
    {
        return isLockedField;
    }

    /**
     * Returns whether the table field is required
     *
     * @return true if the table field is required. false otherwise.
     */
    public boolean isRequiredField()
    {
        return isRequiredField;
    }

    /**
     * Returns whether the table field is TypeAhead Only
     *
     * @return true if the table field is TypeAhead Only. false otherwise.
     */
    public boolean isTypeAheadOnlyField()
    {
        return isTypeAheadOnlyField;
    }

    /**
     * Returns the listLookupType (only set when the type was read from the data item)
     *
     * @return the listLookupType, or null if it was not read
     */
    public String getListLookupType()
    {
        return listLookupType;
    }

    /**
     * Sets whether the table field is required
     * 
     * @param required
     *        whether a field is required
     */
    public void setIsRequired(final boolean required)
    {
        isRequiredField = required;
    }

    /**
     * Returns whether this model object is equal to the passed object
     *
     * @return true if the passed object is a TableFieldDefinition with the same field
     *         values as this object, false otherwise
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equals(final Object value)
    {
        if(this == value)
        {
            return true;
        }
        if(value == null || getClass() != value.getClass())
        {
            return false;
        }
        final TableFieldDefinition other = (TableFieldDefinition) value;
        if(!StringUtils.equals(name, other.name))
        {
            return false;
        }
        if(type != other.type)
        {
            return false;
        }
        // listLookupType is part of equality, so a field whose type was read lazily may not equal
        // an otherwise identical field whose type was set directly.
        if(!StringUtils.equals(listLookupType, other.listLookupType))
        {
            return false;
        }
        if(isWorkField != other.isWorkField)
        {
            return false;
        }
        if(isTableLookupField != other.isTableLookupField)
        {
            return false;
        }
        if(isLockedField != other.isLockedField)
        {
            return false;
        }
        if(isRequiredField != other.isRequiredField)
        {
            return false;
        }
        return isTypeAheadOnlyField == other.isTypeAheadOnlyField;
    }

    /**
     * Returns the hash code for this model object
     *
     * @return the hash code for this model object
     */
    @Override
    public int hashCode()
    {
        // This hashes the same fields equals compares, keeping the two consistent.
        return Objects.hash(name, type, listLookupType, isWorkField, isTableLookupField,
            isLockedField, isRequiredField, isTypeAheadOnlyField);
    }
}
