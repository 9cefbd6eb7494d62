/*
 * Describes a named message template whose content is a subtable of MessageTemplateContent
 * entries, plus two required grouping values stored under literal keys. The two getters are marked
 * @NonNull, matching the required flag on the fields they return.
 */
package net.sysaza.messaging.models;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class MessageTemplate {

    public static final String MSG_TMP_NAME_KEY = "MessageTemplateName";
    public static final String MSG_TMP_CONTENT_KEY = "MessageTemplateContent";

    @NwDataField(key = MSG_TMP_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
    private String messageTemplateName;
    /**
     * A SUBTABLE field: each row of the subtable becomes one MessageTemplateContent in the list.
     */
    @NwDataField(key = MSG_TMP_CONTENT_KEY, type = NwDataFieldType.SUBTABLE, required = true)
    private List<MessageTemplateContent> messageTemplateContent;
    /**
     * Keys here are written as literals rather than as constants like the two above.
     */
    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT, required = true)
    private String family;
    @NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT, required = true)
    private String module;

    public @NonNull String getMessageTemplateName() {
        return messageTemplateName;
    }

    public @NonNull List<MessageTemplateContent> getMessageTemplateContentList() {
        return messageTemplateContent;
    }
}
