/*
 * Holds one message audit as a data record whose annotated fields map to storage keys, with To, CC
 * and BCC recipient subtables, content audit rows, status, error and locale details. A builder
 * assembles a new record from recipient lists, content and source references, while nwId, emailId
 * and the error stay null until set afterwards. Before serialization a hook flattens the To, From,
 * CC and BCC lists into pipe-separated text fields, so those text fields are derived and
 * overwritten each time. reset rewinds a stored record so it can be submitted again as a new
 * message.
 */
package net.sysaza.messaging.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Each annotated field maps to the storage key named in its NwDataField. The public constants let
 * other code refer to the same keys, while MessageDefName, nwId, SystemGroup and ProductModule
 * appear only as literals.
 */
@NwDataEnabled
public final class MessageRecord {

  /* -----------------------------------------------------------------
    Data key constants
  ----------------------------------------------------------------- */
  public static final String MSG_REC_TO_LIST_KEY = "MessageAuditToList";
  public static final String MSG_REC_TO_TEXT_KEY = "MessageAuditToText";
  public static final String MSG_REC_FROM_TEXT_KEY = "MessageAuditFromText";
  public static final String MSG_REC_CONTENT_KEY = "MessageContent";
  public static final String MSG_REC_ID_KEY = "MessageId";
  public static final String MSG_REC_SRC_TABLE_KEY = "MessageSourceTable";
  public static final String MSG_REC_SRC_RECORD_ID_KEY = "MessageSourceRecordId";
  public static final String MSG_REC_CC_LIST_KEY = "MessageAuditCC";
  public static final String MSG_REC_CC_TEXT_KEY = "MessageAuditCCText";
  public static final String MSG_REC_BCC_LIST_KEY = "MessageAuditBCC";
  public static final String MSG_REC_BCC_TEXT_KEY = "MessageAuditBCCText";
  public static final String MSG_REC_REPLY_TO_KEY = "MessageAuditReplyTo";
  public static final String MSG_REC_STATUS_KEY = "MessageAuditStatus";
  public static final String MSG_REC_ERROR_KEY = "MessageError";
  public static final String MSG_REC_ORG_FIELD_KEY = "MessageOrgField";
  public static final String MSG_REC_LOCALE_KEY = "MessageLocale";
  public static final String MESSAGE_EMAIL_ID_KEY = "MessageEmailId";

