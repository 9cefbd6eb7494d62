/*
 * Discovers TestSuiteListener implementations through the JDK ServiceLoader and calls each one's
 * afterDestroy in turn, passing the context, suite name and tenant.
 */
package net.sysaza.dataaccess.testsuite;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

final class TestSuiteListenerHelper {

    private TestSuiteListenerHelper() {
    }

    private static @NonNull List<TestSuiteListener> getListeners() {
        // Providers are loaded and instantiated anew on every call; nothing is cached between
        // notifications.
        return ServiceLoader.load(TestSuiteListener.class).stream()
                .map(ServiceLoader.Provider::get)
                .collect(Collectors.toUnmodifiableList());
    }

    static void notifyAfterDestroy(
            @NonNull final NwContext nwContext,
            @NonNull final String suiteName,
            @NonNull final String tenant)
            throws NwException {
        // An NwException from one listener propagates at once, and the remaining listeners are not
        // called.
        for (final TestSuiteListener listener : getListeners()) {
            listener.afterDestroy(nwContext, suiteName, tenant);
        }
    }
}
