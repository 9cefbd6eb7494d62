package net.sysaza.logicblocks.datatransform;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BulkUpdate;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Insert;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Update;
import net.sysaza.generationrules.buildercontracts.interfaces.CreatesFirstLevelObjectsVisitor;
import net.sysaza.generationrules.buildercontracts.interfaces.LBInterfaceUtils;
import net.sysaza.generationrules.buildercontracts.interfaces.WritesFieldsToDSNs;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validates that the Actions of a Data Transform do not modify Translatable Text fields, either through Insert
 * Inputs or by writing them on a DSN.
 */
public final class PreventTranslatableTextModificationsFromDataTransforms {
    /**
     * Static-only utility; the private constructor keeps it from being instantiated.
     */
    private PreventTranslatableTextModificationsFromDataTransforms() { }

    /**
     * Prepares a list of fields that are Translatable Texts, so the other methods can validate Actions against them.
     *
     * The semantic of this method considers any fields of the following types to the Translatable Texts:
     * <ul>
     *     <li>{@link DataItemType#TranslatableText}</li>
     *     <li>{@link DataItemType#TranslatableTextArea}</li>
     *     <li>{@link DataItemType#TranslatableTextEditor}</li>
     * </ul>
     *
     * @param nwContext The NwContext.
     * @param table The table for which we want to get the Translatable Text in.
     * @return A list with the fields that are Translatable Texts.
     * @throws NwException In case there was a failure getting the BDM data.
     */
    static List<String> getTranslatableTextsOnTable(@NonNull NwContext nwContext, @NonNull String table) throws NwException {
        // One BDM lookup per call, so each Action on a Translatable Text table triggers its own
        // lookup; nothing is cached between Actions.
        BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(nwContext, table);

        // The result keeps BDM order and is empty when the table has none of the three types.
        return NwStream.of(bdmProcessor.getDataList())
                .filter(item -> item.getDataItemType() == DataItemType.TranslatableText ||
                        item.getDataItemType() == DataItemType.TranslatableTextArea ||
                        item.getDataItemType() == DataItemType.TranslatableTextEditor)
                .map(DataDictBuilder::getName)
                .toList();
    }

    /**
     * Validates that the Actions do not modify any Translatable Texts in ways they should not. I.e. this validation
     * will fail in the following circumstances:
     * <ul>
     *     <li>Any of the Actions has a DSN that gets mapped to the same Table as the Subtable of a Translatable Text,
     *         and they also WRITE to the Translatable Text.</li>
     *     <li>Any of the Actions has as Input an Insert Input to the Translatable Text.</li>
     * </ul>
     *
     * @param nwContext The NwContext.
     * @param actions List with all the Actions in the DT.
     * @throws NwException In case there was a failure getting the BDM data.
     */
    static void validateTranslatableTextsAreUnmodified(@NonNull NwContext nwContext, @NonNull List<LBActionContractBase> actions) throws NwException {
        // Fails fast on null arguments before any BDM lookup is made.
        Objects.requireNonNull(nwContext, "nwContext is required.");
        Objects.requireNonNull(actions, "Actions list is required.");

        // The logic is split into 3 distinct methods each of which is in charge of validating a different set of Actions
        validateBulkUpdates(nwContext, actions);
        // Each helper throws on the first offending Action, so an earlier group's failure hides
        // later ones; Bulk Updates are checked before Updates and Inserts.
        validateUpdates(nwContext, actions);
        validateInserts(nwContext, actions);
    }

    // Bulk Update Actions will be ignored unless they affect a processor that has Translatable Texts
    private static void validateBulkUpdates(@NonNull NwContext nwContext, @NonNull List<LBActionContractBase> actions) throws NwException {
        // Each Action is checked on its own but against the full list, since DSN and error index
        // lookups need every Action.
        NwStream.of(LBInterfaceUtils.filterToInterfaceImplementors(BulkUpdate.class, actions))
                .forEach(action -> validateBulkUpdate(nwContext, actions, action));
    }

    // Bulk Update will only fail if the Logic Inputs include any Translatable Texts
    private static void validateBulkUpdate(@NonNull NwContext nwContext, @NonNull List<LBActionContractBase> actions, @NonNull BulkUpdate action) throws NwException {
        // The table comes straight from the Action, so no DSN resolution is needed, unlike a plain
        // Update.
        String updateTable = action.getTable();
        List<String> translatableTexts = getTranslatableTextsOnTable(nwContext, updateTable);
        if (translatableTexts.isEmpty()) {
            // No Translatable Texts
            return;
        }

        // Only the Logic Insert Inputs are checked here; a Bulk Update's DSN is not.
        validateInsertInputs(action.getLogicInsertInputs(), translatableTexts, actions, action);
    }

    // Updates will be Ignored unless they affect a processor that has Translatable Texts
    private static void validateUpdates(@NonNull NwContext nwContext, @NonNull List<LBActionContractBase> actions) throws NwException {
        // Checked in list order, so the first offending Update decides the error.
        NwStream.of(LBInterfaceUtils.filterToInterfaceImplementors(Update.class, actions))
                .forEach(action -> validateUpdate(nwContext, actions, action));
    }

