/*
 * A logic block that fills a record's CubeDimensionRelatedFieldsST list from the table named in
 * its CubeContinuousTable field. execute reads that name and calls populateDimensionRelatedFields.
 * That method builds an enabled CubeDimensionRelatedField for each related field of every data
 * item that references another table, then converts the results to BSON documents. For each
 * referencing item, up to three related fields are taken. Each comes from the item's own
 * type-ahead field, or else from the referenced table's matching lookup field. Failures to load a
 * table definition or to convert an object are logged and rethrown as CubeRuntimeException.
 */
package net.sysaza.cubes.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.model.CubeDimensionRelatedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A logic block designed to populate dimension related fields in CubeDimensionRelatedFieldsST based on the
 * cube's continuous processing primary table's (CubeContinuousTable's) definition
 */
public class CubeDimensionRelatedFieldsLoaderLb extends LogicBlockBase {

    /**
     * Joins the base data item name to the related field name; for example, Owner and Email give
     * Owner_Email.
     */
    private static final String NESTED_DATA_ITEM_SEPARATOR = "_";

    /**
     * This logic block populates all dimension related fields associated with the given cube continuous table.
     * Enabled CubeDimensionRelatedFields are created for the lookup fields of each table lookup on the continuous table.
     *
     * @param input The {@link LogicBlockInput} data provided by the upstream record dataset.
     * @return The {@link LogicBlockOutputDefault} data from this Logic Block.
     */
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput input) throws NwException {
        // The input record is modified in place and returned as the output. Any existing
        // CubeDimensionRelatedFieldsST value is overwritten on every run.
        Document inputDoc = input.getInputRecordData();
        String continuousTable = inputDoc.getString("CubeContinuousTable");
        inputDoc.put("CubeDimensionRelatedFieldsST", populateDimensionRelatedFields(getNwContext(), continuousTable));
        return new LogicBlockOutputDefault.Builder().setOutputRecordAltered(true).setOutputRecordData(inputDoc).build();
    }

    /**
     * Returns an immutable empty list for a null or empty table name without creating any
     * BdmProcessor; otherwise returns the generated documents in data-item order.
     */
    static List<Document> populateDimensionRelatedFields(NwContext nwCtx, String continuousTable) {
        if (StringUtils.isEmpty(continuousTable)) {
            return Collections.emptyList();
        }
        return convertToDocumentList(generateDimensionRelatedFieldsList(nwCtx, continuousTable));
    }

    /**
     * Walks the continuous table's data items in getDataList order and skips items with no BDM
     * reference. A separate BdmProcessor is built for each referencing item, even when several
     * items reference the same table.
     */
    private static List<CubeDimensionRelatedField> generateDimensionRelatedFieldsList(NwContext nwCtx, String continuousTable) {
        BdmProcessor bdm = createBdmProcessor(nwCtx, continuousTable);
        List<CubeDimensionRelatedField> dimensionRelatedFields = new ArrayList<>();
        for (DataDictBuilder ddb : bdm.getDataList()) {
            String tableLookupTableName = ddb.getBdmReference();
            if (StringUtils.isNotEmpty(tableLookupTableName)) {
                BdmProcessor tlBdm = createBdmProcessor(nwCtx, tableLookupTableName);
                // Duplicates are checked only within one data item, because addedFields is fresh
                // for each item. The same field under two items yields two entries, while the same
                // field picked for two slots of one item yields one.
                Set<String> addedFields = new HashSet<>();
                // Each of the three slots prefers the item's type-ahead field and falls back to
                // the table's lookup field only when the type-ahead is empty; when both are empty,
                // the slot adds nothing.
                if (StringUtils.isNotEmpty(ddb.getPrimaryTypeAheadField())) {
                    addField(ddb.getName(), tableLookupTableName, ddb.getPrimaryTypeAheadField(), addedFields, dimensionRelatedFields);
                } else if (StringUtils.isNotEmpty(tlBdm.getLookupField())) {
                    addField(ddb.getName(), tableLookupTableName, tlBdm.getLookupField(), addedFields, dimensionRelatedFields);
                }
                if (StringUtils.isNotEmpty(ddb.getSecondaryTypeAheadField())) {
                    addField(ddb.getName(), tableLookupTableName, ddb.getSecondaryTypeAheadField(), addedFields, dimensionRelatedFields);
                } else if (StringUtils.isNotEmpty(tlBdm.getSecondaryLookupField())) {
                    addField(ddb.getName(), tableLookupTableName, tlBdm.getSecondaryLookupField(), addedFields, dimensionRelatedFields);
                }
                if (StringUtils.isNotEmpty(ddb.getTertiaryTypeAheadField())) {
                    addField(ddb.getName(), tableLookupTableName, ddb.getTertiaryTypeAheadField(), addedFields, dimensionRelatedFields);
                } else if (StringUtils.isNotEmpty(tlBdm.getTertiaryLookupField())) {
                    addField(ddb.getName(), tableLookupTableName, tlBdm.getTertiaryLookupField(), addedFields, dimensionRelatedFields);
                }
            }
        }
        return dimensionRelatedFields;
    }

    /**
     * The duplicate check uses the bare related field name, but the entry stores the prefixed
     * name. For example, item Owner with field Email adds Owner_Email, bound to the lookup table
     * and enabled, and records Email so a later slot naming Email is skipped.
     */
    private static void addField(String baseDataItem, String tableLookupTableName, String relatedFieldName, Set<String> addedFields, List<CubeDimensionRelatedField> dimensionRelatedFields) {
        String dimensionRelatedFieldName = baseDataItem + NESTED_DATA_ITEM_SEPARATOR + relatedFieldName;
        if (!addedFields.contains(relatedFieldName)) {
            CubeDimensionRelatedField dimensionRelatedField = new CubeDimensionRelatedField(dimensionRelatedFieldName, tableLookupTableName);
            dimensionRelatedField.setDimensionRelatedFieldEnabled(true);
            dimensionRelatedFields.add(dimensionRelatedField);
            addedFields.add(relatedFieldName);
        }
    }

    /**
     * Converts in order. The first object that fails is logged at info level and aborts the whole
     * list with a CubeRuntimeException naming that field, so no partial list is returned.
     */
    private static List<Document> convertToDocumentList(List<CubeDimensionRelatedField> dimensionRelatedFields) {
        List<Document> dimensionRelatedFieldDocList = new ArrayList<>();
        for (CubeDimensionRelatedField dimensionRelatedField : dimensionRelatedFields) {
            try {
                dimensionRelatedFieldDocList.add(NwDataUtils.objectToDocument(dimensionRelatedField));
            } catch (NwSysDataUtilsException ex) {
                NwServerLogger.info(
                        () -> String.format("Error converting (%s) from a cube dimension related field object to a subtable record", dimensionRelatedField.getDimensionRelatedFieldName()),
                        ex);
                throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.DIMENSION_RELATED_FIELDS_LOADER_OBJECT_TO_DOC_CONVERSION_ERROR, dimensionRelatedField.getDimensionRelatedFieldName());
            }
        }
        return dimensionRelatedFieldDocList;
    }

    /**
     * Turns the checked NwException from loading a table definition into a CubeRuntimeException
     * that carries the table name, after logging the cause at info level.
     */
    private static BdmProcessor createBdmProcessor(NwContext nwCtx, String tableName) {
        try {
            return BdmProcessor.createBdmProcessor(nwCtx, tableName);
        } catch (NwException ex) {
            NwServerLogger.info(
                    () -> String.format("Error creating BdmProcessor during cube dimension related field population for table (%s)", tableName),
                    ex);
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.DIMENSION_RELATED_FIELDS_LOADER_BDM_CREATION_ERROR, tableName);
        }
    }

}
