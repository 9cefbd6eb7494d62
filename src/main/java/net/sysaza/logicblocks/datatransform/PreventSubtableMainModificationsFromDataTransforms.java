package net.sysaza.logicblocks.datatransform;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.generationrules.buildercontracts.actioncontracts.AddSubtableRecord;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BulkUpdate;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ClearSubtable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Delete;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Insert;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.QuerySubtable;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Update;
import net.sysaza.generationrules.buildercontracts.interfaces.CreatesFirstLevelObjectsVisitor;
import net.sysaza.generationrules.buildercontracts.interfaces.LBInterfaceUtils;
import net.sysaza.generationrules.buildercontracts.interfaces.WritesFieldsToDSNs;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Stateless validator that rejects Data Transforms writing to subtable main fields, either
 * directly or through a DSN holding subtable records.
 */
final class PreventSubtableMainModificationsFromDataTransforms {

    /** Can't instantiate. */
    private PreventSubtableMainModificationsFromDataTransforms() {}

    /**
     * Gets the list of subtable mains on a given table.
     *
     * @param nwContext NwContext
     * @param table Name of the table to get the subtable mains for.
     *
     * @return List of subtable mains on given table.
     */
    static List<String> getSubtableMainsOnTable(
            final @NonNull NwContext nwContext,
            final @NonNull String table) throws NwException {
        // Subtable mains are read from the table's data dictionary: a field counts if it is a BDM
        // and its processor reports it as a main.
        final BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(nwContext, table);

        // The result is the list of BDM names, which are compared with field names further down;
        // it is empty when the table has none.
        return NwStream.of(bdmProcessor.getDataList())
                .filter(DataDictBuilder::isBdm)
                .map(dataDictBuilder -> BdmProcessor.createBdmProcessorFromDdb(nwContext, dataDictBuilder))
                .filter(BdmProcessor::getIsMain)
                .map(BdmProcessor::getbdmName)
                .toList();
    }

    /**
     * Ensure that the following actions to NOT target subtable mains.
     * <li>{@link Update}</li>
     * <li>{@link Insert}</li>
     * <li>{@link BulkUpdate}</li>
     *
     * Ensure that the following actions to NOT use a document source that has a
     * subtable main being populated
     * <li>{@link QuerySubtable}</li>
     * <li>{@link AddSubtableRecord}</li>
     * <li>{@link ClearSubtable}</li>
     * <li>{@link Delete}</li>
     *
     * @param nwContext NwContext
     * @param actions The list of actions for the enclosing Transform.
     * @param lbbMain Main LBB
     *
     * @throws DataTransformValidationException if a parent column being set
     * has a subtable main on the same DSN
     */
    static void validateSubtableMainsAreUnmodified(
            final @NonNull NwContext nwContext,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull LogicBlockBuilderMain lbbMain) throws NwException {
        // These run explicitly because the NonNull annotations are not enforced at run time.
        Objects.requireNonNull(nwContext, "nwContext is required.");
        Objects.requireNonNull(actions, "Actions list is required.");

        // Each check throws on the first violation it finds, so this order decides which error is
        // reported when several apply.
        validateBulkUpdates(nwContext, actions);
        validateUpdates(nwContext, actions);
        validateInserts(nwContext, actions, lbbMain);
    }

    /**
     * Validate that the target table {@link BulkUpdate} does not contain a subtable main
     * in its inputs or loops
     *
     * @param nwContext NwContext
     * @param actions Actions in the enclosing {@link LogicBlock}
     */
    private static void validateBulkUpdates(
            final @NonNull NwContext nwContext,
            final @NonNull List<LBActionContractBase> actions) throws NwException {

        // Only bulk updates are picked out here, but the whole action list is still passed down so
        // the error can report the action's index.
        final List<BulkUpdate> bulkUpdates =
                LBInterfaceUtils.filterToInterfaceImplementors(BulkUpdate.class, actions);

        NwStream.of(bulkUpdates).forEach(action ->
            validateBulkUpdate(nwContext, actions, action));
    }

    /**
     * Validate that the target table {@link BulkUpdate} does not contain a subtable main
     * in its inputs or loops
     *
     * @param nwContext NwContext
     * @param actions Actions in the enclosing {@link LogicBlock}
     * @param action The {@link BulkUpdate} under test
     */
    private static void validateBulkUpdate(
            final @NonNull NwContext nwContext,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull BulkUpdate action) throws NwException {

        // Tables with no subtable mains are skipped before any input is looked at.
        final String updateTable = action.getTable();
        final List<String> subtableMains = getSubtableMainsOnTable(nwContext, updateTable);

        if (subtableMains.isEmpty()) {
            // Table has no subtable mains
            return;
        }

        // Only the bulk update's own inputs are checked; unlike an Update, its DSN is not traced
        // to subtable reads.
        validateInsertInputs(action.getLogicInsertInputs(), subtableMains, updateTable, actions, action);
    }

