/*
 * Passes when a record field, read with the optional primary lookup field, is absent or empty:
 * null, an empty String, an empty List, or Boolean false. Any other value fails, including the
 * number 0. The ConditionResult records "null" as the expected value, or false for booleans.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import io.jsonwebtoken.lang.Collections;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class NullValueCondition implements TypedConstantCondition {
   private final String field;
   private final String primaryLookupField;

   public NullValueCondition(final String field, final String primaryLookupField) {
      Objects.requireNonNull(field, "Field is null in BooleanConstantCondition constructor!");
      this.field = field;
      this.primaryLookupField = primaryLookupField;
   }

   @Override
   public ConditionResult pass(Document record) {
      final Object recordValue = Condition.getValue(field, primaryLookupField, record);

      if (recordValue == null) {
         return new ConditionResult(true, null, null);
      } else if (recordValue instanceof String) {
         return new ConditionResult(StringUtils.isEmpty((String) recordValue), "null", recordValue);
      } else if (recordValue instanceof List) {
         return new ConditionResult(Collections.isEmpty((List<?>) recordValue), "null", recordValue);
      } else if (recordValue instanceof Boolean){
         // A Boolean counts as empty only when it is false, so true fails and is reported against
         // an expected false.
         return new ConditionResult(!(boolean) recordValue, false, recordValue);
      }

      return new ConditionResult(false, "null", recordValue);
   }

   @Override
   public String getPrimaryLookupField() {
      return primaryLookupField;
   }
}
