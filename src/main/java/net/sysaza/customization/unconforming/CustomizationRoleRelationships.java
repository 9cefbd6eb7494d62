/*
 * Builds UI hints that lock down the role-relationship layout. Four layout actions are disabled by
 * fixed field name, then every field, lookup display field and sub-table of the RoleRelationships
 * definition is disabled.
 */
package net.sysaza.customization.unconforming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sysaza.customization.pattern.CustomizationUIHints;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.NwException;

public final class CustomizationRoleRelationships {

    /**
     * Throws so the utility class cannot be instantiated, even through reflection.
     */
    private CustomizationRoleRelationships() {
        throw new AssertionError();
    }

    public static List<InterfaceHints> generateRoleRelationshipHints(NwContext nwCtx) throws NwException {
        List<InterfaceHints> hints = new ArrayList<>();

        // One builder is reused, and each setField call is followed by build, giving one
        // DisableLayout hint per field.
        InterfaceHints.Builder hintBuilder = new InterfaceHints.Builder()
                .addHintType("DisableLayout");
        hints.add(hintBuilder.setField("TREEUNASSIGN").build());
        hints.add(hintBuilder.setField("TREEDELETE").build());
        hints.add(hintBuilder.setField("DETAILROWUNASSIGN").build());
        hints.add(hintBuilder.setField("DETAILROWDEL").build());

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, "RoleRelationships");
        hints.addAll(disableGeneralFields(bdm));

        return hints;
    }

    /**
     * Entries that are themselves BDMs count as sub-tables and get DisableTableSchemaField. All
     * other entries, plus one derived name per schema lookup, get DisableField. A lookup on field
     * Owner with primary field Name adds Owner_Name. Hints come out in this order: fields, then
     * lookups, then sub-tables.
     */
    public static List<InterfaceHints> disableGeneralFields(BdmProcessor bdm) {
        List<InterfaceHints> hints = new ArrayList<>();
        List<String> allFields = new ArrayList<>();
        List<String> allSubTables = new ArrayList<>();
        String table = bdm.getbdmName();
        List<DataDictBuilder> dataList = bdm.getDataList();
        for (DataDictBuilder entry : dataList) {
            if (!entry.isBdm()) {
                allFields.add(entry.getName());
            } else {
                allSubTables.add(entry.getName());
            }
        }
        Map<String, BdmProcessor.SchemaLookups> tableLookups = bdm.getSchemaLookupList();
        for (BdmProcessor.SchemaLookups lookup : tableLookups.values()) {
            allFields.add(lookup.getField()+"_"+lookup.getPrimaryField());
        }
        for (String field : allFields) {
            hints.add(CustomizationUIHints.createUIHint(table, field, Arrays.asList("DisableField")));
        }
        for (String subtable : allSubTables) {
            hints.add(CustomizationUIHints.createUIHint(table, subtable, Arrays.asList("DisableTableSchemaField")));
        }
        return hints;
    }

}
