/*
 * Tests whether a record field, read through Condition.getValue with the optional primary lookup
 * field, holds any of a list of text constants. A single String must equal a constant exactly, and
 * a list passes when it contains any constant. A missing value fails, any other type throws
 * NwAppBdmValidateException, and each outcome carries the constants and the value seen.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class MultiSelectTextConstantCondition implements TypedConstantCondition {
   private final String field;
   private final String primaryLookupField;
   private final List<String> values;

   public MultiSelectTextConstantCondition(final String field, final String primaryLookupField, final List<String> values) {
      Objects.requireNonNull(field, "Field is null in MultiSelectTextConstantCondition constructor!");
      this.field = field;
      this.primaryLookupField = primaryLookupField;
      this.values = values;
   }

   @Override
   public @NonNull ConditionResult pass(@NonNull Document record) throws NwAppBdmValidateException {
      final Object recordValue = Condition.getValue(field, primaryLookupField, record);

      if(!(recordValue instanceof List) && !(recordValue instanceof String)) {
         if (recordValue == null) {
            return new ConditionResult(false, values, "null");
         } else {
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_LIST_STRING,
               String.valueOf(recordValue), recordValue.getClass().toString());
         }
      } else if (recordValue instanceof List) {
         List<?> list = (List) recordValue;
         for (String value : values) {
            // List.contains compares with equals, so entries match exactly and case-sensitively,
            // and a non-String entry never matches. For example, ["a","B"] fails against the
            // constants ["b"].
            if(list.contains(value)){
               return new ConditionResult(true, values, list);
            }
         }

         return new ConditionResult(false, values, list);
      }

      for (String value : values) {
         // Constants are tried in order, and the first equal one ends the loop with a pass.
         if(StringUtils.equals((String) recordValue, value)){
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
