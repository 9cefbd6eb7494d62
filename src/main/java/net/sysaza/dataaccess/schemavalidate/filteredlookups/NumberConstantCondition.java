/*
 * Tests whether a record field, read with the optional primary lookup field, equals a single
 * numeric constant. A missing value fails with "null" as the value seen, and a non-numeric value
 * throws NwAppBdmValidateException with INVALID_FIELD_TYPE_NUMBER.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NumberConstantCondition implements TypedConstantCondition {
   private final String field;
   private final String primaryLookupField;
   private final Double value;

   public NumberConstantCondition(final String field, final String primaryLookupField, final Double value) {
      Objects.requireNonNull(field, "Field is null in NumberConstantCondition constructor!");
      this.field = field;
      this.primaryLookupField = primaryLookupField;
      this.value = value;
   }

   @Override
   public @NonNull ConditionResult pass(@NonNull Document record) throws NwAppBdmValidateException {
      final Object recordValue = Condition.getValue(field, primaryLookupField, record);

      if (!(recordValue instanceof Number)) {
         if (recordValue == null) {
            return new ConditionResult(false, value, "null");
         } else {
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_NUMBER,
                    String.valueOf(recordValue), recordValue.getClass().toString());
         }
      }
      // Any Number is widened to double first, so an Integer 3 matches 3.0 while 3.1 does not.
      // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0.
      return new ConditionResult(Double.compare(value, ((Number) recordValue).doubleValue()) == 0, value, recordValue);
   }

   @Override
   public String getPrimaryLookupField() {
      return primaryLookupField;
   }
}
