/*
 * Answers five context keys for a caller. getProvidedSystemValues names the keys, and getValue
 * reads USER, TENANT, ZONE and LIFECYCLE straight from the caller's context, working out the time
 * zone id for the rest.
 */
package net.sysaza.systemvalues.providers;

import java.util.Collection;
import java.util.Set;

import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Supplies the keys that the caller's context holds: USER, TENANT, ZONE and LIFECYCLE, and the
 * tenant's time zone id for TENANT_TIME_ZONE.
 */
public class ContextSystemValueProvider implements SystemValueProvider<String> {
    @Override
    public Collection<SystemValueKey> getProvidedSystemValues() {
        // A key added to this unmodifiable set needs its own case in getValue, or it gets the
        // tenant's time zone id.
        return Set.of(SystemValueKey.USER, SystemValueKey.TENANT, SystemValueKey.ZONE, SystemValueKey.LIFECYCLE,
                SystemValueKey.TENANT_TIME_ZONE);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwUserCtx) throws NwException {
        switch (systemValueKey) {
            case USER:
                return nwUserCtx.getUser();
            case TENANT:
                return nwUserCtx.getTenant();
            case ZONE:
                return nwUserCtx.getZone();
            case LIFECYCLE:
                return nwUserCtx.getLifecycle();
            // Only TENANT_TIME_ZONE among the provided keys reaches here; the time zone comes from
            // the tenant in the given context.
            default:
                return CalendaringTimeUtilities.getTenantTimeZoneFromContext(nwUserCtx).getId();
        }
    }
}
