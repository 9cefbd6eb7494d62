package net.sysaza.dataaccess.objectlifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Utilities class for the Object Lifecycle Service.
 *
 */

public class ObjectLifecycleUtils {
  /**
   * Field type maps that the metadata lookups below need for their filter fields.
   */
  private static final Map<String, NwDataFieldType> nameSpacesFieldTypes = Map.of("DataItem", NwDataFieldType.TEXT);
  private static final Map<String, NwDataFieldType> lifecycleFieldTypes = Map.of("Lifecycle", NwDataFieldType.TEXT);
  private static final Map<String, NwDataFieldType> customizationConfigFieldTypes = Map.of("CustomDefTable",
      NwDataFieldType.TEXT);

  private ObjectLifecycleUtils() {
    // Prevent instantiation
    throw new AssertionError();
  }

  /**
   * Constructs the internal $match clause for duplicate checking, replacing null and empty values with an
   * $empty condition.
   *
   * @param keyValueMapToCheck Map of keys and values to check
   * @return Document containing initial query
   */
  public static Document setCheckIfExistsQuery(final Map<String, String> keyValueMapToCheck) {
    // A copy, so the caller's map is left as it is; values widen to Object so they can hold a
    // Document.
    final Map<String, Object> queryMap = new HashMap<>(keyValueMapToCheck);
    for (final Map.Entry<String, Object> entry : queryMap.entrySet()) {
      if (entry.getValue() == null
          || (entry.getValue() instanceof String && StringUtils.isEmpty((String) entry.getValue()))) {
        // Changing a value through entrySet is allowed during iteration because no key is added or
        // removed. For example {"Name": ""} becomes {"Name": {"$empty": null}}.
        entry.setValue(new Document("$empty", null));
      }
    }
    return new Document(queryMap);
  }

