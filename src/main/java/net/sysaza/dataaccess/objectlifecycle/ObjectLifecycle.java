package net.sysaza.dataaccess.objectlifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base for one object lifecycle action on one record. The constructor derives the key fields,
 * parent field and table category from the schema and document before any subclass runs execute.
 */
public abstract class ObjectLifecycle {

  // Unique identifier for the table
  protected Map.Entry<String, BdmType> tableEntry;

  /**
   * Insertion-ordered map of key field to value. A null value stands for a field whose value is
   * resolved by a unique key filter instead of being read from the document.
   */
  protected Map<String, String> keyValueMap = null;

  protected NwContext nwCtx;

  protected Document doc;

  protected NateRecord nateRecord;

  protected String tableSchema;

  /**
   * Defaults to TENANTCOREADMIN; the constructor may override it from the cloud and lifecycle
   * table lists.
   */
  protected BdmType tableCategory = BdmType.TENANTCOREADMIN;

  protected String parentField;

  /**
   * Method to execute the functions associated the object lifecycle
   *
   * @throws NwException
   *           An expected, system-related exception.
   */
  public abstract void execute() throws NwException;

  public Map<String, String> getKeyValueMap() {
    return keyValueMap;
  }

  public NwContext getNwCtx() {
    return nwCtx;
  }

  public Document getDoc() {
    return doc;
  }

  public BdmType getTableCategory() {
    return tableCategory;
  }

  public String getTableSchema() {
    return tableSchema;
  }

  public void setDoc(final Document doc) {
    this.doc = doc;
  }

  public ObjectLifecycle(final NwContext nwCtx, final String schema, final Document doc) throws NwSysObjectLifecycleException {
    this.nwCtx = nwCtx;
    this.doc = doc;
    this.tableSchema = schema;

    // Must run before tableEntry is built; the document must be non-null here, since the copy key
    // is read from it.
    getKeyFieldAndValue();
    if (ObjectLifecycleConstants.cloudTables.contains(tableSchema)) {
      tableCategory = BdmType.CLOUDCOREADMIN;
    }

    // Checked after the cloud list, so a schema in both lists ends up as TENANTCORE.
    if (ObjectLifecycleConstants.lifeTables.contains(tableSchema)) {
      tableCategory = BdmType.TENANTCORE;
    }

    this.tableEntry = Map.entry(tableSchema, tableCategory);
  }

  private void getKeyFieldAndValue() throws NwSysObjectLifecycleException {
    OMObject obj;
    obj = OMMap.getOMObject(this.tableSchema);
    keyValueMap = new LinkedHashMap<>();
    // With a CopyKey present, only that one key is mapped and no parent field is set, so later
    // code that relies on parentField must not expect it in copy flows.
    if (StringUtils.isNotEmpty(doc.getString("CopyKey"))) {
      // sending a null as a place holder in the key value map generate uniqueKey filter reducing db call to get the
      // source doc from db. CopyId returns originalNwId
      keyValueMap.put(doc.getString("CopyKey"), null);
      parentField = null;
    } else {
      for (String key : obj.getKeys()) {
        keyValueMap.put(key, doc.getString(key));
      }

      parentField = obj.getParentField();
    }
  }

  /**
   * @param methodType
   *          {@link SystemLibraryMethod.MethodType} object lifecycle method types
   * @param nwCtx
   *          The {@link NwContext} object to be used to perform this action.
   * @param schema
   *          String parameter to identify table schema/name
   * @param object
   *          JSON Payload for object lifecycle operations to be performed on
   * @return ObjectLifecycle - Returns the ObjectLifecycle instance used for this operation
   * @throws NwException
   *           An expected, system-related exception.
   */
  public static @NonNull ObjectLifecycle get(final SystemLibraryMethod.MethodType methodType, final NwContext nwCtx, final String schema,
      final Document object) throws NwException {

    // Note that the delete constructor takes the document before the schema, unlike every other
    // action.
    switch (methodType) {
    case OBJECT_LIFECYCLE_CHECKIN:
      return new ObjectLifecycleCheckin(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_CHECKOUT:
      return new ObjectLifecycleCheckout(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_COPY:
      return new ObjectLifecycleCopy(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_CREATE:
      return new ObjectLifecycleCreate(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_CUSTOMIZE:
      return new ObjectLifecycleCustomize(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_DELETE:
      return new ObjectLifecycleDelete(nwCtx, object, schema);
    case OBJECT_LIFECYCLE_BRANCH:
      return new ObjectLifecycleBranch(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_MERGE:
      return new ObjectLifecycleMerge(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_LOCK:
      return new ObjectLifecycleLock(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_UNLOCK:
      return new ObjectLifecycleUnlock(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_UPDATE:
      return new ObjectLifecycleUpdate(nwCtx, schema, object);
    case OBJECT_LIFECYCLE_UPDATESTATUS:
      return new ObjectLifecycleUpdateStatus(nwCtx, schema, object);
    default:
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NON_SUPPORTED_OBJECT_LIFECYCLE_ACTION).writeToLog();
    }
  }

  /**
   * Retrieves the original document from the database based upon the received object's unique identifier.
   *
   * @param nwCtx
   *          - The {@link NwContext} object to be used to perform this action.
   * @param object
   *          - JSON Payload to discern the original object document from
   * @param tableName
   *          - A string containing the name of the database table that contains the object we want to insert or modify.
   * @return - A Document containing the original object document.
   * @throws NwException
   *           An expected, system-related exception
   */
  protected static Document fetchOriginalDoc(final NwContext nwCtx, final Document object, final String tableName) throws NwException {

    // Get the unique key of the object in question
    String id;
    // CopyId takes priority over nwId; an empty CopyId falls back to nwId, and if both are empty
    // the fetch is never attempted.
    if (StringUtils.isNotEmpty(object.getString("CopyId"))) {
      id = object.getString("CopyId");
    } else {
      id = object.getString("nwId");
    }
    if (StringUtils.isEmpty(id)) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NO_ID_FOR_COPY);
    }
    // Create a new Warehouse fetch operation against the table in question
    FetchOperation fetch = NateService.getService().createLiveIdentityFetchOperation(nwCtx, tableName, id, null, null);
    // Execute the fetch operation
    try (final ResultSet result = fetch.execute()) {
      // If the document in question was not found, throw an exception because we cannot manipulate an object that does
      // not exist.
      if (!result.hasNext()) {
        throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.ORIGINAL_NOT_FOUND_FOR_COPY, tableName, id);
      }
      // Return the original document
      return result.next().getDataDocument();
    }
  }

  /**
   * Replaces the working document with the stored original, carrying over only CopyName and CopyId
   * from the request; those default to empty strings when absent.
   */
  protected void prepDocumentForCopy() throws NwException {
    // Retrieve the original object document from Warehouse
    Document originalDoc = fetchOriginalDoc(nwCtx, doc, tableSchema);

    // Set the new copy name on the object
    originalDoc.put("CopyName", doc.getString("CopyName", ""));
    originalDoc.put("CopyId", doc.getString("CopyId", ""));
    // Overwrite the current document with the data from the object we intend to copy from
    setDoc(originalDoc);
  }
}
