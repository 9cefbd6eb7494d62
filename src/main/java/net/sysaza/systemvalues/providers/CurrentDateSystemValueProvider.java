/*
 * Supplies the CURRENT_DATE system value as today's date in the tenant's time zone, rendered by
 * LocalDate.toString in ISO yyyy-MM-dd form.
 */
package net.sysaza.systemvalues.providers;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Set;

import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CurrentDateSystemValueProvider implements SystemValueProvider<String> {
    @Override
    public Collection<SystemValueKey> getProvidedSystemValues() {
        return Set.of(SystemValueKey.CURRENT_DATE);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey,
            @NonNull NwContext nwUserCtx) throws NwException {
        // The zone comes from the context, so near midnight the result can differ from the
        // server's own date. The key argument is not consulted.
        return LocalDate.now(CalendaringTimeUtilities.getTenantTimeZoneFromContext(nwUserCtx)).toString();
    }
}
