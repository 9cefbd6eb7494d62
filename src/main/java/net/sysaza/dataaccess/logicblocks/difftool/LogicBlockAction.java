/*
 * Wraps one processed logic action for the diff tool and pairs it with the guid read from its JSON
 * instance and with its parent's guid. Only the guid and parent guid are captured at construction.
 * Function number, JSON data and the true/false path are read from the wrapped action on each
 * call.
 */
package net.sysaza.dataaccess.logicblocks.difftool;

import net.sysaza.dataaccess.logicblocks.difftool.exception.NwSysLBDiffToolException;
import net.sysaza.generationrules.action.LogicBlockProcessedLogicAction;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A class representing an action for the logic block diff tool.
 * This wraps a {@link LogicBlockProcessedLogicAction} which contains the full json action.
 */
public class LogicBlockAction {

    private final String guid;
    private final LogicBlockProcessedLogicAction pla;
    private final String parentGuid;

    public int getFunctionNumber() {
        return pla.getActionNumber();
    }

    public @NonNull String getGuid() {
        return guid;
    }

    public @NonNull Document getJsonActionData() {
        return pla.getLogicActionInstance();
    }

    public @NonNull LogicBlockProcessedLogicAction getPla() {
        return pla;
    }

    public boolean isTruePath() {
        return pla.isTrueFalsePath();
    }

    public @NonNull String getParentGuid() {
        return parentGuid;
    }

    /**
     * A null JSON instance is rejected with MISSING_JSON_IN_PLA before any guid is read. JSON
     * without a "guid" key does not fail; it gets the literal text "Missing guid" instead.
     */
    protected LogicBlockAction(@NonNull final LogicBlockProcessedLogicAction pla,
                               @NonNull final String parentGuid) throws NwSysLBDiffToolException {
        this.pla = pla;
        this.parentGuid = parentGuid;
        final Document json = pla.getLogicActionInstance();
        if (json == null) {
            throw new NwSysLBDiffToolException(NwSysLBDiffToolException.ErrorCode.MISSING_JSON_IN_PLA);
        }
        this.guid = json.getString("guid", "Missing guid");
    }

    @Override
    public String toString() {
        // The trailing %n adds a line separator, so strings from several actions joined together
        // print one per line.
        return String.format("FunctionNo: %s Guid: %s, True/False: %s, Parent Guid: %s %n",
                getFunctionNumber(),
                getGuid(),
                isTruePath(),
                getParentGuid());
    }
}
