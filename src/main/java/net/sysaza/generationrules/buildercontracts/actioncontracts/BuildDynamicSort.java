package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts.LogicQuery;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that builds a named sort for later fetches, new on its table or replacing
 * an existing one.
 */
@NwDataEnabled
public class BuildDynamicSort extends LBActionContractBase {

    @NwDataField(key = "dynamicSortType")
    private DynamicObjectType dynamicSortType;

    @NwDataField(key = "dynamicSortName")
    private String dynamicSortName;

    /**
     * The sort elements are stored under logicQuery, not under a sort key.
     */
    @NwDataField(key = "logicQuery")
    private List<LogicQuery<?>> sortElements;

    public @Nullable DynamicObjectType getDynamicSortType() {
        return dynamicSortType;
    }

    public String getDynamicSortName() {
        return dynamicSortName;
    }

    /**
     * @return the table sorted, for a new sort
     */
    public String getTable() {
        // Taken from the logic schema and used only for a new sort. A replacement keeps the table
        // of the sort it replaces.
        return getLogicSchema();
    }

    /**
     * Unlike the list getters of the other contracts, this returns null when the key is absent,
     * not an empty list.
     */
    public @Nullable List<LogicQuery<?>> getSortElements() {
        return sortElements;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
