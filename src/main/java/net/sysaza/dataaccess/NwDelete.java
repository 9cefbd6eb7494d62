/*
 * Deletes records from a main table, or from the first table of a join, that match a query built
 * from an nwId, a JSON document's nwId or a filter document. Callers set the skip and trigger
 * flags before calling delete(), which runs a referential-integrity check and then a delete-access
 * check. Depending on the "SCT" opt-in, that check runs before or after the pre-delete triggers.
 * When triggers or mutation-impacted cubes need it, delete() fetches the prior record, then
 * executes the delete statement, clears sub-table entries, registers a cube listener and runs
 * post-delete triggers. The count of deleted rows is kept in rows for getDeletedRows().
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.cubes.CubeEventTriggerContextListener;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.referentialintegrity.RefIntegrityRuntime;
import net.sysaza.dataaccess.workflow.WorkflowDeleteProcessor;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class NwDelete {

    protected NwContext nwCtx;
    protected String object;
    /**
     * Built once in a constructor; delete() requires its fetch spec and filter criteria to be
     * non-null and reuses that filter for the statement, the prior fetch and workflow.
     */
    private QueryGenerator query;
    /**
     * Stays 0 until delete() executes the statement, and is reset to 0 just before it.
     */
    private long rows = 0;
    /**
     * Replaced inside delete() when the object is a join, so after delete() it describes the table
     * actually deleted from.
     */
    private BdmProcessor bdm;
    private boolean executeTriggers = true;
    private boolean skipNateProcessing = false;
    private boolean skipSecurity = false;
    /**
     * Passed to the referential-integrity check; once set by setUseRefIntegrityCache() there is no
     * setter that turns it off.
     */
    private boolean useRefIntegrityCache = false;

    /**
     * Skips the delete access check.
     *
     * @param skipSecurity
     */
    public void setSkipSecurity(boolean skipSecurity) {
        this.skipSecurity = skipSecurity;
    }

    /**
     * Skips nate processing in the delete statement.
     *
     * @param skipNateProcessing
     */
    public void setSkipNateProcessing(boolean skipNateProcessing) {
        this.skipNateProcessing = skipNateProcessing;
    }

    /**
     * Turns on the ref integrity cache.
     */
    public void setUseRefIntegrityCache() {
        this.useRefIntegrityCache = true;
    }

    /**
     * Turns the pre and post delete triggers on or off.
     *
     * @param flag
     */
    public void setExecuteTriggers(boolean flag) {
        this.executeTriggers = flag;
    }

    public long getDeletedRows() {
        return rows;
    }

    /* Delete is like Read, there were main entry points, table, nwId. */
    public NwDelete(NwContext nwCtx, String objectName, String queryString, org.bson.Document jsonString) throws NwException {
        // A null processor makes the other constructor build one from objectName.
        this(nwCtx, objectName, queryString, jsonString, null);
    }

    public NwDelete(NwContext nwCtx, String objectName, String queryString, org.bson.Document jsonString, BdmProcessor bdmIn) throws NwException {
        this.object = objectName;
        this.nwCtx = nwCtx;
        if (bdmIn == null) {
            bdm = BdmProcessor.createBdmProcessor(nwCtx, object);
        } else {
            bdm = bdmIn;
        }
        // Without a query string, the nwId field of the JSON document becomes the query string.
        if ((queryString == null) && (jsonString != null)) {
            queryString = jsonString.getString("nwId");
        }

        try {
            // Any failure while building the query is wrapped as INVALID_QUERY_ID_PARAM with the
            // object and query string attached.
            query = new QueryGenerator(nwCtx, queryString);
        } catch (Exception ex) {
            NwServerLogger.error("unable to build query - delete");
            throw new NwSysDeleteException(ex, true, NwSysDeleteException.ErrorCode.INVALID_QUERY_ID_PARAM, objectName, queryString);
        }
    }

    /* Delete is like Read, there were main entry points, table, query. */

    public NwDelete(NwContext nwCtx, String objectName, org.bson.Document select) throws NwException {
        this.object = objectName;
        this.nwCtx = nwCtx;
        bdm = BdmProcessor.createBdmProcessor(nwCtx, object);

        try {
            // Builds the query from the select document; any failure is wrapped as INVALID_QUERY
            // with the object name.
            query = new QueryGenerator(nwCtx, select, null, null, 0, 1);
        } catch (Exception ex) {
            NwServerLogger.error("unable to build query - delete");
            throw new NwSysDeleteException(ex, true, NwSysDeleteException.ErrorCode.INVALID_QUERY, objectName);
        }
    }

    /**
     * delete() executes the delete command on a nextworld object/table.
     */
    public NwDelete delete() throws NwException {
        // Only main or join tables may be deleted from; any other table type is rejected before
        // any work is done.
        if (!(bdm.getIsMain() || bdm.isJoin())) {
            throw new NwSysDeleteException(NwSysDeleteException.ErrorCode.TABLE_DELETE_ERROR_NOT_MAIN_TABLE);
        }

        // AllowMods defaults to true when the context has no such property.
        if (!nwCtx.getProperty(Boolean.class, "AllowMods", true)) {
            throw new NwSysDeleteException(NwSysDeleteException.ErrorCode.CANNOT_MOD_TABLE_LB_TYPE);
        }

        // For a join, the delete targets the first join table and its processor is rebuilt; if
        // that table is not main, delete() returns with rows still 0.
        if (bdm.isJoin()) {
            object = bdm.getJoinTables().get(0);
            bdm = BdmProcessor.createBdmProcessor(nwCtx, object);
        }
        if (!bdm.getIsMain()) {
            return this;
        }

        if (query == null || query.getFetchSpec() == null || query.getFetchSpec().getFilterCriteria() == null) {
            throw new NwSysDeleteException(NwSysDeleteException.ErrorCode.INVALID_QUERY_IN_NW_DELETE);
        }

        NwDbDeleteStatement deleteStatement = new NwDbDeleteStatementHighLevelBuilder(nwCtx, object)
            .setSkipNateProcessing(skipNateProcessing)
            .setFilterCriteria(query.getFetchSpec().getFilterCriteria())
            .build();

        // The returned nwIds decide whether triggers apply, feed the zero-row check after
        // execution and drive sub-table clearing when the filter has no nwId.
        List<String> nwIds = RefIntegrityRuntime.referentialIntegrityCheck(nwCtx, bdm, object, query, useRefIntegrityCache);

        // Computed before either security position so that a missing nwId fails with
        // NOT_AUTHORIZED_TO_DELETE early, unless security is skipped.
        String nwIdForSecurity = calculateNwIdBeforeSecurityRuns();
        if (!OptInUtility.isFeatureEnabled(nwCtx, "SCT")) {
            NwServerLogger.verbose(() -> "SCT opt in OFF: check access before pre triggers.");
            runSecurity(nwIdForSecurity);
        }

        Document priorDoc = new Document();
        boolean mutationCubesImpacted = !CubeCacheManager.getMutationImpactedCubes(nwCtx, object).isEmpty();
        if (executeTriggers || mutationCubesImpacted) {
            // Triggers count only when the integrity check found matching records and the trigger
            // list is non-empty.
            boolean hasPreTriggers = !nwIds.isEmpty() && bdm.preDeleteTrigger != null && !bdm.preDeleteTrigger.isEmpty();
            boolean hasPostTriggers = !nwIds.isEmpty() && bdm.postDeleteTrigger != null && !bdm.postDeleteTrigger.isEmpty();
            // Mutation-impacted cubes need the prior record even when triggers are off.
            boolean fetchBeforeDelete = hasPreTriggers || hasPostTriggers || mutationCubesImpacted;
            if (fetchBeforeDelete) {
                // The includeDeleted flag is switched on for this fetch only and restored in the
                // finally block, even when the fetch throws.
                try (NwFetch fetchR = new NwFetch(nwCtx, object, null)) {
                    NateQuerySupport nateSupport = NateService.getService().getNateQuerySupport(nwCtx);
                    boolean originalIncludeDeleted = nateSupport.includeDeleted();
                    try {
                        nateSupport.setIncludeDeleted(true);
                        fetchR.setQuery(query);
                        // A fetch with no rows stops the delete before any trigger or statement
                        // runs.
                        if (fetchR.fetch().getRows() == 0) {
                            throw new NwSysDeleteException(NwSysDeleteException.ErrorCode.DELETE_FAILED_CANNOT_RETRIEVE_RECORD, object,
                                query.toString());
                        }
                        priorDoc = fetchR.getjsonData();
                        priorDoc = NateService.getService().unobscureDataDocument(priorDoc);
                    } finally {
                        nateSupport.setIncludeDeleted(originalIncludeDeleted);
                    }
                }
            }

            if (executeTriggers) {
                TriggerProcessor trigs = new TriggerProcessor(nwCtx, bdm);
                // Runs only when triggers are on; priorDoc stays empty when no fetch was needed.
                trigs.processTriggers(bdm.preDeleteTrigger, null, priorDoc, nwCtx.getErrorDoc(), nwCtx.getUiHintsDoc());
            }
        }

        // With SCT on, the access check runs only after the pre-delete triggers.
        if (OptInUtility.isFeatureEnabled(nwCtx, "SCT")) {
            NwServerLogger.verbose(() -> "SCT opt in ON: check access after pre triggers.");
            runSecurity(nwIdForSecurity);
        }

        List<BdmProcessor> detailBdmList = new ArrayList<BdmProcessor>();
        // A header table must name its header-detail table; otherwise the delete fails, and each
        // detail schema of that table gets a processor.
        if (bdm.getTableType() == NwTableType.Header) {
            if (StringUtils.isEmpty(bdm.getHeaderDetailTable())) {
                throw new NwSysDeleteException(NwSysDeleteException.ErrorCode.HEADER_DETAIL_TABLE_NOT_SPECIFIED_IN_HEADER_TABLE);
            } else {
                BdmProcessor headerDetailBdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getHeaderDetailTable());
                if (headerDetailBdm.getDetailSchemaList() != null && !headerDetailBdm.getDetailSchemaList().isEmpty()) {
                    for (String detailTable : headerDetailBdm.getDetailSchemaList()) {
                        detailBdmList.add(BdmProcessor.createBdmProcessor(nwCtx, detailTable));
                    }
                }
            }
        }

        NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());

        // Workflow delete processing runs unless this is a detail table whose associated
        // header-detail table already has workflow enabled.
        if (bdm.isWorkflowEnabled(nwCtx)
                && !(bdm.getTableType() == NwTableType.Detail && bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx))) {
            new WorkflowDeleteProcessor(nwCtx, object, connection, query.getFetchSpec().getFilterCriteria()).processDelete();
        }

        rows = 0;
        // A sparse table in a frozen zone is rejected before execution, leaving rows at 0.
        if (bdm.isSparseTable()
                && (ZoneStatusCacheManager.isZoneFrozen(nwCtx.getZone(), nwCtx.getRoleList(), nwCtx.getTenant()))) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.ZONE_FROZEN);
        }
        rows = deleteStatement.execute(connection).getNumberOfRecordsDeleted();

        // Fires only when nothing was deleted although the integrity check found records; for
        // example, 1 nwId and 0 rows throws NOT_AUTHORIZED_TO_DELETE_DATA, while 0 nwIds and 0
        // rows passes.
        if (rows == 0 && rows != nwIds.size()) {
            NwServerLogger
                .error("Not authorized to delete from: " + object + " query: " + query.getFetchSpec().getFilterCriteria().toJson());
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_DELETE_DATA, object);
        }

        /* Delete any sub table entries for this record... */
        if (bdm.getHasMainList() && query.getFetchSpec().getFilterCriteria() != null
                && query.getFetchSpec().getFilterCriteria().containsKey("nwId")) {
            String nwId = query.getFetchSpec().getFilterCriteria().getString("nwId");
            for (String entry : bdm.getMainList()) {
                SubTableMainExpansion.clearSubTable(nwCtx, entry, nwId, bdm.getBdmType());
            }
        } else {
            for (String nwId : nwIds) {
                for (String entry : bdm.getMainList()) {
                    SubTableMainExpansion.clearSubTable(nwCtx, entry, nwId, bdm.getBdmType());
                }
            }
        }

        // The listener receives the prior document, which is empty unless the fetch above ran, and
        // is registered only when rows were actually deleted.
        if (rows > 0 && mutationCubesImpacted) {
            CubeEventTriggerContextListener listener = new CubeEventTriggerContextListener();
            nwCtx.addListener(listener);
            listener.addDelete(object, priorDoc);
        }

        // Post-delete triggers run only after at least one row was deleted.
        if (executeTriggers && rows > 0) {
            TriggerProcessor trigs = new TriggerProcessor(nwCtx, bdm);
            trigs.processTriggers(bdm.postDeleteTrigger, null, priorDoc, nwCtx.getErrorDoc(), nwCtx.getUiHintsDoc());
        }

        return this;
    }

    /**
     * Returns null when security is skipped; otherwise the filter must hold a non-empty nwId.
     * Every NwException except NOT_AUTHORIZED_TO_DELETE is logged and rethrown as
     * NOT_AUTHORIZED_TO_DELETE, so a missing nwId also surfaces as an authorization failure.
     */
    private String calculateNwIdBeforeSecurityRuns() throws NwException {
        String nwId = null;
        try {
            if (!skipSecurity) {
                if (query == null || query.getFetchSpec() == null || query.getFetchSpec().getFilterCriteria() == null) {
                    throw new NwSysDeleteException(NwSysDeleteException.ErrorCode.INVALID_QUERY_IN_NW_DELETE);
                }
                nwId = query.getFetchSpec().getFilterCriteria().getString("nwId");
                if (StringUtils.isEmpty(nwId)) {
                    throw new NwSysDeleteException(NwSysDeleteException.ErrorCode.NW_ID_MISSING_IN_NW_DELETE);
                }
            }
        } catch (NwException ex) {
            if (ex.getErrorCode() == NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_DELETE) {
                throw ex;
            }
            NwServerLogger.info(() -> "Not authorized to delete: " + object + ", "
                + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            throw new NwSysAuthorizationException(ex, true, NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_DELETE, object);
        }
        return nwId;
    }

    /**
     * Asks the permission role for delete access with a lazy record supplier, so the record is
     * fetched only if the role asks for it. A false answer or any other NwException becomes
     * NOT_AUTHORIZED_TO_DELETE.
     */
    private void runSecurity(String nwIdForSecurity) throws NwException {
        if (!skipSecurity) {
            try {
                if (StringUtils.isEmpty(nwIdForSecurity)) {
                    throw new NwSysDeleteException(NwSysDeleteException.ErrorCode.NW_ID_MISSING_IN_NW_DELETE);
                }
                NwDeleteRecordSupplier recordSupplier = new NwDeleteRecordSupplier(nwIdForSecurity);
                boolean access = nwCtx.getPermRole().hasDeleteAccessBackwardsCompatiblity(nwCtx, recordSupplier, nwIdForSecurity, bdm);
                if (access == false) {
                    NwServerLogger.trace(() -> "Not authorized to delete: " + object);
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_DELETE, object);
                }
            } catch (NwException ex) {
                if (ex.getErrorCode() == NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_DELETE) {
                    throw ex;
                }
                NwServerLogger.info(() -> "Not authorized to delete: " + object + ", "
                    + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysAuthorizationException(ex, true, NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_DELETE, object);
            }
        }
    }

    /**
     * This class supplies the record before delete to security, but only performs the fetch if the supplier is called.
     */
    private class NwDeleteRecordSupplier implements Supplier<Document> {

        /**
         * Cached after the first successful fetch; null means it has not been fetched yet, so a
         * failed fetch is retried on the next call.
         */
        private Document record = null;
        private String nwId;

        public NwDeleteRecordSupplier(String nwId) {
            this.nwId = nwId;
        }

        @Override
        public Document get() {
            // Checked fetch errors are rethrown unchecked because Supplier.get() cannot declare
            // checked exceptions.
            if (record == null) {
                if (StringUtils.isEmpty(nwId)) {
                    throw new NwSupplierRunTimeException(NwSupplierRunTimeException.ErrorCode.NWID_NULL_IN_NWDELETE);
                }
                try {
                    record = NwSupplierUtils.fetchRecord(nwCtx, object, bdm, nwId);
                } catch (NwException ex) {
                    throw new NwSupplierRunTimeException(ex, NwSupplierRunTimeException.ErrorCode.FETCH_THREW_EXCEPTION_IN_SUPPLIER);
                }
            }
            return record;
        }
    }
}
