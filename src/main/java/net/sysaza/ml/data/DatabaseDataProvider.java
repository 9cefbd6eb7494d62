/*
 * Runs one streaming inner-join query over the data-source tables, filtered by the given criteria
 * and sorted on the key -nwCreatedDate. Records are pulled one by one through nextRecord, which
 * converts each to a string map, appends it to data and adds its values to the per-key sets in
 * values. Keys, unique values, the iterator and indexed removal therefore cover only records
 * pulled so far, while size asks the query for its total count. The connection stays open after
 * construction for streaming and is released in close.
 */
package net.sysaza.ml.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.ml.meta.DataSourceDefinition;
import net.sysaza.ml.meta.JoinDefinition;
import net.sysaza.ml.system.MLException;
import net.sysaza.ml.utils.DataUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelJoinBuilder;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DatabaseDataProvider extends DataProvider implements AutoCloseable {

    /**
     * Only the name is set; conn and results stay null, so size, hasNext, nextRecord and close
     * need the query constructor.
     */
    public DatabaseDataProvider(String name) {
        super(name);
    }

    // Fields ------------------

    private final List<Map<String, String>> data;
    private final Map<String, Set<String>> values;
    private NwDbConnection conn;
    private NwDbQueryResultSet results;

    {
        // Runs for both constructors, before their bodies.
        data = new ArrayList<>();
        values = new HashMap<>();
    }

    public DatabaseDataProvider(@NonNull NwContext nwCtx, @NonNull String primaryTable, @NonNull Iterable<DataSourceDefinition> dataSources, @NonNull List<JoinDefinition> joinDefs, @NonNull Document filterCriteria) throws NwException {
        super(primaryTable);
        // Init
        List<String> dataSourceTables = DataSourceDefinition.getDataSourceTables(dataSources);
        // Used here only for its BDM type, which picks the connection.
        var primaryBdm = BdmProcessor.createBdmProcessor(nwCtx, primaryTable);
        List<SimpleJoinDef> groupedJoinDefs = JoinDefinition.groupJoinDefs(joinDefs);

        try {
            conn = NwDbConnection.getConnection(nwCtx, primaryBdm.getBdmType());
            // Stream mode lets records arrive as hasNext and next are called instead of all at
            // once.
            results = new NwDbQueryStatementHighLevelJoinBuilder(nwCtx, dataSourceTables, primaryTable, groupedJoinDefs, NwDbConstants.JoinType.INNER)
                    .setFilterCriteria(filterCriteria)
                    .setSortOrder(List.of("-nwCreatedDate"))
                    .setStreamMode(true)
                    .build()
                    .execute(conn);

        } catch (NwException e) {
            // The error carries only the provider name, taken from the primary table.
            throw new MLException(MLException.MLErrorCode.INVALID_DATA_SOURCE, super.name);
        } finally {
            // A null result means the query did not finish, so the connection is closed here. On
            // success it stays open until close. Errors while closing are ignored so the
            // MLException still propagates.
            if (results == null && conn != null) {
                try {
                    conn.closeConnection();
                } catch (Exception ignored) {
                    // keep the original error
                }
            }
        }

    }

    // Lifecycle ---------------

    @Override
    public void close() throws NwException {
        conn.closeConnection();
        results.close();
    }

    // Get ---------------------

    @Override
    public int size() throws NwException {
        // The count comes from the query result, not from the records pulled into data.
        return (int) results.getTotalRecordCount();
    }

    @Override
    public Collection<String> getKeys() {
        // Empty until nextRecord has run at least once.
        return values.keySet();
    }

    @Override
    public Collection<String> getUniqueValuesFor(String key) {
        // Returns null for a key not yet seen, otherwise the live internal set.
        return values.get(key);
    }

    @Override
    public Map<String, String> getAndRemove(int idx) {
        // Only data shrinks; the removed record's values stay in the sets in values.
        return data.remove(idx);
    }

    // Misc --------------------

    @Override
    public Iterator<Map<String, String>> iterator() {
        return data.iterator();
    }

    @Override
    public boolean hasNext() {
        return results.hasNext();
    }

    @Override
    public Map<String, String> nextRecord() {
        Document nextRecord = results.next();
        Map<String, String> recordMap = DataUtils.convertToMap(nextRecord);
        data.add(recordMap);
        for (var entry : recordMap.entrySet()) {
            // The first time a key appears, it gets an empty set before its value is added.
            values.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
            values.get(entry.getKey()).add(entry.getValue());
        }

        return recordMap;
    }

}
