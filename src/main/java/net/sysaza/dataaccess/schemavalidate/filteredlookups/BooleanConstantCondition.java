package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

//Condition relates to the specific validation steps within a TableLookup filter
//Only supports Boolean
//Condition is true/pass
public class BooleanConstantCondition implements TypedConstantCondition {
    private final String field;
    private final String primaryLookupField;
    private final boolean value;

    public BooleanConstantCondition(String field, String primaryLookupField, boolean value) {
        Objects.requireNonNull(field, "Field is null in BooleanConstantCondition constructor!");
        this.field = field;
        this.primaryLookupField = primaryLookupField;
        this.value = value;
    }

    // when tlu filter contains the bdmItem fields from the same table
    // field would be the bdmField
    // when tlu filter contains an object on the same table
    // field would be the objectname that is part of the filter
    // primaryLookupField would be the object field used ie Description, if object
    // is a tablelookup its the same field as the bdmField.
    @Override
    public @NonNull ConditionResult pass(@NonNull Document record) throws NwAppBdmValidateException {
        Object recordValue = Condition.getValue(field, primaryLookupField, record);

        // A missing value counts as false, so a filter expecting false passes on an absent field
        // and one expecting true fails.
        recordValue = recordValue == null ? Boolean.FALSE : recordValue;

        // Anything other than a Boolean, such as a string "true", is rejected rather than coerced.
        if (!(recordValue instanceof Boolean)) {
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_BOOLEAN,
                    String.valueOf(recordValue), recordValue.getClass().toString());
        }
        // The filter value is kept as expected and the record value as actual so a failure can
        // show both.
        return new ConditionResult(value == (Boolean) recordValue, value, recordValue);
    }

    @Override
    public String getPrimaryLookupField() {
        return primaryLookupField;
    }
}
