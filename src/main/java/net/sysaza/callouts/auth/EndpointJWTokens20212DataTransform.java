/*
 * Encrypts plain-text JWT signing secrets stored in the EndpointJWTokens table for the current
 * tenant. execute passes its input record straight through, runs executeTransform and logs the
 * resulting counts. executeTransform streams the matching rows over one admin connection. For each
 * row whose secret is a string, it writes an encrypted value back to the same row, matched by id
 * and tenant stripe.
 */
package net.sysaza.callouts.auth;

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
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * EndpointJWTokens20212DataTransform is a logic block that encrypts plain-text
 * JWT Token Generation signing secrets stored in the EndpointJWTokens table JWTSecret field,
 * replacing them with an encrypted value.
 */
public class EndpointJWTokens20212DataTransform extends LogicBlockBase {

    private static final String TABLE_NAME = "EndpointJWTokens";
    private static final String SECRET = "JWTSecret";

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document driverDoc = logicBlockInput.getInputRecordData();
        // execute transform
        TransformResult result = executeTransform(getNwContext());

        // log results of transform
        NwServerLogger.debug(() -> this.getClass().getName() + "Processing complete.  " + result.toLogString());

        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(driverDoc)
                .build();
    }

    /**
     * The query and all updates share one connection, opened and closed together with the result
     * set by try-with-resources.
     */
    static TransformResult executeTransform(@NonNull NwContext nwContext) throws NwException {
        TransformResult result = new TransformResult();
        // get list of endpoint tokens that have JWTSecret populated.
        // Execute for each endpoint token.
        Map<String, NwDataFieldType> endpointTokenMap =
                Map.of("nwId", NwDataFieldType.ID,
                        "nwTenantStripe", NwDataFieldType.TEXT,
                        "JWTSecret", NwDataFieldType.TEXT);

        // The table is read and written in the TENANTCOREADMIN store; the field-type map names and
        // types the three columns read and matched.
        Map.Entry<String, BdmType> tableToQuery = Map.entry(TABLE_NAME, BdmType.TENANTCOREADMIN);
        // Selects rows whose JWTSecret is not empty for this tenant. Tenancy handling is switched
        // off in both builders, so this nwTenantStripe condition is what restricts the rows to the
        // current tenant.
        Document queryDoc = new Document("JWTSecret", new Document("$notempty", ""))
                .append("nwTenantStripe", nwContext.getTenant());

        try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCOREADMIN);
             NwDbQueryResultSet endpointTokenResultSet =
                     new NwDbQueryStatementLowLevelBuilder(nwContext, tableToQuery)
                             .setFieldTypeMap(endpointTokenMap)
                             .setFilterCriteria(queryDoc)
                             .setSkipTenancy(true)
                             .setStreamMode(true)
                             .build()
                             .execute(conn)) {
            while (endpointTokenResultSet.hasNext()) {
                Document endpointTokenDoc = endpointTokenResultSet.next();
                Object secretValue = endpointTokenDoc.get(SECRET);
                // Secret values that are not strings are left unchanged and are not counted as
                // processed.
                if (secretValue instanceof String) {
                    Object encryptedDoc = EncryptData.genEncryptedValue(SECRET, endpointTokenDoc.getString(SECRET));
                    endpointTokenDoc.put(SECRET, encryptedDoc);

                    // The update targets the single row by its tenant stripe and nwId, and keeps
                    // its last-modified information instead of stamping this change.
                    Document filterCriteria = new Document("nwTenantStripe", endpointTokenDoc.getString("nwTenantStripe"))
                            .append("nwId", endpointTokenDoc.getString("nwId"));
                    new NwDbUpdateStatementLowLevelBuilder(nwContext, tableToQuery, endpointTokenDoc)
                            .setPreserveLastModifiedInfo(true)
                            .setFilterCriteriaAndFieldMap(filterCriteria, endpointTokenMap)
                            .setSkipTenancy(true)
                            .build()
                            .execute(conn);
                    // processed and updated rise together, once per encrypted row.
                    result.processed++;
                    result.updated++;
                }
            }
        }
        return result;
    }

    static final class TransformResult {
        private long processed = 0;
        private long copied = 0;
        private long deleted = 0;
        private long updated = 0;

        public String toLogString() {
            return "Processed " + processed + ", Updated " + updated + ", Copied " + copied + ", Deleted " + deleted + " attachments";
        }
    }
}
