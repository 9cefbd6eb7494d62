/*
 * Filters a lookup by matching a destination field in the lookup record against a value taken from
 * the dependent record. pass resolves the source value, following a related record and nested
 * table lookups when sourceField names them. It then either delegates to WorkflowCondition for
 * znwWorkflowInstance destinations or builds a typed constant condition for the destination field
 * and runs it on the actual record. shouldProcess lets callers skip records whose source field is
 * empty.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.Objects;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class StandardDependentFieldCondition implements Condition {

   private final ValueAndValueRelated destinationField;
   private final ValueAndValueRelated sourceField;
   private final String filterPrefix;

   public StandardDependentFieldCondition(
           @NonNull final ValueAndValueRelated sourceField,
           @NonNull final ValueAndValueRelated destinationField,
           @Nullable final String filterPrefix) {
      Objects.requireNonNull(destinationField, "filterField is null in StandardDependentFieldCondition");
      Objects.requireNonNull(sourceField, "dependentField is null in StandardDependentFieldCondition");
      this.destinationField = destinationField;
      this.sourceField = sourceField;
      this.filterPrefix = filterPrefix;
   }

   @Override
   public ConditionResult pass(
           @NonNull final NwContext nwCtx,
           @NonNull final String table,
           @NonNull final String bdmReference,
           @NonNull final Document dependentRecord,
           @NonNull final Document actualRecord) throws NwException {
      // The source field's data dictionary fields are set for this table on every call, before its
      // related field and primary lookup field are used.
      this.sourceField.setDdFields(nwCtx, table);
      Document actualDependentRecord = sourceField.getValueRelated() == null ? dependentRecord :
              Condition.fetchRelatedFieldValue(nwCtx, table, this.sourceField, dependentRecord);
      if (sourceField.getValueRelated() != null
              && sourceField.getDdFieldRelated().getDataItemType() == DataItemType.TableLookup) {
         actualDependentRecord = FilteredTableLookupCondition.handleNestedTableLookups(nwCtx, sourceField, actualDependentRecord);
      }
      FilteredTableLookupCondition.setPrimaryFieldAndFieldType(nwCtx, sourceField);

      Object dependentRecordValue = Condition.getValue(sourceField.determineFieldNameToUseInFilterComparison(), sourceField.getPrimaryLookupField(), actualDependentRecord);

      // An empty source value puts no restriction on the lookup, so the condition passes with
      // "null" on both sides. This check runs before the workflow branch, so WorkflowCondition
      // never receives a null-like value from here.
      if (TypedConstantCondition.isNullValue(dependentRecordValue)) {
         return new ConditionResult(true, "null", "null");
      }


      if (StringUtils.equals(destinationField.determineFieldNameToUseInFilterComparison(), "znwWorkflowInstance")) {
         return new WorkflowCondition(dependentRecordValue, destinationField).pass(nwCtx, table, bdmReference,
                 dependentRecord, actualRecord);
      }

      // The source value becomes the constant of a condition built for destinationField, which is
      // then tested on actualRecord.
      TypedConstantCondition condition = TypedConstantCondition.buildTypedConstantCondition(destinationField, dependentRecordValue);
      return condition.pass(actualRecord);
   }

   @Override
   public boolean shouldProcess(Document dependentRecord) {
      // Only the raw source field is read here, without following a related field.
      Object value = dependentRecord.get(sourceField.getValue());
      return !TypedConstantCondition.isNullValue(value);
   }

   @Override
   public ValueAndValueRelated getDestinationField() {
      return destinationField;
   }

   @Override
   public String filterPrefix() {
      return filterPrefix;
   }

   @Override
   public String toString() {
      return this.sourceField + " = " + this.destinationField;
   }
}
