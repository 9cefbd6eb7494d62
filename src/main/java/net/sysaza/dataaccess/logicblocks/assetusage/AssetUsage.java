/*
 * Builds, from one logic block, an index of what its enabled actions reference: data items,
 * tables, other logic blocks, action types and first-level objects, each mapped to the set of
 * ActionInfo entries (flattened position plus action ID) that mention it. The constructor does all
 * the work. It seeds the block's table schema entries, turns the stored block data into a contract
 * and flattens nested actions into one ordered list. Each action with an ID that is not disabled
 * is recorded under its type and then passed to populateMaps, which runs several visitors over it.
 * The getters return read-only map views.
 */
package net.sysaza.dataaccess.logicblocks.assetusage;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sysaza.dataaccess.logicblocks.LogicBlockValidation;
import net.sysaza.generationrules.buildercontracts.LogicBlockActionContractSupplier;
import net.sysaza.generationrules.buildercontracts.LogicBlockDataContract;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LoopMultiselect;
import net.sysaza.generationrules.buildercontracts.interfaces.ContainsNestedActions;
import net.sysaza.generationrules.buildercontracts.interfaces.CreatesFirstLevelObjectsVisitor;
import net.sysaza.generationrules.buildercontracts.interfaces.FirstLevelObjectInfo;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsDataItems;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsFirstLevelObjects;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsLogicBlocksVisitor;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsTablesVisitor;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;

public class AssetUsage {

  private final String logicBlockName;

  private final String logicBlockFamily;

  private final String logicBlockModule;

  private final String lifecyle;

  /**
   * Each map below goes from a referenced name to the actions that mention it. ActionInfo has no
   * equals override, so a set removes duplicates by identity only: an action that names a table
   * twice adds its single ActionInfo once.
   */
  private final Map<String, Set<ActionInfo>> dataItems = new HashMap<>();

  private final Map<String, Set<ActionInfo>> tables = new HashMap<>();

  private final Map<String, Set<ActionInfo>> logicBlocks = new HashMap<>();

  private final Map<String, Set<ActionInfo>> actionTypes = new HashMap<>();

  /**
   * Maps each first-level object to its real table name. This lets later actions resolve
   * temporary-table names and object references back to entries in tables.
   */
  private final Map<FirstLevelObjectInfo, String> firstLevelObjects = new HashMap<>();

  @SuppressWarnings("null")
  public AssetUsage(LogicBlock logicBlock) throws NwException {
    logicBlockName = logicBlock.getName();
    logicBlockFamily = logicBlock.getFamily();
    logicBlockModule = logicBlock.getModule();
    lifecyle = logicBlock.getLifecycle();
    String logicBlockTableSchema = logicBlock.getTableSchema();
    // With a header table schema, the header schema becomes the DSN object and the block's own
    // schema the HD object; without one, the block's schema is the DSN object.
    Optional.ofNullable(logicBlock.getHDHeaderTableSchema()).ifPresentOrElse(headerSchema -> {
      firstLevelObjects.put(new FirstLevelObjectInfo(FirstLevelObjectInfo.FirstLevelObjectType.DSN, headerSchema), headerSchema);
      tables.put(headerSchema, new HashSet<>());
      firstLevelObjects.put(new FirstLevelObjectInfo(FirstLevelObjectInfo.FirstLevelObjectType.HD, logicBlockTableSchema), logicBlockTableSchema);
    }, () -> firstLevelObjects.put(new FirstLevelObjectInfo(FirstLevelObjectInfo.FirstLevelObjectType.DSN, logicBlockTableSchema), logicBlockTableSchema));
    // Seeded with an empty set, so the block's schema appears in tables even when no action
    // mentions it.
    tables.put(logicBlockTableSchema, new HashSet<>());

    // Process action contracts in order
    if (logicBlock.getLogicBlockData() != null) {
      LogicBlockDataContract logicBlockData = NwDataUtils.documentToObject(LogicBlockDataContract.class, logicBlock.getLogicBlockData());
      // Flattening gives nested actions their own positions, so each one is indexed and recorded
      // on its own.
      List<LBActionContractBase> actions = ContainsNestedActions.flattenActionHierarchy(logicBlockData.calledActions());
      // Maps positions 0..n-1 to actions in flattened order; the LinkedHashMap keeps that order,
      // and the merge function is never hit because the keys are unique.
      Map<Integer, LBActionContractBase> logicActions = IntStream.range(0, actions.size()).boxed()
          .collect(Collectors.toMap(x -> x, actions::get, (x, y) -> y, LinkedHashMap::new));
      LogicBlockValidation.loadLogicActionValidationCache(NwSystemContext.getSysCtx());
      // Skipped actions keep their index, so recorded numbers can have gaps: with action 1
      // disabled, the recorded numbers are 0, 2, 3 and so on.
      logicActions.entrySet().stream()
          .filter(entry -> !entry.getValue().isDisabled() && entry.getValue().getLogicActionID() != null)
          .forEach(entry -> {
            LBActionContractBase action = entry.getValue();
            ActionInfo actionInfo = new ActionInfo(entry.getKey(), action.getLogicActionID().getActionID());
            actionTypes.computeIfAbsent(getLogicActionName(action), i -> new HashSet<>()).add(actionInfo);
            // Empty actions are still counted under their type, but they contribute no references.
            if (!(action instanceof LogicBlockActionContractSupplier.EmptyAction)) {
              populateMaps(action, actionInfo);
            }
          });
    }
  }

