/*
 * Service-provider interface for turning off auditing around record changes and for bracketing
 * bulk changes with audit entries. A single implementation is found through ServiceLoader when the
 * interface is initialized and is shared through the static field. The disable methods return an
 * AutoCloseable, so callers can scope them in try-with-resources. The long returned by
 * bulkAuditBefore is meant to be passed back to bulkAuditAfter as bulkAuditNwId.
 */
package net.sysaza.utilities;

import java.util.NoSuchElementException;
import java.util.ServiceLoader;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface AuditDisableUtilsService {
    /**
     * Uses the first provider found. If there is none, the NoSuchElementException thrown here
     * makes initialization of the interface fail.
     */
    AuditDisableUtilsService service = ServiceLoader.load(AuditDisableUtilsService.class)
            .findFirst()
            .orElseThrow(() -> new NoSuchElementException("No AuditDisableUtilsService implementation found!"));

    static @NonNull AuditDisableUtilsService getService() {
        return service;
    }

    /**
     * Single-value overload of the Set variant below.
     */
    AutoCloseable disableAudit(@NonNull NwContext nwContext, @NonNull String nwRec, @NonNull boolean useWriteConnection) throws NwException;

    AutoCloseable disableAudit(@NonNull NwContext nwContext, @NonNull Set<String> nwRec, @NonNull boolean useWriteConnection) throws NwException;

    AutoCloseable disableAuditAndAutoProcessBulkAudit(@NonNull NwContext nwContext, @NonNull String tag, @NonNull Document nwInfoDoc, @NonNull boolean useWriteConnection) throws NwException;

    long bulkAuditBefore(NwContext ctx, String tag, Document nwInfoDoc, NwDbConnection conn) throws NwException;

    void bulkAuditAfter(NwContext ctx, String tag, Document nwInfoDoc, long bulkAuditNwId, NwDbConnection conn) throws NwException;
}
