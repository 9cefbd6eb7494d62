/*
 * Persists one localization's specialization record for a tenant and zone, keyed by a combined
 * tenant-zone-specialization value. The constructor derives that key and the tenant stripe from
 * the tenant-zone key. setState changes the state and notifies the cached header for the same
 * tenant zone, while transitionToState hands the current and target state to a per-instance state
 * machine. Families, apps to specialize and the activation email are read from the named
 * LocalizationDefinition on each call. Job progress is merged into an in-memory subtable, and each
 * update saves and commits the record.
 */
package net.sysaza.specializations;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.objects.NwLoadableCloudTenantAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The unique key names the column that holds tenantZoneSpecializationKey, which the constructor
 * builds from the tenant-zone key and the localization name.
 */
@NwDataEnabled(table = SpecializationLocalizationDetailImpl.TABLE_NAME, uniqueKey = SpecializationLocalizationDetailImpl.TENANT_ZONE_SPECIALIZATION_KEY)
class SpecializationLocalizationDetailImpl
        extends NwLoadableCloudTenantAdminObject<SpecializationLocalizationDetailImpl>
        implements SpecializationLocalizationDetail
{

    static final String  TABLE_NAME            = "SpecializationLocalizationDetail";
    private static final BdmType BDM_TYPE              = BdmType.CLOUDTENANTADMIN;
    /**
     * getPersistenceTable returns a compile-time constant, so calling it while static fields
     * initialize already yields the table name; the entry pairs that name with the cloud tenant
     * admin data type.
     */
    private static final Map.Entry<String, BdmType> TABLE_ENTRY         = new AbstractMap.SimpleEntry<>(getPersistenceTable(), BDM_TYPE);
    /**
     * Computed once when the class loads, from this class, and returned unchanged by
     * getFieldTypeMap.
     */
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP     = NwDataUtils.getFieldsTypeMap(SpecializationLocalizationDetailImpl.class);

    static final String LOCALIZATION_DEFINITIONS_LOOKUP_KEY = "LocalizationDefinitionsLookup";

    static final String TENANT_ZONE_SPECIALIZATION_KEY      = "TenantZoneSpecializationKey";
    static final String TENANT_SPECIALIZATION_STATE_KEY     = "SpecializationStateLL";
    static final String JOB_STATUS_SUBTABLE_KEY             = "SpecializationJobStatus";

    @NwDataField(key = LOCALIZATION_DEFINITIONS_LOOKUP_KEY, type = NwDataFieldType.TEXT)
    private String localizationName;

    /**
     * Starts as INACTIVE; only setState assigns it, and transitionToState reads it as the current
     * state.
     */
    @NwDataField(key = TENANT_SPECIALIZATION_STATE_KEY, type = NwDataFieldType.TEXT)
    private SpecializationState state = SpecializationState.INACTIVE;

    /**
     * Expected to hold tenant and zone separated by a hyphen: the constructor takes the tenant
     * stripe from its first part and getZone returns its second part.
     */
    @NwDataField(key = "TenantZoneKey", type = NwDataFieldType.TEXT, required = true)
    private String tenantZoneKey;

    @NwDataField(key = TENANT_ZONE_SPECIALIZATION_KEY, type = NwDataFieldType.TEXT)
    private String tenantZoneSpecializationKey;

    /**
     * Entries are matched by job id ignoring case, so updateJobStatusSubtable adds at most one
     * entry per job.
     */
    @NwDataField(key = JOB_STATUS_SUBTABLE_KEY, type = NwDataFieldType.SUBTABLE)
    private final List<SpecializationJobStatus> jobStatusSubtable        = new LinkedList<>();

    private final transient SpecializationDetailStateMachine stateMachine = new SpecializationDetailStateMachine();

    public SpecializationLocalizationDetailImpl()
    {
    }

    SpecializationLocalizationDetailImpl(final String nwHeaderId, final String tenantZoneKey, final String localizationDefinitionName)
    {
        setHeaderId(nwHeaderId);
        this.tenantZoneKey = tenantZoneKey;
        localizationName = localizationDefinitionName;
        // Builds the unique key from the tenant-zone key and the localization name, so at
        // construction it matches the pair given here; setTenantZoneSpecializationKey can later
        // replace it.
        tenantZoneSpecializationKey = SpecializationUtils.concatenateTenantZoneSpecializationKey(tenantZoneKey, localizationDefinitionName);
        // Reads this.tenantZoneKey, so the assignment above must come first; the tenant stripe set
        // here is what getTenant returns.
        setTenantStripe(SpecializationUtils.splitTenantZoneKey(this.tenantZoneKey)[0]);
    }

    static String getPersistenceTable()
    {
        return TABLE_NAME;
    }

    static Map.Entry<String, BdmType> getTableEntry()
    {
        return TABLE_ENTRY;
    }

    static Map<String, NwDataFieldType> getFieldTypeMap()
    {
        return FIELD_TYPE_MAP;
    }

    static BdmType getBdmType()
    {
        return BDM_TYPE;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationLocalizationDetail#getLocalizationName()
     */
    @Override
    public String getLocalizationName()
    {
        return localizationName;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationLocalizationDetail#getState()
     */
    @Override
    public SpecializationState getState()
    {
        return state;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getName()
     */
    @Override
    public String getName()
    {
        return getLocalizationName();
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getActivationEmail(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public String getActivationEmail(@NonNull final NwContext nwCtx)
    {
        // Loads the localization definition on each call, so the email reflects the current
        // definition rather than anything stored on this record.
        final LocalizationDefinition localization = LocalizationDefinition.loadViaName(nwCtx, getLocalizationName());
        return localization.getActivationEmail();
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationLocalizationDetail#getSpecializedApps()
     */
    @Override
    public List<CustomizedApplication> getSpecializedApps()
    {
        // Localizations keep no customized apps: this always returns an empty immutable list, and
        // setCustomizedApps discards its input, so the two stay consistent.
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getAppsToSpecialize(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public Collection<Document> getAppsToSpecialize(final NwContext ctx) throws NwException
    {
        final LocalizationDefinition localization = LocalizationDefinition.loadViaName(ctx, getLocalizationName());
        final List<String> families = new ArrayList<>(localization.getLocalizationFamilies());
        // The keys of the map returned by the base-application query are dropped; only its values
        // are returned.
        return SpecializationStateManagementUtils.queryForBaseApplications(ctx, null, families, true).values();
    }

    public String getTenantZoneSpecializationKey()
    {
        return tenantZoneSpecializationKey;
    }

    public void setTenantZoneSpecializationKey(final String tenantZoneSpecializationKey)
    {
        this.tenantZoneSpecializationKey = tenantZoneSpecializationKey;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getZone()
     */
    @Override
    public String getZone()
    {
        // StringUtils.split drops empty tokens, so for t1-z1 this returns z1; a key without a
        // hyphen yields one token and index 1 throws ArrayIndexOutOfBoundsException.
        return StringUtils.split(tenantZoneKey, "-")[1];
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getTenant()
     */
    @Override
    public String getTenant()
    {
        return getTenantStripe();
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#setCustomizedApps(java.util.List)
     */
    @Override
    public void setCustomizedApps(@NonNull final List<CustomizedApplication> customAppsIn)
    {
        // Do nothing..
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#setState(net.sysaza.nwcontext.NwContext, net.sysaza.specializations.SpecializationState)
     */
    @Override
    public void setState(@NonNull final NwContext ctx, @NonNull final SpecializationState state)
    {
        Objects.requireNonNull(ctx, "context can not be null");
        Objects.requireNonNull(state, "TenantSpecializationState can not be null");
        // The field is set before the header lookup, so this record already holds the new state
        // when the header is notified; nothing is saved here, so callers persist it with save.
        this.state = state;
        SpecializationCacheManager.getInstance();
        // Finds the cached header for the same tenant-zone key and tells it the localization name
        // and new state.
        final SpecializationHeaderImpl specHeader = SpecializationCacheManager.getByTenantZoneKey(ctx, tenantZoneKey);
        specHeader.notifyLocalizationStateChange(localizationName, state);
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#transitionToState(net.sysaza.nwcontext.NwContext, net.sysaza.specializations.SpecializationState)
     */
    @Override
    public boolean transitionToState(@NonNull final NwContext ctx, @NonNull final SpecializationState state) throws NwException
    {
        // Passes this detail, its current state and the target to the state machine and returns
        // the machine's answer unchanged.
        return stateMachine.transitionState(ctx, this, this.state, state);
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#save(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public String save(@NonNull final NwContext nwCtx)
    {
        try {
            // A checked NwException from the save is rethrown as NwSpecializationException with
            // the localization-save error code, the localization name and the tenant-zone key, so
            // save declares no checked exception.
            return super.saveUsingNate(nwCtx);
        } catch (final NwException ex) {
            throw new NwSpecializationException(ex, NwSpecializationException.ErrorCode.LOCALIZATION_SAVE_FAILED, localizationName, tenantZoneKey);
        }
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#findSpecializationFamilies(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public List<String> findSpecializationFamilies(@NonNull final NwContext nwCtx)
    {
        // Returns an empty list instead of failing when no definition has this name.
        return getLocalizationFamilies(nwCtx, localizationName);
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#updateJobStatusSubtable(net.sysaza.nwcontext.NwContext, net.sysaza.batch.BatchJobDetails)
     */
    @Override
    public void updateJobStatusSubtable(@NonNull final NwContext nwCtx, final BatchJobDetails jobInfo)
            throws NwException
    {
        // jobInfo must not be null; its job id selects the entry to update.
        final String jobId = jobInfo.getJobId();
        SpecializationJobStatus job = findJob(jobId);
        // A new entry records the id and submit time once; later updates for the same id, in any
        // letter case, reuse it and keep that submit time.
        if (job == null) {
            job = new SpecializationJobStatus();
            job.setJobId(jobId);
            job.setSubmitTime(jobInfo.getJobSubmitted());
            jobStatusSubtable.add(job);
        }

        // Results and status are overwritten on every call; completion time and errors are set
        // only once the job reports completion, e.g. a running J1 gets results and status, and a
        // later complete report for j1 fills in the same entry's completion fields.
        job.setJobResults(jobInfo.getSummary());
        job.setFinalStatus(jobInfo.getStatus());
        if (jobInfo.isComplete()) {
            job.setCompletionTime(jobInfo.getJobCompleted());
            job.setJobErrors(jobInfo.getErrorMessage());
        }

        // Save comes before commit; if save fails its exception propagates and commit is skipped.
        save(nwCtx);
        nwCtx.commit();
    }

    @Override
    public @Nullable String getOwningTenant(@NonNull final NwContext nwCtx, @NonNull final String specializationName)
    {
        // Looks up by the given name, not this record's localization name, and returns null when
        // no definition matches.
        final LocalizationDefinition localizationDefinition = LocalizationDefinition.getLocalization(nwCtx, specializationName);
        if (localizationDefinition == null) {
            return null;
        }

        return localizationDefinition.getTenant();
    }

    private SpecializationJobStatus findJob(final String jobId)
    {
        for (final SpecializationJobStatus jobDoc : jobStatusSubtable) {
            // Linear, case-insensitive scan; returns the first match or null when none exists.
            if (jobDoc.getJobId().equalsIgnoreCase(jobId)) {
                return jobDoc;
            }

        }
        return null;
    }

    static SpecializationLocalizationDetailImpl loadViaName(@NonNull final NwContext ctx, @NonNull final String name) throws NwException
    {
        return NwLoadableCloudTenantAdminObject.loadViaName(SpecializationLocalizationDetailImpl.class, ctx, name);
    }

    static List<String> getLocalizationFamilies(final NwContext nwCtx, final String localizationName)
    {
        final LocalizationDefinition locDef = LocalizationDefinitionImpl.loadViaName(nwCtx, localizationName);
        // Uses the implementation class's loader and turns a null result into an empty list;
        // otherwise it returns a new mutable list, so callers can change it without touching the
        // definition's families.
        return locDef == null ? new ArrayList<>() : new ArrayList<>(locDef.getLocalizationFamilies());
    }

}
