package net.sysaza.authentication;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Keeps the AssignedRoles sub-table of znwUsers in step with the role list held on the user
 * record. The user record keeps its list (login reads it from there); the sub-table rows, linked
 * by nwHeaderId and ordered by InternalSeq, are what role queries join against.
 */
public class UserSubTableHandler {

    private static final Map.Entry<String, BdmType> ROLES_TABLE_ENTRY = Map.entry("AssignedRoles", BdmType.CLOUDAUTH);
    private static final Map.Entry<String, BdmType> USERS_TABLE_ENTRY = Map.entry("znwUsers", BdmType.CLOUDAUTH);
    /**
     * Lets the delete filter compare nwHeaderId as an ID field.
     */
    private static final Map<String, NwDataFieldType> HEADER_FIELD_TYPE_MAP = Map.of("nwHeaderId", NwDataFieldType.ID);

    private UserSubTableHandler() {
        // This is a utility class.
    }

    /**
     * Writes one AssignedRoles row per entry of the user's role list, numbered from 0, under the
     * user's nwId and tenant stripe, which the caller must already have put in the document.
     */
    public static void insertRolesTable(@NonNull NwDbConnection connection, @NonNull Document userDoc) throws NwException {
        // Does not commit; the rows go in with whatever the caller commits on this connection.
        insertRoles(connection, userDoc, 0);
    }

    /**
     * Converts a user written before the sub-table existed: replaces the user's AssignedRoles rows
     * with its role list, numbered from firstSeq, marks the record IsConverted and commits.
     */
    public static void slimeUserRoles(@NonNull NwContext nwCtx, @NonNull Document userDoc, int firstSeq) throws NwException {
        final String userId = userDoc.getString("nwId");
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH, nwCtx.getZoneData())) {
            // Tenancy is skipped, so the delete is limited by nwHeaderId alone and removes the
            // user's rows in every tenant stripe.
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, ROLES_TABLE_ENTRY).setSkipTenancy(true)
                .setFilterCriteriaAndFieldTypeMap(new Document("nwHeaderId", userId), HEADER_FIELD_TYPE_MAP)
                .build().execute(connection);
            // The delete, the inserts and the IsConverted flag share one connection and are
            // committed once, after all three.
            insertRoles(connection, userDoc, firstSeq);
            // Patch mode with the nwId filter changes only IsConverted on this user's record.
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, USERS_TABLE_ENTRY, new Document("IsConverted", true))
                .setSkipTenancy(true).setPatchMode(true).setNwIdFilterCriteria(userId).build().execute(connection);
            connection.commit();
        }
        // Set only after the commit returned, so on an exception the in-memory document stays
        // unconverted.
        userDoc.put("IsConverted", true);
        NwServerLogger.info(() -> "Converted assigned roles of user " + userDoc.getString("UserName"));
    }

    private static void insertRoles(NwDbConnection connection, Document userDoc, int firstSeq) throws NwException {
        final List<Document> roles = userDoc.getDocumentList("AssignedRoles");
        // A user without an AssignedRoles list gets no rows.
        if (roles == null) {
            return;
        }
        // The numbers continue from firstSeq, e.g. firstSeq 3 with two roles gives InternalSeq 3
        // and 4.
        int seq = firstSeq;
        for (Document role : roles) {
            // A copy, so the role list on the user record stays free of the row's link fields.
            final Document row = new Document(role);
            row.put("nwHeaderId", userDoc.getString("nwId"));
            row.put("InternalSeq", seq++);
            // Uses the connection's context, but the tenant stripe comes from the user record, not
            // from that context.
            new NwDbInsertStatementLowLevelBuilder(connection.getCtx(), ROLES_TABLE_ENTRY, row)
                .setTenantStripe(userDoc.getString("nwTenantStripe")).build().execute(connection);
        }
    }
}