  /**
   * List fields are SUBTABLE rows. The To list has no nullable flag while CC and BCC do, yet the
   * getters below treat all three recipient lists as possibly null.
   */
  @NwDataField(key = MSG_REC_TO_LIST_KEY, type = NwDataFieldType.SUBTABLE)
  private List<MessageAuditToObject> messageAuditToList;
  @NwDataField(key = MSG_REC_TO_TEXT_KEY, nullable = true, type = NwDataFieldType.TEXT)
  private String messageAuditToText;
  @NwDataField(key = MSG_REC_FROM_TEXT_KEY, nullable = true, type = NwDataFieldType.TEXT)
  private String messageAuditFromText;
  @NwDataField(key = "MessageDefName", type = NwDataFieldType.TEXT)
  private String messageDefName;
  @NwDataField(key = MSG_REC_CONTENT_KEY, type = NwDataFieldType.SUBTABLE)
  private List<MessageContentAudit> messageContent;
  @NwDataField(key = MSG_REC_ID_KEY, nullable = true, type = NwDataFieldType.TEXT)
  private String messageId;
  @NwDataField(key = MSG_REC_SRC_TABLE_KEY, nullable = true, type = NwDataFieldType.TEXT)
  private String messageSourceTable;
  @NwDataField(key = MSG_REC_SRC_RECORD_ID_KEY, nullable = true, type = NwDataFieldType.TEXT)
  private String messageSourceRecordId;
  @NwDataField(key = MSG_REC_CC_LIST_KEY, nullable = true, type = NwDataFieldType.SUBTABLE)
  private List<MessageAuditEmailObject> messageAuditCC;
  @NwDataField(key = MSG_REC_CC_TEXT_KEY, nullable = true, type = NwDataFieldType.TEXT)
  private String messageAuditCCText;
  @NwDataField(key = MSG_REC_BCC_LIST_KEY, nullable = true, type = NwDataFieldType.SUBTABLE)
  private List<MessageAuditEmailObject> messageAuditBCC;
  @NwDataField(key = MSG_REC_BCC_TEXT_KEY, nullable = true, type = NwDataFieldType.TEXT)
  private String messageAuditBCCText;
  @NwDataField(key = MSG_REC_REPLY_TO_KEY, nullable = true, type = NwDataFieldType.TEXT)
  private String messageAuditReplyTo;
  @NwDataField(key = "nwId", type = NwDataFieldType.ID)
  private String nwId;
  /**
   * Declared with TEXT type although the field is an enum; equals compares it by identity, which
   * holds for enum constants.
   */
  @NwDataField(key = MSG_REC_STATUS_KEY, type = NwDataFieldType.TEXT)
  private MessageAuditStatus messageAuditStatus;
  @NwDataField(key = MSG_REC_ERROR_KEY, type = NwDataFieldType.TEXTAREA)
  private String messageError;
  @NwDataField(key = MSG_REC_LOCALE_KEY, type = NwDataFieldType.TEXT)
  private String languageTag;
  /**
   * family and module are stored under the SystemGroup and ProductModule keys and can only be
   * filled through the builder, as there are no setters for them.
   */
  @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
  private String family;
  @NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
  private String module;
  /**
   * Not set by the builder; reset clears it back to null.
   */
  @NwDataField(key = MESSAGE_EMAIL_ID_KEY, type = NwDataFieldType.TEXT)
  private String emailId;

  /* -----------------------------------------------------------------
    Pre-serialization method
  ----------------------------------------------------------------- */
  @NwDataPreSerialization
  private void buildOutMessageAuditTextFields() {
    // Recomputes all four text fields from the lists on every serialization, so any value placed
    // in them directly is replaced. The From text comes from the content rows, not from a
    // recipient list, and an empty or null list gives an empty string rather than null.
    this.messageAuditToText = convertMessageContentToFieldToText(messageAuditToList);
    this.messageAuditFromText = convertMessageContentFromFieldToText(messageContent);
    this.messageAuditCCText = convertMessageAuditObjectToText(messageAuditCC);
    this.messageAuditBCCText = convertMessageAuditObjectToText(messageAuditBCC);
  }

  /**
   * Generates a text version of the Message Content to Field list.
   *
   * @param messageAuditToList passes the List of MessageAuditToObject rows to convert.
   * @return a pipe separated list of To addresses.
   */
  private static String convertMessageContentToFieldToText(List<MessageAuditToObject> messageAuditToList) {
    // Null and empty lists both yield an empty string, so the To text is never null once the hook
    // has run.
    if (CollectionUtils.isEmpty(messageAuditToList)) return "";
    StringBuilder textValue = new StringBuilder();
    for (MessageAuditToObject messageAuditToObject : messageAuditToList) {
      // Each address is followed by " | ": for addresses a and b the builder holds "a | b | " and
      // removeTrailingPipe cuts it to "a | b". A null address is appended as the text null by
      // StringBuilder.
      textValue.append(messageAuditToObject.getAddress()).append(" | ");
    }
    return removeTrailingPipe(textValue);
  }

  /**
   * Returns a text representation of the From addresses of the message content audit records.
   *
   * @param messageContent passes the List of MessageContentAudit audit records
   * @return a pipe separated list of From addresses.
   */
  private static String convertMessageContentFromFieldToText(List<MessageContentAudit> messageContent) {
    if (CollectionUtils.isEmpty(messageContent)) return "";
    StringBuilder textValue = new StringBuilder();
    for (MessageContentAudit messageContentRecord : messageContent) {
      // One From value per content row in list order, so a sender shared by several rows appears
      // once per row.
      textValue.append(messageContentRecord.getMessageAuditFrom()).append(" | ");
    }
    return removeTrailingPipe(textValue);
  }

