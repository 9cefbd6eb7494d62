package net.sysaza.businessevents;

import java.util.Locale;
import java.util.Set;

import net.sysaza.context.NwBasicContext;

/**
 * Receives the business events raised in the server. Handlers are registered as services
 * (META-INF/services) and called by the BusinessEventService.
 */
public interface BusinessEventHandler {

    /**
     * @return the locales the handler may produce output in for the event, e.g. those of its messages.
     */
    Set<Locale> getLocaleHintsForEventHandler(NwBasicContext basicContext, BusinessEvent event) throws BusinessEventException;

    /**
     * If this throws, the service logs the failure and still delivers the event to the other
     * handlers.
     */
    void handleBusinessEvent(NwBasicContext basicContext, BusinessEvent event) throws BusinessEventException;
}
