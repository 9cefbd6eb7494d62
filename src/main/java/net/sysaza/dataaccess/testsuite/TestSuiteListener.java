/*
 * Callback contract run after a test suite is destroyed for a tenant; afterDestroy does nothing
 * unless overridden.
 */
package net.sysaza.dataaccess.testsuite;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TestSuiteListener {

    default void afterDestroy(@NonNull NwContext nwContext, @NonNull String suiteName, @NonNull String tenant) throws NwException {
        // Default does nothing.
    }
}
