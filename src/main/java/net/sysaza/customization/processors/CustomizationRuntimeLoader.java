/*
 * Merges a base artifact with its customized copy at runtime and leaves the result in the
 * customized document. For LogicBlocks, process hands both documents to a dedicated merger. Every
 * other table goes through a GenericObjectMerger driven by the customization's stored delta. After
 * that merge, system fields, translatable fields, subtable row order and, for Lookups, key-row ids
 * are carried over from the customization, and the delta is written back. prepareApplication is
 * separate and static: it widens an application's stored delta with rows the customization adds
 * relative to the stored record.
 */
package net.sysaza.customization.processors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.DeltaEngine;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.deltaengine.objectschemas.ObjectSchema;
import net.sysaza.customization.mergers.AutoHealingPreProcessor;
import net.sysaza.customization.mergers.GenericObjectMerger;
import net.sysaza.customization.mergers.LogicBlockMerger;
import net.sysaza.customization.mergers.MergingPreProcessor;
import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This class takes in the base and customized artifacts, applies the required transform and prepare the object
 *
 */
public final class CustomizationRuntimeLoader {

    /**
     * List of fields that needs to be preserved from Customized object.
     */
    private static final List<String> SYSTEM_TRANSFERS = new ArrayList<>(24);
    /**
     * Application subtables whose added rows prepareApplication folds into the customization's
     * stored delta.
     */
    private static final List<String> APPLICATION_FIELDS;

    ObjectDefinition objectDefinition;
    ObjectSchema objectSchema;
    List<MergingPreProcessor> preProcessors = new ArrayList<>();

    static {
        SYSTEM_TRANSFERS.add("nwHeaderId");
        SYSTEM_TRANSFERS.add("nwTenantStripe");
        SYSTEM_TRANSFERS.add("Lifecycle");
        SYSTEM_TRANSFERS.add("nwCreatedByUser");
        SYSTEM_TRANSFERS.add("nwLastModifiedByUser");
        SYSTEM_TRANSFERS.add("nwLastModifiedDate");
        SYSTEM_TRANSFERS.add("ObjectStamp");
        SYSTEM_TRANSFERS.add("ObjectOwner");
        SYSTEM_TRANSFERS.add("ObjectStatus");
        SYSTEM_TRANSFERS.add("ObjectStatusWork");
        SYSTEM_TRANSFERS.add("BaseObjectStamp");
        SYSTEM_TRANSFERS.add("InternalSeq");
        SYSTEM_TRANSFERS.add("IsCustomization");
        SYSTEM_TRANSFERS.add("ParentObjectApp");
        SYSTEM_TRANSFERS.add("ParentObjectSetting");
        SYSTEM_TRANSFERS.add("ParentObject");
        SYSTEM_TRANSFERS.add("ParentObjectBlock");
        SYSTEM_TRANSFERS.add("ParentObjectTable");
        SYSTEM_TRANSFERS.add("ParentObjectViewConfiguration");
        SYSTEM_TRANSFERS.add("ParentObjectReport");
        SYSTEM_TRANSFERS.add("ParentObjectWorkflowHeader");
        SYSTEM_TRANSFERS.add("ParentObjectBusinessEvent");
        SYSTEM_TRANSFERS.add("ObjectLifecycleParent");
        SYSTEM_TRANSFERS.add("UserLock");
        SYSTEM_TRANSFERS.add("ReleasedWith");
        SYSTEM_TRANSFERS.add("Deprecate");
        SYSTEM_TRANSFERS.add("DeprecatedWith");

        APPLICATION_FIELDS = new ArrayList<>(5);
        APPLICATION_FIELDS.add("FieldSelection");
        APPLICATION_FIELDS.add("SchemaListFieldSelection");
        APPLICATION_FIELDS.add("ListFieldSelection");
        APPLICATION_FIELDS.add("SettingsFields");
        APPLICATION_FIELDS.add("CardLayoutFieldSelection");
    }

