/*
 * Models a stored message definition, unique by name. It subscribes to a business event and says
 * how a template is chosen and which rules produce recipients in each address category. The public
 * key constants are reused in the field annotations, so other code can refer to the same stored
 * keys. validate checks the definition against business event definitions fetched through
 * BusinessEventService. getMsgRulesByCategory hands callers the rule list for one category.
 */
package net.sysaza.messaging.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sysaza.businessevents.BusinessEventDefinition;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.businessevents.PayloadEntryDefinition;
import net.sysaza.messaging.enums.MessageRuleAddressCategory;
import net.sysaza.messaging.enums.MessageSendBehavior;
import net.sysaza.messaging.enums.MessageTemplateSelector;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled(table = "MessageDefinition", uniqueKey = "MessageDefName")
public final class MessageDefinition {

    /**
     * Stored key names; each also serves as an annotation key below, so changing one changes the
     * key its field maps to.
     */
    public static final String MSG_DEF_ACTIVE_KEY = "MessageIsActive";
    public static final String MSG_DEF_TYPE_KEY = "MessageDefinitionType";
    public static final String MSG_DEF_SELECTOR_KEY = "MessageTemplateSelector";
    public static final String MSG_DEF_TEMPLATE_REF_KEY = "MessageTemplateRef";
    public static final String MSG_DEF_DECISION_KEY = "MessageTemplateDecision";
    public static final String MSG_DEF_DECISION_PAYLOAD_KEY = "MessageTemplateDecisionPayloadName";
    public static final String MSG_DEF_BOUNCE_EVENT_KEY = "MessageDefBounceBusinessEvent";
    public static final String MSG_DEF_COMPLAINT_EVENT_KEY = "MessageDefComplaintBusinessEvent";
    public static final String MSG_DEF_SEND_TO_KEY = "MessageRulesSendTo";
    public static final String MSG_DEF_NO_RECIPIENTS_TEMPLATE_REF_KEY = "NotifyOnNoRecipientsMessageTemplateRef";
    public static final String MSG_DEF_NO_RECIPIENTS_KEY = "MessageRulesNotifyOnNoRecipients";
    public static final String MSG_DEF_CC_KEY = "MessageRulesEmailCC";
    public static final String MSG_DEF_BCC_KEY = "MessageRulesEmailBCC";
    public static final String MSG_DEF_REPLY_TO_KEY = "MessageRulesEmailReplyTo";
    public static final String MSG_DEF_BUSINESS_EVENT_KEY = "BusinessEventTextTL";
    public static final String MSG_DEF_SEND_BEHAVIOR_KEY = "MessageSendBehavior";
    public static final String MSG_DEF_ACTIONABLE_KEY = "MessageActionable";
    public static final String MSG_DEF_BROADCAST_KEY = "MessageBroadcast";
    public static final String MSG_DEF_NOTIFICATION_CHANNEL_KEY = "MessageNotificationChannel";

    @NwDataField(key = "MessageDefName",
                 type = NwDataFieldType.TEXT,
                 required = true)
    private String messageDefName;

    @NwDataField(key = MSG_DEF_TYPE_KEY,
                 type = NwDataFieldType.TEXT)
    private String messageType;

    @NwDataField(key = MSG_DEF_ACTIVE_KEY,
                 type = NwDataFieldType.TRUEFALSE,
                 required = true)
    private boolean active;

    @NwDataField(key = MSG_DEF_SELECTOR_KEY,
                 type = NwDataFieldType.TEXT,
                 required = true)
    private MessageTemplateSelector templateSelector;

    /**
     * Required by validate only when the selector is TemplateReference.
     */
    @NwDataField(key = MSG_DEF_TEMPLATE_REF_KEY,
                 type = NwDataFieldType.TEXT,
                 nullable = true)
    private String messageTemplateName;

    /**
     * Used only when the selector is DecisionEngine; validate requires it in that case and ignores
     * it otherwise.
     */
    @NwDataField(key = MSG_DEF_DECISION_KEY,
                 type = NwDataFieldType.TEXT,
                 nullable = true)
    private String nameOfDecisionToChooseTemplate;

    @NwDataField(key = MSG_DEF_DECISION_PAYLOAD_KEY,
                 type = NwDataFieldType.TEXT,
                 nullable = true)
    private String decisionPayloadName;

    /**
     * Optional; when set, validate fetches the named event and checks its email notification
     * payload entries against it.
     */
    @NwDataField(key = MSG_DEF_BOUNCE_EVENT_KEY,
                 type = NwDataFieldType.TEXT,
                 nullable = true)
    private String bouncedBusinessEventName;

    @NwDataField(key = MSG_DEF_COMPLAINT_EVENT_KEY,
                 type = NwDataFieldType.TEXT,
                 nullable = true)
    private String complaintReceivedBusinessEventName;

