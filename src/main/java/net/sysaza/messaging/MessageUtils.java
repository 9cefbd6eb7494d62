package net.sysaza.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.directory.DirectoryAddressSource;
import net.sysaza.directory.DirectoryContact;
import net.sysaza.groups.Group;
import net.sysaza.groups.GroupUser;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessageDefinition;
import net.sysaza.messaging.models.MessagePayload;
import net.sysaza.messaging.models.MessageRawAddrContact;
import net.sysaza.messaging.models.MessageRule;
import net.sysaza.messaging.models.MessageTemplateContent;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ModifyForMessagingMultiTransportSupport;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Various static helper methods for messaging
 */
public final class MessageUtils {

  /**
   * Directory records live in the tenant database; group records (line 51) live in the tenant
   * core-admin database, so each lookup opens a connection for its own BdmType.
   */
  private final static Map.Entry<String, BdmType> DIRECTORY_DB_MAP = Map.entry("Directory", BdmType.TENANT);
  private final static Map.Entry<String, BdmType> GROUP_DB_MAP = Map.entry("Groups", BdmType.TENANTCOREADMIN);

  private MessageUtils() {
    // hide the constructor
  }

  /**
   * Extract a message recipient address from the provided message template content. If the content specifies to send
   * the message from a specific email address, use that. Else if it specifies to send the message from a Directory
   * contact's primary email address, retrieve the primary email address from the directory contact within the NwDb
   *
   * @param nwCtx   The NextWorld context to use in any NwDb queries
   * @param content The MessageTemplateContent to extract from
   * @return A MessageRawAddrContact for the contained from address if there is one, or null for no address
   */
  @ModifyForMessagingMultiTransportSupport(reason = "What if they wanted to specify a directory contact, "
      + "but use that contact's slack address as the 'From'? Right now, can't do it.")
  public static @Nullable MessageRawAddrContact getFromAddressOfMessageTemplateContent(NwContext nwCtx,
      MessageTemplateContent content) {

    // Assigned exactly once by the switch below; an unsupported send-from type throws before the
    // address can be used.
    final String address;
    switch (content.getMessageSendFromType()) {
      // A Directory send-from type needs the contact to exist, because fetchDirectoryContactByNwId
      // throws rather than returning null. Only the contact's primary email is used, whatever the
      // transport type.
      case Directory -> address = fetchDirectoryContactByNwId(nwCtx, content.getDirectoryContactNwId())
          .getContactAddress(DirectoryAddressSource.PrimaryEmail, null);
      case Email -> address = content.getEmailAddress();
      default -> {
        throw new MessageRuntimeException(MessageErrorCode.ERROR_UNSUPPORTED_SEND_FROM_TYPE,
            content.getMessageSendFromType().toString());
      }
    }
    // An empty or null address means "no from address", so callers get null rather than a contact
    // with a blank address.
    if (StringUtils.isEmpty(address)) {
      return null;
    }
    // The transport type comes from the content, not the address source; a Directory contact's
    // email can therefore be paired with a non-email transport.
    return new MessageRawAddrContact(content.getMessageContentTransportType(), address, null);
  }

