/*
 * Holds the per-run state of a metadata-driven logic block and writes its modified document
 * sources back through their HD structures. That state covers data sources, HD structures, dynamic
 * expressions and sorts, message lists and user contexts. The nested builder runs the base build
 * and then fills in the run-time mode, logic block mode, BDM name, user contexts, test run id and
 * temp table provider, so those fields are only set on instances made by that builder. Subclass
 * code brackets each action with beginAction and endAction, which keep the context's call stack
 * and optional timing data in step. pushDirtyDSNsToNATE walks every DSN, swaps each dirty subtable
 * for its parent, and hands each dirty HD-backed document to pushHdDsn. pushHdDsn calls the
 * structure's header or detail update, caches the returned record and refreshes the DSN and
 * subtable documents from it.
 */
package net.sysaza.dataaccess.logicblocks.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.NwSysUpdateException;
import net.sysaza.dataaccess.logicblocks.DynamicSortProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSN;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNSubtable;
import net.sysaza.dataaccess.logicblocks.LogicBlockDateEventCriteria;
import net.sysaza.dataaccess.logicblocks.LogicBlockHDStructure;
import net.sysaza.dataaccess.logicblocks.LogicBlockHDStructureMap;
import net.sysaza.dataaccess.logicblocks.LogicBlockMessageListProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.LogicBlockTempTableProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.expression.LogicBlockDynamicQueryExpressionRT;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwRunnable;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class for Logic Blocks that process data based on metadata.
 */
@LogicBlocks
@SuppressWarnings("CheckReturnValue")
public abstract class MetadataDrivenLogicBlock extends LogicBlockBase {
  @SuppressWarnings("CheckReturnValue")
  public final List<FormattedErrorMessage> BACKWARDS_COMPATIBILITY_DO_NOT_USE_OldCallLBAction_UnadoptedLoggedMessagesForFetch =
      new ArrayList<>();

  /**
   * Keys of the per-expression document built by getDynamicExpressionValues.
   */
  private static final String NW_FILTER = "Filter";
  private static final String NW_COMPLEX_EXPRESSION = "ComplexExpression";

  /**
   * Set to true by pushDirtyDSNsToNATE whenever the lbdriver structure is pushed; nothing in this
   * class resets them.
   */
  protected boolean hdHeaderDirty = false;
  protected boolean hdDetailsDirty = false;
  protected LogicBlockHDStructureMap hdStructures = new LogicBlockHDStructureMap();
  /**
   * Shared at construction with componentProvider and dsnToNateRecord, so all three see the same
   * set of DSNs.
   */
  protected final LogicBlockDSNProvider dsnProvider = new LogicBlockDSNProvider();
  /**
   * Stays null until the builder's build assigns it, because it needs nwLBCtx.
   */
  protected LogicBlockTempTableProvider tempTableProvider;
  protected final LogicBlockMessageListProvider logicBlockMessageListProvider =
      new LogicBlockMessageListProvider();
  protected LogicBlockComponentProvider componentProvider =
      new LogicBlockComponentProvider(dsnProvider);
  /**
   * Maps a doc source name to the record returned by its last HD update; detail updates read the
   * previous entry back before replacing it.
   */
  protected final HashMap<String, NateRecord> dsnToNateRecord =
      new LogicBlockDSNDocument.DsnToNateRecord(dsnProvider);
  protected final HashMap<String, LogicBlockDynamicQueryExpressionRT> dynamicExpressionProvider =
      new HashMap<>();
  protected final DynamicSortProvider dynamicSortProvider = new DynamicSortProvider();
  protected final Map<String, LogicBlockDateEventCriteria> dateEventCriteria = new HashMap<>();
  protected String logicBlockTestRunId = null;
  protected static final String NW_TRANSFORM_LOOKUP_KEY = LogicBlockType.CONV.name();

  /**
   * Both contexts stay null unless the instance was made by MetadataDrivenLogicBlockBuilder.
   */
  protected NwUserContext nwCtx = null;
  protected NwUserContext.NwUserLBContext nwLBCtx = null;
  protected String bdmName = null;
  protected Object nateId = null;
  /**
   * Same default the builder substitutes when no mode was set.
   */
  protected String runTimeExecutionMode = "parent";
  protected boolean exitLoop = false;
  protected boolean debugMode = false;
  protected String logicBlockMode;
  protected String lbType;
  protected String lbTestRunId;
  protected List<Document> nwatlbRunResultPrimaryDriver = new ArrayList<>();
  /**
   * Keyed by guid; getRunnableAction returns null for a guid with no entry.
   */
  protected Map<String, NwRunnable> runnableActionMap = new HashMap<>();

