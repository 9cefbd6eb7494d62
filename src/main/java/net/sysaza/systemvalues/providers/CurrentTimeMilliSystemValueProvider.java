/*
 * Supplies the NOW_MILLI system value as the current epoch time in milliseconds, rendered as a
 * decimal string.
 */
package net.sysaza.systemvalues.providers;

import java.util.Collection;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CurrentTimeMilliSystemValueProvider implements SystemValueProvider<String> {
    @Override
    public Collection<SystemValueKey> getProvidedSystemValues() {
        return Set.of(SystemValueKey.NOW_MILLI);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwUserCtx) throws NwException {
        // System.currentTimeMillis does not depend on any zone, so neither the key nor the context
        // affects the result.
        return "" + System.currentTimeMillis();
    }
}
