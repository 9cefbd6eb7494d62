/*
 * Checks an update to a release-managed configuration record against its stored copy.
 * releaseUpdateCheck loads the stored record by nwId and works out whether the caller may change
 * release assignments. It then dispatches by table name to comparisons of stored and incoming
 * data. Fields, logic block actions and security groups are compared by ReleaseManagementCheckIn
 * with CallType.UPDATE, while lookup keys and automatic number definitions are checked here. A
 * broken rule surfaces as NwSysReleaseManageException, and the check returns normally otherwise.
 */
package net.sysaza.dataaccess.ReleaseManagement;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysReleaseManageException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ReleaseManagementUpdate {

    private static final String LOOKUP_KEYS = "LookupKeys";
    private static final String FIELDS = "Fields";
    private static final String RELEASE_WITH = "ReleasedWith";
    private static final String SETTINGS_FIELDS = "SettingsFields";
    private static final String LOGIC_BLOCK_DATA = "LogicBlockData";
    private static final String WORKFLOW_INSTANCE = "znwWorkflowInstance";
    private static final String LOGIC_BLOCK_ACTIONS = "LogicBlockActions";
    private static final String TABLE_TYPE = "TableSchemaType";
    private static final String SETTINGS = "Settings";

    private static final String DEPENDENT_FIELD_ONE = "CategoryField";
    private static final String DEPENDENT_FIELD_TWO = "CategoryField2";
    private static final String DEPENDENT_VALUE_ONE = "CategoryValue";
    private static final String DEPENDENT_VALUE_TWO = "CategoryValue2";
    private static final String TABLE_SCHEMA = "TableSchema";
    private static final String DATA_ITEM = "DataItem";
    private static final String LOOKUP_VALUE = "LookupValue";
    /**
     * Only these table schema names are checked; any other name makes releaseUpdateCheck return at
     * once.
     */
    private static final Set<String> releaseManageTables = new HashSet<>(
        Arrays.asList("LogicBlocks", "TableSchemas", "Lookups", "AutomaticNumberDefinition", "AppSettings", "Applications"));

    /**
     * Names the lookup key collection and the TENANTCOREADMIN store it lives in, for the low-level
     * query in maintainReleaseLookups; one instance is shared by every call.
     */
    private static final Map.Entry<String, BdmType> lookupKeysEntry = new AbstractMap.SimpleEntry<>(LOOKUP_KEYS, BdmType.TENANTCOREADMIN);

    /**
     * All members are static, so the class is never instantiated.
     */
    private ReleaseManagementUpdate() {

    }

    /*
     * This function compares the release data in the passed in documents. Basically what this function does is get the original document and
     * pass into the maintainRelease functions. It now has all the release fields and the updated document release fields and makes the proper
     * checks
     */
    public static void releaseUpdateCheck(NwContext nwCtx, Document doc, String tableSchema) throws NwException {

        if (!releaseManageTables.contains(tableSchema)) {
            return;
        }

        String originalNwId = doc.getString("nwId");
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableSchema);

        // Both the connection and the streamed result set stay open while the comparisons run, and
        // try-with-resources closes them even when a comparison throws.
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
                NwDbQueryResultSet query = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableSchema).setStreamMode(true)
                        .setFilterCriteria(new Document("nwId", originalNwId)).build().execute(connect)) {

            // When no stored record matches the incoming nwId, there is nothing to compare
            // against, so no check is made.
            if (query.hasNext()) {

                // Only the first matching stored record is used as the baseline.
                Document originalData = query.next();

                boolean originalReadAccess = nwCtx.getFullAccessRead();
                boolean originalUpdateAccess = nwCtx.getFullAccessUpdate();
                Set<RestrictedField> restrictedFields;

                // Restricted fields are fetched with full read and update access switched off; the
                // finally block restores the earlier flags even if the lookup throws, so the
                // context is never left changed.
                try {
                    nwCtx.setFullAccessRead(false);
                    nwCtx.setFullAccessUpdate(false);

                    // The workflow instance comes from the incoming document, not from the stored
                    // one.
                    restrictedFields = nwCtx.getPermRole().getRestrictedFields(nwCtx, tableSchema, BdmProcessor.createBdmProcessor(nwCtx, tableSchema),
                            1, doc.getDocument(WORKFLOW_INSTANCE));
                } finally {
                    nwCtx.setFullAccessRead(originalReadAccess);
                    nwCtx.setFullAccessUpdate(originalUpdateAccess);
                }

                // Release changes are allowed unless any restriction targets the ReleasedWith
                // item. For example, restrictions on Name and ReleasedWith give false, and one
                // match is enough.
                boolean subTableAccess = true;

                for (RestrictedField rf : restrictedFields) {

                    if (StringUtils.equals(rf.getFilterDataItemName(), RELEASE_WITH)) {
                        subTableAccess = false;
                    }
                }

                updateDecisionBlock(nwCtx, doc, originalData, tableSchema, subTableAccess);
            }
        }
    }

    /**
     * The table names are distinct, so at most one branch runs. Lookups and
     * AutomaticNumberDefinition get no security group check, and Applications and AppSettings get
     * only that check.
     */
    private static void updateDecisionBlock(NwContext nwCtx, Document doc, Document originalData, String tableSchema, boolean subTableAccess)
            throws NwException {

        if (StringUtils.equals(tableSchema, "TableSchemas")) {
            tableReleaseUpdateCheck(doc, originalData, subTableAccess);
            ReleaseManagementCheckIn.maintainReleaseSecurityGroups(doc, originalData, "TableSchemas", subTableAccess);
        }
        if (StringUtils.equals(tableSchema, "LogicBlocks")) {
            logicBlockReleaseUpdateCheck(doc, originalData, subTableAccess);
            ReleaseManagementCheckIn.maintainReleaseSecurityGroups(doc, originalData, "LogicBlocks", subTableAccess);
        }
        if (StringUtils.equals(tableSchema, "Lookups")) {
            // The stored record's nwId is the header id that links its key rows, and the incoming
            // LookupKeys list is what they are compared with.
            maintainReleaseLookups(nwCtx, doc.getDocumentList(LOOKUP_KEYS), originalData.getString("nwId"), subTableAccess);
        }
        if (StringUtils.equals(tableSchema, "AutomaticNumberDefinition")) {
            maintainReleaseAutoNumbers(originalData, doc, subTableAccess);
        }
        if (StringUtils.equals(tableSchema, "Applications")) {
            ReleaseManagementCheckIn.maintainReleaseSecurityGroups(doc, originalData, "Applications", subTableAccess);
        }
        if (StringUtils.equals(tableSchema, "AppSettings")) {
            ReleaseManagementCheckIn.maintainReleaseSecurityGroups(doc, originalData, "AppSettings", subTableAccess);
        }

    }

    private static void logicBlockReleaseUpdateCheck(Document doc, Document originalData, boolean subTableAccess) throws NwException {
        Document originalLBData = originalData.getDocument(LOGIC_BLOCK_DATA);
        Document docLBData = doc.getDocument(LOGIC_BLOCK_DATA);
        // If either version lacks LogicBlockData, the logic block actions are not compared at all.
        if (originalLBData != null && docLBData != null) {
            ReleaseManagementCheckIn.maintainReleaseBlocks(originalLBData.getDocumentList(LOGIC_BLOCK_ACTIONS),
                    docLBData.getDocumentList(LOGIC_BLOCK_ACTIONS), ReleaseManagement.CallType.UPDATE, subTableAccess);
        }
    }

    private static void tableReleaseUpdateCheck(Document doc, Document originalData, boolean subTableAccess) throws NwException {
        // The table type is read from the stored record, so an update that changes the type is
        // still compared on the list the stored type selects: SettingsFields for Settings, Fields
        // otherwise.
        if (!StringUtils.equals(originalData.getString(TABLE_TYPE), SETTINGS)) {
            ReleaseManagementCheckIn.maintainReleaseFields(originalData.getDocumentList(FIELDS), doc.getDocumentList(FIELDS), ReleaseManagement.CallType.UPDATE,
                    subTableAccess);
        } else {
            ReleaseManagementCheckIn.maintainReleaseFields(originalData.getDocumentList(SETTINGS_FIELDS), doc.getDocumentList(SETTINGS_FIELDS),
                    ReleaseManagement.CallType.UPDATE, subTableAccess);
        }

    }

    private static void maintainReleaseLookups(NwContext nwCtx, List<Document> doc, String nwHeaderId, boolean hasAccess) throws NwException {

        // A missing LookupKeys list, or a header id that is null or empty, skips every lookup key
        // check.
        if (doc == null || StringUtils.isEmpty(nwHeaderId)) {
            return;
        }

        // Incoming keys are indexed by LookupValue; if two share a value, the later one wins.
        Map<String, Document> valueMap = new LinkedHashMap<>();
        for (Document childField : doc) {
            valueMap.put(childField.getString(LOOKUP_VALUE), childField);
        }

        // Reads the stored key rows whose nwHeaderId equals the header id, with that field typed
        // as an ID for the filter.
        try (NwDbConnection keyConnect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
                NwDbQueryResultSet keyResult = new NwDbQueryStatementLowLevelBuilder(nwCtx, lookupKeysEntry)
                        .setFieldTypeMap(Map.of("nwHeaderId", NwDataFieldType.ID)).setFilterCriteria(new Document("nwHeaderId", nwHeaderId))
                        .setStreamMode(true).build().execute(keyConnect)) {
            while (keyResult.hasNext()) {
                Document parentField = keyResult.next();

                String parentRelease = parentField.getString(RELEASE_WITH);
                // Stored keys with no release assigned may be changed or removed freely.
                if (StringUtils.isEmpty(parentRelease)) {
                    continue;
                }

                maintainReleaseLookupDecision(valueMap, parentField, parentRelease, hasAccess);

            }
        }
    }

    /**
     * Each stored key is matched to an incoming key by LookupValue. Incoming keys with no stored
     * counterpart are never examined here.
     */
    private static void maintainReleaseLookupDecision(Map<String, Document> valueMap, Document parentField, String parentRelease, boolean hasAccess) throws NwException {

        Document childField = valueMap.get(parentField.getString(LOOKUP_VALUE));

        if (childField != null) {
            // Check if the user has access to change
            if (!hasAccess && !StringUtils.equals(childField.getString(RELEASE_WITH), parentRelease)) {
                throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_CHANGE_LOOKUP_KEY_REL,
                        new String[] { parentField.getString(LOOKUP_VALUE), childField.getString(LOOKUP_VALUE) });
            }

        }
        // There was no mapping of key values on the release
        else {

            // A stored, released key missing from the incoming list counts as a deletion, which
            // only a caller with access may make.
            if (!hasAccess) {
                throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_LOOKUP_KEY_REL, new String[] { parentField.getString(LOOKUP_VALUE) });
            }
        }

    }

    /**
     * parentDoc is the stored definition and childDoc the incoming one. The checks stop early, in
     * order, for a null document, a stored definition with no release, or a caller with access.
     * After that the first mismatch throws: table schema, then data item, then the dependent
     * fields, then the dependent values.
     */
    private static void maintainReleaseAutoNumbers(Document parentDoc, Document childDoc, boolean subTableAccess) throws NwException {

        if (parentDoc == null || childDoc == null) {
            return;
        }

        if (StringUtils.isEmpty(parentDoc.getString(RELEASE_WITH))) {
            return;
        }

        if (subTableAccess) {
            return;
        }

        // Changing the target table of a released number definition is reported as removing it
        // from that table's release, naming the stored table.
        if (!StringUtils.equals(parentDoc.getString(TABLE_SCHEMA), childDoc.getString(TABLE_SCHEMA))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_TABLE_REL, new String[] { parentDoc.getString(TABLE_SCHEMA) });
        }

        if (!StringUtils.equals(parentDoc.getString(DATA_ITEM), childDoc.getString(DATA_ITEM))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_DATA_ITEM_REL, new String[] { parentDoc.getString(DATA_ITEM) });

        }

        verifyDepFields(parentDoc, childDoc);

        verifyDepValues(parentDoc, childDoc);

    }

    private static void verifyDepFields(Document parentDoc, Document childDoc) throws NwException {
        String parentDepField = parentDoc.getString(DEPENDENT_FIELD_ONE);
        String childDepField = childDoc.getString(DEPENDENT_FIELD_ONE);

        // Nulls and empty strings count as the same here. The first test catches a value set on
        // one side only, so stored Region and incoming empty gives CANNOT_CHANGE_EMPTY_FIELDS. The
        // second test catches two different non-empty values, so stored Region and incoming
        // Country gives CANNOT_DELETE_DEP_FIELD_REL naming Region.
        if ((StringUtils.isEmpty(parentDepField) && StringUtils.isNotEmpty(childDepField))
                || (StringUtils.isNotEmpty(parentDepField) && StringUtils.isEmpty(childDepField))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_CHANGE_EMPTY_FIELDS, new String[] { "Dependent Field 1" });
        }

        if (!StringUtils.equals(StringUtils.defaultString(parentDepField), StringUtils.defaultString(childDepField))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_DEP_FIELD_REL, new String[] { parentDepField });
        }

        // The second dependent field follows the same two steps with its own error code.
        String parentDepField2 = parentDoc.getString(DEPENDENT_FIELD_TWO);
        String childDepField2 = childDoc.getString(DEPENDENT_FIELD_TWO);

        if ((StringUtils.isEmpty(parentDepField2) && StringUtils.isNotEmpty(childDepField2))
                || (StringUtils.isNotEmpty(parentDepField2) && StringUtils.isEmpty(childDepField2))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_CHANGE_EMPTY_FIELDS, new String[] { "Dependent Field 2" });

        }

        if (!StringUtils.equals(StringUtils.defaultString(parentDepField2), StringUtils.defaultString(childDepField2))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_DEP_FIELD2_REL, new String[] { parentDepField2 });
        }
    }

    /**
     * Mirrors verifyDepFields for the two dependent values: a value set on one side only is
     * reported first, then two different values. A null on one side and an empty string on the
     * other passes.
     */
    private static void verifyDepValues(Document parentDoc, Document childDoc) throws NwException {

        String parentDepVal = parentDoc.getString(DEPENDENT_VALUE_ONE);
        String childDepVal = childDoc.getString(DEPENDENT_VALUE_ONE);

        if ((StringUtils.isEmpty(parentDepVal) && StringUtils.isNotEmpty(childDepVal))
                || (StringUtils.isNotEmpty(parentDepVal) && StringUtils.isEmpty(childDepVal))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_CHANGE_EMPTY_FIELDS, new String[] { "Dependent Value 1" });
        }

        if (!StringUtils.equals(StringUtils.defaultString(parentDepVal), StringUtils.defaultString(childDepVal))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_DEP_VAL_REL, new String[] { parentDepVal });
        }

        // The second dependent value is checked only after the first one matches.
        String parentDepVal2 = parentDoc.getString(DEPENDENT_VALUE_TWO);
        String childDepVal2 = childDoc.getString(DEPENDENT_VALUE_TWO);

        if ((StringUtils.isEmpty(parentDepVal2) && StringUtils.isNotEmpty(childDepVal2))
                || (StringUtils.isNotEmpty(parentDepVal2) && StringUtils.isEmpty(childDepVal2))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_CHANGE_EMPTY_FIELDS, new String[] { "Dependent Value 2" });

        }

        if (!StringUtils.equals(StringUtils.defaultString(parentDepVal2), StringUtils.defaultString(childDepVal2))) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_DEP_VAL2_REL, new String[] { parentDepVal2 });
        }
    }
}
