/*
 * Joins a list of child operations with one logical operator and renders the result as a
 * parenthesised Postgres expression. The same values list is handed to each child in turn, in list
 * order.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Objects;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants.LogicalOperator;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbLogicalOperation implements NwDbOperation {

    private final LogicalOperator logicalOperator;
    private final List<NwDbOperation> operationList;

    public NwDbLogicalOperation(@NonNull LogicalOperator inLogicalOpertor, @NonNull List<NwDbOperation> inOperationList) {
        Objects.requireNonNull(inLogicalOpertor, "inLogicalOpertor is null in the NwDbLogicalOperation constructor!");
        Objects.requireNonNull(inOperationList, "inOperationList is null in the NwDbLogicalOperation constructor!");

        this.logicalOperator = inLogicalOpertor;
        this.operationList = inOperationList;
    }

    @Override
    public StringBuilder toPostgresStringBuilder(List<Object> values) throws NwException {
        // An empty list renders as empty text rather than as an empty pair of parentheses.
        if (operationList != null && !operationList.isEmpty()) {
            StringBuilder result = new StringBuilder("( ");
            int count = 0;
            for (NwDbOperation operation : operationList) {
                // The operator is written only between children: for children A, B and C with AND
                // the output is "( " then A, AND, B, AND, C, then " )".
                if (count == 0) {
                    result.append(operation.toPostgresStringBuilder(values));
                    ++count;
                }
                else {
                    result.append(logicalOperator.toString()).append(operation.toPostgresStringBuilder(values));
                }
            }
            result.append(" )");
            return result;
        }
        else {
            return new StringBuilder();
        }
    }
}