    /**
     * Validate that the following actions do not operate on a DSN based on a parent record
     * that has subtables.
     *
     * @param nwContext NwContext
     * @param actions Actions in the enclosing {@link LogicBlock}
     */
    private static void validateUpdates(
            final @NonNull NwContext nwContext,
            final @NonNull List<LBActionContractBase> actions) throws NwException {
        final List<Update> updates =
                LBInterfaceUtils.filterToInterfaceImplementors(Update.class, actions);

        NwStream.of(updates).forEach(action ->
            validateUpdate(nwContext, actions, action));
    }

    /**
     * Validate that the following actions do not operate on a DSN based on a parent record
     * that has subtables.
     *
     * @param nwContext NwContext
     * @param actions Actions in the enclosing {@link LogicBlock}
     * @param action The {@link Update} under test
     */
    private static void validateUpdate(
            final @NonNull NwContext nwContext,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull Update action) throws NwException {

        // The DSN's table is found by asking every action which first-level objects it creates and
        // matching the one named like this DSN.
        final String updateDSN = action.getDocSourceName();
            // Get the table for the DSN
            final String updateTable = actions.stream()
            .map(a -> a.accept(CreatesFirstLevelObjectsVisitor.getInstance()).get())
            .flatMap(List::stream)
            .filter(p -> StringUtils.equals(updateDSN, p.getLeft().getName()))
            .map(Pair::getRight)
            .findAny().orElseThrow(() -> new DataTransformValidationException(
                    DataTransformValidationException.ErrorCode.CANNOT_DETERMINE_DSN_TABLE,
                    updateDSN, Objects.toString(actions.indexOf(action))));

        // An Update whose DSN no action creates throws CANNOT_DETERMINE_DSN_TABLE instead of being
        // skipped.
        final List<String> subtableMains = getSubtableMainsOnTable(nwContext, updateTable);

        if (subtableMains.isEmpty()) {
            // Table has no subtable mains
            return;
        }

        validateSubtableMainsAreUnmodifiedOnDSN(subtableMains, updateDSN, actions, action);
    }

    /**
     * Validate that the target table {@link Insert} does not contain a subtable main
     * in its inputs or loops
     *
     * @param nwContext NwContext
     * @param actions Actions in the enclosing {@link LogicBlock}
     * @param lbbMain Main LBB
     */
    private static void validateInserts(
            final @NonNull NwContext nwContext,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull LogicBlockBuilderMain lbbMain) throws NwException {

        final List<Insert> inserts =
                LBInterfaceUtils.filterToInterfaceImplementors(Insert.class, actions);

        NwStream.of(inserts).forEach(action ->
            validateInsert(nwContext, actions, action, lbbMain));
    }

    /**
     * Validate that the target table {@link Insert} does not contain a subtable main
     * in its inputs or loops
     *
     * @param nwContext NwContext
     * @param actions Actions in the enclosing {@link LogicBlock}
     * @param action The {@link Insert} under test.
     * @param lbbMain Main LBB
     */
    private static void validateInsert(
            final @NonNull NwContext nwContext,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull Insert action,
            final @NonNull LogicBlockBuilderMain lbbMain) throws NwException {
        // Temporary targets are exempt. These are recognised by a temp table entry in the builder,
        // a "(temporary table)" marker in the name, or a document scope reference with persistence
        // type "temp".
        final String insertTable = action.getTableSchema();

        if (lbbMain.getTempTableInfo(insertTable) != null || StringUtils.contains(insertTable,"(temporary table)") ||
                (lbbMain.getDocumentScopeReferences().get(action.getDocSourceName()) != null &&
                        "temp".equals(lbbMain.getDocumentScopeReferences().get(action.getDocSourceName()).getPersistenceType()))) {
            // Temp tables are not checked.
            return;
        }

        // This lookup comes after the temp check, so temporary tables never reach the data
        // dictionary lookup.
        final List<String> subtableMains = getSubtableMainsOnTable(nwContext, insertTable);

        if (subtableMains.isEmpty()) {
            // Table has no subtable mains
            return;
        }


        // Inserting from another DSN is checked for subtable activity on that source DSN; an empty
        // or null source skips this part.
        final String insertFromDSN = action.getSourceDocSourceName();
        if (StringUtils.isNotEmpty(insertFromDSN)) {
            validateSubtableMainsAreUnmodifiedOnDSN(subtableMains, insertFromDSN, actions, action);
        }

        // The insert's own field inputs are always checked as well, even after the source DSN
        // check passes.
        validateInsertInputs(action.getInsertInputs(), subtableMains, insertTable, actions, action);
    }