    /**
     * Rule lists start empty rather than null, so validate can concatenate them and
     * getMsgRulesByCategory returns a non-null list unless a field is replaced.
     */
    @NwDataField(key = MSG_DEF_SEND_TO_KEY,
                 type = NwDataFieldType.SUBTABLE,
                 nullable = true)
    private List<MessageRule> msgRulesSendTo = new ArrayList<>();

    @NwDataField(key = MSG_DEF_NO_RECIPIENTS_TEMPLATE_REF_KEY,
                 type = NwDataFieldType.TEXT,
                 nullable = true)
    private String notifyNoRecipientsMessageTemplateName;

    @NwDataField(key = MSG_DEF_NO_RECIPIENTS_KEY,
                 type = NwDataFieldType.SUBTABLE,
                 nullable = true)
    private List<MessageRule> msgRulesNotifyNoRecipients = new ArrayList<>();

    @NwDataField(key = MSG_DEF_CC_KEY,
                 type = NwDataFieldType.SUBTABLE,
                 nullable = true)
    private List<MessageRule> msgRulesEmailCC = new ArrayList<>();

    @NwDataField(key = MSG_DEF_BCC_KEY,
                 type = NwDataFieldType.SUBTABLE,
                 nullable = true)
    private List<MessageRule> msgRulesEmailBCC = new ArrayList<>();

    @NwDataField(key = MSG_DEF_REPLY_TO_KEY,
                 type = NwDataFieldType.SUBTABLE,
                 nullable = true)
    private List<MessageRule> msgRulesReplyTo = new ArrayList<>();

    /**
     * Required; its event's payload entry names bound both the decision payload name and each
     * rule's filter payload name.
     */
    @NwDataField(key = MSG_DEF_BUSINESS_EVENT_KEY,
                 type = NwDataFieldType.TEXT,
                 required = true)
    private String subscribedBusinessEventName;

    @NwDataField(key = "SystemGroup",
                 type = NwDataFieldType.TEXT)
    private String family;

    @NwDataField(key = "ProductModule",
                 type = NwDataFieldType.TEXT)
    private String module;

    @NwDataField(key = MSG_DEF_SEND_BEHAVIOR_KEY,
                 type = NwDataFieldType.TEXT)
    private MessageSendBehavior sendBehavior;

    @NwDataField(key = MSG_DEF_ACTIONABLE_KEY,
                 type = NwDataFieldType.TRUEFALSE)
    private boolean actionable;

    @NwDataField(key = MSG_DEF_BROADCAST_KEY,
                 type = NwDataFieldType.TRUEFALSE)
    private boolean broadcast;

    @NwDataField(key = MSG_DEF_NOTIFICATION_CHANNEL_KEY,
                 type = NwDataFieldType.TEXT)
    private String notificationChannel;

    /**
     * Throws MessageRuntimeException on the first problem and returns normally otherwise. The
     * checks run in a fixed order: subscribed event present, template selection, bounce and
     * complaint events, then every rule. A definition with several problems therefore reports only
     * the earliest.
     */
    public void validate(NwContext nwCtx) {
        // Checked before any fetch, because the subscribed name is needed to look up the valid
        // payload entry names.
        if (StringUtils.isEmpty(this.subscribedBusinessEventName)) {
            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_BUSINESS_EVENT_EMPTY);
        }

        // Fetched once and reused for the decision payload check and for every rule's filter
        // check.
        final Set<String> validPayloadEntryNames = BusinessEventService.getService()
                .fetchBusinessEventDefinition(nwCtx, this.subscribedBusinessEventName)
                .getPayloadEntriesKeyed().keySet();

