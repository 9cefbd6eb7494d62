package net.sysaza.context;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The basic view of a request context: who (user, tenant) works where (zone, lifecycle), plus its
 * properties.
 */
public interface NwBasicContext extends NwPropertyContext {

    @Nullable String getTenant();

    /**
     * Tenant and parent tenant may be null; the base tenant is declared non-null.
     */
    @NonNull String getBaseTenant();

    @Nullable String getParentTenant();

    String getUser();

    String getZone();

    String getLifecycle();
}