    /**
     * Validate that the given list of inputs does not contain a subtable main of a given table.
     *
     * @param logicInsertInputs List of Insert inputs to check
     * @param subtableMains List of subtable mains to compare against
     * @param updateTable The table in question.
     * @param actions Actions in the enclosing {@link LogicBlock}
     * @param action The {@link Insert} under test.
     */
    private static void validateInsertInputs(
            final @Nullable List<LogicInsertInputs> logicInsertInputs,
            final @NonNull Collection<String> subtableMains,
            final @NonNull String updateTable,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull LBActionContractBase action) throws DataTransformValidationException {
        // Null and empty input lists both pass.
        if (CollectionUtils.isEmpty(logicInsertInputs)) {
            return;
        }

        // An input matches when its field name is one of the subtable main names, compared exactly
        // with no change of case.
        final List<String> modifiedSubtableMains = logicInsertInputs.stream()
            .map(LogicInsertInputs::getFieldName)
            .filter(subtableMains::contains)
            .toList();

        if (!modifiedSubtableMains.isEmpty()) {
            // The message gives the matched fields, the table and the action's index; indexOf
            // returns -1 if the action is not in the list.
            throw new DataTransformValidationException(
                DataTransformValidationException.ErrorCode.SUBTABLE_MAIN_MODIFIED_IN_INPUTS,
                Objects.toString(modifiedSubtableMains),
                updateTable,
                Objects.toString(actions.indexOf(action)));
        }
    }

    /**
     * Ensure that the given action does not target subtable mains or retrieve the full b-table of a subtable main on the DSN.
     * <li>{@link QuerySubtable}</li>
     * <li>{@link AddSubtableRecord}</li>
     * <li>{@link ClearSubtable}</li>
     * <li>{@link Delete}</li>
     *
     * @param subtableMains The list of subtable mains to check
     * @param updateDSN The DSN in question
     * @param actions The actions from the enclosing Transform
     * @param action Action to validate
     *
     * @throws DataTransformValidationException thrown when a subtable main is found on the given DSN
     */
    private static void validateSubtableMainsAreUnmodifiedOnDSN(
            final @NonNull Collection<String> subtableMains,
            final @NonNull String updateDSN,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull LBActionContractBase action) throws DataTransformValidationException {

        // Fetched subtable DSNs are checked before direct add or clear actions, so an error about
        // fetched subtables is reported first.
        checkFetchedSubtables(subtableMains, actions, updateDSN, action);
        checkDirectSubtableModifications(subtableMains, actions, updateDSN, action);
    }

    /**
     * Checks whether a subtable main's full B-table is fetched AND modified
     *
     * @param subtableMains The list of subtable mains to check
     * @param actions The actions from the enclosing Transform
     * @param parentDSN The DSN to check
     * @param action The {@link LBActionContractBase} that is being tested
     */
    private static void checkFetchedSubtables(
            final @NonNull Collection<String> subtableMains,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull String parentDSN,
            final @NonNull LBActionContractBase action) throws DataTransformValidationException {

        // This collects the DSNs built by QuerySubtable actions that read a subtable main off the
        // given parent DSN.
        final List<String> subtableMainDSNs = LBInterfaceUtils
                .filterToInterfaceImplementors(QuerySubtable.class, actions)
                .stream()
                .filter(quesrySubtable -> StringUtils.equals(parentDSN, quesrySubtable.getParentDocSourceName()))
                .filter(quesrySubtable -> subtableMains.contains(quesrySubtable.getParentFieldName()))
                .map(QuerySubtable::getDocSourceName)
                .toList();

        // With no such queries there is nothing for the write or delete checks to match against.
        if (subtableMainDSNs.isEmpty()) {
            // Nothing to check
            return;
        }

        // Writes by any action anywhere in the transform count, not only writes made after the
        // query.
        final Set<String> dsnsWrittenTo = WritesFieldsToDSNs.getFieldsUsedFromCollection(actions).keySet();

        // The message lists the offending DSNs and the indexes of the actions that write to them,
        // found by running each action through the field lookup on its own.
        if (CollectionUtils.containsAny(subtableMainDSNs, dsnsWrittenTo)) {
            // There is an attempt to modify a DSN from a subtable main
            throw new DataTransformValidationException(
                    DataTransformValidationException.ErrorCode.SUBTABLE_MAIN_MODIFIED_ON_DSN,
                    Objects.toString(subtableMainDSNs.stream().filter(dsnsWrittenTo::contains).toList()),
                    Objects.toString(actions.stream()
                            .filter(a -> CollectionUtils.containsAny(subtableMainDSNs, WritesFieldsToDSNs.getFieldsUsedFromCollection(List.of(a)).keySet()))
                            .map(actions::indexOf)
                            .toList()),
                    parentDSN,
                    Objects.toString(actions.indexOf(action)));
        }

        // Only the DeleteFromSubtable action ID is matched; other Delete actions on the same DSN
        // are allowed.
        final List<Delete> deleteFromSubtableMainActions = LBInterfaceUtils
                .filterToInterfaceImplementors(Delete.class, actions)
                .stream()
                .filter(a -> LogicActionID.DeleteFromSubtable == a.getLogicActionID())
                .filter(deleteFromSubtable -> subtableMainDSNs.contains(deleteFromSubtable.getDocSourceName()))
                .toList();

        // A delete from a fetched subtable DSN is treated the same as writing to it.
        if (! deleteFromSubtableMainActions.isEmpty()) {
            throw new DataTransformValidationException(
                    DataTransformValidationException.ErrorCode.SUBTABLE_MAIN_MODIFIED_ON_DSN,
                    Objects.toString(deleteFromSubtableMainActions.stream()
                            .map(Delete::getDocSourceName)
                            .collect(Collectors.toSet())),
                    Objects.toString(deleteFromSubtableMainActions.stream()
                            .map(actions::indexOf)
                            .toList()),
                    parentDSN,
                    Objects.toString(actions.indexOf(action)));
        }
    }

