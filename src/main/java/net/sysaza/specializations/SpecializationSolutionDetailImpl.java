/*
 * Persists one solution's specialization record for a tenant and zone, with the same keying, state
 * handling and job-status tracking as the localization record, plus a subtable of customized
 * applications. The constructor derives the combined tenant-zone-specialization key and the tenant
 * stripe from the tenant-zone key. setState updates the field and notifies the cached header for
 * that tenant zone; transitionToState delegates to a per-instance state machine. Solution
 * families, apps to specialize and the activation email come from the SolutionDefinition of the
 * same name at call time, and each job-status update saves and commits.
 */
package net.sysaza.specializations;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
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
 * Uses the same unique-key column name as the localization record but its own table; the key value
 * is built in the constructor from tenant-zone key and solution name.
 */
@NwDataEnabled(table = SpecializationSolutionDetailImpl.TABLE_NAME, uniqueKey = SpecializationSolutionDetailImpl.TENANT_ZONE_SPECIALIZATION_KEY)
class SpecializationSolutionDetailImpl extends NwLoadableCloudTenantAdminObject<SpecializationSolutionDetailImpl>
        implements SpecializationSolutionDetail
{
    static final String TABLE_NAME = "SpecializationSolutionDetail";
    private static final BdmType BDM_TYPE = BdmType.CLOUDTENANTADMIN;
    /**
     * getPersistenceTable returns a constant, so it is already available while static fields
     * initialize.
     */
    private static final Map.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleEntry<>(getPersistenceTable(), BDM_TYPE);

    static final String SOLUTION_DEFINITIONS_LOOKUP_KEY = "SolutionsDefinitionsLookup";

    static final String TENANT_ZONE_SPECIALIZATION_KEY = "TenantZoneSpecializationKey";
    static final String TENANT_SPECIALIZATION_STATE_KEY = "SpecializationStateLL";
    static final String CUSTOMIZED_APPS_SUBTABLE_KEY = "CustomizedApplications";
    static final String JOB_STATUS_SUBTABLE_KEY = "SpecializationJobStatus";

    /**
     * Reads the field map of this class, including fields unique to solutions (customized apps).
     */
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils
        .getFieldsTypeMap(SpecializationSolutionDetailImpl.class);

    @NwDataField(key = SOLUTION_DEFINITIONS_LOOKUP_KEY, type = NwDataFieldType.TEXT)
    private String solutionName;

    /**
     * Starts INACTIVE; setState is the only method here that assigns it.
     */
    @NwDataField(key = TENANT_SPECIALIZATION_STATE_KEY, type = NwDataFieldType.TEXT)
    private SpecializationState state = SpecializationState.INACTIVE;

    /**
     * Must hold tenant and zone joined by a hyphen: the tenant stripe comes from its first part
     * and getZone from its second.
     */
    @NwDataField(key = "TenantZoneKey", type = NwDataFieldType.TEXT, required = true)
    private String tenantZoneKey;

    @NwDataField(key = TENANT_ZONE_SPECIALIZATION_KEY, type = NwDataFieldType.TEXT)
    private String tenantZoneSpecializationKey;

    // Applications that have been customized for this solution
    @NwDataField(key = CUSTOMIZED_APPS_SUBTABLE_KEY, type = NwDataFieldType.SUBTABLE)
    private ArrayList<CustomizedApplication> customizedApps = new ArrayList<>();

    /**
     * Job entries are keyed by job id ignoring case; updateJobStatusSubtable adds at most one
     * entry per id.
     */
    @NwDataField(key = JOB_STATUS_SUBTABLE_KEY, type = NwDataFieldType.SUBTABLE)
    private ArrayList<SpecializationJobStatus> jobStatusSubtable = new ArrayList<>();

    private final transient SpecializationDetailStateMachine stateMachine = new SpecializationDetailStateMachine();

    public SpecializationSolutionDetailImpl() {
    }

    SpecializationSolutionDetailImpl(final String nwHeaderId, final String tenantZoneKey, final String solutionDefName) {
        setHeaderId(nwHeaderId);
        this.tenantZoneKey = tenantZoneKey;
        this.solutionName = solutionDefName;
        // The combined key derives from the two arguments here and becomes the record's unique
        // key.
        tenantZoneSpecializationKey = SpecializationUtils.concatenateTenantZoneSpecializationKey(tenantZoneKey,
                solutionDefName);
        // Needs this.tenantZoneKey assigned first; the stripe set here is what getTenant returns.
        setTenantStripe(SpecializationUtils.splitTenantZoneKey(this.tenantZoneKey)[0]);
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

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationSolutionDetail#getSolutionName()
     */
    @Override
    public String getSolutionName() {
        return solutionName;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getState()
     */
    @Override
    public SpecializationState getState() {
        return state;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getName()
     */
    @Override
    public String getName() {
        return getSolutionName();
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getActivationEmail(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public String getActivationEmail(@NonNull final NwContext nwCtx) {
        // The solution definition is loaded on every call, so the email is not cached on this
        // record.
        final SolutionDefinition solution = SolutionDefinition.loadViaName(nwCtx, getSolutionName());
        return solution.getActivationEmail();
    }

    public String getTenantZoneSpecializationKey() {
        return tenantZoneSpecializationKey;
    }

    public void setTenantZoneSpecializationKey(final String tenantZoneSpecializationKey) {
        this.tenantZoneSpecializationKey = tenantZoneSpecializationKey;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationSolutionDetail#getSpecializedApps()
     */
    @Override
    public List<CustomizedApplication> getSpecializedApps() {
        // Returns the record's own list, not a copy, so changes by the caller alter this record's
        // customized apps.
        return customizedApps;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getAppsToSpecialize(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public Collection<Document> getAppsToSpecialize(final NwContext ctx) throws NwException {
        // Uses getSolution, which may return null; an unknown solution name then yields an empty
        // list instead of a query.
        final SolutionDefinition solution = SolutionDefinition.getSolution(ctx, getSolutionName());
        if (solution != null) {
            final List<String> families = new ArrayList<>(solution.getSolutionFamilies());
            // Only the values of the map returned by the base-application query are returned.
            return SpecializationStateManagementUtils.queryForBaseApplications(ctx, null, families, true).values();
        }

        return new ArrayList<>();
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getZone()
     */
    @Override
    public String getZone() {
        // For t1-z1 this returns z1; split drops empty tokens, and a key without a hyphen throws
        // ArrayIndexOutOfBoundsException.
        return StringUtils.split(tenantZoneKey, "-")[1];
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#getTenant()
     */
    @Override
    public String getTenant() {
        return getTenantStripe();
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#setCustomizedApps(java.util.List)
     */
    @Override
    public void setCustomizedApps(@NonNull final List<CustomizedApplication> customizedAppsIn) {
        // Copies the input into a new list, so later changes to the caller's list do not reach
        // this record.
        customizedApps = new ArrayList<>(customizedAppsIn);
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#setState(net.sysaza.nwcontext.NwContext, net.sysaza.specializations.SpecializationState)
     */
    @Override
    public void setState(@NonNull final NwContext ctx, @NonNull final SpecializationState state) {
        Objects.requireNonNull(ctx, "context can not be null");
        Objects.requireNonNull(state, "TenantSpecializationState can not be null");
        // Both arguments are null-checked before this assignment; the header is notified
        // afterwards with the solution name, so it sees the new state, and nothing is saved here.
        this.state = state;
        SpecializationCacheManager.getInstance();
        final SpecializationHeaderImpl specHeader = SpecializationCacheManager.getByTenantZoneKey(ctx, tenantZoneKey);
        specHeader.notifySolutionStateChange(solutionName, state);
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#transitionToState(net.sysaza.nwcontext.NwContext, net.sysaza.specializations.SpecializationState)
     */
    @Override
    public boolean transitionToState(@NonNull final NwContext ctx, @NonNull final SpecializationState state)
            throws NwException {
        // Hands this record, its current state and the target to the state machine; the boolean
        // comes straight from the machine.
        return stateMachine.transitionState(ctx, this, this.state, state);
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#save(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public String save(@NonNull final NwContext nwCtx) {

        try {
            // The save's checked NwException is wrapped in NwSpecializationException with the
            // solution-save code, solution name and tenant-zone key, which lets save declare no
            // checked exception.
            return super.saveUsingNate(nwCtx);
        } catch (final NwException ex) {
            throw new NwSpecializationException(ex, NwSpecializationException.ErrorCode.SOLUTION_SAVE_FAILED, solutionName, tenantZoneKey);
        }
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#findSpecializationFamilies(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public List<String> findSpecializationFamilies(@NonNull final NwContext nwCtx) {
        final SolutionDefinition solutionDef = SolutionDefinition.loadViaName(nwCtx, solutionName);
        // Returns a new list of the definition's families, so callers may change it freely.
        return new ArrayList<>(solutionDef.getSolutionFamilies());
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationDetail#updateJobStatusSubtable(net.sysaza.nwcontext.NwContext, net.sysaza.batch.BatchJobDetails)
     */
    @Override
    public void updateJobStatusSubtable(@NonNull final NwContext nwCtx, final BatchJobDetails jobInfo)
            throws NwException {
        // jobInfo must not be null; its id is matched case-insensitively against existing entries.
        final String jobId = jobInfo.getJobId();
        SpecializationJobStatus job = findJob(jobId);
        // Submit time is set only when the entry is created, so later updates for the same job
        // keep the first submit time.
        if (job == null) {
            job = new SpecializationJobStatus();
            job.setJobId(jobId);
            job.setSubmitTime(jobInfo.getJobSubmitted());
            jobStatusSubtable.add(job);
        }

        // Results and status are replaced on every update, while completion time and errors are
        // written only after the job reports completion, e.g. a running J1 gets results and
        // status, and a later complete report for j1 fills in the same entry's completion fields.
        job.setJobResults(jobInfo.getSummary());
        job.setFinalStatus(jobInfo.getStatus());
        if (jobInfo.isComplete()) {
            job.setCompletionTime(jobInfo.getJobCompleted());
            job.setJobErrors(jobInfo.getErrorMessage());
        }

        // Each update is saved and then committed; a failed save throws before the commit.
        save(nwCtx);
        nwCtx.commit();
    }

    @Override
    public @Nullable String getOwningTenant(@NonNull final NwContext nwCtx,
            @NonNull final String specializationName) {
        // Looks up the name passed in, not this record's solution, and returns null when no such
        // solution exists.
        final SolutionDefinition solutionDefinition = SolutionDefinition.getSolution(nwCtx, specializationName);
        if (solutionDefinition == null) {
            return null;
        }

        return solutionDefinition.getTenant();
    }

    private SpecializationJobStatus findJob(final String jobId) {
        // Scans the list in order and returns the first entry whose id matches ignoring case, or
        // null.
        for (final SpecializationJobStatus jobDoc : jobStatusSubtable) {
            if (jobDoc.getJobId().equalsIgnoreCase(jobId)) {
                return jobDoc;
            }

        }
        return null;
    }

    static SpecializationSolutionDetailImpl loadViaName(@NonNull final NwContext ctx, @NonNull final String name)
            throws NwException {
        // Generic base loader, parameterized with this class.
        return NwLoadableCloudTenantAdminObject.loadViaName(SpecializationSolutionDetailImpl.class, ctx, name);
    }

}
