package net.sysaza.tablecomparison;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.metadata.TableFieldDefinition;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;

/**
 * A representation of a new, removed, or modified field in a {@link net.sysaza.metadata.TableDefinition}.
 *
 */
@NwDataEnabled
public class TableFieldComparison extends ObjectComparison {

    /**
     * These labels are the attribute names written into the prior and current value strings built
     * by concatOutputValue.
     */
    private static final String DATA_ITEM_TYPE = "Type";
    private static final String LIST_LOOKUP_TYPE = "List Lookup Type";
    private static final String REQUIRED_FIELD = "Required Field";
    private static final String LOCKED_FIELD = "Locked Field";
    private static final String WORK_FIELD = "Work Field";
    private static final String TABLE_LOOKUP_FIELD = "Table Lookup Field";
    private static final String TYPE_AHEAD_ONLY_FIELD = "Type Ahead Only Field";

    @NwDataField(key = "DataItem", type = NwDataFieldType.TEXT)
    private String name;

    @NwDataField(key = "FieldModificationStatus", type = NwDataFieldType.TEXT)
    private String status;

    @NwDataField(key = "DataItemTypeChanged", type = NwDataFieldType.TRUEFALSE)
    private boolean typeChanged;

    @NwDataField(key = "ListLookupTypeChanged", type = NwDataFieldType.TRUEFALSE)
    private boolean listLookupTypeChanged;

    @NwDataField(key = "RequiredChanged", type = NwDataFieldType.TRUEFALSE)
    private boolean requiredChanged;

    @NwDataField(key = "LockedChanged", type = NwDataFieldType.TRUEFALSE)
    private boolean lockedChanged;

    @NwDataField(key = "WorkFieldValueChanged", type = NwDataFieldType.TRUEFALSE)
    private boolean workFieldChanged;

    @NwDataField(key = "TableLookupFieldValueChanged", type = NwDataFieldType.TRUEFALSE)
    private boolean tableLookupFieldChanged;

    @NwDataField(key = "TypeAheadOnlyFieldValueChanged", type = NwDataFieldType.TRUEFALSE)
    private boolean typeAheadOnlyFieldChanged;

    @NwDataField(key = "PriorReleaseValue", type = NwDataFieldType.TEXTAREA)
    private String priorValue;

    @NwDataField(key = "CurrentReleaseValue", type = NwDataFieldType.TEXTAREA)
    private String currentValue;

    @NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
    private String table;

    /**
     * Default constructor
     */
    public TableFieldComparison() {
        // nothing to do
    }

    /**
     * Build the class with the name of the table this field belongs to
     *
     * @param fieldName - the data item name of the field being compared
     * @param tableName - the table name for the table that contains the field
     */
    public TableFieldComparison(String fieldName, String tableName) {
        this.name = fieldName;
        this.table = tableName;
    }

    /**
     * Status of the type attribute (true if not consistent across releases)
     */
    public boolean isTypeChanged() {
        return typeChanged;
    }

    /**
     * Status of the required attribute (true if not consistent across releases)
     */
    public boolean isRequiredChanged() {
        return requiredChanged;
    }

    /**
     * Status of the locked field attribute (true if not consistent across releases)
     */
    public boolean isLockedChanged() {
        return lockedChanged;
    }

    /**
     * Status of the work field attribute (true if not consistent across releases)
     */
    public boolean isWorkFieldChanged() {
        return workFieldChanged;
    }

    /**
     * Status of the table lookup field attribute (true if not consistent across releases)
     */
    public boolean isTableLookupFieldChanged() {
        return tableLookupFieldChanged;
    }

    /**
     * Status of the type ahead only field attribute (true if not consistent across releases)
     */
    public boolean isTypeAheadOnlyFieldChanged() {
        return typeAheadOnlyFieldChanged;
    }

    /**
     * @return The prior release values of the compared attributes
     */
    public String getPriorValue() {
        return priorValue;
    }

    /**
     * @return The current release values of the compared attributes
     */
    public String getCurrentValue() {
        return currentValue;
    }

    public boolean isListLookupTypeChanged() {
        return listLookupTypeChanged;
    }

