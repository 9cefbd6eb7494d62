package net.sysaza.dataaccess;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.utilities.NwStringUtils;

/**
 * Cache key class for the BdmProcessor cache
 */
public final class BdmProcessorCacheKey implements Serializable {
  /**
   * All four parts are interned at construction and all are compared in equals. A null part
   * matches only a null part in the other key.
   */
  private String tenant;
  private String database;
  private String lifecycle;
  private String table;

  /**
   * Cache key for BDM processor cache.
   *
   * @param tenant    Tenant
   * @param database  Database ID
   * @param lifecycle LifeCycle
   * @param table     Schema
   */
  public BdmProcessorCacheKey(String tenant, String database, String lifecycle, String table) {
    // Interning lets the many keys built for the same names share string instances.
    this.tenant = NwStringUtils.safeIntern(tenant);
    this.database = NwStringUtils.safeIntern(database);
    this.lifecycle = NwStringUtils.safeIntern(lifecycle);
    this.table = NwStringUtils.safeIntern(table);
  }

  // Gets the tenant
  String getTenant() {
    return tenant;
  }

  // Gets the database
  String getDatabase() {
    return database;
  }

  String getLifecycle() {
    return lifecycle;
  }

  // Gets the table
  private String getTable() {
    return table;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    BdmProcessorCacheKey key = (BdmProcessorCacheKey) other;
    if (!(Objects.equals(tenant, key.tenant))) {
      return false;
    }
    if (!Objects.equals(database, key.database)) {
      return false;
    }
    if (!Objects.equals(lifecycle, key.lifecycle)) {
      return false;
    }
    return Objects.equals(table, key.table);
  }

  @Override
  public int hashCode() {
    // Built from the same four fields equals compares, so equal keys hash alike.
    return Objects.hash(tenant, database, lifecycle, table);
  }
}
