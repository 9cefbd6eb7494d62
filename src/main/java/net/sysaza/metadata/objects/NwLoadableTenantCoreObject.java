package net.sysaza.metadata.objects;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.metadata.tables.NwGenericTenantCoreObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class NwLoadableTenantCoreObject<T extends NwLoadableTenantCoreObject<T>> extends NwGenericTenantCoreObject implements Serializable
{
    public static final BdmType TABLE_TYPE = BdmType.TENANTCORE;

    ////////////////////////////////////////////////////////////////////// Loading
    //-------------------------------------------------------------------- Accessible Load methods
    /**
     * Load an object of the given class from the database with the given nwId.
     *
     * @param clazz     The class to load.
     * @param nwContext The NextWorld context to use for loading.
     * @param nwId      The nwId of the record that the resulting object will have.
     * @param <T>       The type being loaded.
     * @return The object of type T created from the database record with the given nwId.
     * @throws NwException
     */
    public static <T extends NwLoadableTenantCoreObject> T loadViaNwId(@NonNull final Class<T> clazz, @NonNull final NwContext nwContext,
                                                                       @NonNull final String nwId) throws NwException
    {
        return load(clazz, nwContext, nwId, null);
    }

    /**
     * Load an object of the given class from the database with the given name.
     *
     * @param clazz     The class of the object being loaded.
     * @param nwContext The NextWorld context using to perform the load.
     * @param name      The name of the record that the object being loaded will represent.
     * @param <T>       The type being loaded.
     * @return The object of type T created from the database record with the given name.
     * @throws NwException
     */
    public static <T extends NwLoadableTenantCoreObject> T loadViaName(@NonNull final Class<T> clazz, @NonNull final NwContext nwContext,
                                                                       @NonNull final String name) throws NwException
    {
        return load(clazz, nwContext, null, name);
    }

    private static <T extends NwLoadableTenantCoreObject> T load(@NonNull final Class<T> clazz, @NonNull final NwContext nwContext,
                                                                 final String nwId, final String name) throws NwException
    {
        Objects.requireNonNull(nwContext, "A context must be used in order to load from the database.");
        // The check passes if either key is non-null; an empty name falls back to nwId, so an
        // empty name and null nwId fail here, but an empty nwId with a non-empty name passes and
        // loads by name.
        Objects.requireNonNull(StringUtils.isEmpty(name) ? nwId : name, "Either an nwId or a name must be provided to load from the database.");

        final String tableName = NwDataUtils.getPersistenceTable(clazz);
        final String uniqueKey = NwDataUtils.getPersistenceUniqueKey(clazz);

        Map<String, NwDataFieldType> fieldTypeMap;
        try
        {
            // getDeclaredField looks only at clazz itself, so a FIELD_TYPE_MAP inherited from a
            // superclass is not found and the map is rebuilt for that subclass.
            final Field fieldTypeMapField = clazz.getDeclaredField("FIELD_TYPE_MAP");
            fieldTypeMapField.setAccessible(true);
            // Reading with a null target works only for a static field; the unchecked cast is
            // trusted to match the declared map type.
            fieldTypeMap = (Map<String, NwDataFieldType>) fieldTypeMapField.get(null);
        }
        catch (final NoSuchFieldException | IllegalAccessException e)
        {
            // The missing field is not an error: loading falls back to building the map
            // reflectively on every call, which is slower but gives the same kind of map.
            NwServerLogger.debug(() -> String.format("The %s class does not have a static FIELD_TYPE_MAP member. Loading is defaulting to generating said map on" +
                    "the fly.", clazz.getCanonicalName()));
            fieldTypeMap = NwDataUtils.getFieldsTypeMap(clazz);
        }


        try(final MetadataQuery query = new MetadataQuery())
        {
            final String keyField;
            final String keyValue;

            // A non-empty nwId wins over the name when both are given, so a mismatched name is
            // ignored.
            if (StringUtils.isEmpty(nwId))
            {
                keyField = uniqueKey;
                keyValue = name;
            }
            else
            {
                keyField = "nwId";
                keyValue = nwId;
            }

            query.loadSingleData(nwContext, nwContext.getLifecycle(), tableName, keyField, keyValue, TABLE_TYPE, fieldTypeMap);

            if (!query.hasNext())
            {
                final String filterCriteria;

                // This tests null, not empty, unlike the key choice above, so an empty nwId with a
                // name is reported as "nwId = " even though the query used the name.
                if (nwId == null)
                {
                    filterCriteria = String.format("name = %s", name);
                }
                else
                {
                    filterCriteria = String.format("nwId = %s", nwId);
                }

                throw NwAppLoadException.forNoSuchRecord(tableName, filterCriteria);
            }

            final Document dataDocument = query.getNextDocument();
            // The context and the raw document are passed as constructor arguments, so a loadable
            // subclass is expected to offer a constructor that accepts them.
            return NwDataUtils.documentToObject(clazz, dataDocument, new Object[]{nwContext, dataDocument});
        }
    }

    ////////////////////////////////////////////////////////////////////// Saving
    //-------------------------------------------------------------------- Save methods
    /**
     * Save this record to the database, inserting it when it has no nwId yet and updating it otherwise.
     *
     * @param nwContext The NextWorld context being used to interact with the database.
     * @return The nwId of the inserted/updated object.
     * @throws NwException
     */
    public String save(@NonNull final NwContext nwContext) throws NwException
    {
        return saveWithControl(nwContext, true);
    }

    /**
     * An nwId on the object decides update versus insert; the nwId returned is the one left on the
     * object after refresh.
     */
    private String saveWithControl(@NonNull final NwContext nwContext, final boolean executeTriggers) throws NwException
    {
        Objects.requireNonNull(nwContext, "A context must be used in order to save to the database.");

        final Document dataDocument = NwDataUtils.objectToDocument(this);
        final String tableName = NwDataUtils.getPersistenceTable(this.getClass());

        // insert or update either as dictated by either this object having an nwId or not
        if (!StringUtils.isEmpty(this.getNwId()))
        {
            final NwUpdate update = new NwUpdate(nwContext, tableName, this.getNwId(), dataDocument, executeTriggers);
            update.update();
            // The reload picks up values the database sets on write, such as the last-modified
            // date and user, so this object matches the stored record.
            refresh(nwContext, this.getNwId());
        }
        else
        {
            final NwInsert insert = new NwInsert(nwContext, tableName, dataDocument);
            insert.setExecuteTriggers(executeTriggers);
            insert.insert();

            // The id comes from the insert result because this object has no nwId yet;
            // refreshFields then assigns it to this object.
            refresh(nwContext, insert.getInsertedId());
        }

        return this.getNwId();
    }

    /**
     * The cast is sound only because T is bound to the class that extends this one, so getClass
     * yields a Class of T.
     */
    @SuppressWarnings("unchecked")
    private void refresh(@NonNull final NwContext nwContext, @NonNull final String nwId) throws NwException
    {
        Objects.requireNonNull(nwContext, "A context must be used in order to refresh values of this object that are automatically set/updated by the database.");
        Objects.requireNonNull(nwId, "The nwId of this object must be used in order to refresh its values that are automatically set/updated by the database.");

        // load the object from the database to have an updated version of it
        final T object = loadViaNwId((Class<T>) this.getClass(), nwContext, nwId);

        // update the fields that will be altered in the database via either an insert or an update
        this.refreshFields(nwId, object.getLastModifiedDate(), object.getLastModifiedByUser());
    }
}
