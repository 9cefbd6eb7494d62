/*
 * Sets the IsCustomization flag across the Lookups table for the current tenant with two bulk
 * patch updates, then passes the input record data through unchanged. Rows in the tenant's stripe
 * whose sparse owner is the base tenant become customizations, and rows the tenant owns itself
 * become non-customizations. Any failure is recorded as a warning on the active transform instead
 * of being thrown.
 */
package net.sysaza.customization.utils;

import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Lookups20221DataTransform extends LogicBlockBase {

    /**
     * Both update filters compare the stripe and the sparse owner as text.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of(
            "nwTenantStripe", NwDataFieldType.TEXT, "znwSparseOwner", NwDataFieldType.TEXT);

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        // Failures inside the flag update are caught there, so execute returns the input data
        // whether or not the update succeeded.
        updateIsCustomizationField();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(logicBlockInput.getInputRecordData())
                .build();
    }

    private void updateIsCustomizationField() {
        NwContext nwCtx = getNwContext();
        String table = "Lookups";
        try {
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
            try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType())) {
                // For the base tenant this filter would match exactly the rows of the second one,
                // so only the false pass runs.
                if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getBaseTenant())) {
                    Document customizedUpdateDoc = new Document("IsCustomization", true);
                    Document customizedFilterDoc = new Document("znwSparseOwner", nwCtx.getBaseTenant()).append(
                            "nwTenantStripe", nwCtx.getTenant());
                    // With tenancy handling skipped, the explicit stripe criterion in the filter
                    // is what confines the update to the current tenant.
                    new NwDbUpdateStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, bdm.getBdmType()),
                            customizedUpdateDoc).setPatchMode(true).setSkipTenancy(true)
                            .setFilterCriteriaAndFieldMap(customizedFilterDoc, FIELD_TYPE_MAP).build()
                            .execute(connect);
                }
                // Runs for every tenant; a row whose sparse owner is neither the tenant nor the
                // base tenant is left untouched by both passes.
                Document notCustomizedUpdateDoc = new Document("IsCustomization", false);
                Document notCustomizedFilterDoc = new Document("znwSparseOwner", nwCtx.getTenant()).append(
                        "nwTenantStripe", nwCtx.getTenant());
                new NwDbUpdateStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, bdm.getBdmType()),
                        notCustomizedUpdateDoc).setPatchMode(true).setSkipTenancy(true)
                        .setFilterCriteriaAndFieldMap(notCustomizedFilterDoc, FIELD_TYPE_MAP).build()
                        .execute(connect);
            }
        } catch (Exception ex) {
            DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
            message.setSeverity(DataTransformConstants.WARNING_SEVERITY);
            message.setTableName(table);
            message.setDescription("Update Transform Action Failed: " + ex.getMessage());
            message.insertToActiveTransform(nwCtx);
        }
    }
}
