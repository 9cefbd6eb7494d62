package net.sysaza.utilities.optin;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.context.NwBasicContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Tells whether an opt-in feature (a short id such as "NTL") is enabled for a context's zone and
 * lifecycle. The implementation is found with {@link ServiceLoader}. A feature can also be set on
 * for one context for a while with {@link #setFeature}.
 */
public interface OptInUtility {

    /**
     * The context property holding the features set on locally.
     */
    String LOCAL_FEATURES_PROPERTY = "OptInLocalFeatures";

    boolean isEnabled(NwBasicContext nwCtx, String featureId);

    /**
     * Takes a feature set on by {@link #setFeature} off again when closed.
     */
    @FunctionalInterface
    interface RemoveLocalContext extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * @return the registered implementation
     * @throws IllegalStateException when none is registered
     */
    static @NonNull OptInUtility getOptInUtility() {
        return Holder.INSTANCE;
    }

    /**
     * @return whether the feature is set on for the context, or enabled for its zone and lifecycle
     */
    static boolean isFeatureEnabled(@NonNull NwBasicContext nwCtx, @NonNull String featureId) {
        final Map<?, ?> local = nwCtx.getProperty(Map.class, LOCAL_FEATURES_PROPERTY);
        // The local setting is checked first, so a feature set on locally never calls
        // getOptInUtility and needs no registered implementation. Only the key's presence counts
        // here, not how many times it was set.
        return (local != null && local.containsKey(featureId)) || getOptInUtility().isEnabled(nwCtx, featureId);
    }

    /**
     * Sets the feature on for the context until the returned handle is closed (use it in a
     * try-with-resources). Settings nest: the feature stays on until the outermost one is closed.
     */
    @SuppressWarnings("unchecked")
    static @NonNull RemoveLocalContext setFeature(@NonNull NwBasicContext nwCtx, @NonNull String featureId) {
        Map<String, Integer> local = nwCtx.getProperty(Map.class, LOCAL_FEATURES_PROPERTY);
        if (local == null) {
            // A ConcurrentHashMap makes each merge and computeIfPresent below atomic for its
            // feature.
            local = new ConcurrentHashMap<>();
            nwCtx.setProperty(LOCAL_FEATURES_PROPERTY, local);
        }
        final Map<String, Integer> features = local;
        // Counts nested settings: setting "NTL" twice stores 2, and it takes two closes to remove
        // it.
        features.merge(featureId, 1, Integer::sum);
        // Each close lowers the count by one. Returning null from computeIfPresent removes the
        // key, so closing at count 1 sets the feature off. Once the key is gone, a close does
        // nothing.
        return () -> features.computeIfPresent(featureId, (id, count) -> count > 1 ? count - 1 : null);
    }

    /**
     * Loads the implementation once, on first use.
     */
    final class Holder {
        /**
         * The lookup runs when INSTANCE is first read, not when the interface loads, and class
         * initialisation runs it once across threads. findFirst takes the first provider found
         * when several are registered.
         */
        private static final OptInUtility INSTANCE = ServiceLoader.load(OptInUtility.class).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + OptInUtility.class.getName() + " is registered"));

        private Holder() {
        }
    }
}
