/*
 * Computes ObjectStatusWork for doc from the context. Checks run in order and each match
 * overwrites the previous value, so a later LOCK replaces an earlier CUSTOMIZE.
 */
package net.sysaza.dataaccess.objectlifecycle;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Service class for the next generation object management update status procedure.
 */
public class ObjectLifecycleUpdateStatus extends ObjectLifecycle {

  ObjectLifecycleUpdateStatus(final NwContext nwCtx, final String table, final Document doc)
      throws NwSysObjectLifecycleException {
    super(nwCtx, table, doc);
  }

  @Override
  public void execute() throws NwException {
    doc.put("ObjectStatusWork", "OPEN");

    if (ObjectLifecycleUtils.isLifecycleLocked(nwCtx)) {
      doc.put("ObjectStatusWork", "LOCK");
    }

    final String owner = doc.getString("znwSparseOwner");
    // CUSTOMIZE applies when the owner differs from the tenant and either an owner is set or the
    // tenant is not the base tenant. Example: an empty owner stays unchanged for the base tenant
    // but becomes CUSTOMIZE for any other tenant.
    if (!StringUtils.equals(owner, nwCtx.getTenant())
        && (!StringUtils.isEmpty(owner) || !StringUtils.equals(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant()))) {
      doc.put("ObjectStatusWork", "CUSTOMIZE");
    }

    if (!StringUtils.isEmpty(doc.getString("nwTenantStripe"))
        && !StringUtils.equals(doc.getString("nwTenantStripe"), nwCtx.getTenant())) {
      doc.put("ObjectStatusWork", "LOCK");
    }

    if (ObjectLifecycleConstants.lifeTables.contains(tableSchema)
        && !StringUtils.equals(nwCtx.getLifecycle(), doc.getString("Lifecycle"))) {
      doc.put("ObjectStatusWork", "LOCK");
    }

    if (StringUtils.equalsAny(doc.getString("ObjectStatus"), "CHECK")) {
      doc.put("ObjectStatusWork", "LOCK");
    }
  }
}
