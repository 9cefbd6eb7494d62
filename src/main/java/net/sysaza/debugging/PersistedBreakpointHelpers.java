/*
 * Stores, reads and removes a user's logic block breakpoints in the tenant table
 * LogicBlockBreakpoints, where each record holds one user, lifecycle and logic block plus a sub
 * table of action GUIDs. persistBreakpoint appends an action to the matching record, or inserts a
 * new record, and returns that record's nwId. loadPersistedBreakpoints turns every action row of
 * the user's records for the current lifecycle into a DebugState. removePersistedBreakpoint drops
 * actions by record nwId and deletes records left with no actions. All queries and writes skip
 * NATE processing, and both writing methods commit on their own uncached connection.
 */
package net.sysaza.debugging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.debugging.DebugInstructionsHandler.DebugState;
import net.sysaza.debugging.exceptions.NwDebuggerException;
import net.sysaza.debugging.exceptions.NwDebuggerException.ErrorCode;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

final class PersistedBreakpointHelpers {

  /**
   * Holds only static members; the private constructor prevents instances.
   */
  private PersistedBreakpointHelpers() {
  }

  /**
   * Table name paired with the tenant BDM type, passed to every statement builder below.
   */
  private static final Map.Entry<String, BdmType> LBBKPTS_TABLE_ENTRY =
      Map.entry("LogicBlockBreakpoints", BdmType.TENANT);
  /**
   * Field types are given to the queries that filter on user, lifecycle and logic block; the query
   * by nwId in removePersistedBreakpoint does not set them.
   */
  private static final Map<String, NwDataFieldType> LBBKPTS_FIELD_MAP = Map.of(
      "UserNameLookupText", NwDataFieldType.TEXT,
      "Lifecycle", NwDataFieldType.TEXT,
      "LogicBlockLookup", NwDataFieldType.TEXT,
      "LogicBlockBreakpointsActionsSubTable", NwDataFieldType.SUBTABLE
  );

