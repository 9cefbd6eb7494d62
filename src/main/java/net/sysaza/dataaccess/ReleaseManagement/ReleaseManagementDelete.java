/*
 * Stops a released row owned by the base tenant from being deleted unless the release named in its
 * DeprecatedWith value allows deletion. runDeleteReleaseManagement first decides whether the check
 * applies. It then looks up that release in the Releases table and throws CANNOT_DELETE, carrying
 * the row's ReleasedWith value, when deletion is not allowed. Otherwise it returns without
 * changing anything.
 */
package net.sysaza.dataaccess.ReleaseManagement;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ReleaseManagementDelete {

  private static final String RELEASE_WITH = "ReleasedWith";
  private static final String DEPRECATED_WITH = "DeprecatedWith";

  private final NwContext nwCtx;

  public ReleaseManagementDelete(NwContext nwCtx) {
    this.nwCtx = nwCtx;
  }

  public void runDeleteReleaseManagement(BdmType tableType, Document rowToBeDeleted) throws NwException {
    //check is needed unless this is a TenantCore row on a lifecycle other than the base one
    boolean requiresCheck = false;
    // A TENANTCORE row is checked only when its Lifecycle equals the zone's base lifecycle; every
    // other table type is always checked.
    if (tableType != BdmType.TENANTCORE || StringUtils.equals(nwCtx.getZoneData().getBaseLife(), rowToBeDeleted.getString(ReleaseManagementDefault.LIFECYCLE))) {
      requiresCheck = true;
    }
    // Base tenant stripe, an applicable check and a non-empty ReleasedWith must all hold; an
    // unreleased row is never blocked.
    if (StringUtils.equals(rowToBeDeleted.getString(ReleaseManagementDefault.TENANT_STRIPE), nwCtx.getBaseTenant()) && requiresCheck
            && StringUtils.isNotEmpty(rowToBeDeleted.getString(RELEASE_WITH))) {

      boolean allowed = false;
      //get the deprecated release and if allowDelete on base exists
      if (!StringUtils.isEmpty(rowToBeDeleted.getString(DEPRECATED_WITH))) {
        // The fetch is closed by try-with-resources even when the lookup throws.
        try (NwFetch fetch = new NwFetch(nwCtx, "Releases").setQuery(new QueryGenerator(nwCtx, new Document("ReleaseName", rowToBeDeleted.getString(DEPRECATED_WITH))))) {
          // No matching release leaves allowed false, so the delete is refused.
          if (fetch.fetch().getRows() != 0) {
            Document rmRow = fetch.getDocumentRowData();
            // A release without an AllowDelete value counts as false.
            if (rmRow.getBoolean("AllowDelete", false)) {
              allowed = true;
            }
          }
        }
      }
      if (!allowed) {
        throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANNOT_DELETE, rowToBeDeleted.getString(RELEASE_WITH));
      }
    }
  }

}
