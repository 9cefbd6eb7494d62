/*
 * Keeps the znwTenantZoneLookup table in the CLOUDAUTH database, which pairs a tenant stripe with
 * a zone text, in step with znwTenants and znwZones. execute acts only when the context tenant is
 * the base tenant, and routes each method type to a helper. The helpers delete first and insert
 * after: zoneTenantDisable clears the matching lookup rows. Then syncTenant and syncSingleTenant
 * re-insert rows for the enabled zones each non-base tenant is assigned, and addAllZonesToBase and
 * baseTenantSync give the base tenant one row per enabled zone. isZoneDisabled reads a zone's
 * state from znwZones.
 */
package net.sysaza.cloudadmin;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CloudTenantZones implements SystemLibraryMethod {

  // BDM Table Names
  private static final String TENANT_ZONE_TABLE = "znwTenantZoneLookup";
  private static final String ZONE_TABLE = "znwZones";
  private static final String TENANT_TABLE = "znwTenants";

  // BDM Field Names
  private static final String ZONETEXT_FIELD = "ZoneText";
  private static final String ZONE_FIELD = "Zone";
  private static final String DISABLED_ZONE_FIELD = "DisabledZone";
  /**
   * Stripe column on lookup rows; delete filters match on it, and inserts fill it through
   * setTenantStripe.
   */
  private static final String TENANT = "nwTenantStripe";

  private static final String TENANTID = "TenantID";

  private static final String TENANTASSIGNEDZONES = "znwTenantZones";

  @Override
  public Collection<MethodType> getTypes() {
    List<MethodType> result = new ArrayList<>(4);

    result.add(MethodType.CLOUD_TENANT_GENERATE);
    result.add(MethodType.CLOUD_TENANT_SYNC);
    result.add(MethodType.CLOUD_TENANT_SAVE_ZONE);
    result.add(MethodType.CLOUD_TENANT_DELETE);
    result.add(MethodType.CLOUD_TENANTZONE_INSERT);
    return result;
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtxIn, Document inDoc) throws NwException {
    String baseTenant = nwCtxIn.getTenantData().getBaseTenant();

    // Calls made under any other tenant return the input unchanged and write nothing.
    if (!StringUtils.equals(nwCtxIn.getTenant(), baseTenant)) {
      return inDoc;
    }

    switch (type) {
      case CLOUD_TENANT_SYNC -> kickOffSync(nwCtxIn, inDoc, baseTenant);

      case CLOUD_TENANT_GENERATE -> kickOffGenerate(nwCtxIn, baseTenant);

      case CLOUD_TENANT_SAVE_ZONE -> zoneHasChanged(nwCtxIn, inDoc, baseTenant);

      // Removes all zone lookups of the given tenant
      case CLOUD_TENANT_DELETE -> zoneTenantDisable(nwCtxIn, null, inDoc.getString(TENANTID));

      // Re-adds the zone to the base tenant
      case CLOUD_TENANTZONE_INSERT -> baseTenantSync(nwCtxIn, inDoc.getString(ZONE_FIELD), true,
          baseTenant);
      default -> {}
    }

    return inDoc;
  }

  private static void kickOffSync(NwContext nwCtxIn, Document inDoc, String baseTenant)
      throws NwException {
    // A TenantID equal to the base tenant rebuilds the base tenant's rows. Any other value,
    // including a missing one passed on as null, goes to syncTenant.
    if (StringUtils.equals(inDoc.getString(TENANTID), baseTenant)) {
      addAllZonesToBase(nwCtxIn, baseTenant);
    } else {
      syncTenant(nwCtxIn, inDoc.getString(TENANTID), null, baseTenant);
    }
  }

  /**
   * With tenant and zone both null, syncTenant deletes every lookup row through an empty filter
   * and rebuilds the rows of non-base tenants. The base rows must be added afterwards, or that
   * wipe would remove them.
   */
  private static void kickOffGenerate(NwContext nwCtxIn, String baseTenant) throws NwException {
    syncTenant(nwCtxIn, null, null, baseTenant);
    addAllZonesToBase(nwCtxIn, baseTenant);
  }

  private static void zoneHasChanged(NwContext nwCtxIn, Document inDoc, String baseTenant)
      throws NwException {
    // The first check uses the cached connection; a disabled or missing zone loses its lookup rows
    // for every tenant. Otherwise the zone is read again over an uncached connection. Only if that
    // read reports it disabled or missing are the zone's tenant rows rebuilt and the base row
    // replaced; if both reads say enabled, nothing is written.
    if (isZoneDisabled(nwCtxIn, inDoc.getString(ZONE_FIELD), false)) {
      zoneTenantDisable(nwCtxIn, inDoc.getString(ZONE_FIELD), null);
    } else if (isZoneDisabled(nwCtxIn, inDoc.getString(ZONE_FIELD), true)) {
      syncTenant(nwCtxIn, null, inDoc.getString(ZONE_FIELD), baseTenant);
      baseTenantSync(nwCtxIn, inDoc.getString(ZONE_FIELD), true, baseTenant);
    }
  }

  /**
   * Both branches close the connection through try-with-resources; live only chooses an uncached
   * connection over the cached one.
   */
  private static boolean isZoneDisabled(NwContext nwCtxIn, String zone, boolean live)
      throws NwException {
    if (live) {
      try (NwDbConnection conn =
          NwDbConnection.getUncachedConnection(nwCtxIn, BdmType.CLOUDAUTH)) {
        return fetchandcheckzone(nwCtxIn, zone, conn);
      }
    } else {
      try (NwDbConnection conn = NwDbConnection.getConnection(nwCtxIn, BdmType.CLOUDAUTH)) {
        return fetchandcheckzone(nwCtxIn, zone, conn);
      }
    }
  }

  private static boolean fetchandcheckzone(NwContext nwCtxIn, String zone, NwDbConnection conn)
      throws NwException {
    NwDbQueryStatementLowLevelBuilder query =
        new NwDbQueryStatementLowLevelBuilder(nwCtxIn, new AbstractMap.SimpleEntry<>(ZONE_TABLE, BdmType.CLOUDAUTH));

    query.setFilterCriteria(new Document(ZONE_FIELD, zone));
    query.setFieldTypeMap(Map.of(ZONE_FIELD, NwDataFieldType.TEXT));
    // Only the first row matching the zone is read.
    query.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

    try (NwDbQueryResultSet result = query.build().execute(conn)) {
      if (!result.hasNext()) {
        // A zone that no longer exists is treated as disabled
        return true;
      }

      Document doc = result.next();

      // A row with no DisabledZone value counts as enabled.
      return doc.getBoolean(DISABLED_ZONE_FIELD, false);
    }
  }

  /**
   * A non-empty tenant takes precedence over zone when choosing the filter. The delete at the
   * start uses both arguments, so passing both clears only that tenant and zone pair.
   */
  public static void syncTenant(NwContext nwCtxIn, String tenant, String zone, String baseTenant)
      throws NwException {
    zoneTenantDisable(nwCtxIn, zone, tenant);

    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtxIn, BdmType.CLOUDAUTH)) {
      NwDbQueryStatementLowLevelBuilder query = new NwDbQueryStatementLowLevelBuilder(nwCtxIn,
          new AbstractMap.SimpleEntry<>(TENANT_TABLE, BdmType.CLOUDAUTH));

      query.setStreamMode(true);
      if (!StringUtils.isEmpty(tenant)) {
        query.setFilterCriteria(new Document(TENANTID, tenant));
        query.setFieldTypeMap(Map.of(TENANTID, NwDataFieldType.TEXT));
      } else if (!StringUtils.isEmpty(zone)) {
        // Substring match on the assigned-zones text. For zone "EU", a tenant assigned only "EU2"
        // is also returned, but syncSingleTenant compares zones exactly and inserts nothing for
        // it.
        query.setFilterCriteria(new Document(TENANTASSIGNEDZONES,
            new Document("$like", "%" + zone + "%")));
        query.setFieldTypeMap(Map.of(TENANTASSIGNEDZONES, NwDataFieldType.TEXT));
      } else {
        query.setFilterCriteria(new Document());
        query.setFieldTypeMap(Map.of());
      }

      try (NwDbQueryResultSet result = query.build().execute(conn)) {
        while (result.hasNext()) {
          Document doc = result.next();

          syncSingleTenant(
              nwCtxIn,
              doc.getString(TENANTID),
              doc.getDocumentList(TENANTASSIGNEDZONES),
              zone,
              baseTenant);
        }
      }
    }
  }

  private static void addAllZonesToBase(NwContext nwCtxIn, String baseTenant) throws NwException {
    // All base rows are removed here, which is why baseTenantSync is called below with deleteFirst
    // false.
    zoneTenantDisable(nwCtxIn, null, baseTenant);

    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtxIn, BdmType.CLOUDAUTH)) {
      NwDbQueryStatementLowLevelBuilder query = new NwDbQueryStatementLowLevelBuilder(nwCtxIn,
          new AbstractMap.SimpleEntry<>(ZONE_TABLE, BdmType.CLOUDAUTH));

      query.setStreamMode(true);

      query.setFilterCriteria(new Document());
      query.setFieldTypeMap(Map.of());

      try (NwDbQueryResultSet result = query.build().execute(conn)) {
        while (result.hasNext()) {
          Document doc = result.next();

          if (!doc.getBoolean(DISABLED_ZONE_FIELD, false)) {
            baseTenantSync(nwCtxIn, doc.getString(ZONE_FIELD), false, baseTenant);
          }
        }
      }
    }
  }

  private static void syncSingleTenant(NwContext nwCtxIn, String tenant,
      List<Document> assignedZones, String zone, String baseTenant) throws NwException {
    // Base tenant rows are maintained only through baseTenantSync and addAllZonesToBase.
    if (StringUtils.equals(tenant, baseTenant)) {
      return;
    }

    // A tenant with no assigned zones keeps no rows, since syncTenant already deleted them.
    if (assignedZones == null) {
      return;
    }

    NwDbConnection conn = NwDbConnection.getConnection(nwCtxIn, BdmType.CLOUDAUTH);

    for (Document entry : assignedZones) {
      // A null or empty zone takes every assigned entry; otherwise only the entry equal to zone is
      // taken. Entries without a Zone value are skipped.
      if ((StringUtils.isEmpty(zone) || StringUtils.equals(zone, entry.getString(ZONE_FIELD)))
          && !StringUtils.isEmpty(entry.getString(ZONE_FIELD))) {
        // Each entry costs a query on znwZones over the cached connection, so disabled zones get
        // no lookup row.
        if (!isZoneDisabled(nwCtxIn, entry.getString(ZONE_FIELD), false)) {
          Document doc = new Document(ZONETEXT_FIELD, entry.getString(ZONE_FIELD));
          NwDbInsertStatementLowLevelBuilder insert =
              new NwDbInsertStatementLowLevelBuilder(nwCtxIn,
                  new AbstractMap.SimpleEntry<>(TENANT_ZONE_TABLE, BdmType.CLOUDAUTH), doc);

          // The new row is stored under the tenant's own stripe rather than the context tenant's.
          insert.setTenantStripe(tenant);

          insert.build().execute(conn);
        }
      }
    }
  }

  private static void baseTenantSync(NwContext nwCtxIn, String zone, boolean deleteFirst,
      String baseTenant) throws NwException {
    NwDbConnection conn = NwDbConnection.getConnection(nwCtxIn, BdmType.CLOUDAUTH);

    // Removing the base row for this zone first keeps the base tenant from getting a second row
    // for it when the zone is re-added.
    if (deleteFirst) {
      NwDbDeleteStatementLowLevelBuilder delete = new NwDbDeleteStatementLowLevelBuilder(nwCtxIn,
          new AbstractMap.SimpleEntry<>(TENANT_ZONE_TABLE, BdmType.CLOUDAUTH));

      delete.setFilterCriteriaAndFieldTypeMap(new Document(TENANT, baseTenant).append(ZONETEXT_FIELD, zone),
          Map.of(TENANT, NwDataFieldType.TEXT, ZONETEXT_FIELD, NwDataFieldType.TEXT));
      // The filter names the base tenant's stripe explicitly, and tenancy is skipped so that this
      // filter alone selects the rows.
      delete.setSkipTenancy(true);
      delete.build().execute(conn);
    }

    Document doc = new Document(ZONETEXT_FIELD, zone);
    NwDbInsertStatementLowLevelBuilder insert = new NwDbInsertStatementLowLevelBuilder(nwCtxIn,
        new AbstractMap.SimpleEntry<>(TENANT_ZONE_TABLE, BdmType.CLOUDAUTH), doc);

    insert.setTenantStripe(baseTenant);

    insert.build().execute(conn);
  }

  /**
   * The filter is chosen from the arguments. Zone alone clears that zone for all tenants, tenant
   * alone clears all zones of that tenant, and both clear one pair. With neither, the filter is
   * empty and every lookup row is deleted.
   */
  private static void zoneTenantDisable(NwContext nwCtxIn, String zone, String tenant)
      throws NwException {
    NwDbConnection conn = NwDbConnection.getConnection(nwCtxIn, BdmType.CLOUDAUTH);

    NwDbDeleteStatementLowLevelBuilder delete = new NwDbDeleteStatementLowLevelBuilder(nwCtxIn,
        new AbstractMap.SimpleEntry<>(TENANT_ZONE_TABLE, BdmType.CLOUDAUTH));

    // Tenancy is skipped because the rows to delete belong to other stripes than the context
    // tenant's.
    delete.setSkipTenancy(true);
    if (!StringUtils.isEmpty(zone) && StringUtils.isEmpty(tenant)) {
      delete.setFilterCriteriaAndFieldTypeMap(new Document(ZONETEXT_FIELD, zone),
          Map.of(ZONETEXT_FIELD, NwDataFieldType.TEXT));
    } else if (!StringUtils.isEmpty(tenant) && StringUtils.isEmpty(zone)) {
      delete.setFilterCriteriaAndFieldTypeMap(new Document(TENANT, tenant), Map.of(TENANT,
          NwDataFieldType.TEXT));
    } else if (!StringUtils.isAnyBlank(zone, tenant)) {
      delete.setFilterCriteriaAndFieldTypeMap(new Document(TENANT, tenant)
          .append(ZONETEXT_FIELD, zone),
          Map.of(TENANT, NwDataFieldType.TEXT, ZONETEXT_FIELD, NwDataFieldType.TEXT));
    } else {
      delete.setFilterCriteriaAndFieldTypeMap(new Document(), Map.of());
    }

    delete.build().execute(conn);
  }
}
