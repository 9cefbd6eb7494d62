package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that calls a system library method with the record of its doc source, which
 * takes the result.
 */
@NwDataEnabled
public class SystemLibraryCall extends LBActionContractBase {

    /** The type of the call, as POST /v1/syslib/{type} names it. */
    @NwDataField(key = "systemLibraryMethod")
    private String systemLibraryMethod;

    /**
     * This is null when no method is named. The value is returned with no check against the known
     * call types.
     */
    public @Nullable String getSystemLibraryMethod() {
        return systemLibraryMethod;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
