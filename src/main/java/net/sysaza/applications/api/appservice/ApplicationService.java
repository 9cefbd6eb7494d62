package net.sysaza.applications.api.appservice;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.ExtensionApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.NwSysAppDefinitionException;
import net.sysaza.metadata.framework.MetadataFetchSpecification;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.metadata.framework.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads applications (records of the Applications table) for a context, through the metadata
 * framework, which picks the record of the context's tenant and lifecycle.
 */
public final class ApplicationService {

    /**
     * The service keeps no state, so one instance serves every caller.
     */
    private static final ApplicationService INSTANCE = new ApplicationService();

    private ApplicationService() {
    }

    public static @NonNull ApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * @return the application's record as stored, or null if there is none.
     */
    public @Nullable Document fetchUnProcessedApplication(@NonNull NwContext nwCtx, @Nullable String appName) throws NwException {
        // Lookup is by name only, in the context's lifecycle. Unlike loadApplication, it also
        // returns extension applications.
        ApplicationDefinition app = fetch(nwCtx, ApplicationDefinition.class, appName, null, null);
        return app == null ? null : app.toDocument();
    }

    /**
     * Loads a regular application by nwId if one is given, else by name.
     *
     * @param lifecycle the lifecycle to read in; null for the context's.
     * @return the application, or null if there is none.
     * @throws NwSysAppDefinitionException (INVALID_LOADING_OF_EXT_APP) if it is an extension application.
     */
    public @Nullable ApplicationDefinition loadApplication(@NonNull NwContext nwCtx, @Nullable String appName, @Nullable String appId,
        @Nullable String lifecycle) throws NwException {
        ApplicationDefinition app = fetch(nwCtx, ApplicationDefinition.class, appName, appId, lifecycle);
        // Extension applications must be read through fetchExtensionApplication, so loading one
        // here fails rather than returning null.
        if (app != null && app.isExtension()) {
            throw new NwSysAppDefinitionException(NwSysAppDefinitionException.ErrorCode.INVALID_LOADING_OF_EXT_APP, app.getName());
        }
        return app;
    }

    /**
     * @return the extension application of the name, or null if there is none (or it is not one).
     */
    public @Nullable ExtensionApplicationDefinition fetchExtensionApplication(@NonNull NwContext nwCtx, @Nullable String appName,
        @Nullable String lifecycle) throws NwException {
        ExtensionApplicationDefinition app = fetch(nwCtx, ExtensionApplicationDefinition.class, appName, null, lifecycle);
        // A record read as ExtensionApplicationDefinition may still not be flagged as an
        // extension. Such a record counts as not found.
        return app != null && app.isExtension() ? app : null;
    }

    private static <T extends ApplicationDefinition> @Nullable T fetch(@NonNull NwContext nwCtx, @NonNull Class<T> type,
        @Nullable String appName, @Nullable String appId, @Nullable String lifecycle) {
        // With neither a name nor an id there is nothing to filter on, so nothing is queried.
        if (StringUtils.isAllEmpty(appName, appId)) {
            return null;
        }
        // The lifecycle is saved before it is changed so that the finally block can put it back.
        final String contextLifecycle = nwCtx.getLifecycle();
        try {
            // A null or empty lifecycle means the context's own lifecycle.
            if (StringUtils.isNotEmpty(lifecycle)) {
                nwCtx.setLifecycle(lifecycle);
            }
            // If both an id and a name are given, the id wins and the name is ignored.
            Document filter = StringUtils.isNotEmpty(appId) ? new Document("nwId", appId) : new Document("ApplicationName", appName);
            ResultSet<T> apps = MetadataService.getFetchingService().findObjectsByFetchCriteria(nwCtx, type,
                new MetadataFetchSpecification.Builder().setFilterCriteria(filter).build());
            // Only the first match is used. Any further matches are ignored.
            return apps.hasNext() ? apps.next() : null;
        } finally {
            // This runs even when the query throws, so the caller's context is never left in
            // another lifecycle.
            nwCtx.setLifecycle(contextLifecycle);
        }
    }
}
