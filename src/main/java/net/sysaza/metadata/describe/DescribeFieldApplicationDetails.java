package net.sysaza.metadata.describe;

import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.applications.ApplicationUtils;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class DescribeFieldApplicationDetails {
    @NwDataField(key = "Filterable", nullable = true, type = NwDataFieldType.TRUEFALSE)
    private Boolean filterable;

    @NwDataField(key = "Locked", nullable = true, type = NwDataFieldType.TRUEFALSE)
    private Boolean locked;

    @NwDataField(key = "UseDynamicFields", nullable = true, type = NwDataFieldType.TRUEFALSE)
    private Boolean useDynamicFields;

    @NwDataField(key = "PrimarySearchField", nullable = true, type = NwDataFieldType.TEXT)
    private String primarySearchField;

    @NwDataField(key = "SecondarySearchField", nullable = true, type = NwDataFieldType.TEXT)
    private String secondarySearchField;

    @NwDataField(key = "TertiarySearchField", nullable = true, type = NwDataFieldType.TEXT)
    private String tertiarySearchField;

    @NwDataField(key = "DynamicTableLookup", nullable = true, type = NwDataFieldType.TEXT)
    private String dynamicTableLookup;

    /**
     * Holds any type; a Boolean false is stored as null by `setDefaultValue`.
     */
    @NwDataField(key = "DefaultValue", nullable = true, unknownType = true)
    private Object defaultValue;

    public DescribeFieldApplicationDetails() {
    }

    /**
     * `tableBeingDescribed`, `currentTable` and `fieldDepth` are only passed on to
     * `ApplicationUtils.isFieldFilterable`.
     */
    public DescribeFieldApplicationDetails(@NonNull NwContext nwCtx, @NonNull DataDictBuilder fieldDdb,
                                           @NonNull BdmProcessor tableBeingDescribed, @NonNull BdmProcessor currentTable,
                                           int fieldDepth) {
        Objects.requireNonNull(fieldDdb, "DataDictBuilder can not be null");
        this.setLocked(fieldDdb.isLocked());
        this.setDynamicTableLookup(fieldDdb.getDynamicTableLookup());
        this.setDefaultValue(fieldDdb.getDataItemDefaultVal());
        this.setUseDynamicFields(fieldDdb.isUseDynamicTableLookupFields());
        this.setFilterable(ApplicationUtils.isFieldFilterable(nwCtx, fieldDdb, tableBeingDescribed, currentTable, fieldDepth));
        // Related-table search fields are filled only for items with a non-empty table reference;
        // otherwise all three stay null.
        if (StringUtils.isNotEmpty(fieldDdb.getBdmReference())) {
            try {
                // A missing table is logged and raised as `DESCRIBE_ERROR_FETCHING_RELATED_TABLE`;
                // being a runtime exception, it is not caught by the `NwException` handler below.
                if (!BdmProcessor.bdmExists(nwCtx, fieldDdb.getBdmReference())) {
                    NwServerLogger.info(() -> String.format("Related table: [%1$s] specified on Data Item [%2$s] does not exist. About to throw [%3$s]",
                            fieldDdb.getBdmReference(), fieldDdb.getName(), NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_RELATED_TABLE.name()));
                    throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_RELATED_TABLE, fieldDdb.getBdmReference());
                }
                BdmProcessor relatedTable = BdmProcessor.createBdmProcessor(nwCtx, fieldDdb.getBdmReference());
                if (relatedTable != null) {
                    // The item's own typeahead field wins over the related table's field. For
                    // example, an empty primary typeahead and a related lookup field "Name" give
                    // "Name". If both are empty, the setter stores null.
                    setPrimarySearchField(StringUtils.isNotEmpty(fieldDdb.getPrimaryTypeAheadField()) ? fieldDdb.getPrimaryTypeAheadField() : relatedTable.getLookupField());
                    setSecondarySearchField(StringUtils.isNotEmpty(fieldDdb.getSecondaryTypeAheadField()) ? fieldDdb.getSecondaryTypeAheadField() : relatedTable.getSecondaryLookupField());
                    setTertiarySearchField(StringUtils.isNotEmpty(fieldDdb.getTertiaryTypeAheadField()) ? fieldDdb.getTertiaryTypeAheadField() : relatedTable.getTertiaryLookupField());
                }
            } catch (NwException ex) {
                NwServerLogger.info(() -> String.format("Error occurred while fetching related table: %1$s for dataItem: %2$s to add ApplicationDetails to its FieldDescription. About to throw %3$s", fieldDdb.getBdmReference(), fieldDdb.getName(), NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE.name()), ex);
                throw new NwMetadataRuntimeException(ex, false, NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE, fieldDdb.getBdmReference());
            }
        }
    }

    /**
     * False is stored as null, so `getFilterable` returns either true or null, never false.
     */
    private void setFilterable(boolean filterable) {
        this.filterable = filterable ? true : null;
    }

    private void setLocked(boolean locked) {
        this.locked = locked ? true : null;
    }

    private void setUseDynamicFields(boolean useDynamicFields) {
        this.useDynamicFields = useDynamicFields ? true : null;
    }

    private void setDynamicTableLookup(String dynamicTableLookup) {
        this.dynamicTableLookup = dynamicTableLookup;
    }

    /**
     * Only Boolean values are filtered: true is kept and false becomes null, while strings,
     * numbers and other values are kept as given.
     */
    private void setDefaultValue(Object defaultValue) {
        if (defaultValue instanceof Boolean) {
            this.defaultValue = ((boolean) defaultValue) ? defaultValue : null;
        } else {
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Empty strings are stored as null; the same rule applies to the secondary and tertiary
     * setters.
     */
    public void setPrimarySearchField(String primarySearchField) {
        this.primarySearchField = StringUtils.isNotEmpty(primarySearchField) ? primarySearchField : null;
    }

    public void setSecondarySearchField(String secondarySearchField) {
        this.secondarySearchField = StringUtils.isNotEmpty(secondarySearchField) ? secondarySearchField : null;
    }

    public void setTertiarySearchField(String tertiarySearchField) {
        this.tertiarySearchField = StringUtils.isNotEmpty(tertiarySearchField) ? tertiarySearchField : null;
    }

    public @Nullable Boolean getFilterable() {
        return filterable;
    }

    public String getPrimarySearchField() {
        return primarySearchField;
    }

    public String getSecondarySearchField() {
        return secondarySearchField;
    }

    public String getTertiarySearchField() {
        return tertiarySearchField;
    }

    public String getDynamicTableLookup() {
        return dynamicTableLookup;
    }

    /**
     * Serialization errors are logged and rethrown as runtime
     * `DESCRIBE_FIELD_APPLICATION_DETAILS_SERIALIZATION_FAILED`, so callers need not handle a
     * checked exception.
     */
    public Document toDocument() {
        try {
            return NwDataUtils.objectToDocument(this);
        } catch (NwSysDataUtilsException ex) {
            NwServerLogger.info(() -> "Failed to Serialize DescribeFieldApplicationDetails", ex);
            throw new NwMetadataRuntimeException(ex, NwMetadataRuntimeException.ErrorCode.DESCRIBE_FIELD_APPLICATION_DETAILS_SERIALIZATION_FAILED);
        }
    }
}
