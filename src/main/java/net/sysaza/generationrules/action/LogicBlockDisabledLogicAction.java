package net.sysaza.generationrules.action;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A disabled action of a logic block: it keeps its number and place in the tree but is not built,
 * and the actions nested in it are not visited.
 */
public class LogicBlockDisabledLogicAction extends LogicBlockProcessedLogicAction {

    /**
     * This takes a function number just like an enabled action, so the numbers of later actions do
     * not shift. Nothing but the class itself marks the action disabled.
     */
    public LogicBlockDisabledLogicAction(@Nullable String logicActionSubType, int levelNo, int seqNo, int parentActionNumber,
                                         int functionNo, boolean trueFalsePath, @Nullable Document logicActionInstance,
                                         @Nullable String guid) {
        super(logicActionSubType, levelNo, seqNo, parentActionNumber, functionNo, trueFalsePath, logicActionInstance, guid);
    }
}
