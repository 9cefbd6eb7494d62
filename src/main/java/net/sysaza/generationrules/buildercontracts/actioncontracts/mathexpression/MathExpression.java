package net.sysaza.generationrules.buildercontracts.actioncontracts.mathexpression;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.OutputActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that evaluates a math expression over its inputs into its output.
 */
@NwDataEnabled
public class MathExpression extends OutputActionContractBase {

    /** The FEEL expression over the inputs. */
    @NwDataField(key = "mathExpression")
    private String mathExpression;

    /**
     * Stored as unparsed text. Nothing here parses it, so a malformed expression is only noticed
     * where it is evaluated.
     */
    public @Nullable String getMathExpression() {
        return mathExpression;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
