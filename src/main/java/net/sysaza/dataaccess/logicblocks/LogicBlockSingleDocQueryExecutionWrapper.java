package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.appdatacache.tablelookupcache.NwContextTableLookupCache;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;

/**
 * A class that fetches a single record by its unique id, either from the
 * table lookup cache or from the database. The actual data fetch/execution
 * is done in the fetchNext function.
 */
@LogicBlocks
public class LogicBlockSingleDocQueryExecutionWrapper implements LogicBlockQueryExecutionWrapper {
    
    private NwContext nwCtx = null;
    private String tableSchemaName = null;
    private Boolean queryComplete = false;
    private String id = null;
    private List<String> fields = null;
    private NateRecord fetchedNateRecord;
    
    /**
     * Creates the query wrapper for a fetch by id.
     * 
     * @param nwCtx The context for the query operation
     * @param tableSchemaName The owning schema for the record
     * @param id The unique id of the record to fetch
     * @param fields The list of fields to be selected.
     */
    @LogicBlocks
    public LogicBlockSingleDocQueryExecutionWrapper(final NwContext nwCtx, 
            final String tableSchemaName, final Object id, final List<String> fields) {
        super();
        this.nwCtx = nwCtx;
        this.tableSchemaName = tableSchemaName;
        this.fields = fields;
        // A null id is left null so that fetchNext returns an empty list without touching the
        // cache or the database.
        if (id != null) {
            if (!(id instanceof String)) {
                // Non-string ids are keyed by their toString form, so the cache and the fetch both
                // see the same text key.
                this.id = id.toString();
            } else {
                this.id = (String)id;
            }
        }
    }
    
    /**
     * Returns true if the query has been completed
     * 
     * @return true if the query has been completed
     */
    @Override
    @LogicBlocks
    public Boolean isQueryComplete() {
        return this.queryComplete;
    }
    
    /**
     * Fetches the record by id, first from the table lookup cache and
     * otherwise from the database, caching the fetched record.
     * 
     * @return a list of mongo documents which matched the query
     */
    @Override
    @LogicBlocks
    public List<Document> fetchNext() throws NwException {
        List<Document> resultList = new ArrayList<>();
        
        // Without an id there is nothing to fetch.
        if (id == null) {
            return resultList;
        }
        
        /*
         * Try to get the record from the
         * cache instead of directly executing the fetch from the database.
         */
        final NateRecord dataDoc = NwContextTableLookupCache.getTLCacheInstance(this.nwCtx).getTLCacheNateRecord(
                this.tableSchemaName, id, this.nwCtx.getNateId(), this.fields);
        
        // On a cache hit the query is marked complete, since the record is the only result.
        if (dataDoc != null) {
            this.queryComplete = true;
            setFetchedNateRecord(dataDoc);
            resultList.add(dataDoc.getDataDocument());
            return resultList;
        }

        final NateService service = NateService.getService();
        
        final FetchOperation fetch = service.createIdentityFetchOperation(
                this.nwCtx, this.tableSchemaName, this.id, this.fields);
        // This is a plain read; no update lock is requested on the record.
        fetch.setForUpdate(false);
        try (ResultSet resultSet = fetch.execute()) {
            if (resultSet.hasNext()) {
                final NateRecord doc = resultSet.next();
                setFetchedNateRecord(doc);
                final Document record = doc.getDataDocument();
                
                /*
                 * Cache the fetched record along with the selected fields.
                 */
                NwContextTableLookupCache.getTLCacheInstance(this.nwCtx).putTLCacheNateRecord(this.tableSchemaName, 
                 this.id, this.nwCtx.getNateId(), doc, fields);
                resultList.add(record);
            }
            
            // The query is marked complete once the database fetch has run, whether or not a
            // record was found.
            if (!resultList.isEmpty()) {
                this.queryComplete = true;
                return resultList;
            }
            this.queryComplete = true;
            return resultList;
        }
    }

    /**
     * @return The fetched nate record.
     */
    public NateRecord getFetchedNateRecord() {
        return this.fetchedNateRecord;
    }

    /**
     * @param fetchedNateRecord The nate record fetched.
     */
    public void setFetchedNateRecord(NateRecord fetchedNateRecord) {
        this.fetchedNateRecord = fetchedNateRecord;
    }
}
