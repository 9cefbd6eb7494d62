/*
 * Wraps one optional line of text that is stored in a cube event's insight-message subtable;
 * CubeEvent.build adds one when event processing is switched off.
 */
package net.sysaza.cubes.model;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class CubeEventInsightMessage implements Serializable {
    @NwDataField(key="CubeEventInsightMessage", type=NwDataFieldType.TEXT)
    private String message;

    public CubeEventInsightMessage() {} // Needed for deserialization.

    public CubeEventInsightMessage(@Nullable final String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}
