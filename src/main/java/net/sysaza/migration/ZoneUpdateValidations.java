/*
 * A logic block that checks a record's SourceTenant and TargetTenant against the TenantID values
 * read from the znwTenants table in the CLOUDAUTH store. It throws when either names an unknown
 * tenant, and otherwise returns the input record unchanged as its output. execute hands the record
 * to verifyProperTenantsAreSelected, which loads the tenant set through findValidTenants and then
 * tests both fields. A missing or empty field is skipped rather than rejected.
 */
package net.sysaza.migration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ZoneUpdateValidations extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        NwContext validationContext = getNwContext();
        Document validationDriverDoc = logicBlockInput.getInputRecordData();
        // Runs before the output is built, so an invalid tenant ends the block with an exception
        // and no output.
        verifyProperTenantsAreSelected(validationContext, validationDriverDoc);
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(validationDriverDoc).build();
    }

    /**
     * The tenant set is loaded on every call, even when both fields are empty. Source is checked
     * before target, so when both are invalid only the source error is raised.
     */
    static void verifyProperTenantsAreSelected(NwContext userCtx, Document maintenanceObject) throws NwException {
        Set<String> validTenants = findValidTenants(userCtx);

        String fromTenant = maintenanceObject.getString("SourceTenant");
        // isEmpty is true for null or "", so an absent field passes; a whitespace-only name is not
        // empty and must appear in the set to pass.
        if (!StringUtils.isEmpty(fromTenant) && !validTenants.contains(fromTenant)) {
            throw new NwSysMigrationsExceptions(
                    NwSysMigrationsExceptions.ErrorCode.CANNOT_MIGRATE_AN_INVALID_FROM_TENANT,
                    fromTenant);
        }

        String toTenant = maintenanceObject.getString("TargetTenant");
        if (!StringUtils.isEmpty(toTenant) && !validTenants.contains(toTenant)) {
            throw new NwSysMigrationsExceptions(
                    NwSysMigrationsExceptions.ErrorCode.CANNOT_MIGRATE_AN_INVALID_TO_TENANT,
                    toTenant);
        }
    }

    private static Set<String> findValidTenants(NwContext nwCtx) throws NwException {
        Set<String> validTenants = new HashSet<>();

        // Try-with-resources closes the result set and then the connection, even when reading a
        // row throws.
        try (NwDbConnection tenantConnection = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
             NwDbQueryResultSet foundTenants = new NwDbQueryStatementLowLevelBuilder(
                     nwCtx, Map.entry("znwTenants", BdmType.CLOUDAUTH))
                     .setSkipTenancy(true)
                     .setStreamMode(true)
                     .setFieldTypeMap(Map.of())
                     .build()
                     .execute(tenantConnection)) {

            while (foundTenants.hasNext()) {
                Document foundTenant = foundTenants.next();
                // A row without TenantID adds null to the set; this never matches, because empty
                // names are not looked up.
                validTenants.add(foundTenant.getString("TenantID"));
            }
        }
        return validTenants;
    }
}
