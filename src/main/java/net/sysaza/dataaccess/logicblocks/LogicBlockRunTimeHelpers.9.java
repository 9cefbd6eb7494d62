package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.autofields.AutomaticNumberDefinition;
import net.sysaza.dataaccess.autofields.AutomaticNumberPattern;
import net.sysaza.dataaccess.nate.CompensatingTransaction;
import net.sysaza.dataaccess.nate.CompensatingTransactionService;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.exceptions.ConvertCurrencyException;
import net.sysaza.logicblocks.exceptions.QueueBackgroundLBException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jsoup.Jsoup;

/**
 * Helper functions for support of Logic Block framework.
 */
@LogicBlocks
public class LogicBlockRunTimeHelpers {

    /**
     * Puts the original HD structure name back on the "lbdriver" structure. It does nothing when
     * the name is null or empty, when the map is null, or when the map has no "lbdriver" entry.
     */
    @LogicBlocks
    public static void restoreHDStructureName(
            final @Nullable LogicBlockHDStructureMap hdStructures,
            final @Nullable String originalHDStructureName
    ) throws NwSysLBRunTimeException {
        if (StringUtils.isEmpty(originalHDStructureName)) {
            return;
        }

        if (hdStructures != null && hdStructures.containsHdStructure("lbdriver")) {
            LogicBlockHDStructure originalStructure = hdStructures.getHdStructure("lbdriver");
            originalStructure.setHdStructureName(originalHDStructureName);
        }
    }

    /**
     * This method takes a number and returns the value rounded to the data precision of the field
     * by using "half-up" mechanism. Fields named soft, medium or hard are returned unchanged.
     *
     * @param originalNumber any double value
     * @param nwCtx  needed for access to bdm
     * @param tableName  data item belongs to table
     * @param fieldName  fieldName
     * @return returns a double value properly rounded using "half-up" mechanism
     * @throws NwException in case of problems accessing BDM / Data Dict for precision
     */
    @LogicBlocks
    public static @Nullable Double getPreciseNumber(
            final @Nullable Double originalNumber,
            final @NonNull NwContext nwCtx,
            final @NonNull String tableName,
            final @NonNull String fieldName
    ) throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfStringIsEmpty("tableName", tableName);
        errorIfStringIsEmpty("fieldName", fieldName);

        if (originalNumber == null) {
            return null;
        }

        // Fields named soft, medium or hard skip the dictionary lookup entirely, so they never
        // fail for a missing data item.
        if (StringUtils.equalsAnyIgnoreCase(fieldName, "soft", "medium", "hard")) {
            return originalNumber;
        }

        DataDictBuilder dataDictBuilder = getDataItemInfo(nwCtx, tableName, fieldName);

        // A negative precision means none is defined, and the number is returned unrounded. For
        // example, 2.345 with precision 2 becomes 2.35, while precision -1 leaves it as 2.345.
        int precisionDigits = dataDictBuilder.getDataPrecision();
        if (precisionDigits >= 0) {
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 2.345
            // rounds half-up to 2.35. new BigDecimal(2.345) would see the binary value just below
            // that and could give 2.34.
            return BigDecimal.valueOf(originalNumber).setScale(precisionDigits, RoundingMode.HALF_UP).doubleValue();
        }

