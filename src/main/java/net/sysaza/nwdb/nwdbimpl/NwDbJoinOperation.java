/*
 * Represents a join condition between two table fields and renders it as Postgres SQL text. The
 * constructor accepts only the EQUAL and MULTI comparison operators and rejects any other with a
 * NwSysDBException, so rendering handles just those two cases. toPostgresStringBuilder picks each
 * field's rendering by operator: MULTI wraps the right field in an ARRAY[...] constructor, while
 * EQUAL places the two join renderings on either side of the operator.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Objects;

import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.ComparisonOperator;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbJoinOperation implements NwDbOperation {

    private final ComparisonOperator comparisonOperator;
    private final NwDbField leftDbField;
    private final NwDbField rightDbField;

    public NwDbJoinOperation(@NonNull ComparisonOperator inComparisonOperator, @NonNull NwDbField inLeftDbField, @NonNull NwDbField inRightDbField)
    throws NwException {

        Objects.requireNonNull(inComparisonOperator, "inComparisonOperator is null in NwDbJoinOperation constructor!");
        Objects.requireNonNull(inLeftDbField, "inLeftDbField is null in NwDbJoinOperation constructor!");
        Objects.requireNonNull(inRightDbField, "inRightDbField is null in NwDbJoinOperation constructor!");

        // Only these two operators have a rendering in toPostgresStringBuilder, so any other is
        // refused at construction rather than producing unusable SQL later.
        if (inComparisonOperator != ComparisonOperator.EQUAL && inComparisonOperator != ComparisonOperator.MULTI) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.INVALID_COMPARISON_OPERATOR);
        }

        this.comparisonOperator = inComparisonOperator;
        this.leftDbField = inLeftDbField;
        this.rightDbField = inRightDbField;
    }

    public @NonNull NwDbField getLeftDbField() {
        return leftDbField;
    }

    public @NonNull NwDbField getRightDbField() {
        return rightDbField;
    }

    @Override
    public StringBuilder toPostgresStringBuilder(List<Object> value) {
        // For MULTI the left field uses its multi rendering and the right field goes inside ARRAY[
        // ], giving text shaped like left, operator, ARRAY[right].
        if (comparisonOperator == ComparisonOperator.MULTI) {
            return new StringBuilder(leftDbField.toMultiPostgresStringBuilder())
                    .append(comparisonOperator.toString())
                    .append("ARRAY[")
                    .append(rightDbField.toSimpleJoinPostgresStringBuilder())
                    .append("]");
        }
        else {
            return new StringBuilder(leftDbField.toJoinPostgresStringBuilder())
                    .append(comparisonOperator.toString())
                    .append(rightDbField.toJoinPostgresStringBuilder());
        }
    }
}
