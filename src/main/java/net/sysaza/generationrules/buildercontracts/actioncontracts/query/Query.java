package net.sysaza.generationrules.buildercontracts.actioncontracts.query;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the fetch of records (also the fetch with lock).
 */
@NwDataEnabled
public class Query extends AbstractQuery {

    /**
     * The same contract serves the fetch with lock, so both reach the visitor as Query.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
