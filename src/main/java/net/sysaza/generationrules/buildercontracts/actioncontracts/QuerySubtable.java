package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the fetch of the records of a subtable (the parent field of the parent doc source's
 * record; its table the subtable), each in turn under its doc source name.
 */
@NwDataEnabled
public class QuerySubtable extends SubtableActionContractBase {

    /**
     * The parent doc source and parent field come from SubtableActionContractBase; the
     * QuerySubtable overload of the visitor is taken here.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
