package net.sysaza.dataaccess.directoryconfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.UserConfiguration;
import net.sysaza.dataaccess.workflow.WorkflowUserUtils;
import net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A class for managing Directory Configuration. It obtains a user's directory record, primary
 * organization, overrides and the organizations the user has access to.
 */
public class DirectoryUtils {

    /**
     * This is the field name used in Directory filters. With "Key" appended, it forms the override
     * table's user field.
     */
    public static final String USER_LOOKUP_FIELD = "UserLookup";
    public static final String USERNAME_FIELD = "UserName";
    public static final String DIRECTORY_TABLE = "Directory";
    /**
     * This field links a Directory and NwDirUserLinkTest records.
     */
    public static final String ASSOCIATED_DIRECTORY_FIELD = "AssociatedDirectoryRecordWork";
    public static final String PRIMARY_DEPARTMENT = "PrimaryDepartment";
    public static final String PRIMARY_COMPANY = "PrimaryCompany";
    public static final String PRIMARY_SUPERVISOR = "PrimarySupervisor";

    /**
     * The Directory, override and link tables all use this one table type, so the constructor can
     * share a single connection for the Directory and link lookups.
     */
    private static final BdmType TABLE_TYPE;
    private static final Map<String, NwDataFieldType> TYPE_MAP;
    private static final Map.Entry<String, BdmType> TABLE_ENTRY;

    static {
        TABLE_TYPE = BdmType.TENANT;
        TABLE_ENTRY = Map.entry(DIRECTORY_TABLE, TABLE_TYPE);
        //@formatter:off
        TYPE_MAP = Map.of(
          "$ex_Name:NameName", NwDataFieldType.TEXT,
          "Nickname", NwDataFieldType.TEXT,
          "AlternateID", NwDataFieldType.TEXT,
          PRIMARY_DEPARTMENT, NwDataFieldType.SCHEMA_LOOKUP,
          "nwTenantStripe", NwDataFieldType.TEXT,
          USER_LOOKUP_FIELD, NwDataFieldType.SCHEMA_LOOKUP,
          "nwId", NwDataFieldType.ID,
          PRIMARY_COMPANY, NwDataFieldType.SCHEMA_LOOKUP,
          ASSOCIATED_DIRECTORY_FIELD, NwDataFieldType.ID
        );
        //@formatter:on
    }

    private static final String USERS_TABLE = "znwUsers";
    private static final Map.Entry<String, BdmType> USERS_TABLE_ENTRY = Map.entry(USERS_TABLE, BdmType.CLOUDAUTH);
    private static final Map<String, NwDataFieldType> USERS_TYPE_MAP = Map.of(
      USERNAME_FIELD, NwDataFieldType.TEXT,
      "nwTenantStripe", NwDataFieldType.TEXT
    );
    /**
     * This matches the type held in USERS_TABLE_ENTRY. Both must be changed together.
     */
    private static final BdmType USER_TABLE_TYPE = BdmType.CLOUDAUTH;
    private static final Map.Entry<String, BdmType> OVERRIDE_TABLE_ENTRY = Map.entry("UserOverrides", TABLE_TYPE);
    private static final Map<String, NwDataFieldType> OVERRIDE_TYPE_MAP = Map.of(
      "OrgUnitOverride", NwDataFieldType.SCHEMA_LOOKUP,
      USER_LOOKUP_FIELD + "Key", NwDataFieldType.SCHEMA_LOOKUP,
      "CompanyOverride", NwDataFieldType.SCHEMA_LOOKUP
    );
    public static final String DIR_USER_TABLE_NAME = "NwDirUserLinkTest";
    private static final Map.Entry<String, BdmType> DIR_USER_TABLE_ENTRY = Map.entry(DIR_USER_TABLE_NAME, TABLE_TYPE);
    private static final Map<String, NwDataFieldType> DIR_USER_TYPE_MAP = Map.of(
      USERNAME_FIELD, NwDataFieldType.TEXT,
      "nwTenantStripe", NwDataFieldType.TEXT
    );