  /**
   * Setters only store values; build copies them onto the new instance, replacing a null run-time
   * mode with "parent" and a null logic block mode with "none".
   */
  public static final class MetadataDrivenLogicBlockBuilder extends LogicBlockBase.LogicBlockBuilder {
    private String runTimeExecutionMode;
    private String logicBlockMode;
    private String bdmName;

    public MetadataDrivenLogicBlockBuilder(Class<? extends LogicBlockBase> clazz) {
      super(clazz);
    }

    public MetadataDrivenLogicBlockBuilder setRunTimeExecutionMode(String runTimeExecutionMode) {
      this.runTimeExecutionMode = runTimeExecutionMode;
      return this;
    }

    public MetadataDrivenLogicBlockBuilder setLogicBlockMode(String logicBlockMode) {
      this.logicBlockMode = logicBlockMode;
      return this;
    }

    public MetadataDrivenLogicBlockBuilder setBdmName(String bdmName) {
      this.bdmName = bdmName;
      return this;
    }

    @Override
    public LogicBlockBase build() {
      LogicBlockBase instance = super.build();
      // If the base build yields some other LogicBlockBase subtype, it is returned untouched and
      // the stored settings are ignored.
      if (instance instanceof MetadataDrivenLogicBlock metadataDrivenLogicBlockInstance) {
        metadataDrivenLogicBlockInstance.runTimeExecutionMode =
            runTimeExecutionMode == null ? "parent" : runTimeExecutionMode;
        metadataDrivenLogicBlockInstance.logicBlockMode =
            logicBlockMode == null ? "none" : logicBlockMode;
        metadataDrivenLogicBlockInstance.bdmName = bdmName;
        NwContext nwContext = instance.getNwContext();
        // These casts assume the context is an NwUserContext with an NwUserLBContext; any other
        // type fails here with a ClassCastException.
        metadataDrivenLogicBlockInstance.nwCtx = (NwUserContext) nwContext;
        metadataDrivenLogicBlockInstance.nwLBCtx =
            (NwUserContext.NwUserLBContext) nwContext.getLBContext();
        // Only logicBlockTestRunId is filled from the context property; lbTestRunId is not set by
        // the builder.
        metadataDrivenLogicBlockInstance.logicBlockTestRunId =
            nwContext.getProperty(String.class, "logicBlockTestRunId");

        // Built after nwLBCtx is assigned because the provider takes that context.
        metadataDrivenLogicBlockInstance.tempTableProvider =
            new LogicBlockTempTableProvider(metadataDrivenLogicBlockInstance.nwLBCtx);
      }

      return instance;
    }
  }

  public LogicBlockMessageListProvider getLogicBlockMessageListProvider() {
    return this.logicBlockMessageListProvider;
  }

  public NwRunnable getRunnableAction(String guid) {
    return runnableActionMap.get(guid);
  }

  /**
   * Returns the live map, so callers' changes affect later pushes.
   */
  public Map<String, NateRecord> getDsnToNateRecord() {
    return this.dsnToNateRecord;
  }

  public String getLogicBlockMode() {
    return this.logicBlockMode;
  }

  public String getLbType() {
    return this.lbType;
  }

  /*
   * UI Hint List
   */
  public List<InterfaceHints> getUiHints() {
    return this.uiHints;
  }

  public String getLbTestRunId() {
    return this.lbTestRunId;
  }

  public List<Document> getNWATLBRunResultPrimaryDriver() {
    return this.nwatlbRunResultPrimaryDriver;
  }

  public LogicBlockHDStructureMap getHdStructures() {
    return this.hdStructures;
  }

  public LogicBlockDSNProvider getDsnProvider() {
    return dsnProvider;
  }

  public LogicBlockTempTableProvider getTempTableProvider() {
    return tempTableProvider;
  }

  public LogicBlockComponentProvider getComponentProvider() {
    return componentProvider;
  }

  public DynamicSortProvider getDynamicSortProvider() {
    return dynamicSortProvider;
  }

  public Map<String, LogicBlockDynamicQueryExpressionRT> getDynamicExpressionProvider() {
    return dynamicExpressionProvider;
  }

  public Map<String, LogicBlockDateEventCriteria> getDateEventCriteria() {
    return dateEventCriteria;
  }

  public boolean getExitLoop() {
    return exitLoop;
  }

  public void setExitLoop(boolean exitLoop) {
    this.exitLoop = exitLoop;
  }

