package net.sysaza.generationrules.buildercontracts.actioncontracts.stringoperations;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.OutputActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that manipulates text: its operation (split, slice, find, replace, length,
 * uppercase, lowercase, trim) on its inputs, the text first, into its output.
 */
@NwDataEnabled
public class StringOperationsAction extends OutputActionContractBase {

    /**
     * The operation name as raw text. Which inputs are read depends on it, with the text always
     * first.
     */
    @NwDataField(key = "stringOperation")
    private String stringOperation;

    public @Nullable String getStringOperation() {
        return stringOperation;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