    /**
     * All of these fields are filled in by the constructor. The getters only return the stored
     * values and do not query again.
     */
    private String dirNwId;
    private Set<String> userOrgs;
    private String primaryOrgUnit;
    private String primaryCompany;
    private String overrideCompany;
    private String overrideOrgUnit;
    private String transactionCompany;
    private String transactionOrgUnit;
    private String supervisorDirectoryNwId;

    /**
     * Gets the User's Directory Record if it exists, first through the directory user link table
     * and then through the Directory by UserLookup. Also loads the user's overrides and the
     * organizations from the UserConfiguration table.
     * 
     * @param nwCtx
     *            NwContext
     * @param userNwID
     *            the user's nwId
     */
    public DirectoryUtils(final NwContext nwCtx, final String userNwID) {
        // An empty id gives every lookup field a blank default, but construction does not stop
        // here. The lookups below still run, and each can overwrite these defaults.
        if (StringUtils.isEmpty(userNwID)) {
            dirNwId = "";
            primaryOrgUnit = "";
            primaryCompany = "";
            transactionOrgUnit = "";
            transactionCompany = "";
            overrideOrgUnit = "";
            overrideCompany = "";

            userOrgs = new HashSet<>();
        }

        // First get the primary department and company for the user.
        try (final NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, TABLE_TYPE)) {
            // Get the user's Directory nwId by checking the user's record.
            fetchUserDirectoryRecord(nwCtx, connection, userNwID);
            // If we don't find a directory record in the user's record, check the Directory by
            // UserLookup.
            if (StringUtils.isEmpty(dirNwId)) {
                final Document filterCriteria = new Document(USER_LOOKUP_FIELD, userNwID);
                fetchDirectoryRecord(nwCtx, connection, filterCriteria);
            }

            // Check if the user is assigned to any other orgs.
            getOverrides(nwCtx, userNwID);
            // This runs last. The user's orgs come from the user configuration table on their own
            // connection, so they do not depend on finding a Directory record.
            userOrgs = fetchUserOrgs(nwCtx, userNwID, false);
        } catch (final NwException ex) {
            // On failure userOrgs is set to an empty set, so getUserOrgs never returns null after
            // this. Fields the failed lookup did not reach keep whatever value they already had,
            // which may be null.
            userOrgs = new HashSet<>();
            NwServerLogger.trace(() -> "Unable to check directory link: "
              + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        }
    }

    /**
     * Fetch the record in {@value #DIR_USER_TABLE_NAME}.
     * 
     * @param nwCtx the context
     * @param connection the connection
     * @param userNwID the user's nwId
     * @throws NwException if an exception occurs
     */
    private void fetchUserDirectoryRecord(@NonNull final NwContext nwCtx,
      @NonNull final NwDbConnection connection, @NonNull final String userNwID) throws NwException {

        try (final NwDbQueryResultSet result =
          new NwDbQueryStatementLowLevelBuilder(nwCtx, DIR_USER_TABLE_ENTRY)
            //@formatter:off
              .setFilterCriteria(new Document(
                USERNAME_FIELD, 
                WorkflowApprovalUtils.getUsernameFromIdIgnoringTenant(nwCtx, userNwID)))
            //@formatter:on
            .setFieldTypeMap(DIR_USER_TYPE_MAP)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .build()
            .execute(connection)) {

            if (result.hasNext()) {
                final Document dirUserLinkRecord = result.next();

                // A link record without an associated id produces an nwId filter of "". That
                // filter matches nothing, so the fields are cleared and the constructor falls back
                // to the UserLookup search.
                final Document filterCriteria =
                  new Document("nwId", dirUserLinkRecord
                    .getString(ASSOCIATED_DIRECTORY_FIELD, ""));
                fetchDirectoryRecord(nwCtx, connection, filterCriteria);
            } else {
                dirNwId = "";
                primaryOrgUnit = "";
                primaryCompany = "";
            }
        }
    }