  /**
   * Validates the name held in the single key Data Item against the name space rules, if the Data Item's name space
   * lists the table in question.
   *
   * @param objLife instance of ObjectLifecycle.
   * @throws NwException validation errors.
   */
  public static void validateNameSpace(final ObjectLifecycle objLife) throws NwException {
    final Document doc = objLife.getDoc();

    // Customized documents are not checked against name space rules.
    if (CustomizationUtils.isCustomize(doc)) {
      return;
    }

    final Map<String, String> keyValueMap = objLife.getKeyValueMap();
    final String tableSchema = objLife.getTableSchema();

    // Only single key tables are checked; keys made of several fields are never validated.
    if (keyValueMap.size() == 1) {
      // With one entry, the first key from the array is the only key.
      final String key = (String) keyValueMap.keySet().toArray()[0];
      try (MetadataQuery nwquery = new MetadataQuery()) {
        final NwContext nwCtx = objLife.getNwCtx();
        nwquery.loadSingleData(nwCtx, null, "NameSpaces", "DataItem", key, BdmType.CLOUDCOREADMIN,
            nameSpacesFieldTypes);
        if (nwquery.hasNext()) {
          final Document namespaceDoc = nwquery.getNextDocument();
          final List<Document> namespaceTables = DataUtils.getDocList(namespaceDoc, "NameSpaceTables",
              new ArrayList<>());
          for (final Document namespaceTable : namespaceTables) {
            final String curTable = namespaceTable.getString("TableSchema", "");
            if (StringUtils.equals(curTable, tableSchema)) {
              final String name = DataUtils.getDocString(doc, key, "");
              // Tenant owned documents edited by a non base user must use the tenant's name space;
              // all others must not use the reserved "ns" prefix.
              if (!CustomizationUtils.isTenantOwned(nwCtx, doc) || CustomizationUtils.isBaseUser(nwCtx)) {
                // The prefix check ignores case, so "NSItem" and "nsItem" both fail.
                if (StringUtils.startsWith(name.toLowerCase(), "ns")) {
                  throw new NwSysObjectLifecycleException(
                      NwSysObjectLifecycleException.ErrorCode.NAME_STARTS_WITH_RESERVED_CHARACTER, "ns", name);
                }
              } else {
                final String nameSpace = nwCtx.getTenantData().getNameSpace();
                // Unlike the "ns" check this one is case-sensitive, and an empty tenant name space
                // skips it.
                if (!StringUtils.isEmpty(nameSpace) && !StringUtils.startsWith(name, nameSpace)) {
                  throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NO_NAMESPACE, name,
                      nameSpace);
                }
              }
              // Only the first entry that matches the table is applied.
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Checks to see if the current user's lifecycle is considered In Place or not.<br>
   * A lifecycle whose AllowInPlace value is false is considered locked.
   *
   * @param nwCtx NwContext for the current working environment
   * @return true if the lifecycle belonging to the incoming user does not allow in place updates, false otherwise.
   * @throws NwException related failure occurring during the process, including a lifecycle that cannot be found
   */
  public static boolean isLifecycleLocked(final NwContext nwCtx) throws NwException {
    try (MetadataQuery nwquery = new MetadataQuery()) {
      nwquery.loadSingleData(nwCtx, null, "Lifecycles", "Lifecycle", nwCtx.getLifecycle(),
          BdmType.TENANTCOREADMIN, lifecycleFieldTypes);
      if (nwquery.hasNext()) {
        final Document docNext = nwquery.getNextDocument();
        // A missing AllowInPlace counts as true, so the lifecycle is then not locked.
        return !docNext.getBoolean("AllowInPlace", true);
      }
    }

    // Reached only when no lifecycle row exists for the user's lifecycle.
    throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.INVALID_LIFECYCLE);
  }

  /**
   * Clears tenant core cache based on the table holding the lifecycle data and the document in question
   *
   * @param nwCtx NwContext for the current working environment
   * @param table table in question
   * @param doc document to be used as a guide in deciding which cache to clear
   * @param lifecycle lifecycle value expected to be in question
   */
  public static void clearProperCache(final NwContext nwCtx, final String table, final Document doc,
      final String lifecycle) {
    // Only TableSchemas changes clear caches; every other table is ignored.
    if (StringUtils.equals(table, "TableSchemas")) {
      CacheManagement.comprehensiveCacheClear(nwCtx, "TableSchema", doc.getString("TableSchema"), null, lifecycle);
      ObjectCacheService.getService().notifyTableOperation(nwCtx, ObjectCacheService.TableOperationType.UPDATE,
          BdmType.TENANTCORE, "TableSchemas", Collections.singletonList("TableSchema"), doc);
    }
  }

  /**
   * Looks for the existence of a custom pattern inside the CustomizationConfig table.
   * If the custom pattern set on the document was not found for the table, an exception will be raised to alert
   * the user.
   *
   * @param nwCtx NwContext for the current working environment
   * @param doc Document being used to retrieve custom pattern value from
   * @param table table being checked for the custom pattern
   * @throws NwException related failure occurring during the process
   */
  public static void validateCustomPattern(final NwContext nwCtx, final Document doc, final String table)
      throws NwException {
    final String patternName = doc.getString("CustomPattern");
    if (StringUtils.isEmpty(patternName)) {
      return;
    }

    boolean tableHasPattern = false;

    try (MetadataQuery nwquery = new MetadataQuery()) {
      // Skips tenancy because patterns live in a cloud admin table shared by all tenants.
      nwquery.setSkipTenancy(true);
      nwquery.loadSingleData(nwCtx, null, "CustomizationConfig", "CustomDefTable", table,
          BdmType.CLOUDADMIN, customizationConfigFieldTypes);
      // Several patterns can exist for one table; a match by CustomDefName on any of them is
      // enough.
      while (nwquery.hasNext()) {
        final Document patternDoc = nwquery.getNextDocument();
        if (StringUtils.equals(patternDoc.getString("CustomDefName"), patternName)) {
          tableHasPattern = true;
          break;
        }
      }
    }

    if (!tableHasPattern) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.INVALID_CUSTOM_PATTERN, table);
    }
  }

  /**
   * Performs an access check to the incoming user, figuring out if the table requested can be accessed
   * in read/insert/update modes.
   * Read access will always be checked but insert and update accesses can be ignored, based on the
   * values passed in.
   *
   * @param nwCtx NwContext for the current working environment
   * @param tableSchema Table schema of the table to perform an access check against
   * @param ignoreInsertAccess Ignore insert accessing just for this call
   * @param ignoreUpdateAccess Ignore update accessing just for this call
   * @throws NwException thrown to indicate that an error has occurred during the process
   */
  static void accessCheck(final NwContext nwCtx, final String tableSchema, final boolean ignoreInsertAccess,
      final boolean ignoreUpdateAccess) throws NwException {
    final BdmProcessor accessBdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, tableSchema);

    // Read access is always needed; the flags can waive only update and insert checks.
    if (!nwCtx.getPermRole().hasAnyReadAccess(nwCtx, accessBdmProcessor)) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED);
    }

    if (!ignoreUpdateAccess && !nwCtx.getPermRole().hasAnyUpdateAccess(nwCtx, accessBdmProcessor)) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED);
    }

    if (!ignoreInsertAccess && !nwCtx.getPermRole().hasAnyInsertAccess(nwCtx, accessBdmProcessor)) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED);
    }
  }

  /**
   * Checks if a user's lifecycle matches with the document being used from the same lifecycle for context
   * mutating operations.
   *
   * @param nwCtx NwContext for the current working environment
   * @param docBeingProcessed Document being mutated
   * @param table Document's table schema
   * @throws NwSysObjectLifecycleException thrown when the document's lifecycle differs from the user's lifecycle
   */
  static void userLifecycleMatchCheck(final NwContext nwCtx, final Document docBeingProcessed, final String table)
      throws NwSysObjectLifecycleException {
    final String lifecycleInQuestion = docBeingProcessed.getString("Lifecycle");
    // An empty document lifecycle passes, so records with no Lifecycle can be changed from any
    // lifecycle.
    if (ObjectLifecycleConstants.lifeTables.contains(table) && !StringUtils.isEmpty(lifecycleInQuestion)
        && !StringUtils.equals(nwCtx.getLifecycle(), lifecycleInQuestion)) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANNOT_MUTATE_WRONG_LIFECYCLE);
    }
  }

}
