package net.sysaza.metadata.objects;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
/**
 * This class provides generic loading and saving capabilities to extending classes or instances it is used natively that
 * persist data to the database
 */
public class NwLoadableTenantObject<T extends NwLoadableTenantObject<T>> extends NwGenericWorkflowEnabledObject implements Serializable
{
    public final static BdmType TABLE_TYPE = BdmType.TENANT;

    ////////////////////////////////////////////////////////////////////// Loading object
    //-------------------------------------------------------------------- Accessible Load methods
    /**
     * Load an object of the given class from the database with the given nwId.  The given criteria are taken to
     * represent a single object.  Only the first matching record is used.
     *
     * The object will be loaded as a user through the Nate service.
     *
     * See NwLoadableTenantObject.loadAsSystem* for loading through a given database connection.
     *
     * @param clazz     The type that will be returned if the load is successful.
     * @param nwCtx     The NextWorld context using to perform the load.
     * @param nwId      The nwId of the record that the object being loaded from the database.
     * @param <T>       The type being loaded.
     * @return The object of type T created from the database record with the given criteria.
     * @throws NwException
     */
    public static <T extends NwLoadableTenantObject> T loadAsUserViaNwId(@NonNull final Class<T> clazz, @NonNull final NwContext nwCtx,
                                                                         @NonNull final String nwId) throws NwException
    {
        return loadAsUser(clazz, nwCtx, nwId, null);
    }

    /**
     * Load an object of the given class from the database with the given name.  The given criteria are taken to
     * represent a single object.  Only the first matching record is used.
     *
     * The object will be loaded as a user through the Nate service.
     *
     * See NwLoadableTenantObject.loadAsSystem* for loading through a given database connection.
     *
     * @param clazz     The class of the object being loaded.
     * @param nwCtx     The NextWorld context using to perform the load.
     * @param name      The name of the record that the object being loaded from the database.
     * @param <T>       The type being loaded.
     * @return The object of type T created from the database record with the given name.
     * @throws NwException
     */
    public static <T extends NwLoadableTenantObject> T loadAsUserViaName(@NonNull final Class<T> clazz, @NonNull final NwContext nwCtx,
                                                                         @NonNull final String name) throws NwException
    {
        return loadAsUser(clazz, nwCtx, null, name);
    }

    /**
     * Load an object of the given class from the database with the given nwId as system, executing the query
     * directly on the given database connection.
     *
     * @param clazz     The class of the object being loaded.
     * @param nwCtx     The NextWorld context using to perform the load.
     * @param conn      The database connection to use to execute queries with.
     * @param nwId      The nwId of the record that the object being loaded will represent.
     * @param <T>       The type being loaded.
     * @return The object of type T created from the database record with the given nwId.
     * @throws NwException
     */
    public static <T extends NwLoadableTenantObject> T loadAsSystemViaNwId(@NonNull final Class<T> clazz, @NonNull final NwContext nwCtx,
                                                                           @NonNull final NwDbConnection conn, @NonNull final String nwId) throws NwException
    {
        return loadAsSystem(clazz, nwCtx, conn, nwId, null);
    }

    /**
     * Load an object of the given class from the database with the given name as system, executing the query
     * directly on the given database connection.
     *
     * @param clazz     The class of the object being loaded.
     * @param nwCtx     The NextWorld context using to perform the load.
     * @param conn      The database connection to use to execute queries with.
     * @param name      The name of the record that the object being loaded will represent.
     * @param <T>       The type being loaded.
     * @return The object of type T created from the database record with the given name.
     * @throws NwException
     */
    public static <T extends NwLoadableTenantObject> T loadAsSystemViaName(@NonNull final Class<T> clazz, @NonNull final NwContext nwCtx,
                                                                           @NonNull final NwDbConnection conn, @NonNull final String name) throws NwException
    {
        return loadAsSystem(clazz, nwCtx, conn, null, name);
    }

