/*
 * Runs the actions that loop over records. Each action builds a supplier that, per call, puts the
 * next record under the action's doc source name in the block's DSN provider and returns whether
 * there was one. forEachRecord drives the supplier: it runs the true actions once per record, or
 * the false actions once when the first call finds nothing, and it shares the exit-loop flag with
 * ConditionalExecutables. Database fetches and header detail reads also keep the fetched
 * NateRecord under the same name. complexFilter turns numbered expressions and the complex
 * expression into a LogicBlockComplexFilter, which buildDynamicExpression stores so later filters
 * can refer to it by name.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockBasicQueryExecutionWrapper;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNCube;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNMultiSelect;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNSubtable;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNTempTable;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.LogicBlockSingleDocQueryExecutionWrapper;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.expression.LogicBlockDynamicQueryExpressionRT;
import net.sysaza.dataaccess.logicblocks.expression.LogicBlockQueryExpressionRT;
import net.sysaza.dataaccess.logicblocks.expression.LogicBlockRegularQueryExpressionRT;
import net.sysaza.dataaccess.logicblocks.fetch.LBMessageHelpers;
import net.sysaza.dataaccess.logicblocks.fetch.LogicBlockComplexFilter;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.generationrules.action.LogicBlockConditionalExpression;
import net.sysaza.generationrules.actionvalidation.validatableactions.ActionValidationHelpers;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BuildDynamicExpression;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CallExternalEndpoint;
import net.sysaza.generationrules.buildercontracts.actioncontracts.DynamicObjectType;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueryHeaderDetail;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QuerySubtable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QueryTableLookup;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.AbstractQuery;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.FetchCube;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.QueryDistinct;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwSupplier;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The actions that hold records in turn under their doc source name while their true actions run
 * (their false actions when there is none): the fetches (Query, FetchWithLock, FetchDistinct,
 * FetchCube) through LogicBlockBasicQueryExecutionWrapper, a table lookup's record, the rows of a
 * subtable, a temporary table or the details of a header detail structure, the values of a
 * multiselect, the block's messages and the answers of an external endpoint; and the dynamic
 * expressions their filters use.
 */
public final class QueryExecutables {

    private QueryExecutables() {
    }

    /**
     * Fetches the records its expressions select, in its sort; FetchWithLock locks them, a cube
     * fetch reads the cube's records.
     */
    static void query(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final AbstractQuery contract = ExecutableAction.safeContractCast(AbstractQuery.class, contractBase);
        // The cube flag selects both the wrapper's mode and the DSN class built for each record.
        final boolean cube = contract instanceof FetchCube;
        // Try-with-resources closes the wrapper after forEachRecord returns, so the supplier must
        // finish its work inside this block.
        try (LogicBlockBasicQueryExecutionWrapper wrapper = new LogicBlockBasicQueryExecutionWrapper(lb.getNwContext(),
                contract.getTable(), -1, false, cube)) {
            wrapper.setQueryFilter(complexFilter(lb, contract.getTable(), contract).getFilter());
            wrapper.setSort(BuildDynamicSortExecutable.sortElements(lb, contract.getTable(), contract.getSortElements()));
            // Records are locked for update only for FetchWithLock.
            wrapper.setFetchForUpdate(contract.getLogicActionID() == LogicActionID.FetchWithLock);
            if (contract instanceof QueryDistinct distinct) {
                wrapper.setDistinct(distinct.getDistinctFields());
            }
            if (contract instanceof FetchCube fetchCube) {
                wrapper.setRollups(fetchCube.getRollups());
                wrapper.setEmpties(fetchCube.getEmpties());
            }
            forEachRecord(lb, contract, () -> {
                // An empty batch ends the loop. Only the first document of a batch is held.
                final List<Document> records = wrapper.fetchNext();
                if (records.isEmpty()) {
                    return false;
                }
                final NateRecord record = wrapper.getFetchedNateRecord();
                // A fresh DSN is built for each record rather than refilling the previous one.
                final LogicBlockDSNDocument dsn = cube ? new LogicBlockDSNCube(record.getTable(), contract.getDocSourceName())
                        : new LogicBlockDSNDocument(record.getTable(), contract.getDocSourceName());
                dsn.setDataDoc(records.get(0));
                lb.getDsnProvider().putDSN(contract.getDocSourceName(), dsn);
                // The fetched NateRecord is stored under the same doc source name as its data, so
                // the two can be matched by that name.
                lb.getDsnToNateRecord().put(contract.getDocSourceName(), record);
                return true;
            });
        }
    }

