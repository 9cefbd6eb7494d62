/*
 * Finds which extension logic blocks apply to a given logic block, for the caller's lifecycle,
 * tenant and active system groups, and caches the result per key. getRelationshipsFromCache builds
 * a CacheKey that carries the context, and on a miss the cache calls loadIntoCache with that key.
 * The loader reads matching rows from LogicBlockExtensions, turns each row into an instance, and
 * keeps base-lifecycle rows only when no same-named logic block exists in the current lifecycle.
 * The nested cache method handles SPECIALIZATION_RELATIONSHIPS messages by evicting matching keys
 * or clearing the whole cache.
 */
package net.sysaza.logicblocks.specializations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.logicblocks.lbcaller.RuleProcessor;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.specializations.SpecializationService;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * NwDataUtils.documentToObject fills the annotated fields from each stored row, reading each field
 * from the key given in its annotation.
 */
@NwDataEnabled
public class SpecializationRelationship {

  /**
   * This class represents one specialization association. One record in this class is one
   * specialization association.
   */

  static final String LOGIC_BLOCK_EXTENSIONS_TABLE = "LogicBlockExtensions";
  public static final String LOGIC_BLOCK_LOOKUP = "LogicBlockLookup";
  private static final String PRE_EXECUTE = "PreExecute";
  private static final String POST_EXECUTE = "PostExecute";