    /**
     * This reads the first Directory record matching the filter into the primary fields. When
     * nothing matches, those fields are cleared to blank.
     */
    private void fetchDirectoryRecord(@NonNull final NwContext nwCtx,
      @NonNull NwDbConnection connection, @NonNull Document filterCriteria) throws NwException {
        try (final NwDbQueryResultSet resultSet =
          new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
            .setFilterCriteria(filterCriteria)
            .setFieldTypeMap(TYPE_MAP)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .build()
            .execute(connection)) {

            if (resultSet.hasNext()) {
                final Document directoryRecord = resultSet.next();

                dirNwId = directoryRecord.getString("nwId", "");
                primaryOrgUnit = directoryRecord.getString(PRIMARY_DEPARTMENT, "");
                primaryCompany = directoryRecord.getString(PRIMARY_COMPANY, "");
                // No default is given here. The supervisor id stays null when the field is absent
                // or when no Directory record is found.
                supervisorDirectoryNwId = directoryRecord.getString(PRIMARY_SUPERVISOR);
            } else {
                dirNwId = "";
                primaryOrgUnit = "";
                primaryCompany = "";
            }
        }
    }

    /**
     * Retrieves User's Overrides. If an override has a value in the company field then the override
     * company and org unit will be used as the transaction company and org unit. Otherwise, the
     * user's primary company and org unit are used.
     * 
     * @param nwCtx NwContext
     * @param nwId User's nwId
     */
    private void getOverrides(NwContext nwCtx, String nwId) {
        try (final NwDbConnection connection =
          NwDbConnection.getUncachedConnection(nwCtx, TABLE_TYPE);
          final NwDbQueryResultSet resultSet =
            new NwDbQueryStatementLowLevelBuilder(nwCtx, OVERRIDE_TABLE_ENTRY)
              .setFilterCriteria(new Document("UserLookupKey", nwId))
              .setFieldTypeMap(OVERRIDE_TYPE_MAP)
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
              .build()
              .execute(connection);) {

            if (resultSet.hasNext()) {
                final Document overrideRecord = resultSet.next();

                overrideOrgUnit = overrideRecord.getString("OrgUnitOverride", "");
                overrideCompany = overrideRecord.getString("CompanyOverride", "");

                // The org unit override takes effect only together with a company override. An org
                // unit override without a company is stored but not used for the transaction
                // values.
                if (overrideCompany == null || overrideCompany.isEmpty()) {
                    transactionCompany = primaryCompany;
                    transactionOrgUnit = primaryOrgUnit;
                } else {
                    transactionCompany = overrideCompany;
                    transactionOrgUnit = overrideOrgUnit;
                }
            } else {
                // Without an override record, the override fields are blank and the transaction
                // values mirror the primary ones, which may themselves be blank.
                overrideOrgUnit = "";
                overrideCompany = "";

                transactionOrgUnit = primaryOrgUnit;
                transactionCompany = primaryCompany;
            }
        } catch (final NwException ex) {
            NwServerLogger.trace(() -> "Unable to check user overrides: "
              + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        }
    }

    /**
     * Gets the primary department for the User.
     * 
     * @return The user's primary department.
     */
    public String getPrimaryOrgUnit() {
        return primaryOrgUnit;
    }

    /**
     * Gets the primary company parent org for a User.
     * 
     * @return The user's primary company.
     */
    public String getPrimaryCompany() {
        return primaryCompany;
    }

    /**
     * Gets the transaction organization to be used when creating work.
     * 
     * @return The org unit from which a subsidiary can be extracted from to determine the
     *         transaction company.
     */
    public String getTransactionOrgUnit() {
        return transactionOrgUnit;
    }

    /**
     * Gets the transaction company to be used when creating work. Unless there is an override
     * company then the transaction company is the user's primaryCompany.
     * 
     * @return The transaction company.
     */
    public String getTransactionCompany() {
        return transactionCompany;
    }

    /**
     * Gets the user's override company. Will be empty if the user's override is not set.
     * 
     * @return The override company.
     */
    public String getOverrideCompany() {
        return overrideCompany;
    }

    /**
     * Gets the user's override org unit. Will be empty if the user's override is not set.
     * 
     * @return The override org unit.
     */
    public String getOverrideOrgUnit() {
        return overrideOrgUnit;
    }

    /**
     * Gets the directory id for the user which is not the just the userLookup.
     *
     * @return The dirNwId or an empty String if one does not exist.
     */
    public String getDirectoryId() {
        return dirNwId;
    }

    /**
     * Gets the directory id for the user's supervisor.
     *
     * @return The supervisor's primary directory nwId.
     */
    public String getSupervisorDirectoryNwId() {
        return supervisorDirectoryNwId;
    }

    /**
     * Gets the organizations that a user has access to.
     * 
     * @return userOrgs
     */
    public Set<String> getUserOrgs() {
        return userOrgs;
    }

    public static BdmType getTableType() {
        return TABLE_TYPE;
    }

    public static Map<String, NwDataFieldType> getTypeMap() {
        return TYPE_MAP;
    }

    public static Map<String, NwDataFieldType> getOverrideTypeMap() {
        return OVERRIDE_TYPE_MAP;
    }

    public static Map.Entry<String, BdmType> getTableEntry() {
        return TABLE_ENTRY;
    }

    public static Map.Entry<String, BdmType> getOverridesTableEntry() {
        return OVERRIDE_TABLE_ENTRY;
    }

    public static Map.Entry<String, BdmType> getDirUserTableEntry() {
        return DIR_USER_TABLE_ENTRY;
    }

    public static String getUsersTableName() {
        return USERS_TABLE;
    }

    public static Map.Entry<String, BdmType> getUsersTableEntry() {
        return USERS_TABLE_ENTRY;
    }

    public static Map<String, NwDataFieldType> getUsersTypeMap() {
        return USERS_TYPE_MAP;
    }

    public static BdmType getUsersTableType() {
        return USER_TABLE_TYPE;
    }

    public static String getDirUserTableName() {
        return DIR_USER_TABLE_NAME;
    }

    public static Map<String, NwDataFieldType> getDirUserTypeMap() {
        return DIR_USER_TYPE_MAP;
    }

    /**
     * Gets the org units associated to a user from the User Configuration. Queries for the first
     * user configuration record matching the given ID and collects its organizational units. If
     * useSysCtx is set, the system context is used to obtain the connection for the context's zone.
     * If a null NwContext is passed into this method or an exception occurs, then the orgs found so
     * far (possibly none) are returned.
     *
     * @param nwCtx A NwContext used for the query.
     * @param userNwId A String representing the nwId value of the UserLookup field.
     * @param useSysCtx Boolean for whether to use the system context. True for yes - false for no.
     * @return A Set containing the organizational units of the matched user.
     */
    public static @NonNull Set<String> fetchUserOrgs(final NwContext nwCtx, final String userNwId, final boolean useSysCtx) {
        // Callers always get a non-null set. Blank org units are skipped and duplicates collapse
        // into one entry.
        final var orgs = new HashSet<String>();
        NwDbConnection connect = null;
        if (nwCtx == null) {
            NwServerLogger.error("NwContext was passed null to fetchUserOrgs! User was: " + userNwId);
            return orgs;
        }
        try {
            final CloudZones cloudZone;
            // With useSysCtx, the connection is opened through the system context but for the
            // caller's zone. The query itself is still built with the caller's context.
            if (useSysCtx) {
                cloudZone = NwSystemContext.getSysCtx().getTenantData()
                  .getZoneData(nwCtx.getZone(), true);
                connect = NwDbConnection.getConnection(NwSystemContext.getSysCtx(),
                  UserConfiguration.getTableType(), cloudZone);
            } else {
                connect = NwDbConnection
                  .getUncachedConnection(nwCtx, UserConfiguration.getTableType());
                cloudZone = nwCtx.getZoneData();
            }

            // Only the first matching user configuration record is read. Orgs held in any further
            // records for the same user are ignored.
            final var query = new NwDbQueryStatementLowLevelBuilder(nwCtx, cloudZone, UserConfiguration.getTableEntry())
              .setFilterCriteria(new Document(USER_LOOKUP_FIELD, userNwId))
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
              .setFieldTypeMap(UserConfiguration.getFieldTypeMap()).build();

            try (NwDbQueryResultSet results = query.execute(connect)) {
                if (results.hasNext()) {
                    final var userOrgsList = results.next()
                      .getDocumentList("UserOrgs");

                    if (userOrgsList != null) {
                        for (final Document org : userOrgsList) {
                            final String tempOrgUnit =
                              org.getString("OrganizationalUnit");

                            if (!StringUtils.isEmpty(tempOrgUnit)) {
                                orgs.add(tempOrgUnit);
                            }
                        }
                    }
                }
            }
        } catch (final NwException ex) {
            NwServerLogger.trace(() -> "Unable to fetch user's orgs!", ex);
        } finally {
            if (connect != null) {
                connect.closeConnection();
            }
        }

        return orgs;
    }

    /**
     * Queries the Directory User Link table to get the User's ID from a linked directory record.
     * Falls back to the directory record's UserLookup if no link is found.
     *
     * @param nwCtx A NwContext for use in database connections.
     * @param directoryRecord A Document found in the directory table.
     * @return A String representing the ID in the user table
     * @throws NwException If an issue occurs while performing the fetch.
     */
    public static String getUserIdFromDirectory(final NwContext nwCtx, final Document directoryRecord) throws NwException {
        // This looks up a link whose associated Directory id equals this record's nwId. When a
        // link is found, the user id is resolved from the link's user name.
        final String directoryNwId = directoryRecord.getString("nwId");
        final var crossRefQuery = new Document(ASSOCIATED_DIRECTORY_FIELD, directoryNwId);
        try (final NwDbConnection connection = NwDbConnection.getConnection(nwCtx, TABLE_TYPE);
          final NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, Map.entry(DIR_USER_TABLE_NAME, TABLE_TYPE))
            .setFilterCriteria(crossRefQuery)
            .setFieldTypeMap(TYPE_MAP)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .build()
            .execute(connection)) {
            if (result.hasNext()) {
                final Document dirLink = result.next();
                return WorkflowUserUtils.getIdFromUserName(nwCtx, dirLink.getString(USERNAME_FIELD));
            }
        }
        // With no link, the Directory record's own UserLookup is returned. This is null when the
        // record has no such field.
        return directoryRecord.getString(USER_LOOKUP_FIELD);
    }

    public static String getUserIdFromDirectoryNwId(final NwContext nwCtx,
      @NonNull final String directoryNwId) throws NwException {

        final Document directoryRecord = getDirectoryRecordFromNwId(nwCtx, directoryNwId);
        // A null result means no Directory record has this nwId, and it is passed on to the caller
        // unchanged.
        if (directoryRecord == null) {
            return null;
        }

        return getUserIdFromDirectory(nwCtx, directoryRecord);
    }

    /**
     * Returns the first Directory record with this nwId, or null when there is none.
     */
    public static Document getDirectoryRecordFromNwId(final NwContext nwCtx,
      final String directoryNwId) throws NwException {

        try (final NwDbConnection connection = NwDbConnection.getConnection(nwCtx, TABLE_TYPE);
          final NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
            .setNwIdFilterCriteria(directoryNwId)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .build()
            .execute(connection)) {
            if (result.hasNext()) {
                return result.next();
            }
        }
        // Null signals that no record matched. Callers must check for it before using the result.
        return null;
    }
}