        return originalNumber;
    }

    /**
     * This function converts a field value, which is a number, into a text value of that number.
     * This function is used in the Logic Block mapping function library to convert the value
     * for data items used as part of a variable name.
     *
     * @param nwCtx         Execution context
     * @param logicBlockDSN A DSN object which contains field value
     * @param fieldName     Name of the field with a value that is to be converted
     * @return              Textual represent of the found field's value or null if the field was not found, or it is not a number
     */
    @LogicBlocks
    public static @Nullable String convertNumberToText(
        final @NonNull NwContext nwCtx,
        final @NonNull LogicBlockDSN logicBlockDSN,
        @NonNull String fieldName
    ) throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfValueIsNull("LogicBlockDSN", logicBlockDSN);
        errorIfStringIsEmpty("fieldName", fieldName);

        // This check runs before any dictionary lookup, so a missing or non-numeric value returns
        // null without touching the BDM.
        Object rawValue = logicBlockDSN.get(fieldName);
        Double safeNumber = LogicBlockDataUtils.getSafeNumber(rawValue);

        if (safeNumber == null) {
            return null;
        }

        // For a multi-select DSN, the data item looked up is the multi-select field, not the one
        // the value was read from. The special name "variable" has no dictionary entry, so its raw
        // value is returned.
        if (logicBlockDSN instanceof LogicBlockDSNMultiSelect) {
            fieldName = ((LogicBlockDSNMultiSelect) logicBlockDSN).getMultiSelectFieldName();
            if ("variable".equalsIgnoreCase(fieldName)) {
                return rawValue.toString();
            }
        } else if (logicBlockDSN instanceof LogicBlockDSNPlanner || logicBlockDSN instanceof LogicBlockDSNCube) {
            return rawValue.toString();
        }

        String tableName = logicBlockDSN.getTableSchema();

        DataDictBuilder dataDictBuilder = getDataItemInfo(nwCtx, tableName, fieldName);
        // Display precision takes priority, and data precision is the fallback. When both are
        // negative, the raw value's own toString is returned.
        int displayPrecision = dataDictBuilder.getDisplayPrecision();

        if (displayPrecision < 0) {
            displayPrecision = dataDictBuilder.getDataPrecision();
        }

        if (displayPrecision >= 0) {
            // setScale keeps trailing zeros. For example, 5.0 with precision 2 yields "5.00", not
            // "5.0".
            return Objects.requireNonNull(BigDecimal.valueOf(safeNumber).setScale(displayPrecision, RoundingMode.HALF_UP))
                    .toString();
        }

        return rawValue.toString();
    }

    /**
     * This function checks to see that the dataItem exists in BDM
     *
     * @param nwCtx             Execution context
     * @param tableName         table name contains the dataItem
     * @param fieldName         name of the field
     * @return                  the DataDictBuilder item for the found data item.
     * @throws NwException      an error occurred in underlying calls.
     */
    public static @NonNull DataDictBuilder getDataItemInfo(final @NonNull NwContext nwCtx, final @NonNull String tableName, final @NonNull String fieldName) throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfStringIsEmpty("tableName", tableName);
        errorIfStringIsEmpty("fieldName", fieldName);

        String table = tableName;
        String field = fieldName;

        // A qualified name like "Orders$Amount" overrides tableName with "Orders". Any other count
        // of $-separated parts, such as "a$b$c", is rejected.
        if (field.contains("$")) {
            // table name precedes the field and is separated by a $
            String[] names = fieldName.split("\\$");
            if (names.length != 2) {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.FIELD_NAME_INVALID_FOR_TABLE, field, table);
            }
            table = names[0];
            field = names[1];
        }

        BdmProcessor bdmProcessor;
        // A failure to build the processor is reported as an invalid table for this context. The
        // original exception is dropped.
        try {
            bdmProcessor = Objects.requireNonNull(BdmProcessor.createBdmProcessor(nwCtx, table));
        } catch (NwException ex) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.TABLE_NAME_INVALID_FOR_CONTEXT, table);
        }

        // For a header/detail table, the lookup is redirected to the header schema, so detail
        // fields resolve only when they are defined there.
        if (Boolean.TRUE.equals(bdmProcessor.getHeaderDetail())) {
            bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, bdmProcessor.getHeaderSchema());
        }

        DataDictBuilder dataItem = null;

        // For a join, the member tables are searched in list order, and the first one that defines
        // the field wins. Duplicate field names in later tables are never reached.
        if (bdmProcessor.isJoin()) {
            List<String> names = Objects.requireNonNull(bdmProcessor.getJoinTables());

            for (int i = 0; i < names.size() && dataItem == null; i++) {
                bdmProcessor = Objects.requireNonNull(BdmProcessor.createBdmProcessor(nwCtx, names.get(i)));
                dataItem = bdmProcessor.getDataItem(field);
            }
        } else {
            dataItem = bdmProcessor.getDataItem(field);
        }

        // The error reports the table and field after any $ split, not the names the caller
        // passed.
        if (dataItem == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.FIELD_NAME_INVALID_FOR_TABLE, field, table);
        }

        return dataItem;
    }

    /**
     * Async update the batch and summary table, without a severity or a DSN document.
     *
     * @param nwCtx               nw context
     * @param messageDescription  description of message
     * @param messageType         message type, see LBMessageTypes ListLookup
     * @param messageDecorators   key-value pairs to add values at runtime to the message
     */
    public static void updateAsync(
            final @NonNull NwContext nwCtx,
            final @Nullable String messageDescription,
            final @NonNull String messageType,
            final @Nullable List<Document> messageDecorators
    ) {
        updateAsync(nwCtx, messageDescription, messageType, null, messageDecorators, null);
    }

    /**
     * Async update the batch and summary table
     *
     * @param nwCtx               nw context
     * @param messageDescription  description of message
     * @param messageType         message type, see LBMessageTypes ListLookup
     * @param severity            severity of message
     * @param messageDecorators   key-value pairs to add values at runtime to the message
     * @param dsnDoc              header document that this message corresponds to, for Data Transform message type only
     */
    @LogicBlocks
    public static void updateAsync (
        final @NonNull NwContext nwCtx,
        final @Nullable String messageDescription,
        final @NonNull String messageType,
        final @Nullable String severity,
        final @Nullable List<Document> messageDecorators,
        final @Nullable LogicBlockDSNDocument dsnDoc
    ) {
        // A null or empty description makes the whole call a no-op, even when decorators are
        // present.
        if (!StringUtils.isEmpty(messageDescription)) {
            // strip any HTML from the description
            String messageDescriptionNoHTML = Jsoup.parse(messageDescription).text();

            List<String> decorators = new ArrayList<>();

            if (messageDecorators != null && !messageDecorators.isEmpty()) {
                for (Document messageDecorator : messageDecorators) {
                    // Decorators with a missing or empty key or value are skipped silently. The "
                    // - " separator is still appended even if every decorator is skipped.
                    String key = messageDecorator.getString("key");
                    String value = messageDecorator.getString("value");

                    if (StringUtils.isNoneEmpty(key, value)) {
                        decorators.add(key + ": " + value);
                    }
                }

                messageDescriptionNoHTML = messageDescriptionNoHTML + " - ";
            }

            // Message types are matched case-insensitively. Any type other than progress, summary
            // or data transform is ignored without error.
            if (LBMessageTypes.PROGRESS.getListLookupValue().equalsIgnoreCase(messageType)) {
                AsyncLogicBlockBatchService.updateBatchProgressFromContext(nwCtx, (messageDescriptionNoHTML + String.join(", ", decorators)));
            } else if (LBMessageTypes.SUMMARY.getListLookupValue().equalsIgnoreCase(messageType)) {
                AsyncLogicBlockBatchService.updateBatchSummaryFromContext(nwCtx, messageDescriptionNoHTML + String.join(", ", decorators));
            } else if (LBMessageTypes.DATA_TRANSFORM.getListLookupValue().equalsIgnoreCase(messageType)) {
                DataTransformExecutionDetailMessage transformMessage = new DataTransformExecutionDetailMessage();
                transformMessage.setSeverity(severity);
                transformMessage.setDescription(messageDescriptionNoHTML + String.join(", ", decorators));

                // The record id and table are filled in only when a document DSN with a data
                // document is given. Otherwise the message carries only severity and description.
                if (dsnDoc != null && dsnDoc.getDataDocument() != null) {
                    transformMessage.setTransformedRecordNwId(dsnDoc.getDataDocument().getString("nwId"));
                    transformMessage.setTableName(dsnDoc.getTableSchema());
                }

                transformMessage.insertToActiveTransform(nwCtx);
            }
        }
    }

    /**
     * Update the DSN cursor so that we know that the header has been updated.
     *
     * @param dsnProvider   The DSN provider containing the DSN of the header.
     * @param hdStructure   The HD Structure which contains the modified header dsn doc.
     * @throws NwException an error occurred in underlying calls.
     */
    @LogicBlocks
    public static void updateExistingHeaderDSN(
            final @NonNull LogicBlockDSNProvider dsnProvider,
            final @NonNull LogicBlockHDStructure hdStructure
    ) throws NwException {
        errorIfValueIsNull("dsnProvider", dsnProvider);
        errorIfValueIsNull("hdStructure", hdStructure);

        // Every document DSN that is the header ("H") of a structure with the same name, compared
        // case-insensitively, gets the structure's header document. More than one match is
        // possible.
        Set<String> setOfDSNs = dsnProvider.getDSNs();
        for (String dsnName : setOfDSNs) {
            if (dsnProvider.isDocumentDSN(dsnName)) {
                LogicBlockDSNDocument dsn = dsnProvider.getDocumentDSN(dsnName);
                if (dsn.isHDStructure() &&
                        StringUtils.equalsIgnoreCase(dsn.getHdStructureName(), hdStructure.getHdStructureName()) &&
                        StringUtils.equalsIgnoreCase(dsn.getHdStructureHeaderOrDetail(), "H")) {
                    // This is the header for the structure, update it.
                    dsn.setDataDoc(hdStructure.getHeaderDoc());
                }
            }
        }
    }

    /**
     * Retrieve the next auto number. When the formatReqd parameter is true, the auto number is also
     * formatted to a string as specified in the definition.
     *
     * @param nwCtx             current runtime context
     * @param tableName         the name of the table where the autonumber is specified.
     * @param dataItemName      the data item name of the autonumber.
     * @param inputDocument     the input document, needed for autonumber pattern retrieval and autonumber
     *                          replacement when the autonumber format is specified.
     * @param formatReqd        when true, the formatted autonumber is returned as well.
     * @return                  a Map of key value Pairs. The key is either "autoNumber" or "autoNumberFormat".
     *                          The value is an integer object 'autoNumber' or a String 'autoNumberFormat'.
     * @throws NwException      an error occurred in underlying calls
     */
    @LogicBlocks
    public static Map<String, Object> getAutoNumber(
            final @NonNull NwContext nwCtx,
            final @NonNull String tableName,
            final @NonNull String dataItemName,
            final Document inputDocument,
            final boolean formatReqd
    ) throws NwException {
        // Both lookups must succeed before incrementAndGet runs, so a missing pattern or
        // definition never uses up a number.
        AutomaticNumberPattern autoNumbering = AutomaticNumberPattern.load(nwCtx, tableName, dataItemName);
        if (autoNumbering == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_AUTONUMBER_CLASS, tableName);
        }

        AutomaticNumberDefinition autoNumberPattern = autoNumbering.getDefinition(inputDocument);
        if (autoNumberPattern == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_AUTONUMBER_PATTERN, tableName);
        }

        // The counter is advanced even if formatting fails later, so a number can be used up
        // without ever being returned.
        int nextNumber = autoNumberPattern.incrementAndGet(nwCtx);

        HashMap<String, Object> autoNumberValues = new HashMap<>();
        autoNumberValues.put("autoNumber", nextNumber);

        if (formatReqd) {
            String autoNumberWithFormat = autoNumberPattern.format(nwCtx, inputDocument, nextNumber);
            autoNumberValues.put("autoNumberFormat", autoNumberWithFormat);
        }

        return autoNumberValues;
    }

    /**
     * From within a Logic Block (LB), this function queueCompensatingTransaction is called to queue a compensating transaction
     * for the DSN's record, keyed by its nwId.
     * @param nwContext             the nwContext.
     * @param logicBlockName        the name of the logic block.
     * @param dsn                   the LogicBlockDSN.
     * @param timeoutIntervalObject the timeout interval; divided by 1000 when the type is 'time'.
     * @param dataType              type can be 'time' or 'number'
     * @throws NwException  an error occurred in underlying calls.
     */
    @LogicBlocks
    public static void queueCompensatingTransaction(
            final @NonNull NwContext nwContext,
            final @NonNull String logicBlockName,
            final @Nullable LogicBlockDSN dsn,
            final @Nullable Object timeoutIntervalObject,
            @NonNull String dataType
    ) throws NwException {
        Objects.requireNonNull(nwContext, "nwContext is missing");
        if (StringUtils.isEmpty(logicBlockName)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_LOGIC_BLOCK_NAME);
        }
        if (dsn == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_QUEUE_COMPENSATING_TRANSACTION);
        }

        final String nwId = dsn.getString("nwId");
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_NWID);
        }

        if (StringUtils.isEmpty(dataType)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATA_TYPE);
        }

        final long timeoutInterval;

        // The data type is lowercased here, so "Time" and "TIME" are both accepted. The lowercased
        // value is also what the error message reports.
        dataType = dataType.toLowerCase();

        switch (dataType) {
            case "number":
                timeoutInterval = LogicBlockDataUtils.getSafeLong(timeoutIntervalObject);
                break;
            case "time":
                // A "time" interval is given in milliseconds and stored as whole seconds, with
                // integer division truncating. For example, 90500 becomes 90, and 999 becomes 0.
                timeoutInterval = LogicBlockDataUtils.getSafeLong(timeoutIntervalObject) / 1000;
                break;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATA_TYPE, dataType);
        }

        // The record's nwId is the app key, and removeCompensatingTransaction cancels by that same
        // key.
        final CompensatingTransaction.Builder builder = new CompensatingTransaction.Builder()
                .setAppKey(nwId)
                .setTable(dsn.getTableSchema())
                .setLogicBlock(logicBlockName)
                .setDriverRecord(dsn.getDataDocument())
                .setTimeoutInterval(timeoutInterval);
        CompensatingTransactionService.getService().queueTransaction(nwContext, builder.build());
    }

    /**
     * From within a Logic Block (LB), this function removeCompensatingTransaction is called to remove a compensating transaction
     * keyed by the DSN's nwId.
     * @param nwContext     the nw context.
     * @param dsn           the LogicBlockDSNInterface for removing active compensating transaction.
     * @throws NwException  an error occurred in underlying calls.
     */
    @LogicBlocks
    public static void removeCompensatingTransaction(final @NonNull NwContext nwContext, final @Nullable LogicBlockDSNInterface dsn) throws NwException {
        Objects.requireNonNull(nwContext, "nwContext is missing");
        if (dsn == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DSN_REMOVE_COMPENSATING_TRANSACTION);
        }

        final String nwId = dsn.getString("nwId");
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_NWID);
        }

        // This cancels by nwId alone, independent of logic block or table.
        CompensatingTransactionService.getService().cancelTransactionByAppKey(nwContext, nwId);
    }

    /**
     * Deprecated no-op, kept for existing callers.
     *
     * @param docSourceName    the doc source name.
     * @param dsnProvider      the provider for the DSNs
     * @param dsnToNateRecord  NATE records by DSN.
     * @param unused           not used
     */
    @Deprecated(forRemoval = true)
    @LogicBlocks
    public static void processNateDispositionForLeafAction(
            final @NonNull String docSourceName,
            final @NonNull LogicBlockDSNProvider dsnProvider,
            final @Nullable Map<String, NateRecord> dsnToNateRecord,
            @SuppressWarnings("unused") final boolean unused
    ) throws NwException {
        // Do nothing.
    }

    /**
     * Handles a table lookup on the CurrencyConfig table schema where the schema lookup field holds
     * a currency code rather than a UUID: a DSN with that CurrencyCode is put under docSourceName.
     * Other table schemas are not handled.
     *
     * @param nwCtx The NW context
     * @param schemaLookupTableSchema the table schema which need a schema lookup
     * @param schemaLookupDocSourceName the doc source name holding the schema lookup field.
     * @param schemaLookupField the field holding the lookup value.
     * @param tableSchema the metamodel (e.g. table schema) that is being requested
     * @param docSourceName the doc source name under which the resulting DSN is put.
     * @param dsnProvider The DSN provider
     * @return TRUE if this was a CurrencyConfig type lookup
     * @throws NwException when the table schema or schema lookup inputs are empty
     */
    @LogicBlocks
    public static boolean processCurrencyConfigTextTypeTableLookup(
            final @NonNull NwContext nwCtx,
            final @NonNull String schemaLookupTableSchema,
            final @NonNull String schemaLookupDocSourceName,
            final @NonNull String schemaLookupField,
            final @NonNull String tableSchema,
            final @NonNull String docSourceName,
            final @NonNull LogicBlockDSNProvider dsnProvider
    ) throws NwException {
        // Null checks come first. The emptiness checks on the lookup inputs run only once the
        // table schema is known to be CurrencyConfig.
        Objects.requireNonNull(nwCtx, "The NwContext is null.");
        Objects.requireNonNull(schemaLookupTableSchema, "The Schema Lookup Table Schema is null.");
        Objects.requireNonNull(schemaLookupDocSourceName, "The Schema Lookup Doc Source Name is null.");
        Objects.requireNonNull(schemaLookupField, "The Schema Lookup Field name is null.");
        Objects.requireNonNull(docSourceName, "The output Doc Source Name is null.");
        Objects.requireNonNull(dsnProvider, "The DSN Provider is null");

        if (StringUtils.isEmpty(tableSchema)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.TABLE_LOOKUP_ON_EMPTY_TABLE_SCHEMA);
        }

        // Only CurrencyConfig is handled here. For any other schema the caller returns false and
        // does its normal lookup.
        if (!StringUtils.equalsIgnoreCase(tableSchema, "CurrencyConfig")) {
            return false;
        }

        if (StringUtils.isNotEmpty(schemaLookupTableSchema)) {
            if (StringUtils.isNotEmpty(schemaLookupField)) {
                if (StringUtils.isNotEmpty(schemaLookupDocSourceName)) {
                    try {
                        // The lookup value is tested by parsing it as a UUID. A UUID value, or a
                        // missing one, falls through to return false so the normal lookup handles
                        // it.
                        final Object tableLookupValue = dsnProvider.getDSN(schemaLookupDocSourceName).get(schemaLookupField);
                        if (tableLookupValue != null) {
                            UUID.fromString(tableLookupValue.toString());
                        }
                    } catch (IllegalArgumentException ex) {
                        // The value is not a UUID, so it is taken as the currency code itself.
                        dsnProvider.putDSN(docSourceName, new LogicBlockDSNDocument(tableSchema, docSourceName, new Document("CurrencyCode", dsnProvider.getDSN(schemaLookupDocSourceName).getString(schemaLookupField))));
                        return true;
                    }
                } else {
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SCHEMA_LOOKUP_DSN_EMPTY);
                }
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SCHEMA_LOOKUP_FIELD_EMPTY);
            }
        } else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.SCHEMA_LOOKUP_TABLE_SCHEMA_EMPTY);
        }

        return false;
    }


    /**
     * Perform deep copy of documents through a JSON round trip.
     *
     * @param documentToCopy    The document to copy.
     * @return                  The copied document. Returns null when documentToCopy is passed with null.
     */
    @LogicBlocks
    public static @Nullable Document documentDeepCopy(final @Nullable Document documentToCopy) {
        if (documentToCopy == null) {
            return null;
        }

        // The JSON round trip yields new nested documents and lists, but types that do not survive
        // JSON exactly may come back different from the original.
        String jsonDocument = documentToCopy.toJson();
        return Document.parse(jsonDocument);
    }

    /**
     * This function returns true or false in order to decide if all NATE functions
     * need to be deferred (to post-eval of driver records)
     *
     * @return true/false where true is the default
     */
    @LogicBlocks
    public static boolean deferNATEUpdates() {
        // This is a fixed policy switch: it always returns true.
        return true;
    }

    /**
     * This function is responsible for converting currency based off the targetCurrency and  a specified rate.
     * An optional list of inputs and outputs may be set to correspond respectively
     * @param nwCtx The nw context
     * @param targetCurrency the component representing the code with which to convert currencies to. Currency or Text.
     * @param overrideExchangeRate a Numeric representing the exchange rate with which to perform the conversions.
     * @param inputList a list of optional input numerics to convert.
     * @param outputList a list of optional output numerics to convert.
     * @throws NwException when exceptions occur in underlying calls.
     */
    @LogicBlocks
    public static void convertCurrency(
            final @NonNull NwContext nwCtx,
            final @Nullable Component targetCurrency,
            final @Nullable Component overrideExchangeRate,
            final @NonNull List<Component> inputList,
            final @NonNull List<Component> outputList) throws NwException {

        Objects.requireNonNull(nwCtx, "NwContext must not be null.");
        Objects.requireNonNull(inputList,  "inputList must not be null.");
        Objects.requireNonNull(outputList, "outputList must not be null.");

        String targetCurrencyCode = null;
        // Only Currency and Text are accepted as the target. Any other type, or a null, results in
        // an invalid-target error.
        if (targetCurrency instanceof Currency) { // Support for Currency autofill out-of-the-box blocks.
            targetCurrencyCode = ((Currency) targetCurrency).getCode();
        } else if (targetCurrency instanceof Text) {
            targetCurrencyCode = ((Text) targetCurrency).getValue();
        }

        if (StringUtils.isEmpty(targetCurrencyCode)) {
            throw new ConvertCurrencyException(LogicBlockExecutionErrorCode.CONVERT_CURRENCY_INVALID_TARGET);
        }

        if (!(overrideExchangeRate instanceof Numeric)) {
            throw new ConvertCurrencyException(LogicBlockExecutionErrorCode.CONVERT_CURRENCY_INVALID_RATE_TYPE);
        }

        // The override rate may itself be null. Whatever rate the conversion reports is written
        // back into the same Numeric, overwriting the caller's input.
        Double overrideRate = ((Numeric) overrideExchangeRate).getNumericValue();

        Double rate = Currency.convertCurrencies(inputList, outputList, targetCurrencyCode, overrideRate);
        // The rate returned by the conversion replaces the value in the caller's override
        // component.
        overrideExchangeRate.setValue(rate);
    }

    /**
     * Queues a logic block to run in the background, building its input record from the given
     * document plus any user-mapped fields.
     */
    @LogicBlocks
    public static void queueBackgroundLB(
        final NwContext nwCtx,
        final String table,
        final String lbName,
        final String lbMode,
        Document inputDSN,
        final List<Component> specifiedDSNFieldsFrom,
        final List<Component> specifiedDSNFieldsTo,
        final Component sequentialExecutionKeyComponent,
        final boolean submitImmediate
    ) throws NwException {

        // Start from the given input document, or from an empty one.
        if (inputDSN == null) {
            // Without this default, a null input would fail on the first put when field pairs are
            // present.
            inputDSN = new Document();
        }

        // The From and To lists are paired by index, so their sizes must match. Both lists must be
        // non-null.
        if (specifiedDSNFieldsFrom.size() != specifiedDSNFieldsTo.size()) {
            throw new QueueBackgroundLBException(LogicBlockExecutionErrorCode.QUEUE_BG_LB_UNEQUAL_INPUTS_AND_OUTPUTS);
        }

        // Move all additional fields specified by users.
        for (int i = 0; i < specifiedDSNFieldsFrom.size(); i++) {
            final Component specifiedDSNFieldTo = specifiedDSNFieldsTo.get(i);

            if (!(specifiedDSNFieldTo instanceof Field)) {
                throw new QueueBackgroundLBException(LogicBlockExecutionErrorCode.QUEUE_BG_LB_SPECIFIED_FIELD_NOT_A_FIELD);
            }

            // Mapped values overwrite any same-named keys already in the caller's document. The
            // caller's document is changed in place.
            inputDSN.put(((Field) specifiedDSNFieldTo).getDataItemName(), specifiedDSNFieldsFrom.get(i).getValue());
        }

        // A null key component means no sequencing key is passed. The non-null key is passed
        // through to queueAsync.
        String sequentialExecutionKey = (sequentialExecutionKeyComponent == null)
                ? null
                : sequentialExecutionKeyComponent.getTextValue();

        LogicBlockServiceOptions lbsOptions = new LogicBlockServiceOptions.Builder()
                .setLogicBlockName(lbName)
                .setLbMode(lbMode)
                .build();

        LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
                .setInputRecordData(inputDSN)
                .setInputRecordSchemaName(table)
                .build();
        LogicBlockService.getService().queueAsync(nwCtx, lbInput, lbsOptions, null, null, sequentialExecutionKey, submitImmediate);
    }
}
