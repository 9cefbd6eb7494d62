/*
 * Builds the filter trees that restrict a table query by Nate record type, container and
 * disposition, as NwDbOperation objects that render to Postgres later. The main buildNateFilter
 * combines the container filters, a disposition exclusion and an nwNateId match into an OR of two
 * sides, or returns a single nwNateId equality for live-only requests or when nothing is pending
 * and pristine rows are allowed. buildContainerNateQueries ORs the per-container filters, and
 * buildExcludePendingRecordsFilter removes pending rows either through a subquery on the same
 * table or through a NOT IN list of ids, chosen by a configuration property.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecordType.NateRecordTypeId;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.ComparisonOperator;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.LogicalOperator;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbNateFilter {

    /**
     * Always throws, so the class cannot be instantiated and is used only through its static
     * methods.
     */
    private NwDbNateFilter() throws NwException {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.NATE_FILTER_CREATION_FAILURE);
    }

    /**
     * Creates the filter for dispositions and/or nwnateids.
     * Optionally excludes input pendingRows.
     *
     * If no records are pending on the table and pristine records are not excluded,
     * only the nwNateId filter is used.
     */
    public static NwDbOperation buildNateFilter(
            NwDbTable dbTable,
            Deque<ContainerFilterInfo> containerValuesStack,
            Set<String> inPendingRows,
            boolean pendingRecordsExistOnTable,
            Set<String> excludeDispositions,
            NateRecordTypeId nateRecordTypeId,
            boolean isLiveRecordsOnly
    ) throws NwException {

        Objects.requireNonNull(dbTable, "Error : dbTable is null in buildNateFilter!");

        // Live-only requests skip all container and disposition logic and match the record type's
        // nwNateId alone.
        if (isLiveRecordsOnly) {
            return buildNateRecordTypeOnlyNateFilter(dbTable, nateRecordTypeId);
        }

        // With no pending records and pristine rows allowed, the result is only the nwNateId
        // equality; excludeDispositions must be non-null because contains is called on it.
        if (!pendingRecordsExistOnTable && !excludeDispositions.contains(NateDisposition.PRISTINE.toString())) {
            return new NwDbConstantLeafOperation(
                    new NwDbFilterField(dbTable, "nwNateId", NwDataFieldType.ID, null),
                    ComparisonOperator.EQUAL, new NwDbLiteral(nateRecordTypeId.toString())
            );
        }

        // First side of the OR: the container filter, ANDed with a NOT IN on nwNateDisposition
        // when any dispositions are excluded. buildContainerNateQueries throws on a null or empty
        // stack, so callers reaching here must supply at least one container.
        List<NwDbOperation> firstSideOfOrOperationList = new ArrayList<>();
        firstSideOfOrOperationList.add(buildContainerNateQueries(dbTable, containerValuesStack));

        if (!excludeDispositions.isEmpty()) {
            firstSideOfOrOperationList.add(new NwDbConstantLeafOperation(
                    new NwDbFilterField(dbTable, "nwNateDisposition", NwDataFieldType.TEXT, null),
                    ComparisonOperator.NOT_IN, new NwDbLiteral(new ArrayList<>(excludeDispositions))
            ));
        }

        NwDbOperation firstSideOfOrOperation;
        if (firstSideOfOrOperationList.size() == 1) {
            firstSideOfOrOperation = firstSideOfOrOperationList.get(0);
        }
        else {
            firstSideOfOrOperation = new NwDbLogicalOperation(LogicalOperator.AND, firstSideOfOrOperationList);
        }

        NwDbOperation result = firstSideOfOrOperation;

        // The second side is added only when pristine rows are not excluded; with
        // excludeDispositions holding the PRISTINE string, the result is just the first side.
        if (!excludeDispositions.contains(NateDisposition.PRISTINE.toString())) {
            List<NwDbOperation> secondSideOfOrOperationList = new ArrayList<>();
            secondSideOfOrOperationList.add(
                    new NwDbConstantLeafOperation(
                            new NwDbFilterField(dbTable, "nwNateId", NwDataFieldType.ID, null),
                            ComparisonOperator.EQUAL, new NwDbLiteral(nateRecordTypeId.toString())
                    )
            );

            // The pending-row exclusion is added only when both containers and pending row ids are
            // present.
            if (!CollectionUtils.isEmpty(containerValuesStack) && !CollectionUtils.isEmpty(inPendingRows)) {
                secondSideOfOrOperationList.add(buildExcludePendingRecordsFilter(dbTable, containerValuesStack, inPendingRows));
            }

            NwDbOperation secondSideOfOrOperation;
            if (secondSideOfOrOperationList.size() > 1) {
                secondSideOfOrOperation = new NwDbLogicalOperation(LogicalOperator.AND, secondSideOfOrOperationList);
            }
            else {
                secondSideOfOrOperation = secondSideOfOrOperationList.get(0);
            }

            result = new NwDbLogicalOperation(
                    LogicalOperator.OR,
                    Arrays.asList(firstSideOfOrOperation, secondSideOfOrOperation)
            );
        }

        return result;
    }

    static NwDbOperation buildContainerNateQueries(NwDbTable dbTable, Deque<ContainerFilterInfo> containerFilterInfoStack)
            throws NwException {

        // Null or empty input is rejected with CONTAINER_INFO_NULL_OR_EMPTY rather than producing
        // an empty filter.
        if (containerFilterInfoStack == null || containerFilterInfoStack.isEmpty()) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.CONTAINER_INFO_NULL_OR_EMPTY);
        }

        List<NwDbOperation> containerNateQueries = new ArrayList<>();
        // Filters follow the deque's iteration order, head first; a single container's filter is
        // returned unwrapped instead of inside a one-element OR.
        for (ContainerFilterInfo containerFilterInfo : containerFilterInfoStack) {
            containerNateQueries.add(containerFilterInfo.buildContainerFilter(dbTable));
        }

        if (containerNateQueries.size() > 1) {
            return new NwDbLogicalOperation(LogicalOperator.OR, containerNateQueries);
        }
        else {
            return containerNateQueries.get(0);
        }
    }

    /**
     * Single-record overload: a non-null nateRecordTypeId takes precedence and inNwNateId is then
     * ignored; otherwise inNwNateId must be non-empty and is matched exactly against nwNateId.
     */
    public static NwDbOperation buildNateFilter(NwDbTable dbTable, String inNwNateId, NateRecordTypeId nateRecordTypeId) throws NwException {
        Objects.requireNonNull(dbTable, "Error : dbTable is null in buildNateFilter!");

        if (!Objects.isNull(nateRecordTypeId)) {
            return buildNateRecordTypeOnlyNateFilter(dbTable, nateRecordTypeId);
        }
        else if (StringUtils.isEmpty(inNwNateId)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "inNwNateId", "buildNateFilter");
        }

        return new NwDbConstantLeafOperation(
                new NwDbFilterField(dbTable, "nwNateId", NwDataFieldType.ID, null),
                ComparisonOperator.EQUAL, new NwDbLiteral(inNwNateId)
        );
    }

    private static NwDbOperation buildNateRecordTypeOnlyNateFilter(NwDbTable dbTable, NateRecordTypeId nateId) throws NwException {
        return new NwDbConstantLeafOperation(
                new NwDbFilterField(dbTable, "nwNateId", NwDataFieldType.ID, null),
                ComparisonOperator.EQUAL, new NwDbLiteral(nateId.toString())
        );
    }

    /**
     * Builds a filter like : T.nwId NOT IN
     * (SELECT liveSubqueryT.nwId FROM schema.table AS liveSubqueryT WHERE &lt;container filter&gt;)
     * or, when the subquery is disabled, a NOT IN filter on the pending row ids.
     */
    static NwDbOperation buildExcludePendingRecordsFilter(
            @NonNull NwDbTable dbTable, @NonNull Deque<ContainerFilterInfo> containerFilterInfoStack,
            @NonNull Set<String> inPendingRows
    ) throws NwException {

        // The NatePendingSubquery property, true by default, chooses between a subquery on the
        // same table and a literal NOT IN list of the pending ids.
        if (ConfigProperties.getProperty(Boolean.class, "NatePendingSubquery", true)) {
            // The subquery needs its own alias so its columns do not resolve to the outer table;
            // for outer alias T the inner alias is liveSubqueryT.
            String subqueryTableAlias = "liveSubquery" + dbTable.getAlias();
            NwDbTable subqueryTable = new NwDbTable(dbTable.getTableName(), dbTable.getSchema(), subqueryTableAlias);
            // NwDbOperation has one abstract method, so a lambda implements it; the container
            // filters are rebuilt against the inner alias at each rendering and add their values
            // to the same list as the outer query.
            return values -> {
                StringBuilder sb = new StringBuilder(
                        dbTable.getAlias() + ".nwId NOT IN (" +
                                "SELECT " + subqueryTable.getAlias() + ".nwId " +
                                "FROM " + subqueryTable.getTableNameWithSchema() + " AS " + subqueryTable.getAlias() + " " +
                                "WHERE "
                );

                sb.append(buildContainerNateQueries(subqueryTable, containerFilterInfoStack).toPostgresStringBuilder(values));

                sb.append(")");
                return sb;
            };
        }
        else {
            return new NwDbConstantLeafOperation(
                    new NwDbFilterField(dbTable, "nwId", NwDataFieldType.ID, null),
                    ComparisonOperator.NOT_IN, new NwDbLiteral(new ArrayList<>(inPendingRows))
            );
        }
    }
}
