/*
 * Checks a customized logic block against its base version, then replaces the custom object with
 * the base block carrying only the customized custom-block settings. validate builds both versions
 * with LogicBlockBuilderMain while feature "SVO" is set. For each version it merges the processed
 * and disabled actions into one list ordered by number. The lists are compared slot by slot,
 * allowing one custom block added at the start or end if it is read-only. replaceCustomBlocks then
 * copies each base custom block's disabled flag and true path from the customized version and
 * stores the rebuilt base document in info. Each top-level CustomizeLB action of that document is
 * then checked for its Call Logic Block target and its Set Values outputs.
 */
package net.sysaza.customization.validations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.exceptions.NwSysCustomizationException.ErrorCode;
import net.sysaza.customization.utils.CustomizationInfo;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.generationrules.action.LogicBlockDisabledLogicAction;
import net.sysaza.generationrules.action.LogicBlockProcessedLogicAction;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This object handles the validation for a customized logic block, which includes:
 * Custom blocks in the logic block must exist in the base Logic Block with the same read/write settings
 * CallLogicBlock must call a Logic Block that exists and must be over the same table
 * Set values must assign only to write fields and variables
 * */
public final class CustomizationLogicBlockValidation implements CustomizationObjectValidation {

  /**
   * Field types passed to loadSingleData when looking up the called logic block by its LogicBlock
   * name. The map from Map.of is immutable and shared by every call.
   */
  private static final Map<String, NwDataFieldType> lbFieldTypes =
      Map.of("LogicBlock", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT);

  @Override
  public void validate(@NonNull final NwContext nwCtx, @NonNull final CustomizationDelta delta,
                       @NonNull final CustomizationInfo info) throws NwException {
    final Document customLogicBlock = info.getCustomObject();
    final Document baseLogicBlock = info.getBase();
    // Writes into the caller's custom document, not a copy. It takes the base TableSchema, or an
    // empty string when the base has none, so both builders work over the same table.
    customLogicBlock.put("LogicBlock", info.getName());
    customLogicBlock.put("TableSchema", baseLogicBlock.getString("TableSchema", ""));
    final Locale ctxLocale = nwCtx.getLocale();
    final LogicBlockBuilderMain customLBBuilder = new LogicBlockBuilderMain(null, ctxLocale);
    // The build runs with feature "SVO" set. The returned handle is closed as soon as the build
    // returns, and the base build below repeats the same pattern.
    try (final OptInUtility.RemoveLocalContext ignore = OptInUtility.setFeature(nwCtx, "SVO")) {
      customLBBuilder.buildRuleFromLogicBlock(customLogicBlock);
    }
    final List<LogicBlockProcessedLogicAction> customActionList = customLBBuilder.getProcessedLogicActions();
    final List<LogicBlockDisabledLogicAction> customDisabledActionList = customLBBuilder.getDisabledLogicActions();
    final LogicBlockBuilderMain baseLBBuilder = new LogicBlockBuilderMain(null, ctxLocale);
    try (final OptInUtility.RemoveLocalContext ignore = OptInUtility.setFeature(nwCtx, "SVO")) {
      baseLBBuilder.buildRuleFromLogicBlock(baseLogicBlock);
    }
    final List<LogicBlockProcessedLogicAction> baseActionList = baseLBBuilder.getProcessedLogicActions();
    final List<LogicBlockDisabledLogicAction> baseDisabledActionList = baseLBBuilder.getDisabledLogicActions();
    // Disabled actions are merged in so that they still count in the position-by-position
    // comparison; otherwise disabling an action would look like removing it.
    final List<LogicBlockProcessedLogicAction> allCustomActions = combinePlaAndDisabledActionLists(customActionList,
        customDisabledActionList);
    final List<LogicBlockProcessedLogicAction> allBaseActions = combinePlaAndDisabledActionLists(baseActionList,
        baseDisabledActionList);
    // This throws before anything but the two fields set above is changed. On any structural
    // difference, info therefore still holds the original custom object.
    validateBaseActionsUnchanged(customLogicBlock, allCustomActions, baseLogicBlock, allBaseActions);
    // After this call, info.getCustomObject() returns the rebuilt base document, so the loop below
    // reads the actions of that rebuilt block.
    replaceCustomBlocks(info, allCustomActions);
    final Document logicBlockData = DataUtils.getDocument(info.getCustomObject(), "LogicBlockData", new Document());
    final List<Document> logicActions = DataUtils.getDocList(logicBlockData, "LogicBlockActions", new ArrayList<>());
    for (final Document action : logicActions) {
      final Document logicInstance = DataUtils.getDocument(action, "logicInstance", new Document());
      // Only CustomizeLB actions directly in LogicBlockActions are checked; actions nested inside
      // another action's paths are not visited here.
      if (StringUtils.equals(logicInstance.getString("LogicActionId"), LogicActionID.CustomizeLB.getActionID())) {
        // customLogicBlock is still the original custom document, whose TableSchema was copied
        // from the base.
        validateCustomLogicBlockCall(nwCtx, logicInstance, customLogicBlock.getString("TableSchema", ""));
        // The base builder supplies the driver and header table names that Field outputs must
        // refer to.
        validateCustomSetValuesAction(nwCtx, logicInstance, baseLBBuilder);
      }
    }
  }

