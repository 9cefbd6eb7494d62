/*
 * Runs before merging to rewrite the ListFieldSelection part of a modified delta, so its keys
 * match how the source document's records are keyed now. It uses the shared application object
 * definition for lookups and key building, gathers changes during iteration and applies them in a
 * batch at the end.
 */
package net.sysaza.customization.mergers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableApplication;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;

import org.bson.Document;

/**
 * Remaps modifications of ListFieldSelection records whose key no longer matches: the record is
 * looked up by the old key definition and the modification is moved to its current key.
 * Modifications without any matching record are dropped.
 */
public final class ModifiedListViewKeyChangePreProcessor implements MergingPreProcessor {
    private static final String LIST_FIELD_SELECTION = "ListFieldSelection";
    private static final String LIST_FIELD_SELECTION_OLD = "ListFieldSelectionOld";
    private static final ObjectDefinition APP_DEF = CustomizableApplication.getInstance();

    @Override
    public void process(final Document to, final Document from, final CustomizationDelta delta) {
        final Document mods = delta.getModified();
        final CustomizationDelta listViewFieldDelta = new CustomizationDelta(
                mods.getDocument(LIST_FIELD_SELECTION));

        if (listViewFieldDelta.isEmpty()) {
            return;
        }

        // Records are looked up in the source document, not the target.
        final List<Document> listViewFields = from.getDocumentList(LIST_FIELD_SELECTION);
        final Document listViewFieldMods = listViewFieldDelta.getModified();
        final Set<String> toRemove = new HashSet<>();
        final Map<String, Document> toAdd = new HashMap<>();

        listViewFieldMods.forEach((key, mod) -> {
            Document record = APP_DEF.findMatchingRecord(LIST_FIELD_SELECTION, key, listViewFields);

            // Keys that still match under the current definition stay as they are.
            if (record == null) {
                record = APP_DEF.findMatchingRecord(LIST_FIELD_SELECTION_OLD, key, listViewFields);

                if (record == null) {
                    toRemove.add(key);
                } else {
                    final String newKey = APP_DEF.getKeyId(LIST_FIELD_SELECTION, record);
                    toRemove.add(key);
                    toAdd.put(newKey, (Document) mod);
                }
            }
        });

        // Deferred so the Document is not changed while forEach walks it. Removing before adding
        // keeps remapped entries: key A remapped to B survives even when B itself was unmatched
        // and queued for removal.
        toRemove.forEach(listViewFieldMods::remove);
        toAdd.forEach(listViewFieldMods::put);
    }
}
