/*
 * Business event contract that carries the event name and an optional sequential execution key,
 * both read from data fields. The key is held as a logic block variable contract rather than as
 * text. accept hands the contract to the visitor's QueueBusinessEvent overload.
 */
package net.sysaza.generationrules.buildercontracts.actioncontracts.queuebusinessevent;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that queues a business event, with its insert inputs as its payload entries.
 */
@NwDataEnabled
public class QueueBusinessEvent extends LBActionContractBase {

    /** The business event queued. */
    @NwDataField(key = "eventName")
    private String eventName;

    @NwDataField(key = "sequentialExecutionKey")
    private LogicBlockActionVariableContract sequentialExecutionKey;

    /**
     * Null when the data held no event name; no default is substituted.
     */
    public @Nullable String getEventName() {
        return eventName;
    }

    /**
     * Returns null when no key was set, the same as getEventName, so a missing key must be handled
     * by the caller.
     */
    public @Nullable LogicBlockActionVariableContract getSequentialExecutionKey() {
        return sequentialExecutionKey;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
