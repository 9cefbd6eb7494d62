package net.sysaza.dataaccess.objectlifecycle;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException.ErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Common utilities for the copy unique check
 * 
 */
public class ObjectLifecycleCopyCustomizeUtils {

  private ObjectLifecycleCopyCustomizeUtils() {}

  /**
   * Check if the newly created or copied object already exists
   * 
   * @param objLife the ObjectLifecycle class
   * @param keyValueMapToCheck the maps of keys and values
   * @param createMode true /false
   * @param isNewCopy true /false
   * @throws NwException
   */
  public static void checkIfExists(ObjectLifecycle objLife, Map<String, String> keyValueMapToCheck, boolean createMode, boolean isNewCopy)
      throws NwException {

    final NwContext nwCtx = objLife.getNwCtx();
    final String tableSchema = objLife.getTableSchema();
    final BdmType tableCategory = objLife.getTableCategory();
    final Document doc = objLife.getDoc();

    // Only live records are compared. Workflow details are only compared within their own header.
    Document query = ObjectLifecycleUtils.setCheckIfExistsQuery(keyValueMapToCheck);
    query.put("nwNateId", NateRecordType.LIVE_NATE_ID);
    if (StringUtils.equals("WorkflowDetail", tableSchema)) {
      query.put("nwHeaderId", doc.getString("nwHeaderId"));
    }

    try (
        NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tableCategory);
        NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableSchema)
            .setStreamMode(true)
            .setFilterCriteria(query)
            .build().execute(conn)) {

      while (resultSet.hasNext()) {
        Document foundDoc = resultSet.next();
        String foundSparse = foundDoc.getString("znwSparseOwner");
        String foundTenant = foundDoc.getString("nwTenantStripe");
        // An empty sparse owner counts as the base tenant, as it does when records are copied.
        if (StringUtils.isEmpty(foundSparse)) {
          foundSparse = nwCtx.getBaseTenant();
        }
        String newSparse = doc.getString("znwSparseOwner");
        // The record has the same owner as the new one but belongs to another tenant. The
        // operation is then treated as customizing, not as a new copy or create.
        if (!StringUtils.equals(foundSparse, nwCtx.getTenant()) &&
            StringUtils.equals(foundSparse, newSparse) &&
            !StringUtils.equals(foundTenant, nwCtx.getTenant())) {
          isNewCopy = false;
          createMode = false;
        }
        // If doc.IsCustomization is true, this cannot be treated as a copy
        if (doc.getBoolean("IsCustomization", false)) {
          isNewCopy = false;
          createMode = false;
        }
        // A name taken by another tenant blocks a new copy unless the table allows custom copies.
        // Allowed tables skip such a row and go on checking the remaining rows.
        if (!StringUtils.equals(nwCtx.getTenant(), foundDoc.getString("nwTenantStripe")) &&
            isNewCopy) {
          if (ObjectLifecycleConstants.ALLOW_CUSTOM_COPY.contains(tableSchema)) {
            // This table allows copies of objects owned by another tenant
            continue;
          }
          // The name is already used by an object of another tenant
          throw new NwSysObjectLifecycleException(ErrorCode.NAME_ALREADY_EXISTING_NW_OBJECT);
        }
        // Found in the user's lifecycle of a tenant core table
        if ((tableCategory == BdmType.TENANTCORE) &&
            StringUtils.equals(nwCtx.getLifecycle(), foundDoc.getString("Lifecycle"))) {
          // In this branch a new object must not clash inside the user's own lifecycle.
          if (isNewCopy) {
            // Cannot create a new lifecycle object. Object already exists in lifecycle
            throw new NwSysObjectLifecycleException(ErrorCode.NAME_ALREADY_IN_LIFECYCLE, keyValueMapToCheck.toString());
          }

          // Only base or parent tenant objects may be customized. A missing parent tenant counts
          // as no match.
          boolean customizingBase = StringUtils.equals(foundTenant, nwCtx.getBaseTenant());
          boolean customizingParent = nwCtx.getParentTenant() != null
              && StringUtils.equals(foundTenant, nwCtx.getParentTenant());

          if (!customizingBase && !customizingParent) {
            // Cannot customize a non-base or non-parent object
            throw new NwSysObjectLifecycleException(ErrorCode.OBJECT_ALREADY_CUSTOMIZED);
          }

        } else if (tableCategory != BdmType.TENANTCORE && isNewCopy) {
          // Duplicate name outside the tenant core tables
          throw new NwSysObjectLifecycleException(ErrorCode.DUPLICATE_OBJECT_NAME,
              "Document: " + doc.toString() + " TableSchema:" + tableSchema
                  + " Lifecycle/Tenant/Zone:" + nwCtx.getLifecycle() + "/" + nwCtx.getTenant() + "/"
                  + nwCtx.getZone());
        } else if (createMode) {
          // Object already exists.
          throw new NwSysObjectLifecycleException(ErrorCode.OBJECT_ALREADY_EXISTS, tableSchema);
        }
      }

    }
  }
}
