/*
 * Fills ParentRoleName and ChildRoleName on the current tenant's role relationship records. It
 * streams each relationship in the tenant's stripe, resolves the ParentRole and MainRole ids to
 * names through the Roles table, and rewrites the record by its id when both lookups find a role,
 * committing once after the last row. As a logic block it returns the input record data unchanged.
 */
package net.sysaza.customization.utils;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class RoleRelationshipLookupFieldSlimer extends LogicBlockBase {

    /**
     * Both tables are in the CLOUDCOREADMIN store, the same one the shared connection is opened
     * on.
     */
    private static final Map.Entry<String, BdmType> ROLE_REL_TABLE_ENTRY = Map.entry(
            "RoleRelationships", BdmType.CLOUDCOREADMIN);
    private static final Map.Entry<String, BdmType> ROLES_TABLE_ENTRY = Map.entry("Roles",
            BdmType.CLOUDCOREADMIN);

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        slimeRelationshipRecords();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(logicBlockInput.getInputRecordData())
                .build();
    }

    public void slimeRelationshipRecords() throws NwException {
        NwContext nwCtx = getNwContext();
        Document filterCriteria = new Document();
        filterCriteria.put("nwTenantStripe", nwCtx.getTenant());
        // Tenancy and nate processing are skipped on the read and on every write, so the explicit
        // stripe filter alone selects the rows.
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDCOREADMIN);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, ROLE_REL_TABLE_ENTRY)
                        .setSkipTenancy(true).setStreamMode(true).setSkipNateProcessing(true)
                        .setFilterCriteria(filterCriteria).setFieldTypeMap(Map.of("nwTenantStripe",
                                NwDataFieldType.TEXT)).build().execute(connect)) {
            while (resultSet.hasNext()) {
                Document relationshipDoc = resultSet.next();
                String parentRoleId = relationshipDoc.getString("ParentRole", "");
                String childRoleId = relationshipDoc.getString("MainRole", "");
                String parentRoleName = getRoleName(nwCtx, parentRoleId);
                // MainRole supplies the child name; each getRoleName call opens its own connection
                // and query, so every relationship costs two further lookups.
                String childRoleName = getRoleName(nwCtx, childRoleId);
                relationshipDoc.put("ParentRoleName", parentRoleName);
                relationshipDoc.put("ChildRoleName", childRoleName);
                // An unknown role id yields null and the row is not written; an empty id yields ""
                // and the row is still written with that empty name. With the parent found but
                // MainRole absent from Roles, the row is skipped.
                if (parentRoleName != null && childRoleName != null) {
                    // The disposition field is taken out so the document used for the update no
                    // longer carries it.
                    relationshipDoc.remove("nwNateDisposition");
                    new NwDbUpdateStatementLowLevelBuilder(nwCtx, ROLE_REL_TABLE_ENTRY, relationshipDoc)
                            .setNwIdFilterCriteria(relationshipDoc.getString("nwId")).setSkipTenancy(true)
                            .setSkipNateProcessing(true).build().execute(connect);
                }
            }
            // One commit covers every update made in the loop, after the result set has been read
            // to the end.
            connect.commit();
        }
    }

    /**
     * Returns "" for an empty id, null when no Roles row has that id, and otherwise the row's Role
     * field, which is "" when that field is absent.
     */
    public String getRoleName(NwContext nwCtx, String nwId) throws NwException {
        if (StringUtils.isEmpty(nwId)) {
            return "";
        }
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDCOREADMIN);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, ROLES_TABLE_ENTRY)
                        .setSkipTenancy(true).setStreamMode(true).setNwIdFilterCriteria(nwId).build().execute(
                                connect)) {
            if (resultSet.hasNext()) {
                Document role = resultSet.next();
                return role.getString("Role", ""); // nosonar
            }
            return null;
        }
    }
}