  /**
   * Snapshot for inspection: message lists are serialized to JSON and parsed back into a Document
   * so they nest like the other sections.
   */
  public @NonNull Document getInspectionData() throws NwException {
    return new Document("Variables", LogicBlockRunTimeHelpers.getAllVariables(getAllVariables()))
        .append("DocSources", LogicBlockRunTimeHelpers.getDocSourceNames(dsnProvider))
        .append("DynamicExpressions", getDynamicExpressionValues())
        .append("DynamicSorts", dynamicSortProvider.getAllSortValues())
        .append("MessageLists", Document.parse(logicBlockMessageListProvider.toJson()))
        .append("ReceivedFilter", this.receivedFilter)
        .append("ReceivedSort", this.receivedSort);
  }

  /**
   * One entry per dynamic expression, keyed by its name; for an expression "e1" the result is
   * {"e1": {"ComplexExpression": ..., "Filter": ...}}, and an empty provider gives an empty
   * Document.
   */
  public @NonNull Document getDynamicExpressionValues() throws NwException {
    Document dynamicExpressions = new Document();
    for (Map.Entry<String, LogicBlockDynamicQueryExpressionRT> e : this.dynamicExpressionProvider
        .entrySet()) {
      LogicBlockDynamicQueryExpressionRT dynamicExpression = e.getValue();
      Document dynamicExpressionDebuggerDoc = new Document();
      dynamicExpressionDebuggerDoc.put(NW_COMPLEX_EXPRESSION,
          dynamicExpression.getComplexExpression());
      dynamicExpressionDebuggerDoc.put(NW_FILTER, dynamicExpression.getFilter());
      dynamicExpressions.put(e.getKey(), dynamicExpressionDebuggerDoc);
    }
    return dynamicExpressions;
  }

  public @Nullable Document getAllDocSourceValues(@Nullable String docSourceName) throws NwException {
    return LogicBlockRunTimeHelpers.getAllDocSourceData(getNwContext(), dsnProvider, docSourceName);
  }

  protected Map<String, Variable> getAllVariables() {
    return componentProvider.getLogicBlockVariables();
  }

  @LogicBlocks
  protected void beginAction(@NonNull String logicBlockName, int actionNumber) throws NwException {
    NwServerLogger.verbose(() -> String.format("Begin action %d in Logic Block: %s",
            actionNumber, logicBlockName));

    getNwContext().getLBContext().getLogicBlockCallStack().beginActionUpdateCallStack(logicBlockName,
            actionNumber);

    if (this.recordTimeDate) {
      timingData.beginAction(actionNumber);
    }
  }

  @LogicBlocks
  protected void endAction(@NonNull String logicBlockName, int actionNumber) throws NwException {
    if (this.recordTimeDate) {
      timingData.endAction(actionNumber);
    }

    getNwContext().getLBContext().getLogicBlockCallStack().endActionUpdateCallStack(logicBlockName,
            actionNumber);

    NwServerLogger.verbose(() -> String.format("End action %d in Logic Block: %s", actionNumber,
            logicBlockName));
  }