  /**
   * Fetch a MessageDefinition by name.
   *
   * @param nwCtx                  The current NWContext
   * @param messageDefinitionName  The name of the MessageDefinition to be retrieved
   *
   * @return  The MessageDefinition
   *
   * @throws  MessageRuntimeException if the MessageDefinition does not exist or cannot be retrieved
   */
  public static @NonNull MessageDefinition fetchMessageDefinition(NwContext nwCtx, String messageDefinitionName) {
    // The filter pins the tenant stripe as well as the name, so a definition with the same name in
    // another tenant is never returned.
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
        NwDbQueryResultSet queryResultSet
            = new NwDbQueryStatementLowLevelBuilder(nwCtx, MessageConstants.MESSAGE_DEFINITION_DB_ENTRY)
                .setFilterCriteria(new Document().append("MessageDefName", messageDefinitionName)
                    .append("nwTenantStripe", nwCtx.getTenant()))
                .setFieldTypeMap(MessageConstants.MESSAGE_DEFINITION_FIELD_MAP)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build()
                .execute(conn)) {
      // A missing definition is an error here, not a null result; callers can rely on a non-null
      // return.
      if (!queryResultSet.hasNext()) {
        throw new MessageRuntimeException(MessageErrorCode.ERROR_MESSAGE_DEFINITION_DOES_NOT_EXIST,
            messageDefinitionName, nwCtx.getTenant(), nwCtx.getZone(), nwCtx.getLifecycle()).writeToLog();
      }
      // Paging is limited to one row, so if the name were duplicated within the tenant, only the
      // first match is returned.
      return NwDataUtils.documentToObject(MessageDefinition.class, queryResultSet.next());
    } catch (NwException ex) {
      // Database failures are wrapped with the name and the tenant, zone and lifecycle, and
      // logged, so the unchecked exception keeps its cause.
      throw new MessageRuntimeException(ex, MessageErrorCode.ERROR_CANNOT_RETRIEVE_MESSAGE_DEFINITION,
          messageDefinitionName, nwCtx.getTenant(), nwCtx.getZone(), nwCtx.getLifecycle()).writeToLog();
    }
  }

  /**
   * Fetch the list of MessageDefinitions that are configured for a particular Business Event
   *
   * @param nwCtx             The current NWContext
   * @param businessEventName The name of the BusinessEvent for which to retrieve MessageDefinitions
   *
   * @return  A List of all the MessageDefinitions configured for the given Business Event
   *
   * @throws  MessageRuntimeException if an error occurs
   */
  public static @NonNull List<MessageDefinition> fetchMessageDefinitionsForBusinessEvent(
      @NonNull NwContext nwCtx, @NonNull String businessEventName) {
    // Stream mode is used because an event can have any number of definitions; no paging limit is
    // set.
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
        NwDbQueryResultSet queryResultSet
            = new NwDbQueryStatementLowLevelBuilder(nwCtx, MessageConstants.MESSAGE_DEFINITION_DB_ENTRY)
            .setFilterCriteria(new Document().append("BusinessEventTextTL", businessEventName)
                .append("nwTenantStripe", nwCtx.getTenant()))
            .setFieldTypeMap(MessageConstants.MESSAGE_DEFINITION_FIELD_MAP).setStreamMode(true).build()
            .execute(conn)) {
      // An event with no configured definitions yields an empty list, never null and never an
      // exception.
      List<MessageDefinition> definitions = new LinkedList<>();
      while (queryResultSet.hasNext()) {
        definitions.add(NwDataUtils.documentToObject(MessageDefinition.class, queryResultSet.next()));
      }
      return definitions;
    } catch (NwException ex) {
      throw new MessageRuntimeException(ex,
          MessageErrorCode.ERROR_CANNOT_RETRIEVE_MESSAGE_DEFINITIONS_FOR_BUSINESS_EVENT,
          businessEventName, nwCtx.getTenant(), nwCtx.getZone(), nwCtx.getLifecycle()).writeToLog();
    }
  }

  /**
   * Fetch the list of Directory contact nwID's which are part of a portal user group
   *
   * @param nwCtx     The current NWContext
   * @param groupName The portal user group name
   *
   * @return A List of directory nwID's which are part of the given user group
   *
   * @throws MessageRuntimeException if an error occurs
   */
  public static @NonNull List<String> fetchDirectoryNwIdsForGroup(@NonNull NwContext nwCtx,
      @NonNull String groupName) {
    // The zone data is passed so the query runs against the current zone's database.
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, GROUP_DB_MAP.getValue(), nwCtx.getZoneData());
        NwDbQueryResultSet queryResultSet
            = new NwDbQueryStatementLowLevelBuilder(nwCtx, GROUP_DB_MAP).setStreamMode(true)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setFilterCriteria(new Document("GroupsName", groupName))
                .setFieldTypeMap(Map.of("GroupsName", NwDataFieldType.TEXT)).build().execute(conn)) {
      if (!queryResultSet.hasNext()) {
        // Not sure if we should be throwing a NativeAPIException here, but if the group isn't found
        // there isn't much else we can do...
        throw new MessageRuntimeException(MessageErrorCode.ERROR_USER_GROUP_DOES_NOT_EXIST, nwCtx.getTenant(),
            nwCtx.getZone(), nwCtx.getLifecycle(), groupName);
      }
      // A found group is mapped whole, then reduced to its members' directory lookups.
      final Group g = NwDataUtils.documentToObject(Group.class, queryResultSet.next());
      // distinct() removes repeated lookups, so a contact listed twice in the group is fetched and
      // messaged once. Order follows the group's user list.
      return g.getGroupUsers().stream().map(GroupUser::getDirectoryLookup).distinct().collect(Collectors.toList());
    } catch (NwException ex) {
      throw new MessageRuntimeException(ex, MessageErrorCode.ERROR_CANNOT_RETRIEVE_USER_GROUP, nwCtx.getTenant(),
          nwCtx.getZone(), nwCtx.getLifecycle(), groupName).writeToLog();
    }
  }

  /**
   * Get the message directory contact from the supplied message payload
   *
   * @param nwCtx          The current NwContext
   * @param messagePayload The MessagePayload that was generated for this message
   * @param rule           The MessageRule being processed
   *
   * @return  The DirectoryContact from the message payload
   *
   * @throws  MessageRuntimeException if an error occurs
   */
  public static @Nullable DirectoryContact getDirectoryContactFromMsgPayload(@NonNull NwContext nwCtx,
      @Nullable MessagePayload messagePayload, @NonNull MessageRule rule) {
    // A missing payload, missing entry or missing field all give null here, and that means no
    // contact rather than an error.
    String directoryId = extractFieldValueFromMessagePayload(rule, messagePayload);
    if (directoryId == null) {
      return null;
    }

    // A present but unknown id still throws, because the fetch treats a missing record as an
    // error.
    return MessageUtils.fetchDirectoryContactByNwId(nwCtx, directoryId);
  }

  /**
   * Extract the a field's value from a message payload, as specified by the given rule's filter-source specification
   *
   * @param rule The {@link MessageRule} specifying the filter-source to use for extraction
   * @param messagePayload The source {@link MessagePayload MessagePayload}
   *
   * @return The value extracted at the specified filter-source, or null if it could not be found
   */
  public static String extractFieldValueFromMessagePayload(@NonNull MessageRule rule,
      @Nullable MessagePayload messagePayload) {
    // An empty payload is treated like a null payload, so no entry lookup is attempted.
    if (messagePayload == null || messagePayload.getPayloadEntries().isEmpty()) {
      return null;
    }
    final String filterSourcePayloadName = rule.getFilterSourcePayloadName();
    final Map<String, Document> messagePayloadEntries = messagePayload.getPayloadEntries();
    final Document payloadEntryToExtractFrom;
    // A rule-named payload entry takes priority. Only without one does the event's first payload
    // entry serve as the default source.
    if (StringUtils.isNotEmpty(filterSourcePayloadName)) {
      payloadEntryToExtractFrom = messagePayloadEntries.get(filterSourcePayloadName);
    } else {
      if (StringUtils.isNotEmpty(messagePayload.getFirstPayloadEntryName())) {
        payloadEntryToExtractFrom = messagePayloadEntries.get(messagePayload.getFirstPayloadEntryName());
      } else {
        // With no rule-named entry and no first entry name there is nothing to read from.
        return null;
      }
    }
    // The entry may be present but mapped to null, because null event payload values are kept;
    // that also gives null. getString throws if the field holds a non-string value.
    return payloadEntryToExtractFrom == null
        ? null : payloadEntryToExtractFrom.getString(rule.getFilterSourceField());
  }

  /**
   * Fetch a directory contact by its nwID
   *
   * @param nwCtx The current NwContext
   * @param nwId  The Directory record's nwID
   *
   * @return The DirectoryContact with the given nwID
   *
   * @throws MessageRuntimeException if the contact does not exist or an error occurs
   */
  public static @NonNull DirectoryContact fetchDirectoryContactByNwId(@NonNull NwContext nwCtx,
      @NonNull final String nwId) {
    // The query is filtered by nwId, and the field map types it as an ID so the filter value is
    // compared as one.
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT, nwCtx.getZoneData());
        NwDbQueryResultSet queryResultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, DIRECTORY_DB_MAP)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setFilterCriteria(new Document("nwId", nwId))
            .setFieldTypeMap(Map.of("nwId", NwDataFieldType.ID)).build().execute(conn)) {
      // An unknown nwId always throws instead of returning null, which is why the return is marked
      // @NonNull.
      if (!queryResultSet.hasNext()) {
        throw new MessageRuntimeException(MessageErrorCode.ERROR_DIRECTORY_ENTRY_DOES_NOT_EXIST,
            nwCtx.getTenant(), nwCtx.getZone(), nwCtx.getLifecycle(), nwId);
      }
      return NwDataUtils.documentToObject(DirectoryContact.class, queryResultSet.next());
    } catch (NwException ex) {
      throw new MessageRuntimeException(ex, MessageErrorCode.ERROR_CANNOT_RETRIEVE_DIRECTORY_ENTRY,
          nwCtx.getTenant(), nwCtx.getZone(), nwCtx.getLifecycle(), nwId).writeToLog();
    }
  }

  /**
   * Convert a {@link NwContext NwContext} to a {@link MessageContext MessageContext}
   *
   * @param nwCtx The NwContext to convert
   *
   * @return A {@link MessageContext MessageContext} with the values obtained from the NwContext
   */
  public static MessageContext getMessageCtx(@NonNull NwContext nwCtx) {
    // Only tenant, zone, user and lifecycle carry over; any other NwContext state is not part of
    // the MessageContext.
    Objects.requireNonNull(nwCtx, "NwContext cannot be null");
    return new MessageContext(nwCtx.getTenant(), nwCtx.getZone(), nwCtx.getUser(), nwCtx.getLifecycle());
  }

  /**
   * Convert a {@link MessageContext MessageContext} to a {@link NwContext NwContext}
   *
   * @param msgCtx The MessageContext to convert
   *
   * @return A {@link NwContext NwContext} with the values obtained from the MessageContext
   *
   * @throws MessageRuntimeException if an error occurs
   */
  public static NwContext getNwCtxFromMessageCtx(@NonNull MessageContext msgCtx) {
    Objects.requireNonNull(msgCtx, "Message context cannot be null");
    try {
      // A message context whose username matches the system context's user is rebuilt as a
      // workflow auto-handler context, so system-originated messages keep that flag.
      final boolean isWorkflowAutoHandler
          = StringUtils.equals(msgCtx.getUsername(), NwSystemContext.getSysCtx().getUser());

      return new NwUserContextBuilder(msgCtx.getUsername()).setTenant(msgCtx.getTenant())
          .setZone(msgCtx.getZone()).setLifecycle(msgCtx.getLifecycle())
          .setIsWorkflowAutoHandler(isWorkflowAutoHandler).build();
    } catch (NwException ex) {
      // The error is logged with its stack trace here and logged again by writeToLog, so a failure
      // appears twice in the log.
      NwServerLogger.error("Unknown error processing message: " + ex.getMessage() + "\n"
          + ExceptionUtils.getStackTrace(ex));
      throw new MessageRuntimeException(ex, MessageErrorCode.ERROR_CREATING_NWCTX_FROM_MSGCTX,
          msgCtx.getUsername(), msgCtx.getTenant(), msgCtx.getZone(), msgCtx.getLifecycle()).writeToLog();
    }
  }


  /**
   * This returns the set of locales for the given message rule. For DirectoryContact rules, the set will
   * consist of one locale. For user group rules, the set can contain multiple locales, derived from
   * the directory contacts that are members of the user group.
   *
   * @param   messageRule   The message rule to find locales for - must be a Directory or UserGroup rule
   *
   * @return  The set of locales from the rule's directory contacts
   */
  static @NonNull Set<Locale> getLocalesForMessageRule(NwContext nwCtx, MessageRule messageRule,
      MessagePayload messagePayload) {
    // Rule formats other than Directory and UserGroup give no locales instead of failing.
    switch (messageRule.getFormat()) {
      case Directory -> {
        final DirectoryContact directoryContact = MessageUtils.getDirectoryContactFromMsgPayload(nwCtx,
            messagePayload, messageRule);

        // A contact with no locale adds nothing, so the result can be empty even when a contact is
        // found.
        if (directoryContact != null) {
          final Locale locale = directoryContact.getLocale();
          if (locale != null) {
            return Set.of(locale);
          }
        }
        return Collections.emptySet();
      }
      case UserGroup -> {
        // Each member is fetched separately, one query per member, and any missing member contact
        // throws and aborts the whole lookup.
        final List<DirectoryContact> directoryContacts
            = fetchDirectoryNwIdsForGroup(nwCtx, messageRule.getGroupName()).stream()
                .map(directoryNwId -> fetchDirectoryContactByNwId(nwCtx, directoryNwId))
                .collect(Collectors.toList());
        // A HashSet drops locales shared by several members; its iteration order is not defined.
        Set<Locale> locales = new HashSet<>();
        for (DirectoryContact contact : directoryContacts) {
          final Locale contactLocale = contact.getLocale();
          if (contactLocale != null) {
            locales.add(contactLocale);
          }
        }
        return locales;
      }
      default -> {
        return Collections.emptySet();
      }
    }
  }

}
