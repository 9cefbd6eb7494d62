/*
 * Inserts one document into a table described by a BdmProcessor, in three stages that insert()
 * chains. preInsert checks the target table and the AllowMods property, removes NateId and
 * AttachmentGroupId, and runs pre triggers. executeInsert validates, checks access and restricted
 * fields, encrypts, attaches workflow state and writes the row. postInsert masks secure fields,
 * copies the server-set dates and the new nwId into the document, processes workflow, saves
 * subtables, queues cube events and runs post triggers. The stages share the mutable insertDoc,
 * object and bdm fields, and they must run in that order on one instance, because postInsert
 * relies on the insertedId that executeInsert sets.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.RestrictedField;
import net.sysaza.authorization.datasecurity.InsertSecurityProfile;
import net.sysaza.cubes.CubeEventTriggerContextListener;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.workflow.WorkflowInsertProcessor;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.optin.OptInUtility;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class NwInsert {
    protected NwContext nwCtx;
    protected String object;
    /**
     * Mutated in place through all three stages. getInsertDoc returns this same object, so after
     * insert() it holds the written values plus nwId, the dates and the tenant stripe, with secure
     * fields masked.
     */
    private Document insertDoc = null;
    /**
     * Set from the insert result in executeInsert. It is null before that, and it stays null when
     * preInsert takes the subtable path and insert() returns early.
     */
    private String insertedId = null;
    private BdmProcessor bdm;
    /**
     * Handed to the insert statement builder through setNwId. It is null when a constructor
     * without a uuid parameter is used.
     */
    private String uuid = null;
    /**
     * Passed both to the insert statement builder and to each subtable save in postInsert.
     */
    private boolean skipNateProcessing = false;
    private boolean encryptSecureFields = true;
    /**
     * Kept after executeInsert builds and runs it. It is package-private, so other code in this
     * package can reach the built statement.
     */
    NwDbInsertStatement insertStatement;

    /**
     * When true, executeInsert skips processRestrictedFields entirely, so restricted values are
     * neither rejected nor stripped.
     */
    private boolean skipFieldSecurity = false;

    /**
     * When true, runSecurity does nothing, whichever side of the SCT opt-in it is called from.
     */
    private boolean skipRowSecurity = false;


    /**
     * Defaults to true. It only affects tables other than AttachmentsCrossReference and
     * AttachmentsCrossReferenceCore, which keep their AttachmentGroupId regardless of this flag.
     */
    private boolean removeAttachmentGroupId = true;

    public Document getInsertDoc() { return insertDoc; }
    public String getInsertedId() { return insertedId; }

    public void setSkipRowSecurity(final boolean skipRowSecurity) { this.skipRowSecurity = skipRowSecurity; }

    public void setSkipFieldSecurity(final boolean skipFieldSecurity) { this.skipFieldSecurity = skipFieldSecurity; }

    public void setRemoveAttachmentGroupId(final boolean flag) { this.removeAttachmentGroupId = flag; }

    /** Triggers are executed by default. */
    private boolean executeTriggers = true;

    /**
     * Set whether triggers should be called.
     * @param setExecuteTriggers
     */
    public void setExecuteTriggers(final boolean setExecuteTriggers) { this.executeTriggers = setExecuteTriggers; }

    /**
     * Set whether NateProcessing should be skipped
     * @param skipNateProcessing
     */
    public void setSkipNateProcessing(final boolean skipNateProcessing) { this.skipNateProcessing = skipNateProcessing; }

    public void setEncryptSecureFields(boolean encrypt) { encryptSecureFields = encrypt; }

    public NwInsert(final NwContext nwCtx, final String object, final Document insertDoc) throws NwException {
        this(nwCtx, object, insertDoc, null);
    }

    public NwInsert(final NwContext nwCtx, final String object, final String uuid, final Document insertDoc) throws NwException {
        this(nwCtx, object, uuid, insertDoc, null);
    }

    public NwInsert(final NwContext nwCtx, final String object, final Document insertDoc, final BdmProcessor bdmIn) throws NwException {
        this(nwCtx, object, null, insertDoc, bdmIn);
    }

    /**
     * The other three constructors delegate here. When no BdmProcessor is given, one is created
     * for the object right away, so construction itself can throw NwException before any insert
     * work starts.
     */
    public NwInsert(final NwContext nwCtx, final String object, final String uuid, final Document insertDoc, final BdmProcessor bdmIn) throws NwException {
        this.object = object;
        if(bdmIn == null) { bdm = BdmProcessor.createBdmProcessor(nwCtx, this.object); } else { bdm = bdmIn; }
        this.nwCtx = nwCtx;
        this.insertDoc = insertDoc;
        this.uuid = uuid;
    }

    /**
     * Carries the connection, the insert result and the removed workflow instance from
     * executeInsert to postInsert. preInsert returns an empty instance, or null to signal a
     * subtable.
     */
    public static class InsertInformation {
        private NwDbConnection connection;
        private Set<RestrictedField> restrictedFieldSet;
        private NwDbInsertResult insertResult;
        /**
         * Holds whatever value was removed from insertDoc under znwWorkflowInstance. It is typed
         * as Object because that value need not be a Document.
         */
        private Object workflowInstance;

        public void setConnection(NwDbConnection connection) { this.connection = connection; }
        public void setInsertResult(NwDbInsertResult insertResult) { this.insertResult = insertResult; }
        public void setWorkflowInstance(Object workflowInstance) { this.workflowInstance = workflowInstance; }
        public void setRestrictedFieldSet(final Set<RestrictedField> restrictedFieldSet) { this.restrictedFieldSet = restrictedFieldSet; }

        public NwDbConnection getConnection() { return connection; }
        public Set<RestrictedField> getRestrictedFieldSet() { return restrictedFieldSet; }
        public NwDbInsertResult getInsertResult() { return insertResult; }
        public Object getWorkflowInstance() { return workflowInstance; }
    }


    /**
     * Returns null when the table resolved after join handling is not a main table. The caller
     * must then stop, as insert() does.
     */
    public InsertInformation preInsert() throws NwException {
        // A join table passes this check even when it is not main, because it is redirected to a
        // real table below.
        if((!bdm.getIsMain()) && (!bdm.isJoin())) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.CANNOT_INSERT_INTO_A_NON_MAIN_TABLE);
        }
        if (!nwCtx.getProperty(Boolean.class, "AllowMods", true)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.LB_TYPE_DOESNT_ALLOW_MODS);
        }

        // The transaction dictionary may mistakenly have been copied into the insert document.
        insertDoc.remove("NateId");

        // AttachmentGroupId gets removed from ALL records at insert time, unless we are inserting or changing AttachmentsCrossReference
        if(!StringUtils.equalsAny(bdm.getbdmName(), "AttachmentsCrossReference", "AttachmentsCrossReferenceCore")) {
            if (removeAttachmentGroupId){
                insertDoc.remove("AttachmentGroupId");
            }
        }
        // Handle an insert to a joined table
        if(bdm.isJoin()) {
            // A join is inserted into its first listed join table. Both object and bdm are
            // replaced, so every later step, including executeInsert and postInsert, works on that
            // table.
            object = this.bdm.getJoinTables().get(0);
            bdm = BdmProcessor.createBdmProcessor(nwCtx, object);
        }

        // If this is a subtable, we can exit here, and the parent call to insert it
        // will handle triggers and security.
        if(!bdm.getIsMain()) { return null; }

        // With the SCT opt-in off, row access is checked here, before pre triggers run. With it
        // on, executeInsert checks access after the pre triggers and validation, so access is
        // judged on the document as those steps left it.
        if (!OptInUtility.isFeatureEnabled(nwCtx, "SCT")) {
            NwServerLogger.verbose(() -> "SCT opt in OFF: check access before pre triggers.");
            runSecurity();
        }

        if(executeTriggers) {
            TriggerProcessor trigs = new TriggerProcessor(nwCtx, bdm);
            // Pre triggers get null as the date argument, where post triggers get the
            // last-modified date. Both share the context's error and UI hint documents.
            trigs.processTriggers(bdm.preInsertTrigger, null, insertDoc, nwCtx.getErrorDoc(), nwCtx.getUiHintsDoc());
        }
        // Returns an empty carrier, which executeInsert fills.
        return new InsertInformation();
    }

    /**
     * Checks row-level insert access unless row security is skipped.
     * @throws NwException
     */
    private void runSecurity() throws NwException {
        boolean access;
        if (!skipRowSecurity) {
            try {
                // A thrown NwException is rewrapped as NOT_AUTHORIZED_TO_INSERT with the cause
                // kept. Callers therefore see one error code for both a failed check and a denied
                // one.
                access = nwCtx.getPermRole().hasInsertAccessBackwardsCompatiblity(nwCtx, insertDoc, bdm);
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "Not authorized to insert: " + object + ", " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysAuthorizationException(ex, true, NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_INSERT, object);
            }
            if(!access) {
                NwServerLogger.trace(() -> "Not authorized to insert: " + object);
                throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_INSERT, object);
            }
        }
    }

    /**
     * Requires preInsert to have returned non-null. It fills and returns the same
     * insertInformation and sets insertedId. Validation runs before security and encryption, so it
     * sees the values before they are encrypted.
     */
    public InsertInformation executeInsert(InsertInformation insertInformation) throws NwException {
        // Uses an empty unset list.
        final BdmValidate val = new BdmValidate.Builder(nwCtx,bdm, insertDoc)
            .setUnsetDoc(new ArrayList<String>())
            .build();
        val.validate();

        if (OptInUtility.isFeatureEnabled(nwCtx, "SCT")) {
            NwServerLogger.verbose(() -> "SCT opt in ON: check access after pre triggers.");
            runSecurity();
        }

        // Encryption happens before the restricted-field check, so that check runs on the
        // encrypted document.
        if(encryptSecureFields) {
            EncryptedFieldsUtils.encryptSecureFields(bdm, insertDoc, true);
        }

        // Check for restricted fields
        if (!skipFieldSecurity) {
            processRestrictedFields();
        }

        // The znwSparseOwner needs to be filled in on insert to a sparse-paritioned table, if it is empty
        if (bdm.isSparseTable() && StringUtils.isEmpty(insertDoc.getString("znwSparseOwner"))) {
            insertDoc.put("znwSparseOwner", nwCtx.getTenant());
        }

        // A check to make sure that if we have a sparse field then the zone is unfrozen
        if (bdm.isSparseTable() && ZoneStatusCacheManager.isZoneFrozen(nwCtx.getZone(), nwCtx.getRoleList(), nwCtx.getTenant())) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.ZONE_FROZEN);
        }

        // Connect to the database.
        final NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
        // Removed before the write, so a caller-supplied value is not stored directly. It is kept
        // aside, returned in insertInformation and put back in postInsert.
        final Object workflowInstance = insertDoc.remove("znwWorkflowInstance");
        // If bdm has workflow config
        if(bdm.isWorkflowEnabled(nwCtx)) {
            final WorkflowInsertProcessor workflow =
                new WorkflowInsertProcessor.Builder()
                    .setTransactionTable(object)
                    .setNwContext(nwCtx)
                    .setNwDbConnection(connection)
                    .build();
            final ZnwWorkflowInstance workflowToInsert;
            // use the state of the supplied workflow instance, if any
            if (workflowInstance != null && workflowInstance instanceof Document) {
                final var workflowInstanceDoc = (Document) workflowInstance;
                workflowToInsert = workflow.createZnwWorkflowInstance(workflowInstanceDoc.getString("WorkflowCurrentState"),
                    workflowInstanceDoc.getString("WorkflowCurrentStateType"), false);

            } else {
                // Without a Document, the created instance starts from a null state and state
                // type.
                workflowToInsert = workflow.createZnwWorkflowInstance(null, null, false);
            }
            // set the znwWorkflowInstance instance to the transaction
            insertDoc.put("znwWorkflowInstance", NwDataUtils.objectToDocument(workflowToInsert));
        }
        // Perform the actual insert
        insertStatement = new NwDbInsertStatementHighLevelBuilder(nwCtx, object, insertDoc).setNwId(uuid).setSkipNateProcessing(skipNateProcessing).build();
        final NwDbInsertResult insertResult = insertStatement.execute(connection);
        // insertedId is taken from the database result, so it is set even when uuid was null.
        insertedId = insertResult.getNwId();

        insertInformation.setInsertResult(insertResult);
        insertInformation.setConnection(connection);
        insertInformation.setWorkflowInstance(workflowInstance);
        return insertInformation;
    }

    /**
     * Expects the result and connection returned by executeInsert. insertDoc is updated in place,
     * so subtable saves, cube listeners and post triggers all see the written dates and the nwId.
     */
    public void postInsert(NwDbInsertResult insertResult, NwDbConnection connection, Object workflowInstance) throws NwException {
        // Mask any secure columns
        EncryptedFieldsUtils.maskSecureFields(nwCtx, bdm, insertDoc);

        // Copies values assigned by the insert, which were not in the document that was sent.
        insertDoc.put("nwCreatedDate", insertResult.getNwCreatedDate());
        insertDoc.put("nwLastModifiedDate", insertResult.getNwLastModifiedDate());
        insertDoc.put("nwTenantStripe", insertResult.getNwTenantStripe());

        // Process workflow
        this.processWorkflow(workflowInstance, connection);

        // Make the insertDoc complete with the inserted id
        insertDoc.put("nwId", insertedId);
        // Restores the caller's original value over the instance built in executeInsert. When the
        // caller supplied none and workflow is enabled, insertDoc keeps the built instance.
        if (workflowInstance!=null) insertDoc.put("znwWorkflowInstance", workflowInstance);
        // Process inserts of collections that are defined as part of this table.
        if(bdm.getHasMainList()) {
            // Subtables are saved after nwId is in insertDoc, and before cube events and post
            // triggers.
            for (String entry : bdm.getMainList()) {
                SubTableMainExpansion.saveSubTable(bdm, nwCtx, entry, insertDoc, true, this.skipNateProcessing);
            }
        }

        // The listener is added to the context only when some cube is affected by this table. It
        // records the insert together with the final document.
        Set<String> mutationImpactedCubes = CubeCacheManager.getMutationImpactedCubes(nwCtx, object);
        if (!mutationImpactedCubes.isEmpty()) {
            CubeEventTriggerContextListener listener = new CubeEventTriggerContextListener();
            this.nwCtx.addListener(listener);
            listener.addInsert(object, insertDoc);
        }

        if(executeTriggers) {
            TriggerProcessor trigs = new TriggerProcessor(nwCtx, bdm);
            // Post triggers receive the last-modified date from the result, unlike pre triggers.
            trigs.processTriggers(bdm.postInsertTrigger,
                insertResult.getNwLastModifiedDate(),
                insertDoc,
                nwCtx.getErrorDoc(),
                nwCtx.getUiHintsDoc());
        }
    }

    /**
     * Runs the pre-insert, insert and post-insert steps.
     * @throws NwException
     */
    public void insert() throws NwException {
        // Runs pre-insert checks and triggers
        InsertInformation insertInformation = this.preInsert();

        // Subtable inserts are handled by the parent insert.
        if (insertInformation == null) {
            // On the subtable path nothing was written, and insertedId stays null.
            return;
        }

        // Performs the actual database transaction
        insertInformation = this.executeInsert(insertInformation);

        // Workflow, subtables, cube events and post triggers
        postInsert(insertInformation.insertResult, insertInformation.connection, insertInformation.workflowInstance);
    }

    private void processWorkflow(final Object workflowInstance, final NwDbConnection connection) throws NwException {
        processWorkflow(this.nwCtx, workflowInstance, connection, this.bdm, this.insertedId, this.object);
    }

    /**
     * A static variant that takes every value explicitly. Unlike the processor in executeInsert,
     * this one is given the transaction nwId, so it needs the id from the write.
     */
    public static void processWorkflow(final NwContext nwCtx, final Object workflowInstance, final NwDbConnection connection, final BdmProcessor bdm, final String insertedId, final String object) throws NwException {
        // If bdm has workflow config
        if(bdm.isWorkflowEnabled(nwCtx)) {
            final WorkflowInsertProcessor workflow =
                new WorkflowInsertProcessor.Builder()
                    .setTransactionNwId(insertedId)
                    .setTransactionTable(object)
                    .setNwContext(nwCtx)
                    .setNwDbConnection(connection)
                    .build();
            // A null or non-Document instance falls to the else branch and is processed with a
            // null state and state type.
            if (workflowInstance instanceof Document) {
                final var workflowInstanceDoc = (Document) workflowInstance;
                workflow.processInsert(workflowInstanceDoc.getString("WorkflowCurrentState"),
                    workflowInstanceDoc.getString("WorkflowCurrentStateType"), false);
                // Removes WorkflowChanged from the caller's own document, which postInsert then
                // stores back under znwWorkflowInstance.
                workflowInstanceDoc.remove("WorkflowChanged");
            } else {
                workflow.processInsert(null, null, false);
            }
        }
    }

    /**
     * Rejects or strips values for fields the role may not insert into.
     * @throws NwSysAuthorizationException
     */
    private void processRestrictedFields() throws NwException {
        // Error mode is on unless the RestrictedFieldErrors property is false, and a forced log
        // level turns it on regardless. Example: with restricted field Salary, if
        // insertingValueIntoField reports a value for Salary, error mode throws
        // RESTRICTED_FIELD_INSERTED. Strip mode instead drops the Salary key and the insert
        // continues.
        final boolean restrictedFieldErrors = ConfigProperties.getProperty(Boolean.class, "RestrictedFieldErrors", Boolean.TRUE) || nwCtx.isForceLoglevel();
        Set<RestrictedField> restrictedFieldsSet = new HashSet<>();
        try {
            // A failure to build the set becomes ERROR_BUILDING_INSERT_RESTRICTED_FIELDS, with the
            // cause kept. An empty set lets the document through unchanged.
            restrictedFieldsSet = nwCtx.getPermRole().getRestrictedFields(nwCtx, object, bdm, 2, null);
        } catch (NwException ex) {
            NwServerLogger.info(() -> ("Error building insert restricted fields : " + object + ", " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)), ex);
            throw new NwSysAuthorizationException(ex,true, NwSysAuthorizationException.ErrorCode.ERROR_BUILDING_INSERT_RESTRICTED_FIELDS, object);
        }
        for (RestrictedField restrictedField : restrictedFieldsSet) {
            if( restrictedFieldErrors) {
                if (InsertSecurityProfile.insertingValueIntoField(insertDoc, restrictedField.getFilterDataItemName())) {
                    NwServerLogger.trace (() -> "RESTRICTED FIELDS ERROR : cannot insert into restricted field :  " + restrictedField +
                            " on table : " + bdm.getbdmName() + "\n" +
                            NwExceptionUtils.prettyStackTrace(new NwException(NwExceptionErrorCode.DEFAULT)));
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.RESTRICTED_FIELD_INSERTED, restrictedField.getFilterDataItemName(), bdm.getbdmName());
                }
            } else {
                // Strip mode removes the key whether or not the document has a value for it.
                insertDoc.remove(restrictedField.getFilterDataItemName());
            }
        }
    }

}
