/*
 * Validates the field-specific synonyms of a data item record and returns the record as it came
 * in, or throws a validation exception at the first failure. A synonym is field-specific when it
 * names a join table, a subtable or a table-lookup data item. Such a synonym is checked only when
 * no synonym on the live data item matches it, and all reads happen while the context is switched
 * to the live nate ID. Each checked synonym must name an existing application, and any join table
 * must be a non-primary join of that application's table. The data item's field name must also
 * appear among the application's subtable fields or list view fields.
 */
package net.sysaza.systemactionvalidation;

import java.util.List;

import net.sysaza.applications.api.appservice.ApplicationService;
import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.ListViewField;
import net.sysaza.applications.api.metadata.applications.SubtableField;
import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableDataItem;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.exceptions.NwSysDataItemsValidationException;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class UniqueFieldSynonymValidation extends LogicBlockBase {

    /**
     * Compares synonym documents. setHandler sets it once from CustomizableDataItem, and every
     * later synonym reuses it.
     */
    private ObjectDefinition handler;

    /**
     * Live copy of the data item, loaded once by setLiveRecord. Later synonyms, and later calls on
     * the same instance, are compared against this same document.
     */
    private Document liveRecord;

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

        // validateFieldSpecificSynonyms returns this same document, so the output record is the
        // input record itself, flagged as altered.
        Document driverDoc = logicBlockInput.getInputRecordData();

        return new LogicBlockOutputDefault.Builder()
            .setOutputRecordData(validateFieldSpecificSynonyms(getNwContext(), driverDoc))
            .setOutputRecordAltered(true)
            .build();
    }

    /**
     * A failing synonym throws and ends the loop, so the synonyms after it are not checked. On
     * success the same document is returned.
     */
    public Document validateFieldSpecificSynonyms(@NonNull NwContext nwCtx, @NonNull Document dataItemDoc) throws NwException {
        String dataItemName = dataItemDoc.getString("DataItem");

        // At data item create we must check against the live nates
        String originalNateId = nwCtx.getNateId();

        try {
            // The live-record read in shouldValidateSynonym and the application and table lookups
            // in validateFieldSpecificSynonym all run under the live nate ID. The finally block
            // restores the caller's ID even when a check throws.
            nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);
            NwStream.of(dataItemDoc.getDocumentList("Synonyms"))
                .filter(synonym -> shouldValidateSynonym(nwCtx, synonym, dataItemName))
                .forEach(synonym -> validateFieldSpecificSynonym(nwCtx, synonym, dataItemDoc));
        } finally {
            nwCtx.setNateId(originalNateId);
        }

        return dataItemDoc;
    }

    /**
     * Returns false before loading anything when a synonym has none of the three field-specific
     * keys. Otherwise it loads the live record and returns true only when no live synonym matches
     * this one, so matching synonyms are not checked again.
     */
    boolean shouldValidateSynonym(@NonNull NwContext nwCtx, @NonNull Document synonym, @Nullable String dataItem)
            throws NwSysDataAccessException, NwSysDataItemsValidationException {

        String secondaryJoinTable = synonym.getString("JoinTable");
        String subtable = synonym.getString("SubtableField");
        String tableLookupField = synonym.getString("TableLookupDataItem");

        if (!isFieldSpecificSynonym(secondaryJoinTable, subtable, tableLookupField)) {
            // Regular synonyms are not field specific and are not validated here
            return false;
        }

        // Only synonyms not already on the live record need validation
        setHandler();
        // dataItem comes from the incoming record's DataItem key. An empty name, or no live record
        // for it, throws MISSING_DATA_ITEM here.
        setLiveRecord(nwCtx, dataItem);
        List<Document> existingSynonyms = liveRecord.getDocumentList("Synonyms");

        // handler decides what counts as a matching synonym. A count of zero means no existing
        // live synonym matches it.
        return handler.numberOfMatchingRecords("Synonyms", synonym, existingSynonyms) == 0;
    }

    /**
     * Runs only for synonyms that passed shouldValidateSynonym, so at least one of the three keys
     * is non-empty. Join table checks run before the field lookup, and the first failure throws.
     */
    void validateFieldSpecificSynonym(@NonNull NwContext nwCtx, @NonNull Document synonym, @NonNull Document dataItem)
            throws NwException {

        String appName = synonym.getString("ApplicationName");
        String secondaryJoinTable = synonym.getString("JoinTable");
        String subtable = synonym.getString("SubtableField");
        String tableLookupField = synonym.getString("TableLookupDataItem");

        ApplicationDefinition app = getAppRecord(nwCtx, appName);

        if (StringUtils.isNotEmpty(secondaryJoinTable)) {
            // Verify table is part of the applications joins
            validateTableInJoin(nwCtx, secondaryJoinTable, app.getTable(), appName, subtable);
        }

        // Verify field exist on application. Already verified that there is at least one of the three
        // fields available
        validateIsFieldOnApp(nwCtx, app, secondaryJoinTable, subtable, tableLookupField, dataItem);
    }

    /**
     * True when at least one value is non-null and non-empty. For example, (null, "", "Billing")
     * gives true and (null, "", "") gives false.
     */
    static boolean isFieldSpecificSynonym(String secondaryJoinTable, String subtable, String tableLookupField) {
        return !StringUtils.isAllEmpty(secondaryJoinTable, subtable, tableLookupField);
    }

    /**
     * Loads the application by name with a null third argument and the context's lifecycle. A null
     * result becomes APP_DOES_NOT_EXIST, carrying the name.
     */
    @NonNull
    ApplicationDefinition getAppRecord(@NonNull NwContext nwCtx, String appName) throws NwException {
        ApplicationDefinition app = ApplicationService.getInstance()
            .loadApplication(nwCtx, appName, null, nwCtx.getLifecycle());

        if (app == null) {
            throw new NwSysDataItemsValidationException(
                NwSysDataItemsValidationException.ErrorCode.APP_DOES_NOT_EXIST,
                appName);
        }

        return app;
    }

    /**
     * Checks run in a fixed order, and the first failing one throws. They reject, in turn: a
     * subtable alongside a join table, an application table whose BDM is not of type Join, a join
     * table missing from that BDM's join tables, and a join table equal to the primary join table.
     */
    void validateTableInJoin(@NonNull NwContext nwCtx, @NonNull String tableInJoin, @NonNull String appTable, @NonNull String appName,
            @Nullable String subtable) throws NwException {
        // A synonym on a join table can't also specify a subtable
        if (StringUtils.isNotEmpty(subtable)) {
            throw new NwSysDataItemsValidationException(
                NwSysDataItemsValidationException.ErrorCode.INVALID_SUBTABLE_ON_JOIN);
        }

        // Application table must be join
        BdmProcessor appTableBdm = getBdm(nwCtx, appTable, true);

        if (appTableBdm.getTableType() != NwTableType.Join) {
            throw new NwSysDataItemsValidationException(
                NwSysDataItemsValidationException.ErrorCode.INVALID_JOIN_TABLE_FOR_APP,
                appName);
        }

        // Verify table is part of app definition joins
        if (!CollectionUtils.containsAny(appTableBdm.getJoinTables(), tableInJoin)) {
            throw new NwSysDataItemsValidationException(
                NwSysDataItemsValidationException.ErrorCode.INVALID_JOIN_TABLE,
                tableInJoin,
                appTable,
                appName);
        }

        // Primary Join can't be used
        if (StringUtils.equals(appTableBdm.getPrimaryJoinTable(), tableInJoin)) {
            throw new NwSysDataItemsValidationException(
                NwSysDataItemsValidationException.ErrorCode.INVALID_PRIMARY_JOIN_TABLE,
                tableInJoin);
        }
    }

    /**
     * A non-empty subtable sends the search to the subtable fields and ignores secondaryJoinTable.
     * validateTableInJoin has already rejected a synonym that has both.
     */
    void validateIsFieldOnApp(@NonNull NwContext nwCtx, @NonNull ApplicationDefinition app,
            @Nullable String secondaryJoinTable, @Nullable String subtable,
            @Nullable String tableLookupField, @NonNull Document dataItem) throws NwException {
        // Subtable fields search, else basic search
        // At least one subfield available already validated
        if (StringUtils.isNotEmpty(subtable)) {
            validateSubtableField(nwCtx, app, subtable, tableLookupField, dataItem);
        } else {
            validateStandardField(nwCtx, app, secondaryJoinTable, tableLookupField, dataItem);
        }
    }

    void validateSubtableField(@NonNull NwContext nwCtx, @NonNull ApplicationDefinition app,
            @NonNull String subtable, @Nullable String tableLookupField, @NonNull Document dataItem)
            throws NwException {

        // Verify subtable field one by one, if one is found then field is good
        boolean fieldFound = isFieldFoundInSubtable(nwCtx, app, subtable, tableLookupField, dataItem);

        if (!fieldFound) {
            // The error names the field in the same form as the first match attempt:
            // tableLookupField_DataItem, or DataItem alone.
            String fieldName = buildFieldName(dataItem.getString("DataItem"), tableLookupField);

            throw new NwSysDataItemsValidationException(
                NwSysDataItemsValidationException.ErrorCode.INVALID_FIELD_SUBTABLE,
                fieldName,
                subtable,
                app.getName());
        }
    }

    /**
     * Only subtable fields whose subtable equals the synonym's exactly are tried. A null or empty
     * subtable field list gives false at once, so validateSubtableField throws.
     */
    boolean isFieldFoundInSubtable(@NonNull NwContext nwCtx, @NonNull ApplicationDefinition app,
            String subtable, @Nullable String tableLookupField, @NonNull Document dataItem)
            throws NwException {
        // No subtable list means field could not have been found on subtable
        if (CollectionUtils.isEmpty(app.getSubtableFields())) {
            return false;
        }

        // Filter the application fields for only its subtable fields. Then we check if one of these
        // fields is the field that the synonym references
        return NwStream.of(app.getSubtableFields())
            .filter(subField -> isCorrectSubtable(subField, subtable))
            .anyMatch(subField -> isSubtableFieldMatch(nwCtx, subField, dataItem, tableLookupField));
    }

    /**
     * With a join table, only list view fields from that table are compared; without one, every
     * list view field is compared. A null or empty list means not found. The error code then
     * depends on whether a join table was given.
     */
    void validateStandardField(@NonNull NwContext nwCtx, @NonNull ApplicationDefinition app,
            @Nullable String secondaryJoinTable, @Nullable String tableLookupField,
            @NonNull Document dataItem) throws NwException {

        // Verify basic fields one by one, if one is found then field is good
        // No list view fields means field could not have been found
        boolean fieldFound = CollectionUtils.isNotEmpty(app.getListViewFields()) && NwStream.of(app.getListViewFields())
            .filter(field -> shouldSkipField(field, secondaryJoinTable))
            .anyMatch(field -> isFieldMatch(nwCtx, field, dataItem, tableLookupField));

        if (!fieldFound) {
            String fieldName = buildFieldName(dataItem.getString("DataItem"), tableLookupField);

            if (StringUtils.isNotEmpty(secondaryJoinTable)) {
                throw new NwSysDataItemsValidationException(
                    NwSysDataItemsValidationException.ErrorCode.INVALID_FIELD_JOIN,
                    fieldName,
                    secondaryJoinTable,
                    app.getName());
            } else {
                throw new NwSysDataItemsValidationException(
                    NwSysDataItemsValidationException.ErrorCode.INVALID_FIELD_TABLE_LOOKUP,
                    fieldName,
                    app.getName());
            }
        }
    }

    private static boolean isCorrectSubtable(@NonNull SubtableField subtableField, @NonNull String subtable) {
        return StringUtils.equals(subtableField.getSubtable(), subtable);
    }

    /**
     * Tries two names against the subtable field. The first is tableLookupField_DataItem, or
     * DataItem when no lookup field is set. The second is tried only for data items with a
     * RelatedTableSchema: DataItem_X, where X is RelatedSchemaField or, if that is empty, the
     * related table's lookup field. For example, DataItem "City", lookup "Ship" and
     * RelatedSchemaField "Addr" give "Ship_City" and then "City_Addr".
     */
    private boolean isSubtableFieldMatch(@NonNull NwContext nwCtx,
            @NonNull SubtableField subtableField, @NonNull Document dataItem,
            @Nullable String tableLookupField) throws NwException {
        String fieldName = buildFieldName(dataItem.getString("DataItem"), tableLookupField);
        boolean isMatch = StringUtils.equals(subtableField.getField(), fieldName);

        if (!isMatch && StringUtils.isNotEmpty(dataItem.getString("RelatedTableSchema"))) {
            // Data Item is a related schema field. Check if field is on listing
            String primaryTypeahead = StringUtils.isNotEmpty(dataItem.getString("RelatedSchemaField"))
                    ? dataItem.getString("RelatedSchemaField")
                    : getBdm(nwCtx, dataItem.getString("RelatedTableSchema"), true).getLookupField();
            // The arguments are swapped compared with the first attempt, so the data item name
            // comes first and tableLookupField is not used.
            fieldName = buildFieldName(primaryTypeahead, dataItem.getString("DataItem"));
            isMatch = StringUtils.equals(subtableField.getField(), fieldName);
        }

        return isMatch;
    }

    /**
     * A true result keeps the field in the stream in validateStandardField.
     */
    private static boolean shouldSkipField(@NonNull ListViewField listViewField, @Nullable String joinTable) {
        // Keep every list view field when no join table is given, otherwise only fields of that join table
        return !StringUtils.isNotEmpty(joinTable) || StringUtils.equals(listViewField.getTable(), joinTable);
    }

    /**
     * Uses the same two-step match as isSubtableFieldMatch, applied to a list view field's name.
     */
    private boolean isFieldMatch(@NonNull NwContext nwCtx, @NonNull ListViewField listViewField, @NonNull Document dataItem,
            @Nullable String tableLookupField)
            throws NwException {
        String fieldName = buildFieldName(dataItem.getString("DataItem"), tableLookupField);
        boolean isMatch = StringUtils.equals(listViewField.getField(), fieldName);

        if (!isMatch && StringUtils.isNotEmpty(dataItem.getString("RelatedTableSchema"))) {
            // Data Item is a related schema field. Check if field is on listing
            String primaryTypeahead = StringUtils.isNotEmpty(dataItem.getString("RelatedSchemaField"))
                    ? dataItem.getString("RelatedSchemaField")
                    : getBdm(nwCtx, dataItem.getString("RelatedTableSchema"), true).getLookupField();
            fieldName = buildFieldName(primaryTypeahead, dataItem.getString("DataItem"));
            isMatch = StringUtils.equals(listViewField.getField(), fieldName);
        }

        return isMatch;
    }

    /**
     * Prefixes the lookup field with an underscore separator. For example, ("City", "Ship") gives
     * "Ship_City", and ("City", null) or ("City", "") gives "City".
     */
    private static String buildFieldName(@NonNull String dataItemName, @Nullable String tableLookupField) {
        return StringUtils.isEmpty(tableLookupField)
                ? dataItemName
                : tableLookupField + "_" + dataItemName;
    }

    private void setHandler() {
        if (handler == null) {
            handler = CustomizableDataItem.getInstance();
        }
    }

    /**
     * Does nothing once liveRecord is set, so later calls ignore their dataItemName.
     */
    private void setLiveRecord(@NonNull NwContext nwCtx, @Nullable String dataItemName)
            throws NwSysDataAccessException, NwSysDataItemsValidationException {
        // Get the document, if it doesn't exist throw exception
        if (liveRecord == null) {
            if (StringUtils.isEmpty(dataItemName)) {
                throw new NwSysDataItemsValidationException(
                    NwSysDataItemsValidationException.ErrorCode.MISSING_DATA_ITEM);
            }

            this.liveRecord = getDataItemRecord(nwCtx, dataItemName);

            if (this.liveRecord == null) {
                throw new NwSysDataItemsValidationException(
                    NwSysDataItemsValidationException.ErrorCode.MISSING_DATA_ITEM);
            }
        }
    }

    /**
     * Reads under the context's current nate ID and lifecycle. It returns null when the data item
     * does not exist, which setLiveRecord turns into MISSING_DATA_ITEM.
     */
    @Nullable
    Document getDataItemRecord(@NonNull NwContext nwCtx, @Nullable String dataItemName) throws NwSysDataAccessException {
        return DataItemUtilities.readDataItemIfExists(nwCtx, dataItemName, nwCtx.getLifecycle());
    }

    /**
     * Every caller in this class passes includePartial as true.
     */
    @NonNull
    BdmProcessor getBdm(@NonNull NwContext nwCtx, @NonNull String tableName, boolean includePartial) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName, includePartial);

        if (bdm == null) {
            throw new NwSysDataItemsValidationException(
                NwSysDataItemsValidationException.ErrorCode.ERROR_BUILDING_BDM,
                tableName);
        }

        return bdm;
    }
}
