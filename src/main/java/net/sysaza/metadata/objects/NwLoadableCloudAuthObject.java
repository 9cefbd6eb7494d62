/*
 * Loads CLOUDAUTH records by nwId or by the class's unique key through MetadataQuery instead of
 * the query builders. Before querying it takes the class's static FIELD_TYPE_MAP when one can be
 * read, or otherwise builds a field type map from the class, and hands that map to loadSingleData.
 * The first returned document is mapped to T, and a missing record raises NwAppLoadException.
 */
package net.sysaza.metadata.objects;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Wraps the methods that are used to query CloudAuth database tables in a similar manner to the
 * {@link NwLoadableCloudAdminObject}.
 *
 * @param <T> is a type parameter that will always be a {@link NwLoadableCloudAuthObject}. The
 *            subclasses of this class pass themselves in. An example subclass declaration:
 *            <pre>
 *   {@code
 *   public class TestClass extends NwLoadableCloudAuthObject<TestClass> {
 *     //snip
 *   }
 *   }
 *   </pre>
 */
@NwDataEnabled
public class NwLoadableCloudAuthObject<T extends NwLoadableCloudAuthObject<T>> extends
    NwGenericObject implements Serializable {

  public static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;

  public static <T extends NwLoadableCloudAuthObject> T loadViaNwId(@NonNull final Class<T> clazz,
      @NonNull final NwContext nwContext, @NonNull final String nwId) throws NwException {
    return load(clazz, nwContext, nwId, null);
  }

  public static <T extends NwLoadableCloudAuthObject> T loadViaName(@NonNull final Class<T> clazz,
      @NonNull final NwContext nwContext, @NonNull final String name) throws NwException {
    return load(clazz, nwContext, null, name);
  }

  @SuppressWarnings("unchecked")
  private static <T extends NwLoadableCloudAuthObject> T load(@NonNull final Class<T> clazz,
      @NonNull final NwContext nwContext, final String nwId, final String name)
      throws NwException {
    Objects.requireNonNull(nwContext, "A context must be used in order to load from " +
        "the database.");
    // Same precondition as the admin loader: a non-empty name, or else a non-null nwId, is
    // required.
    Objects.requireNonNull(StringUtils.isEmpty(name) ? nwId : name,
        "Either an nwId or a name must be provided to load from the database.");

    final String tableName = NwDataUtils.getPersistenceTable(clazz);
    final String uniqueKey = NwDataUtils.getPersistenceUniqueKey(clazz);

    Map<String, NwDataFieldType> fieldTypeMap;
    try {
      final Field fieldTypeMapField = clazz.getDeclaredField("FIELD_TYPE_MAP");
      fieldTypeMapField.setAccessible(true);
      // get(null) reads the field as a static member; the map is used as is, through an unchecked
      // cast.
      fieldTypeMap = (Map<String, NwDataFieldType>) fieldTypeMapField.get(null);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      NwServerLogger.debug(() -> String.format("The %s class does not have a static FIELD_TYPE_MAP " +
          "member. Loading is defaulting to generating said map on" +
          "the fly.", clazz.getCanonicalName()));
      fieldTypeMap = NwDataUtils.getFieldsTypeMap(clazz);
    }

    //If we have an nwId, we're querying by that, or else, by some other unique key.
    try (MetadataQuery query = new MetadataQuery()) {
      final String keyField;
      final String keyValue;
      // A non-empty nwId wins; otherwise the name is matched against the class's unique key, e.g.
      // name "Sales" gives keyField = uniqueKey, keyValue = "Sales".
      if (StringUtils.isEmpty(nwId)) {
        keyField = uniqueKey;
        keyValue = name;
      } else {
        keyField = "nwId";
        keyValue = nwId;
      }

      query.loadSingleData(nwContext,
          nwContext.getLifecycle(),
          tableName,
          keyField,
          keyValue,
          TABLE_TYPE,
          fieldTypeMap);

      if (!query.hasNext()) {
        final String filterCriteria;
        // The message is picked by whether nwId is null, so loadViaName yields text such as "name
        // = Sales".
        if (nwId == null) {
          filterCriteria = String.format("name = %s", name);
        } else {
          filterCriteria = String.format("nwId = %s", nwId);
        }

        throw NwAppLoadException.forNoSuchRecord(tableName, filterCriteria);
      }

      // Only the first document is mapped; the query is closed once the mapped object is returned.
      final Document dataDocument = query.getNextDocument();
      return NwDataUtils.documentToObject(clazz, dataDocument, nwContext, dataDocument);
    }
  }

}
