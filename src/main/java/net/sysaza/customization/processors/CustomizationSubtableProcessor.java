package net.sysaza.customization.processors;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.pattern.CustomizationPatternHandler;
import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Helper class with methods to handle subtable update events
 *
 */
public class CustomizationSubtableProcessor {

    /**
     * Construct noninstantiatble
     */
    private CustomizationSubtableProcessor() {
        throw new AssertionError("Class has no public constructor.");
    }

    /**
     * Helper method to assign ownership of subtable rows. Rows added by the customization are owned by the current
     * tenant, all other rows are owned by the base tenant.
     *
     * @param nwCtx  the execution context
     * @param table  Name of the table
     * @param custom customized object
     * @throws NwException exception
     */
    public static void processOwnership(NwContext nwCtx, String table, Document custom) throws NwException {

        ObjectDefinition customizableObject = ObjectDefinition.getObjectDefinition(table);
        CustomizationPatternInfo pattern = CustomizationPatternHandler.getPattern(nwCtx, table, custom);

        for (String subtable : pattern.getSubtables()) {
            List<Document> customSubTableRows = DataUtils.getDocList(custom, subtable, new ArrayList<>());

            // Keys of rows added by this customization decide whether a row belongs to the tenant.
            CustomizationDelta subtableDelta = CustomizationDelta.findModifiedSubtableDelta(custom, subtable);
            Document addedRows = subtableDelta.getAdded();

            for (Document entry : customSubTableRows) {
                String tenant = nwCtx.getTenant();
                String baseTenant = nwCtx.getTenantData().getBaseTenant();

                if (pattern.getModifiableSubTables().containsKey(subtable)) {
                    String keyId = customizableObject.getKeyId(subtable, entry);
                    // Rows without a key id keep their current owner and stripe.
                    if (keyId == null) {
                        continue;
                    }

                    // Rows added by the customization belong to the current tenant; all other rows
                    // belong to the base tenant.
                    if (addedRows.containsKey(keyId)) {
                        entry.put("znwSparseOwner", tenant);
                        entry.put("nwTenantStripe", tenant);
                    } else {
                        entry.put("znwSparseOwner", baseTenant);
                        entry.put("nwTenantStripe", baseTenant);
                    }
                } else {
                    // Subtables that can't be modified are always owned by the base tenant.
                    entry.put("znwSparseOwner", baseTenant);
                    entry.put("nwTenantStripe", baseTenant);
                }
            }
        }
    }

    /**
     * Method to apply customization subtable field hints
     *
     * @param nwCtx  the execution context
     * @param table  name of the table
     * @param custom customized object
     * @throws NwException exception
     */
    public static void processHints(NwContext nwCtx, String table, Document custom) throws NwException {
        CustomizationPatternInfo pattern = CustomizationPatternHandler.getPattern(nwCtx, table, custom);
        for (String subtable : pattern.getSubtables()) {
            List<Document> subTable = DataUtils.getDocList(custom, subtable, new ArrayList<>());
            for (Document entry : subTable) {
                // Owned rows are always unlocked. Other rows are locked, unless row locks apply
                // and the row's CustomLock is false; a missing CustomLock counts as true.
                if (CustomizationUtils.isOwned(nwCtx, entry)) {
                    entry.put("znwLocked", false);
                } else {
                    boolean lockRow = true;
                    if (pattern.isSubTableRowLock()) {
                        lockRow = DataUtils.getDocBool(entry, "CustomLock", true);
                    }

                    entry.put("znwLocked", lockRow);
                }
            }
        }
    }
}