  /**
   * Merges the processed and the disabled logic actions into one list, each placed at its action number.
   * Disabled actions are converted to processed logic actions, keeping their custom block settings.
   */
  static public List<LogicBlockProcessedLogicAction>
    combinePlaAndDisabledActionLists(final Collection<LogicBlockProcessedLogicAction> plaList,
                                                   final Collection<LogicBlockDisabledLogicAction> disabledActionList) {
    // The array has one slot per action, so every action or function number must lie in 0..size-1,
    // or an ArrayIndexOutOfBoundsException is thrown. A slot that nothing fills stays null in the
    // result. Example: processed actions numbered 0 and 2 plus a disabled one with function number
    // 1 give [p0, d1, p2].
    final LogicBlockProcessedLogicAction[] allActions = new LogicBlockProcessedLogicAction[plaList.size() + disabledActionList.size()];
    for (final LogicBlockProcessedLogicAction action : plaList) {
      // Processed actions are placed by their action number, while disabled ones below are placed
      // by their function number. An entry that lands on an occupied slot overwrites it.
      allActions[action.getActionNumber()] = action;
    }

    for (final LogicBlockDisabledLogicAction disabledAction : disabledActionList) {
      final LogicBlockProcessedLogicAction disabledActionAsPla = new LogicBlockProcessedLogicAction(
          disabledAction.getLogicActionSubType(),
          disabledAction.getLevelNo(),
          disabledAction.getSeqNo(),
          disabledAction.getParentActionNumber(),
          disabledAction.getFunctionNo(),
          disabledAction.isTrueFalsePath(),
          disabledAction.getLogicActionInstance(),
          disabledAction.getGuid());
      disabledActionAsPla.setLogicActionId(disabledAction.getLogicActionId());
      // Missing customizeId becomes an empty string, so a disabled action without one still gets a
      // non-null id.
      disabledActionAsPla.setCustomizeLBId(disabledAction.getLogicActionInstance().getString("customizeId", ""));
      final Document customizeInputs = disabledAction.getLogicActionInstance().getDocument("customizeInputs");
      // The DSN and variable settings are copied only when present. Otherwise they stay unset, and
      // the read/write check skips them.
      if (customizeInputs != null) {
        final Document dsnInputs = customizeInputs.getDocument("docSources");
        if (dsnInputs != null) disabledActionAsPla.setCustomizeDSNs(dsnInputs);
        final Document variableInputs = customizeInputs.getDocument("variables");
        if (variableInputs != null) disabledActionAsPla.setCustomizeVariables(variableInputs);
      }

      allActions[disabledAction.getFunctionNo()] = disabledActionAsPla;
    }

    // Arrays.asList returns a fixed-size list backed by the array; callers may read or replace
    // entries but not add or remove them.
    return Arrays.asList(allActions);
  }

