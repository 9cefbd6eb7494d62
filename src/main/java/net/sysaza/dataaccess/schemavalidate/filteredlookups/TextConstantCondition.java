package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A condition that is comprised of a constant and a field/property.
 * Used to filter a table based on a static value, ex. ACTIVE eq 'true'
 */
public class TextConstantCondition implements TypedConstantCondition {

    // The property on which a filter operation is being executed
    private final String field;

    // The top level field in the database record that contains the filter field
    private final String primaryLookupField;

    // The search string, value on which the filter operation is being compared on the field
    // E.g. if the filter contains table.field = value, the value would be "value"
    private final String value;

    /**
     * Field must not be null; primaryLookupField and value may be null.
     */
    public TextConstantCondition(String field, String primaryLookupField, String value) {
        Objects.requireNonNull(field, "Field is null in TextConstantCondition constructor!");
        this.field = field;
        this.primaryLookupField = primaryLookupField;
        this.value = value;
    }

    /**
     * Check whether the input record should pass the condition
     * @param record - record to check
     * @return the result of comparing the record value with the constant
     */
    @Override
    public @NonNull ConditionResult pass(@NonNull Document record) throws NwAppBdmValidateException {

        // The record value is read from field within primaryLookupField.
        Object recordValue = Condition.getValue(field, primaryLookupField, record);

        // Only string values are handled here; any other non-null type is rejected
        if (!(recordValue instanceof String)) {
            // A missing value fails the condition instead of throwing, and it is reported as the
            // text "null".
            if (recordValue == null) {
                return new ConditionResult(false, value, "null");
            } else {
                throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_STRING,
                        String.valueOf(recordValue), recordValue.getClass().toString());
            }
        }
        // StringUtils.equals is null-safe, so a null constant never matches a String record value.
        return new ConditionResult(StringUtils.equals(value, (String) recordValue), value, recordValue);
    }

    @Override
    public String getPrimaryLookupField() {
        return this.primaryLookupField;
    }

}
