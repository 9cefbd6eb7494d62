/*
 * Builds a named dynamic sort in three steps. The table is taken from an existing dynamic sort of
 * the same name or from the contract, the contract's sort elements are flattened into a list of
 * field strings, and the table and list are stored under that name with the dynamic sort provider.
 * The package-visible sortElements does the flattening and can expand other dynamic sorts and
 * received sorts, so a stored sort may embed the fields of earlier ones.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BuildDynamicSort;
import net.sysaza.generationrules.buildercontracts.actioncontracts.DynamicObjectType;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts.DynamicSort;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts.LogicQuery;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts.ReceivedSort;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts.RegularSort;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class BuildDynamicSortExecutable implements ExecutableAction {

    private BuildDynamicSortExecutable() {
    }

    private static final BuildDynamicSortExecutable INSTANCE = new BuildDynamicSortExecutable();

    static BuildDynamicSortExecutable getInstance() {
        return BuildDynamicSortExecutable.INSTANCE;
    }

    @Override
    public void run(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        BuildDynamicSort contract = ExecutableAction.safeContractCast(BuildDynamicSort.class, contractBase);
        String dynamicSortTable;
        // For an EXISTING sort the table comes from what the provider already holds under this
        // name and the contract's own table is ignored; put below then stores the new elements
        // under that name and table.
        if (contract.getDynamicSortType() == DynamicObjectType.EXISTING) {
            dynamicSortTable = lb.getDynamicSortProvider().getSortTable(contract.getDynamicSortName());
        } else {
            dynamicSortTable = contract.getTable();
        }

        List<String> sortElements = sortElements(lb, dynamicSortTable, contract.getSortElements());
        lb.getDynamicSortProvider().put(contract.getDynamicSortName(), dynamicSortTable, sortElements);

    }

    /**
     * The sort fields of sort elements, as a fetch takes them; the received sort is read for the
     * table.
     */
    static @NonNull List<String> sortElements(final @NonNull MetadataDrivenLogicBlock lb, final String table,
                                              final @Nullable List<LogicQuery<?>> elements) throws NwException {
        // A null element list yields an empty list rather than null, and elements are appended in
        // their given order.
        List<String> sortElements = new ArrayList<>();

        if (elements != null) {
            for (LogicQuery<?> logicQuery : elements) {
                if (logicQuery instanceof RegularSort regularSort) {
                    // A regular sort with an empty field name adds nothing; for a field Name, a
                    // SORTD query adds -Name and any other query type adds Name.
                    if (!StringUtils.isEmpty(regularSort.getFieldName())) {
                        if (logicQuery.getQueryType() == LogicQuery.QueryType.SORTD) {
                            sortElements.add("-" + regularSort.getFieldName());
                        } else {
                            sortElements.add(regularSort.getFieldName());
                        }
                    }
                } else if (logicQuery instanceof DynamicSort dynamicSort) {
                    // Splices in the elements already stored for the named dynamic sort, in their
                    // stored order, so the result reflects that sort as it has been built so far.
                    sortElements.addAll(lb.getDynamicSortProvider().getSortElements(dynamicSort.getName()));
                } else if (logicQuery instanceof ReceivedSort) {
                    // Received sorts are looked up for the given table; a dynamic sort passes the
                    // table of its EXISTING or contract choice.
                    sortElements.addAll(lb.getReceivedSortList(table));
                }
            }
        }

        return sortElements;
    }
}
