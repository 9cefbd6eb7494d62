/*
 * Defines a check of one record against a constant, and a factory that picks the implementation
 * from a field's data dictionary type. The factory tests the cases in a fixed order: currency
 * object, multi-select or lookup number, multi-select or lookup text, plain text, number, then
 * boolean. It converts the value where a case allows this and throws NwAppBdmValidateException
 * when the value's Java type does not fit. isNullValue treats null, empty strings and empty lists
 * alike as having no value.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface TypedConstantCondition {
    /**
     * Implementations read the field from the record and compare it with their constant.
     * TextConstantCondition, for example, returns a failing result for a missing value and throws
     * for a non-String value.
     */
    ConditionResult pass(Document record) throws NwAppBdmValidateException;

    String getPrimaryLookupField();

    static TypedConstantCondition buildTypedConstantCondition(@NonNull ValueAndValueRelated field, Object value) throws NwException {
        DataDictBuilder ddItem = field.getPrimaryDdField();
        String filterField = ddItem.getName();
        NwDataFieldType fieldType = field.getFieldType();
        // Currency is checked first because its field type is OBJECT, which the database-type
        // branches below would not accept. A currency constant must be a Document.
        if (fieldType == NwDataFieldType.OBJECT && ddItem.getDataItemType() == DataItemType.Currency) {
            if (value instanceof Document) {
                return new CurrencyTypedCondition(filterField, (Document) value);
            } else {
                throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_DOCUMENT,
                        value.getClass().toString());
            }
        }
        // The database type decides the text, number and boolean branches below. The multi-select
        // checks also read it to detect lookup fields.
        NwDbConstants.DbFieldType dbFieldType = NwDbConstants.buildDbFieldType(fieldType);

        String primaryLookupField = field.getPrimaryLookupField();
        // The multi-select number check comes before the plain number check, so a number field
        // with a lookup always gets a list condition, even for a scalar value. Example: an Integer
        // 3 becomes the list [3.0].
        if(isMultiSelectNumber(fieldType, ddItem, dbFieldType)){
            if(value instanceof Number){
                // list lookup or in-list lookup with 1 element
                return new ListLookupNumberConstantCondition(filterField, primaryLookupField,
                        new ArrayList<>(List.of(((Number) value).doubleValue())));
            }
            // Any other value is cast without a check; a value that is not an ArrayList throws
            // ClassCastException, and a null value passes through.
            return new ListLookupNumberConstantCondition(filterField, primaryLookupField, (ArrayList<Double>) value);
        } else if(isMultiSelectText(fieldType, ddItem, dbFieldType)){
            // A single String becomes a one-element immutable list. Example: "Engineer" becomes
            // ["Engineer"].
            if(value instanceof String){
                // list lookup or in-list lookup with 1 element
                return new MultiSelectTextConstantCondition(filterField, primaryLookupField, List.of((String) value));
            } else if(value instanceof List){
                return new MultiSelectTextConstantCondition(filterField, primaryLookupField, (ArrayList<String>) value);
            } else {
                String objectClass = value.getClass().toString();
                throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_LIST_STRING,
                        String.valueOf(value), objectClass);
            }
        } else if (dbFieldType == NwDbConstants.DbFieldType.TEXT) {
            if (!(value instanceof String)) {
                String objectClass = value.getClass().toString();
                throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_STRING,
                        String.valueOf(value), objectClass);
            }
            return new TextConstantCondition(filterField, primaryLookupField, (String) value);
        } else if (dbFieldType == NwDbConstants.DbFieldType.DOUBLE_PRECISION) {
            if (!(value instanceof Number)) {
                String objectClass = value.getClass().toString();
                throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_NUMBER,
                        String.valueOf(value), objectClass);
            }
            // Any Number is widened to double. Example: Integer 5 is stored as 5.0.
            return new NumberConstantCondition(filterField, primaryLookupField, ((Number) value).doubleValue());
        } else if (dbFieldType == NwDbConstants.DbFieldType.BOOLEAN) {
            // Only a real Boolean is accepted, so the String "true" is rejected here with
            // INVALID_FIELD_TYPE_BOOLEAN.
            if (!(value instanceof Boolean)) {
                String objectClass = value.getClass().toString();
                throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_BOOLEAN,
                        String.valueOf(value), objectClass);
            }
            return new BooleanConstantCondition(filterField, primaryLookupField, (Boolean) value);
        } else {
            // Any other database type has no matching condition class and is rejected.
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.UNSUPPORTED_FIELD_TYPE, dbFieldType.toString());
        }
    }

    /**
     * Returns true for null, "" and an empty list. Whitespace-only strings, numbers including 0,
     * and false all count as values. List elements are not inspected.
     */
    static boolean isNullValue(@Nullable Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        } else if (value instanceof List) {
            return CollectionUtils.isEmpty((List<String>) value);
        }
        return false;
    }

    /**
     * True for a multi-select number field, or for any field with a non-empty lookup whose
     * database type is double precision.
     */
    private static boolean isMultiSelectNumber(NwDataFieldType fieldType, DataDictBuilder ddItem, NwDbConstants.DbFieldType dbFieldType) {
        // For multi-select number ddItems, we match both number check and listlookup check.
        // For normal number ddItems, we only match number check.
        // For normal listlookup ddItems, we only match listlookup check.
        if(fieldType == NwDataFieldType.MULTISELECT_NUMBER){
            return true;
        } else if(StringUtils.isNotEmpty(ddItem.getLookup()) && dbFieldType == NwDbConstants.DbFieldType.DOUBLE_PRECISION){
            return true;
        } else {
            return false;
        }
    }
    /**
     * True for a multi-select text field, or for any field with a non-empty lookup whose database
     * type is text.
     */
    private static boolean isMultiSelectText(NwDataFieldType fieldType, DataDictBuilder ddItem, NwDbConstants.DbFieldType dbFieldType) {
        // For multi-select listlookup ddItems, we match both multiselect ddField type check and listlookup check.
        // For normal list lookup fields, we only match listlookup check.
        if(fieldType == NwDataFieldType.MULTISELECT_TEXT){
            return true;
        } else if(StringUtils.isNotEmpty(ddItem.getLookup()) && dbFieldType == NwDbConstants.DbFieldType.TEXT){
            return true;
        } else {
            return false;
        }
    }
}