    //-------------------------------------------------------------------- Private Load Methods
    private static <T extends NwLoadableTenantObject> T loadAsUser(@NonNull final Class<T> clazz, @NonNull final NwContext nwCtx,
                                                                   final String nwId, final String name) throws NwException
    {
        Objects.requireNonNull(nwCtx, "A context must be specified.");
        // Passes when either key is non-null; an empty name falls back to nwId, so both missing
        // fails here, while an empty nwId with a non-empty name loads by name.
        Objects.requireNonNull(StringUtils.isEmpty(name) ? nwId : name, "Either an nwId or a name must be specified.");

        final String tableName = NwDataUtils.getPersistenceTable(clazz);
        final String uniqueKeyField = NwDataUtils.getPersistenceUniqueKey(clazz);
        final Document queryDoc = buildLoadQueryDocument("nwId", uniqueKeyField, nwId, name);

        // The record count is skipped and paging is fixed at limit 1, offset 0, so with several
        // matches only the first is used and no error is raised.
        final FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(tableName).setFilterCriteria(queryDoc)
                                                                             .setSkipRecordCount(true).setPaging(new Document("limit", 1).append("offset",0))
                                                                             .build();

        final FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, fetchSpec);

        try(final ResultSet resultSet = fetch.execute())
        {
            if(!resultSet.hasNext())
            {
                final String filterCriteria;

                // This tests null, not empty as buildLoadQueryDocument does, so an empty nwId with
                // a name gives the message "nwId = " though the filter used the name.
                if(nwId == null)
                {
                    filterCriteria = String.format("name = %s", name);
                }
                else
                {
                    filterCriteria = String.format("nwId = %s", nwId);
                }

                throw NwAppLoadException.forNoSuchRecord(tableName, filterCriteria);
            }

            // Only the first row is read; the result set is closed by the try block whatever
            // happens.
            return NateDataUtils.recordToObject(clazz, resultSet.next());
        }
    }

    private static <T extends NwLoadableTenantObject> T loadAsSystem(@NonNull final Class<T> clazz, @NonNull final NwContext nwCtx,
                                                                     @NonNull final NwDbConnection conn, final String nwId, final String name) throws NwException
    {
        Objects.requireNonNull(nwCtx, "A context must be provided.");
        Objects.requireNonNull(conn, "A connection must be provided.");
        // Same rule as the user load: at least one of name or nwId must be non-null.
        Objects.requireNonNull(StringUtils.isEmpty(name) ? nwId : name, "Either an nwId or a name must be specified.");

        final String tableName = NwDataUtils.getPersistenceTable(clazz);
        final String uniqueKeyField = NwDataUtils.getPersistenceUniqueKey(clazz);
        final Document queryDoc = buildLoadQueryDocument("nwId", uniqueKeyField, nwId, name);

        final NwDbQueryStatement query
                = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableName).setFilterCriteria(queryDoc).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build();

        try(final NwDbQueryResultSet result= query.execute(conn))
        {
            if(!result.hasNext())
            {
                final String filterCriteriaExplanation;

                // Null check, not empty check, so the message can name nwId while the query used
                // the name.
                if(nwId == null)
                {
                    filterCriteriaExplanation = String.format("name = %s", name);
                }
                else
                {
                    filterCriteriaExplanation = String.format("nwId = %s", nwId);
                }

                throw NwAppLoadException.forNoSuchRecord(tableName, filterCriteriaExplanation);
            }

            final Document dataDoc = result.next();
            return NwDataUtils.documentToObject(clazz, dataDoc);
        }
    }

    /**
     * Builds a single-key equality filter. A non-empty nwId takes priority; otherwise the class's
     * unique key is matched against name. For example, nwId "" with name "abc" gives the filter
     * uniqueKeyField = "abc".
     */
    private static Document buildLoadQueryDocument(@NonNull final String nwIdField, @NonNull final String uniqueKeyField, final String nwId, final String name)
    {
        final Document query = new Document();

        final String keyField;
        final String keyValue;

        // An empty nwId counts as absent, so a null name here yields a filter whose value is null.
        if(StringUtils.isEmpty(nwId))
        {
            keyField = uniqueKeyField;
            keyValue = name;
        }
        else
        {
            keyField = nwIdField;
            keyValue = nwId;
        }

        query.put(keyField, keyValue);
        return query;
    }

    ////////////////////////////////////////////////////////////////////// Saving
    //-------------------------------------------------------------------- Accessible Save Methods
    /**
     * Save this object as System, executing the insert or update directly on the given database connection.
     *
     * @param nwCtx  The context used in order to perform the operations when saving.
     * @param conn   The database connection to use to execute queries with.
     * @return The nwId of the saved object.
     * @throws NwException
     */
    public String saveAsSystem(@NonNull final NwContext nwCtx, @NonNull final NwDbConnection conn) throws NwException
    {
        Objects.requireNonNull(nwCtx, "A Context must be provided.");
        Objects.requireNonNull(conn, "A Connection must be provided.");

        final Document dataDoc = NwDataUtils.objectToDocument(this);
        final String tableName = NwDataUtils.getPersistenceTable(this.getClass());

        // update or insert based on whether an nwId is on the object
        if(!StringUtils.isEmpty(this.getNwId()))
        {
            final NwDbUpdateStatement update = new NwDbUpdateStatementHighLevelBuilder(nwCtx, tableName, dataDoc)
                    .setFilterCriteria(new Document("nwId", this.getNwId())).build();

            update.execute(conn);

            // Reload on the same connection so values the database set on write are copied back
            // into this object, and the read sees this connection's own writes.
            refreshAsSystem(nwCtx, conn, this.getNwId());
        }
        else
        {
            final NwDbInsertStatement insert = new NwDbInsertStatementHighLevelBuilder(nwCtx, tableName, dataDoc).build();
            final NwDbInsertResult result = insert.execute(conn);
            // The new id comes from the insert result; refreshAsSystem copies it into this object,
            // which is why getNwId below returns it.
            refreshAsSystem(nwCtx, conn, result.getNwId());
        }

        return this.getNwId();
    }

    /**
     * Save to the database using this object as a user, through the Nate service.
     *
     * @param nwCtx The NwContext in use.
     * @return The nwId of the inserted/updated record.
     * @throws NwException
     */
    public String saveAsUser(@NonNull final NwContext nwCtx) throws NwException
    {
        Objects.requireNonNull(nwCtx, "A Context must be used in order to save to the database.");

        // insert or update either as dictated by either this object having an nwId or not
        final String tableName = NwDataUtils.getPersistenceTable(this.getClass());
        // The record is built before the branch, so an update and an insert send the same field
        // set.
        final NateRecord nateRec = NateDataUtils.objectToRecord(tableName, this);

        if(!StringUtils.isEmpty(this.getNwId()))
        {
            final UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, nateRec);
            update.execute();
            // Refresh reloads as a user through Nate, so the reload is subject to the same user's
            // access as the write.
            refresh(nwCtx, this.getNwId());
        }
        else
        {
            final InsertOperation insert = NateService.getService().createInsertOperation(nwCtx, nateRec);
            final NateRecord insertedNateRec = insert.execute();
            // The id comes from the record Nate returns, because this object has no nwId until
            // refresh copies it in.
            refresh(nwCtx, insertedNateRec.getNwId());
        }

        return this.getNwId();
    }

    //-------------------------------------------------------------------- Private Save Methods
    private void refresh(@NonNull final NwContext nwContext, @NonNull final String nwId) throws NwException
    {
        Objects.requireNonNull(nwContext, "A context must be used in order to refresh values of this object that are automatically set/updated by the database.");
        Objects.requireNonNull(nwId, "The nwId of this object must be used in order to refresh its values that are automatically set/updated by the database.");

        // load the object from the database to have an updated version of it
        final T object = loadAsUserViaNwId((Class<T>) this.getClass(), nwContext, nwId);

        // update the fields that will be altered in the database via either an insert or an update
        consumeFields(object);
    }

    private void refreshAsSystem(@NonNull final NwContext nwContext, @NonNull final NwDbConnection conn, @NonNull final String nwId) throws NwException
    {
        Objects.requireNonNull(nwContext, "A context must be used in order to refresh values of this object that are automatically set/updated by the database.");
        Objects.requireNonNull(conn, "A connection must be given in order to refresh the values of this object that are automatically set/updated by the database");
        Objects.requireNonNull(nwId, "The nwId of this object must be used in order to refresh its values that are automatically set/updated by the database.");

        // load the object from the database to have an updated version of it
        final T object = loadAsSystemViaNwId((Class<T>) this.getClass(), nwContext, conn, nwId);

        // update the fields that will be altered in the database via either an insert or an update
        consumeFields(object);
    }
}
