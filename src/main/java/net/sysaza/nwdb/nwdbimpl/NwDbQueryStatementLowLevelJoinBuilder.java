package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is just a marker class that routes the construction of joined query statements to the
 * general {@link NwDbQueryStatementLowLevelBuilder} class. Fields of the joined tables are named
 * "table$field" in the field type map.
 */
public class NwDbQueryStatementLowLevelJoinBuilder extends NwDbQueryStatementLowLevelBuilder {

    /**
     * @param nwCtx         query context
     * @param tableMap      the tables of the query and their types
     * @param primaryTable  primary table
     * @param joinDefList   join definition list
     * @param joinType      join type
     * @throws NwException if there is an error in building the instance
     */
    public NwDbQueryStatementLowLevelJoinBuilder(@NonNull NwContext nwCtx, @NonNull Map<String, BdmType> tableMap,
            @NonNull String primaryTable, @NonNull List<SimpleJoinDef> joinDefList, NwDbConstants.JoinType joinType)
            throws NwException {
        // Only makes the join constructor public; it adds no behaviour. Joined fields are keyed
        // "table$field" in the field type map.
        super(nwCtx, tableMap, primaryTable, joinDefList, joinType);
    }
}
