package net.sysaza.cubes.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.CubeRuntimeException.ErrorCode;
import net.sysaza.cubes.model.Cube;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Generates the Continuous Table for a Cube. A Continuous Table contains all the decisional data plus any custom fields added to it.
 * Any non-decisional fields in the table are referred to as reference fields. The decisional and reference fields together constitute
 * all fields used during Cube activation.
 *
 * This utility/static class focuses on altering the TableSchema for a Cube to make it a Continuous Table.
 */
public class CubeContinuousTableGenerator {

    private CubeContinuousTableGenerator() {
    }

    /**
     * Modifies the Cube's continuous table according to which fields it uses
     * 
     * @param nwCtx
     *            context used for ops
     * @param cube
     *            the Cube to reference
     * 
     */
    public static void modifyCubeContinuousTable(NwContext nwCtx, Cube cube) {

        // Throws CubeRuntimeException when no TableSchema matches the continuous table name in the
        // current lifecycle, so nothing below runs against a missing schema.
        NateRecord tableSchemaRecord = getTableSchema(nwCtx, cube.getContinuousTableName());

        // get fields for the Continuous Table
        Document tableSchema = tableSchemaRecord.getDataDocument();
        // The list is modified in place; new entries added to it by the helpers appear in the
        // schema record without being put back.
        List<Document> fields = tableSchema.getDocumentList("Fields");

        // Seeded before any Cube fields are added so that addFieldToTable updates existing entries
        // instead of appending duplicates.
        Set<String> existingFieldNames = new HashSet<>();

        // Every existing field is first reset to not required and not a work field; only fields
        // the Cube still uses get these flags set again below.
        fields.forEach(f -> {
            // A field with no "Field" value is recorded as the empty string.
            existingFieldNames.add(f.getString("Field", StringUtils.EMPTY));

            if (f.getBoolean("Required", Boolean.FALSE)) {
                f.put("Required", Boolean.FALSE);
            }

            if (f.getBoolean("WorkField", Boolean.FALSE)) {
                f.put("WorkField", Boolean.FALSE);
            }
        });

        // Must run after the reset above, otherwise the reset would clear the flags just set for
        // the Cube's dimensions.
        addCubeFieldsToTable(cube, fields, existingFieldNames);

        // add index
        String indexId = "Cube_" + cube.getName();
        // The index is unique over the dimensions, so at most one row may exist for each
        // combination of dimension values.
        Document index = new Document()
                .append("IndexId", indexId)
                .append("PrimaryIndex", true)
                .append("Unique", true);

        // Replaces any indexes already on the schema; the Cube index becomes the only one.
        tableSchemaRecord.dataDocumentPut("Indexes", List.of(index));

        // Index fields follow the same sorted dimension order used when the dimensions were added
        // as required fields.
        List<Document> indexFields = new ArrayList<>();
        for (String dimensionAlias : cube.getSortedDimensionAliasFields()) {
            Document indexField = new Document()
                    .append("IndexId", indexId)
                    .append("IndexFieldName", dimensionAlias);

            indexFields.add(indexField);
        }
        tableSchemaRecord.dataDocumentPut("IndexFields", indexFields);

        // add cube label
        List<String> tableLabels = tableSchema.getList("TableLabels", String.class, new ArrayList<>());
        // Checked first so that repeated runs do not add the label twice.
        if (!tableLabels.contains("HOLDS_CUBE_DECISIONAL_DATA")) {
            tableLabels.add("HOLDS_CUBE_DECISIONAL_DATA");
        }
        tableSchemaRecord.dataDocumentPut("TableLabels", tableLabels);

        // Nothing is written until this point; a failure earlier leaves the stored schema
        // unchanged.
        updateTableSchema(nwCtx, tableSchemaRecord);
    }

