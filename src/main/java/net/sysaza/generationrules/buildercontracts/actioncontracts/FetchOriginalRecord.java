package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that fetches the stored version of the record of its source doc source
 * under its doc source name.
 */
@NwDataEnabled
public class FetchOriginalRecord extends LBActionContractBase {

    /** The doc source of the record whose stored version is fetched. */
    @NwDataField(key = "sourceDocSourceName")
    private String sourceDocSourceName;

    /**
     * May be null. The stored version goes under the base's doc source name, so the current record
     * stays under its own name.
     */
    public @Nullable String getSourceDocSourceName() {
        return sourceDocSourceName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
