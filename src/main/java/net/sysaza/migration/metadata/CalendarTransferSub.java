package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "CalendarTransfer")
public class CalendarTransferSub {

    public static final String PERSISTED_TABLE_NAME = "CalendarTransfer";
    public static final String CALENDAR_DEFINITION_NAME = "CalendarDefinitionName";
    public static final String INCLUDE_EVENTS = "IncludeEvents";
    public static final String INCLUDE_SUBSCRIPTIONS = "IncludeSubscriptions";
    /**
     * The same string as ApplicationTransferSub.INCLUDE_LOGIC_BLOCKS, so both records use the key
     * IncludeLogicBlocks.
     */
    public static final String INCLUDE_LOGIC_BLOCKS = "IncludeLogicBlocks";

    @NwDataField(key = CALENDAR_DEFINITION_NAME, type = NwDataFieldType.TEXT)
    private String calendarDefinitionName;
    public String getCalendarDefinitionName() {
        return this.calendarDefinitionName;
    }
    public CalendarTransferSub setCalendarDefinitionName(String value) {
        this.calendarDefinitionName = value;
        return this;
    }

    /**
     * Defaults to true, so a new instance reports true unless set otherwise. Being boxed, it can
     * also be set to null, and unboxing that null throws.
     */
    @NwDataField(key = INCLUDE_EVENTS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeEvents = true;
    public Boolean getIncludeEvents() {
        return this.includeEvents;
    }
    public CalendarTransferSub setIncludeEvents(Boolean value) {
        this.includeEvents = value;
        return this;
    }

    /**
     * Also defaults to true, like includeEvents.
     */
    @NwDataField(key = INCLUDE_SUBSCRIPTIONS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeSubscriptions = true;
    public Boolean getIncludeSubscriptions() {
        return this.includeSubscriptions;
    }
    public CalendarTransferSub setIncludeSubscriptions(Boolean value) {
        this.includeSubscriptions = value;
        return this;
    }

    /**
     * Unlike the two flags above, this one defaults to false.
     */
    @NwDataField(key = INCLUDE_LOGIC_BLOCKS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeLogicBlocks = false;
    public Boolean getIncludeLogicBlocks() {
        return this.includeLogicBlocks;
    }
    public CalendarTransferSub setIncludeLogicBlocks(Boolean value) {
        this.includeLogicBlocks = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static CalendarTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(CalendarTransferSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(CalendarTransferSub.class);
    }
}