  /**
   * Generates a text version of the Message Audit email subtable list.
   *
   * @param messageAuditSubtable is the list of email subtable records.
   * @return a pipe separated list of email addresses.
   */
  private static String convertMessageAuditObjectToText(List<MessageAuditEmailObject> messageAuditSubtable) {
    if (CollectionUtils.isEmpty(messageAuditSubtable)) return "";
    // Build out list
    StringBuilder textValue = new StringBuilder();
    // Same layout as the To text, and used for both the CC and the BCC lists.
    for (MessageAuditEmailObject to : messageAuditSubtable)
      textValue.append(to.getAddress()).append(" | ");

    return removeTrailingPipe(textValue);
  }

  /**
   * Removes the trailing pipe and space from the generated text value.
   *
   * @param textValue is the StringBuilder instance with the list of email addresses
   * @return the email address list with the trailing pipe removed.
   */
  private static String removeTrailingPipe(StringBuilder textValue) {
    // Deletes the last three characters, exactly the length of the " | " separator each caller
    // appends after every entry. For example "x | " has length 4, so characters 1 to 4 go and "x"
    // remains. The length check only covers an empty builder, which callers avoid by returning
    // early on empty lists.
    if (textValue.length() > 0) textValue.delete(textValue.length() - 3, textValue.length());
    return textValue.toString();
  }

  /**
   * Returns a list of recipient addresses for a specified transport type.
   */
  public List<String> getMessageRecipientsforTransportType(MessageContentTransportType transportType) {
    // A null or empty To list returns the immutable empty list, while otherwise a new ArrayList
    // comes back even when nothing matches. Callers therefore cannot count on being able to modify
    // the result.
    if (CollectionUtils.isEmpty(messageAuditToList)) return Collections.emptyList();
    List<String> recipients = new ArrayList<>();
    messageAuditToList.forEach(to -> {
      // Calls equals on the row's transport with the argument, keeping list order and any
      // duplicate addresses; CC and BCC rows are never included.
      if (to.getMessageTransport().equals(transportType))
        recipients.add(to.getAddress());
    });
    return recipients;
  }

  /**
   * Prepares the message to be sent again: clears the ids, assigns a new message id, sets the
   * status to {@link MessageAuditStatus#SUBMITTED}, clears the content statuses and resets the
   * statuses of the To, CC and BCC records.
   */
  public void reset() {
    // Clearing nwId drops the stored record's ID, and a fresh random UUID string gives the resent
    // message its own message id.
    setNwId(null);
    setMessageId(UUID.randomUUID().toString());
    setEmailId(null);
    setMessageAuditStatus(MessageAuditStatus.SUBMITTED);
    // Unlike the recipient getters, getMessageContentList returns the field unchanged, so reset
    // needs a non-null content list. The three recipient lists may be null because their getters
    // substitute an empty list.
    getMessageContentList().forEach(mc -> mc.setMessageAuditStatus(null));
    // resetStatus is declared on MessageAuditBaseObject, so the method reference applies to the To
    // rows and to the CC and BCC email rows alike.
    getMessageAuditToList().forEach(MessageAuditBaseObject::resetStatus);
    getMessageAuditCCList().forEach(MessageAuditBaseObject::resetStatus);
    getMessageAuditBCCList().forEach(MessageAuditBaseObject::resetStatus);
  }

  /* -----------------------------------------------------------------
    Builder for MessageRecord
  ----------------------------------------------------------------- */
  public static class MessageRecordBuilder {
    /**
     * Mirrors the builder-settable subset of the record fields; each setter stores the argument as
     * given and returns this for chaining.
     */
    private List<MessageAuditToObject> messageAuditToList;
    private String messageDefName;
    private List<MessageContentAudit> messageContent;
    private String messageId;
    private String messageSourceTable;
    private String messageSourceRecordId;
    private List<MessageAuditEmailObject> messageAuditCC;
    private List<MessageAuditEmailObject> messageAuditBCC;
    private String messageAuditReplyTo;
    private MessageAuditStatus messageAuditStatus;
    private String languageTag;
    private String family;
    private String module;

