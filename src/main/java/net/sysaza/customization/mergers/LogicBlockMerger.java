package net.sysaza.customization.mergers;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Class to assist with merging Logic blocks from a customized Document into a mainline Document.
 *
 */
public final class LogicBlockMerger {

    private static final String LOGIC_BLOCK_DATA = "LogicBlockData";
    private static final String LOGIC_BLOCK_ACTIONS = "LogicBlockActions";
    private static final String LOGIC_BLOCK_INSTANCE = "logicInstance";
    private static final String LOGIC_BLOCK_ACTION = "logicAction";
    private static final String LOGIC_BLOCK_CUSTOM_ID = "customizeId";
    private static final String CUSTOM_LOGIC_BLOCK = "Customize Logic Block";
    private static final String LOGIC_BLOCK_INSTANCE_TRUE = "logicInstanceTrue";
    private static final String LOGIC_BLOCK_DISABLED = "disabled";
    private static final String FIRST_CUSTOM_BLOCK_ID = "_FirstCustomizeAction";
    private static final String LAST_CUSTOM_BLOCK_ID = "_LastCustomizeAction";

    private LogicBlockMerger() {
        throw new AssertionError("No Public Constructor");
    }

    /**
     * Method that analyzes the customized document and merges customized Logic Blocks into the
     * mainline Document.
     *
     * @param base   Document version of the mainline Customize Logic Block.
     * @param custom Document version of the customized Logic Block.
     */

    public static void merge(@NonNull final Document base, @NonNull final Document custom) {
        // Base actions are mutated in place. The finished list is then stored on the custom
        // document, not the base one.
        final List<Document> baseActions = DataUtils.getDocList(base.getDocument(LOGIC_BLOCK_DATA),
                LOGIC_BLOCK_ACTIONS, new ArrayList<>());
        final List<Document> customActions = DataUtils.getDocList(
                custom.getDocument(LOGIC_BLOCK_DATA), LOGIC_BLOCK_ACTIONS, new ArrayList<>());

        for (final Document customAction : customActions) {
            final Document customLogicInstance = DataUtils.getDocument(customAction,
                    LOGIC_BLOCK_INSTANCE, new Document());
            final String actionType = customLogicInstance.getString(LOGIC_BLOCK_ACTION, "");

            // Only actions of the customize type are merged. All other custom actions are ignored.
            if (StringUtils.equals(actionType, CUSTOM_LOGIC_BLOCK)) {
                final String customId = customLogicInstance.getString(LOGIC_BLOCK_CUSTOM_ID);
                final int matchingIndex = findMatchingAction(customId, baseActions);

                // A base block with the same customize id takes the custom block's inner actions
                // and disabled flag. The base block keeps its position.
                if (matchingIndex >= 0) {
                    final Document baseAction = DataUtils.getDocument(baseActions.get(matchingIndex),
                            LOGIC_BLOCK_INSTANCE, new Document());

                    final List<Document> customLogicBlock = DataUtils.getDocList(customLogicInstance,
                            LOGIC_BLOCK_INSTANCE_TRUE, new ArrayList<>());
                    final boolean disabled = customLogicInstance.getBoolean(LOGIC_BLOCK_DISABLED,
                            false);
                    baseAction.put(LOGIC_BLOCK_INSTANCE_TRUE, customLogicBlock);
                    baseAction.put(LOGIC_BLOCK_DISABLED, disabled);
                } else if (StringUtils.equals(customId, FIRST_CUSTOM_BLOCK_ID)) {
                    baseActions.add(0, customAction);
                } else if (StringUtils.equals(customId, LAST_CUSTOM_BLOCK_ID)) {
                    baseActions.add(customAction);
                }
            }
        }

        final Document customLBData = custom.getDocument(LOGIC_BLOCK_DATA);

        // If the custom document has no LogicBlockData, the merged list is discarded.
        if (customLBData != null) {
            customLBData.put(LOGIC_BLOCK_ACTIONS, baseActions);
        }
    }

    /**
     * Method that looks for the position in the list actions of the base Document.
     *
     * @param idToMatch Customized Block Ids.
     * @param actions   List of Logic Actions.
     * @return Integer position where the customized logic block is replacing a block in the mainline,
     *         or -1 if there is none.
     */
    public static int findMatchingAction(@Nullable final String idToMatch,
                                         final List<Document> actions) {
        // Returns the first match only. A null id matches a customize action that also has no id,
        // because StringUtils.equals treats two nulls as equal.
        for (int i = 0; i < actions.size(); i++) {
            final Document logicInstance = DataUtils.getDocument(actions.get(i), LOGIC_BLOCK_INSTANCE,
                    new Document());
            final String actionType = logicInstance.getString(LOGIC_BLOCK_ACTION);

            if (StringUtils.equals(actionType, CUSTOM_LOGIC_BLOCK)) {
                final String thisId = logicInstance.getString(LOGIC_BLOCK_CUSTOM_ID);

                if (StringUtils.equals(thisId, idToMatch)) {
                    return i;
                }
            }
        }

        return -1;
    }
}
