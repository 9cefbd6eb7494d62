package net.sysaza.nwdb.utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic block that refreshes the automatic index suggestions of a table.
 */
public class TableIndexAutoSuggestionHandler extends LogicBlockBase {

    private static final String FIELDS = "Fields";
    private static final String FIELD = "Field";
    private static final String SETTINGSFIELD = "SettingsFields";
    private static final String TABLETYPE = "TableSchemaType";

    private static final String DATAITEMS = "DataItems";
    private static final String DATAITEM = "DataItem";
    private static final String LIFECYCLE = "Lifecycle";

    private static final String INDEXAUTO = "IndexAuto";
    private static final String INDEXFIELDNAME = "IndexFieldName";
    private static final String INDEXDISABLED = "IndexDisabled";

    private static final String LOOKUPNAME = "LookupName";
    private static final String RELATEDTABLESCHEMA = "RelatedTableSchema";

    /**
     * Refreshes the IndexAuto list of the input table record.
     *
     * @param logicBlockInput {@link LogicBlockInput} input
     * @return {@link LogicBlockOutput} with the updated record as output data
     * @throws NwException throws an exception if an internal error occurs during the execution of the No-Code logic
     */
    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {

        final var driverDoc = logicBlockInput.getInputRecordData();
        // Only the record data is replaced; no other output settings are set.
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(refreshIndexList(getNwContext(), driverDoc)).build();

    }

    /**
     * Update the IndexAuto values based on the current TableSchema.
     * @param nwCtx         The NwContext for querying.
     * @param inputDoc      The input document, which can be a Table or SettingsFields.
     * @return              The updated document with the latest IndexAuto values.
     * @throws NwException  If the table expansion or the data item query fails.
     */
    private static Document refreshIndexList(final @NonNull NwContext nwCtx, final Document inputDoc) throws NwException {
        // The round trip through JSON makes a deep copy, so changes to the output do not affect
        // inputDoc. The expandTable call below works on inputDoc, not on this copy.
        final var outputDoc = Document.parse(inputDoc.toJson());

        final var tableType = NwTableType.getEnum(inputDoc.getString(TABLETYPE));

        //Load the table from the tenant, to pick up current changes
        NwFetch.expandTable(nwCtx, nwCtx.getLifecycle(), inputDoc, true);
        // Settings tables keep their field list under a different key. A table without fields
        // gives no index candidates.
        final var fields = inputDoc.getDocumentList(tableType == NwTableType.Settings ? SETTINGSFIELD : FIELDS);

        //Build a list of fields to be expected for indexing
        final var dataItems = new HashSet<String>();

        if (fields != null) {
            //Fetch the types for each field
            for (final var entry : fields) {
                // Collecting into a set removes duplicate fields, so the $in query asks for each
                // data item only once.
                dataItems.add(entry.getString(FIELD));
            }

            try (var nwquery = new MetadataQuery()) {
                nwquery.loadSingleData(nwCtx,
                        nwCtx.getLifecycle(),
                        DATAITEMS,
                        new Document(DATAITEM, new Document("$in", new ArrayList<>(dataItems))),
                        null,
                        BdmType.TENANTCORE,
                        null,
                        Map.of(DATAITEM, NwDataFieldType.TEXT, LIFECYCLE, NwDataFieldType.TEXT));

                while (nwquery.hasNext()) {
                    final var doc = nwquery.getNextDocument();

                    //A field without a related table or a lookup, and of a non-translatable type, is not indexed.
                    if (StringUtils.isAllEmpty(doc.getString(RELATEDTABLESCHEMA), doc.getString(LOOKUPNAME))
                            //Translatable types always allow for indexing:
                            && !StringUtils.equalsAny(doc.getString("DataItemType"),
                            "TranslatableText",
                            "TranslatableTextArea",
                            "TranslatableTextEditor")) {
                        // Data items with no metadata row stay in the set, so they are still
                        // treated as indexable.
                        dataItems.remove(doc.getString(DATAITEM));
                    }
                }
            }
        }


        //loop through what's in AutoIndices, remove things that aren't still in fields.
        final var autoIndexes = inputDoc.getDocumentList(INDEXAUTO);
        final var newAuto = new ArrayList<Document>();

        if (autoIndexes != null) {
            for (final var entry : autoIndexes) {
                // Existing entries keep their IndexDisabled flag. Removing each match keeps it
                // from being added again below, and a second entry with the same name is dropped.
                if (dataItems.contains(entry.getString(INDEXFIELDNAME))) {
                    newAuto.add(entry);
                    dataItems.remove(entry.getString(INDEXFIELDNAME));
                }
            }
        }

        //Any remaining fields are new and can be added, with indexing enabled.
        for (final var entry : dataItems) {
            // The set is a HashSet, so new entries are appended in no particular order.
            newAuto.add(new Document(INDEXFIELDNAME, entry).append(INDEXDISABLED, false));
        }


        // Replacing the list drops entries for fields that are no longer eligible.
        outputDoc.put(INDEXAUTO, newAuto);
        return outputDoc;

    }

    /**
     * Appends the IndexAuto field name to the given value.
     *
     * @param param Value to extend
     * @return param followed by the IndexAuto field name
     */
    public String verify(final String param) {
        return param + INDEXAUTO;
    }


    /**
     * Get a set of disabled indexes on a table
     * @param autoIndex IndexAuto list to parse.
     * @return Set of disabled indexes.
     */
    public static Set<String> getDisabledIndexes(final List<Document> autoIndex) {
        final var disabled = new HashSet<String>();
        if (autoIndex == null) {
            return disabled;
        }

        for (final var entry : autoIndex) {
            // Entries with no IndexDisabled value are treated as enabled.
            if (entry.getBoolean(INDEXDISABLED, false)) {
                disabled.add(entry.getString(INDEXFIELDNAME));
            }
        }

        return disabled;
    }
}