    public CustomizationRuntimeLoader(ObjectDefinition objectDefinition, ObjectSchema objectSchema) {
        this.objectDefinition = objectDefinition;
        this.objectSchema = objectSchema;
        // The list is handed, in this order, to each GenericObjectMerger built in process:
        // auto-healing first, then the definition's own pre-processors.
        this.preProcessors.add(new AutoHealingPreProcessor(objectSchema));
        this.preProcessors.addAll(objectDefinition.getPreProcessors());
    }

    /**
     * This method calculates the merge between base and custom and transfers the system fields
     *
     * @param table  of the base and custom passed in
     * @param base   JSON representation of the base obejct
     * @param custom JSON representation of the customized object
     */
    public void process(String table, Document base, Document custom) {

        // LogicBlocks skip every step below, so no system or translation fields are transferred
        // and custom is not replaced by base.
        if (StringUtils.equals(table, "LogicBlocks")) {
            LogicBlockMerger.merge(base, custom);
        } else {
            GenericObjectMerger merger = new GenericObjectMerger(objectDefinition, preProcessors);
            // The delta is read from the customization before merging; the same object is passed
            // to the merger and later written back onto base.
            CustomizationDelta delta = new CustomizationDelta(custom.getDocument("nwObjectDelta"));
            merger.merge(base, custom, delta);
            // System fields are copied after the merge so the customization's values replace
            // whatever the merge produced.
            transferSystemFields(base, custom);
            transferTranslationFields(base, custom);
            maintainSubtableOrder(base, custom, objectDefinition);

            // Runs after reordering, so it only changes nwIds and system fields, not the row order
            // of LookupKeys.
            if (StringUtils.equals("Lookups", table)) {
                processSubtableMain("LookupKeys", base, custom);
            }

            base.put("nwObjectDelta", delta.asDocument());

            // custom is emptied and refilled from base, so callers holding the custom reference
            // see the merged result. Map.putAll is shallow, so both documents then share the same
            // nested values.
            custom.clear();
            custom.putAll(base);
        }
    }

    /**
     * To prepare the the Applications, Schema deltas needs to be combined. So this method just creates a custom Delta
     * as a superset of both.
     *
     * @param nwCtx       Execution context
     * @param deltaEngine the delta engine responsible for creating the delta chain
     * @param custom      Latest customized object
     * @throws NwException exception
     */
    public static void prepareApplication(NwContext nwCtx,
            DeltaEngine deltaEngine,
            Document custom) throws NwException {

        // The stored record under the customization's nwId is compared with custom, and the
        // resulting delta lists every row the customization could have added.
        Document unProcessedApp = CustomizationDBUtils.fetchObjectById(
                nwCtx,
                "Applications",
                custom.getString("nwId"));

        CustomizationDelta possibleDelta = deltaEngine.build(unProcessedApp, custom);
        Document possibleMods = possibleDelta.getModified();

        CustomizationDelta currentDelta = new CustomizationDelta(custom.getDocument("nwObjectDelta"));
        Document currentMods = currentDelta.getModified();

        // Only listed subtables present in the possible delta's modified section are touched.
        // Example: possible adds {a, b} and current adds {b} give current adds {a, b}, with b
        // keeping its current value.
        APPLICATION_FIELDS.forEach(subTable -> {
            if (possibleMods.containsKey(subTable)) {
                Document possibleAdds = new CustomizationDelta(possibleMods.getDocument(subTable)).getAdded();

                CustomizationDelta currentSubDelta = new CustomizationDelta(currentMods.getDocument(subTable));

                possibleAdds.forEach((key, subDoc) -> {
                    if (!currentSubDelta.getAdded().containsKey(key)) {
                        currentSubDelta.addAdded(key, subDoc);
                    }
                });
                currentSubDelta.setAsSubtable();
                currentMods.put(subTable, currentSubDelta.asDocument());
            }
        });

        // The combined delta replaces the customization's stored nwObjectDelta.
        custom.put("nwObjectDelta", currentDelta.asDocument());
    }

