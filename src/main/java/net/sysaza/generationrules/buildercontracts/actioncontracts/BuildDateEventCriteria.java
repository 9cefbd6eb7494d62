package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that builds the named criteria of the calendar events whose dates a
 * FindDate excludes: an event whose name matches one of its event names, or whose description
 * matches one of its event descriptions (text operands; "*" stands for any text).
 */
@NwDataEnabled
public class BuildDateEventCriteria extends LBActionContractBase {

    /**
     * The criteria are built under this name for a FindDate to refer to.
     */
    @NwDataField(key = "dateEventCriteriaName")
    private String dateEventCriteriaName;

    @NwDataField(key = "eventNames")
    private List<LogicBlockActionVariableContract> eventNames;

    @NwDataField(key = "eventDescriptions")
    private List<LogicBlockActionVariableContract> eventDescriptions;

    public String getDateEventCriteriaName() {
        return dateEventCriteriaName;
    }

    /**
     * A missing list reads as empty, never null. A stored list is returned itself, so changes to
     * it change this contract.
     */
    public @NonNull List<LogicBlockActionVariableContract> getEventNames() {
        return eventNames == null ? List.of() : eventNames;
    }

    /**
     * Same as the event names: empty when absent, and the stored list otherwise.
     */
    public @NonNull List<LogicBlockActionVariableContract> getEventDescriptions() {
        return eventDescriptions == null ? List.of() : eventDescriptions;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