    /**
     * Helper method for adding a new field to the Continuous Table fields. This method will modify if the field is already present.
     * 
     * @param fieldName
     *            the name of the table field
     * @param isRequired
     *            whether or not the field required
     * @param isWorkField
     *            whether or not the field is a work-field
     * @param tableFieldList
     *            the list of fields for the table
     * @param preExistingFieldNames
     *            the list of field names preexisiting in the table
     */
    private static void addFieldToTable(String fieldName, boolean isRequired, boolean isWorkField, List<Document> tableFieldList,
            Set<String> preExistingFieldNames) {

        // Only the first entry with a matching name is updated; later duplicates keep their flags.
        if (preExistingFieldNames.contains(fieldName)) {
            tableFieldList.stream()
                    .filter(f -> StringUtils.equals(fieldName, f.getString("Field")))
                    .findFirst()
                    .ifPresent(f -> {
                        f.put("Required", isRequired);
                        f.put("WorkField", isWorkField);
                    });
        } else {
            Document fieldRecord = new Document()
                    .append("Field", fieldName)
                    .append("Required", isRequired)
                    .append("WorkField", isWorkField);

            tableFieldList.add(fieldRecord);
            // Recorded so that a name appearing in more than one Cube list is added only once; the
            // later call overwrites its flags.
            preExistingFieldNames.add(fieldName);
        }
    }

    /**
     * Helper method that actually adds the Cube's dimension, metric, calculation, and display fields to the continuous table
     * 
     * @param cube
     *            the Cube being referenced
     * @param fields
     *            the list of fields in the table
     * @param existingFields
     *            the list of fields already in the table before adding to it
     */
    private static void addCubeFieldsToTable(Cube cube, List<Document> fields, Set<String> existingFields) {

        // only dimensions need to be required. All other fields are included in the TableSchema simply to mark them as used by
        // the Cube
        for (String dimensionAlias : cube.getSortedDimensionAliasFields()) {
            // Dimensions are processed first, so an alias that is also a metric, calculation or
            // display field ends up with the flags from the later loop.
            addFieldToTable(dimensionAlias, true, false, fields, existingFields);
        }

        for (String metricAlias : cube.getSortedMetricAliasFields()) {
            addFieldToTable(metricAlias, false, false, fields, existingFields);
        }

        for (String calculationFieldAlias : cube.getCalculationFieldAliasFields()) {
            // Calculation fields are the only ones marked as work fields.
            addFieldToTable(calculationFieldAlias, false, true, fields, existingFields);
        }

        for (String displayField : cube.getDisplayFieldAliasFields()) {
            addFieldToTable(displayField, false, false, fields, existingFields);
        }

    }

    /*------------------------------------------------------------------------------------------------------
     * Utility code below
     *----------------------------------------------------------------------------------------------------*/

    /**
     * Utility method for querying for a TableSchema
     * 
     * @param nwCtx
     *            the context used for querying
     * @param tableName
     *            the name of the queried record
     * @return a document representing the queried TableSchema
     */
    private static NateRecord getTableSchema(NwContext nwCtx, String tableName) {

        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setApplicationName("TableSchemas")
                .setTable("TableSchemas")
                .setFilterCriteria(new Document("TableSchema", tableName)
                        .append("Lifecycle", nwCtx.getLifecycle()))
                .build();

        // The ResultSet is closed by try-with-resources on both the return and the throw paths.
        try (ResultSet resultSet = NateService.getService().createFetchOperation(nwCtx, fetchSpec).execute()) {
            if (!resultSet.hasNext()) {
                throw new CubeRuntimeException(ErrorCode.NO_CONTINUOUS_TABLE_RECORD_FOUND_TO_MODIFY, tableName);
            } else {
                // Only the first match is used; any further schema records with the same name and
                // lifecycle are ignored.
                return resultSet.next();
            }
        } catch (NwException ex) {
            // CubeRuntimeException thrown inside the try is not a NwException, so the not-found
            // error passes through unwrapped.
            throw new CubeRuntimeException(ErrorCode.ERROR_QUERYING_TO_MODIFY_CONTINUOUS_TABLE, ex.getLocalizedMessage());
        }
    }

    /**
     * Utility method for updating a TableSchema
     * 
     * @param nwCtx
     *            the context used for updating
     * @param updatedTableRecord
     *            the updated record to be written to the database
     */
    private static void updateTableSchema(NwContext nwCtx, NateRecord updatedTableRecord) {
        try {
            // The update runs in the caller's context; committing is up to the caller.
            NateService.getService().createUpdateOperation(nwCtx, updatedTableRecord).execute();
        } catch (NwException ex) {
            // convert from NW Exception to CubeRuntimeException to exclude need throw exception
            throw new CubeRuntimeException(ErrorCode.ERROR_UPDATING_CONTINUOUS_TABLE, ex.getLocalizedMessage());
        }
    }
}