  /** Base Actions cannot be removed and custom actions cannot be added except for custom blocks */
  private static void validateBaseActionsUnchanged(final Document customLogicBlock,
                                                   final List<LogicBlockProcessedLogicAction> allCustomActions,
                                                   final Document baseLogicBlock,
                                                   final List<LogicBlockProcessedLogicAction> allBaseActions) throws NwException {
    // Offsets count the extra merged entries taken by a custom block added at either end; each
    // such block counts as three entries.
    int beginningOffset = 0, endOffset = 0;
    // The lambda selects the first action of each version's LogicBlockActions list.
    if (autoAddedCustomBlock(customLogicBlock, baseLogicBlock, (list) -> 0)) {
      final LogicBlockProcessedLogicAction autoAddedCustomBlock = allCustomActions.get(0);
      validateAutoAddedCustomBlockReadWriteSettings(autoAddedCustomBlock);
      // Skips the three entries of the added block, so custom slot 3 is compared with base slot 0.
      beginningOffset = 3;
    }
    if (autoAddedCustomBlock(customLogicBlock, baseLogicBlock, (list) -> list.size() - 1)) {
      // The list ends with the block's three entries, and the stump is the first of them.
      final int lastCustomBlockIndex = allCustomActions.size() - 3; // Note it appears as three actions
      // in the LBA array, but we only want the stump
      final LogicBlockProcessedLogicAction autoAddedCustomBlock = allCustomActions.get(lastCustomBlockIndex);
      validateAutoAddedCustomBlockReadWriteSettings(autoAddedCustomBlock);
      endOffset = 3;
    }
    // Example: a base with 10 merged actions and custom blocks added at both ends requires exactly
    // 16 custom actions; any other count is treated as an added or removed action.
    if (allCustomActions.size() != allBaseActions.size() + beginningOffset + endOffset) {
      throw new NwSysCustomizationException(ErrorCode.CANNOT_ADD_OR_REMOVE_LOGIC_ACTIONS);
    }
    // Only the middle part is compared, index-aligned with the base; the added blocks at either
    // end are left out.
    for (int i = beginningOffset; i < allCustomActions.size() - endOffset; i++) {
      final LogicBlockProcessedLogicAction baseAction =
              allBaseActions.get(i - beginningOffset);
      final LogicBlockProcessedLogicAction customAction =
              allCustomActions.get(i);
      // base action and custom action must have same id and level number
      if (!StringUtils.equals(baseAction.getLogicActionId(), customAction.getLogicActionId())
              || baseAction.getLevelNo() != customAction.getLevelNo()) {
        // Only the action id and level number are compared, so other settings of an action may
        // differ between base and custom.
        throw new NwSysCustomizationException(ErrorCode.CANNOT_CHANGE_ORDER_OF_LOGIC_ACTIONS);
      }
    }
  }

  // Determines if *a* custom block logic action was appended to the start or end of the base version LBA list
  private static boolean autoAddedCustomBlock(final Document customLogicBlock, final Document baseLogicBlock,
                                              final Function<List, Integer> indexFinder) {
    final Document baseLogicBlockData = DataUtils.getDocument(baseLogicBlock, "LogicBlockData", new Document());
    final List<Document> baseLogicActions = DataUtils.getDocList(baseLogicBlockData, "LogicBlockActions", new ArrayList<>());
    // For the last-index finder an empty list gives -1, but the isEmpty guards below stop that
    // index from being used.
    final int baseIndex = indexFinder.apply(baseLogicActions);
    String firstBaseLogicActionId = "";
    if (!baseLogicActions.isEmpty()) {
      final Document firstBaseAction = baseLogicActions.get(baseIndex);
      firstBaseLogicActionId = firstBaseAction.getDocument("logicInstance").getString("LogicActionId");
    }

    final Document customLogicBlockData = DataUtils.getDocument(customLogicBlock, "LogicBlockData", new Document());
    final List<Document> customLogicActions = DataUtils.getDocList(customLogicBlockData, "LogicBlockActions", new ArrayList<>());
    final int customIndex = indexFinder.apply(customLogicActions);
    String firstCustomLogicActionId = "";
    if (!customLogicActions.isEmpty()) {
      final Document firstCustomAction = customLogicActions.get(customIndex);
      firstCustomLogicActionId = firstCustomAction.getDocument("logicInstance").getString("LogicActionId");
    }
    // True only when the custom list has a CustomizeLB action at that position and the base does
    // not, so a custom block already present there in the base does not count as added. An empty
    // custom list always yields false.
    return StringUtils.equals(firstCustomLogicActionId, LogicActionID.CustomizeLB.getActionID()) &&
            !StringUtils.equals(firstBaseLogicActionId, LogicActionID.CustomizeLB.getActionID());
  }

