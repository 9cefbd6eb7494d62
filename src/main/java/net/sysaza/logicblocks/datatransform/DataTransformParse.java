package net.sysaza.logicblocks.datatransform;

import io.jsonwebtoken.lang.Collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.assetusage.AssetUsage;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.generationrules.buildercontracts.LogicBlockDataContract;
import net.sysaza.generationrules.buildercontracts.NestedLogicAction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BulkUpdate;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Delete;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Insert;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Update;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.AbstractQuery;
import net.sysaza.generationrules.buildercontracts.interfaces.ContainsNestedActions;
import net.sysaza.generationrules.buildercontracts.interfaces.FirstLevelObjectInfo;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Parse the data transform LB on the DataTransformHeader.
 * The parsed DT data is:
 * 1. BulkAuditEligible flag
 * 2. TablesModified list
 * 3. TablesRead list
 */
@SuppressWarnings("unused")
public class DataTransformParse extends LogicBlockBase {

  /**
   * Updates the transform in place and returns the same object; it returns early, unchanged, when
   * there is no LB name, for the workflow conversion transform, or when the LB cannot be analysed.
   */
  @SuppressWarnings("WeakerAccess")
  DataTransform parseTransform(DataTransform transform) throws NwException {
    if (transform == null || StringUtils.isEmpty(transform.getLbName())) {
      return transform;
    }

    // Will not handle WorkflowConversion Transform.
    if (StringUtils.equals("WorkflowConversionTransform", transform.getLbName())) {
      return transform;
    }

    // We will ignore a hand-thrown Logic Block
    LogicBlock lb = MetadataService.getFetchingService().findObjectByName(
        getNwContext(), LogicBlock.class, transform.getLbName());
    // A missing, hand-thrown or data-less LB leaves the flags and table lists untouched, and the
    // field is re-enabled so the user can set it by hand.
    if (lb == null || lb.isHandThrown() || lb.getLogicBlockData() == null) {
      // If the LB does not exist in the system then the field stays enabled, since we won't
      // be doing any automatic calculation. Same for a hand-thrown Logic Block.
      getUiHintsList().add(new InterfaceHints.Builder()
          .setSchema("DataTransforms")
          .addHintType("EnableField")
          .setField("BulkAuditEligible").build());
      return transform;
    }

    LogicBlockDataContract logicBlockData = NwDataUtils.documentToObject(LogicBlockDataContract.class, lb.getLogicBlockData());

    // BulkAuditEligible: recalculated from the called actions.
    boolean bulkAuditEligible = isBulkAuditAllowed(logicBlockData.calledActions());
    // The change is noted before the setter overwrites the old value, so a flip of the flag alone
    // still raises the RecordUpdated hint.
    boolean recordChanged = transform.isBulkAuditEligible() != bulkAuditEligible;
    transform.setBulkAuditEligible(bulkAuditEligible);

    // Check what tables are read/modified
    Set<String> mutatedTables = new HashSet<>();
    Set<String> readTables = new HashSet<>();
    detectChanges(lb, logicBlockData.calledActions(), mutatedTables, readTables);
    // applyChanges is called first so that both sets are always written back, even when the flag
    // has already marked the record as changed.
    recordChanged = applyChanges(transform, mutatedTables, readTables) || recordChanged;
    if (recordChanged) {
      getUiHintsList().add(new InterfaceHints.Builder()
          .setSchema("DataTransforms")
          .addHintType("RecordUpdated")
          .build());
    }
    // Always disable this field!
    getUiHintsList().add(new InterfaceHints.Builder()
        .setSchema("DataTransforms")
        .addHintType("DisableField")
        .setField("BulkAuditEligible").build());

    return transform;
  }