  /**
   * Keys are breakpoint record nwIds and values are the states whose actions leave that record.
   * Each key gets its own uncached connection and commit, so an exception on a later key leaves
   * earlier keys already committed.
   */
  static void removePersistedBreakpoint(
      @NonNull final NwContext nwCtx,
      @NonNull final Map<String, List<DebugInstructionsHandler.DebugState>> removedBkpts)
      throws NwException {
    for (final Map.Entry<String, List<DebugState>> entry : removedBkpts.entrySet()) {
      final String nwId = entry.getKey();
      // A null key has no record to look up and is skipped.
      if (nwId == null) {
        continue;
      }

      try (final NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT);
           final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
               LBBKPTS_TABLE_ENTRY)
               .setNwIdFilterCriteria(nwId)
               .setSkipNateProcessing(true)
               .setStreamMode(true)
               .build().execute(conn)) {

        // A filter on one nwId is expected to match at most one record; for more, every match is
        // logged and nothing is changed.
        if (resultSet.getTotalRecordCount() > 1) {
          StringBuilder sb = new StringBuilder("More than one breakpoint record found for "
              + "this user/LB/Lifecycle combo."
              + System.lineSeparator()
              + "nwId: "
              + nwId
              + System.lineSeparator()
              + "Number of records found: "
              + resultSet.getTotalRecordCount());

          // i counts the records appended to the log, and that count is what the exception
          // reports.
          int i = 0;
          while (resultSet.hasNext()) {
            sb.append(System.lineSeparator())
                .append("Record ").append(++i).append(":")
                .append(System.lineSeparator())
                .append("\t");
            sb.append(resultSet.next());
          }
          NwServerLogger.error(sb.toString());
          throw new NwDebuggerException(
              ErrorCode.MULTIPLE_BREAKPOINT_RECORDS_FOUND, Integer.toString(i));
        } else if (resultSet.hasNext()) {
          // Reaching here means exactly one record matched; when none matched, the key is skipped
          // with no write and no commit.
          final Document dataDoc = resultSet.next();
          final List<Document> actionSubtable =
              dataDoc.getDocumentList("LogicBlockBreakpointsActionsSubTable");

          // delete the removed actions from the logic block breakpoint sub table
          for (final DebugState bkpt : entry.getValue()) {
            // Each state removes every sub table row with the same LogicBlockActionGuId. For
            // example, rows A, B, C with removals A and C leave only B, so the record is updated
            // rather than deleted.
            actionSubtable.removeIf(
                actionDoc -> StringUtils.equals(
                    actionDoc.getString("LogicBlockActionGuId"), bkpt.action));
          }

          // delete the whole record when no actions are left
          if (actionSubtable.isEmpty()) {
            // Removing the last action deletes the whole record, so no record is left with an
            // empty sub table.
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, LBBKPTS_TABLE_ENTRY)
                .setSkipNateProcessing(true)
                .setNwIdFilterCriteria(nwId)
                .build().execute(conn);
          } else {
            // then update the LB breakpoint record
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, LBBKPTS_TABLE_ENTRY, dataDoc)
                .setSkipNateProcessing(true)
                .setNwIdFilterCriteria(nwId)
                .build().execute(conn);
          }
          // Commits whichever of the delete or update ran for this key.
          conn.commit();
        }
      }
    }
  }

  /**
   * Returns one DebugState per action row across all of the user's records for the current
   * lifecycle, whatever their logic block; each state keeps its record's nwId and has depth set to
   * -1. Reading uses the regular connection and commits nothing. An empty list means no records
   * matched.
   */
  static @NonNull List<DebugInstructionsHandler.DebugState> loadPersistedBreakpoints(
      @NonNull final NwContext nwCtx) throws NwException {
    // load all persisted breakpoints for the current user and lifecycle
    final Document filterCriteria = new Document()
        .append("UserNameLookupText", nwCtx.getUser())
        .append("Lifecycle", nwCtx.getLifecycle());

    final List<DebugState> breakPoints = new ArrayList<>();
    try (final NwDbConnection conn =
             NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
         final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
             LBBKPTS_TABLE_ENTRY)
             .setFieldTypeMap(LBBKPTS_FIELD_MAP)
             .setFilterCriteria(filterCriteria)
             .setSkipNateProcessing(true)
             .setStreamMode(true)
             .build().execute(conn);) {

      while (resultSet.hasNext()) {
        final Document breakpointDoc = resultSet.next();
        final String persistedBkptNwId = breakpointDoc.getString("nwId");
        final String logicBlock = breakpointDoc.getString("LogicBlockLookup");
        final List<Document> breakpointActionSubtable =
            breakpointDoc.getDocumentList("LogicBlockBreakpointsActionsSubTable");

        for (final Document breakpointActionSubtableDoc : breakpointActionSubtable) {
          final DebugState debState = new DebugState();
          debState.persistedBkptNwId = persistedBkptNwId;
          debState.depth = -1;
          debState.logicBlock = logicBlock;
          debState.action = breakpointActionSubtableDoc.getString("LogicBlockActionGuId", null);

          // A row without a GUID, or a record without a logic block, aborts the whole load with
          // INVALID_BREAKPOINT_BLOCK instead of skipping that row.
          if (StringUtils.isAnyEmpty(debState.action, debState.logicBlock)) {
            throw new NwDebuggerException(ErrorCode.INVALID_BREAKPOINT_BLOCK);
          }
          breakPoints.add(debState);
        }
      }
    }

    return breakPoints;
  }

  /**
   * Returns the nwId of the record that now holds the action, or null without touching the
   * database when actionGuid is null. Appending does not check whether the GUID is already
   * present, so repeated calls for the same action add another row each time.
   */
  static @Nullable String persistBreakpoint(
      @NonNull final NwContext nwCtx,
      @NonNull final String lbName,
      @Nullable final String actionGuid) throws NwException {
    if (actionGuid == null) {
      return null;
    }

    final Document filterCriteria = new Document()
        .append("UserNameLookupText", nwCtx.getUser())
        .append("Lifecycle", nwCtx.getLifecycle())
        .append("LogicBlockLookup", lbName);

    final Document newActionDataDoc = new Document("LogicBlockActionGuId", actionGuid);

    try (final NwDbConnection conn =
             NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT);
         final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
             LBBKPTS_TABLE_ENTRY)
             .setFieldTypeMap(LBBKPTS_FIELD_MAP)
             .setFilterCriteria(filterCriteria)
             .setSkipNateProcessing(true)
             .setStreamMode(true).build().execute(conn)) {
      // The user, lifecycle and logic block filter should find at most one record; more is logged
      // and raised as MULTIPLE_BREAKPOINT_RECORDS_FOUND with the number of records listed.
      if (resultSet.getTotalRecordCount() > 1) {
        StringBuilder sb = new StringBuilder("More than one breakpoint record found for "
            + "this user/LB/Lifecycle combo.\nFilter criteria: "
            + filterCriteria
            + "\nNumber of records found: "
            + resultSet.getTotalRecordCount());

        int i = 0;
        while (resultSet.hasNext()) {
          sb.append("\nRecord ").append(++i).append(":\n\t");
          sb.append(resultSet.next());
        }
        NwServerLogger.error(sb.toString());
        throw new NwDebuggerException(ErrorCode.MULTIPLE_BREAKPOINT_RECORDS_FOUND,
            Integer.toString(i));
      } else if (resultSet.hasNext()) {
        final Document dataDoc = resultSet.next();
        // Appends to the loaded document's own sub table list, so the update below writes the
        // whole record back with the new row included.
        dataDoc.getDocumentList("LogicBlockBreakpointsActionsSubTable").add(newActionDataDoc);

        // get NwId for later usage and save
        final String nwId = dataDoc.getString("nwId");
        new NwDbUpdateStatementLowLevelBuilder(nwCtx, LBBKPTS_TABLE_ENTRY, dataDoc)
            .setSkipNateProcessing(true)
            .setNwIdFilterCriteria(nwId)
            .build().execute(conn);
        conn.commit();

        return nwId;
      } else {
        // No record exists for this user, lifecycle and logic block yet, so one is created with
        // the new action as its only row.
        final Document dataDoc = new Document()
            .append("UserNameLookupText", nwCtx.getUser())
            .append("Lifecycle", nwCtx.getLifecycle())
            .append("LogicBlockLookup", lbName)
            .append("LogicBlockBreakpointsActionsSubTable",
                Collections.singletonList(newActionDataDoc));

        final NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx,
            LBBKPTS_TABLE_ENTRY, dataDoc)
            .setSkipNateProcessing(true)
            .build().execute(conn);
        conn.commit();

        // The nwId assigned by the insert identifies the new record for the caller.
        return insertResult.getNwId();
      }
    }
  }
}
