package net.sysaza.dataaccess.nate;

import java.time.DateTimeException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Common base for updates. It holds the context and record and enforces single execution, and
 * subclasses supply child handling, restricted fields and pending removal.
 */
abstract class UpdateOperationBase extends MutationOperationBase implements UpdateOperation {

    private final NwContext ctx;
    private NateRecord nateRecord;
    private boolean hasExecuted = false;

    UpdateOperationBase(final NwContext ctx, final NateRecord record) {
        this.ctx = ctx;
        this.nateRecord = record;
    }

    NwContext getNwContext() {
        return ctx;
    }

    NateRecord getNateRecord() {
        return nateRecord;
    }

    void setNateRecord(final NateRecord recIn) {
        this.nateRecord = recIn;
    }

    /**
     * Instances are one-shot, and a second execute raises IllegalStateException.
     */
    protected void checkExecuted() {
        if (hasExecuted) {
            throw new IllegalStateException("UpdateOperation has already been executed, can not be re-executed");
        }
    }

    protected void setExecuted() {
        hasExecuted = true;
    }

    /**
     * removeFromPending implementation.
     *
     * Removes the record from the pending records where the implementation requires it.
     *
     * @param nwCtx Context
     * @param bdm BdmProcessor for the top-level
     * @param tableName Table name of child record
     * @param record child record
     * @throws NwException on failure
     */
    abstract void optionalRemoveFromPending(
            NwContext nwCtx,
            BdmProcessor bdm,
            String tableName,
            NateRecord record
    ) throws NwException;

    /**
     * Implementations of this method are responsible for checking
     * MutationOperation NateDispositions and creating the appropriate
     * operation processor for the given update record.
     * <p>
     * For example, child records marked by NATE as INSERTED, if not pending,
     * should use InsertOperation in order to complete the insert.
     *
     * @param nwCtx nwCtx
     * @param childNate NateRecord
     * @param skipSecurity boolean indicating whether security should be skipped for this operation
     * @return MutationOperation
     */
    abstract MutationOperation processChildOperation(
            NwContext nwCtx,
            NateRecord childNate,
            boolean skipSecurity) throws NwException;

    /**
     * Handles the restricted fields of the update record and returns the
     * document to use for the update.
     *
     * @param nwCtx    NwContext
     * @param container NateContainer
     * @param updateRec NateRecord
     * @param secProfile SecurityProfile
     * @param realTableBdm BdmProcessor
     * @param recordSupplier record supplier to get live record, if required
     * @param disposition NateDisposition
     * @return document to use for the update
     */
    abstract Document processRestrictedFields(
            NwContext nwCtx,
            NateContainerImpl container,
            NateRecord updateRec,
            SecurityProfile secProfile,
            BdmProcessor realTableBdm,
            LiveRecordSupplier recordSupplier,
            NateDisposition disposition) throws NwException;

    /**
     * Returns the list of fields of the given bdm that should NOT be processed
     * by the update.
     *
     * @param nwCtx NwContext
     * @param tableBdm BdmProcessor
     * @param securityProfile SecurityProfile
     * @return List<String>
     */
    abstract List<String> getUpdateRestrictedFields(
            NwContext nwCtx,
            BdmProcessor tableBdm,
            SecurityProfile securityProfile);

    /**
     * Validate a record for update. The following rules apply:
     *  a) nwId must be specified
     *  b) data document must be specified
     *  c) base version must be specified, except for inserts, when enforcement is enabled
     *  d) table name must be specified
     *  e) for header record updates, all detail records must be valid (have a valid
     *     NateDisposition and a table specified)
     * @param tableBdm BdmProcessor to use for validation of data types
     * @param record NWRecord being validated
     * @throws NwException thrown by validation rules
     */
    protected void validateForUpdate(
            @NonNull final BdmProcessor tableBdm,
            @NonNull final NateRecord record) throws NwException {

        // Order of checks: view and AllowMods first, then nwId, data document, base version and
        // table, then children. The first failure wins.
        Objects.requireNonNull(tableBdm);
        Objects.requireNonNull(record);
        try {
            checkIfAttemptingMutationOnView(tableBdm);
            if (!ctx.getProperty(Boolean.class, "AllowMods", true)) {
                throwDbMutationNotAllowed(getNwContext());
            }

            // Does the document have a NW ID? It is required
            if (StringUtils.isEmpty(record.getNwId())) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.NWID_NEEDS_SPECIFICATION);
            }

