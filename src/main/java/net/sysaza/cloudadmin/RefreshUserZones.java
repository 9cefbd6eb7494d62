/*
 * Rebuilds the ZonesAndUsers table in the cloud-auth store from the AllowedZones list on each user
 * record. execute opens its own user context copied from the current one, runs refreshUserZones,
 * then commits. refreshUserZones first deletes all ZonesAndUsers rows, then streams znwUsers and
 * writes one row per user and allowed zone through the same connection. Database errors are
 * rethrown as a cloud-admin exception that carries the tenant id.
 */
package net.sysaza.cloudadmin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class RefreshUserZones extends LogicBlockBase {

    private static final String USERS_TABLE = "znwUsers";
    private static final String ZONES_USERS_TABLE = "ZonesAndUsers";

    public static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;
    public static final Map.Entry<String, BdmType> USERS_TABLE_ENTRY = Map
            .entry(USERS_TABLE, TABLE_TYPE);
    public static final Map.Entry<String, BdmType> ZONES_USERS_TABLE_ENTRY = Map
            .entry(ZONES_USERS_TABLE, TABLE_TYPE);
    /**
     * Field types used when reading users; nwId is typed as an ID and becomes the UserLookup value
     * of each written row.
     */
    public static final Map<String, NwDataFieldType> USERS_FIELD_TYPE_MAP = Map.of(
            "UserName", NwDataFieldType.TEXT,
            "nwId", NwDataFieldType.ID
    );

    public static final Map<String, NwDataFieldType> ZONES_USERS_FIELD_TYPE_MAP = Map.of(
            "Zone", NwDataFieldType.TEXT,
            "UserLookup", NwDataFieldType.SCHEMA_LOOKUP
    );

    public RefreshUserZones() {
        super();
    }

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        // The new context copies user, zone, tenant and lifecycle from the block's context and is
        // closed by try-with-resources; if refreshUserZones throws, commit is never reached.
        try (NwContext context = new NwUserContextBuilder(getNwContext().getUser())
                .setZone(getNwContext().getZone())
                .setTenant(getNwContext().getTenant())
                .setLifecycle(getNwContext().getLifecycle())
                .build()) {
            Document driverDoc = logicBlockInput.getInputRecordData();
            LogicBlockOutputDefault logicBlockOutputDefault = new LogicBlockOutputDefault.Builder()
                    .setOutputRecordData(refreshUserZones(context, driverDoc))
                    .build();

            // Commit runs only after the whole refresh has finished without an exception.
            context.commit();
            return logicBlockOutputDefault;
        }
    }

    /**
     * Returns inDoc unchanged, since the work is the side effect on ZonesAndUsers. Any NwException
     * from connecting, deleting, querying or inserting becomes a NwSysCloudAdminException with
     * code CLD_UNABLE_TO_REFRESH_ZONES_AND_USERS and the tenant id as its argument.
     */
    public static Document refreshUserZones(NwContext nwCtx, Document inDoc)
            throws NwSysCloudAdminException {
        try (   NwDbConnection connect = NwDbConnection
                        .getConnection(nwCtx, TABLE_TYPE)) {
                // Clearing first makes this a full rebuild: rows for users who lost a zone or no
                // longer exist do not survive.
                removeUserZonesRecords(connect);
                // Stream mode is set and no filter is given, so the loop visits every user record.
                try (   NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(
                        connect.getCtx(), USERS_TABLE_ENTRY)
                        .setFieldTypeMap(USERS_FIELD_TYPE_MAP).setStreamMode(true).build()
                        .execute(connect)) {
                    while (query.hasNext()) {
                        flattenAndInsertUsersAllowedZones(connect, query.next());
                    }
                }
            return inDoc;
        } catch (NwException ex) {
            String tenantId = nwCtx.getTenant();
            throw new NwSysCloudAdminException(ex, true,
                    NwSysCloudAdminException.ErrorCode.CLD_UNABLE_TO_REFRESH_ZONES_AND_USERS,
                    tenantId);
        }
    }

    private static void flattenAndInsertUsersAllowedZones(NwDbConnection connect, Document userDoc)
            throws NwException {
        // A missing or empty AllowedZones list writes nothing for that user.
        List<Document> zoneList = userDoc.getDocumentList("AllowedZones");
        if (!CollectionUtils.isEmpty(zoneList)) {
            // One document is reused: UserLookup is set once and Zone is overwritten on each pass.
            // A user u1 with zones A and B therefore yields inserts {u1, A} and then {u1, B}.
            Document zoneUsers = new Document();
            zoneUsers.put("UserLookup", userDoc.getString("nwId"));
            for (Document zone : zoneList) {
                zoneUsers.put("Zone", zone.getString("Zone"));
                new NwDbInsertStatementLowLevelBuilder(connect.getCtx(), ZONES_USERS_TABLE_ENTRY,
                        zoneUsers)
                        .build()
                        .execute(connect);
            }
        }
    }

    public static void removeUserZonesRecords(NwDbConnection connect)
            throws NwException {
        // An empty filter document and an empty field type map put no condition on the delete, so
        // it targets every row of ZonesAndUsers.
        new NwDbDeleteStatementLowLevelBuilder(
                connect.getCtx(), ZONES_USERS_TABLE_ENTRY)
                .setFilterCriteriaAndFieldTypeMap(new Document(), Collections.emptyMap())
                .build()
                .execute(connect);
    }
}
