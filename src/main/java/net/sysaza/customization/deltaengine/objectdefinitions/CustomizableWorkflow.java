package net.sysaza.customization.deltaengine.objectdefinitions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.customization.mergers.MergingPreProcessor;
import net.sysaza.customization.mergers.ModifiedWorkflowDetailKeyChangePreProcessor;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The customizable parts of a workflow (WorkflowHeader): a transition (WorkflowDetails) is identified
 * by its states, trigger and workflow type. "WorkflowDetailsV2" and "WorkflowDetailsV1" are the
 * former keys of transitions, kept to remap customizations made under them.
 */
public final class CustomizableWorkflow extends ObjectDefinition {

    private static final CustomizableWorkflow INSTANCE = new CustomizableWorkflow();

    private CustomizableWorkflow() {
        // A current transition is identified by six fields. WorkflowDetailsV2 lacks WorkflowType,
        // and WorkflowDetailsV1 has only the two states.
        super(Map.of(
            "WorkflowDetails", List.of("WorkflowFromState", "WorkflowFromStateType", "WorkflowToState", "WorkflowToStateType",
                "WorkflowTriggerType", "WorkflowType"),
            "WorkflowDetailsV2", List.of("WorkflowFromState", "WorkflowFromStateType", "WorkflowToState", "WorkflowToStateType",
                "WorkflowTriggerType"),
            "WorkflowDetailsV1", List.of("WorkflowFromState", "WorkflowToState")));
    }

    public static CustomizableWorkflow getInstance() {
        return INSTANCE;
    }

    @Override
    public List<MergingPreProcessor> getPreProcessors() {
        // Builds a new list on each call. The preprocessor maps transitions stored under the V1
        // and V2 keys to the current key.
        List<MergingPreProcessor> preProcessors = new ArrayList<>();
        preProcessors.add(new ModifiedWorkflowDetailKeyChangePreProcessor());
        return preProcessors;
    }

    /**
     * A row of a transition's post-run logic blocks, compared by content; rows order by their logic
     * block, then by their content.
     */
    public static final class PostRunLogicBlocksSubtable implements Comparable<PostRunLogicBlocksSubtable> {

        /**
         * Held by reference, so a later change to the document changes this row's order, equality
         * and hash.
         */
        private final Document row;

        public PostRunLogicBlocksSubtable(@NonNull Document row) {
            this.row = row;
        }

        @Override
        public int compareTo(@NonNull PostRunLogicBlocksSubtable other) {
            // StringUtils.compare puts null first, so rows without a logic block sort before the
            // rest.
            int byLogicBlock = StringUtils.compare(row.getString("WorkflowLogicBlock"), other.row.getString("WorkflowLogicBlock"));
            // Ties are broken by the JSON text, so two different rows under the same block do not
            // compare as 0. The JSON follows key order, which Document.equals ignores.
            return byLogicBlock != 0 ? byLogicBlock : row.toJson().compareTo(other.row.toJson());
        }

        @Override
        public boolean equals(Object o) {
            // The class is final, so instanceof admits only this class.
            return o instanceof PostRunLogicBlocksSubtable && row.equals(((PostRunLogicBlocksSubtable) o).row);
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since both rest on the row.
            return Objects.hashCode(row);
        }
    }
}