            // Check that a data document has been set
            if (record.getDataDocument() == null) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.DATADOC_NULL);
            }

            // Is a version specified, and, if so, is it valid?
            if (StringUtils.isEmpty(record.getBaseVersion()) && record.getDisposition() != NateDisposition.INSERTED) {
                final NwSysNateException ex =
                        new NwSysNateException(NwSysNateException.ErrorCode.RECORD_UPDATE_MISSING_VERSION);
                final boolean enforce =
                        ConfigProperties.getProperty(Boolean.class, "BaseVersionEnforcement", true) ||
                                OptInUtility.getOptInUtility().isEnabled(ctx, "PBV");
                if (enforce) {
                    NwServerLogger.warning(
                            () -> String.format("Record update missing base version, table=%s, nwId=%s",
                            record.getTable(),
                            record.getNwId()),
                    ex);
                    throw ex;
                }
                NwServerLogger.debug(
                        () -> String.format("Record update missing base version, table=%s, nwId=%s",
                        record.getTable(),
                        record.getNwId()),
                ex);
            }
            else if (record.getDisposition() != NateDisposition.INSERTED &&
                    !NateUtils.isValidBaseVersion(record.getBaseVersion())) {
                NwServerLogger.debug(
                        () -> String.format("Invalid base version encountered: %s", record.getBaseVersion()),
                        new DateTimeException("Bad base version"));
            }
            // Is a table name specified?
            else if (StringUtils.isEmpty(record.getTable())) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.TABLENAME_NEEDS_SPECIFICATION);
            }

            // We've validated the header properties of the NW record, time to validate any detail
            // collections.

            // If there are child elements, are all of them expected to be there (also,
            // validate that they have the correct tablenames, as specified)?
            final Map<String, List<NateRecord>> children = record.getChildren();
            // Children are checked for header-detail tables, and also for any record that actually
            // has children, so stray detail collections are rejected.
            if (tableBdm.getHeaderDetail() || !children.isEmpty()) {
                // Gather list of expected child tables
                final Set<String> validChildTables = new HashSet<>(tableBdm.getDetailSchemaList());

                for (final Map.Entry<String, ? extends Collection<NateRecord>> entry : children.entrySet()) {
                    final String childTableName = entry.getKey();

                    // Is the table name for the set of records specified?
                    if (StringUtils.isEmpty(childTableName)) {
                        throw new NwSysNateException(NwSysNateException.ErrorCode.CHILD_TABLENAME_MISSING);
                    }

                    // Is it a valid child for the given parent?
                    if (!validChildTables.contains(childTableName)) {
                        throw new NwSysNateException(NwSysNateException.ErrorCode.INVALID_CHILD_TABLE, childTableName,
                                tableBdm.getbdmName());
                    }

                    // Are records even specified for this collection?
                    if (entry.getValue() == null) {
                        throw new NwSysNateException(NwSysNateException.ErrorCode.CHILD_COLLECTION_NULL);
                    }

                    // Check each child record now
                    for (final NateRecord child : entry.getValue()) {
                        // Has the record's tablename been set?
                        if (StringUtils.isEmpty(child.getTable())) {
                            throw new NwSysNateException(NwSysNateException.ErrorCode.CHILD_MISSING_TABLE);
                        }

                        // Does the record's tablename match the expected child collection's?
                        if (!child.getTable().equals(childTableName)) {
                            throw new NwSysNateException(NwSysNateException.ErrorCode.INCORRECT_CHILD_TABLE,
                                    child.getTable(), childTableName);
                        }

                        // Was a disposition set for the child record?
                        if (child.getDisposition() == null) {
                            throw new NwSysNateException(NwSysNateException.ErrorCode.CHILD_DISPOSITION_SPECIFICATION);
                        }
                    }
                }
            }
        }
        catch (NwSysNateException ex) {
            NwServerLogger.trace(() -> ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
            throw ex;
        }
    }

    /**
     * When base version enforcement and the PBV opt-in are both enabled, fetches the live record
     * via the supplier and checks that its last modified date matches the base version of the
     * pending update.
     *
     * @param nwCtx  NwContext
     * @param pendingUpdate NateRecord currently being updated
     * @param recordSupplier   record supplier to get live record, if required
     * @throws NwException if the record was modified by another user
     */
    protected static void doPendingRecordBaseVersionCheck(
            final NwContext nwCtx,
            final NateRecord pendingUpdate,
            final LiveRecordSupplier recordSupplier) throws NwException {

        final OptInUtility optIn = OptInUtility.getOptInUtility();
        // The live record is fetched only when both config enforcement and the PBV opt-in are on.
        // This is stricter than validateForUpdate, which needs just one of them.
        if (ConfigProperties.getProperty(Boolean.class, "BaseVersionEnforcement", true) &&
                optIn.isEnabled(nwCtx, "PBV")) {
            final Document liveRec = recordSupplier.get();
            // Comparison ignores case. A null base version never matches a live date, so it is
            // reported as modified by another user.
            if (!StringUtils.equalsIgnoreCase(liveRec.getString("nwLastModifiedDate"),
                    pendingUpdate.getBaseVersion())) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.MODIFIED_BY_ANOTHER_USER, pendingUpdate.getNwId(),
                        liveRec.getString("nwLastModifiedByUser"));
            }
        }

    }
}
