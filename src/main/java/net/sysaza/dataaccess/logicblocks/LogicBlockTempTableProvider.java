package net.sysaza.dataaccess.logicblocks;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * This class exposes Temp tables internally to the Logic blocks interpreter.
 * Each Interpreter can invoke tempTables directly by name
 */
public class LogicBlockTempTableProvider {
    /**
     * Locally scoped temp tables, keyed by name.
     */
    private Map<String, LogicBlockTempDocumentList> localScopedTempTables;

    /**
     * This is used to get access to the shared temp tables of the context.
     */
    private NwContext.NwLBContext nwCtx;

    /**
     * Determines if a temp table is globally scoped (shared) or local (locally scoped).
     */
    private Map<String, Boolean> tempTableSharedStatus;

    /**
     * Creates a new Temp Table provider.
     *
     * @param nwCtx   The application logic block context.
     */
    public LogicBlockTempTableProvider(NwContext.NwLBContext nwCtx) {
        tempTableSharedStatus = new HashMap<>();
        localScopedTempTables = new HashMap<>();
        this.nwCtx            = nwCtx;
    }

    /**
     * Initialize TempTable based on the shared status and ScriptName.
     * <p>
     * A shared temp table is only created if the context does not hold one yet;
     * a local temp table is always replaced by a new, empty one.
     *
     * @param dsnName  The script name or temp table name
     * @param shared   Whether the temp table is shared through the context
     */
    public void initializeTempTable(String dsnName, boolean shared) {
        // The flag is recorded before any table exists, so a later lookup routes by the most
        // recent call. Re-initializing a name as shared leaves any local table of that name
        // unreachable through getTempTable.
        tempTableSharedStatus.put(dsnName, shared);

        if (shared) {
            // An existing shared table is kept with its documents, so several interpreters on one
            // context see the same rows.
            if (!nwCtx.getSharedTempTables().containsKey(dsnName)) {
                nwCtx.getSharedTempTables().put(dsnName, new LogicBlockTempDocumentList());
            }
        } else {
            // A local table is replaced on every call, discarding earlier documents under that
            // name.
            localScopedTempTables.put(dsnName, new LogicBlockTempDocumentList());
        }
    }

    /**
     * Gets the {@code LogicBlockTempDocumentList} for a shared temp table.
     *
     * @param dsnName   The script name or temp table name
     * @return          The found {@code LogicBlockTempDocumentList} or null, if not found
     */
    private LogicBlockTempDocumentList getSharedTempTable(String dsnName) {

        return nwCtx.getSharedTempTables().get(dsnName);
    }

    /**
     * Tries to get the TempTable.
     * <p>
     * Temp tables that are LocalScoped, will have to be set up initially using initializeTempTable.
     *
     * @param dsnName  The script name for non shared temp tables
     * @return  The requested LogicBlockTempDocumentList
     * @throws NwException  If the temp table is not found
     */
    public LogicBlockTempDocumentList getTempTable(String dsnName) throws NwException {
        // A name marked shared returns whatever the context holds, which may be null if the
        // context entry was removed; it never falls through to the local map.
        if (tempTableSharedStatus.get(dsnName) != null && tempTableSharedStatus.get(dsnName)) {
            return getSharedTempTable(dsnName);
        }

        if (localScopedTempTables.get(dsnName) != null) {
            return localScopedTempTables.get(dsnName);
        }

        // Reached for names never initialized here, including shared tables that exist only in the
        // context.
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_TEMP_TABLE, dsnName);
    }

    /**
     * Delete all temporary documents from a tempTable.
     *
     * @param dsnName  The scriptName that identifies the temp table
     */
    public void clearTempTable(String dsnName) throws NwException {
        // Throws instead of silently doing nothing when the name is unknown.
        getTempTable(dsnName).clear();
    }

    /**
     * Checks if this provider contains said temp table.
     *
     * @param tempTableName    The name of the temp table to lookup.
     * @return                 If it has a matching Temp Table.
     */
    public boolean containsTempTable(String tempTableName) {
        // This checks the context directly, so it can report true for a shared table this provider
        // never initialized, while getTempTable would still throw for it.
        return nwCtx.getSharedTempTables().containsKey(tempTableName)
                || localScopedTempTables.containsKey(tempTableName);
    }
}
