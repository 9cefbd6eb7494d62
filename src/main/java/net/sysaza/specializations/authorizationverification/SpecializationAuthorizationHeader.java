package net.sysaza.specializations.authorizationverification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.specializations.NwSysSpecializationsRunTimeException;
import net.sysaza.utilities.NwServerLogger;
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
 * This class represents a record from the SpecializationAuthorizationHeader table, which is used to store individual
 * and bulk authorizations for Specializations from one Tenant to another.
 */
@NwDataEnabled(table = SpecializationAuthorizationHeader.TABLE_NAME)
public class SpecializationAuthorizationHeader extends NwGenericObject {

    /**
     * Table name for SpecializationAuthorizationHeader entity
     */
    public static final String TABLE_NAME = "SpecializationAuthorizationHeader";

    /**
     * Bdm type for SpecializationAuthorizationHeader entity
     */
    public static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;

    /**
     * Table entry for specialization authorization header
     */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);

    /**
     * Constant for Specialization Authorization header field type map
     */
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(
            SpecializationAuthorizationHeader.class);

    /**
     * Constant for customer tenant field
     */
    public static final String CUSTOMER_TENANT_KEY = "CustomerTenant";

    /**
     * Constant for specialization authorization zone field
     */
    public static final String ZONE_KEY = "SpecializationAuthZone";

    /**
     * Constant for notes field
     */
    public static final String NOTES_KEY = "Notes";

    /**
     * Constant for specialization activation message content field
     */
    public static final String ACTIVATION_MESSAGE_KEY = "SpecializationActivationMessageContent";


    /**
     * Together with the zone this forms the lookup key used by loadHeader.
     */
    @NwDataField(key = CUSTOMER_TENANT_KEY, type = NwDataFieldType.TEXT, required = true)
    private String customerTenant;

    @NwDataField(key = ZONE_KEY, type = NwDataFieldType.TEXT, required = true)
    private String specializationZone;

    @NwDataField(key = NOTES_KEY, type = NwDataFieldType.TEXTAREA)
    private String notes;

    @NwDataField(key = ACTIVATION_MESSAGE_KEY, type = NwDataFieldType.TEXTEDITOR)
    private String activationMessageContent;

    /**
     * Not annotated as data fields, so converting a document never fills these lists; they are
     * filled only by getByTenantAndZone or the add methods.
     */
    private List<SolutionAuthorizationDetail> solutionDetails = new ArrayList<>();
    /**
     * Starts empty so the authorized-set getters return an empty set, not throw, when no details
     * were loaded.
     */
    private List<LocalizationAuthorizationDetail> localizationDetails = new ArrayList<>();


    //-----------------------------------------------------------------------------------------------------------------
    // Load Methods
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * For the provided tenant and zone, retrieve the
     * {@link SpecializationAuthorizationHeader}
     * and associated
     * {@link SolutionAuthorizationDetail}s and
     * {@link LocalizationAuthorizationDetail}s
     * from the database, wrapping them together in a single object for
     * convenience.
     *
     * @param tenant tenant name
     * @param zone   SpecializationAuthorizationZone for this authorization
     * @return SpecializationAuthorizationHeader, or null if none is found
     * @throws NwException if database error occurs
     */
    public static @Nullable SpecializationAuthorizationHeader getByTenantAndZone(@NonNull String tenant,
                                                                                 @NonNull String zone)
            throws NwException {
        // isAnyEmpty rejects both null and "" despite the @NonNull hints; an empty tenant or zone
        // would otherwise run an unfiltered-looking query.
        if (StringUtils.isAnyEmpty(tenant, zone)) {
            throw new NwSysSpecializationsRunTimeException(
                    NwSysSpecializationsRunTimeException.ErrorCode.NULL_PARAMS);
        }

        // fetch header record from DB. if there isn't any, return null
        SpecializationAuthorizationHeader headerRecord = loadHeader(tenant, zone);

        // The details are loaded only when a header exists; with no header no detail query runs
        // and null is returned.
        if (headerRecord != null) {
            // if a header record is found, query detail tables for rows that match the header id
            headerRecord.solutionDetails = SolutionAuthorizationDetail.getByHeaderId(headerRecord.getNwId());
            headerRecord.localizationDetails = LocalizationAuthorizationDetail.getByHeaderId(headerRecord.getNwId());
        }

        return headerRecord;
    }

    /**
     * Fetches the {@link SpecializationAuthorizationHeader} record
     * from the database for the provided tenant and zone.
     *
     * @param tenant tenant name
     * @param zone   SpecializationAuthorizationZone for this authorization
     * @return SpecializationAuthorizationHeader if found. If not found, null
     * @throws NwException if database error occurs
     */
    static @Nullable SpecializationAuthorizationHeader loadHeader(@NonNull String tenant, @NonNull String zone)
            throws NwException {
        // Matches only on tenant and zone with exact equality; headers for the same tenant in
        // other zones are not considered.
        Document filterCriteria = new Document(CUSTOMER_TENANT_KEY, tenant)
                .append(ZONE_KEY, zone);

        try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), TABLE_TYPE);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(NwSystemContext.getSysCtx(),
                     TABLE_ENTRY)
                     .setFieldTypeMap(FIELD_TYPE_MAP)
                     .setFilterCriteria(filterCriteria)
                     .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                     .build()
                     .execute(conn)) {
            if (resultSet.hasNext()) {
                return NwDataUtils.documentToObject(SpecializationAuthorizationHeader.class, resultSet.next());
            } else {
                // Logged at trace level only, because a missing header is an expected outcome that
                // callers treat as "not authorized".
                NwServerLogger.trace(() -> String.format("Requested SpecializationAuthorizationHeader for tenant: %s "
                        + "and zone: %s, but none was found.", tenant, zone));
            }
        }

        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Getter Methods
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * @return Authorized Solutions, filtered by status ACTIVE
     */
    public Set<String> getAuthorizedSolutions() {
        // A set collapses duplicate detail rows that name the same solution, and inactive rows are
        // dropped.
        Set<String> authorizedSolutions = new HashSet<>();
        solutionDetails.forEach(solution -> {
            if (solution.isAuthorized()) {
                authorizedSolutions.add(solution.getSolutionName());
            }
        });

        return Collections.unmodifiableSet(authorizedSolutions);
    }

    /**
     * @return Set of localizations from the AuthorizationDetail Subtable that are Authorized
     */
    public Set<String> getAuthorizedLocalizations() {
        // A set collapses duplicate detail rows that name the same localization, and inactive rows
        // are dropped.
        Set<String> authorizedLocalizations = new HashSet<>();
        localizationDetails.forEach(localization -> {
            if (localization.isAuthorized()) {
                authorizedLocalizations.add(localization.getLocalizationName());
            }
        });

        return Collections.unmodifiableSet(authorizedLocalizations);
    }

    /**
     * @return customer tenant for this header
     */
    public String getCustomerTenant() {
        return customerTenant;
    }

    /**
     * @return Specialization Authorization Zone for this header
     */
    public String getSpecializationZone() {
        return specializationZone;
    }

    /**
     * @return any notes on this header
     */
    public String getNotes() {
        return notes;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Setter methods
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * set notes field for the header
     *
     * @param notes new notes field value
     */
    void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * @return activation message content stored on this header
     */
    public String getActivationMessageContent() {
        return activationMessageContent;
    }

    /**
     * @param customerTenant the customer tenant to set
     */
    void setCustomerTenant(String customerTenant) {
        this.customerTenant = customerTenant;
    }

    /**
     * @param specializationZone The specialization zone to set
     * @return updated SpecializationAuthorizationHeader
     */
    SpecializationAuthorizationHeader setSpecializationZone(String specializationZone) {
        this.specializationZone = specializationZone;
        return this;
    }

    /**
     * Appends a Solution-type Specialization
     * Authorization Detail Object
     *
     * @param solution following authorization
     * @return updated SpecializationAuthorizationHeader
     */
    SpecializationAuthorizationHeader addSolutionDetail(SolutionAuthorizationDetail solution) {
        // Fails for a header returned by getByTenantAndZone, whose detail lists are read-only.
        this.solutionDetails.add(solution);
        return this;
    }

    /**
     * Appends a Localization-type
     * Specialization Authorization Detail Object
     *
     * @param localization following authorization
     * @return updated SpecializationAuthorizationHeader
     */
    SpecializationAuthorizationHeader addLocalizationDetail(LocalizationAuthorizationDetail localization) {
        // Fails for a header returned by getByTenantAndZone, whose detail lists are read-only.
        this.localizationDetails.add(localization);
        return this;
    }

}