    /**
     * All fields within the prior release are compared, any fields found only in the current release are marked differently. This method
     * builds the results as such. Uses
     * <ul>
     * <li>{@link TableFieldStatus#ADDED}</li>
     * <li>{@link #typeChanged} = false</li>
     * <li>{@link #currentValue} = the field type and properties concatenated with
     * {@link #concatOutputValue(String, String, String)}</li>
     * <li>{@link #requiredChanged} = current field isRequired == true</li>
     * <li>{@link #lockedChanged} = current field isLocked == true</li>
     * <li>{@link #workFieldChanged} = current workField == true</li>
     * <li>{@link #tableLookupFieldChanged} = current tableLookup== true</li>
     * </ul>
     *
     * @param nwCtx              - context ot evaluate the field with
     * @param currentFieldVersion - the field in the current release
     * @throws NwSysDataAccessException
     */
    public void processAddedField(NwContext nwCtx, TableFieldDefinition currentFieldVersion) throws NwSysDataAccessException {
        // An added field has no prior version, so each boolean flag simply mirrors the current
        // value. A field that is required, for example, is reported as requiredChanged = true.
        this.status = TableFieldStatus.ADDED.getValue();
        this.typeChanged = false;
        this.listLookupTypeChanged = false;
        this.requiredChanged = currentFieldVersion.isRequiredField();
        this.lockedChanged = currentFieldVersion.isLockedField();
        this.workFieldChanged = currentFieldVersion.isWorkField();
        this.tableLookupFieldChanged = currentFieldVersion.isTableLookupField();
        this.typeAheadOnlyFieldChanged = currentFieldVersion.isTypeAheadOnlyField();

        DataItemType currentFieldType = currentFieldVersion.getAndSetType(nwCtx);
        // currentValue is not reset first, so this relies on a freshly built object where it is
        // still null. How concatOutputValue treats a null start value is defined in
        // ObjectComparison.
        this.currentValue = concatOutputValue(this.currentValue, DATA_ITEM_TYPE, currentFieldType.getValue());
        this.currentValue = concatOutputValue(this.currentValue, LIST_LOOKUP_TYPE, currentFieldVersion.getListLookupType());
        this.currentValue = concatOutputValue(this.currentValue, WORK_FIELD, Boolean.toString(currentFieldVersion.isWorkField()));
        this.currentValue = concatOutputValue(this.currentValue, TABLE_LOOKUP_FIELD, Boolean.toString(currentFieldVersion.isTableLookupField()));
        this.currentValue = concatOutputValue(this.currentValue, LOCKED_FIELD, Boolean.toString(currentFieldVersion.isLockedField()));
        this.currentValue = concatOutputValue(this.currentValue, REQUIRED_FIELD, Boolean.toString(currentFieldVersion.isRequiredField()));
        this.currentValue = concatOutputValue(this.currentValue, TYPE_AHEAD_ONLY_FIELD, Boolean.toString(currentFieldVersion.isTypeAheadOnlyField()));
        // The last two characters are trimmed, which assumes concatOutputValue ends each entry
        // with a two-character separator. Shorter strings are left as they are.
        if (this.currentValue.length() > 2) {
            this.currentValue = this.currentValue.substring(0, this.currentValue.length() - 2);
        }
    }

    /**
     * Compare a prior and current field together and set the comparison fields within this class to identify any changes between
     * them. Uses:
     * <ul>
     * <li>{@link TableFieldStatus#MODIFIED}</li>
     * <li>{@link #typeChanged}</li>
     * <li>{@link #listLookupTypeChanged}</li>
     * <li>{@link #priorValue} - the prior values of the changed attributes</li>
     * <li>{@link #currentValue} - the current values of the changed attributes</li>
     * </ul>
     * and the same pair of fields for each of the boolean field attributes, which are all created with:
     * {@link #concatOutputValue(String, String, String)}.
     *
     * @param nwCtx     - context ot evaluate the field with
     * @param priorField - the prior field definition
     * @param currentField  - the current field definition to compare to the prior field
     * @throws NwSysDataAccessException
     */
    public void processModifiedField(NwContext nwCtx, TableFieldDefinition priorField, TableFieldDefinition currentField) throws NwSysDataAccessException {
        // Both strings start out empty so that only the attributes that actually differ are
        // appended. If nothing differs, both stay "".
        this.status = TableFieldStatus.MODIFIED.getValue();
        this.priorValue = "";
        this.currentValue = "";

        DataItemType priorFieldType = priorField.getAndSetType(nwCtx);
        DataItemType currentFieldType = currentField.getAndSetType(nwCtx);

        // Types are compared by reference, which assumes DataItemType values are enum constants or
        // otherwise shared instances.
        if (priorFieldType != currentFieldType) {
            this.typeChanged = true;
            this.priorValue = concatOutputValue(this.priorValue, DATA_ITEM_TYPE, priorFieldType.getValue());
            this.currentValue = concatOutputValue(this.currentValue, DATA_ITEM_TYPE, currentFieldType.getValue());
        }

        // StringUtils.equals treats two nulls as equal and a null against a value as different.
        if (!StringUtils.equals(priorField.getListLookupType(), currentField.getListLookupType())) {
            this.listLookupTypeChanged = true;
            this.priorValue = concatOutputValue(this.priorValue, LIST_LOOKUP_TYPE, priorField.getListLookupType());
            this.currentValue = concatOutputValue(this.currentValue, LIST_LOOKUP_TYPE, currentField.getListLookupType());
        }

        if (priorField.isWorkField() != currentField.isWorkField()) {
            this.workFieldChanged = true;
            this.priorValue = concatOutputValue(this.priorValue, WORK_FIELD, Boolean.toString(priorField.isWorkField()));
            this.currentValue = concatOutputValue(this.currentValue, WORK_FIELD, Boolean.toString(currentField.isWorkField()));
        }

        if (priorField.isTableLookupField() != currentField.isTableLookupField()) {
            this.tableLookupFieldChanged = true;
            this.priorValue = concatOutputValue(this.priorValue, TABLE_LOOKUP_FIELD, Boolean.toString(priorField.isTableLookupField()));
            this.currentValue = concatOutputValue(this.currentValue, TABLE_LOOKUP_FIELD, Boolean.toString(currentField.isTableLookupField()));
        }

        if (priorField.isLockedField() != currentField.isLockedField()) {
            this.lockedChanged = true;
            this.priorValue = concatOutputValue(this.priorValue, LOCKED_FIELD, Boolean.toString(priorField.isLockedField()));
            this.currentValue = concatOutputValue(this.currentValue, LOCKED_FIELD, Boolean.toString(currentField.isLockedField()));
        }

        if (priorField.isRequiredField() != currentField.isRequiredField()) {
            this.requiredChanged = true;
            this.priorValue = concatOutputValue(this.priorValue, REQUIRED_FIELD, Boolean.toString(priorField.isRequiredField()));
            this.currentValue = concatOutputValue(this.currentValue, REQUIRED_FIELD, Boolean.toString(currentField.isRequiredField()));
        }

        if (priorField.isTypeAheadOnlyField() != currentField.isTypeAheadOnlyField()) {
            this.typeAheadOnlyFieldChanged = true;
            this.priorValue = concatOutputValue(this.priorValue, TYPE_AHEAD_ONLY_FIELD, Boolean.toString(priorField.isTypeAheadOnlyField()));
            this.currentValue = concatOutputValue(this.currentValue, TYPE_AHEAD_ONLY_FIELD, Boolean.toString(currentField.isTypeAheadOnlyField()));
        }

        // The trailing separator is trimmed from both strings only when both are longer than two
        // characters, so they stay symmetric. Every change appends to both strings, so they are
        // either both empty or both non-empty.
        if (this.priorValue.length() > 2 && this.currentValue.length() > 2) {
            this.priorValue = this.priorValue.substring(0, this.priorValue.length() - 2);
            this.currentValue = this.currentValue.substring(0, this.currentValue.length() - 2);
        }
    }

