package net.sysaza.generationrules.action;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One filter expression of a fetch: a field of the fetched table (its value) compared to a value.
 */
@NwDataEnabled
public class LogicBlockRegularQueryExpression extends LogicBlockConditionalExpression {

    /**
     * @return the name of the field, variable or constant compared
     */
    @Override
    public @Nullable String getValue() {
        // The stored value is turned into text, and null stays null. The narrower return type lets
        // callers use it as a field name without a cast.
        return Objects.toString(super.getValue(), null);
    }
}
