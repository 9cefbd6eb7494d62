package net.sysaza.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a model class representing Objects from the TableSchemas table.
 * Objects of this class will only be used for read operations from the TableSchemas table.
 */
@NwDataEnabled(table = "TableSchemas", uniqueKey = "TableSchema")
public class TableDefinition extends NwGenericObject
{
    /**
     * It is kept for the annotation mapping and is not read directly in this class.
     */
    @SuppressWarnings("PMD.UnusedPrivateField")
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
        NwDataUtils.getFieldsTypeMap(TableDefinition.class);

    @NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
    private String name;

    /**
     * Fields from expanded data item groups are appended to this list after loading.
     */
    @NwDataField(key = "Fields", type = NwDataFieldType.SUBTABLE)
    private final List<TableFieldDefinition> tableFields = new ArrayList<>();

    @NwDataField(key = "SettingsFields", type = NwDataFieldType.SUBTABLE)
    private final List<TableFieldDefinition> settingFields = new ArrayList<>();

    @NwDataField(key = "TableSecurityGroup", type = NwDataFieldType.TEXT)
    private String securityGroup;

    @NwDataField(key = "TableSchemaType", type = NwDataFieldType.TEXT)
    private String type;

    @NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT)
    private String lifecycle;

    @NwDataField(key = "IsExtensionV3", type = NwDataFieldType.TRUEFALSE)
    private boolean isExtensionV3;

    @NwDataField(key = "ExtensionBaseTable", type = NwDataFieldType.TEXT)
    private String extensionTable;

    /**
     * This field has no annotation and is filled only by loadViaName from the Indexes and
     * IndexFields subtables.
     */
    private List<TableIndex> indexes;


    /**
     * Getter
     * @return table name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Getter
     * @return a table fields list or a settings fields list according to table type.
     */
    public List<TableFieldDefinition> getTableFields()
    {
        // A Settings table reports its SettingsFields, so the expanded group fields added to
        // tableFields are not returned for it.
        if(StringUtils.equals(type, NwTableType.Settings.toString()))
        {
            return settingFields;
        }
        return tableFields;
    }

    /**
     * Getter
     * @return table security group
     */
    public String getSecurityGroup()
    {
        return securityGroup;
    }

    /**
     * Getter
     * @return table lifecycle
     */
    public String getLifecycle()
    {
        return lifecycle;
    }

    /**
     * Getter
     * @return table indexes
     */
    public List<TableIndex> getIndexes()
    {
        return indexes;
    }

    /**
     * Load a TableDefinition from the database
     * 
     * @param nwCtx
     *        The nwCtx.
     * @param tableName
     *        The table name.
     * @return a TableDefinition
     * @throws NwSysDataAccessException
     *         In the event of unexpected data state
     */
    public static @NonNull TableDefinition loadViaName(@NonNull final NwContext nwCtx,
        @NonNull final String tableName) throws NwSysDataAccessException
    {
        Objects.requireNonNull(nwCtx, "NwContext was passed to loadFromDatabase null.");
        // An empty name is rejected before any read, with a data access error instead of a null
        // pointer failure.
        if(StringUtils.isEmpty(tableName))
        {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.EMPTY_TABLE_NAME);
        }
        try
        {
            final Document tableDoc = TableSchemaUtils.readTable(nwCtx, tableName);
            final TableDefinition table =
                NwDataUtils.documentToObject(TableDefinition.class, tableDoc);
            // Groups are expanded before the types are resolved, so the appended fields also get
            // their types in the loop below.
            table.tableFields.addAll(table.expandDataItemGroups(nwCtx));
            table.indexes = TableIndex.createTableIndexesFromIndexSubtables(
                    tableDoc.getDocumentList("Indexes"),
                    tableDoc.getDocumentList("IndexFields"));
            // Every returned field gets its type resolved now, which can mean one data item read
            // per field.
            for(final TableFieldDefinition field : table.getTableFields())
            {
                field.getAndSetType(nwCtx);
            }
            return table;
        }
        catch(final NwException ex)
        {
            // The failure is rethrown with the table name and lifecycle, so the message shows
            // which read failed.
            throw new NwSysDataAccessException(ex, true,
                NwSysDataAccessException.ErrorCode.UNABLE_TO_READ_TABLE_WITH_CAUSE,
                tableName, nwCtx.getLifecycle());
        }
    }


    /**
     * Convert a TableDefinition to a Document
     *
     * @return the document for this object
     * @throws NwException
     *         In the event of unexpected data state
     */
    public Document toDocument() throws NwException
    {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * This method will expand a DataItemGroup table column into all of the table
     * fields that make up the data item group itself.
     * 
     * @param nwCtx
     *        The nwCtx.
     * @return the table fields of the expanded data item groups
     * @throws NwException
     *         In the event of unexpected data state
     */
    private List<TableFieldDefinition> expandDataItemGroups(final NwContext nwCtx)
        throws NwException
    {
        final List<TableFieldDefinition> dataItemGroupFields = new ArrayList<>();
        // Only directly declared fields are checked; nested groups are expanded through the
        // recursive loadViaName, and a group that refers back to itself would recurse without end.
        for(final TableFieldDefinition field : tableFields)
        {
            // This call also caches the type on each field, so later lookups avoid a second read.
            if(StringUtils.equals(field.getAndSetType(nwCtx).getValue(),
                DataItemType.DataItemGroup.getValue()))
            {
                final TableDefinition dataItemGroupTable = loadViaName(nwCtx, field.getName());
                dataItemGroupFields.addAll(dataItemGroupTable.getTableFields());
            }
        }
        return dataItemGroupFields;
    }

    /**
     * Getter for isExtensionV3
     * @return isExtensionV3
     */
    public boolean isExtensionV3()
    {
        return isExtensionV3;
    }
}
