/*
 * Holds one recipient rule of a message definition and checks that its fields fit together. The
 * annotated fields are bound to the key constants below, and validate() is the only entry point
 * for checks: it rejects a missing priority or format, then dispatches on format to one private
 * check per format. Each check demands the fields its format needs and forbids the fields of the
 * other formats, throwing MessageRuntimeException at the first problem. Every error after the
 * priority check carries priority.toString(), so the failing rule can be identified by its
 * priority.
 */
package net.sysaza.messaging.models;

import net.sysaza.directory.DirectoryAddressSource;
import net.sysaza.messaging.enums.MessageParticipantFormat;
import net.sysaza.messaging.enums.MessageRuleNextAction;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;

@NwDataEnabled
public class MessageRule {

    public static final String MSG_RULE_PRIORITY_KEY = "MessageRulePriority";
    public static final String MSG_RULE_FORMAT_KEY = "MessageParticipantFormat";
    public static final String MSG_RULE_EMAIL_KEY = "MessageParticipantEmail";
    public static final String MSG_RULE_GROUP_KEY = "MessageParticipantGroup";
    public static final String MSG_RULE_LOGICBLOCK_KEY = "MessageParticipantLogicBlock";
    public static final String MSG_RULE_SMS_KEY = "MessageParticipantSMS";
    public static final String MSG_RULE_FILTER_PAYLOAD_NAME_KEY = "MessageFilterSourcePayloadName";
    public static final String MSG_RULE_FILTER_SOURCE_FIELD_KEY = "MessageFilterSourceField";
    public static final String MSG_RULE_DIRECTORY_ADDRESS_SOURCE_KEY = "MessageDirectoryContactSource";
    public static final String MSG_RULE_EMAIL_TYPE_KEY = "EmailType";
    public static final String MSG_RULE_NEXT_ACTION_KEY = "MessageRuleNextAction";

    /**
     * Priority is the only field marked required, and the only one with a mismatch mode that
     * attempts conversion of a non-number value.
     */
    @NwDataField(key = MSG_RULE_PRIORITY_KEY, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION, required = true)
    private Integer priority;
    @NwDataField(key = MSG_RULE_FORMAT_KEY, type = NwDataFieldType.TEXT, nullable = true)
    private MessageParticipantFormat format;
    @NwDataField(key = MSG_RULE_EMAIL_KEY, type = NwDataFieldType.EMAIL, nullable = true)
    private String email;
    @NwDataField(key = MSG_RULE_GROUP_KEY, type = NwDataFieldType.TEXT, nullable = true)
    private String group;
    @NwDataField(key = MSG_RULE_LOGICBLOCK_KEY, type = NwDataFieldType.TEXT, nullable = true)
    private String logicBlock;
    @NwDataField(key = MSG_RULE_SMS_KEY, type = NwDataFieldType.PHONE, nullable = true)
    private String sms;
    @NwDataField(key = MSG_RULE_FILTER_PAYLOAD_NAME_KEY, type = NwDataFieldType.TEXT, nullable = true)
    private String filterSourcePayloadName;
    @NwDataField(key = MSG_RULE_FILTER_SOURCE_FIELD_KEY, type = NwDataFieldType.TEXT, nullable = true)
    private String filterSourceField;
    @NwDataField(key = MSG_RULE_DIRECTORY_ADDRESS_SOURCE_KEY, type = NwDataFieldType.TEXT, nullable = true)
    private DirectoryAddressSource directoryAddressSource;
    @NwDataField(key = MSG_RULE_EMAIL_TYPE_KEY, type = NwDataFieldType.TEXT)
    private String emailType;

    /**
     * Carries no data annotation, so it is not bound to any key; it is the only field with a
     * setter and is filled in by callers.
     */
    private String rawMessageAddress;

    @NwDataField(key = MSG_RULE_NEXT_ACTION_KEY, type = NwDataFieldType.TEXT)
    private MessageRuleNextAction nextAction;

    public String getRawMessageAddress() {
        return rawMessageAddress;
    }

    public void setRawMessageAddress(String rawMessageAddress) {
        this.rawMessageAddress = rawMessageAddress;
    }

    public MessageParticipantFormat getFormat() {
        return format;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the group field; the getter name differs from the field name.
     */
    public String getGroupName() {
        return group;
    }

    public String getLogicBlock() {
        return logicBlock;
    }

    public String getSms() {
        return sms;
    }

    public String getFilterSourcePayloadName() {
        return filterSourcePayloadName;
    }

    public String getFilterSourceField() {
        return filterSourceField;
    }

    public DirectoryAddressSource getDirectoryAddressSource() {
        return directoryAddressSource;
    }

    public String getEmailType() {
        return emailType;
    }

    public MessageRuleNextAction getNextAction() {
        return nextAction;
    }

    public void validate() {

        // Priority must be checked before anything else because every later error message calls
        // priority.toString(), which would throw NullPointerException on null.
        if (priority == null) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_PRIORITY_NULL);
        }

