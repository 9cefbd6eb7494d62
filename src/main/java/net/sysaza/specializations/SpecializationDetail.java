package net.sysaza.specializations;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This interface is a common interface for both the {@link SpecializationSolutionDetail}
 * and {@link SpecializationLocalizationDetail} classes.
 */
public interface SpecializationDetail
{
    String getNwId();

    SpecializationState getState();

    List<CustomizedApplication> getSpecializedApps();

    /**
     * Returns a collection of {@link Document} objects representing TenantApp records
     * connected to the solutions or localizations selected in the detail record.
     *
     * @param ctx NWContext
     */
    Collection<Document> getAppsToSpecialize(NwContext ctx) throws NwException;

    String getZone();

    String getTenant();

    String getName();

    String getActivationEmail(@NonNull NwContext ctx);

    void setCustomizedApps(@NonNull List<CustomizedApplication> customizedApps);

    void setState(@NonNull NwContext ctx, @NonNull SpecializationState state);

    /**
     * Sets a new state and a potential new error state on the detail object
     * Objects have to be saved separately
     *
     * @param ctx   NWContext
     * @param state state to transition into
     * @return true if the state change request was approved
     */
    boolean transitionToState(@NonNull NwContext ctx, @NonNull SpecializationState state) throws NwException;

    String save(@NonNull NwContext ctx);

    List<String> findSpecializationFamilies(@NonNull NwContext ctx) throws NwException;

    void updateJobStatusSubtable(@NonNull NwContext ctx, BatchJobDetails jobDetails) throws NwException;

    @Nullable String getOwningTenant(@NonNull NwContext ctx, @NonNull String tenant);

    /**
     * Picks the concrete type by lookup field: the localization key is checked first, so a
     * document holding both fields becomes a localization detail.
     */
    static SpecializationDetail documentToObject(final @NonNull Document dataDoc)
    {
        Objects.requireNonNull(dataDoc, "data document can not be null");
        try
        {
            if(dataDoc.containsKey("LocalizationDefinitionsLookup"))
            {
                return NwDataUtils.documentToObject(SpecializationLocalizationDetailImpl.class, dataDoc);
            }
            else if(dataDoc.containsKey("SolutionsDefinitionsLookup"))
            {
                return NwDataUtils.documentToObject(SpecializationSolutionDetailImpl.class, dataDoc);
            }
            else
            {
                throw new NwSpecializationException(NwSpecializationException.ErrorCode.CAN_NOT_DETERMINE_SPECIALIZATION_TYPE);
            }
        }
        catch(NwSysDataUtilsException ex)
        {
            // Wraps conversion failures so callers only need to handle specialization exceptions.
            throw new NwSpecializationException(ex, NwSpecializationException.ErrorCode.DATA_UTILS_CONVERSION_ERROR);
        }
    }
}
