package net.sysaza.migration;

import java.util.Set;
import java.util.function.Function;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.BuilderUtils;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class MigrationsValidations {

  private MigrationsValidations() {
    throw new AssertionError("Non instantiable class. Static utilities class only.");
  }

  /**
   * Rejects a migration whose target zone is frozen, judged through the zone status cache with the
   * target's roles and tenant, so the result follows that cache.
   */
  static void validateToZoneIsNotFrozen(final NwContext toCtx) throws NwSysMigrationsExceptions {
    if (ZoneStatusCacheManager.isZoneFrozen(toCtx.getZone(), toCtx.getRoleList(),
        toCtx.getTenant())) {
      throw new NwSysMigrationsExceptions(
          NwSysMigrationsExceptions.ErrorCode.CANNOT_MIGRATE_TO_A_FROZEN_ZONE,
          toCtx.getZone());
    }
  }

  /**
   * Determines if copying from the given context to the tenant context would be a copy to itself.
   *
   * @param type             the type being migrated
   * @param fromCtx          The context we are migrating from.
   * @param toCtx            The context we are migrating to.
   * @param sameTenant       True if it is deemed to be a same tenant migration.
   * @return True if it is a copy to itself.
   */
  public static boolean copyingToSelf(BdmType type, NwContext fromCtx, NwContext toCtx,
      boolean sameTenant) {
    return copyingToSelf(type, fromCtx, toCtx, sameTenant, false);
  }

  /**
   * Determines if copying from the given context to the tenant context would be a copy to itself.
   *
   * @param type                  the type being migrated
   * @param fromCtx               The context we are migrating from.
   * @param toCtx                 The context we are migrating to.
   * @param sameTenant            True if it is deemed to be a same tenant migration.
   * @param skipSameLifecycleCheck If true the lifecycle check will not be performed.
   * @return True if it is a copy to itself.
   */
  public static boolean copyingToSelf(BdmType type, NwContext fromCtx, NwContext toCtx,
      boolean sameTenant, boolean skipSameLifecycleCheck) {
    // A cross-tenant migration is never a copy to itself, whatever the databases and schemas.
    if (!sameTenant) {
      return false;
    }

    // Each type is matched to the zone database details and schema field it lives in; any type not
    // listed here counts as a distinct target.
    switch (type) {
      case TENANT:
        return sameTenantSchema(fromCtx, toCtx, CloudZones::getDbDetls);
      case TENANTCORE:
        // Tenant core data also needs matching lifecycles unless the caller skips that check, so
        // two lifecycles sharing one core schema still count as different targets.
        return sameCoreSchema(fromCtx, toCtx, CloudZones::getDbDetlsCore)
            && (skipSameLifecycleCheck || sameLifecycle(fromCtx, toCtx));
      case COREADMIN:
      case TENANTCOREADMIN:
        return sameCoreSchema(fromCtx, toCtx, CloudZones::getDbDetlsCore);
      case CLOUDADMIN:
      case CLOUDCOREADMIN:
      case CLOUDTENANTADMIN:
        return sameCloudReleaseSchema(fromCtx, toCtx, CloudZones::getDbDetlsCloudRelease);
      case CLOUDAUTH:
      case CLOUDAUTHCORE:
        return sameCloudAuthSchema(fromCtx, toCtx, CloudZones::getDbDetlsCloudAuth);
      default:
        return false;
    }
  }

  private static boolean sameLifecycle(final NwContext fromCtx, final NwContext toCtx) {
    return StringUtils.equals(fromCtx.getLifecycle(), toCtx.getLifecycle());
  }

  /**
   * These four helpers differ only in which schema getter they compare; a copy to self needs both
   * the database cache value and that schema to match.
   */
  private static boolean sameTenantSchema(final NwContext fromCtx, final NwContext toCtx,
      Function<CloudZones, CloudDatabases> getDb) {

    final CloudDatabases source = getDb.apply(fromCtx.getZoneData());
    final CloudDatabases target = getDb.apply(toCtx.getZoneData());

    return sameDataBase(source, target) && sameSchema(source, target, CloudDatabases::getDbSchema);
  }

  private static boolean sameCoreSchema(final NwContext fromCtx, final NwContext toCtx,
      Function<CloudZones, CloudDatabases> getDb) {

    final CloudDatabases source = getDb.apply(fromCtx.getZoneData());
    final CloudDatabases target = getDb.apply(toCtx.getZoneData());

    return sameDataBase(source, target) && sameSchema(source, target, CloudDatabases::getCoreSchema);
  }

  private static boolean sameCloudReleaseSchema(final NwContext fromCtx, final NwContext toCtx,
      Function<CloudZones, CloudDatabases> getDb) {

    final CloudDatabases source = getDb.apply(fromCtx.getZoneData());
    final CloudDatabases target = getDb.apply(toCtx.getZoneData());

    return sameDataBase(source, target) && sameSchema(source, target,
        CloudDatabases::getCloudSchema);
  }

  private static boolean sameCloudAuthSchema(final NwContext fromCtx, final NwContext toCtx,
      Function<CloudZones, CloudDatabases> getDb) {

    final CloudDatabases source = getDb.apply(fromCtx.getZoneData());
    final CloudDatabases target = getDb.apply(toCtx.getZoneData());

    return sameDataBase(source, target) && sameSchema(source, target,
        CloudDatabases::getCloudAuthSchema);
  }


  private static boolean sameDataBase(CloudDatabases from, CloudDatabases to) {
    final String fromDBLink = from.getDbCache();
    final String toDBLink = to.getDbCache();

    // StringUtils.equals treats two nulls as equal, so two zones both lacking a value count as the
    // same database.
    return StringUtils.equals(fromDBLink, toDBLink);
  }

  private static boolean sameSchema(final CloudDatabases from, final CloudDatabases to,
      Function<CloudDatabases, String> getSchema) {
    final String fromDBLink = getSchema.apply(from);
    final String toDBLink = getSchema.apply(to);

    return StringUtils.equals(fromDBLink, toDBLink);
  }

  /**
   * Compare NWDB.
   *
   * @param ctxA     A context.
   * @param ctxB     The other context.
   * @param tableEntry     The table to fetch the database details from.
   * @return true, if successful
   */
  public static boolean sameDataBase(final NwContext ctxA, final NwContext ctxB, NwDbTableTypeEntry tableEntry) {

    // Compares the connect strings of the databases that the table entry resolves to in each
    // context; two null connect strings also compare equal.
    return StringUtils.equals(BuilderUtils.getDatabase(ctxA,
        tableEntry).getDbConnect(), BuilderUtils.getDatabase(ctxB, tableEntry).getDbConnect());

  }

  /**
   * Determines if a row should be skipped based on the family.
   *
   * @param table         The table to be processed.
   * @param existingId    The document ID.
   * @param doc           The document to process.
   * @param entry         The entry corresponding to the table.
   * @param families      The set of families being migrated.
   * @param enforceFamily  whether we are enforcing the family.
   * @return True, if we want to skip the entry.
   */
  static boolean skipBasedOnFamily(String table, String existingId, Document doc, Document entry,
      Set<String> families, boolean enforceFamily) {
    // An exempt row is never skipped, so returning false here keeps it in the migration.
    if (shouldSkipFamilyValidation(table, existingId, entry, enforceFamily)) {
      return false;
    }

    final String family = doc.getString("SystemGroup", StringUtils.EMPTY);
    // Rows with no SystemGroup value belong to no family and are always kept.
    if (StringUtils.isEmpty(family)) {
      return false;
    }

    return !families.contains(family);
  }

  private static boolean shouldSkipFamilyValidation(String table, String existingId,
      Document entry, boolean enforceFamily) {
    // A row with no existing id (not yet in the target) skips the family check unless the entry
    // sets ForceFamilyFilterCheck.
    if (StringUtils.isEmpty(existingId)) {
      return !entry.getBoolean("ForceFamilyFilterCheck", false);
    }

    // For existing rows, SkipFamily on the entry turns the check off whatever the table.
    if (entry.getBoolean("SkipFamily", false)) {
      return true;
    }

    // These three tables are checked only when enforcement is on; other tables are always checked
    // for existing rows.
    if (StringUtils.equalsAny(table, "DataItems", "Translations", "Menus")) {
      return !enforceFamily;
    }

    return false;
  }
}
