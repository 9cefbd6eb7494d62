/*
 * Provides the shared steps of application generation. It reads metadata records (table schemas,
 * validations, field formats, lookups) through MetadataQuery and adds them to field, schema and
 * link documents, usually by changing the Document passed in. It turns link-filter settings,
 * either a comma-separated mapping string or a DataMapperObject list, into field mappings and
 * target data-item details. It checks page/row layouts and detail-application references, and it
 * downloads an application's generation spec from a remote server over HTTP.
 * setDependentTableLookup runs processLinkMap on each filtered lookup, and processLinkMap hands
 * the entry to either the data-mapper path or the text-parsing path. The static device value is
 * the only state kept between calls.
 */
package net.sysaza.generationhandler;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.schemavalidate.FieldQualifier;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.generationhandler.exception.GenerationRuntimeException;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.metadata.listlookups.ListViewDisplayOption;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class contains utility functions used across multiple generation classes
 * that don't logically fit elsewhere.
 */
public class GenerationUtilities {

    /** Type key for application column switch showing the type of list view column. */
    public static final String LIST_FIELD_DISPLAY_OPTION = "ListViewDisplayOption";

    /** Type key for application column switch showing fields to select on the list view. */
    public static final String LIST_VIEW_FIELDS = "ListFieldSelection";

    /** Type key for application column switch showing fields to select on the detail view. */
    public static final String DETAIL_VIEW_FIELDS = "FieldSelection";

    /** Type key for application column switch showing fields to select on the subtable view. */
    public static final String SUBTABLE_FIELDS = "SchemaListFieldSelection";

    /** Type key for application column switch showing the style to use for a field when generating given only the list options. */
    public static final String APP_STYLE = "ApplicationStyle";

    /** Type key for application column switch showing the lookup table field used for a relationship generation. */
    public static final String TABLE_LOOKUP_FIELD = "SchemaLookupField";

    /** Key under which the data item details of the link targets are stored. */
    public static final String TARGET_DETAILS = "TargetDetails";

    /** Type key for table schema switch containing the link-filter and default application. */
    public static final String FILTERED_TABLE_LOOKUPS_FIELD = "FilteredSchemaLookups";

    /**
     * Document keys that hold a layout entry's page, row and column.
     * validateAppPagesAndRowsAndBuildGenMaps reads PAGE and ROW, and fieldIsAvailableOnListView
     * reads ROW and COLUMN.
     */
    public static final String PAGE = "Page";
    public static final String ROW = "Row";
    public static final String COLUMN = "Column";

    /** Field for table schema fields and dependent table lookup fields showing if this field's value can be searched on the list. */
    public static final String SEARCH_ACTIONS_FIELD = "SearchActions";

    /** Field for linking detail definition back to the header that required it be created. */
    public static final String HEADER_APPLICATION = "HeaderApplication";

    /**
     * Key of the list of detail-application documents on an application record. getDetailApps
     * falls back to the single DetailApplication value when this list is absent or empty.
     */
    public static final String DETAIL_APPLICATIONS = "DetailApplications";

    /**
     * assignTableFields copies these keys from a table schema onto the generation document.
     * FILTERED_LOOKUPS is also collected from extension tables, RELATIONSHIP is compared with
     * ApplicationType, and TABLE_SCHEMAS is the collection that readSchema queries.
     */
    private static final String CREATE_AUDIT = "CreateAudit";
    private static final String RELATIONSHIP_CARDINALITY = "RelationshipCardinality";
    private static final String PARENT_FIELD = "ParentField";
    private static final String PRIMARY_FIELD = "PrimaryField";
    private static final String FILTERED_LOOKUPS = "FilteredLookups";
    private static final String RELATIONSHIP = "Relationship";
    private static final String TABLE_SCHEMAS = "TableSchemas";

    /** Standard list of table schema field types used for queries in the generation specific RPCs. */
    private static final Map<String, NwDataFieldType> tableSchemaFieldTypes =
            Map.of("TableSchema", NwDataFieldType.TEXT,
                    "Lifecycle", NwDataFieldType.TEXT
            );
    
    /**
     * Device identifier sent with each spec download. The first downloadAppSpec call builds it
     * from the local host address plus the configured generation id, and later calls reuse it. If
     * building it throws, it stays empty and the next call tries again.
     */
    private static String device = null;

    /**
     * Only static members are declared, so instances are not created.
     */
    private GenerationUtilities() {}

    /**
     * Removes tenant, creation/modification audit, ownership, status, lock and stamp keys from a
     * record that readRelated returns. Keys that are absent are ignored, as with any Map removal.
     */
    private static void removeAuditInfo(Document doc) {
        doc.remove("nwTenantStripe");
        doc.remove("nwCreatedDate");
        doc.remove("nwCreatedByUser");
        doc.remove("nwLastModifiedDate");
        doc.remove("nwLastModifiedByUser");
        doc.remove("ObjectOwner");
        doc.remove("ObjectStatus");
        doc.remove("UserLock");
        doc.remove("BaseObjectStamp");
    }