    /**
     * The NwId fields needs to be copied for the subtables to avoid losing noncustomizable fields
     *
     * @param subtable Name of the subtable
     * @param to       base artifact
     * @param from     customized artifact
     */
    private void processSubtableMain(String subtable, Document to, Document from) {
        List<Document> baseSubRecords = to.getDocumentList(subtable);
        List<Document> customSubRecords = from.getDocumentList(subtable);
        baseSubRecords.forEach(baseSubRecord -> {
            // An unmatched base row loses its nwId instead of keeping one the customization does
            // not have.
            Document customRecord = objectDefinition.findMatchingRecord(subtable, baseSubRecord, customSubRecords);
            if (customRecord != null) {
                transferSystemFields(baseSubRecord, customRecord);
            } else {
                baseSubRecord.remove("nwId");
            }
        });
        // The row list is stored back under the same subtable name.
        to.put(subtable, baseSubRecords);
    }

    /**
     * Copy over the non customizable fields
     *
     * @param to   base
     * @param from customized
     */
    private static void transferSystemFields(Document to, Document from) {
        // handleNwId runs before the loop, so listed fields present in from always win; listed
        // fields absent from from leave to's values untouched.
        handleNwId(to, from);
        SYSTEM_TRANSFERS.forEach(field -> {
            if (from.containsKey(field)) {
                to.put(field, from.get(field));
            }
        });
    }

    private void transferTranslationFields(Document base, Document custom) {
        // Translatable fields follow the customization exactly: a field missing from custom is
        // removed from base rather than kept.
        for (String translatableField : objectSchema.getTranslatableFields()) {
            if (custom.containsKey(translatableField)) {
                base.put(translatableField, custom.get(translatableField));
            } else {
                base.remove(translatableField);
            }
        }
    }


    /**
     * Reorders the subtable rows of {@code to} to follow the order of the matching rows in {@code from}.
     */
    private static void maintainSubtableOrder(Document to, Document from, ObjectDefinition objectDefinition) {
        Set<String> subTables = objectDefinition.getDefinedSubtables();
        for (String subTable : subTables) {
            List<Document> toSub = DataUtils.getDocList(to, subTable, new ArrayList<>());
            List<Document> fromSub = DataUtils.getDocList(from, subTable, new ArrayList<>());
            // Null padding makes every index of fromSub a valid swap target in toSub.
            if (toSub.size() < fromSub.size()) {
                int diff = fromSub.size() - toSub.size();
                List<Document> toAdd = Arrays.asList(new Document[diff]);
                toSub.addAll(toAdd);
            }

            // Each matching row is swapped into the position its partner holds in fromSub.
            // Example: to [A,B] and from [B',C',A'] pad to [A,B,null], then become [B,A,null] and
            // [B,null,A]; C' has no match.
            for (int i = 0; i < fromSub.size(); i++) {
                Document fromRecord = fromSub.get(i);
                Document toRecord = objectDefinition.findMatchingRecord(subTable, fromRecord, toSub);
                if (toRecord != null) {
                    int toIndex = toSub.indexOf(toRecord);
                    if (toIndex < toSub.size()) {
                        Collections.swap(toSub, toIndex, i);
                    }
                }
            }

            // Removes every null, the padding and any null already present, leaving [B,A] in the
            // example.
            toSub.removeAll(Collections.singleton(null));
        }
    }

    private static void handleNwId(Document to, Document from) {
        String toId = to.getString("nwId");
        String fromId = from.getString("nwId");
        // There are three cases. If to has no nwId or the same one, every entry of from is copied
        // onto to. If from has no nwId, to's nwId is dropped. Otherwise to takes from's nwId and
        // keeps its other fields.
        if ((StringUtils.isEmpty(toId)) || (StringUtils.equals(toId, fromId))) {
            to.putAll(from);
        } else {
            if (StringUtils.isEmpty(fromId)) {
                to.remove("nwId");
            } else {
                to.put("nwId", fromId);
            }
        }
    }
}
