package net.sysaza.businessevents;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An occurrence of a business event: the name of its BusinessEventDefinition and the payload, whose
 * entries (records) are keyed by the payload entry names of the definition. Events that share a
 * sequential execution key are to be handled in the order they were raised.
 */
@NwDataEnabled
public class BusinessEvent {

    @NwDataField(key = "BusinessEventName", type = NwDataFieldType.TEXT, required = true)
    private String name;

    @NwDataField(key = "BusinessEventPayload", type = NwDataFieldType.OBJECT)
    private Document payload;

    @NwDataField(key = "SequentialExecutionKey", type = NwDataFieldType.TEXT)
    private String sequentialExecutionKey;

    /**
     * When NwDataUtils builds an event from a record that has no payload, the payload stays null
     * until getPayload is called.
     */
    private BusinessEvent() {
        // for NwDataUtils
    }

    public BusinessEvent(@NonNull String name, @Nullable Document payload) {
        this(name, payload, null);
    }

    public BusinessEvent(@NonNull String name, @Nullable Document payload, @Nullable String sequentialExecutionKey) {
        this.name = name;
        // A null payload becomes an empty Document, so getPayload never returns null.
        this.payload = payload == null ? new Document() : payload;
        this.sequentialExecutionKey = sequentialExecutionKey;
    }

    public @NonNull String getName() {
        return name;
    }

    public @NonNull Document getPayload() {
        if (payload == null) {
            // The empty Document is kept in the field, so changes made to the returned payload
            // persist.
            payload = new Document();
        }
        return payload;
    }
}
