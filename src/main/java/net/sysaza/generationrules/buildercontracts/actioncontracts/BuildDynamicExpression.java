package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that builds a named query expression at run time for later fetches: its
 * expressions, combined by its complex expression, on its table when new, on the table of the one
 * it replaces otherwise. An expression of a fetch or of a later build whose value type is
 * "DynamicExpression" stands for the expression built under its value's name.
 */
@NwDataEnabled
public class BuildDynamicExpression extends LBActionContractBase {

    @NwDataField(key = "dynamicExpressionType")
    private DynamicObjectType dynamicExpressionType;

    @NwDataField(key = "dynamicExpressionName")
    private String dynamicExpressionName;

    /**
     * Null when the stored definition has no type. The type tells a new expression from a
     * replacement.
     */
    public @Nullable DynamicObjectType getDynamicExpressionType() {
        return dynamicExpressionType;
    }

    public String getDynamicExpressionName() {
        return dynamicExpressionName;
    }

    /**
     * @return the table filtered, for a new expression
     */
    public String getTable() {
        // The table comes from the logic schema and counts only for a new expression. A
        // replacement keeps the table of the expression it replaces.
        return getLogicSchema();
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
