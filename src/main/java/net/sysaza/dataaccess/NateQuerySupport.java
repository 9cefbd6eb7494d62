package net.sysaza.dataaccess;

import java.util.Deque;
import java.util.Set;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.ContainerFilterInfo;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class NateQuerySupport {

    /**
     * Key under which a record's pending-change disposition is stored; it names the field only and
     * holds no disposition value itself.
     */
    public static final String DISPOSITION = "nwNateDisposition";

    public abstract String getFetchNateId(NwContext nwCtx);

    public abstract String getInsertNateId(NwContext nwCtx);

    public abstract String getUpdateNateId(NwContext nwCtx);

    public abstract String getDeleteNateId(NwContext nwCtx);

    /**
     * Returns a set of nwIds for main records that have updates or deletes pending.
     * If a main record has detail updates only, it will not be returned in the set.
     */
    public abstract @NonNull Set<String> getPendingRowIds(NwContext nwCtx, String mainTable) throws NwException;

    /**
     * Returns the container filters to apply to the given table, in the order the deque yields
     * them.
     */
    public abstract Deque<ContainerFilterInfo> getNateContainerFilterInfo(NwContext nwCtx, String table)
        throws NwException;

    /**
     * Returns a set of nwIds for main records that have delete or update records in the detail tables.
     * If a main record has updates and/or deletes only, they will not be returned in the set.
     */
    public abstract @NonNull Set<String> getPendingUpdatesAndDeletes(NwContext nwCtx, String mainTable)
        throws NwException;

    /**
     * Returns a set of nwIds for main records that have any updates or deletes
     * pending from previous nextworld statements.
     * Ignores delete or update records in the detail tables.
     */
    public abstract @NonNull Set<String> getPreviousPendingRowIds(String mainTable) throws NwException;

    /**
     * When true, fetches return records that are pending deletion; NwDelete turns this on for its
     * prior-record fetch and restores the old value afterwards.
     */
    public abstract boolean includeDeleted();

    public abstract boolean includeInserted();

    /**
     * Callers that change this must restore the previous value, since the flag outlives the call
     * that set it.
     */
    public abstract void setIncludeDeleted(boolean flag);

    public abstract @NonNull Set<String> getFetchExcludeDispositions(NwContext nwCtx);

    /**
     * May return null when the record has no profile of its own; callers must handle that.
     */
    public abstract @Nullable SecurityProfile getRecordSecurityProfile(NwContext nwCtx, String table, String nwId)
        throws NwException;
}