    /**
     * Checks whether a subtable main has modified operations used directly (i.e. {@link ClearSubtable} {@link AddSubtableRecord}).
     *
     * @param subtableMains The list of subtable mains to check
     * @param actions The actions from the enclosing Transform
     * @param parentDSN The DSN to check
     * @param action The {@link LBActionContractBase} that is being tested
     */
    private static void checkDirectSubtableModifications(
            final @NonNull Collection<String> subtableMains,
            final @NonNull List<LBActionContractBase> actions,
            final @NonNull String parentDSN,
            final @NonNull LBActionContractBase action) throws DataTransformValidationException {

        // See if a subtable main is directly used
        final List<AddSubtableRecord> subtableMainInserts = LBInterfaceUtils
                .filterToInterfaceImplementors(AddSubtableRecord.class, actions)
                .stream()
                .filter(addSubtableRecord -> StringUtils.equals(parentDSN, addSubtableRecord.getParentDocSourceName()))
                .filter(addSubtableRecord -> subtableMains.contains(addSubtableRecord.getParentFieldName()))
                .toList();

        // Adding a subtable record under a subtable main of the parent DSN is rejected no matter
        // what the added record contains.
        if (!subtableMainInserts.isEmpty()) {
            // There is an attempt to modify a DSN from a subtable main
            throw new DataTransformValidationException(
                    DataTransformValidationException.ErrorCode.SUBTABLE_MAIN_MODIFIED_ON_DSN,
                    Objects.toString(subtableMainInserts.stream()
                            .map(AddSubtableRecord::getParentFieldName)
                            .collect(Collectors.toSet())),
                    Objects.toString(subtableMainInserts.stream()
                            .map(actions::indexOf)
                            .toList()),
                    parentDSN,
                    Objects.toString(actions.indexOf(action)));
        }

        // See if a subtable main is directly used
        final List<ClearSubtable> subtableMainClears = LBInterfaceUtils
                .filterToInterfaceImplementors(ClearSubtable.class, actions)
                .stream()
                .filter(addSubtableRecord -> StringUtils.equals(parentDSN, addSubtableRecord.getParentDocSourceName()))
                .filter(clearSubtable -> subtableMains.contains(clearSubtable.getParentFieldName()))
                .toList();

        // Clearing works the same way: matching parent DSN and a subtable main parent field is
        // enough to reject it.
        if (!subtableMainClears.isEmpty()) {
            // There is an attempt to modify a DSN from a subtable main
            throw new DataTransformValidationException(
                    DataTransformValidationException.ErrorCode.SUBTABLE_MAIN_MODIFIED_ON_DSN,
                    Objects.toString(subtableMainClears.stream()
                            .map(ClearSubtable::getParentFieldName)
                            .collect(Collectors.toSet())),
                    Objects.toString(subtableMainClears.stream()
                            .map(actions::indexOf)
                            .toList()),
                    parentDSN,
                    Objects.toString(actions.indexOf(action)));
        }
    }
}