  /**
   * Each DSN and variable setting of an added block must be exactly "readonly". A null value fails
   * the check, and a value that is not a String throws ClassCastException at the cast.
   */
  private static void validateAutoAddedCustomBlockReadWriteSettings(final LogicBlockProcessedLogicAction action)
          throws NwSysCustomizationException {
    final Document customizableDSNs = action.getCustomizeDSNs();
    if (customizableDSNs != null) {
      for (final Object value : customizableDSNs.values()) {
        if (!StringUtils.equals((String) value, "readonly")) {
          throw new NwSysCustomizationException(ErrorCode.CANNOT_CHANGE_CUSTOM_BLOCK_READ_WRITE_SETTINGS,
                  action.getCustomizeLBId());
        }
      }
    }

    final Document customizableVars = action.getCustomizeVariables();
    if (customizableVars != null) {
      for (final Object value : customizableVars.values()) {
        if (!StringUtils.equals((String) value, "readonly")) {
          throw new NwSysCustomizationException(ErrorCode.CANNOT_CHANGE_CUSTOM_BLOCK_READ_WRITE_SETTINGS,
                  action.getCustomizeLBId());
        }
      }
    }
  }

  private static void replaceCustomBlocks(final CustomizationInfo info,
                                          final List<LogicBlockProcessedLogicAction> allCustomActions)
                  throws NwSysCustomizationException {
    // custom blocks of the base version take the disabled flag and true path of the customized version
    int index = 0;
    final Document base = info.getBase();
    final Document baseLogicBlockData = DataUtils.getDocument(base, "LogicBlockData", new Document());
    final List<Document> baseLogicActions = DataUtils.getDocList(baseLogicBlockData, "LogicBlockActions", new ArrayList<>());
    if (!baseLogicActions.isEmpty()) {
      for (final Document action : baseLogicActions) {
        final Document baseLogicInstance = DataUtils.getDocument(action, "logicInstance", new Document());
        if (StringUtils.equals(baseLogicInstance.getString("LogicActionId"), LogicActionID.CustomizeLB.getActionID())) {
          final String customBlockId = baseLogicInstance.getString("customizeId");
          final Document customizedCustomBlockLogicInstance = getCustomBlockActionById(allCustomActions, customBlockId);
          // An empty document is the not-found result of getCustomBlockActionById, so each base
          // custom block must have a matching id among the customized actions.
          if (customizedCustomBlockLogicInstance.isEmpty()) {
            throw new NwSysCustomizationException(ErrorCode.CANNOT_FIND_CUSTOM_BLOCK_IN_CUSTOMIZED_LB, customBlockId);
          }
          // Only the disabled flag and the true path come from the customized version. Every other
          // property of the base custom block is kept, and disabled defaults to false when absent.
          baseLogicInstance.put("disabled", customizedCustomBlockLogicInstance.getBoolean("disabled", false));
          baseLogicInstance.put("logicInstanceTrue", customizedCustomBlockLogicInstance.getDocumentList("logicInstanceTrue"));
          action.put("logicInstance", baseLogicInstance);
          baseLogicActions.set(index, action);
        }
        index++;
      }
    }

    // A direct cast with no default, so the custom object must have a LogicBlockData document
    // here.
    final Document customLogicBlockData = (Document) info.getCustomObject().get("LogicBlockData");
    final List<Document> customLogicActions = customLogicBlockData.getDocumentList("LogicBlockActions");
    // The added start block goes in as its single LogicBlockActions entry, even though it took
    // three entries in the merged list.
    if (autoAddedCustomBlock(info.getCustomObject(), base, (list) -> 0)) {
      final Document firstCustomBlockAction = customLogicActions.get(0);
      baseLogicActions.add(0, firstCustomBlockAction);
    }

    if (autoAddedCustomBlock(info.getCustomObject(), base, (list) -> list.size() - 1)) {
      final int lastIndex = customLogicActions.size() - 1;
      final Document lastCustomBlockAction = customLogicActions.get(lastIndex);
      // The added end block is appended after the base actions and any inserted start block.
      baseLogicActions.add(lastCustomBlockAction);
    }

    baseLogicBlockData.put("LogicBlockActions", baseLogicActions);
    base.put("LogicBlockData", baseLogicBlockData);
    // The tenant stripe comes from the custom object, not the base.
    base.put("nwTenantStripe", info.getCustomObject().getString("nwTenantStripe"));

    // Removes the base's nwId, Lifecycle and nwObjectDelta from the document that becomes the
    // custom object.
    base.remove("nwId");
    base.remove("Lifecycle");
    base.remove("nwObjectDelta");

    info.setCustomObject(base);
  }