  /**
   * specialization holds the extension block, stored as LogicBlock; specialized holds the block
   * being extended, stored under LogicBlockLookup, which the loader filters on.
   */
  @NwDataField(key = "LogicBlock", type = NwDataFieldType.TEXT)
  String specialization;
  @NwDataField(key = LOGIC_BLOCK_LOOKUP, type = NwDataFieldType.TEXT)
  String specialized;
  @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
  String family;
  /**
   * before and after are read from the PreExecute and PostExecute true/false columns.
   */
  @NwDataField(key = PRE_EXECUTE, type = NwDataFieldType.TRUEFALSE)
  boolean before;
  @NwDataField(key = POST_EXECUTE, type = NwDataFieldType.TRUEFALSE)
  boolean after;
  @NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT)
  String lifecycle;

  private static final BdmType TABLE_TYPE = BdmType.TENANTCORE;
  /**
   * The table entry and the field type map are passed to the query builder in loadIntoCache so
   * that stored values are typed correctly.
   */
  private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map
      .entry(LOGIC_BLOCK_EXTENSIONS_TABLE, TABLE_TYPE);
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils
      .getFieldsTypeMap(SpecializationRelationship.class);

  public String getSpecialized() {
    return this.specialized;
  }

  public String getSpecialization() {
    return this.specialization;
  }

  public String getFamily() {
    return this.family;
  }

  public boolean isBefore() {
    return this.before;
  }

  public boolean isAfter() {
    return this.after;
  }

  public String getLifecycle() {
    return this.lifecycle;
  }

  /**
   * The cache limit comes from the LBCache property, defaulting to 25000, and every miss is filled
   * by loadIntoCache.
   */
  private static final NextworldCache<CacheKey, Set<SpecializationRelationship>> cache = new NextworldCacheBuilder<>(
      NextworldCacheBuilder.CacheType.AUTO, SpecializationRelationship.class.getSimpleName(),
      NextworldCacheUtils.generateDeepVersionUId(SpecializationRelationship.class), false).setCacheLimit(
      ConfigProperties.getProperty(Integer.class, "LBCache", 25000))
      .setCacheLoader(k -> loadIntoCache((CacheKey) k)).buildOrGetExisting();

  private static @NonNull Set<SpecializationRelationship> loadIntoCache(@NonNull CacheKey key)
      throws NwException {
    var ctx = Objects.requireNonNull(key.ctx, "Context must be nonnull when fetching a cache entry.");
    // Once the context has been taken, the key that stays stored in the cache no longer holds it.
    key.ctx = null;
    List<String> families = new ArrayList<>(
        SpecializationService.getInstance().getByTenantAndZone(ctx).getActiveFamilies(ctx));
    // With no active system groups no row could match, so the database is never queried.
    if (families.isEmpty()) {
      return Collections.emptySet();
    }
    var lbName = key.specializedLB;
    var lifecycle = ctx.getLifecycle();
    var baseLife = ctx.getZoneData().getBaseLife();
    List<Document> filterAndList = new ArrayList<>();
    filterAndList.add(new Document(LOGIC_BLOCK_LOOKUP, lbName));
    // Both the current lifecycle and the zone's base lifecycle are fetched here; the loop below
    // decides which base rows survive.
    filterAndList.add(new Document("Lifecycle", new Document("$in", List.of(lifecycle, baseLife))));
    filterAndList.add(new Document("SystemGroup", new Document("$in", families)));
    var filterCriteria = new Document("$and", filterAndList);

    List<SpecializationRelationship> fetchedSpecializations = new ArrayList<>();
    if(!families.isEmpty()) {
      var statement = new NwDbQueryStatementLowLevelBuilder(ctx, TABLE_ENTRY).setFieldTypeMap(FIELD_TYPE_MAP)
          .setFilterCriteria(filterCriteria).setStreamMode(true).build();
      // Try-with-resources closes both the result set and the connection, even if converting a row
      // throws.
      try (var nwDbConn = NwDbConnection.getConnection(ctx, BdmType.TENANTCORE);
          var resultSet = statement.execute(nwDbConn)) {
        while (resultSet.hasNext()) {
          fetchedSpecializations.add(NwDataUtils
              .documentToObject(SpecializationRelationship.class, resultSet.next(), new Object[0]));
        }
      }
    }

    var specializations = new HashSet<SpecializationRelationship>();
    for (var er : fetchedSpecializations) {
      var exName = er.getSpecialization();
      // When the lifecycle equals the base lifecycle, a row is taken here and the base branch is
      // never reached.
      if (lifecycle.equals(er.getLifecycle())) {
        specializations.add(er);
        continue;
      }
      // for base life, ensure no live existing on exn name
      if (baseLife.equals(er.getLifecycle())) {
        // This runs one logic-block query per base-lifecycle row. For example, with lifecycle L
        // and base B, a row for extension X in B is kept only when no logic block named X exists
        // in L.
        var filterCriteria2 = new Document("$and",
            List.of(new Document("LogicBlock", exName), new Document("Lifecycle", lifecycle)));
        var statement = new NwDbQueryStatementLowLevelBuilder(ctx, RuleProcessor.getLbTableEntry())
            .setFieldTypeMap(RuleProcessor.getLbFieldTypeMap()).setFilterCriteria(filterCriteria2)
            .setStreamMode(true).build();
        try (var nwDbConn = NwDbConnection.getConnection(ctx, BdmType.TENANTCORE);
            var resultSet = statement.execute(nwDbConn)) {
          if (!resultSet.hasNext()) {
            specializations.add(er);
          }
        }
      }
    }
    return specializations;
  }

  public static class SpecializationRelationshipCacheMethod implements CacheMethod {

    @Override
    public Set<CacheMessageType> getTypes() {
      return Collections.singleton(CacheMessageType.SPECIALIZATION_RELATIONSHIPS);
    }

    @Override
    public void execute(CacheMessage cacheMessage) {
      clearCacheEntry(cacheMessage.getKey(), cacheMessage.getTenant(), cacheMessage.getLifecycle());
    }

    /**
     * Execute a cache clear of all data controlled by this class.
     */
    @Override
    public void clearAll(boolean clearSys) {
      // clearSys is ignored, and the whole cache is cleared.
      clearCacheEntry(null, null, null);
    }

    public static void clearAll() {
      clearCacheEntry(null, null, null);
    }

    /**
     * If any argument is null or empty, the entire cache is cleared. Otherwise keys matching the
     * lifecycle and logic block are removed for every tenant, because the tenant is only checked
     * for emptiness. For example, ("X", "t1", "L") evicts X in L for all tenants.
     */
    static void clearCacheEntry(String logicBlockName, String tenant, String lifecycle) {
      if (StringUtils.isAnyEmpty(logicBlockName, tenant, lifecycle)) {
        cache.clear();
      } else {
        cache.getKeys().forEachRemaining(cacheKey -> {
          if (StringUtils.equals(cacheKey.lifecycle, lifecycle) && StringUtils
              .equals(cacheKey.specializedLB, logicBlockName)) {
            cache.remove(cacheKey);
          }
        });
      }
    }
  }

  private static class CacheKey implements NextworldCacheKey, Serializable {

    // Not intended to survive disk persistance. Will only be populated during cache load.
    private transient NwContext ctx;
    private final String specializedLB;
    private final String lifecycle;
    private final String tenant;

    /**
     * Lifecycle and tenant are copied from the context when the key is created, so the key keeps
     * its identity after ctx is cleared.
     */
    public CacheKey(@NonNull NwContext ctx, @NonNull String specializedLB) {
      Objects.requireNonNull(ctx,
          "Context is required when accessing or updating the LB Extensions cache.");
      Objects.requireNonNull(specializedLB,
          "Trying to cache/access a null LB from the LB Extensions cache.");
      this.ctx = ctx;
      this.lifecycle = ctx.getLifecycle();
      this.tenant = ctx.getTenant();
      this.specializedLB = specializedLB;
    }

    /**
     * A key built this way has no context, so it can be used for lookup or eviction, but
     * loadIntoCache would reject it on a miss.
     */
    public CacheKey(String specializedLB, String lifecycle, String tenant) {
      this.ctx = null;
      this.specializedLB = specializedLB;
      this.lifecycle = lifecycle;
      this.tenant = tenant;
    }

    @Override
    public int hashCode() {
      // The hash uses only lifecycle and tenant. Equal keys still hash alike because equals
      // compares those fields as well as specializedLB.
      return Objects.hash(CacheKey.class, lifecycle, tenant);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      var that = (CacheKey) obj;
      return Objects.equals(specializedLB, that.specializedLB) && Objects.equals(lifecycle, that.lifecycle)
          && Objects.equals(tenant, that.tenant);
    }
  }

  /**
   * Get Specialization Relationships for Specialized Logic Block
   */
  public static @NonNull Set<SpecializationRelationship> getRelationshipsFromCache(@NonNull NwContext ctx, @NonNull String specializedLB) {
    // Each call builds a fresh key, which is the only way the context reaches the loader when the
    // entry is missing.
    return cache.get(new CacheKey(ctx, specializedLB));
  }

}
