/*
 * Pairs a trigger type with a logic block name, where only the string form of the type and the
 * name are serialized fields. The post-deserialization hook rebuilds the enum from the stored
 * string, and the pre-serialization hook writes the enum back as a string, so the two stay in step
 * only across those hooks.
 */
package net.sysaza.calendaring.model;

import java.util.Objects;

import net.sysaza.calendaring.utilities.CalendaringDataUtilities;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A trigger on calendars defined on Zone level.
 */
@NwDataEnabled
public class CalendarTrigger {

    public static enum Type {
        POST_EVENT_CREATE, POST_EVENT_UPDATE, POST_EVENT_DELETE;
    }

    @NwDataField(key = "CalendarDefinitionTriggersSTType", required = true)
    private String rawType;

    @NwDataField(key = "CalendarDefinitionTriggersSTLB", required = true)
    private String logicBlockName;

    private Type type;

    /*
     * Required by deserialization.
     */
    public CalendarTrigger() {
    }

    public CalendarTrigger(@NonNull Type type, @NonNull String logicBlockName) {
        Objects.requireNonNull(type);
        CalendaringDataUtilities.requireNonNullAndNonEmpty(logicBlockName);

        this.type = type;
        this.logicBlockName = logicBlockName;
    }

    @NwDataPostDeserialization
    private void postDeserialization() {
        // valueOf needs an exact constant name such as POST_EVENT_CREATE and throws on any other
        // string.
        type = Type.valueOf(rawType);
    }

    @NwDataPreSerialization
    private void preSerialization() {
        // An enum without a toString override returns its constant name, so this value round-trips
        // through valueOf above.
        rawType = type.toString();
    }

    public Type getType() {
        return type;
    }

    public String getLogicBlockName() {
        return logicBlockName;
    }
}