    /**
     * Reads the single record in schemaName whose keyName equals keyValue and returns it without
     * its audit keys. itemName is used only in the error. For example, readRelated(ctx, "Lookups",
     * "LookupName", "Colors", "Status") returns the Colors lookup, or throws
     * TABLE_DATA_ITEM_NOT_FOUND naming Lookups, Colors and Status when no record matches.
     */
    public static Document readRelated(NwContext nwCtx, String schemaName, String keyName, String keyValue, String itemName) throws NwException {
        BdmProcessor bdmRelated = BdmProcessor.createBdmProcessor(nwCtx, schemaName);
        Map<String, NwDataFieldType> schemaFieldTypes = new HashMap<>();
        schemaFieldTypes.put(keyName, NwDataFieldType.TEXT);
        // The query is told the Lifecycle field's type only when the related table's BDM type is
        // TENANTCORE. The key field is always typed as TEXT.
        if (bdmRelated.getBdmType() == BdmType.TENANTCORE) {
            schemaFieldTypes.put("Lifecycle", NwDataFieldType.TEXT);
        }
        // Try-with-resources closes the query both on the early return and before the not-found
        // exception is thrown.
        try (MetadataQuery nwquery = new MetadataQuery()) { 
            // Passes a null lifecycle, whereas readSchema passes the caller's lifecycle to the
            // same call.
            nwquery.loadSingleData(nwCtx, null, schemaName, keyName, keyValue, bdmRelated.getBdmType(), schemaFieldTypes);
            // Only the first matching document is used, even if more match.
            if (nwquery.hasNext()) {
                Document doc = nwquery.getNextDocument();
                removeAuditInfo(doc);
                return doc;
            }
        }
        NwServerLogger.info(() -> schemaName + " details record not found.");
        throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.TABLE_DATA_ITEM_NOT_FOUND, schemaName, keyValue, itemName);
    }

    /**
     * Walks the layout rows and fills rowMap (row to page) and pageMap (page to its sorted rows).
     * It then checks that every page named by a row exists in appPages and throws INVALID_PAGE
     * otherwise. For example, rows {P1,R1}, {P1,R2}, {P2,R3} give rowMap {R1:P1, R2:P1, R3:P2} and
     * pageMap {P1:[R1,R2], P2:[R3]}. If appPages defines only P1, INVALID_PAGE is thrown for P2.
     */
    public static void validateAppPagesAndRowsAndBuildGenMaps(@NonNull List<Document> appPages,
                                                              @NonNull Iterable<Document> rows,
                                                              @Nullable SortedMap<String, String> rowMap,
                                                              @Nullable SortedMap<String, Set<String>> pageMap
                                                              ) throws NwSysGenerationException {

        // A null map is replaced by a local one, so the caller gets no results for that map and
        // only the validation happens.
        if (pageMap == null) pageMap = new TreeMap<>();
        if (rowMap == null) rowMap = new TreeMap<>();

        Set<String> pageSet = new HashSet<>();
        for (Document entryRow : rows) {
            // Empty row documents add nothing to either map or to the page check.
            if (entryRow.isEmpty())
                continue;
            // A missing Page or Row reads as "", so such rows are grouped under the "" key. A ""
            // page then needs an app page whose Page is also "".
            String page = DataUtils.getDocString(entryRow, PAGE, "");
            String row = DataUtils.getDocString(entryRow, ROW, "");
            pageSet.add(DataUtils.getDocString(entryRow, PAGE, ""));
            // If two rows share a name, the later row's page overwrites the earlier one in rowMap,
            // while pageMap keeps the row under both pages.
            rowMap.put(DataUtils.getDocString(entryRow, ROW, ""), DataUtils.getDocString(entryRow, PAGE, ""));

            // Sets added by this method are TreeSets, so the cast holds for them. Any entry a
            // caller puts in pageMap beforehand must also be a SortedSet, or the cast throws
            // ClassCastException.
            SortedSet<String> rowSetByPage = (SortedSet<String>) pageMap.get(page);
            if (rowSetByPage != null) {
                rowSetByPage.add(row);
            } else {
                rowSetByPage = new TreeSet<>();
                rowSetByPage.add(row);
                pageMap.put(page, rowSetByPage);
            }
        }

        // When appPages is null or empty, no page check is made and the maps are still filled.
        if (CollectionUtils.isNotEmpty(appPages)) {
            for (String entry : pageSet) {
                boolean found = false;
                for (Document entryPage : appPages) {
                    // pageSet is a HashSet, so when several pages are missing, which one is
                    // reported is not fixed.
                    if (StringUtils.equals(entry, entryPage.getString(PAGE))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_PAGE, entry);
                }
            }
        }
    }

    /**
     * Completes one link or filtered-lookup entry in place. With fields given, it rewrites
     * SchemaLookupField to the matching application field, or flags the entry Invalid. It then
     * builds the mappings: from the DataMapperObject list if that is non-empty, otherwise by
     * parsing the text held under the key named by field. When getDetails is true, the details of
     * each distinct target data item are fetched into TargetDetails. TargetDetails and FieldMap
     * are always written, possibly as empty lists.
     */
    static void processLinkMap(NwContext nwCtx, String life, Document entry, String field, List<Document> fields,
                               boolean getDetails) throws NwException {
        // Checked before anything is changed, because fetching details needs both a context and a
        // lifecycle.
        if (getDetails && (nwCtx == null || life == null)) {
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_LINK_MAP_CONFIG);
        }

        // With null fields the lookup name is left unchanged and Invalid is never set.
        if (fields != null) {
            String name = entry.getString(TABLE_LOOKUP_FIELD);
            boolean found = false;
            for (Document fieldDoc : fields) {
                // The loop does not stop at the first match, so when several fields qualify, the
                // last one's name is kept.
                if (isValidLinkMap(fieldDoc, name)) {
                    //account for name prefix in case of multiple lookups to same table
                    entry.put(TABLE_LOOKUP_FIELD, fieldDoc.getString("Field"));
                    found = true;
                }
            }
            if (!found) {
                entry.put("Invalid", true);
            }
        }

        List<Document> fieldMapDoc = new ArrayList<>();
        List<Document> targetDetails = new ArrayList<>();
        // Shared by both paths so that each target data item is fetched at most once per entry.
        Set<String> targetAdded = new HashSet<>();
        // A non-empty DataMapperObject list takes precedence and the text criteria are ignored. On
        // this path FieldMap stays empty, and nothing is fetched unless getDetails is true.
        if (CollectionUtils.isNotEmpty(entry.getDocumentList("DataMapperObject"))) {
            if (getDetails) {
                targetDetails.addAll(processLinkFilterWithDataMapper(nwCtx, life, entry, targetAdded));
            }
        } else {
            parseLinkFilterCriteriaTextField(nwCtx, life, entry, field, getDetails, targetAdded, targetDetails, fieldMapDoc);
        }

        // Overwrites any TargetDetails and FieldMap the entry already had.
        entry.put(TARGET_DETAILS, targetDetails);
        entry.put("FieldMap", fieldMapDoc);
    }

    /**
     * Returns true for a non-read-only field that either starts with name plus an underscore or
     * equals name and has a RelatedTableSchema. For name "Customer", "Customer_Name" matches,
     * "Customer" matches only with a RelatedTableSchema, and "CustomerId" never matches. A missing
     * ReadOnly counts as false.
     */
    private static boolean isValidLinkMap(Document fieldDoc, String name) {
        boolean isTLURelatedField = StringUtils.startsWith(fieldDoc.getString("Field"), name + "_");
        boolean isTextTLUFIeld = StringUtils.equals(fieldDoc.getString("Field"), name) && StringUtils.isNotEmpty(fieldDoc.getString("RelatedTableSchema"));
        return (isTLURelatedField || isTextTLUFIeld) && !fieldDoc.getBoolean("ReadOnly", false);
    }

    /**
     * Splits the criteria string on commas and adds one single-key Document {left: right} per
     * token to fieldMappings. For example, "Status=Order_Status,'Open'=Kind" yields {Status:
     * Order_Status} and {'Open': Kind}. With getDetails, the right side minus its prefix up to the
     * first underscore is read as a data item once ("Status", then "Kind"), and the details go to
     * destFieldDetails.
     */
    private static void parseLinkFilterCriteriaTextField(NwContext nwCtx, String lifecycle, Document linkDefinition,
                                                         String filterFieldKey, boolean getDetails, Set<String> fetchedTargetFields,
                                                         List<Document> destFieldDetails, List<Document> fieldMappings) throws NwSysGenerationException {
        // A missing key reads as "", which yields no tokens and no mappings.
        String parseString = linkDefinition.getString(filterFieldKey, "");

        try {
            StringTokenizer tokenizer = new StringTokenizer(parseString, ",");
            while (tokenizer.hasMoreElements()) {

                Pair<String, String> parsedExpression = parseTextFieldMapping(tokenizer);
                String left = parsedExpression.getLeft();
                String right = parsedExpression.getRight();

                Document singleMap = new Document(left, right);

                if (getDetails) {
                    String rightItem = right;
                    // Limit 2 splits only at the first underscore, so "A_B_C" becomes "B_C".
                    if (StringUtils.contains(rightItem, "_")) {
                        String[] parts = rightItem.split("_", 2);
                        rightItem = parts[1];
                    }

                    if (!fetchedTargetFields.contains(rightItem)) {
                        fetchedTargetFields.add(rightItem);
                        // These three names are marked as fetched but no data item is read for
                        // them.
                        if (!StringUtils.equalsAny(rightItem, "nwTitle", "nwMode", "nwSubTitle")) {
                            Document item = DataItemUtilities.readDataItem(nwCtx, rightItem, lifecycle);
                            destFieldDetails.add(item);
                        }
                    }
                }
                // The mapping is recorded whether or not details were requested.
                fieldMappings.add(singleMap);
            }
        } catch (NwException ex) {
            // An NwException raised in the loop, such as a failed data-item read, is rethrown with
            // the whole criteria string as context.
            throw new NwSysGenerationException(ex, true, NwSysGenerationException.ErrorCode.INVALID_APP_LINK_MAP_WITH_CAUSE, parseString);
        }
    }

    /**
     * Takes the next token and splits it at the first '=' found after a leading prefix, so that
     * the prefix's own characters are skipped. The prefix is one character for a plain field, two
     * for a token starting with ', > or <, and three for a quoted literal that also contains > or
     * <. StringTokenizer never returns empty tokens, so charAt(0) has a character to read. Spaces
     * are not trimmed.
     */
    private static Pair<String, String> parseTextFieldMapping(StringTokenizer tokenizer) throws NwSysGenerationException {
        String mapStr = tokenizer.nextToken();

        boolean isFieldRangePicker = mapStr.charAt(0) == '>' || mapStr.charAt(0) == '<';
        boolean isLiteralValue = mapStr.charAt(0) == '\'';
        boolean containsPicker = mapStr.contains(">") || mapStr.contains("<");
        // A quoted literal counts as a literal range when it contains > or < anywhere, not only at
        // the start.
        boolean isLiteralRangePicker = isLiteralValue && containsPicker;

        int equalsLoc;
        if (isLiteralRangePicker) {
            String split = mapStr.substring(3);
            equalsLoc = split.indexOf('=');
        }
        else if (!isLiteralValue && !isFieldRangePicker) {
            String split = mapStr.substring(1);
            equalsLoc = split.indexOf('=');
        }
        else {
            String split = mapStr.substring(2);
            equalsLoc = split.indexOf('=');
        }

        // Thrown when no '=' follows the prefix. For example, "Status" searches "tatus" and finds
        // none.
        if (equalsLoc == -1) {
            throw new NwSysGenerationException(
                    NwSysGenerationException.ErrorCode.INVALID_APP_LINK_MAP_NO_EQUAL, mapStr);
        }

        // Converts the index found in the shortened string back to an index in the full token. For
        // example, "'>5'=Qty" searches "5'=Qty", finds 2, and adds 3 to give 5, so left is "'>5'"
        // and right is "Qty". ">Amount=Limit" searches "mount=Limit", finds 5, and adds 2 to give
        // 7, so left is ">Amount".
        if (isLiteralRangePicker) {
            equalsLoc = equalsLoc + 3; // need to account for position adjust to compensate for ' and >/<
        }
        else if (!isLiteralValue && !isFieldRangePicker) {
            equalsLoc = equalsLoc + 1; // need to account for match field position adjust to compensate for possible starting > or <
        }
        else {
            equalsLoc = equalsLoc + 2; // need to account for position adjust to compensate for ' or > or <
        }
        String left = mapStr.substring(0, equalsLoc);
        // The right side is everything after that '=', so any further '=' stays part of it.
        String right = mapStr.substring(equalsLoc + 1);

        if (left == null || right == null) {
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_APP_LINK_MAP_NULL);
        }
        return new ImmutablePair<>(left, right);
    }

    /**
     * Converts the DataMapperObject documents to objects and, for each distinct destination data
     * item, collects its LinkTargetDetails document. A mapping with no destination name throws
     * INVALID_DATA_MAPPER_MAPPING_NO_DATA_ITEM. A data-access failure is rethrown as
     * INVALID_DATA_MAPPER_MAPPING, and other NwExceptions pass through unchanged.
     */
    private static List<Document> processLinkFilterWithDataMapper(NwContext nwCtx, String lifecycle,
                                                                  Document linkDefinition, Set<String> targetDetailsAdded)
            throws NwException {

        List<Document> dataMapperDocs = linkDefinition.getDocumentList("DataMapperObject");
        List<Document> targetDetails = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(dataMapperDocs)) {
            List<DataMapperObject> dataMapperObjects = DataMapperObject.documentListToObjectList(dataMapperDocs);
            for (DataMapperObject dmo : dataMapperObjects) {

                String dataItemName = getDestinationFieldName(dmo);
                if (StringUtils.isEmpty(dataItemName)) {
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_DATA_MAPPER_MAPPING_NO_DATA_ITEM);
                }
                // The set comes from processLinkMap, so repeated destinations within the entry are
                // looked up once.
                if (!targetDetailsAdded.contains(dataItemName)) {
                    targetDetailsAdded.add(dataItemName);
                    try {
                        LinkTargetDetails link = LinkTargetDetails.getInstance(nwCtx, dataItemName, lifecycle);
                        // A null instance or a null document adds nothing and raises no error.
                        if (link != null) {
                            Document dataItemTargetDetails = link.toDocument();
                            if (dataItemTargetDetails!=null) {
                                targetDetails.add(dataItemTargetDetails);
                            }
                        }
                    } catch (NwSysDataAccessException ex) {
                        throw new NwSysGenerationException(ex, true, NwSysGenerationException.ErrorCode.INVALID_DATA_MAPPER_MAPPING);
                    }
                }
            }
        }
        return targetDetails;
    }

    /**
     * Prefers DestinationValueRelated when it is non-empty. Otherwise it uses DestinationValue's
     * toString, logging when the value is not a String, and returns null when neither is set. For
     * example, an empty related value with DestinationValue 42 logs and returns "42".
     */
    private static @Nullable String getDestinationFieldName(@NonNull DataMapperObject dmo) {
        String dataItemName = null;
        if (StringUtils.isNotEmpty(dmo.getDestinationValueRelated())) {
            dataItemName = dmo.getDestinationValueRelated();
        } else if (dmo.getDestinationValue() != null) {
            if (!(dmo.getDestinationValue() instanceof String)) {
                NwServerLogger.info(() -> "Data Mapper - Destination Value is not a String: " + dmo.toString());
            }
            dataItemName = dmo.getDestinationValue().toString();
        }
        return dataItemName;
    }

    /**
     * Send a request to the given server to download the generation spec of an application.
     *
     * @param id       Id of the application
     * @param server   The location of the server.
     * @param code     Application generation code
     * @return         The application document to build, or a document flagged "FAILED" for a 404 or 401 response.
     * @throws NwException if the request fails or the response is not parseable as a Document.
     */
    static Document downloadAppSpec(String id, String server, String code) throws NwException {
        // The id is appended to a fixed endpoint path: server S and id A give
        // S/API/Nextbot/Applications/Generation/A.
        @SuppressWarnings("null")
        String uri = server + "/API/Nextbot/Applications/Generation/" + id;
        // The device value is worked out only while it is still empty, so a successful lookup
        // happens once per process.
        if (StringUtils.isEmpty(device)) {
            try {
                InetAddress ip = InetAddress.getLocalHost();
                if (ip != null) {
                    // InetAddress.toString gives "hostname/address", and the configured local id
                    // is appended to that.
                    device = ip.toString() + ConfigProperties.getGenLocalId();
                    NwServerLogger.info(() -> "Current MAC address : " + device);
                } else {
                    device = ConfigProperties.getGenLocalId();
                }
            } catch (Exception ex) {
                // A failure is only traced. The request still goes out, without Device, zone or
                // lifecycle.
                NwServerLogger.trace(ex::getMessage, ex);
            }
        }

        // The basic auth header is built from the configured user and password together with the
        // generation code.
        String header = NwUtilities.generateBasicAuthHeader(ConfigProperties.getUser(), ConfigProperties.getPwd(), code);

        try {
            Client client = ClientBuilder.newClient();
            WebTarget target = client.target(uri);
            NwServerLogger.info(() -> "Sending message to get appdoc, server: " + uri);
            Document body = new Document();
            // The body always carries GetApp 1. Device is added only when known, and zone and
            // lifecycle only when a device is known and the argument is configured.
            body.put("GetApp", 1);
            if (!StringUtils.isEmpty(device)) {
                body.put("Device", device);
                if (!StringUtils.isEmpty(ConfigProperties.getArgValue(ConfigProperties.NwArgs.ZONE))) {
                    body.put("zone", ConfigProperties.getArgValue(ConfigProperties.NwArgs.ZONE));
                    NwServerLogger.startup(() -> "Generating with zone: " + ConfigProperties.getArgValue(ConfigProperties.NwArgs.ZONE));
                }
                if (!StringUtils.isEmpty(ConfigProperties.getArgValue(ConfigProperties.NwArgs.LIFECYCLE))) {
                    body.put("lifecycle", ConfigProperties.getArgValue(ConfigProperties.NwArgs.LIFECYCLE));
                    NwServerLogger.startup(() -> "Generating with lifecycle: " + ConfigProperties.getArgValue(ConfigProperties.NwArgs.LIFECYCLE));
                }
            }
            // Sends the JSON body with PUT. Try-with-resources closes the Response on every
            // branch.
            try (Response res = target.request(MediaType.APPLICATION_JSON).header(HttpHeaders.AUTHORIZATION, header)
                    .put(Entity.entity(body.toJson(), MediaType.APPLICATION_JSON), Response.class)) {
                String data = null;
                // If the body cannot be read, data becomes "" and the status code alone decides
                // the outcome.
                try {
                    @SuppressWarnings("null")
                    String d = res.readEntity(String.class);
                    data = d;
                } catch (Exception ex) {
                    data = "";
                    NwServerLogger.error(() -> "Failed to get appdoc - exception - " + ex.getMessage(), ex);
                }
                // A 200 with an empty body does not match here and reaches the final branch as an
                // unknown error.
                if (res.getStatus() == HttpURLConnection.HTTP_OK && !StringUtils.isEmpty(data)) {
                    Document doc = Document.parse(data);
                    // Stamp is removed from the top level and from the nested
                    // DetailAppGenerationPayload when it is present.
                    doc.remove("Stamp");
                    Document doc2 = (Document) doc.get("DetailAppGenerationPayload");
                    if (doc2 != null) {
                        doc2.remove("Stamp");
                    }
                    return doc;
                } else if (res.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                    Document doc = new Document();
                    doc.put("FAILED", true);
                    doc.put("REASON", data);
                    return doc;
                } else if (res.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Document doc = new Document();
                    doc.put("FAILED", true);
                    doc.put("REASON", "401 " + data);
                    return doc;
                } else {
                    String dataFinal = data;
                    NwServerLogger.error(() -> "Failed to get appdoc: " + res.getStatus() + " - " + dataFinal);
                    // The outer catch also catches this exception, so the caller receives it
                    // wrapped as APPDOC_FAILED.
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.UNKNOWN_ERROR_WITH_CAUSE,
                        Integer.toString(res.getStatus()), data);
                }
            }
        } catch (Exception ex) {
            // Every failure in this block, including a JSON parse error and the unknown-status
            // case, ends up wrapped as APPDOC_FAILED with the original as its cause.
            NwServerLogger.error(() -> "Failed to get appdoc - exception - " + ex.getMessage(), ex);
            throw new NwSysGenerationException(ex, true, NwSysGenerationException.ErrorCode.APPDOC_FAILED);
        }
    }

    /**
     * Strict form: a missing schema throws UNABLE_TO_READ_TABLE instead of returning null.
     */
    public static Document readSchema(NwContext nwCtx, String name, String life) throws NwException {
        return readSchema(nwCtx, name, life, false);
    }

    /**
     * Reads the TableSchemas record named name in lifecycle life and expands it in place with
     * NwFetch.expandTable before returning it. When no record matches, it returns null if
     * acceptNull is set and throws UNABLE_TO_READ_TABLE otherwise.
     */
    public static @Nullable Document readSchema(@NonNull NwContext nwCtx, String name, String life, boolean acceptNull) throws NwException {
        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.loadSingleData(nwCtx, life, TABLE_SCHEMAS, "TableSchema", name,
                    BdmType.TENANTCORE, tableSchemaFieldTypes);
            if (nwquery.hasNext()) {
                Document doc = nwquery.getNextDocument();
                NwFetch.expandTable(nwCtx, life, doc, false);
                return doc;
            }
        }
        if (!acceptNull) {
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.UNABLE_TO_READ_TABLE, name);
        } else {
            return null;
        }
    }

    /**
     * Copies lifecycle, table name, audit flag, cardinality, and parent and primary fields from
     * schema onto doc, with missing strings becoming "" and CreateAudit copied as found. It also
     * stores the filtered lookups merged from the schema and its extension tables. For a
     * Relationship application, both ParentField and PrimaryField must be non-empty. This is
     * checked after doc is written, so doc is already changed when INVALID_TREE_APP is thrown.
     */
    static void assignTableFields(NwContext nwCtx, Document doc, Document schema, Document appSchema) throws NwException {
            doc.put("Lifecycle", DataUtils.getDocString(schema, "Lifecycle", ""));
            doc.put("TableSchema", DataUtils.getDocString(schema, "TableSchema", ""));
            doc.put(CREATE_AUDIT, schema.get(CREATE_AUDIT));
            doc.put(RELATIONSHIP_CARDINALITY, DataUtils.getDocString(schema, RELATIONSHIP_CARDINALITY, ""));
            doc.put(PARENT_FIELD, DataUtils.getDocString(schema, PARENT_FIELD, ""));
            doc.put(PRIMARY_FIELD, DataUtils.getDocString(schema, PRIMARY_FIELD, ""));
            doc.put(FILTERED_LOOKUPS, getAllFilteredLookups(nwCtx, schema));

            if (StringUtils.equals(appSchema.getString("ApplicationType"), RELATIONSHIP) &&
                    StringUtils.isAnyEmpty(doc.getString(PARENT_FIELD), doc.getString(PRIMARY_FIELD))) {
                throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_TREE_APP);
            }
    }

    /**
     * Starts from the schema's own FilteredLookups, treating a missing list as empty. It then
     * appends each extension table's FilteredLookups in the order the BDM processor returns the
     * extension tables.
     */
    private static List<Document> getAllFilteredLookups(NwContext nwCtx, Document schema) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, schema.getString("TableSchema", ""));
        List<Document> filteredLookups = DataUtils.getDocList(schema, FILTERED_LOOKUPS, new ArrayList<>());

        for (Document extensionTableDoc : bdm.getExtensionTableDocs()) {
            filteredLookups.addAll(DataUtils.getDocList(extensionTableDoc, FILTERED_LOOKUPS, new ArrayList<>()));
        }
        return filteredLookups;
    }

    /**
     * Picks the FilteredSchemaLookups list from schema or, for a Join table, from its primary join
     * table. Each lookup is run through processLinkMap with its FilterCriteria text, the
     * application fields and detail fetching. Lookups flagged Invalid because no editable
     * application field matched are dropped, and the list is stored on doc. A missing
     * PrimaryJoinSchema or join table raises NullPointerException with the given message.
     */
    public static void setDependentTableLookup(NwContext nwCtx, String life, Document doc, Document schema, List<Document> appFields) throws NwException {
        List<Document> filteredSchemaL;
        if (StringUtils.equals(schema.getString("TableSchemaType", ""), "Join")) {
            String primaryJoin = schema.getString("PrimaryJoinSchema");
            Objects.requireNonNull(primaryJoin, "No PrimaryJoinSchema for table: " + schema.getString("TableSchema", ""));
            Document tableDoc = TableSchemaUtils.readTable(nwCtx, primaryJoin);
            Objects.requireNonNull(tableDoc, "Could not find table " + primaryJoin);
            filteredSchemaL = tableDoc.getDocumentList("FilteredSchemaLookups");
        } else {
            filteredSchemaL = schema.getDocumentList("FilteredSchemaLookups");
        }
        // A null or empty list is stored on doc as is, without processing.
        if (!io.jsonwebtoken.lang.Collections.isEmpty(filteredSchemaL)) {
            for (Iterator<Document> entry = filteredSchemaL.iterator(); entry.hasNext(); ) {
                Document value = entry.next();
                // Any failure in a single lookup stops processing and is rethrown as
                // INVALID_FILTERED_TABLE_LOOKUP_WITH_CAUSE.
                try { processLinkMap(nwCtx, life, value, "FilterCriteria", appFields, true); }
                catch (NwException ex) { throw new NwSysGenerationException(ex, true, NwSysGenerationException.ErrorCode.INVALID_FILTERED_TABLE_LOOKUP_WITH_CAUSE); }
                if (value.getBoolean("Invalid", false)) {
                    // Removal goes through the iterator, so the list stored on doc below no longer
                    // holds invalid lookups.
                    entry.remove();
                }
            }
        }
        doc.put("FilteredSchemaLookups", filteredSchemaL);
    }

    /**
     * Applies synonyms and defaults from schemaDoc to fieldDoc. When named, the Validation and
     * FieldFormat records are embedded as ValidatorDetails and FieldFormatDetails, and a failed
     * read becomes DATA_TYPE_VALIDATION_ERROR or DATA_TYPE_FIELD_FORMAT_ERROR for the data item.
     * For a named lookup it reads the Lookups record, whose failure is not wrapped, and sets
     * LookupIcons.
     */
    public static void prepFieldData(NwContext nwCtx, Document appField, Document fieldDoc, Document schemaDoc) throws NwException {
        DataItemUtilities.setSynonyms(fieldDoc, schemaDoc);
        DataItemUtilities.processDefaults(fieldDoc);
        if (!StringUtils.isEmpty(fieldDoc.getString("Validation"))) {
            try { fieldDoc.put("ValidatorDetails", readRelated(nwCtx, "Validations", "Validation", fieldDoc.getString("Validation"), fieldDoc.getString("DataItem"))); }
            catch (NwException ex) { throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.DATA_TYPE_VALIDATION_ERROR, fieldDoc.getString("DataItem")); }
        }
        if (!StringUtils.isEmpty(fieldDoc.getString("FieldFormat"))) {
            try { fieldDoc.put("FieldFormatDetails", readRelated(nwCtx, "FieldFormat", "FieldFormat", fieldDoc.getString("FieldFormat"), fieldDoc.getString("DataItem"))); }
            catch (NwException ex) { throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.DATA_TYPE_FIELD_FORMAT_ERROR, fieldDoc.getString("DataItem")); }
        }

        if (!StringUtils.isEmpty(fieldDoc.getString("LookupName"))) {
            Document lookupDoc = readRelated(nwCtx, "Lookups", "LookupName", fieldDoc.getString("LookupName"), fieldDoc.getString("DataItem"));
            boolean icons = lookupDoc.getBoolean("LookupApplyIconAndColors", false);
            String desc = lookupDoc.getString("LookupDisplay");
            fieldDoc.put("LookupIcons", icons);

            // The lookup name is dropped only for a read-only field whose lookup displays Value
            // without icons and is not Multiple. For example, display Value, no icons, ReadOnly
            // true and type Single removes LookupName, while type Multiple keeps it.
            if (StringUtils.equals(desc, "Value") && !icons && appField.getBoolean("ReadOnly", false) && !StringUtils.equals(fieldDoc.getString("LookupType"), "Multiple")) {
                fieldDoc.remove("LookupName");
            }
        }
    }

    /**
     * Same steps as the Document variant, except that the read-only flag is passed in directly and
     * synonyms are taken from the application definition.
     */
    public static void prepFieldData(NwContext nwCtx, boolean isReadOnly, Document fieldDoc,
                                     ApplicationDefinition appSchema) throws NwException {
        // The application definition is converted to a Document because setSynonyms is given
        // Documents in both variants.
        Document appDoc = NwDataUtils.objectToDocument(appSchema);
        DataItemUtilities.setSynonyms(fieldDoc, appDoc);
        DataItemUtilities.processDefaults(fieldDoc);
        if (!StringUtils.isEmpty(fieldDoc.getString("Validation"))) {
            try { fieldDoc.put("ValidatorDetails",
                    readRelated(nwCtx, "Validations", "Validation",
                            fieldDoc.getString("Validation"), fieldDoc.getString("DataItem"))); }
            catch (NwException ex) { throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.DATA_TYPE_VALIDATION_ERROR, fieldDoc.getString("DataItem")); }
        }
        if (!StringUtils.isEmpty(fieldDoc.getString("FieldFormat"))) {
            try { fieldDoc.put("FieldFormatDetails",
                    readRelated(nwCtx, "FieldFormat", "FieldFormat",
                            fieldDoc.getString("FieldFormat"), fieldDoc.getString("DataItem"))); }
            catch (NwException ex) { throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.DATA_TYPE_FIELD_FORMAT_ERROR, fieldDoc.getString("DataItem")); }
        }

        if (!StringUtils.isEmpty(fieldDoc.getString("LookupName"))) {
            Document lookupDoc = readRelated(nwCtx, "Lookups", "LookupName", fieldDoc.getString("LookupName"), fieldDoc.getString("DataItem"));
            boolean icons = lookupDoc.getBoolean("LookupApplyIconAndColors", false);
            String desc = lookupDoc.getString("LookupDisplay");
            fieldDoc.put("LookupIcons", icons);

            if (StringUtils.equals(desc, "Value") && !icons && isReadOnly && !StringUtils.equals(fieldDoc.getString("LookupType"), "Multiple")) {
                fieldDoc.remove("LookupName");
            }
        }
    }

    /**
     * Looks up the best synonym translation for dataItem using the current application's
     * SystemGroup, ProductModule and ApplicationName, taken from the context-cached app document.
     * It returns HelpText and Label. When these are empty, it falls back to the localized
     * MISSING_HELP_TEXT message and to the raw data-item name. An NwException is rethrown as the
     * unchecked GenerationRuntimeException.
     */
    public static @NonNull Document getHelpText(@NonNull NwContext nwCtx, @NonNull String dataItem) {
        try {
            Document appDoc = getAppDocFromContext(nwCtx, nwCtx.getApplication());
            FieldQualifier field = new FieldQualifier(dataItem, null, null, null);
            DataItemTranslation dataItemTranslation = DataItemUtilities.getBestSynonymTranslation(nwCtx, field, appDoc.getString("SystemGroup", ""), appDoc.getString("ProductModule", ""), appDoc.getString("ApplicationName", ""));
            Document returnDoc = new Document();
            if (StringUtils.isNotEmpty(dataItemTranslation.getHelpText())) {
                returnDoc.put("HelpText", dataItemTranslation.getHelpText());
            } else {
                returnDoc.put("HelpText", NwSysGenerationException.ErrorCode.MISSING_HELP_TEXT.getErrorMessage(nwCtx.getLocale(), dataItem));
            }
            if (StringUtils.isNotEmpty(dataItemTranslation.getLongLabelTranslation())) {
                returnDoc.put("Label", dataItemTranslation.getLongLabelTranslation());
            } else {
                returnDoc.put("Label", dataItem);
            }
            return returnDoc;
        } catch (NwException ex) {
            throw new GenerationRuntimeException(ex, true, GenerationRuntimeException.ErrorCode.ERROR_FETCHING_HELP_TEXT, dataItem);
        }
    }

    /**
     * Caches the application document in the context under "ApplicationDocument-" plus the name,
     * so each app is fetched only once per context, using the context's lifecycle. A null or empty
     * name caches an empty Document, and a null name is stored under "ApplicationDocument-null".
     * If the stored value reads back as null, an empty Document is returned.
     */
    public static @NonNull Document getAppDocFromContext(NwContext nwCtx, String appName) throws NwException {
        String appDocName = "ApplicationDocument-" + appName;
        if (!nwCtx.hasProperty(appDocName)) {
            if (StringUtils.isNotEmpty(appName)) {
                GenerationPrep gp = new GenerationPrep();
                Document appDoc = gp.fetchAppDoc(nwCtx, null, appName, nwCtx.getLifecycle());
                nwCtx.setProperty(appDocName, appDoc);
            } else {
                nwCtx.setProperty(appDocName, new Document());
            }
        }
        return nwCtx.getProperty(Document.class, appDocName) != null ? nwCtx.getProperty(Document.class, appDocName) : new Document();
    }

    /**
     * Settings tables keep their fields under SettingsFields, and all other tables under Fields.
     * The result is null when that key is absent, and a null tableDoc raises NullPointerException.
     */
    public static List<Document> getFieldsForTable(Document tableDoc) {
        List<Document> mergedTableFields = null;
        Objects.requireNonNull(tableDoc, "No table record provided in GenerationUtilities.");
        if (StringUtils.equals(tableDoc.getString("TableSchemaType", ""), "Settings")) {
            mergedTableFields = tableDoc.getDocumentList("SettingsFields");
        } else {
            mergedTableFields = tableDoc.getDocumentList("Fields");
        }
        return mergedTableFields;
    }

    /**
     * True when the field's list-view display option is one of the five listed values. It is also
     * true when the app style is card and the field has both Row and Column. && binds tighter than
     * ||, so the card test is a separate alternative. For example, an empty option with a card
     * style, Row "1" and Column "" gives false.
     */
    public static boolean fieldIsAvailableOnListView(Document listViewField, String appStyle) {
        return StringUtils.equalsAny(DataUtils.getDocString(listViewField, LIST_FIELD_DISPLAY_OPTION, ""),
                ListViewDisplayOption.PRIMARY.getValue(),
                ListViewDisplayOption.AVAILABLE.getValue(),
                ListViewDisplayOption.AVAILABLE_HIDDEN.getValue(),
                ListViewDisplayOption.EXPANSION.getValue(),
                ListViewDisplayOption.PRIMARY_TREE.getValue()) ||
                StringUtils.equals(appStyle, ApplicationStyle.CARD.getValue()) &&
                        !StringUtils.isAnyEmpty(listViewField.getString(ROW), listViewField.getString(COLUMN));
    }

    /**
     * Returns the names from getDetailApps as a read-only set. Duplicate names collapse into one,
     * and an entry without DetailApplication adds null.
     */
    public static @NonNull Set<String> getDetailAppNames(Document appRecord) throws NwSysGenerationException {
        List<Document> detailAppDocs = getDetailApps(appRecord);
        Set<String> detailAppNames = new HashSet<>();
        detailAppDocs.forEach(app -> detailAppNames.add(app.getString("DetailApplication")));

        return java.util.Collections.unmodifiableSet(detailAppNames);
    }

    /**
     * Throws MISSING_DETAIL_DEFINITION when there is neither a DetailApplications list nor a
     * DetailApplication name. Otherwise it returns the list, or, when the list is absent or empty,
     * an immutable one-entry list built from the DetailApplication name.
     */
    public static @NonNull List<Document> getDetailApps(@NonNull Document appRecord) throws NwSysGenerationException {
        if (isMissingADetailApplication(appRecord)) {
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.MISSING_DETAIL_DEFINITION);
        }
        List<Document> detailApps = appRecord.getDocumentList(DETAIL_APPLICATIONS);
        if (io.jsonwebtoken.lang.Collections.isEmpty(detailApps)) {
            detailApps = List.of(new Document("DetailApplication", appRecord.getString("DetailApplication")));
        }
        return detailApps;
    }

    /**
     * An application record counts as missing a detail app only when the list is absent or empty
     * and the single name is also empty.
     */
    private static boolean isMissingADetailApplication(@NonNull Document appRecord) {
        return (!appRecord.containsKey(DETAIL_APPLICATIONS) ||
                appRecord.getDocumentList(DETAIL_APPLICATIONS).isEmpty()) &&
                StringUtils.isEmpty(appRecord.getString("DetailApplication"));
    }

    /**
     * True only when the table is secondary and generation mode is on.
     */
    public static boolean fieldShouldHaveJoinSyntax(boolean isSecondaryTable, boolean genMode) {
        return isSecondaryTable && genMode;
    }
}