    /**
     * Called to record a field removed from the prior release. Builds the results as such. Uses
     * <ul>
     * <li>{@link TableFieldStatus#REMOVED}</li>
     * <li>{@link #typeChanged} = false</li>
     * <li>{@link #priorValue} = the field type and properties concatenated with
     * {@link #concatOutputValue(String, String, String)}</li>
     * <li>{@link #requiredChanged} = false</li>
     * <li>{@link #lockedChanged} = false</li>
     * <li>{@link #workFieldChanged} =false</li>
     * <li>{@link #tableLookupFieldChanged} = false</li>
     * </ul>
     *
     * @param nwCtx          - the context to obtain the dataitem type of the prior field
     * @param priorFieldVersion - the field definition from the prior release
     * @throws NwSysDataAccessException
     */
    public void processRemoved(NwContext nwCtx, TableFieldDefinition priorFieldVersion) throws NwSysDataAccessException {
        // listLookupTypeChanged is not reset here, unlike in processAddedField, so it keeps
        // whatever value it already had.
        this.status = TableFieldStatus.REMOVED.getValue();
        this.typeChanged = false;
        this.requiredChanged = false;
        this.lockedChanged = false;
        this.workFieldChanged = false;
        this.tableLookupFieldChanged = false;
        this.typeAheadOnlyFieldChanged = false;

        DataItemType priorFieldType = priorFieldVersion.getAndSetType(nwCtx);
        // priorValue is reset before appending, so calling this again rebuilds the string instead
        // of doubling it.
        this.priorValue = "";
        this.priorValue = concatOutputValue(this.priorValue, DATA_ITEM_TYPE, priorFieldType.getValue());
        this.priorValue = concatOutputValue(this.priorValue, LIST_LOOKUP_TYPE, priorFieldVersion.getListLookupType());
        this.priorValue = concatOutputValue(this.priorValue, WORK_FIELD, Boolean.toString(priorFieldVersion.isWorkField()));
        priorValue = concatOutputValue(priorValue, TABLE_LOOKUP_FIELD, Boolean.toString(priorFieldVersion.isTableLookupField()));
        priorValue = concatOutputValue(priorValue, LOCKED_FIELD, Boolean.toString(priorFieldVersion.isLockedField()));
        priorValue = concatOutputValue(priorValue, REQUIRED_FIELD, Boolean.toString(priorFieldVersion.isRequiredField()));
        priorValue = concatOutputValue(priorValue, TYPE_AHEAD_ONLY_FIELD, Boolean.toString(priorFieldVersion.isTypeAheadOnlyField()));
        if (this.priorValue.length() > 2) {
            this.priorValue = this.priorValue.substring(0, this.priorValue.length() - 2);
        }
    }

    /**
     * @return The name of the field
     */
    public String getName() {
        return name;
    }

    /**
     * The differential type for the compared field (i.e. added, removed, or modified)
     */
    public String getStatus() {
        return status;
    }

    /**
     * getValue() is the text stored in FieldModificationStatus.
     */
    public enum TableFieldStatus {
        ADDED("Added"),
        REMOVED("Removed"),
        MODIFIED("Modified");

        private String value;

        public String getValue() {
            return value;
        }

        private TableFieldStatus(String value) {
            this.value = value;
        }
    }

}
