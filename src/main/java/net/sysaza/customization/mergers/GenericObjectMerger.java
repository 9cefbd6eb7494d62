/*
 * Applies a customization delta to a target document, first letting each registered pre-processor
 * rewrite the delta in registration order. Plain modified fields are copied straight onto the
 * target. Fields whose value is a subtable delta are merged record by record: deletions first,
 * then additions, then modifications. Each modified record recurses back into merge with its own
 * nested delta, so the pre-processors run again at every level.
 */
package net.sysaza.customization.mergers;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.utilities.DataUtils;

import org.bson.Document;

public final class GenericObjectMerger {
    private final ObjectDefinition objectDef;

    /**
     * Run in the order added: constructor entries come first, then any from addPreProcessor.
     */
    private final List<MergingPreProcessor> preProcessors = new ArrayList<>();

    public GenericObjectMerger(final ObjectDefinition objectDef) {
        this.objectDef = objectDef;
    }

    public GenericObjectMerger(final ObjectDefinition objectDef,
                               final List<MergingPreProcessor> preProcessors) {
        this.objectDef = objectDef;
        // Copies the entries, so later changes to the caller's list do not alter this merger.
        this.preProcessors.addAll(preProcessors);
    }

    public void addPreProcessor(final MergingPreProcessor preProcessor) {
        preProcessors.add(preProcessor);
    }

    public void merge(final Document to, final Document from, final CustomizationDelta delta) {
        preProcessors.forEach(preProcessor -> preProcessor.process(to, from, delta));

        final Document modified = delta.getModified();

        modified.forEach((field, value) -> {
            if (value instanceof Document && CustomizationDelta.isSubtableDelta(value)) {
                final List<Document> toSub = DataUtils.getDocList(to, field, new ArrayList<>());
                final List<Document> fromSub = DataUtils.getDocList(from, field, new ArrayList<>());
                // Missing lists default to empty ones, and the merged list is put back, so a field
                // that was absent from the target now holds the result.
                mergeSubtable(field, toSub, fromSub, new CustomizationDelta((Document) value));
                to.put(field, toSub);
            } else {
                to.put(field, value);
            }
        });
    }

    public void mergeSubtable(final String subTableField,
                              final List<Document> toSub,
                              final List<Document> fromSub,
                              final CustomizationDelta delta) {
        final Document adds = delta.getAdded();
        final Document dels = delta.getDeleted();
        final Document mods = delta.getModified();

        // Deletions run first, so an added record that matches one just deleted is not found in
        // the target and takes the insert path instead of the replace path.
        dels.forEach((key, entry) -> {
            final Document customizedValue = objectDef.findMatchingRecord(subTableField,
                    (Document) entry, toSub);

            if (customizedValue != null) {
                toSub.remove(customizedValue);
            }
        });

        adds.forEach((key, record) -> {
            final Document addedDoc = objectDef.findMatchingRecord(subTableField,
                    (Document) record, toSub);

            // A new record prefers the source's live copy over the record carried in the delta.
            if (addedDoc == null) {
                final Document liveRecord = objectDef.findMatchingRecord(subTableField,
                        (Document) record, fromSub);

                if (liveRecord != null) {
                    toSub.add(liveRecord);
                } else {
                    toSub.add((Document) record);
                }
            } else {
                // The record already exists: replace it with the added one, without its sparse
                // owner and tenant stripe
                toSub.remove(addedDoc);
                ((Document) record).remove("znwSparseOwner");
                ((Document) record).remove("nwTenantStripe");
                toSub.add((Document) record);
            }
        });

        mods.forEach((key, deltaDoc) -> {
            final CustomizationDelta modDelta = new CustomizationDelta((Document) deltaDoc);

            if (modDelta.isEmpty()) {
                return;
            }

            // Modified records are matched by their delta key rather than by record content,
            // unlike deletions and additions.
            final Document toRecord = objectDef.findMatchingRecord(subTableField,
                    key, toSub);
            final Document fromRecord = objectDef.findMatchingRecord(subTableField,
                    key, fromSub);

            // A modified record missing from the target is copied whole from the source. If it is
            // missing from both, the modification is skipped.
            if (toRecord == null && fromRecord != null) {
                toSub.add(fromRecord);
            } else if (toRecord != null) {
                // Edits toRecord in place, so the change shows in toSub without re-adding it.
                merge(toRecord, fromRecord, modDelta);
            }
        });
    }
}
