/*
 * Loads field format records (mask, placeholder, right alignment, padding) from the tenant core
 * admin database and maps each record onto an instance through the annotated fields.
 * fetchByFormatName builds one $or filter from the requested names and streams the matching
 * documents. Each document is converted with NwDataUtils and the shared FIELD_TYPE_MAP, and only
 * the first record for each name is kept. Empty input returns an empty list. No match, or a
 * checked database error, ends in an unchecked NwMetadataRuntimeException. Instances only expose
 * getters.
 */
package net.sysaza.metadata;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a model class representing Objects from the FieldFormats table.
 * Objects of this class will only be used for read operations from the FieldFormats table.
 */
@NwDataEnabled(table=FieldFormatDefinition.TABLE_NAME, uniqueKey=FieldFormatDefinition.INDEX_FIELD)
public class FieldFormatDefinition
{
    static final String TABLE_NAME = "FieldFormat";
    /**
     * This is the same string as TABLE_NAME. It serves as the unique key, as the filter key of
     * each $or clause, as the key of the name field and as the key of the table entry given to the
     * query builder.
     */
    static final String INDEX_FIELD = "FieldFormat";

    /**
     * A hard-coded constant table entry for the FieldFormat table in the tenant core admin database.
     */
    private static final AbstractMap.SimpleEntry<String, BdmType> FIELD_FORMAT_TABLE_ENTRY_TENANT_CORE_ADMIN =
        new AbstractMap.SimpleEntry<>(FieldFormatDefinition.INDEX_FIELD, BdmType.TENANTCOREADMIN);

    /**
     * Computed once when the class is initialised and handed to the query builder on every fetch.
     */
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils
        .getFieldsTypeMap(FieldFormatDefinition.class);

    /**
     * The format name is also the value used to drop duplicate records in fetchByFormatName.
     */
    @NwDataField(key = INDEX_FIELD, type = NwDataFieldType.TEXT)
    private String name;

    @NwDataField(key = "FieldFormatMask", type = NwDataFieldType.TEXT)
    private String fieldFormatMask;

    @NwDataField(key = "FieldFormatPlaceholder", type = NwDataFieldType.TEXT)
    private String fieldFormatPlaceholder;

    /**
     * This is a boxed Boolean, so the getter returns null whenever the mapping leaves it unset.
     */
    @NwDataField(key = "FieldFormatAlignRight", type = NwDataFieldType.TRUEFALSE)
    private Boolean fieldFormatAlignRight;

    @NwDataField(key = "PadWith", type = NwDataFieldType.TEXT)
    private String padWith;

    /**
     * Fetches multiple FieldFormatDefinitions from the FieldFormats table, filtered on the specified
     * format names.
     * 
     * @param nwCtx
     *        The nwCtx.
     * @param formatNames
     *        The format names.
     * @return A list of the FieldFormatDefinitions.
     */
    public static List<FieldFormatDefinition> fetchByFormatName(@NonNull NwContext nwCtx,
        @NonNull List<String> formatNames)
    {
        // A null list fails here with a NullPointerException. An empty list returns before any
        // connection is opened.
        Objects.requireNonNull(formatNames, "format names list can not be null");
        if(formatNames.isEmpty())
        {
            return Collections.emptyList();
        }
        try(NwDbConnection conn =
            NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN))
        {
            // For names ["A","B"] the filter becomes
            // {"$or":[{"FieldFormat":"A"},{"FieldFormat":"B"}]}. A name repeated in the input only
            // repeats a clause.
            List<Document> filterItems = new ArrayList<>(formatNames.size());
            formatNames
                .forEach(formatName -> filterItems.add(new Document(INDEX_FIELD, formatName)));
            Document queryMap = new Document("$or", filterItems);
            // The result set is an inner resource, so it is closed before the connection that
            // produced it.
            try(
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                    FIELD_FORMAT_TABLE_ENTRY_TENANT_CORE_ADMIN)
                        .setFieldTypeMap(FIELD_TYPE_MAP).setFilterCriteria(queryMap)
                        .setStreamMode(true).build().execute(conn))
            {
                List<FieldFormatDefinition> resultFieldFormats =
                    new ArrayList<>(formatNames.size());
                Set<String> alreadySeen = new HashSet<>();
                while(resultSet.hasNext())
                {
                    // If the table holds two rows named "A", only the first one streamed is kept.
                    // The result follows stream order, not the order of formatNames.
                    final FieldFormatDefinition currentRecord =
                        NwDataUtils.documentToObject(FieldFormatDefinition.class, resultSet.next());
                    // Only the first record of each format name is added to the list.
                    if(!alreadySeen.contains(currentRecord.getName()))
                    {
                        resultFieldFormats.add(currentRecord);
                        alreadySeen.add(currentRecord.getName());
                    }
                }
                if(resultFieldFormats.isEmpty())
                {
                    // The exception is built before logging so that the same instance is attached
                    // to the log entry and then thrown.
                    final NwMetadataRuntimeException metadataEx = new NwMetadataRuntimeException(
                        NwMetadataRuntimeException.ErrorCode.DESCRIBE_NO_FIELD_FORMAT_RECORDS);
                    NwServerLogger
                        .info(() -> String.format("Found 0 records while fetching from %1$s table. "
                            + "About to throw %2$s. Query filter: %3$s", TABLE_NAME,
                            NwMetadataRuntimeException.ErrorCode.DESCRIBE_NO_FIELD_FORMAT_RECORDS
                                .name(),
                            queryMap), metadataEx);
                    throw metadataEx;
                }
                return resultFieldFormats;
            }
        }
        catch(NwException ex)
        {
            // A checked NwException from the connection, the query or the document mapping is
            // logged and rethrown as an unchecked exception with the original as cause.
            NwServerLogger
                .info(
                    () -> String.format(
                        "Database connection error while trying to fetch FieldFormats table. "
                            + "About to throw %s",
                        NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_FIELD_FORMAT
                            .name()),
                    ex);
            throw new NwMetadataRuntimeException(ex,
                NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_FIELD_FORMAT);
        }
    }

    public String getName()
    {
        return name;
    }

    public String getFieldFormatMask()
    {
        return fieldFormatMask;
    }

    public String getFieldFormatPlaceholder()
    {
        return fieldFormatPlaceholder;
    }

    public Boolean getFieldFormatAlignRight()
    {
        return fieldFormatAlignRight;
    }

    public String getPadWith()
    {
        return padWith;
    }

}