        // A null selector makes this switch throw NullPointerException rather than a
        // MessageRuntimeException.
        switch (this.templateSelector) {
            case TemplateReference:
                if (StringUtils.isEmpty(this.messageTemplateName)) {
                    throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_TEMPLATE_EMPTY);
                }
                break;
            case DecisionEngine:
                if (StringUtils.isEmpty(this.nameOfDecisionToChooseTemplate)) {
                    throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_TEMPLATE_DECISION_EMPTY);
                }
                // An empty decision payload name is accepted; only a named one must exist. With
                // entries {Order, Customer}, "Customer" passes, "" passes and "Invoice" fails.
                if (StringUtils.isNotEmpty(this.decisionPayloadName) &&
                    !validPayloadEntryNames.contains(this.decisionPayloadName)) {
                    throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_DECISION_PAYLOAD_ENTRY_INVALID,
                                                      this.decisionPayloadName, this.subscribedBusinessEventName);
                }
                break;
            // Any selector other than the two handled above lands here and is reported by name.
            default:
                throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_TEMPLATE_SELECTOR_INVALID,
                                                  this.templateSelector.toString());
        }

        // Bounce and complaint events must carry exactly one email notification payload entry
        // and must differ from the subscribed event.
        List.of(this.getBouncedBusinessEventNameNonNull(), this.getComplaintReceivedBusinessEventNameNonNull())
                .stream()
                .filter(StringUtils::isNotEmpty)
                .forEach(eventName -> {
                    // The names were mapped from null to empty before List.of, which rejects null
                    // elements, and empties were filtered out, so only configured events are
                    // fetched here.
                    final BusinessEventDefinition eventDef = BusinessEventService.getService()
                            .fetchBusinessEventDefinition(nwCtx, eventName);
                    final List<PayloadEntryDefinition> payloadEntries = eventDef
                            .getPayloadEntriesForTable("EmailNotificationPayload");
                    // Zero entries fail, and so do two. This check runs before the sameness check,
                    // so an event equal to the subscribed one but lacking such an entry reports
                    // the payload error.
                    if (payloadEntries.size() != 1) {
                        throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_EVENT_PAYLOAD_ENTRIES_INVALID,
                                                          "EmailNotificationPayload");
                    }

                    // The subscribed name is known to be non-empty by this point.
                    if (StringUtils.equals(eventName, this.subscribedBusinessEventName)) {
                        throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_EVENTS_ARE_THE_SAME);
                    }
                });

        // Concatenated in the order To, no-recipient notification, CC, BCC, Reply-To, which
        // decides which failing rule is reported first.
        final List<MessageRule> allRules = new ArrayList<>();
        allRules.addAll(this.msgRulesSendTo);
        allRules.addAll(this.msgRulesNotifyNoRecipients);
        allRules.addAll(this.msgRulesEmailCC);
        allRules.addAll(this.msgRulesEmailBCC);
        allRules.addAll(this.msgRulesReplyTo);

        for (MessageRule rule : allRules) {
            // Each rule's own checks run before its filter payload name is checked; as with the
            // decision payload, an empty filter name is accepted.
            rule.validate();
            if (StringUtils.isNotEmpty(rule.getFilterSourcePayloadName()) &&
                !validPayloadEntryNames.contains(rule.getFilterSourcePayloadName())) {
                throw new MessageRuntimeException(
                        MessageErrorCode.VALIDATE_MSG_DEF_RULE_FILTER_PAYLOAD_ENTRY_INVALID,
                        rule.getPriority().toString(), rule.getFilterSourcePayloadName(),
                        this.subscribedBusinessEventName);
            }
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public String getMessageDefName() {
        return this.messageDefName;
    }

    public String getMessageType() {
        return this.messageType;
    }

    public MessageTemplateSelector getTemplateSelector() {
        return this.templateSelector;
    }

    public String getMessageTemplateName() {
        return this.messageTemplateName;
    }

    public String getNotifyNoRecipientsMessageTemplateName() {
        return this.notifyNoRecipientsMessageTemplateName;
    }

    public String getNameOfDecisionToChooseTemplate() {
        return this.nameOfDecisionToChooseTemplate;
    }

    public String getDecisionPayloadName() {
        return this.decisionPayloadName;
    }

    public String getBouncedBusinessEventName() {
        return this.bouncedBusinessEventName;
    }

    /**
     * Private null-to-empty variant used by validate, because List.of there would throw on a null
     * element.
     */
    private @NonNull String getBouncedBusinessEventNameNonNull() {
        return this.bouncedBusinessEventName != null ? this.bouncedBusinessEventName : "";
    }

    public String getComplaintReceivedBusinessEventName() {
        return this.complaintReceivedBusinessEventName;
    }

    private @NonNull String getComplaintReceivedBusinessEventNameNonNull() {
        return this.complaintReceivedBusinessEventName != null ? this.complaintReceivedBusinessEventName : "";
    }

    /**
     * Returns the definition's own list, not a copy, so a caller's changes are seen by validate
     * and by later lookups. InternalNotFound maps to the no-recipients rules. Other categories
     * throw IllegalArgumentException, and a null category throws NullPointerException at the
     * switch.
     */
    public @NonNull List<MessageRule> getMsgRulesByCategory(MessageRuleAddressCategory type) {
        switch (type) {
            case To:
                return this.msgRulesSendTo;
            case EmailCC:
                return this.msgRulesEmailCC;
            case EmailBCC:
                return this.msgRulesEmailBCC;
            case EmailReplyTo:
                return this.msgRulesReplyTo;
            case InternalNotFound:
                return this.msgRulesNotifyNoRecipients;
            default:
                throw new IllegalArgumentException("Unsupported MessageParticipantFieldType: " + type.toString());
        }
    }

    /**
     * Marked nullable; validate is what rejects a null or empty value.
     */
    public @Nullable String getSubscribedBusinessEventName() {
        return this.subscribedBusinessEventName;
    }

    public String getFamily() {
        return this.family;
    }

    public String getModule() {
        return this.module;
    }
}
