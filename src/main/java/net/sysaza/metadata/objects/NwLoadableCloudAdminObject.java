/*
 * Persists objects in the CLOUDADMIN store, with T being the subclass itself so the static loaders
 * return the right type. A load builds a filter on nwId, or on the class's persistence unique key
 * when only a name is given, queries the class's persistence table and maps the first matching
 * document to T. save writes this object as a document, updating by nwId when it has one and
 * inserting otherwise, then reloads the stored row and copies its fields into this instance
 * through consumeFields. loadViaHeaderId instead maps every row whose nwHeaderId matches.
 */
package net.sysaza.metadata.objects;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class NwLoadableCloudAdminObject<T extends NwLoadableCloudAdminObject<T>> extends
    NwGenericObject
    implements Serializable {

  public static final BdmType TABLE_TYPE = BdmType.CLOUDADMIN;

  /**
   * Passes a null name, so the filter is on nwId.
   */
  public static <T extends NwLoadableCloudAdminObject<T>> T loadViaNwId(@NonNull final Class<T>
      clazz,
      @NonNull final NwContext nwContext, @NonNull final String nwId) throws NwException {
    return load(clazz, nwContext, nwId, null);
  }

  /**
   * Passes a null nwId, so the filter is on the class's unique key.
   */
  public static <T extends NwLoadableCloudAdminObject<T>> T loadViaName(@NonNull final Class<T>
      clazz, @NonNull final NwContext
      nwContext, @NonNull final String name) throws NwException {
    return load(clazz, nwContext, null, name);
  }

  /**
   * Shared by both loaders and by refresh; when nwId is non-empty it wins over name.
   */
  @SuppressWarnings("unchecked")
  static <T extends NwLoadableCloudAdminObject<T>> T load(@NonNull final Class<T> clazz, @NonNull
      final NwContext nwContext,
      final String nwId, final String name) throws NwException {

    Objects.requireNonNull(nwContext, "A context must be used in order to load from " +
        "the database.");
    // Checks name when it is non-empty, otherwise nwId; e.g. loadViaName(cls, ctx, "Sales") passes
    // the check, and because nwId is empty the filter becomes {uniqueKey: "Sales"}.
    Objects.requireNonNull(StringUtils.isEmpty(name) ? nwId : name,
        "Either an nwId or a name must be provided to load from the database.");

    final String tableName = NwDataUtils.getPersistenceTable(clazz);
    final String uniqueKey = NwDataUtils.getPersistenceUniqueKey(clazz);

    // Only checks for a FIELD_TYPE_MAP member; loading goes on either way.
    try {
      // The field is only looked up; its value is never read in this method.
      final Field fieldTypeMapField = clazz.getDeclaredField("FIELD_TYPE_MAP");
      fieldTypeMapField.setAccessible(true);
    } catch (NoSuchFieldException e) {
      NwServerLogger.debug(() -> String.format("The %s class does not have a static FIELD_TYPE_MAP " +
          "member. Loading is defaulting to generating said map on the fly.", clazz.getCanonicalName()));
    }

    final Document filterDoc;
    if (StringUtils.isEmpty(nwId)) {
      filterDoc = new Document(uniqueKey, name);
    } else {
      filterDoc = new Document("nwId", nwId);
    }

    // Both resources close in reverse order when the block exits, the result set before the
    // connection, including when the no-record exception is thrown.
    try (
        NwDbConnection connection = NwDbConnection.getConnection(nwContext, TABLE_TYPE);
        final NwDbQueryResultSet resultSet =
            new NwDbQueryStatementHighLevelBuilder(nwContext, tableName)
                .setStreamMode(true)
                .setFilterCriteria(filterDoc)
                .build()
                .execute(connection)
    ) {

      // No match throws NwAppLoadException with a text such as "nwId = 42" or "name = Sales", even
      // when the real filter key is the unique key.
      if (!resultSet.hasNext()) {
        final String filterCriteria;
        if (StringUtils.isEmpty(nwId)) {
          filterCriteria = String.format("name = %s", name);
        } else {
          filterCriteria = String.format("nwId = %s", nwId);
        }
        throw NwAppLoadException.forNoSuchRecord(tableName, filterCriteria);
      }

      // Only the first matching document is mapped; any further rows are ignored.
      final Document dataDocument = resultSet.next();
      return NwDataUtils.documentToObject(clazz, dataDocument, nwContext, dataDocument);
    }
  }

  /**
   * Returns the nwId this object holds after the reload.
   */
  public String save(@NonNull final
  NwContext nwContext) throws NwException {

    Objects.requireNonNull(nwContext, "A context must be used in order to save to the database.");

    final Document dataDocument = NwDataUtils.objectToDocument(this);
    final String tableName = NwDataUtils.getPersistenceTable(this.getClass());

    // A non-empty nwId means the row already exists, so it is updated in place by nwId.
    if (!StringUtils.isEmpty(this.getNwId())) {
      NwServerLogger.verbose(() -> String.format("Updating Cloud Admin Object (%s) (%s).",
          this.getClass().getCanonicalName(),
          this));
      try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, TABLE_TYPE)) {
        new NwDbUpdateStatementHighLevelBuilder(nwContext, tableName, dataDocument)
            .setFilterCriteria(new Document("nwId", this.getNwId()))
            .build()
            .execute(conn);
      }
      // Runs after the update connection is closed; load opens its own connection to fetch the
      // stored row.
      this.refresh(nwContext, this.getNwId());
    } else {
      NwServerLogger.verbose(() -> String.format("Inserting Cloud Admin Object (%s) (%s).",
          this.getClass().getCanonicalName(),
          this));
      final NwDbInsertResult insert;
      try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, TABLE_TYPE)) {
        insert = new NwDbInsertStatementHighLevelBuilder(nwContext, tableName, dataDocument)
            .build()
            .execute(conn);
      }
      // The new object has no nwId yet, so the id reported by the insert result is used for the
      // reload.
      this.refresh(nwContext, insert.getNwId());
    }

    return this.getNwId();
  }

  /**
   * Reloads by nwId and copies the loaded fields into this instance, so values set by the database
   * are seen here.
   */
  @SuppressWarnings("unchecked")
  private void refresh(@NonNull final NwContext nwContext, @NonNull final String nwId) throws
      NwException {

    Objects.requireNonNull(nwContext, "A context must be used in order to refresh values of this " +
        "object that are automatically set/updated by the database.");

    Objects.requireNonNull(nwId, "The nwId of this object must be used in order to refresh " +
        "its values that are automatically set/updated by the database.");

    // The cast depends on subclasses passing themselves as T, as the class bound requires.
    final T object = load((Class<T>) this.getClass(),
        nwContext,
        nwId,
        null);

    this.consumeFields(object);
  }

  /**
   * Loads all records with the given header id.
   */
  public static <T extends NwLoadableCloudAdminObject<T>> List<T> loadViaHeaderId(@NonNull final Class<T>
      clazz,
      @NonNull final NwContext nwContext, String headerId) throws NwException {

    Objects.requireNonNull(nwContext, "A context must be used in order to load from " +
        "the database.");
    // The annotation allows null, but null headerId is rejected here with a NullPointerException.
    Objects.requireNonNull(headerId, "headerwId must be provided to load from the database.");

    List<T> objectList = new ArrayList<>();
    final String tableName = NwDataUtils.getPersistenceTable(clazz);

    final Document filterDoc = new Document("nwHeaderId", headerId);
    try (
        NwDbConnection connection = NwDbConnection.getConnection(nwContext, TABLE_TYPE);
        final NwDbQueryResultSet resultSet =
            new NwDbQueryStatementHighLevelBuilder(nwContext, tableName)
                .setStreamMode(true)
                .setFilterCriteria(filterDoc)
                .build()
                .execute(connection)
    ) {

      // Each row is mapped in stream order; when nothing matches, the returned list is empty.
      while (resultSet.hasNext()) {
        final Document dataDocument = resultSet.next();
        objectList.add(NwDataUtils.documentToObject(clazz, dataDocument, nwContext, dataDocument));
      }

    }
    return objectList;
  }
}
