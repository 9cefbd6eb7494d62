/*
 * Supplies the CURRENT_TIME system value by asking NwTimeUtils for the server time in the tenant's
 * time zone and returning it as text.
 */
package net.sysaza.systemvalues.providers;

import java.util.Collection;
import java.util.Set;

import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.NwTimeUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CurrentTimeSystemValueProvider implements SystemValueProvider<String> {
    @Override
    public Collection<SystemValueKey> getProvidedSystemValues() {
        return Set.of(SystemValueKey.CURRENT_TIME);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwUserCtx) throws NwException {
        // The zone ID is read from the context through CalendaringTimeUtilities. Concatenating
        // with the empty string turns whatever getServerTime returns into a String.
        return "" + NwTimeUtils.getServerTime(CalendaringTimeUtilities.getTenantTimeZoneFromContext(nwUserCtx).getId());
    }
}