    /**
     * Holds each detail of its table of the header detail structure that its expressions select, in
     * its sort.
     */
    static void queryHeaderDetail(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final QueryHeaderDetail contract = ExecutableAction.safeContractCast(QueryHeaderDetail.class, contractBase);
        // The details are read through one result set before the loop, filtered and sorted, and
        // the result set is closed when the loop ends.
        try (ResultSet details = lb.getHdStructures().getHdStructure(contract.getHdStructureName()).getDetails(lb.getNwContext(),
                contract.getTable(), BuildDynamicSortExecutable.sortElements(lb, contract.getTable(), contract.getSortElements()),
                complexFilter(lb, contract.getTable(), contract).getFilter(), null)) {
            forEachRecord(lb, contract, () -> {
                if (!details.hasNext()) {
                    return false;
                }
                final NateRecord detail = details.next();
                final LogicBlockDSNDocument dsn = new LogicBlockDSNDocument(contract.getTable(), contract.getDocSourceName(),
                        detail.getDataDocument());
                // Each held detail carries its header detail structure name along with the "D"
                // marker.
                dsn.setHdStructureInfo(contract.getHdStructureName(), "D");
                lb.getDsnProvider().putDSN(contract.getDocSourceName(), dsn);
                lb.getDsnToNateRecord().put(contract.getDocSourceName(), detail);
                return true;
            });
        }
    }

    /**
     * Holds each row of the temporary table that is its table, those deleted left out.
     */
    static void loopTempList(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        // The temporary table is named by the action's logic schema. Its shape is looked up once
        // for every row.
        final String tempTable = contract.getLogicSchema();
        final String shape = lb.getDsnProvider().getDSNTableShape(tempTable);
        // Rows marked DELETE (in any case) are dropped. toList copies the rest before the loop, so
        // rows the nested actions add are not visited.
        final Iterator<Document> rows = lb.getTempTableProvider().getTempTable(tempTable).getTempDocumentList().stream()
                .filter(row -> !"DELETE".equalsIgnoreCase(row.getString("nwLineDisposition"))).toList().iterator();
        forEachRecord(lb, contract, () -> {
            if (!rows.hasNext()) {
                return false;
            }
            final LogicBlockDSNTempTable row = new LogicBlockDSNTempTable(shape, contract.getDocSourceName(), tempTable);
            row.setDataDoc(rows.next());
            lb.getDsnProvider().putDSN(contract.getDocSourceName(), row);
            return true;
        });
    }

    /**
     * Keeps its expressions, combined by its complex expression, under its name for later fetches.
     */
    static void buildDynamicExpression(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase)
            throws NwException {
        final BuildDynamicExpression contract = ExecutableAction.safeContractCast(BuildDynamicExpression.class, contractBase);
        // An EXISTING expression reuses the table of the expression already stored under its name;
        // any other type uses the action's own table.
        final String table = contract.getDynamicExpressionType() == DynamicObjectType.EXISTING
                ? lb.getDynamicExpressionProvider().get(contract.getDynamicExpressionName()).getTableName() : contract.getTable();
        // The stored expression records the action number of the first entry on the block's call
        // stack.
        lb.getDynamicExpressionProvider().put(contract.getDynamicExpressionName(), new LogicBlockDynamicQueryExpressionRT(
                contract.getDynamicExpressionName(), table, complexFilter(lb, table, contract),
                lb.getNwContext().getLBContext().getLogicBlockCallStack().getStack().getFirst().actionNumber));
    }

