/*
 * Walks a relational table upward from one row to its root, following each row's parent field to
 * the row whose primary field holds that value. fetch reads the parent and primary field names
 * from the table's BdmProcessor and rejects tables that lack either. It then hands an empty list
 * to getPathToTop, which queries one row per level and recurses. The list is both the result and
 * the visited set, so rows come back in order from the starting node up to the topmost ancestor
 * found.
 */
package net.sysaza.dataaccess;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.utilities.exceptions.NwSysTreeTraversalException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TreeTraverseHandler {

    public List<Document> fetch(@NonNull NwContext nwCtx, @NonNull String table, @Nullable String startingNode) throws NwException {
        Objects.requireNonNull(nwCtx);
        LogicBlockRunTimeHelpers.errorIfStringIsEmpty("table", table);

        // Validate table is relational
        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        final String parent = bdm.getParentField();
        final String primary = bdm.getPrimaryField();

        // Both field names are needed to match a row and to find its parent, so a table missing
        // either is reported with BDM_NOT_RELATION_TBL instead of being walked.
        if (StringUtils.isEmpty(parent) || StringUtils.isEmpty(primary)) {
            throw new NwSysTreeTraversalException(NwSysTreeTraversalException.ErrorCode.BDM_NOT_RELATION_TBL, table);
        }

        // A row whose parent points back to an already visited row ends the walk
        final List<Document> returnList = new ArrayList<>();
        // A null or empty starting node skips the database entirely and returns an empty list.
        if (!StringUtils.isEmpty(startingNode)) {
            getPathToTop(nwCtx, table, bdm, startingNode, primary, parent, returnList);
        }
        return returnList;
    }

    private static void getPathToTop(@NonNull NwContext nwCtx, @NonNull String table, @NonNull BdmProcessor bdm,
            @NonNull String nodeNwId, @NonNull String primaryField, @NonNull String parentField, @NonNull List<Document> returnList)
            throws NwException {
        Objects.requireNonNull(nwCtx);
        LogicBlockRunTimeHelpers.errorIfStringIsEmpty("table", table);
        Objects.requireNonNull(bdm);
        LogicBlockRunTimeHelpers.errorIfStringIsEmpty("nodeNwId", nodeNwId);
        LogicBlockRunTimeHelpers.errorIfStringIsEmpty("primaryField", primaryField);
        LogicBlockRunTimeHelpers.errorIfStringIsEmpty("parentField", parentField);
        Objects.requireNonNull(returnList);

        NwDbQueryStatement query;
        // Each level opens its own connection, and that connection stays open while the deeper
        // levels recurse, so a path of depth n holds n connections at its deepest point.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData())) {
            // Looks up at most one row whose primary field equals nodeNwId, matching the id as
            // text.
            query = new NwDbQueryStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>(table, bdm.getBdmType())) //
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO) //
                    .setFilterCriteria(new Document(primaryField, nodeNwId)) //
                    .setFieldTypeMap(Map.of(primaryField, NwDataFieldType.TEXT)) //
                    .build();
            try (NwDbQueryResultSet resultSet = query.execute(conn)) {
                // An id with no matching row ends the walk, so a parent reference to a missing row
                // just shortens the path. Example: A's parent is B, B's parent is C and C's parent
                // is empty, which gives [A, B, C]; if C's parent is A instead, A is already in the
                // list and the result is again [A, B, C].
                if (resultSet.hasNext()) {
                    Document row = resultSet.next();
                    returnList.add(row);

                    // Recurse if parent
                    String parentNwId = row.getString(parentField);
                    // Recursion stops at a row with an empty parent field or a parent already visited.
                    if (!StringUtils.isEmpty(parentNwId)
                            && returnList.stream().noneMatch(d -> parentNwId.equals(d.get(primaryField)))) {
                        getPathToTop(nwCtx, table, bdm, parentNwId, primaryField, parentField, returnList);
                    }
                }
            }
        }
    }
}
