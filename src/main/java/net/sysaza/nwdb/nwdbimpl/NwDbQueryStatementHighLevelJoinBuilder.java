package net.sysaza.nwdb.nwdbimpl;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * This is just a marker class that routes the construction of query statements to the general
 * {@link NwDbQueryStatementHighLevelBuilder} class.
 */
public class NwDbQueryStatementHighLevelJoinBuilder extends NwDbQueryStatementHighLevelBuilder {

    /**
     * Creates a new instance using the specified context, table list, primary table, join
     * definition list and join type.
     *
     * @param nwCtx         query context
     * @param tableList     list of tables
     * @param primaryTable  primary table
     * @param joinDefList   join definition list
     * @param joinType      join type
     * @throws NwException if there is an error in building the instance
     */
    public NwDbQueryStatementHighLevelJoinBuilder(
            NwContext nwCtx, List<String> tableList, String primaryTable,
            List<SimpleJoinDef> joinDefList, NwDbConstants.JoinType joinType)
                throws NwException {
        // Passes everything through unchanged. tableList must be non-null and must include
        // primaryTable, since build() requires a BdmType for it in the table map.
        super(nwCtx, tableList, primaryTable, joinDefList, joinType);
    }

}
