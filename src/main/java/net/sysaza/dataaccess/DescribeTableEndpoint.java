package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwSysDescribeTableEndPointException;
import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The main class which handles the Get Table Info (Describe Table)
 * functionality.
 */
public class DescribeTableEndpoint {

    private DescribeTableEndpoint() {
    }

    /**
     * This method hold all the information related to describe table.
     *
     * @param nwCtx The NwContext object which is used to get information about
     * the context.
     * @param tableName Name of the table to be described.
     * @return The TableSchema record with its Fields list replaced by the
     * described table columns.
     * @throws NwException
     */
    public static NateRecord getTableInfo(@NonNull NwContext nwCtx, @NonNull String tableName) throws NwException {

        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in getTableInfo");
        if (StringUtils.isEmpty(tableName)) {
            throw new NwSysDescribeTableEndPointException(NwSysDescribeTableEndPointException.ErrorCode.MISSING_TABLE);
        }
        // we need to get the data document
        // Fetch the TableSchema document
        NateRecord nateRecord = fetchTableInformation(nwCtx, tableName);
        // fetchTableInformation throws when no record is found, so this null return occurs only if
        // the fetch yields a null record.
        if (nateRecord == null) {
            return null;
        }
        final Document tableData = nateRecord.getDataDocument();

        // pass down the nwdata source
        final List<Document> resultFields = getTableInfoHelper(nwCtx, tableName, tableData);
        // put the fields back into the data
        tableData.put("Fields", resultFields);
        // put the data back into the nwdata object
        nateRecord.setDataDocument(tableData);
        return nateRecord;
    }

    // key and value identifying the workflow field, which is removed from the list if this table is not a workflow table
    public static final String FIELD_KEY = "Field";

    public static final String WORKFLOW_KEY = "znwWorkflowInstance";

    /**
     * Builds the combined field list for the described table, resolving extension tables against
     * their base and sibling extensions.
     */
    private static List<Document> getTableInfoHelper(NwContext nwCtx, String tableName, Document tableDoc) throws NwException {
        if (StringUtils.isEmpty(tableName)) {
            throw new NwSysDescribeTableEndPointException(NwSysDescribeTableEndPointException.ErrorCode.MISSING_TABLE_HELPER);
        }
        Objects.requireNonNull(tableDoc, "Error : tableDoc is null in getTableInfoHelper!");
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
        List<Document> tableFields = tableDoc.getDocumentList("Fields");
        List<Document> fields = new ArrayList<>();
        // Extension V3 tables are described as the union of their own fields, the base table
        // fields and the sibling extension fields; plain tables return only their own fields.
        if (bdm.isExtensionV3()) {
            String baseTable = bdm.getExtensionBaseTable();
            List<String> extTables = bdm.getExtensionTables();
            if (StringUtils.equalsIgnoreCase(tableName, baseTable)) {
                // We have a base table. So we just add all of the fields
                fields.addAll(buildRegularTableFields(nwCtx, tableFields, tableName));
            } else {
                // The current table is dropped from the extension list so the loop below does not
                // add its fields a second time; this mutates the list returned by the
                // BdmProcessor.
                extTables.remove(tableName);
                // We are an ext table. So build up all of the other fields up
                // to the base table(including base)
                fields.addAll(buildExtensionFieldsExcludingSystemFields(tableFields, SpecializationTableUtils.getSystemFieldNames(nwCtx)));
                // Unlike the top-level fetch, a missing base table record throws from
                // fetchTableInformation rather than returning null.
                NateRecord baseRec = fetchTableInformation(nwCtx, baseTable);
                // The described table's name, not the base table's, is passed so that the workflow
                // check is made against the table being described unless a field names its own
                // TableSchema.
                fields.addAll(buildRegularTableFields(nwCtx, baseRec.getDataDocument().getDocumentList("Fields"), tableName));
            }
            // Cycle through the rest of the ext tables and add on the fields.
            for (String ext : extTables) {
                NateRecord extRec = fetchTableInformation(nwCtx, ext);
                fields.addAll(buildExtensionFieldsExcludingSystemFields(extRec.getDataDocument().getDocumentList("Fields"), SpecializationTableUtils.getSystemFieldNames(nwCtx)));
            }
            return fields;
        } // we are just a plain regular table
        else {
            fields.addAll(buildRegularTableFields(nwCtx, tableFields, tableName));
            return fields;
        }
    }

    /**
     * Fetch the first TableSchema document matching the given name.
     * 
     * @param nwCtx the <code>NwContext</code> instance.
     * @param tableName name of the TableSchema.
     * @return the TableSchema document.
     * @throws NwException - in case of any internal error or if no record is found.
     */
    private static NateRecord fetchTableInformation(NwContext nwCtx, String tableName) throws NwException {
        // fetch the TableSchema document
        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setTable("TableSchemas")
                .setFilterCriteria(new Document("TableSchema", tableName))
                .setPaging(new Document("limit", 1).append("offset", 0))
                .setSparseKey("Lifecycle")
                .setExpand(true)
                .setApplicationName("TableSchemasLogicBuilderLoader")
                .build();
        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
        // The result set is closed by try-with-resources even when the missing-record exception is
        // thrown.
        try (ResultSet resultSet = fetchOp.execute()) {
            if (resultSet.hasNext()) {
                return resultSet.next();
            } else {
                // No matching schema is an error here, so callers of this method never receive
                // null.
                throw new NwSysDescribeTableEndPointException(NwSysDescribeTableEndPointException.ErrorCode.MISSING_RECORD,tableName);
            }
        }
    }

    /**
     * Returns the table fields minus any znwWorkflowInstance field whose table is not
     * workflow-enabled; an empty or null list gives an immutable empty list.
     */
    private static List<Document> buildRegularTableFields(NwContext nwCtx, List<Document> tableFields, String tableName) throws NwException {
        if (tableFields == null || tableFields.isEmpty()) {
            return Collections.emptyList();
        } else {
            // we need to remove the znwWorkflowInstance field if it is not a workflow table
            List<Document> fieldsToStrip = new ArrayList<>();
            for (Document field : tableFields) {
                if (StringUtils.equals(field.getString(FIELD_KEY), WORKFLOW_KEY)) {
                    // could be a join table so we need to get this object then look into it for the table schema name
                    if (!BdmProcessor.createBdmProcessor(nwCtx, field.getString("TableSchema", tableName)).isWorkflowEnabled(nwCtx)) {
                        fieldsToStrip.add(field);
                    }
                }
            }
            // This removes the matching documents from the caller's list in place and returns that
            // same list, so the fetched TableSchema document is altered too.
            tableFields.removeAll(fieldsToStrip);
            return tableFields;
        }

    }

    /**
     * Returns <code>tableFields</code> without System fields.
     *
     * @param tableFields the <code>TableFields</code> of table
     * @param sysFields the list of system fields for this table.
     * @return A new List of Document objects where the System fields have been
     * removed from the <code>tableFields</code> or an empty List if
     * <code>tableFields</code> is null or empty.
     */
    public static List<Document> buildExtensionFieldsExcludingSystemFields(List<Document> tableFields, Collection<String> sysFields) {
        if (tableFields == null || tableFields.isEmpty()) {
            return Collections.emptyList();
        }
        List<Document> newTableFields = new ArrayList<>();
        for (Document fieldDoc : tableFields) {
            // Field documents without a Field key give null, which is kept unless sysFields
            // contains null.
            if (!sysFields.contains(fieldDoc.getString("Field"))) {
                newTableFields.add(fieldDoc);
            }
        }
        return newTableFields;
    }

}
