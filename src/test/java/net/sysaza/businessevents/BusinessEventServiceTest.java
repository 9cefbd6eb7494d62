/*
 * Tests business events against a definition stored in core.BusinessEventDefinitions. Its payload
 * entries are read back through BusinessEventService, an event with an undefined name is refused,
 * and a queued event reaches the handlers only when its context commits, only once, and never
 * after a rollback. Two Recorder handlers are added by reflection to the service's private handler
 * list and removed in a finally block; one always throws and the other appends to delivered. The
 * definition is written before the tests and deleted after them, and the loaded configuration is
 * unloaded at the end.
 */
package net.sysaza.businessevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sysaza.context.NwBasicContext;
import net.sysaza.metadata.framework.MetadataFetchRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.TestData;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Defines an event in the database that src/main/resources/db/setup.sh sets up (its table too, if the database has none).
 */
class BusinessEventServiceTest {

    /**
     * The event name of the definition and of each valid queued event; removeEvent deletes the
     * definition by it.
     */
    private static final String EVENT = "EvtOrderShipped";

    /**
     * One entry per handled event: its name, a space, and the payload's ReportExecutionId; the
     * non-static Recorder writes to this test instance's list.
     */
    private final List<String> delivered = new ArrayList<>();

    /** Records the events handed to it; the failing one first fails them, as a handler that cannot deliver. */
    private final class Recorder implements BusinessEventHandler {
        /**
         * When true, every call to handleBusinessEvent throws DELIVERY_FAILED before anything is
         * recorded.
         */
        private final boolean fails;

        private Recorder(boolean fails) {
            this.fails = fails;
        }

        @Override
        public Set<Locale> getLocaleHintsForEventHandler(NwBasicContext basicContext, BusinessEvent event) {
            // The recorders offer no locale hints.
            return Set.of();
        }

        @Override
        public void handleBusinessEvent(NwBasicContext basicContext, BusinessEvent event) throws BusinessEventException {
            if (fails) {
                throw new BusinessEventException(new IllegalStateException("mail server down"), BusinessEventErrorCode.DELIVERY_FAILED);
            }
            delivered.add(event.getName() + " " + event.getPayload().getString("ReportExecutionId"));
        }
    }

    @BeforeAll
    static void defineEvent() throws Exception {
        // Loads the server configuration first, since the test takes its system user and zone from
        // ConfigProperties.
        ConfigProperties.load(Path.of("src/main/resources/server.properties"));
        // Two payload entries in this order, Order on SalesOrders and Customer on Customers; the
        // test expects Order first and this order kept in the keyed map.
        TestData.put("core", "BusinessEventDefinitions", "BusinessEventName", new Document("BusinessEventName", EVENT)
                .append("Lifecycle", "base").append("BusinessEventPayloadEntries", List.of(
                        new Document("PayloadEntryName", "Order").append("PayloadEntryTable", "SalesOrders"),
                        new Document("PayloadEntryName", "Customer").append("PayloadEntryTable", "Customers"))));
    }

    @AfterAll
    static void removeEvent() throws Exception {
        try {
            // Deletes the definition even when a test failed; the finally block unloads the
            // configuration even when the delete throws.
            TestData.sql("DELETE FROM core.businesseventdefinitions WHERE nwData->>'BusinessEventName' = ?", EVENT);
        } finally {
            ConfigProperties.load(null);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<BusinessEventHandler> handlers() throws ReflectiveOperationException {
        // The registered handlers (META-INF/services); the recorders join them for the test.
        final Field field = BusinessEventService.class.getDeclaredField("handlers");
        field.setAccessible(true);
        return (List<BusinessEventHandler>) field.get(BusinessEventService.getService());
    }

    @Test
    void anEventIsCheckedAgainstItsDefinitionAndHandedToTheHandlersOnceItsTransactionCommits() throws Exception {
        final BusinessEventService service = BusinessEventService.getService();
        // The failing recorder comes first, so the working one gets the event only if a handler's
        // failure does not stop the rest.
        final List<BusinessEventHandler> recorders = List.of(new Recorder(true), new Recorder(false));
        handlers().addAll(recorders);
        try (NwContext ctx = new NwUserContextBuilder(ConfigProperties.getSystemUser()).setZone(ConfigProperties.getSystemZone()).build()) {
            final BusinessEventDefinition definition = service.fetchBusinessEventDefinition(ctx, EVENT);
            assertEquals("Order", definition.getFirstPayloadEntryName());
            assertEquals(List.of("Order", "Customer"), List.copyOf(definition.getPayloadEntriesKeyed().keySet()));
            assertEquals("Customer", definition.getPayloadEntriesForTable("Customers").get(0).getName());
            // Queueing an event whose name has no definition fails with OBJECT_NOT_FOUND.
            assertEquals(MetadataFetchRuntimeException.ErrorCode.OBJECT_NOT_FOUND, assertThrows(MetadataFetchRuntimeException.class,
                    () -> service.queueBusinessEvent(ctx, new BusinessEvent("EvtNoSuchEvent", null))).getErrorCode());

            // As the report job raises the success event kept in its request, with the execution's id added.
            final BusinessEvent stored = NwDataUtils.documentToObject(BusinessEvent.class, new Document("BusinessEventName", EVENT));
            // Although the event was built from a document holding only the name, it has a payload
            // that can take the added id.
            stored.getPayload().put("ReportExecutionId", "R-1");
            service.queueBusinessEvent(ctx, stored);
            assertEquals(List.of(), delivered, "nothing before the commit");
            ctx.commit();
            assertEquals(List.of(EVENT + " R-1"), delivered, "a handler that fails does not stop the others");
            // A second commit with nothing newly queued delivers nothing, so each event goes out
            // once.
            ctx.commit();
            assertEquals(1, delivered.size(), "delivered once");

            service.queueBusinessEvent(ctx, new BusinessEvent(EVENT, new Document("ReportExecutionId", "R-2")));
            // The rollback discards R-2, so the commit after it has nothing to hand on.
            ctx.rollback("the order was not shipped");
            ctx.commit();
            assertEquals(1, delivered.size(), "an event of a rolled-back transaction is never delivered");
        } finally {
            // Takes the recorders out of the shared list, so later users of the service do not
            // call them.
            handlers().removeAll(recorders);
        }
    }
}
