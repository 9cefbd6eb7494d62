/*
 * Holds the state and shared checks for server-side insert operations: the context, record and
 * disposition fixed at construction, plus flags for reusing the record's id, single execution and
 * preserving restricted fields. Subclasses call checkExecuted and then setExecuted so an operation
 * runs once. They call validateForInsert to reject inserts on views, inserts made while the
 * context's AllowMods property is false, and malformed records or child collections. They call
 * notifyRecordInitializers so each service-loaded NateRecordInitializer sees the record before it
 * is written, and they implement optionalRemoveFromPending themselves.
 */
package net.sysaza.dataaccess.nate;

import java.util.Collection;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.NwSysNateException.ErrorCode;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base abstract class for the operation of server-side inserts against the
 * database.
 */
abstract class InsertOperationBase extends MutationOperationBase implements InsertOperation {

    /**
     * Initializers are discovered once, when the class is loaded, through ServiceLoader. Each one
     * is instantiated and traced, then kept in an unmodifiable set shared by every instance, so a
     * new implementation is picked up only if it is registered as a service provider.
     */
    private static final Set<NateRecordInitializer> recordInitializers = 
            ServiceLoader.load(NateRecordInitializer.class).stream()
            .map(ServiceLoader.Provider::get)
            .peek(listener -> NwServerLogger.testTrace(() -> 
                    String.format("Registering a %s implementation of NateRecordInitializer.",
                                    listener.getClass().getName())))
            .collect(Collectors.toUnmodifiableSet());

    private final NwContext ctx;
    private final NateRecord nateRecord;
    private final NateDisposition disposition;
    
    /**
     * When true, subclasses keep the caller's nwId instead of generating one, and the live insert
     * also skips field security.
     */
    private boolean useExistingId = false;
    /**
     * Set by setExecuted and read by checkExecuted; it is never reset, so an instance cannot run
     * twice.
     */
    private boolean hasExecuted = false;
    private boolean preserveRestrictedFields = false;

    /**
     * Base constructor.
     * 
     * @param ctx           the ambient context for this operation
     * @param record        the Nate Record for this operation
     * @param disposition   the disposition status for the resulting data
     */
    protected InsertOperationBase(NwContext ctx, NateRecord record, NateDisposition disposition) {
        this.ctx = ctx;
        nateRecord = record;
        this.disposition = disposition;
    }

    protected NwContext getNwContext() {
        return ctx;
    }

    protected NateRecord getNateRecord() {
        return nateRecord;
    }

    protected NateDisposition getDisposition() {
        return disposition;
    }

    protected void setUseExistingId(boolean flag) {
        useExistingId = flag;
    }

    protected boolean getUseExistingId() {
        return useExistingId;
    }

    /**
     * Callers check before marking executed, so a second execute throws IllegalStateException
     * instead of inserting again.
     */
    protected void checkExecuted() {
        if (hasExecuted) {
            throw new IllegalStateException("InsertOperation has already been executed, can not be re-executed");
        }
    }

    protected void setExecuted() {
        hasExecuted = true;
    }

    /**
     * Validates the record tree top-down. Any NwSysNateException raised here, including those from
     * child records, is traced with its default-locale message and rethrown unchanged; recursive
     * calls trace it again on the way out.
     */
    protected void validateForInsert(BdmProcessor bdm, 
                                     NateRecord nateRec)
            throws NwException {
        try {
            checkIfAttemptingMutationOnView(bdm);
            // AllowMods defaults to true when the context lacks it, so mutations are blocked only
            // when it is explicitly false.
            if (!ctx.getProperty(Boolean.class, "AllowMods", true)) {
                throwDbMutationNotAllowed(getNwContext());
            }

            // Now validate the records themselves
            if (nateRec == null) {
                throw new NwSysNateException(ErrorCode.NATE_RECORD_NULL);
            }
            if (nateRec.getDataDocument() == null) {
                throw new NwSysNateException(ErrorCode.DATADOC_NULL);
            }
            // Validation of child tables (recursive call to this method)
            for (Map.Entry<String, ? extends Collection<NateRecord>> entry
                    : nateRec.getChildren().entrySet()) {
                // Each child map key names a child table, so an empty key or a null collection
                // fails before any child is validated.
                if (StringUtils.isEmpty(entry.getKey())) {
                    throw new NwSysNateException(ErrorCode.CHILD_TABLENAME_MISSING);
                }
                if (entry.getValue() == null) {
                    throw new NwSysNateException(ErrorCode.CHILD_COLLECTION_NULL);
                }
                // Each child table gets its own processor, so the view check and the AllowMods
                // check are repeated for every child record and grandchild.
                BdmProcessor childBdm = BdmProcessor.createBdmProcessor(ctx, entry.getKey());
                for (NateRecord childNate : entry.getValue()) {
                    validateForInsert(childBdm, childNate);
                }
            }
        } catch (NwSysNateException ex) {
            NwServerLogger.trace(() -> ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
            throw ex;
        }
    }

    @Override
    public void preserveRestrictedFields(boolean flag) {
        preserveRestrictedFields = flag;
    }

    protected boolean getPreserveRestrictedFields() {
        return preserveRestrictedFields;
    }

    /**
     * Notify all record initialization implementations of an upcoming insert operation.
     * 
     * @param ctx           context for insert operation
     * @param bdm           bdm table preparing for insert
     * @param record        record to be inserted
     */
    protected void notifyRecordInitializers(@NonNull NwContext ctx, 
                                            @NonNull BdmProcessor bdm, 
                                            @NonNull NateRecord record) {
        // Initializers are called in the set's unspecified iteration order, and an exception from
        // one stops the remaining ones.
        recordInitializers.forEach(listener -> listener.notify(ctx, bdm, record));
    }
    
    /**
     * Called just before the row is written; the live base class removes the record from the
     * pending set here.
     */
    abstract void optionalRemoveFromPending(NwContext nwCtx,
                                            BdmProcessor bdm,
                                            String tableName,
                                            NateRecord record) throws NwException;

}
