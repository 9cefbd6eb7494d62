package net.sysaza.businessevents;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Raises business events: a queued event is handed to every registered BusinessEventHandler once the
 * context that queued it commits, so an event of a rolled-back transaction is never delivered.
 */
public final class BusinessEventService {

    /**
     * There is a single instance, and its handlers are loaded once, when this class is
     * initialized. Handlers registered later are not seen.
     */
    private static final BusinessEventService SERVICE = new BusinessEventService();

    /**
     * Handlers are called in ServiceLoader order. A provider that cannot be instantiated throws
     * ServiceConfigurationError here, which fails the class initialization.
     */
    private final List<BusinessEventHandler> handlers = ServiceLoader.load(BusinessEventHandler.class).stream()
        .map(ServiceLoader.Provider::get).collect(Collectors.toList());

    private BusinessEventService() {
    }

    public static @NonNull BusinessEventService getService() {
        return SERVICE;
    }

    /**
     * @return the definition of the named event.
     * @throws net.sysaza.metadata.framework.MetadataFetchRuntimeException if there is none.
     */
    public @NonNull BusinessEventDefinition fetchBusinessEventDefinition(@NonNull NwContext nwCtx, @NonNull String name) {
        return MetadataService.getFetchingService().getObjectByName(nwCtx, BusinessEventDefinition.class, name);
    }

    /**
     * Checks that the event is defined, and delivers it to the handlers after the context commits.
     * A handler that fails is logged and does not stop the others.
     */
    public void queueBusinessEvent(@NonNull NwContext nwCtx, @NonNull BusinessEvent event) {
        // The definition is fetched only to throw for an undefined event, before any listener is
        // added.
        fetchBusinessEventDefinition(nwCtx, event.getName());
        nwCtx.addListener(new NwContext.NwContextListener() {
            @Override
            public void beforeRollback(@NonNull NwContext ctx) {
                // On rollback the listener removes itself, so the event is dropped and the
                // listener is not kept.
                ctx.removeListener(this);
            }

            @Override
            public void afterCommit(@NonNull NwContext ctx) {
                // The listener is removed before any handler runs, so the event is delivered at
                // most once even if the context commits again.
                ctx.removeListener(this);
                for (BusinessEventHandler handler : handlers) {
                    try {
                        handler.handleBusinessEvent(ctx, event);
                    } catch (BusinessEventException ex) {
                        NwServerLogger.error(() -> String.format("The business event %s could not be delivered by %s: %s", event.getName(),
                            handler.getClass().getName(), ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)), ex);
                    } catch (RuntimeException ex) {
                        NwServerLogger.error(() -> String.format("The business event %s could not be delivered by %s: %s", event.getName(),
                            handler.getClass().getName(), ex.getMessage()), ex);
                    }
                }
            }
        });
    }

    /**
     * @return the locales that the handlers may produce output in for the event.
     */
    public @NonNull Set<Locale> getLocaleHintsForEvent(@NonNull NwContext nwCtx, @NonNull BusinessEvent event) throws BusinessEventException {
        Set<Locale> locales = new HashSet<>();
        for (BusinessEventHandler handler : handlers) {
            // Unlike delivery, a failing handler here stops the loop, and its exception reaches
            // the caller. The locales are merged without duplicates and in no set order.
            locales.addAll(handler.getLocaleHintsForEventHandler(nwCtx, event));
        }
        return locales;
    }
}