  /**
   * Fills the two sets passed in. Update and Delete name a DSN, which is mapped to its table; an
   * unmapped DSN puts null into the set. Deletes and inserts on temp tables are left out.
   */
  private static void detectChanges(LogicBlock lb, List<NestedLogicAction> nestedActions, Set<String> mutatedTables, Set<String> readTables)
      throws NwException {
    // Loading the actions which modify the database.
    AssetUsage assetUsage = new AssetUsage(lb);
    Map<FirstLevelObjectInfo, String> firstLevelObjects = assetUsage.getFirstLevelObjects();
    // Needed to translate dsn Name -> table name
    // The FirstLevelObjectInfo doesn't tell us whether DSN is read update or delete.
    Map<String, String> dsnToTable = firstLevelObjects.entrySet().stream()
        .filter(entry -> entry.getKey().getType() == FirstLevelObjectInfo.FirstLevelObjectType.DSN)
        .collect(Collectors.toMap(entry -> entry.getKey().getName(), Map.Entry::getValue));
    List<String> tempTables = firstLevelObjects.keySet().stream()
        .filter(s -> s.getType() == FirstLevelObjectInfo.FirstLevelObjectType.TEMP_TABLE)
        .map(FirstLevelObjectInfo::getName).toList();

    List<LBActionContractBase> actions = ContainsNestedActions.flattenActionHierarchy(nestedActions);
    actions.forEach(action -> {
      if (action instanceof BulkUpdate bulkUpdate) {
        mutatedTables.add(bulkUpdate.getTable());
      } else if (action instanceof Update update) {
        mutatedTables.add(dsnToTable.get(update.getDocSourceName()));
      } else if (action instanceof Delete delete) {
        if (!tempTables.contains(delete.getDocSourceName())) {
          mutatedTables.add(dsnToTable.get(delete.getDocSourceName()));
        }
      } else if (action instanceof Insert insert) {
        if (!tempTables.contains(insert.getTableSchema())) {
          mutatedTables.add(insert.getTableSchema());
        }
      } else if (AbstractQuery.class.isAssignableFrom(action.getClass())) {
        // Fetches are matched by class assignability, so every subclass of AbstractQuery counts as
        // a read.
        readTables.add(((AbstractQuery) action).getTable());
      }
    });
  }

  /**
   * @return true if the transform was updated
   */
  private static boolean applyChanges(DataTransform transform, Set<String> mutatedTables, Set<String> readTables) {
    boolean recordChanged = false;
    // Set equality ignores order, so a reordered list with the same tables does not count as a
    // change.
    if (!transform.getTablesModified().equals(mutatedTables)) {
      transform.setTablesModified(mutatedTables);
      recordChanged = true;
    }
    if (!transform.getTablesRead().equals(readTables)) {
      transform.setTablesRead(readTables);
      recordChanged = true;
    }

    return recordChanged;
  }

  /**
   * Detect if there are any Mutation actions nested under Fetches, for this action tree.
   * If there are then this should be false, else true
   */
  private static boolean isBulkAuditAllowed(Collection<NestedLogicAction> nestedActions) {

    // If there are NO actions defined, then we are not allowed (false)
    Predicate<LBActionContractBase> isNotFetch = action -> !AbstractQuery.class.isAssignableFrom(action.getClass());
    List<LBActionContractBase> mutationsAll = ContainsNestedActions.flattenActionHierarchy(nestedActions).stream()
        .filter(action -> action instanceof Insert || action instanceof Delete || action instanceof Update || action instanceof BulkUpdate)
        .toList();

    if (!Collections.isEmpty(mutationsAll)) {
      // Flatten again, this time filtering with the not-a-fetch predicate.
      List<LBActionContractBase> mutationsWithFetchesRemoved = ContainsNestedActions.flattenActionHierarchy(nestedActions, isNotFetch).stream()
          .filter(action -> action instanceof Insert || action instanceof Delete || action instanceof Update || action instanceof BulkUpdate)
          .toList();

      // No mutations found within Fetches then the size of the two lists should be the same!
      return !Collections.isEmpty(mutationsWithFetchesRemoved) && mutationsAll.size() == mutationsWithFetchesRemoved.size();
    }
    return false;
  }

  /**
   * The hints collected by parseTransform are returned alongside the updated record.
   */
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    // Will update the transform in-place and then return that object.
    DataTransform transform = parseTransform(NwDataUtils.documentToObject(DataTransform.class, logicBlockInput.getInputRecordData()));
    return new LogicBlockOutputDefault.Builder()
        .setOutputRecordData(NwDataUtils.objectToDocument(transform))
        .setUIHints(getUiHintsList())
        .build();
  }
}
