/*
 * Tests whether a record field, read through Condition.getValue with the optional primary lookup
 * field, equals any of a list of numeric constants. A single number matches when it equals one
 * constant, and a list matches when any numeric entry equals any constant. A missing value fails
 * without an error and any other type throws NwAppBdmValidateException. Every outcome is a
 * ConditionResult holding the constants and the value seen.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ListLookupNumberConstantCondition implements TypedConstantCondition {
   private final String field;
   private final String primaryLookupField;
   private final List<Double> values;

   public ListLookupNumberConstantCondition(final String field, final String primaryLookupField, final List<Double> values) {
      Objects.requireNonNull(field, "Field is null in MultiSelectTextConstantCondition constructor!");
      this.field = field;
      this.primaryLookupField = primaryLookupField;
      this.values = values;
   }

   @Override
   public @NonNull ConditionResult pass(@NonNull Document record) throws NwAppBdmValidateException {
      final Object recordValue = Condition.getValue(field, primaryLookupField, record);

      // Only null, a List or a Number gets past this check; for null the result reports the text
      // "null" as the value seen.
      if(!(recordValue instanceof List) && !(recordValue instanceof Number)) {
         if (recordValue == null) {
            return new ConditionResult(false, values, "null");
         } else {
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_LIST_STRING,
                    String.valueOf(recordValue), recordValue.getClass().toString());
         }
      } else if (recordValue instanceof List) {
         List<?> list = (List) recordValue;
         for (Double value : values) {
            // List entries are compared numerically, so an entry that is not a Double (for example an
            // Integer 5) matches the constant 5.0.
            for (Object entry : list) {
               if(entry instanceof Number && Double.compare(value, ((Number) entry).doubleValue()) == 0){
                  return new ConditionResult(true, values, list);
               }
            }
         }

         return new ConditionResult(false, values, list);
      }

      // A single number is compared as a double, so a Long 7 matches the constant 7.0.
      // Double.compare also treats NaN as equal to NaN and 0.0 as different from -0.0.
      for (Double value : values) {
         if(Double.compare(value, ((Number) recordValue).doubleValue()) == 0){
            return new ConditionResult(true, values, recordValue);
         }
      }
      return new ConditionResult(false, values, recordValue);
   }

   @Override
   public String getPrimaryLookupField() {
      return primaryLookupField;
   }
}
