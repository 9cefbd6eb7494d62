/*
 * Collects the table names, field-type maps, table/storage-kind pairs, placeholder delimiters and
 * default sender address shared by the messaging package. Every value is fixed when the class is
 * initialized, including the record field map derived from MessageRecord. MessageHydrator takes
 * the no-reply address from here when an Email sender is missing.
 */
package net.sysaza.messaging;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

/**
 * Various constants used in the messaging framework.
 *
 */
public final class MessageConstants {
    /**
     * Private constructor, so the class only serves as a holder of static values.
     */
    private MessageConstants() {
    }
    public static final String MESSAGE_DEFINITION_TABLE = "MessageDefinition";
    public static final String MESSAGE_RECORDS_TABLE = "MessageRecords";
    public static final String MESSAGE_DEFINITION_DATA_ITEM = "MessageDefName";
    /**
     * Map.of yields an immutable map and fails at class initialization on duplicate keys or nulls.
     */
    public static final Map<String, NwDataFieldType> MESSAGE_DEFINITION_FIELD_MAP = Map.of(
            "MessageDefName", NwDataFieldType.TEXT,
            "BusinessEventTextTL", NwDataFieldType.TEXT,
            "nwTenantStripe", NwDataFieldType.TEXT
    );
    public static final BdmType MESSAGE_DEFINITION_TABLE_TYPE = BdmType.TENANT;
    /**
     * Pairs the definition table name with its BdmType so callers can pass both as one entry.
     */
    public static final Map.Entry<String, BdmType> MESSAGE_DEFINITION_DB_ENTRY = Map.entry(MESSAGE_DEFINITION_TABLE, MESSAGE_DEFINITION_TABLE_TYPE);
    public static final Map.Entry<String, BdmType> MESSAGE_RECORD_DB_ENTRY = Map.entry(MESSAGE_RECORDS_TABLE, BdmType.TENANT);
    /**
     * Built once from the MessageRecord class at initialization; an exception here surfaces as an
     * ExceptionInInitializerError on first use of any constant.
     */
    public static final Map<String, NwDataFieldType> MESSAGE_RECORD_FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(MessageRecord.class, true);
    public static final Map<String, NwDataFieldType> MESSAGE_TEMPLATES_FIELD_MAP = Map.of(
            "MessageTemplateName", NwDataFieldType.TEXT
    );
    public static final String MESSAGE_TEMPLATES_TABLE_NAME = "MessageTemplates";
    public static final BdmType MESSAGE_TEMPLATES_TABLE_TYPE = BdmType.TENANT;
    public static final Map.Entry<String, BdmType> MESSAGE_TEMPLATES_DB_ENTRY = Map.entry(MESSAGE_TEMPLATES_TABLE_NAME, MESSAGE_TEMPLATES_TABLE_TYPE);
    public static final String DATAITEM_PLACEHOLDER_BEGIN = "{*";
    public static final String DATAITEM_PLACEHOLDER_END = "*}";
    /**
     * Report-link delimiters are package-private, unlike the public data-item ones.
     */
    static final String REPORTLINK_PLACEHOLDER_BEGIN = "{-";
    static final String REPORTLINK_PLACEHOLDER_END = "-}";
    /**
     * Evaluates to "{-ReportLink-}".
     */
    static final String REPORTLINK_PLACEHOLDER = REPORTLINK_PLACEHOLDER_BEGIN + "ReportLink" + REPORTLINK_PLACEHOLDER_END;

    /**
     * Appended by MessageHydrator as the Email from address when the request supplies none.
     */
    static final String DEFAULT_NEXTWORLD_NOREPLY_EMAIL = "no-reply@messaging.example";
}
