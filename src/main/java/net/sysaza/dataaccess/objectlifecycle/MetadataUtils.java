package net.sysaza.dataaccess.objectlifecycle;

import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.index.api.MetadataIndexService;
import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Function classes that contain utility functions.
 */
public class MetadataUtils {

  /**
   * Private constructor for utility classes to ensure cannot create instance.
   */
  private MetadataUtils() {
    // Private constructor for utility functions
  }

  /**
   * Checks if a given table has an entry in the SparseTables lookup.
   *
   * @param nwCtx
   *          The current {@link NwContext}.
   * @param tableName
   *          The table name to verify.
   * @return boolean True if the table is found in the SparseTables lookup, False if not.
   * @throws NwException
   *           A system-related exception
   */
  public static boolean isMetadataTable(final NwContext nwCtx, final String tableName) throws NwException {
    // Any non-null lookup entry counts as a metadata table; the entry's contents are not
    // inspected.
    return LookupProcessor.getLookup(nwCtx, "SparseTables", tableName) != null;
  }


  /**
   * Helper function that uses the Table (which is a metadata type) given a unique business key to queue it to the
   * index queue.
   *
   * @see #queueIndexObjectLifecycle(NwContext, String, Document, String)
   *
   * @param context
   *          Context to use
   * @param table
   *          table / metadata type to queue
   * @param doc
   *          document to find the unique key in
   * @throws NwException
   *           An expected, system-related exception.
   */
  public static void queueIndexObjectLifecycle(final NwContext context, final String table, final Document doc) throws NwException {
    queueIndexObjectLifecycle(context, table, doc, context.getLifecycle());
  }

  /**
   * Helper function that uses the Table (which is a metadata type) given a unique business key to queue it to the
   * index queue.
   *
   * @param context
   *          Context to use
   * @param table
   *          table / metadata type to queue
   * @param doc
   *          document to find the unique key in
   * @param lifecycle
   *          lifecycle code to use
   * @throws NwException
   *           An expected, system-related exception.
   */
  public static void queueIndexObjectLifecycle(final NwContext context, final String table, final Document doc, final String lifecycle)
      throws NwException {
    // Nothing is queued unless the index service is available, the table belongs to a metadata
    // type and a document is given; otherwise the call silently does nothing.
    final MetadataIndexService indexService = MetadataIndexService.getService();
    // check if indexservice exists and if the current table is a MetadataType
    if (indexService.isAvailable(context) &&
        MetadataTypeCatalog.getCatalog().isMetadata(context, table) &&
        doc != null) {

      // find the metadata type that contains this given table
      final String metadataTypeKey = MetadataTypeCatalog.getCatalog().getMetadataTypeByTable(context, table).getUniqueKey();

      // now trigger the queue for the object we just created
      MetadataIndexService.getService().queueAnalysis(context, table, doc.getString(metadataTypeKey), lifecycle);
    }
  }

  /**
   * Delete queues {@link MetadataIndexService} for delete. This is a convenience method.
   *
   * @param context
   *          The nwcontext of interest
   * @param table
   *          The metadata type table that is being deleted
   * @param doc
   *          The document that is being deleted
   * @throws NwException
   *           Various low level exceptions to be handled
   */
  public static void queueIndexDeleteObjectLifecycle(final NwContext context, final String table, final Document doc) throws NwException {
    // Uses the same three guards as the queue path, so deletes on non-metadata tables or with a
    // null document are ignored rather than failing.
    final MetadataIndexService indexService = MetadataIndexService.getService();
    // check if indexservice exists and if the current table is a MetadataType
    if (indexService.isAvailable(context) &&
        MetadataTypeCatalog.getCatalog().isMetadata(context, table) &&
        doc != null) {
      // find the metadata type that contains this given table
      final String metadataTypeKey = MetadataTypeCatalog.getCatalog().getMetadataTypeByTable(context, table).getUniqueKey();
      // queue the delete in the index processor
      indexService.queueDelete(context, table, doc.getString(metadataTypeKey));
    }
  }
}
