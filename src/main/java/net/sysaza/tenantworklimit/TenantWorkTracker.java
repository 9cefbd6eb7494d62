package net.sysaza.tenantworklimit;

import java.util.Objects;

import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Stateless singleton; all state lives in the database row, which is locked for each update.
 */
public final class TenantWorkTracker {

  private static final TenantWorkTracker INSTANCE = new TenantWorkTracker();

  private TenantWorkTracker() {
    // Hide
  }

  public static TenantWorkTracker getInstance() {
    return INSTANCE;
  }

  /**
   * Updates the 'inUse' count of the specified TenantWorkLimit. The resulting count is never below 0.
   *
   * @param nwDbConnection
   *          Database connection used to update the 'inUse' count. This method does not commit or rollback the connection.
   * @param tenantWorkLimitId
   *          TWTenantId of the work limit
   * @param serverWorkLimitId
   *          TWServerName of the work limit
   * @param amount
   *          Amount added to the 'inUse' count; 0 is a no-op and returns true.
   * @return True if the operation was successful, false if the new inUse count would exceed the limit.
   * @throws NwException
   *           if the database query or update fails
   */
  public boolean updateInUse(@NonNull NwDbConnection nwDbConnection, @NonNull String tenantWorkLimitId,
      @NonNull String serverWorkLimitId, int amount) throws NwException {
    Objects.requireNonNull(nwDbConnection, "Provided NwDbConnection was null");
    if (StringUtils.isEmpty(tenantWorkLimitId)) {
      throw new IllegalArgumentException("TenantWorkLimitId cannot be null or empty");
    }
    if (StringUtils.isEmpty(serverWorkLimitId)) {
      throw new IllegalArgumentException("ServerWorkLimitId cannot be null or empty");
    }

    // When the gen-local setting is on, tracking is skipped and every request succeeds.
    if (ConfigProperties.getGenLocal() || amount == 0) {
      return true;
    }

    Document filterCriteria = new Document(TenantWorkLimit.TENANT_ID_KEY, tenantWorkLimitId)
        .append(TenantWorkLimit.SERVER_NAME_KEY, serverWorkLimitId);
    // Only increments require an active limit, so releases still decrement rows that have been
    // deactivated.
    if (amount > 0) {
      filterCriteria.append(TenantWorkLimit.ACTIVE_KEY, true);
    }

    NwDbQueryStatement queryStatement = new NwDbQueryStatementLowLevelBuilder(nwDbConnection.getCtx(),
        TenantWorkLimit.TABLE_ENTRY).setFieldTypeMap(TenantWorkLimit.FIELD_TYPE_MAP)
            .setFilterCriteria(filterCriteria)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .setForUpdate(true)
            .setSkipLocked(false) // blocks to wait for the operation to succeed
            .build();
    try (NwDbQueryResultSet resultSet = queryStatement.execute(nwDbConnection)) {
      if (!resultSet.hasNext()) {
        // No matching work limit, so there is nothing to track
        return true;
      }

      TenantWorkLimit twLimit = NwDataUtils.documentToObject(TenantWorkLimit.class, resultSet.next());

      int inUse = twLimit.getInUse();
      int limit = twLimit.getLimit();
      // Clamps at zero. For example, inUse = 1 with amount = -3 gives 0, not -2.
      int desired = Math.max(inUse + amount, 0);
      // Decrements are never refused, even when the current count is already above the limit. For
      // example, limit = 5, inUse = 4 and amount = 2 gives desired = 6 and a result of false.
      if (amount >= 0 && desired > limit) {
        NwServerLogger.trace(() -> String.format(
            "Tenant work in use request would exceed limit. tenantId = %s, serverName = %s, limit = %d, amount = %d, oldInUse = %d, newInUse = %d.",
            tenantWorkLimitId, serverWorkLimitId, limit, amount, inUse, desired));
        return false;
      }

      NwDbUpdateStatement updateStatement =
          new NwDbUpdateStatementLowLevelBuilder(nwDbConnection.getCtx(), TenantWorkLimit.TABLE_ENTRY,
              new Document(TenantWorkLimit.IN_USE_KEY, desired)).setNwIdFilterCriteria(twLimit.getNwId())
                  .setPatchMode(true)
                  .build();
      updateStatement.execute(nwDbConnection);

      NwServerLogger.trace(() -> String.format(
          "Tenant work in use updated. tenantId = %s, serverName = %s, limit = %d, amount = %d, oldInUse = %d, newInUse = %d.",
          tenantWorkLimitId, serverWorkLimitId, limit, amount, inUse, desired));
    }
    return true;
  }
}