    /**
     * Sends the record of its source doc source to the endpoint; each answer, a record of its table.
     */
    static void callExternalEndpoint(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase)
            throws NwException {
        final CallExternalEndpoint contract = ExecutableAction.safeContractCast(CallExternalEndpoint.class, contractBase);
        // The endpoint is called once, before the loop, with the source record. Its answers are
        // then held one per pass.
        final Iterator<Document> answers = LogicBlockRunTimeHelpers.callExternalEndPoint(lb.getNwContext(), contract.getEndpointName(),
                LogicBlockRunTimeHelpers.getExecuteEndPointInputList(
                        lb.getDsnProvider().getDocumentDSN(contract.getSourceDocSourceName()).getDataDocument())).iterator();
        forEachRecord(lb, contract, () -> hold(lb, contract, answers));
    }

    /**
     * Holds each row of the parent's subtable field in turn.
     */
    static void querySubtable(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final QuerySubtable contract = ExecutableAction.safeContractCast(QuerySubtable.class, contractBase);
        // When the subtable field is missing (null), the iterator is empty and only the false
        // actions run.
        final List<Document> rows = lb.getDsnProvider().getDSN(contract.getParentDocSourceName())
                .getListOfDocuments(contract.getParentFieldName());
        final Iterator<Document> next = rows == null ? Collections.emptyIterator() : rows.iterator();
        // The one-element array lets the lambda increment the row index. Rows are numbered from 0
        // in list order.
        final int[] index = {0};
        forEachRecord(lb, contract, () -> {
            if (!next.hasNext()) {
                return false;
            }
            final LogicBlockDSNSubtable row = new LogicBlockDSNSubtable(contract.getLogicSchema(), contract.getDocSourceName(),
                    contract.getParentDocSourceName(), contract.getParentFieldName());
            row.setDataDoc(next.next());
            row.setCurrentIndex(index[0]++);
            lb.getDsnProvider().putDSN(contract.getDocSourceName(), row);
            return true;
        });
    }

    /**
     * Holds the record of its table whose id its input holds.
     */
    static void queryTableLookup(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final QueryTableLookup contract = ExecutableAction.safeContractCast(QueryTableLookup.class, contractBase);
        // The lookup runs once, by the value of the first input. When it finds nothing, the false
        // actions run.
        final Iterator<Document> found = new LogicBlockSingleDocQueryExecutionWrapper(lb.getNwContext(), contract.getLogicSchema(),
                ExecutableAction.getComponent(lb, contract.getLogicInstanceInputs().get(0)).getValue(), null).fetchNext().iterator();
        forEachRecord(lb, contract, () -> hold(lb, contract, found));
    }

    /**
     * Holds each message of the block, those of its calls included, as a record.
     */
    static void queryMessages(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        final List<Document> messages = new ArrayList<>();
        // All messages are converted to documents up front, so messages added by the nested
        // actions are not visited.
        for (final FormattedErrorMessage message : LogicBlockRunTimeHelpers.oldlbFetchMessages(lb)) {
            messages.add(LBMessageHelpers.toDocumentForLogicBlockFetch(message));
        }
        final Iterator<Document> next = messages.iterator();
        forEachRecord(lb, contract, () -> hold(lb, contract, next));
    }

