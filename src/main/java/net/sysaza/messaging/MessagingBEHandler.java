package net.sysaza.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventDefinition;
import net.sysaza.businessevents.BusinessEventErrorCode;
import net.sysaza.businessevents.BusinessEventException;
import net.sysaza.businessevents.BusinessEventHandler;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.businessevents.PayloadEntryDefinition;
import net.sysaza.context.NwBasicContext;
import net.sysaza.messaging.enums.MessageRuleAddressCategory;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessageDefinition;
import net.sysaza.messaging.models.MessagePayload;
import net.sysaza.messaging.models.MessageRule;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Business Event Handler for Messaging, which receives events that trigger Messages.
 *
 */
public final class MessagingBEHandler implements BusinessEventHandler {

  /**
   * The queuer lets the queueing step be swapped, for example in tests, without touching request
   * building.
   */
  private final BiConsumer<NwContext, MessageQueueRequest> queuer;

  /**
   * Create a MessagingBEHandler, using the default Queuer.
   *
   */
  public MessagingBEHandler() {
    // The default queuer hands each request to MessageFramework.queueMessage.
    this(MessageFramework::queueMessage);
  }

  MessagingBEHandler(@NonNull final BiConsumer<NwContext, MessageQueueRequest> queuer) {
    this.queuer = queuer;
  }

  /**
   * Get the potential locale hints for a BusinessEvent.
   *
   * <p>
   * The locales provided here are hints only because a message definition could have multiple message rules for
   * the same address category (To, From etc.) that specify different languages. When it comes to actually queueing
   * the message, only the message rules that exactly match the message payload will be queued, and the locale set at
   * queueing time will be set only from that/those rule(s).</p>
   *
   * <p>
   * This implementation combines the locales of all "To" MessageRules into one set.</p>
   *
   * @param basicContext The NwBasicContext to build the NwContext from
   * @param event        The BusinessEvent to get the Locale hints for
   *
   * @return A set of Locale hints for the BusinessEvent
   *
   * @throws BusinessEventException if an error occurs
   */
  @Override
  public Set<Locale> getLocaleHintsForEventHandler(final NwBasicContext basicContext, final BusinessEvent event)
      throws BusinessEventException {
    // The definitions are fetched again here, separately from handleBusinessEvent, so hints and
    // queueing each run their own query.
    final NwContext nwContext = NwContext.getNwContext(basicContext);
    final List<MessageDefinition> messageDefinitions
        = MessageUtils.fetchMessageDefinitionsForBusinessEvent(nwContext, event.getName());
    // An event with no definitions gives no hints.
    if (CollectionUtils.isEmpty(messageDefinitions)) {
      return Collections.emptySet();
    }
    final Set<Locale> locales = new HashSet<>();

    for (MessageDefinition messageDefinition : messageDefinitions) {
      // The payload is rebuilt for each definition, although it depends only on the event; the
      // result is the same each time.
      MessagePayload messagePayload = createMessagePayload(nwContext, event);
      // Only "To" rules are consulted. Rules for other address categories never affect the hints.
      for (MessageRule messageRule : messageDefinition.getMsgRulesByCategory(MessageRuleAddressCategory.To)) {
        locales.addAll(MessageUtils.getLocalesForMessageRule(nwContext, messageRule, messagePayload));
      }
    }
    return locales;
  }

  @Override
  public void handleBusinessEvent(final NwBasicContext basicContext, final BusinessEvent event)
      throws BusinessEventException {
    final NwContext nwContext = NwContext.getNwContext(basicContext);
    try {
      // Requests are queued one at a time; a failure partway leaves the earlier requests queued.
      createMessageQueueRequestsForBusinessEvent(nwContext, event).forEach(r -> queueMessage(nwContext, r));
    } catch (NwRuntimeException ex) {
      // Only NwRuntimeException, which covers MessageRuntimeException, is turned into a delivery
      // failure; other runtime exceptions propagate as they are.
      throw new BusinessEventException(ex, BusinessEventErrorCode.DELIVERY_FAILED);
    }
  }