        // Switching on an enum reference throws NullPointerException when format is null, so a
        // rule with no format is rejected here with the same error as the default branch.
        if (format == null) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_RECIPIENT_FORMAT_INVALID, priority.toString());
        }

        switch (format) {

            case Directory:
                this.validateDirectoryFormat();
                break;

            case Email:
                this.validateEmailFormat();
                break;

            case UserGroup:
                this.validateUserGroupFormat();
                break;

            case LogicBlock:
                this.validateLogicBlockFormat();
                break;

            // Reached for any format constant other than the four cases above, with the same error
            // code as a null format.
            default:
                throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_RECIPIENT_FORMAT_INVALID, priority.toString());
        }
    }

    private void validateDirectoryFormat() {

        // Checked before the general empty-field check so that a rule with a payload name but no
        // field gets the more specific error; for example payload name "Order" with field "" fails
        // here, while null for both fails on the next check.
        if (StringUtils.isNotEmpty(filterSourcePayloadName) && StringUtils.isEmpty(filterSourceField)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_PAYLOAD_ENTRY_DEFINED_BUT_FIELD_MISSING, priority.toString());
        }

        // A Directory rule always needs a filter source field, whether or not a payload name is
        // set.
        if (StringUtils.isEmpty(filterSourceField)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_FILTER_SRC_FIELD_EMPTY, priority.toString());
        }

        // Emails needs an email type and PrimaryEmail forbids one; any other address source, or
        // none, skips both checks.
        if (directoryAddressSource != null) {

            if (directoryAddressSource == DirectoryAddressSource.Emails && StringUtils.isEmpty(emailType)) {

                throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_EMAIL_TYPE_EMPTY, priority.toString());
            }

            if (directoryAddressSource == DirectoryAddressSource.PrimaryEmail && StringUtils.isNotEmpty(emailType)) {

                throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_EMAIL_TYPE_FILLED_IN, priority.toString());
            }
        }

        // The remaining checks forbid the recipient fields of the Email, UserGroup and LogicBlock
        // formats; each is tested in turn, so only the first filled-in field is reported.
        if (StringUtils.isNotEmpty(email)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_EMAIL_FILLED_IN, priority.toString());
        }

        if (StringUtils.isNotEmpty(group)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_USER_GROUP_FILLED_IN, priority.toString());
        }

        if (StringUtils.isNotEmpty(logicBlock)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_LOGIC_BLOCK_FILLED_IN, priority.toString());
        }
    }

    private void validateEmailFormat() {

        if (StringUtils.isNotEmpty(filterSourcePayloadName) && StringUtils.isEmpty(filterSourceField)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_PAYLOAD_ENTRY_DEFINED_BUT_FIELD_MISSING, priority.toString());
        }

        if (StringUtils.isAllEmpty(email, filterSourceField)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_EMAIL_MISSING_FIELDS, priority.toString());
        }

        if (StringUtils.isNotEmpty(email) && StringUtils.isNotEmpty(filterSourceField)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_EMAIL_BOTH_FIELDS, priority.toString());
        }

        // Every directory-related field must be absent, including the address source, which none
        // of the other checks forbids outright.
        if (StringUtils.isNotEmpty(group) || StringUtils.isNotEmpty(logicBlock) || StringUtils.isNotEmpty(emailType) || directoryAddressSource != null) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_EMAIL_WRONG_FIELDS, priority.toString());
        }
    }

    private void validateUserGroupFormat() {

        if (StringUtils.isEmpty(group)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_USER_GROUP_MISSING, priority.toString());
        }

        // Same address-source rule as the Directory format: Emails requires an email type,
        // PrimaryEmail forbids it.
        if (directoryAddressSource != null) {

            if (directoryAddressSource == DirectoryAddressSource.Emails && StringUtils.isEmpty(emailType)) {

                throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_EMAIL_TYPE_EMPTY, priority.toString());
            }

            if (directoryAddressSource == DirectoryAddressSource.PrimaryEmail && StringUtils.isNotEmpty(emailType)) {

                throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_EMAIL_TYPE_FILLED_IN, priority.toString());
            }
        }

        // isAllEmpty is true only when every argument is null or empty, so a single filled-in
        // value among these four fails the rule.
        if (!StringUtils.isAllEmpty(email, logicBlock, filterSourcePayloadName, filterSourceField)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_USER_GROUP_WRONG_FIELDS, priority.toString());
        }
    }

    private void validateLogicBlockFormat() {

        if (StringUtils.isEmpty(logicBlock)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_LOGIC_BLOCK_MISSING, priority.toString());
        }

        if (directoryAddressSource != null) {

            if (directoryAddressSource == DirectoryAddressSource.Emails && StringUtils.isEmpty(emailType)) {

                throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_EMAIL_TYPE_EMPTY, priority.toString());
            }

            // Same address-source rule as the other formats that resolve addresses through a
            // directory.
            if (directoryAddressSource == DirectoryAddressSource.PrimaryEmail && StringUtils.isNotEmpty(emailType)) {

                throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_DIRECTORY_EMAIL_TYPE_FILLED_IN, priority.toString());
            }
        }

        // The filter payload name is not in this list, so a LogicBlock rule may carry one without
        // error, while the filter source field must stay empty.
        if (!StringUtils.isAllEmpty(email, group, filterSourceField)) {

            throw new MessageRuntimeException(MessageErrorCode.VALIDATE_MSG_DEF_RULES_LOGIC_BLOCK_WRONG_FIELDS, priority.toString());
        }
    }
}