  public String getLogicBlockName() {
    return logicBlockName;
  }

  public String getLogicBlockFamily() {
    return logicBlockFamily;
  }

  public String getLogicBlockModule() {
    return logicBlockModule;
  }

  public String getLifecyle() {
    return lifecyle;
  }

  public Map<String, Set<ActionInfo>> getDataItems() {
    return Collections.unmodifiableMap(dataItems);
  }

  public Map<String, Set<ActionInfo>> getTables() {
    return Collections.unmodifiableMap(tables);
  }

  public Map<String, Set<ActionInfo>> getLogicBlocks() {
    return Collections.unmodifiableMap(logicBlocks);
  }

  public Map<String, Set<ActionInfo>> getActionTypes() {
    return Collections.unmodifiableMap(actionTypes);
  }

  public Map<FirstLevelObjectInfo, String> getFirstLevelObjects() {
    return Collections.unmodifiableMap(firstLevelObjects);
  }

  /**
   * One action's position in the flattened list and its action ID; the ID is held in actionType.
   * The NwDataField keys name the two values when the object is stored.
   */
  @NwDataEnabled
  static class ActionInfo implements Serializable {

    @NwDataField(key = "AssetUsageActionType", type = NwDataFieldType.TEXT)
    private final String actionType;

    @NwDataField(key = "AssetUsageActionNumber", type = NwDataFieldType.NUMBER)
    private final Integer actionNumber;

    public ActionInfo(Integer actionNumber, String actionType) {
      this.actionNumber = actionNumber;
      this.actionType = actionType;
    }

    public Integer getActionNumber() {
      return actionNumber;
    }

    public String getActionType() {
      return actionType;
    }

  }

  /**
   * Looks up the action's ID in the logic action catalogue from LogicBlockBuilderMain and reads
   * that entry's DisplayName, which becomes the key in actionTypes.
   */
  private static String getLogicActionName(LBActionContractBase action) {
    return ((Document) LogicBlockBuilderMain.getLogicActions().get(action.getLogicActionID().getActionID()))
        .getString("DisplayName");
  }

  @SuppressWarnings("rawtypes")
  private void populateMaps(LBActionContractBase action, ActionInfo actionInfo) {
    // First-level objects this action creates, as pairs of object info and table name; this can be
    // null.
    List<Pair<FirstLevelObjectInfo, String>> newFirstLevelObjects = (List<Pair<FirstLevelObjectInfo, String>>) ((Supplier) action
        .accept(CreatesFirstLevelObjectsVisitor.getInstance())).get();
    if (newFirstLevelObjects != null) {
      newFirstLevelObjects.forEach(pair -> {
        String originalTableName = pair.getRight();
        String actualTableName;
        // A temporary-table name is resolved through the TEMP_TABLE entry put there by an earlier
        // action. This is why actions must be processed in order; with no such entry, the lookup
        // yields null.
        if (StringUtils.contains(originalTableName, " (temporary table)")) {
          actualTableName = firstLevelObjects.get(new FirstLevelObjectInfo(FirstLevelObjectInfo.FirstLevelObjectType.TEMP_TABLE, originalTableName));
        } else {
          actualTableName = originalTableName;
        }
        firstLevelObjects.put(pair.getLeft(), actualTableName);
        // Cubes, objects created by LoopMultiselect actions and LBErrorWarningTable (matched in
        // any case) are kept as first-level objects but not counted as table usage.
        if (!pair.getLeft().isCube() && !(action instanceof LoopMultiselect) && !StringUtils.equalsIgnoreCase(actualTableName, "LBErrorWarningTable")) {
          tables.computeIfAbsent(actualTableName, i -> new HashSet<>()).add(actionInfo);
        }
      });
    }
    MentionsDataItems.getDataItems(action).forEach(dataItem -> dataItems.computeIfAbsent(dataItem, i -> new HashSet<>()).add(actionInfo));
    ((Set<String>) ((Supplier) action.accept(MentionsTablesVisitor.getInstance())).get())
        .forEach(table -> tables.computeIfAbsent(table, i -> new HashSet<>()).add(actionInfo));
    // Each referenced object is resolved to its table name, and the action is added only if that
    // table already has an entry; no new key is created here.
    MentionsFirstLevelObjects.getObjectsReferencedInAction(action)
        .forEach(dsn -> Optional.ofNullable(tables.get(firstLevelObjects.get(dsn))).ifPresent(list -> list.add(actionInfo)));
    ((Set<String>) ((Supplier) action.accept(MentionsLogicBlocksVisitor.getInstance())).get())
        .forEach(logicBlock -> logicBlocks.computeIfAbsent(logicBlock, i -> new HashSet<>()).add(actionInfo));
  }

}