  /**
   * Returns the logic instance of the first action whose customize id equals the given one. If
   * none matches it returns a new empty document, and the caller treats that as not found.
   */
  private static Document getCustomBlockActionById(final List<LogicBlockProcessedLogicAction> actionList,
                                                   final String customBlockId) {
    for (final LogicBlockProcessedLogicAction logicAction : actionList) {
      if (StringUtils.equals(logicAction.getCustomizeLBId(), customBlockId)) {
        return logicAction.getLogicActionInstance();
      }
    }

    return new org.bson.Document();
  }

  /**
   * If customizing a Call Logic Block action, the block it calls must exist
   * and must be built over the same table
  */
  private static void validateCustomLogicBlockCall(final NwContext nwCtx, final Document logicInstance,
                                                   final String mainLogicBlockTable) throws NwException {
    // Used only in the error for a table mismatch.
    final String customBlockName = logicInstance.getString("customizeId", "");
    final List<Document> trueBlockActions = DataUtils.getDocList(logicInstance, "logicInstanceTrue", new ArrayList<>());
    // The first entry of the true path is treated as the Call Logic Block action. An empty true
    // path throws IndexOutOfBoundsException.
    final Document callLBAction = trueBlockActions.get(0);
    final Document callLBActionInstance = callLBAction.getDocument("logicInstance");
    if (callLBActionInstance != null && !callLBActionInstance.getBoolean("disabled", false)) {
      final List<Document> updateDelete = DataUtils.getDocList(callLBActionInstance, "updateDelete", new ArrayList<>());
      // With no updateDelete entries there is no called block to check, and the method returns
      // without a lookup.
      if (!updateDelete.isEmpty()) {
        final Document updateDeleteElement = updateDelete.get(0);
        final String callingLogicBlockName = updateDeleteElement.getString("callingThisLogicBlock", "");
        try (final MetadataQuery nwquery = new MetadataQuery()) {
          // Looks up the called block by name in LogicBlocks for the context's lifecycle. A
          // missing name is looked up as an empty string.
          nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "LogicBlocks", "LogicBlock",
              callingLogicBlockName, BdmType.TENANTCORE, lbFieldTypes);
          if (!nwquery.hasNext()) {
            throw new NwSysCustomizationException(ErrorCode.CUSTOM_LOGIC_BLOCK_CALL_NOT_FOUND,
                callingLogicBlockName);
          }
          final Document callingLogicBlockDoc = nwquery.getNextDocument();
          final String callingLogicBlockTable = callingLogicBlockDoc.getString("TableSchema");
          if (!StringUtils.equals(callingLogicBlockTable, mainLogicBlockTable)) {
            throw new NwSysCustomizationException(ErrorCode.CUSTOM_LOGIC_BLOCK_CALL_BUILT_OVER_DIFFERENT_TABLE,
                callingLogicBlockName, customBlockName);
          }
        } catch (final Exception ex) {
          throw new NwSysCustomizationException(ex, true,
                  ErrorCode.CANNOT_FETCH_CUSTOM_LOGIC_BLOCK_CALL, callingLogicBlockName);
        }
      }
    }
  }

  /**
   * If customizing a Set Values action, the values assigned to must be variables or fields with
   * readwrite permission on the variable or dsn. Fields added in a customization are considered readwrite.
  */
  private static void validateCustomSetValuesAction(final NwContext nwCtx, final Document logicInstance,
                                                    final LogicBlockBuilderMain lbTable) throws NwException {
    final String customBlockName = logicInstance.getString("customizeId", "");
    // One list holds both the DSN names and the variable names whose setting is "readwrite", so a
    // variable and a DSN sharing a name both count as writable.
    final List<String> writableFields = new ArrayList<>();
    final Document customizeInputs = DataUtils.getDocument(logicInstance, "customizeInputs", new Document());
    final Document docSources = DataUtils.getDocument(customizeInputs, "docSources", new Document());
    writableFields.addAll(getWritableFields(docSources));
    final Document variables = DataUtils.getDocument(customizeInputs, "variables", new Document());
    writableFields.addAll(getWritableFields(variables));
    final List<Document> trueBlockActions = logicInstance.getDocumentList("logicInstanceTrue");
    // The second entry of the true path is treated as the Set Values action, so the true path
    // needs at least two entries or IndexOutOfBoundsException is thrown.
    final Document setValuesAction = trueBlockActions.get(1);
    final Document setValuesInstance = setValuesAction.getDocument("logicInstance");
    // Disabled Set Values actions are not checked
    if (setValuesInstance != null && !setValuesInstance.getBoolean("disabled", false)) {
      final List<Document> setValueOutputs = DataUtils.getDocList(setValuesInstance,
          "logicInstanceOutputs", new ArrayList<>());
      // The table metadata is queried only when the Set Values action is enabled.
      final List<String> fieldsAddedInCustomization = getFieldsAddedInCustomization(nwCtx, lbTable);
      for (final Document output : setValueOutputs) {
        final String valueType = output.getString("ValueType", "");
        // Example: customizeInputs.variables {"total":"readwrite","rate":"readonly"} accepts an
        // output to "total" and rejects one to "rate".
        if (StringUtils.equals(valueType, "Variable")) {
          final String variable = output.getString("Value", "");
          final String fieldType = "Variable";
          if (!writableFields.contains(variable)) {
            throw new NwSysCustomizationException(ErrorCode.CANNOT_ASSIGN_TO_READ_ONLY_VARIABLE,
                fieldType, variable, customBlockName);
          }
        } else if (StringUtils.equals(valueType, "Field")) {
          final String dsn = output.getString("DocSourceName", "");
          // A field output must target the driver table or the header table of the base block. Any
          // other DocSourceName is rejected before write access is checked.
          if (!StringUtils.equalsAny(dsn, lbTable.getTableSchemaName(), lbTable.getHdHeaderTableSchema())) {
            throw new NwSysCustomizationException(ErrorCode.CANNOT_USE_NON_DRIVER_DOC,
                dsn, customBlockName);
          }
          final String field = output.getString("Value", "");
          // A field passes if its DSN is readwrite or the field itself was added in a
          // customization. Example: DSN "Orders" set to readonly still accepts field "X" when "X"
          // was added to that table. Outputs of any other ValueType are not checked.
          if (!writableFields.contains(dsn) && !fieldsAddedInCustomization.contains(field)) {
            throw new NwSysCustomizationException(ErrorCode.CANNOT_ASSIGN_TO_READ_ONLY_DSN_FIELD,
                field, dsn, customBlockName);
          }
        }
      }
    }
  }

  // Returns the names of all fields added in the customization to the table schema of the logic block
  private static List<String> getFieldsAddedInCustomization(final NwContext nwCtx,
    final LogicBlockBuilderMain lbTable) throws NwException {
    // Names from both tables go into one list, which may hold duplicates; callers only test
    // membership.
    final List<String> addedFields = new ArrayList<>();
    // The driver table and, when it is set, the header table are both used.
    for (final String table : Arrays.asList(lbTable.getTableSchemaName(), lbTable.getHdHeaderTableSchema())) {
      // The header table is skipped when getHdHeaderTableSchema returns null.
      if (table == null) {
        continue;
      }
      try (final MetadataQuery metadataQuery = new MetadataQuery()) {
        // Loads the table schema by name for the context's lifecycle, keyed on TableSchema and
        // Lifecycle as text fields.
        metadataQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(),
            "TableSchemas", "TableSchema", table,
            BdmType.TENANTCORE,
            Map.of("TableSchema", NwDataFieldType.TEXT,
                "Lifecycle", NwDataFieldType.TEXT));
        if (metadataQuery.hasNext()) {
          final Document tableDoc = metadataQuery.getNextDocument();
          // Only a customized table schema carries a delta. An uncustomized schema, or one that is
          // not found, adds nothing.
          if (CustomizationUtils.isCustomize(tableDoc)) {
            final CustomizationDelta delta = new CustomizationDelta(tableDoc.getDocument("nwObjectDelta"));
            final Document modified = delta.getModified();
            // A delta with no modified section contributes no fields.
            if (modified != null) {
              final CustomizationDelta fieldsDelta = new CustomizationDelta(modified.getDocument("Fields"));
              // The keys of the added section of the Fields delta are the added field names.
              final Document addedFieldDoc = fieldsDelta.getAdded();
              addedFields.addAll(addedFieldDoc.keySet());
            }
          }
        }
      }
    }

    return addedFields;
  }

  /**
   * Keeps the keys whose value is exactly "readwrite". "readonly", any other text and missing
   * values are left out, and a value that is not a String makes getString throw
   * ClassCastException.
   */
  private static List<String> getWritableFields(final Document fields) {
    final List<String> writableFields = new ArrayList<>();
    for (final String key : fields.keySet()) {
      if (StringUtils.equals(fields.getString(key), "readwrite")) {
        writableFields.add(key);
      }
    }

    return writableFields;
  }
}