    public MessageRecordBuilder setMessageAuditToList(List<MessageAuditToObject> messageAuditToList) {
      this.messageAuditToList = messageAuditToList;
      return this;
    }

    public MessageRecordBuilder setMessageDefName(String messageDefName) {
      this.messageDefName = messageDefName;
      return this;
    }

    public MessageRecordBuilder setMessageContent(List<MessageContentAudit> messageContent) {
      this.messageContent = messageContent;
      return this;
    }

    /**
     * When left unset, messageId stays null in the built record, matching the nullable MessageId
     * key.
     */
    public MessageRecordBuilder setMessageId(String messageId) {
      this.messageId = messageId;
      return this;
    }

    public MessageRecordBuilder setMessageSourceTable(String messageSourceTable) {
      this.messageSourceTable = messageSourceTable;
      return this;
    }

    public MessageRecordBuilder setMessageSourceRecordId(String messageSourceRecordId) {
      this.messageSourceRecordId = messageSourceRecordId;
      return this;
    }

    public MessageRecordBuilder setMessageAuditCC(List<MessageAuditEmailObject> messageAuditCC) {
      this.messageAuditCC = messageAuditCC;
      return this;
    }

    public MessageRecordBuilder setMessageAuditBCC(List<MessageAuditEmailObject> messageAuditBCC) {
      this.messageAuditBCC = messageAuditBCC;
      return this;
    }

    public MessageRecordBuilder setMessageAuditReplyTo(String messageAuditReplyTo) {
      this.messageAuditReplyTo = messageAuditReplyTo;
      return this;
    }

    public MessageRecordBuilder setMessageAuditStatus(MessageAuditStatus messageAuditStatus) {
      this.messageAuditStatus = messageAuditStatus;
      return this;
    }

    public MessageRecordBuilder setLanguageTag(String languageTag) {
      this.languageTag = languageTag;
      return this;
    }

    public MessageRecordBuilder setFamily(String family) {
      this.family = family;
      return this;
    }

    public MessageRecordBuilder setModule(String module) {
      this.module = module;
      return this;
    }

    /**
     * Copies references, not list contents, so the record and any caller holding those lists share
     * them. nwId, emailId, messageError and the derived text fields are left null.
     */
    public MessageRecord build() {
      MessageRecord o = new MessageRecord();
      o.messageAuditBCC = this.messageAuditBCC;
      o.messageAuditCC = this.messageAuditCC;
      o.messageAuditReplyTo = this.messageAuditReplyTo;
      o.messageAuditToList = this.messageAuditToList;
      o.messageContent = this.messageContent;
      o.messageDefName = this.messageDefName;
      o.messageId = this.messageId;
      o.messageSourceTable = this.messageSourceTable;
      o.messageSourceRecordId = this.messageSourceRecordId;
      o.messageAuditStatus = this.messageAuditStatus;
      o.languageTag = this.languageTag;
      o.family = this.family;
      o.module = this.module;
      return o;
    }
  }

  /* -----------------------------------------------------------------
    Getters and setters
  ----------------------------------------------------------------- */
  public @NonNull List<MessageAuditToObject> getMessageAuditToList() {
    // Substitutes an unmodifiable empty list for null without storing it. A non-null result is the
    // live field, so changes to it change the record.
    return Objects.requireNonNullElse(messageAuditToList, List.of());
  }

  public void setMessageAuditToList(List<MessageAuditToObject> messageAuditToList) {
    this.messageAuditToList = messageAuditToList;
  }

  public String getMessageDefName() {
    return messageDefName;
  }

  public void setMessageDefName(String messageDefName) {
    this.messageDefName = messageDefName;
  }

  /**
   * Returns the field as is, possibly null, unlike the recipient list getters.
   */
  public List<MessageContentAudit> getMessageContentList() {
    return messageContent;
  }

  public void setMessageContent(List<MessageContentAudit> messageContent) {
    this.messageContent = messageContent;
  }

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  /**
   * The source table and record id have setters but no getters in this class.
   */
  public void setMessageSourceTable(String messageSourceTable) {
    this.messageSourceTable = messageSourceTable;
  }

