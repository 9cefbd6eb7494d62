/*
 * Loads one record by nwId and attaches its subtable rows, returning the full record with its
 * children in one document. fetchRecord opens its own connection for the BdmProcessor's type, and
 * try-with-resources closes it on return or on failure. It runs the main query and then one query
 * per subtable, all on that same connection.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * 
 * Static helpers for fetching records.
 *
 */
public class NwSupplierUtils {

    /**
     * Private constructor; the class has only static members.
     */
    private NwSupplierUtils() {}

    /**
     * Fetches a record by nwId, with its subtables expanded.
     * @param nwCtx
     * @param table
     * @param bdm
     * @param nwId
     * @throws NwSysDataAccessException
     */
    public static Document fetchRecord(final NwContext nwCtx, final String table, final BdmProcessor bdm, final String nwId) throws NwException {
        // table must be the table that bdm describes. table drives the main query, while bdm
        // supplies the connection type and the subtable names.
        Document result = null;
        try(NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData())) {
            try(NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table).setStreamMode(true)
                .setFilterCriteria(new Document("nwId", nwId))
                .build()
                .execute(connection)) {

                // Only the first matching row is read.
                if (resultSet.hasNext()) {
                    result = resultSet.next();
                }
            } catch (NwException ex) {
                // Only failures of the main query are rewrapped, as ERROR_QUERYING_TABLE. Subtable
                // query failures propagate as thrown.
                throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.ERROR_QUERYING_TABLE, table);
            }
            // No row for the nwId gives ERROR_GETTING_RECORD naming the table and the id, so
            // callers never receive null.
            if(result == null) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.ERROR_GETTING_RECORD, table, nwId);
            }
            // expand array children
            if(!bdm.getMainList().isEmpty()) {
                for(String subtable: bdm.getMainList()) {
                    List<Document> subtableList = new ArrayList<>();
                    // Children are matched on nwHeaderId equal to the parent's nwId and ordered by
                    // InternalSeq. Example: a subtable Lines with two child rows at InternalSeq 1
                    // and 2 becomes the list [row1, row2] under the key Lines. A subtable with no
                    // rows adds no key at all.
                    try(NwDbQueryResultSet subResults = new NwDbQueryStatementHighLevelBuilder(nwCtx, subtable)
                        .setStreamMode(true)
                        .setFilterCriteria(new Document("nwHeaderId", nwId))
                        .setSortOrder(List.of("InternalSeq"))
                        .build()
                        .execute(connection)) {

                        while(subResults.hasNext()) {
                            subtableList.add(subResults.next());
                        }
                    }
                    if(!subtableList.isEmpty()) {
                        NwServerLogger.trace(() -> String.format("Successfully expanded subtable %s for parent record %s",
                            subtable, nwId));

                        result.put(subtable, subtableList);
                    }
                }
            }

        }
        return result;
    }
}
