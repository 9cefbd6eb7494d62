/*
 * Checks an expected workflow state or state type against the current state and state type stored
 * in the actual record's workflow instance subdocument. values may be a list of Documents or
 * Strings, or a single String. A Document's optionalInfo selects which of the two it is compared
 * with, while a plain String is compared with both. A null-like values setting, as judged by
 * TypedConstantCondition.isNullValue, passes in pass and makes shouldProcess return false. The
 * result carries the expected values collected so far and the actual value that was compared.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Evaluates the workflow state/stateType condition against the workflow
 * instance of the actual record.
 * <p>
 * A null values setting always passes.
 * </p>
 *
 */
public class WorkflowCondition implements Condition {
   /**
    * Expected to be a List or a String; any other non-null type makes pass return false.
    */
   private final Object values;
   private final ValueAndValueRelated destinationValue;

   public WorkflowCondition(@NonNull Object values, ValueAndValueRelated destinationValues) {
      this.values = values;
      this.destinationValue = destinationValues;
   }

   @Override
   public @NonNull ConditionResult pass(final @NonNull NwContext nwCtx, final @NonNull String table,
         final @NonNull String bdmReference, final @NonNull Document dependentRecord,
         final @NonNull Document actualRecord) {

      if (TypedConstantCondition.isNullValue(values)) {
         return new ConditionResult(true, "null", "null");
      }

      String actualValue = "";
      List<String> expectedValues = new ArrayList<>();

      // A record without a workflow instance is read as an empty Document, so both actual values
      // become the empty string.
      Document actualWorkflowDoc = actualRecord.getDocument("znwWorkflowInstance") != null ? actualRecord.getDocument("znwWorkflowInstance") : new Document();
      String actualStateValue = actualWorkflowDoc.getString("WorkflowCurrentState", "");
      String actualStateTypeValue = actualWorkflowDoc.getString("WorkflowCurrentStateType", "");

      // Items are checked in order, and the first match returns at once, so expectedValues holds
      // only the items seen up to that point.
      if (values instanceof List<?> valuesList) {
         for (Object value : valuesList) {
            String expectedValue;
            
            // When optionalInfo is neither tag, actualValue is not reassigned and keeps what the
            // previous item set, starting from the empty string.
            if (value instanceof Document expectedValueDoc) {
               expectedValue = expectedValueDoc.getString("value", "");

               if (StringUtils.equals(expectedValueDoc.getString("optionalInfo", ""), "WorkflowStateType")) {
                  actualValue = actualStateTypeValue;
               } else if (StringUtils.equals(expectedValueDoc.getString("optionalInfo"), "WorkflowState")) {
                  actualValue = actualStateValue;
               }
            } else if (value instanceof String) {
               // A plain string value carries no optionalInfo telling whether it is a state or a stateType
               expectedValue = (String) value;
               // Only the state is reported as the actual value, even though the match is checked
               // against both state and state type.
               actualValue = actualStateValue;

               // Compare to actual values for both state/stateType to determine if there is a match
               if (StringUtils.equalsAny(expectedValue, actualStateValue, actualStateTypeValue)) {
                  // On this early return, expectedValues does not yet include the current string.
                  return new ConditionResult(true, expectedValues, actualValue);
               }
            } else {
               // Values in the list that are neither Document nor String fail the condition.
               return new ConditionResult(false, expectedValues, actualValue);
            }

            // Example: [{value:"Open", optionalInfo:"WorkflowState"}] with current state "Open"
            // sets actualValue to "Open", records ["Open"] and returns true.
            expectedValues.add(expectedValue);

            if (StringUtils.equals(expectedValue, actualValue)) {
               return new ConditionResult(true, expectedValues, actualValue);
            }
         }
      } else if (values instanceof String) {
         // A single String passes if it equals either the current state or the state type; the
         // state is reported as the actual value.
         return new ConditionResult(StringUtils.equalsAny((String)values, actualStateValue, actualStateTypeValue), values, actualStateValue);
      }

      // Reached when no list item matched. For a type that is neither List nor String, this also
      // returns an empty expected list and an empty actual value.
      return new ConditionResult(false, expectedValues, actualValue);
   }

   @Override
   public boolean shouldProcess(final Document dependentRecord) {
      // Mirrors the null check at the top of pass.
      return !TypedConstantCondition.isNullValue(values);
   }

   @Override
   public ValueAndValueRelated getDestinationField() {
      return destinationValue; 
   }   

   @Override
   public String filterPrefix() {
      return null;
   }

   @Override
   public String toString() {
      StringBuilder ret = new StringBuilder();
      ret.append("Expected Workflow state/state type: ");

      // Documents contribute their "value" and strings appear as-is. Items of other types add no
      // text, but a separator is still appended after them when more items follow.
      if (values instanceof List<?> val) {
         ListIterator<?> it = val.listIterator();
         while (it.hasNext()) {
            Object value = it.next();
            
            if (value instanceof Document v) {
               ret.append(v.getString("value"));
            } else if (value instanceof String s) {
               ret.append(s);
            }

            if (it.hasNext()) {
               ret.append(", ");
            }
         }
      } else if (values instanceof String) {
         ret.append(values);
      }

      return ret.toString();
   }
}
