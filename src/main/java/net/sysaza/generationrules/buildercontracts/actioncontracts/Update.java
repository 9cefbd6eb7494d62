package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.Map;
import java.util.Set;

import net.sysaza.generationrules.buildercontracts.interfaces.WritesFieldsToDSNs;
import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that writes its insert inputs to the record of its doc source and saves
 * it.
 */
@NwDataEnabled
public class Update extends LBActionContractBase implements WritesFieldsToDSNs {

    @Override
    public @NonNull Map<String, Set<String>> getFieldsWritten() {
        // These are the fields set by the insert inputs, per doc source. The result is computed on
        // each call, not stored.
        return WritesFieldsToDSNs.getInsertInputFields(this);
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
