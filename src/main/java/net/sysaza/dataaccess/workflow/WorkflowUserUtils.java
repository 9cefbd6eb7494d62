/*
 * Translates between a user's record id (nwId) and UserName by reading one user record from the
 * CLOUDAUTH store and checking that the record may be used from the caller's tenant. Both lookups
 * build the same kind of filter, limiting nwTenantStripe to the list built from the context's
 * tenant, base tenant and parent tenant. Each runs it with a one-row page and tenancy skipped on
 * the builder, then applies the same acceptance test before returning the other field.
 * isTenantValidForUser holds the wider acceptance rules and is public, so it can also be applied
 * to a record a caller already holds. Failures raise WorkflowRuntimeException, with separate codes
 * for "no record matched" and "record matched but is not valid for this tenant".
 */
package net.sysaza.dataaccess.workflow;

import java.util.List;

import net.sysaza.authorization.UserHandler;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTenantUtils;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowUserUtils {

    private WorkflowUserUtils() {
        // private constructor
    }

    /**
     * Returns the UserName for userId, or throws NO_USER_MATCHING_ID when nothing matches and
     * ERROR_FINDING_USER_RECORD_FROM_ID when the matched record fails the tenant test.
     */
    public static String getUsernameFromId(NwContext nwCtx, String userId) throws NwException {

        Document filterCriteria = new Document();
        filterCriteria.put("nwId", userId);
        // Tenant scope is carried by this $in filter, since setSkipTenancy(true) is used below, so
        // a user stored under the base or parent tenant can also match.
        filterCriteria.put("nwTenantStripe", new Document("$in", NwDbTenantUtils.buildTenantList(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant(), nwCtx.getParentTenant())));

        // Try-with-resources closes the result set and then the connection, also when either
        // exception below is thrown; with LIMIT_ONE_OFFSET_ZERO only the first matching record is
        // ever examined.
        try (NwDbConnection authConnect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, UserHandler.getTableEntry())
                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .setFieldTypeMap(UserHandler.getFieldTypeMap())
                        .setSkipTenancy(true)
                        .setFilterCriteria(filterCriteria)
                        .build()
                        .execute(authConnect)) {

            if (!resultSet.hasNext()) {
                throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.NO_USER_MATCHING_ID, userId);
            }

            Document userRecord = resultSet.next();
            // The record is accepted when it is striped with the current tenant, when the current
            // tenant is a test tenant (no further check), or when isTenantValidForUser allows it,
            // for example through AllowedTenants.
            if (StringUtils.equals(userRecord.getString("nwTenantStripe"), nwCtx.getTenant()) || nwCtx.getTenantData().isTestTenant() || isTenantValidForUser(nwCtx.getTenant(), userRecord)) {
                return userRecord.getString("UserName");
            } else {
                // The supplier lambda holds off building the record's JSON until the logger asks
                // for the message.
                NwServerLogger.trace(() -> "Did not find valid user for tenant: " + nwCtx.getTenant() + " User: " + userRecord.toJson());
                throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.ERROR_FINDING_USER_RECORD_FROM_ID, userId, nwCtx.getTenant());
            }
        }
    }

    /**
     * Same steps as getUsernameFromId but keyed on UserName and returning nwId, with the _USERNAME
     * and _FROM_NAME error codes.
     */
    public static String getIdFromUserName(NwContext nwCtx, String userName) throws NwException {

        Document filterCriteria = new Document();
        filterCriteria.put("UserName", userName);
        filterCriteria.put("nwTenantStripe", new Document("$in", NwDbTenantUtils.buildTenantList(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant(), nwCtx.getParentTenant())));

        try (NwDbConnection authConnect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, UserHandler.getTableEntry())
                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .setFieldTypeMap(UserHandler.getFieldTypeMap())
                        .setSkipTenancy(true)
                        .setFilterCriteria(filterCriteria)
                        .build()
                        .execute(authConnect)) {

            if (!resultSet.hasNext()) {
                throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.NO_USER_MATCHING_USERNAME, userName);
            }

            Document userRecord = resultSet.next();
            if (StringUtils.equals(userRecord.getString("nwTenantStripe"), nwCtx.getTenant()) || nwCtx.getTenantData().isTestTenant() || isTenantValidForUser(nwCtx.getTenant(), userRecord)) {
                return userRecord.getString("nwId");
            } else {
                NwServerLogger.trace(() -> "Did not find valid user for tenant: " + nwCtx.getTenant() + " User: " + userRecord.toJson());
                throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.ERROR_FINDING_USER_RECORD_FROM_NAME, userName, nwCtx.getTenant());
            }
        }
    }

    /**
     * The rules are tried in order and the first match returns true: same stripe, configured
     * system user, an AllowedTenants entry with this TenantID, and finally the tenant's parent.
     */
    public static boolean isTenantValidForUser(String tenant, Document userRecord) throws NwException {
        if (StringUtils.equals(userRecord.getString("nwTenantStripe"), tenant)) {
            return true;
        }
        if (StringUtils.equals(userRecord.getString("UserName"), ConfigProperties.getSystemUser())) {
            return true;
        }
        // A record without this list gives null here, and the method goes on to the parent check.
        List<Document> userTenants = userRecord.getDocumentList("AllowedTenants");
        if (userTenants != null) {
            for (Document userTenant : userTenants) {
                if (StringUtils.equals(tenant, userTenant.getString("TenantID"))) {
                    return true;
                }
            }
        }

        // Example: tenant T2 whose parent is T1 accepts a record striped T1; an empty parent never
        // matches because of isNotEmpty.
        CloudTenants tenantData = CloudTenants.createTenants(tenant);
        String parentTenant = tenantData.getParentTenant();
        return StringUtils.isNotEmpty(parentTenant) && StringUtils.equals(userRecord.getString("nwTenantStripe"), parentTenant);
    }
}
