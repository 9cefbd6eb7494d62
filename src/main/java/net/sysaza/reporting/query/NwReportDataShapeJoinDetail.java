/*
 * Describes one join from a parent data shape to a nested shape: the nested shape's id, the join
 * type and an ordered list of primary/foreign key pairs. NwReportDataShape stores these in a
 * ListOrderedSet and checks each against the joined shape's id and both shapes' field lists, so
 * equals and hashCode cover all three values.
 */
package net.sysaza.reporting.query;

import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class NwReportDataShapeJoinDetail {

    @NwDataField(key = "dataShapeId", required = true, type = NwDataFieldType.TEXT)
    private String dataShapeId;

    @NwDataField(key = "joinType", required = true, type = NwDataFieldType.TEXT)
    private NwReportQueryJoinType joinType;

    @NwDataField(key = "primaryForeignKeyPairs", required = true, type = NwDataFieldType.SUBTABLE)
    private List<NwReportDataShapeJoinKeypair> primaryForeignKeyPairs;

    public NwReportDataShapeJoinDetail(@NonNull String dataShapeId, @NonNull NwReportQueryJoinType joinType,
            @NonNull List<NwReportDataShapeJoinKeypair> primaryForeignKeyPairs) {
        this.dataShapeId = dataShapeId;
        this.joinType = joinType;
        this.primaryForeignKeyPairs = primaryForeignKeyPairs;
    }

    public NwReportDataShapeJoinDetail() {
        // Needed for (de)serialization
    }

    public String getDataShapeId() {
        return dataShapeId;
    }

    public NwReportQueryJoinType getJoinType() {
        return joinType;
    }

    public List<NwReportDataShapeJoinKeypair> getPrimaryForeignKeyPairs() {
        return primaryForeignKeyPairs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NwReportDataShapeJoinDetail that = (NwReportDataShapeJoinDetail) o;
        // List equality depends on order, so the same key pairs in a different order make two
        // details unequal, and both can sit in the parent's set.
        return dataShapeId.equals(that.dataShapeId) && joinType == that.joinType
                && primaryForeignKeyPairs.equals(that.primaryForeignKeyPairs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataShapeId, joinType, primaryForeignKeyPairs);
    }
}
