package net.sysaza.customization.mergers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableWorkflow;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;

import org.bson.Document;

/**
 * Remaps modifications of workflow detail records whose key no longer matches: the record is
 * looked up by older key definitions and the modification is moved to its current key.
 * Modifications without any matching record are dropped.
 */
public final class ModifiedWorkflowDetailKeyChangePreProcessor implements MergingPreProcessor {
    private static final String WORKFLOW_DETAILS = "WorkflowDetails";
    private static final ObjectDefinition WORKFLOW_DEF = CustomizableWorkflow.getInstance();

    @Override
    public void process(final Document to, final Document from, final CustomizationDelta delta) {
        final Document mods = delta.getModified();
        final CustomizationDelta workflowDetailsDelta = new CustomizationDelta(
                mods.getDocument(WORKFLOW_DETAILS));

        if (workflowDetailsDelta.isEmpty()) {
            return;
        }

        final List<Document> workflowDetails = from.getDocumentList(WORKFLOW_DETAILS);
        final Document workflowDetailMods = workflowDetailsDelta.getModified();
        final Set<String> toRemove = new HashSet<>();
        final Map<String, Document> toAdd = new HashMap<>();

        // Keys that match the current definition stay unchanged. Others are tried against older
        // definitions in order, and the first match wins.
        workflowDetailMods.forEach((key, mod) -> {
            Document record = WORKFLOW_DEF.findMatchingRecord(WORKFLOW_DETAILS, key, workflowDetails);

            if (record == null) {
                // fall back to the V2 and then the V1 key definitions

                record = WORKFLOW_DEF.findMatchingRecord("WorkflowDetailsV2", key, workflowDetails);

                if (record == null) {
                    record = WORKFLOW_DEF.findMatchingRecord("WorkflowDetailsV1", key, workflowDetails);
                }

                if (record == null) {
                    toRemove.add(key);
                } else {
                    // The record found under the old definition is re-keyed under the current
                    // WorkflowDetails definition.
                    final String newKey = WORKFLOW_DEF.getKeyId(WORKFLOW_DETAILS, record);
                    toRemove.add(key);
                    toAdd.put(newKey, (Document) mod);
                }
            }
        });

        // Removals come before additions so a remapped key that collides with a removed one
        // survives. Both run after iteration to avoid changing the map while it is being read.
        toRemove.forEach(workflowDetailMods::remove);
        toAdd.forEach(workflowDetailMods::put);
    }
}