    // Just validate that the Update has no Translatable Texts in the DSNs it updates
    private static void validateUpdate(@NonNull NwContext nwContext, @NonNull List<LBActionContractBase> actions, @NonNull Update action) throws NwException {
        // An Update names only a DSN; its table has to be resolved from the first level objects of
        // all the Actions.
        String updateDSN = action.getDocSourceName();

        // Find the Update's Table
        String updateTable = actions.stream()
                .map(a -> a.accept(CreatesFirstLevelObjectsVisitor.getInstance()).get())
                .flatMap(Collection::stream) // Create a stream with all the first level objects across all Actions in list
                .filter(p -> StringUtils.equals(updateDSN, p.getLeft().getName())) // Only get the first level objects that match the Update's DSN
                .map(Pair::getRight) // Map to the table they are writing
                .findAny() // There should only be one of these
                .orElseThrow(() -> new DataTransformValidationException(
                        DataTransformValidationException.ErrorCode.CANNOT_DETERMINE_DSN_TABLE,
                        updateDSN,
                        Objects.toString(actions.indexOf(action))));

        // Runs only after the table was resolved; when no Action declares the DSN,
        // CANNOT_DETERMINE_DSN_TABLE is thrown first, even for tables with no Translatable Texts.
        List<String> translatableTexts = getTranslatableTextsOnTable(nwContext, updateTable);
        if (translatableTexts.isEmpty()) {
            // No Translatable Texts
            return;
        }

        // For Updates only the fields written on the DSN are checked, not insert inputs.
        validateSubtableMainsAreUnmodifiedOnDSN(translatableTexts, updateDSN, actions, action);
    }

    // Validate Inserts that we can determine the bulk insert DSN against Translatable Texts on TT fields
    private static void validateInserts(@NonNull NwContext nwContext, @NonNull List<LBActionContractBase> actions) throws NwException {
        // Inserts are checked last, so Bulk Update and Update failures take precedence.
        NwStream.of(LBInterfaceUtils.filterToInterfaceImplementors(Insert.class, actions))
                .forEach(action -> validateInsert(nwContext, actions, action));
    }

    // Does the actual work for #validateInserts
    private static void validateInsert(@NonNull NwContext nwContext, @NonNull List<LBActionContractBase> actions, @NonNull Insert action) throws NwException {
        // An Insert on a table without Translatable Texts returns early, so its source DSN is
        // never resolved.
        String insertTable = action.getTableSchema();
        List<String> translatableTexts = getTranslatableTextsOnTable(nwContext, insertTable);
        if (translatableTexts.isEmpty()) {
            // Insert is not on a Table or Subtable with any Translatable Texts on it
            return;
        }

        // First of all, validate that the bulk insert DSN does not write any Translatable Texts [if applicable].
        String insertFromDSN = action.getSourceDocSourceName();
        // A null or empty source DSN means there is no bulk insert DSN, and only the Insert Inputs
        // are checked.
        if (StringUtils.isNotEmpty(insertFromDSN)) {
            // The DSN check runs before the inputs, so a DSN violation is reported even when the
            // inputs also touch Translatable Texts.
            validateSubtableMainsAreUnmodifiedOnDSN(translatableTexts, insertFromDSN, actions, action);
        }

        // Now validate the inserts inputs against any potentially problematic Translatable Text
        validateInsertInputs(action.getInsertInputs(), translatableTexts, actions, action);
    }

    // Verifies that no Insert Input uses one of the Translatable Texts
    private static void validateInsertInputs(@Nullable List<LogicInsertInputs> logicInsertInputs, @NonNull Collection<String> translatableTexts, @NonNull List<LBActionContractBase> actions, @NonNull LBActionContractBase action) throws DataTransformValidationException {
        // Null and empty input lists both pass.
        if (CollectionUtils.isEmpty(logicInsertInputs)) {
            // Insert has no Insert Inputs
            return;
        }

        // If there is some intersection between a field being written and a Translatable Text on the record, that is
        // a problem: Throw.
        List<String> modifiedTranslatableTexts = logicInsertInputs.stream()
                .map(LogicInsertInputs::getFieldName)
                // Only include fields we are writing to
                .filter(translatableTexts::contains)
                .toList();

        // Every offending field is gathered before throwing, so the message lists them all, for
        // example [Name, Description]. A field written twice shows up twice.
        if (!modifiedTranslatableTexts.isEmpty()) {
            // The action index is its position in the full Actions list, found with indexOf, so it
            // is the first equal element.
            throw new DataTransformValidationException(
                    DataTransformValidationException.ErrorCode.TRANSLATABLE_TEXT_MODIFIED_IN_INPUTS,
                    Objects.toString(modifiedTranslatableTexts),
                    Objects.toString(actions.indexOf(action)));
        }
    }

    // Verifies that the indicated DSN does not ask to write a Translatable Text we care about
    private static void validateSubtableMainsAreUnmodifiedOnDSN(@NonNull Collection<String> translatableTexts, @NonNull String updateDSN, @NonNull List<LBActionContractBase> actions, @NonNull LBActionContractBase action) throws DataTransformValidationException {
        // A DSN that no Action writes has no entry in the map and is treated as writing no fields.
        // A Set keeps each field name only once in the message.
        Set<String> translatableTextsWritten = Optional.ofNullable(WritesFieldsToDSNs.getFieldsUsedFromCollection(actions).get(updateDSN))
                .stream()
                .flatMap(Collection::stream)
                .filter(translatableTexts::contains)
                .collect(Collectors.toSet());

        // Any Translatable Text written on the DSN fails, whatever table the DSN maps to.
        if (!translatableTextsWritten.isEmpty()) {
            throw new DataTransformValidationException(
                    DataTransformValidationException.ErrorCode.TRANSLATABLE_TEXT_MODIFIED_ON_DSN,
                    Objects.toString(translatableTextsWritten),
                    updateDSN,
                    Objects.toString(actions.indexOf(action))
            );
        }
    }
}