    /**
     * Holds each value of its input, a multiselect field or variable, as a record of that field.
     */
    static void loopMultiselect(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contract) throws NwException {
        final LogicBlockActionVariableContract input = contract.getLogicInstanceInputs().get(0);
        // A field input uses its field name as the record's key. A variable input uses "variable".
        final String field = input.getValueType() == ValueType.FIELD ? String.valueOf(input.getValue()) : "variable";
        final Iterator<Object> values = NwDocumentUtils.safeTypeList(ExecutableAction.getComponent(lb, input).getValue(), Object.class)
                .iterator();
        forEachRecord(lb, contract, () -> {
            if (!values.hasNext()) {
                return false;
            }
            final LogicBlockDSNMultiSelect value = new LogicBlockDSNMultiSelect(contract.getLogicSchema(), contract.getDocSourceName(),
                    field, input.getLookupType());
            // Example: values ["A", "B"] from field "colour" are held as {colour: "A"} and then
            // {colour: "B"}.
            value.setDataDoc(new Document(field, values.next()));
            lb.getDsnProvider().putDSN(contract.getDocSourceName(), value);
            return true;
        });
    }

    /**
     * Runs the true actions for each record that next puts under the doc source, until an action
     * asks the loop to exit; the false actions when next puts none.
     */
    static void forEachRecord(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull LBActionContractBase contract,
                              final @NonNull NwSupplier<Boolean> next) throws NwException {
        // The first call decides the branch. With no record, the false actions run once and the
        // true actions never run.
        if (!next.get()) {
            ExecutableAction.callNestedActions(lb, contract.getLogicInstanceFalse());
            return;
        }
        // A do-while fits because the first record is already held, and next is called once after
        // each pass. Example: three records run the true actions three times, and the fourth call
        // returns false.
        do {
            ExecutableAction.callNestedActions(lb, contract.getLogicInstanceTrue());
        } while (!lb.getExitLoop() && next.get());
        // The flag is cleared so an enclosing loop or fetch keeps going.
        lb.setExitLoop(false);
    }

    /**
     * Holds the next record as one of the action's table; false when there is none.
     */
    static boolean hold(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull LBActionContractBase contract,
                        final @NonNull Iterator<Document> records) throws NwException {
        if (!records.hasNext()) {
            return false;
        }
        // The record is held as a LogicBlockDSNDocument of the action's logic schema under its doc
        // source name.
        lb.getDsnProvider().putDSN(contract.getDocSourceName(),
                new LogicBlockDSNDocument(contract.getLogicSchema(), contract.getDocSourceName(), records.next()));
        return true;
    }

    /**
     * The filter of the action's expressions on the table: each compares a field of the table to a
     * value, or stands for a dynamic expression built before.
     */
    static @NonNull LogicBlockComplexFilter complexFilter(final @NonNull MetadataDrivenLogicBlock lb, final String table,
                                                          final @NonNull LBActionContractBase contract) throws NwException {
        final Map<String, LogicBlockQueryExpressionRT> expressions = new HashMap<>();
        for (int i = 0; i < contract.getLogicExpressions().size(); i++) {
            final LogicBlockConditionalExpression expression = contract.getLogicExpressions().get(i);
            // A dynamic expression is named by the expression's value and fills that expression
            // number in place of a field comparison.
            if ("DynamicExpression".equalsIgnoreCase(expression.getValueType())) {
                expressions.put(String.valueOf(i + 1), lb.getDynamicExpressionProvider().get(Objects.toString(expression.getValue())));
                continue;
            }
            // The compare-to value is resolved now, when the filter is built. An empty operand
            // gives null.
            final Object value = ActionValidationHelpers.isEmpty(expression.getCompareToOperand()) ? null
                    : ExecutableAction.getComponent(lb, expression.getCompareToOperand()).getValue();
            expressions.put(String.valueOf(i + 1), new LogicBlockRegularQueryExpressionRT(table,
                    contract.getDocSourceName(), Objects.toString(expression.getValue(), null), expression.getDataType(), value,
                    expression.getCompareToValueType(), expression.getCompareToDocSourceName(),
                    Objects.requireNonNullElse(expression.getCompareToDataType(), expression.getDataType()),
                    expression.getCompareToDataSubType(), null, expression.getConditionalOperator(), false));
        }
        // The 1-based keys match the number tokens of the complex expression, or of its default "1
        // and 2 ..." form.
        return new LogicBlockComplexFilter(expressions, ConditionalExecutables.complexExpression(contract));
    }
}