  void queueMessage(final NwContext nwContext, final MessageQueueRequest request) {
    queuer.accept(nwContext, request);
  }

  /**
   * Build an Iterable of MessageQueueRequests from a given BusinessEvent.
   *
   * @param nwContext the NextWorld context
   * @param event     the event that triggers Messages
   *
   * @return An Iterable of MessageQueueRequests, one per MessageDefinition configured for the event
   */
  @NonNull Iterable<MessageQueueRequest> createMessageQueueRequestsForBusinessEvent(
      @NonNull final NwContext nwContext, @NonNull final BusinessEvent event) {
    Objects.requireNonNull(event, "event must be provided");
    final List<MessageDefinition> messageDefinitions
        = MessageUtils.fetchMessageDefinitionsForBusinessEvent(nwContext, event.getName());
    // With no definitions, no payload is built and the business event definition is never fetched.
    if (CollectionUtils.isEmpty(messageDefinitions)) {
      return Collections.emptyList();
    }

    // One payload instance is shared by every request built from this event.
    final MessagePayload messagePayload = createMessagePayload(nwContext, event);
    // The report execution id is optional; when it is missing or empty, no property is set on the
    // requests.
    final String reportExecutionId = event.getPayload().getString("ReportExecutionId");

    NwServerLogger.trace(() -> "Found " + messageDefinitions.size() + " MessageDefinitions ["
        + messageDefinitions.stream().map(MessageDefinition::getMessageDefName).collect(Collectors.joining(","))
        + "] for BusinessEvent [" + event.getName() + "]");

    // collect() forces the stream, so the peek side effect runs on every request before the list
    // is returned.
    return messageDefinitions.stream()
        .map(d -> new MessageQueueRequest(d.getMessageDefName(), messagePayload))
        .peek(rq -> {
          if (StringUtils.isNotEmpty(reportExecutionId)) {
            rq.setProperty("ReportExecutionId", reportExecutionId);
          }
        })
        .collect(Collectors.toList());
  }

  /**
   * Creates a {@link MessagePayload MessagePayload} based on the the payload entries given in the BusinessEvent.
   *
   * @param nwContext the NextWorld context
   * @param event     The BusinessEvent to get payload entries from
   *
   * @return A {@link MessagePayload MessagePayload} with payload entries as per the BusinessEvent
   */
  static @NonNull MessagePayload createMessagePayload(@NonNull final NwContext nwContext,
      @NonNull final BusinessEvent event) {
    final BusinessEventDefinition eventDefinition
        = BusinessEventService.getService().fetchBusinessEventDefinition(nwContext, event.getName());

    final Document eventPayload = event.getPayload();
    final Map<String, String> payloadEntryTableNames = new HashMap<>();
    final Map<String, Document> messagePayloadEntries = new HashMap<>();

    // Only entries declared in the event definition are copied; payload keys without a definition
    // are ignored.
    for (PayloadEntryDefinition payloadEntryDefinition : eventDefinition.getPayloadEntriesKeyed().values()) {
      final String payloadEntryName = payloadEntryDefinition.getName();
      // A declared entry that is absent from the payload is skipped entirely, but an entry present
      // with a null value is recorded as null.
      if (eventPayload.containsKey(payloadEntryName)) {
        payloadEntryTableNames.put(payloadEntryName, payloadEntryDefinition.getTable());
        final Object entryValue = eventPayload.get(payloadEntryName);
        // Each non-null entry must be a record (a Document); any other value type fails the whole
        // payload.
        if (entryValue != null && !(entryValue instanceof Document)) {
          throw new MessageRuntimeException(MessageErrorCode.ERROR_MESSAGE_PAYLOAD_MUST_BE_RECORD,
              entryValue.getClass().getCanonicalName());
        }
        // The entry is round-tripped through JSON to make a deep copy, so later changes to the
        // message payload do not reach the event's own Document.
        messagePayloadEntries
            .put(payloadEntryName, entryValue == null ? null : Document.parse(((Document) entryValue).toJson()));
      }
    }
    return new MessagePayload(eventDefinition.getFirstPayloadEntryName(), payloadEntryTableNames, messagePayloadEntries);
  }
}
