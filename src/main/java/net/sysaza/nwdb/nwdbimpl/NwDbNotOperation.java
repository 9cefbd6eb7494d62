/*
 * Negates one wrapped operation by rendering the NOT operator followed by the child's text in
 * parentheses, passing the values list straight through to the child.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Objects;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants.NotOperator;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbNotOperation implements NwDbOperation {

    private final NwDbOperation operation;

    public NwDbNotOperation(@NonNull NwDbOperation inOperation) {
        Objects.requireNonNull(inOperation, "inOperation is null in the NwDbNotOperation constructor!");
        this.operation = inOperation;
    }

    @Override
    public StringBuilder toPostgresStringBuilder(List<Object> values) throws NwException {
        if (operation == null) {
            return new StringBuilder();
        }

        // The parentheses make the negation cover the whole child, so a child rendering A AND B is
        // negated as a unit rather than only A.
        StringBuilder result = new StringBuilder(NotOperator.NOT + "( ");

        result.append(operation.toPostgresStringBuilder(values));

        result.append(" )");

        return result;
    }
}