  /**
   * Iterates over all DSNs to update any that are dirty into the database.
   *
   * @throws NwException if any errors occur.
   */
  @LogicBlocks
  public void pushDirtyDSNsToNATE() throws NwException {
    // Doc source names already pushed in this pass, so a parent shared by several dirty subtables
    // is written only once.
    ArrayList<String> updatedDSNs = new ArrayList<>();
    for (String dsName : dsnProvider.getDSNs()) {
      LogicBlockDSN dsn = dsnProvider.getDSN(dsName);
      LogicBlockDSNSubtable subtableDSN = null;
      // A dirty subtable is replaced by its parent for the rest of the loop; if the subtable or
      // the parent was already pushed, this entry is skipped.
      if (dsn instanceof LogicBlockDSNSubtable && dsn.isDirty()) {
        // avoid redundant updates
        if (!updatedDSNs.contains(dsn.getDocSourceName())) {
          subtableDSN = (LogicBlockDSNSubtable) dsn;
          dsn = dsnProvider.getDSN(subtableDSN.getParentDSNName());

          // avoid redundant updates
          if (!updatedDSNs.contains(dsn.getDocSourceName())) {
            // subtableDSN.isDirty() is true here, so this marks the parent dirty and lets it pass
            // the dirty check below.
            dsn.setDirty(subtableDSN.isDirty());
          } else {
            continue;
          }
        } else {
          continue;
        }
      }
      // DSNs not backed by a named HD structure are never pushed, dirty or not.
      if (!dsn.isHDStructure() || dsn.getHdStructureName() == null) {
        continue;
      }
      // This is important to avoid multiple calls to the NATE to update the same data.
      if (dsn.isDirty() && !updatedDSNs.contains(dsn.getDocSourceName())) {
        updatedDSNs.add(dsn.getDocSourceName());
      } else {
        continue;
      }
      // Flags are cleared before the push, so if pushHdDsn throws, the DSN and its subtable are
      // already marked clean.
      dsn.setDirty(false);

      if (subtableDSN != null) {
        subtableDSN.setDirty(false);
      }

      // Pushing the lbdriver structure marks both the header and the details as dirty.
      if ("lbdriver".equalsIgnoreCase(dsn.getHdStructureName())) {
        hdHeaderDirty = true;
        hdDetailsDirty = true;
      }
      LogicBlockHDStructure hdStruct = hdStructures.getHdStructure(dsn.getHdStructureName());

      // Only document DSNs can be pushed; any other type raises DSN_WRONG_TYPE naming dsName,
      // which for a subtable is the subtable's own name rather than the parent's.
      if (dsn instanceof LogicBlockDSNDocument) {
        LogicBlockDSNDocument docDSN = (LogicBlockDSNDocument) dsn;
        pushHdDsn(docDSN, hdStruct, subtableDSN);
      } else {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DSN_WRONG_TYPE,
            "Document", dsName);
      }
    }
  }

  private void pushHdDsn(LogicBlockDSNDocument docDSN, LogicBlockHDStructure hdStruct,
      LogicBlockDSNSubtable subtableDSN) throws NwException {
    // AllowMods counts as true when unset; the value read here is written back in the finally
    // block.
    boolean originalAllowMod =
        getNwContext().getProperty(Boolean.class, "AllowMods", Boolean.valueOf(true))
            .booleanValue();
    try {
      // Applies only to VALID blocks while mods are off, and only to lbdriver or the BDM
      // structure; the comparison is case-sensitive, and a null bdmName matches nothing because
      // the caller only passes DSNs with a structure name.
      if (!originalAllowMod
          && StringUtils.equalsAny(docDSN.getHdStructureName(), "lbdriver", bdmName)
          && getType() == LogicBlockType.VALID) {
        // validation blocks may still update the driver or BDM record while mods are disallowed
        getNwContext().setProperty("AllowMods", true);
      }
      // "H" in any case selects the header path; every other value, including null, is treated as
      // a detail.
      if ("H".equalsIgnoreCase(docDSN.getHdStructureHeaderOrDetail())) {
        NateRecord nateRecord = hdStruct.updateHeader(getNwContext(), docDSN.getDataDocument());
        // The cached record and the refreshed data document let later actions and detail updates
        // work from the stored version.
        this.dsnToNateRecord.put(docDSN.getDocSourceName(), nateRecord);
        docDSN.setDataDoc(nateRecord.getDataDocument());
        updateSubtableDoc(docDSN, subtableDSN);
      } else {
        // Passes the record cached for this doc source by an earlier push, or null on the first
        // push.
        NateRecord nateRecord =
            hdStruct.updateDetail(getNwContext(), docDSN.getTableSchema(),
                dsnToNateRecord.get(docDSN.getDocSourceName()), docDSN.getDataDocument());
        this.dsnToNateRecord.put(docDSN.getDocSourceName(), nateRecord);
        docDSN.setDataDoc(nateRecord.getDataDocument());
        updateSubtableDoc(docDSN, subtableDSN);
      }
    } catch (NwSysUpdateException.NwSysUpdatedByAnotherUser ex) {
      String[] originalArgs = ex.getOriginalArgs();
      // Exactly three original arguments are rethrown as CONCURRENT_MODIFICATION with the doc
      // source name prepended; any other shape rethrows the original exception.
      if (originalArgs != null && originalArgs.length == 3) {
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CONCURRENT_MODIFICATION,
            docDSN.getDocSourceName(), originalArgs[0], originalArgs[1], originalArgs[2]);
      } else {
        throw ex;
      }
    } finally {
      // Restores the saved value even when the update throws, and writes it back even if it was
      // never changed.
      getNwContext().setProperty("AllowMods", originalAllowMod);
    }
  }

  /**
   * Points the subtable at entry currentIndex of the parent's refreshed list; if the list is
   * missing or too short (index 2 with two entries), the subtable keeps its previous document.
   */
  private static void updateSubtableDoc(LogicBlockDSN dsn, LogicBlockDSNSubtable subtableDSN)
      throws NwException {
    if (subtableDSN != null) {
      List<Document> subTableDocs =
          dsn.getListOfDocuments(subtableDSN.getParentSubtableFieldName());
      if (subTableDocs != null && subtableDSN.getCurrentIndex() < subTableDocs.size()) {
        subtableDSN.setDataDoc(subTableDocs.get(subtableDSN.getCurrentIndex()));
      }
    }
  }
}
