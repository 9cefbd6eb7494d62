package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that copies the attachments of the record of its source doc source to the record
 * of its doc source.
 */
@NwDataEnabled
public class CopyAttachments extends LBActionContractBase {

    /** The doc source whose record's attachments are copied. */
    @NwDataField(key = "sourceDocSourceName")
    private String sourceDocSourceName;

    /**
     * May be null. The attachments go to the record held under the base's doc source name.
     */
    public @Nullable String getSourceDocSourceName() {
        return sourceDocSourceName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // Calls the visit overload for this exact type, so each contract type needs its own
        // overload in the visitor.
        return visitor.visit(this);
    }
}
