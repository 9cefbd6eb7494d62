package net.sysaza.generationrules.buildercontracts.actioncontracts.query;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts.LogicQuery;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract base of the fetches: each record its expressions select on its table is held in turn
 * under its doc source name while its true actions run; when it selects none, its false actions
 * run.
 */
@NwDataEnabled
public abstract class AbstractQuery extends LBActionContractBase {

    /** The sort of the records read, as a dynamic sort's elements. */
    @NwDataField(key = "logicQuery")
    private List<LogicQuery<?>> sortElements;

    /**
     * @return the table read
     */
    public String getTable() {
        // The table is the action's logic schema; there is no separate table field, so changing
        // the schema changes the table read.
        return getLogicSchema();
    }

    /**
     * Null when no sort was given. The data key is logicQuery, not sortElements.
     */
    public @Nullable List<LogicQuery<?>> getSortElements() {
        return sortElements;
    }
}