  public void setMessageSourceRecordId(String messageSourceRecordId) {
    this.messageSourceRecordId = messageSourceRecordId;
  }

  public @NonNull List<MessageAuditEmailObject> getMessageAuditCCList() {
    return Objects.requireNonNullElse(messageAuditCC, List.of());
  }

  public void setMessageAuditCC(List<MessageAuditEmailObject> messageAuditCC) {
    this.messageAuditCC = messageAuditCC;
  }

  public @NonNull List<MessageAuditEmailObject> getMessageAuditBCCList() {
    return Objects.requireNonNullElse(messageAuditBCC, List.of());
  }

  public void setMessageAuditBCC(List<MessageAuditEmailObject> messageAuditBCC) {
    this.messageAuditBCC = messageAuditBCC;
  }

  public String getMessageAuditReplyTo() {
    return messageAuditReplyTo;
  }

  public void setMessageAuditReplyTo(String messageAuditReplyTo) {
    this.messageAuditReplyTo = messageAuditReplyTo;
  }

  public String getNwId() {
    return nwId;
  }

  public void setNwId(String nwId) {
    this.nwId = nwId;
  }

  public MessageAuditStatus getMessageAuditStatus() {
    return messageAuditStatus;
  }

  public void setMessageAuditStatus(MessageAuditStatus messageAuditStatus) {
    this.messageAuditStatus = messageAuditStatus;
  }

  public String getMessageError() {
    return messageError;
  }

  public void setMessageError(String messageError) {
    this.messageError = messageError;
  }

  public String getLanguageTag() {
    return languageTag;
  }

  public void setLanguageTag(String languageTag) {
    this.languageTag = languageTag;
  }

  public String getFamily() {
    return family;
  }

  public String getModule() {
    return module;
  }

  public String getEmailId() {
    return emailId;
  }

  public void setEmailId(String emailId) {
    this.emailId = emailId;
  }

  /* -----------------------------------------------------------------
    Equals and Hashcode
  ----------------------------------------------------------------- */
  @Override
  public boolean equals(Object o) {
    // Compares every stored field except languageTag and emailId, including the derived text
    // fields. Two records with equal lists can therefore differ until both have been through the
    // pre-serialization hook.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MessageRecord that = (MessageRecord) o;
    return Objects.equals(messageAuditToList, that.messageAuditToList)
        && Objects.equals(messageAuditToText, that.messageAuditToText)
        && Objects.equals(messageAuditFromText, that.messageAuditFromText)
        && Objects.equals(messageDefName, that.messageDefName)
        && Objects.equals(messageContent, that.messageContent)
        && Objects.equals(messageId, that.messageId)
        && Objects.equals(messageSourceTable, that.messageSourceTable)
        && Objects.equals(messageSourceRecordId, that.messageSourceRecordId)
        && Objects.equals(messageAuditCC, that.messageAuditCC)
        && Objects.equals(messageAuditCCText, that.messageAuditCCText)
        && Objects.equals(messageAuditBCC, that.messageAuditBCC)
        && Objects.equals(messageAuditBCCText, that.messageAuditBCCText)
        && Objects.equals(messageAuditReplyTo, that.messageAuditReplyTo)
        && Objects.equals(nwId, that.nwId)
        && messageAuditStatus == that.messageAuditStatus
        && Objects.equals(messageError, that.messageError)
        && Objects.equals(family, that.family)
        && Objects.equals(module, that.module);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, keeping the two consistent. Lists are hashed by
    // content, so changing a list after using the record as a hash key changes its hash.
    return Objects.hash(messageAuditToList, messageAuditToText, messageAuditFromText, messageDefName, messageContent, messageId,
        messageSourceTable, messageSourceRecordId, messageAuditCC, messageAuditCCText, messageAuditBCC, messageAuditBCCText,
        messageAuditReplyTo, nwId, messageAuditStatus, messageError, family, module);
  }
}
