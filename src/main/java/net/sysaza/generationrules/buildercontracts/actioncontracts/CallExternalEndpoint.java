package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that calls an external endpoint.
 */
@NwDataEnabled
public class CallExternalEndpoint extends LBActionContractBase {

    /** The EndpointConfig record called. */
    @NwDataField(key = "endpointName")
    private String endpointName;

    /** The doc source sent; each answer is held under the doc source name. */
    @NwDataField(key = "sourceDocSourceName")
    private String sourceDocSourceName;

    public @Nullable String getEndpointName() {
        return endpointName;
    }

    public @Nullable String getSourceDocSourceName() {
        return sourceDocSourceName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
