/*
 * Represents one ORDER BY entry over a table field and renders it as PostgreSQL text. A plain sort
 * field keeps the collation its base field builds. An aggregate sort wraps the cast field in the
 * aggregate and drops both the collation and the null ordering. Equality and the hash extend the
 * base field's with the direction and the aggregate.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants.AggregateOperation;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.Collate;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.SortOrder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A field of the ORDER BY clause, optionally sorted on an aggregate of the field. The rendered
 * expression matches the one the indexes are built on (see NwDbIndexField), so that the sort can
 * use them.
 */
public class NwDbSortField extends NwDbField implements NwDbSortParameter {

    private final SortOrder order;
    private final AggregateOperation aggregateOp;
    /**
     * A field initializer, so buildCollate runs after the base constructor returns and before
     * either constructor body.
     */
    private final Collate collate = super.buildCollate();

    public NwDbSortField(@NonNull NwDbTable inTable, @NonNull String inNwFieldName, @NonNull NwDataFieldType inNwFieldType,
            NwDbField inParentField, @NonNull SortOrder inOrder) throws NwException {
        super(inTable, inNwFieldName, inNwFieldType, inParentField);
        this.order = Objects.requireNonNull(inOrder, "Error : inOrder is null in NwDbSortField!");
        this.aggregateOp = null;
    }

    public NwDbSortField(@NonNull NwDbField inDbField, @NonNull SortOrder inOrder,
            @Nullable AggregateOperation inAggregateOp) throws NwException {
        // validateNwDbField runs on the source before its parts are read; the source's db field
        // type is passed on as well.
        super(validateNwDbField(inDbField).getTable(), inDbField.getNwFieldName(), inDbField.getNwFieldType(),
            inDbField.getDbFieldType(), inDbField.getParentField());
        this.order = Objects.requireNonNull(inOrder, "Error : inOrder is null in NwDbSortField!");
        this.aggregateOp = inAggregateOp;
    }

    public @NonNull SortOrder getOrder() {
        return order;
    }

    public @NonNull Collate getCollate() {
        return collate;
    }

    @Override
    public @Nullable AggregateOperation getAggregateOperation() {
        return aggregateOp;
    }

    /**
     * E.g. "CAST(a.nwData->>'Name' AS TEXT) ASC NULLS FIRST" or "SUM(CAST(a.nwData->>'Amount' AS
     * DOUBLE PRECISION)) DESC". Nulls sort as the smallest value for BOOLEAN fields, and for TEXT
     * fields when null-first sorting is enabled, like the indexes.
     */
    @Override
    public StringBuilder toPostgresStringBuilder() {
        StringBuilder result = new StringBuilder();
        // Audit field names are matched in lower case and are rendered without a cast.
        boolean auditField = NwDbConstants.NW_AUDIT_FIELD_LIST.contains(getNwFieldName().toLowerCase());
        if (aggregateOp != null) {
            result.append(aggregateOp).append('(');
        }
        if (!auditField) {
            result.append("CAST(");
        }
        result.append(getTable().getAlias()).append('.').append(getDbFieldName());
        if (!auditField) {
            boolean sumOrAvg = aggregateOp == AggregateOperation.SUM || aggregateOp == AggregateOperation.AVG;
            // SUM and AVG cast to DOUBLE PRECISION whatever the field's type, so e.g. a TEXT
            // amount is summed as a number; other aggregates keep the field's type.
            result.append(" AS ").append(sumOrAvg ? NwDbConstants.DbFieldType.DOUBLE_PRECISION : getDbFieldType()).append(')');
        }
        if (aggregateOp != null) {
            result.append(')');
        } else if (collate != Collate.None) {
            result.append(" COLLATE ").append(collate);
        }
        result.append(' ').append(order);
        // E.g. a BOOLEAN field sorted DESC ends in "DESC NULLS LAST"; a TEXT field gets the clause
        // only when null-first sorting is enabled, and an aggregate never gets it.
        if (aggregateOp == null && (getDbFieldType() == NwDbConstants.DbFieldType.BOOLEAN
            || (getDbFieldType() == NwDbConstants.DbFieldType.TEXT && new SortNullOptionHandler().isSortNullFirstEnabled()))) {
            result.append(order == SortOrder.ASC ? " NULLS FIRST" : " NULLS LAST");
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        NwDbSortField other = (NwDbSortField) obj;
        // Collate is not part of equality or the hash.
        return order == other.order && aggregateOp == other.aggregateOp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), order, aggregateOp);
    }
}
