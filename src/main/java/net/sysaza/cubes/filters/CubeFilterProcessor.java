package net.sysaza.cubes.filters;

import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeFilter;
import net.sysaza.cubes.model.CubeType;
import net.sysaza.utilities.NwDebugUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Evaluates a cube's filters against one triggering event, either on the triggering record alone
 * before joins or on the joined row after joins. The data map is keyed by data source, so filters
 * whose source key is absent are skipped.
 */
public class CubeFilterProcessor {

   private final Cube cube;
   private final Document data = new Document();
   private final String triggeringTable;
   /**
    * Only filters whose isBeforeJoins flag equals this value are considered, so pre-join and
    * post-join filters never run in the same pass.
    */
   private final boolean beforeJoins;

   private CubeFilterProcessor(final Cube cube,
      final String triggeringTable,
      final boolean beforeJoins) {
      this.cube = cube;
      this.triggeringTable = triggeringTable;
      this.beforeJoins = beforeJoins;
   }

   /**
    * Creates a new CubeFilterProcessor for the given Cube to be used on data after joins
    *
    * @param cube             the cube whose filters should be processed
    * @param triggeringTable  the name of the table that triggered this update
    * @param triggeringRecord the triggering table's record that triggered this update
    * @param qualifiedData    the current qualified data row
    * @return the newly created CubeFilterProcessor
    */
   public static @NonNull CubeFilterProcessor createPostJoinProcessor(final @NonNull Cube cube,
      final @NonNull String triggeringTable,
      final @NonNull Document triggeringRecord,
      final @NonNull Document qualifiedData) {

      NwDebugUtils.requireNonEmpty(cube, "A Cube must be provided.");
      NwDebugUtils.requireNonEmpty(triggeringTable, "The Triggering Table must be provided.");
      NwDebugUtils.requireNonEmpty(triggeringRecord, "The Triggering Record must be provided.");
      NwDebugUtils.requireNonEmpty(qualifiedData, "The current Qualified Data must be provided.");

      // The triggering record is put first and the qualified data's entries are added after it, so
      // a cube entry with the same key as the triggering table replaces the raw record.
      CubeFilterProcessor processor = new CubeFilterProcessor(cube, triggeringTable, false);
      /* Add the triggering table's record to the processor's data map. */
      processor.data.put(triggeringTable, triggeringRecord);
      /* Add the qualified data to the processor's data map. */
      processor.data.putAll(qualifiedData.getDocument(cube.getName()));
      return processor;

   }

   /**
    * Creates a new CubeFilterProcessor for the given Cube to be used on the triggering record before joins
    *
    * @param cube             the cube whose filters should be processed
    * @param triggeringTable  the name of the table that triggered this update
    * @param triggeringRecord the triggering table's record that triggered this update
    * @return the newly created CubeFilterProcessor
    */
   public static @NonNull CubeFilterProcessor createPreJoinProcessor(final @NonNull Cube cube,
      final @NonNull String triggeringTable,
      final @NonNull Document triggeringRecord) {

      NwDebugUtils.requireNonEmpty(cube, "A Cube must be provided.");
      NwDebugUtils.requireNonEmpty(triggeringTable, "The Triggering Table must be provided.");
      NwDebugUtils.requireNonEmpty(triggeringRecord, "The Triggering Record must be provided.");

      // Pre-join processors hold only the triggering table's record, so filters keyed on any other
      // source never apply here.
      CubeFilterProcessor processor = new CubeFilterProcessor(cube, triggeringTable, true);
      processor.data.put(triggeringTable, triggeringRecord);
      return processor;

   }

   /**
    * Determines whether the provided qualified data should be excluded from this Cube based on the defined
    * filters.
    *
    * @return true if the data should be excluded, otherwise false
    */
   public boolean shouldBeExcluded() {

      /*
       * Looping through all filters - this time, looking at the "if" type filters. If the condition of any
       * relevant "if" filter is fulfilled (for example if a field is empty), the qualified data gets excluded
       * from the cube.
       */
      for (CubeFilter filter : this.cube.getFilters()) {

         // All three conditions must hold for a filter to be evaluated. A filter whose data source
         // is missing from the map is ignored, so it neither excludes nor keeps the row.
         boolean filterIsRelevant = filter.isBeforeJoins() == this.beforeJoins;
         boolean filterApplies = this.data.containsKey(filter.getDataSourceKey());
         boolean filterIsIfType = filter.getType().isIfType();

         if ((filterIsRelevant) && (filterApplies) && (filterIsIfType)) {

            // The matcher map has entries for only four filter types. A type without an entry
            // makes get return null, and apply then throws.
            boolean filterMatched = CubeFilterUtilities.filterMatcherFunctionMap.get(
               filter.getType()).apply(filter, this.data);

            /* If any of the if filters match, the record can immediately be excluded. */
            if (filterMatched) {
               return true;
            }

         }

      }

      /*
       * Looping through all filters - this time, looking at the "unless" type filters. If the condition of any
       * relevant "unless" filter is not fulfilled (for example if a field is not equal to a specific value), the
       * qualified data gets excluded from the cube.
       */
      for (CubeFilter filter : this.cube.getFilters()) {

         // "Unless" filters are run in a separate second pass, so any matching "if" filter returns
         // before any of them is evaluated.
         boolean filterIsRelevant = filter.isBeforeJoins() == this.beforeJoins;
         boolean filterApplies = this.data.containsKey(filter.getDataSourceKey());
         boolean filterIsIfType = filter.getType().isIfType();

         if ((filterIsRelevant) && (filterApplies) && (!filterIsIfType)) {

            boolean filterMatched = CubeFilterUtilities.filterMatcherFunctionMap.get(
               filter.getType()).apply(filter, this.data);

            /* If any of the unless filters does not match, the record can be excluded. */
            if (!filterMatched) {
               return true;
            }

         }

      }

      // Multi-cube rows are also excluded unless the triggering record's workflow state fits at
      // least one load trigger. With no triggers, anyMatch is false and every row is excluded.
      if (CubeType.MULTI_CUBE_TYPE.equals(this.cube.getType())) {

         // This assumes the triggering record carries a znwWorkflowInstance sub-document. If it is
         // missing, reading the state from it throws.
         Document recordWorkflow = this.data.getDocument(this.triggeringTable).getDocument(
            "znwWorkflowInstance");
         String recordState = recordWorkflow.getString("WorkflowCurrentState");
         String recordStateType = recordWorkflow.getString("WorkflowCurrentStateType");

         // An empty state or state type on a trigger acts as a wildcard. For example, a trigger
         // with state "" and type "X" matches any record whose state type is "X".
         boolean workflowTracked = this.cube
            .getWorkflowCurrentLoadTriggers()
            .stream()
            .anyMatch(trigger -> (StringUtils.isEmpty(trigger.getCurrentState())
               || trigger.getCurrentState().equals(recordState)) &&
               (
                  StringUtils.isEmpty(trigger.getCurrentStateType())
                     || trigger.getCurrentStateType().equals(recordStateType))
            );
         if (!workflowTracked) {
            return true;
         }

      }

      /* If no filter excluded the qualified data, it is relevant to the Cube. */
      return false;

   }

}
