/*
 * Persists one header record for each tenant and zone pair, keyed by a combined tenant-zone key,
 * and keeps in-memory sets of the solution and localization names attached to it. After the record
 * is loaded, it streams the detail rows whose nwHeaderId matches this header's id to fill an "all"
 * set and an "active" set for each kind. The add, notify and detail lookup methods check those
 * sets before they load or create detail records. Queries for active families or menu pages turn
 * the active names into definitions and merge what those definitions report. A successful save
 * clears the dirty flag and registers a listener that evicts this tenant-zone entry from the
 * specialization cache if the transaction rolls back.
 */
package net.sysaza.specializations;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.objects.NwLoadableCloudTenantAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The unique key is the combined tenant-zone key field, not the tenant or zone field alone.
 */
@NwDataEnabled(
    table = SpecializationHeaderImpl.TABLE_NAME,
    uniqueKey = SpecializationHeaderImpl.TENANT_ZONE_KEY_FIELD
)
public class SpecializationHeaderImpl
  extends NwLoadableCloudTenantAdminObject<SpecializationHeaderImpl>
  implements SpecializationHeader
{
  static final String TABLE_NAME = "SpecializationHeader";
  private static final BdmType BDM_TYPE = BdmType.CLOUDTENANTADMIN;
  /**
   * TABLE_NAME is a compile-time constant, so getPersistenceTable() already returns it while this
   * static initializer runs.
   */
  private static final Map.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleEntry<>(
      SpecializationHeaderImpl.getPersistenceTable(), BDM_TYPE);
  /**
   * Computed once, when the class is initialized, and shared by every instance.
   */
  protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils
    .getFieldsTypeMap(SpecializationHeaderImpl.class);

  static final String SPECIALIZATION_ZONE_FIELD = "SpecializationZone";
  static final String SPECIALIZATION_TENANT_FIELD = "SpecializationTenant";
  static final String TENANT_ZONE_KEY_FIELD = "TenantZoneKey"; 
  static final String NOTES_FIELD = "Notes";
  @NwDataField(key = SPECIALIZATION_TENANT_FIELD, type = NwDataFieldType.TEXT, required = true)
  private String tenantId;
  @NwDataField(key = SPECIALIZATION_ZONE_FIELD, type = NwDataFieldType.TEXT, required = true)
  private String zone;
  @NwDataField(key = TENANT_ZONE_KEY_FIELD, type = NwDataFieldType.TEXT, required = true)
  private String tenantZoneKey;
  @NwDataField(key = NOTES_FIELD, type = NwDataFieldType.TEXTAREA)
  private String notes;
  /**
   * Set to true by the add and notify methods when they change the name sets, and cleared only by
   * a successful save.
   */
  private boolean isDirty = false;
  /**
   * Each active set is kept as a subset of its matching "all" set: names enter an active set only
   * after they are in the "all" set, both when rows are fetched and in the notify methods.
   */
  private final Set<String> allSolutionNames = new HashSet<>();
  private final Set<String> activeSolutionNames = new HashSet<>();
  private final Set<String> allLocalizationNames = new HashSet<>();
  private final Set<String> activeLocalizationNames = new HashSet<>();

  public SpecializationHeaderImpl() {}

  /**
   * Derives the combined key from tenant and zone; the four name sets start empty until names are
   * added or fetched.
   */
  SpecializationHeaderImpl(@NonNull final String tenantId, @NonNull final String zone) 
  throws NwSysSpecializationException {
    this.tenantId = tenantId;
    this.zone = zone;
    this.tenantZoneKey = SpecializationStateManagementUtils.concatenateTenantZoneKey(tenantId, zone);
  }
  
  /**
   * Relies on getNwId() already holding the loaded record's id, because both fetches filter the
   * detail tables by it.
   */
  @NwDataPostDeserialization
  private void postDeserialization(final NwContext ctx) throws NwException {
    fetchTenantZoneSolutionDetailNames(ctx, getNwId());
    fetchTenantZoneLocalizationDetailNames(ctx, getNwId());
  }

  static String getPersistenceTable() {
    return TABLE_NAME;
  }

  static Map.Entry<String, BdmType> getTableEntry() {
    return TABLE_ENTRY;
  }

  static Map<String, NwDataFieldType> getFieldTypeMap() {
    return FIELD_TYPE_MAP;
  }

  static BdmType getBdmType() {
    return BDM_TYPE;
  }

  @Override
  public String getTenantId() {
    return this.tenantId;
  }

  @Override
  public String getZone() {
    return this.zone;
  }
  
  public String getNotes() {
    return this.notes;
  }
  
  public boolean isDirty() {
    return isDirty;
  }
  
  public String getTenantZoneKey() {
    return tenantZoneKey;
  }
  
  @Override
  public String save(@NonNull final NwContext ctx) {
    try {
      // If this throws, no rollback listener is registered and the dirty flag keeps its value.
      super.saveUsingNate(ctx);   
      
      //Add a listener to the current NwContext to clear the cached tenant zone if the transaction rolls back
      ctx.addListener(new TxnRollbackListener(tenantZoneKey));
      // Cleared only after both the save and the listener registration have succeeded.
      isDirty = false;
      return getNwId();
    } catch(NwException ex) {
      // save declares no checked exceptions, so the NwException is wrapped in
      // NwSpecializationException, which therefore has to be unchecked.
      throw new NwSpecializationException(ex,
        NwSpecializationException.ErrorCode.HEADER_SAVE_FAILED, tenantZoneKey);
    }
  } 
      
  @Override
  public @NonNull Set<String> getActiveFamilies(final NwContext ctx) {
    // Families are merged from the active localizations and from the active plus default
    // solutions; a family reported more than once appears once, and the caller gets a read-only
    // view.
    final Set<String> result = new HashSet<>();
    getActiveLocalizations(ctx).forEach((x) -> {
      result.addAll(x.getLocalizationFamilies());
    });
    getDefaultAndActiveSolutions(ctx).forEach((x) -> {
      result.addAll(x.getSolutionFamilies());
    });
    return Collections.unmodifiableSet(result);
  }

  @Override
  public @NonNull Set<String> getTenantMenuPages(@NonNull final NwContext ctx) {
    // Menu pages are merged in the same way from the solutions and the active localizations, so
    // duplicates collapse into one entry.
    final Set<String> result = new HashSet<>();
    getDefaultAndActiveSolutions(ctx).forEach((s) -> {
      result.addAll(s.getMenuPages());
    });
    getActiveLocalizations(ctx).forEach((l) -> {
      result.addAll(l.getMenuPages());
    });
    return Collections.unmodifiableSet(result);
  }
  
  // Solution specific methods
  
  @Override
  public Collection<SolutionDefinition> getActiveSolutions(@NonNull final NwContext ctx) {
    final Set<SolutionDefinition> result = new HashSet<>();
    // A name whose definition loads as null is skipped, so the result can hold fewer entries than
    // activeSolutionNames.
    for(String name : activeSolutionNames) {
      final SolutionDefinition solutionDefinition = SolutionDefinition.loadViaName(ctx, name);
      if (solutionDefinition != null) {
        result.add(solutionDefinition);
      }
    }
    return Collections.unmodifiableSet(result);
  }

  @Override
  public Collection<SolutionDefinition> getDefaultAndActiveSolutions(@NonNull final NwContext ctx) {
    final Set<SolutionDefinition> result = new HashSet<>();
    result.addAll(getActiveSolutions(ctx));
    // Default solutions are included even if no detail for them exists in this tenant zone; a
    // definition that is both active and default appears once, by set equality.
    result.addAll(SolutionDefinition.getDefaultSolutions(ctx));
    return Collections.unmodifiableSet(result);
  }

  @Override
  public boolean containsSolution(@NonNull final String name) {
    Objects.requireNonNull(name, "solution name can not be null");
    // Tests membership among all attached solutions, whatever their active state.
    return allSolutionNames.contains(name);
  }

  @Override
  public SpecializationSolutionDetailImpl addSolution(@NonNull final NwContext ctx,
    @NonNull final String name) {
    Objects.requireNonNull(name, "solution name can not be null");
    // For a new name: validate it, create and save the detail, and only then record the name. If
    // detail.save throws, the name is not added and the flag stays unchanged. For a known name,
    // the stored detail is loaded and nothing is saved or marked dirty.
    if(!allSolutionNames.contains(name)) {
      //Validate the new specialization name
      final SolutionDefinition solution = SolutionDefinition.loadViaName(ctx, name);
      if(solution == null) {
        throw new NwSpecializationException(NwSpecializationException.ErrorCode.INVALID_SPZN_NAME, name);
      } else {
        final SpecializationSolutionDetailImpl detail = new SpecializationSolutionDetailImpl(getNwId(), tenantZoneKey,
          name);
        detail.save(ctx);
        // The name goes into the "all" set only; it becomes active only through
        // notifySolutionStateChange.
        allSolutionNames.add(name);
        isDirty = true;
        return detail;
      }
    } else {
      //Specialization Solution Detail already exists, so just need to fetch it 
      final String tenantZoneSpecializationKey = SpecializationUtils
      .concatenateTenantZoneSpecializationKey(tenantZoneKey, name);
      try {
        return SpecializationSolutionDetailImpl.loadViaName(ctx, tenantZoneSpecializationKey);
      } catch(NwException ex) {
        throw new NwSpecializationException(ex,
          NwSpecializationException.ErrorCode.SOLUTION_DETAIL_FETCH_FAILED, tenantZoneSpecializationKey);
      }
    }
  }
      
  @Override
  public SpecializationSolutionDetail getSolutionDetail(@NonNull final NwContext ctx, @NonNull final String name) {
    Objects.requireNonNull(name, "name can not be null");
    final SpecializationSolutionDetail result;
    // An unknown name returns null instead of throwing; only a failed load of a known name raises
    // an exception.
    if(allSolutionNames.contains(name)) {
      try {
        final String detailKey = SpecializationUtils.concatenateTenantZoneSpecializationKey(tenantZoneKey, name);
        result = SpecializationSolutionDetailImpl.loadViaName(ctx, detailKey);
      } catch(NwException ex) {
        throw new NwSpecializationException(ex,
          NwSpecializationException.ErrorCode.SOLUTION_NOT_IN_TENANT_ZONE, name, tenantZoneKey);
      }
    } else {
      result = null;
    }
    return result;
  }
  
  @Override
  public @NonNull Collection<SpecializationDetail> getAllDetails(@NonNull final NwContext ctx) {
    final Set<SpecializationDetail> result = new HashSet<>();
    // One load per attached name; the first failed load aborts the whole call, and no partial
    // result is returned.
    for(String name : allSolutionNames) {
      try {
        final String detailKey = SpecializationUtils.concatenateTenantZoneSpecializationKey(tenantZoneKey, name);
        result.add(SpecializationSolutionDetailImpl.loadViaName(ctx, detailKey));
      } catch(NwException ex) {
        throw new NwSpecializationException(ex,
          NwSpecializationException.ErrorCode.SOLUTION_NOT_IN_TENANT_ZONE, name, tenantZoneKey);
      }
    }
    for(String name : allLocalizationNames) {
      try {
        final String detailKey = SpecializationUtils.concatenateTenantZoneSpecializationKey(tenantZoneKey, name);
        result.add(SpecializationLocalizationDetailImpl.loadViaName(ctx, detailKey));
      } catch(NwException ex) {
        throw new NwSpecializationException(ex,
          NwSpecializationException.ErrorCode.LOCALIZATION_NOT_IN_TENANT_ZONE, name, tenantZoneKey);
      }
    }
    return Collections.unmodifiableSet(result);
  }
  
  void notifySolutionStateChange(@NonNull final String name, @NonNull final SpecializationState state) {
    Objects.requireNonNull(name, "solution name can not be null");
    // Precondition: the name must already be attached through addSolution or the post-load fetch.
    if(!allSolutionNames.contains(name)) {
      throw new NwSpecializationException(NwSpecializationException.ErrorCode.SOLUTION_NOT_IN_TENANT_ZONE,
        name, tenantZoneKey);
    }
    // Every state other than ACTIVE removes the name, so calling this twice with the same state
    // has no further effect.
    if (state == SpecializationState.ACTIVE) {
      activeSolutionNames.add(name);
    } else {
      activeSolutionNames.remove(name);
    }
    isDirty = true;
  }
  
  // Localizations specific methods
  
  @Override
  public Collection<LocalizationDefinition> getActiveLocalizations(@NonNull final NwContext ctx) {
    final Set<LocalizationDefinition> result = new HashSet<>();
    for (String name : activeLocalizationNames) {
      final LocalizationDefinition localization = LocalizationDefinition.loadViaName(ctx, name);
      if (localization != null) {
        result.add(localization);
      }
    }
    return Collections.unmodifiableSet(result);
  }

  @Override
  public Collection<LocalizationDefinition> getActiveLocalizations(@NonNull final NwContext ctx,
    @Nullable final String countryCode) {
    // A null or empty country code returns an empty set without loading any definition.
    if (StringUtils.isEmpty(countryCode)) {
      return Collections.emptySet();
    }

    final Set<LocalizationDefinition> result = new HashSet<>();
    for(String name : activeLocalizationNames) {
      final LocalizationDefinition localization = LocalizationDefinitionImpl.loadViaName(ctx, name);
      // The comparison is null-safe; a definition with a null country code never matches, because
      // countryCode is non-empty here.
      if(localization != null && StringUtils.equals(localization.getCountryCode(), countryCode)) {
        result.add(localization);
      }
    }
    return Collections.unmodifiableSet(result);
  }
  
  @Override
  public boolean containsLocalization(@NonNull final String name) {
    Objects.requireNonNull(name, "localization name can not be null");
    return allLocalizationNames.contains(name);
  }
  
  @Override
  public SpecializationLocalizationDetail getLocalizationDetail(@NonNull final NwContext ctx,
    @NonNull final String name) {
    Objects.requireNonNull(name, "name can not be null");
    final SpecializationLocalizationDetail result;
    if(allLocalizationNames.contains(name)) {
      try {
        final String detailKey = SpecializationUtils.concatenateTenantZoneSpecializationKey(tenantZoneKey, name);
        result = SpecializationLocalizationDetailImpl.loadViaName(ctx, detailKey);
      } catch(NwException ex) {
        throw new NwSpecializationException(ex,
          NwSpecializationException.ErrorCode.LOCALIZATION_NOT_IN_TENANT_ZONE, name, tenantZoneKey);
      }
    } else {
      result = null;
    }
    return result;
  }
  
  @Override
  public SpecializationLocalizationDetailImpl addLocalization(@NonNull final NwContext ctx,
    @NonNull final String name) {
    Objects.requireNonNull(name, "localization name can not be null");
    // Mirrors addSolution: validate the name, save the new detail, then record the name; a known
    // name only loads its existing detail.
    if(!allLocalizationNames.contains(name)) {
      //Detail does not exist, so check validity of the name and then save the new localization detail
      final LocalizationDefinition localization = LocalizationDefinition.loadViaName(ctx, name);
      if(localization == null) {
        throw new NwSpecializationException(NwSpecializationException.ErrorCode.INVALID_SPZN_NAME, name);
      } else {
        final SpecializationLocalizationDetailImpl detail = new SpecializationLocalizationDetailImpl(getNwId(),
          tenantZoneKey, name);
        detail.save(ctx);
        allLocalizationNames.add(name);
        isDirty = true;
        return detail;
      }
    } else {
      //Specialization Localization Detail already exists, so just need to fetch it 
      final String tenantZoneSpecializationKey = SpecializationUtils
      .concatenateTenantZoneSpecializationKey(tenantZoneKey, name);
      try {
        return SpecializationLocalizationDetailImpl.loadViaName(ctx, tenantZoneSpecializationKey);
      } catch(NwException ex) {
        throw new NwSpecializationException(ex,
          NwSpecializationException.ErrorCode.LOCALIZATION_DETAIL_FETCH_FAILED, tenantZoneSpecializationKey);
      }
    }
  }
   
  void notifyLocalizationStateChange(@NonNull final String name, @NonNull final SpecializationState state) {
    Objects.requireNonNull(name, "localization name can not be null");
    // Precondition: the name must already be attached through addLocalization or the post-load
    // fetch.
    if(!allLocalizationNames.contains(name)) {
      throw new NwSpecializationException(NwSpecializationException.ErrorCode.LOCALIZATION_NOT_IN_TENANT_ZONE,
        name, tenantZoneKey);
    }
    if (state == SpecializationState.ACTIVE) {
      activeLocalizationNames.add(name);
    } else {
      activeLocalizationNames.remove(name);
    }
    isDirty = true;
  }

  private void fetchTenantZoneSolutionDetailNames(final NwContext ctx, final String headerId) throws NwException {
    // The connection and the streamed result set are both closed by the try-with-resources, even
    // when a row throws.
    final Document filter = new Document("nwHeaderId", headerId);
    try(final NwDbConnection conn = NwDbConnection.getConnection(
      ctx, SpecializationSolutionDetailImpl.getBdmType());
      final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(ctx,
        SpecializationSolutionDetailImpl.getTableEntry()).setFieldTypeMap(SpecializationSolutionDetailImpl.getFieldTypeMap())
        .setFilterCriteria(filter)
        .setStreamMode(true)
        .build().execute(conn)) {
      while(resultSet.hasNext()) {
        final Document data = resultSet.next();
        final String name = data.getString("SolutionsDefinitionsLookup");
        // Rows with a missing or empty name are skipped entirely, so they enter neither set.
        if(!StringUtils.isEmpty(name)) {
          // Enum valueOf throws IllegalArgumentException for an unknown state name and
          // NullPointerException when the field is absent, which aborts the fetch.
          final SpecializationState state = SpecializationState.valueOf(
            data.getString("SpecializationStateLL"));
          allSolutionNames.add(name);
          // When several rows carry the same name, the last row read decides whether that name is
          // active.
          if(state == SpecializationState.ACTIVE) {
            activeSolutionNames.add(name);
          } else {
            activeSolutionNames.remove(name);
          }
        }
      }
    }
  }
  
  private void fetchTenantZoneLocalizationDetailNames(final NwContext ctx, final String headerId) throws NwException {
    final Document filter = new Document("nwHeaderId", headerId);
    try(final NwDbConnection conn = NwDbConnection.getConnection(
      ctx, SpecializationLocalizationDetailImpl.getBdmType());
      final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(ctx,
        SpecializationLocalizationDetailImpl.getTableEntry()).setFieldTypeMap(SpecializationLocalizationDetailImpl.getFieldTypeMap())
        .setFilterCriteria(filter)
        .setStreamMode(true)
        .build().execute(conn)) {
      while(resultSet.hasNext()) {
        final Document data = resultSet.next();
        final String name = data.getString("LocalizationDefinitionsLookup");
        if(!StringUtils.isEmpty(name)) {
          final SpecializationState state = SpecializationState.valueOf(
            data.getString("SpecializationStateLL"));
          allLocalizationNames.add(name);
          if(state == SpecializationState.ACTIVE) {
            activeLocalizationNames.add(name);
          } else {
            activeLocalizationNames.remove(name);
          }
        }
      }
    }
  }
  
  /**
   * Holds only the key, not the header, so firing the listener depends on no state of the header.
   */
  private static final class TxnRollbackListener implements NwContext.NwContextListener {
    final String tenantZoneKey;
    private TxnRollbackListener(final String tenantZoneKey) {
      this.tenantZoneKey = tenantZoneKey;
    }

    @Override
    public void beforeRollback(@NonNull final NwContext ctx) throws NwException {
      // With an empty key there is nothing to evict, so the cache is left untouched.
      if(!StringUtils.isEmpty(tenantZoneKey)) {
        SpecializationCacheManager.getInstance().clearByTenantZoneKey(tenantZoneKey); 
      }
      // Removes itself after firing, so each registration clears the cache at most once.
      ctx.removeListener(this);
    }
    
  }
}
