package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that calls an external endpoint with the record of its source doc source: each
 * answer, a record of its table, is held under its doc source name while its true actions run.
 */
@NwDataEnabled
public class CallExternalEndpoint extends LBActionContractBase {

    /** The EndpointConfig record called. */
    @NwDataField(key = "endpointName")
    private String endpointName;

    /** The doc source whose record is sent. */
    @NwDataField(key = "sourceDocSourceName")
    private String sourceDocSourceName;

    /**
     * Names the EndpointConfig record called; null when the definition omits it.
     */
    public @Nullable String getEndpointName() {
        return endpointName;
    }

    /**
     * The doc source whose record is sent. This differs from the doc source name under which each
     * answer is held.
     */
    public @Nullable String getSourceDocSourceName() {
        return sourceDocSourceName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
