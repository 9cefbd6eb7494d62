/*
 * Represents a comparison between two filter fields, such as a.x < b.y, inside a filter tree. The
 * constructor rejects null arguments, any operator other than the six equality and ordering ones,
 * and field pairs whose database types differ. Rendering writes the left operand, the operator's
 * string form and the right operand, separated by single spaces. Neither side is a bound value, so
 * nothing is added to the values list.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Objects;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants.ComparisonOperator;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * NwDbFieldLeafOperation represents a comparison operation of two fields
 *
 */
public class NwDbFieldLeafOperation implements NwDbOperation {
    private final NwDbFilterField leftField;
    private final ComparisonOperator comparisonOperator;
    private final NwDbFilterField rightField;

    /**
     * Constructor
     *
     * @param leftField          field on left-hand side of an operation
     * @param comparisonOperator operator comparing the two fields
     * @param rightField         field on right-hand side of an operation
     * @throws NwSysQueryException if the operator or the field types are invalid
     */
    public NwDbFieldLeafOperation(@NonNull NwDbFilterField leftField, @NonNull ComparisonOperator comparisonOperator,
            @NonNull NwDbFilterField rightField) throws NwSysQueryException {
        super();

        Objects.requireNonNull(leftField, "Left field is null in the NwDbFieldLeafOperation constructor!");
        Objects.requireNonNull(comparisonOperator, "comparisonOperator is null in the NwDbFieldLeafOperation constructor!");
        Objects.requireNonNull(rightField, "Right field is null in the NwDbFieldLeafOperation constructor!");

        this.leftField = leftField;
        this.comparisonOperator = comparisonOperator;
        this.rightField = rightField;

        validateParameters();
    }

    /**
     * Runs once in the constructor, so every instance already holds a valid operator and fields of
     * one database type.
     */
    private void validateParameters() throws NwSysQueryException {
        if ((comparisonOperator != ComparisonOperator.EQUAL) && (comparisonOperator != ComparisonOperator.NOT_EQUAL)
                && (comparisonOperator != ComparisonOperator.GREATER_THAN)
                && (comparisonOperator != ComparisonOperator.GREATER_THAN_OR_EQUAL)
                && (comparisonOperator != ComparisonOperator.LESS_THAN)
                && (comparisonOperator != ComparisonOperator.LESS_THAN_OR_EQUAL)) {

            throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD_COMPARISON_OPERATOR,
                    comparisonOperator.toString());
        }

        // Only the database types must match; the data types may still differ, which is why
        // rendering can need a forced text cast.
        if (leftField.getDbFieldType() != rightField.getDbFieldType()) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_COMPARISON_FIELDS_WRONG_TYPES,
                    leftField.getNwFieldName(), rightField.getNwFieldName());
        }
    }

    /**
     * Deparser of NwDbFieldLeafOperation
     */
    @Override
    public StringBuilder toPostgresStringBuilder(List<Object> values) throws NwException {

        // Set when one side is an ID-typed field and the other is named nwId. Both operands are
        // then cast to TEXT, so the ID value and nwId compare as text; otherwise each side keeps
        // its own rendering.
        final boolean forceTextCast = (leftField.getNwFieldType() == NwDataFieldType.ID
                && StringUtils.equals(rightField.getNwFieldName(), "nwId"))
                || (rightField.getNwFieldType() == NwDataFieldType.ID
                && StringUtils.equals(leftField.getNwFieldName(), "nwId"));

        StringBuilder result = new StringBuilder();

        // With forceTextCast true, each side renders as CAST(alias.name AS TEXT), even an audit
        // column that would otherwise be bare.
        result.append(leftField.toPostgresStringBuilder(forceTextCast));
        result.append(" ");
        result.append(comparisonOperator.toString());
        result.append(" ");
        result.append(rightField.toPostgresStringBuilder(forceTextCast));

        return result;
    }
}
