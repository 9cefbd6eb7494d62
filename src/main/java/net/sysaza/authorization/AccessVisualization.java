/*
 * Builds nested label/children documents that show what the current user's roles permit, for
 * display as trees. visualize always stores an unfiltered tree of every role from the context.
 * When the request names a TableSchema, it also stores a second tree holding only the rules for
 * that table. In both trees each role node holds a Permissions node and then, recursively, one
 * node per child role read from RoleRelationships. PermissionsHandler splits each permission into
 * row, workflow, organization and field rules, which become table nodes with labels such as "
 * Read, Update". The filtered path reads the static fields bdmOrgField and workflowEnabled, which
 * visualize sets just before building that tree.
 */
package net.sysaza.authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AccessVisualization {
    /**
     * This Class Builds the AccessVisualization Object Tree.
     *
     */

    private static final String LABEL = "label";
    /**
     * Table name given to the query builder when restricted-field profiles are looked up.
     */
    private static final String RES_FIELDS = "RestrictedFields";
    private static final String EXPANDED = "expanded";
    private static final String CHILDREN = "children";
    private static final String ROLES = "roles";
    private static final String PERMISSION = "Permission";
    /**
     * Prefix of the error logged when an active role row has no PermissionsList.
     */
    private static final String INVALID_ROLE = "Invalid role - no permissions: ";
    /**
     * Each access fragment starts with a space and ends with a comma, so " Read," + " Update,"
     * gives " Read, Update,"; the builders then cut the last character, leaving " Read, Update".
     */
    private static final String READ = " Read,";
    private static final String INSERT = " Insert,";
    private static final String UPDATE = " Update,";
    /**
     * Label used by every rule builder when none of its access flags is set.
     */
    private static final String NO_ACCESS = "No Access";
    private static final String WORKFLOW = "Workflow";
    private static final String DELETE = " Delete,";
    private static final String TABLE_ICON = "fa-lg fa-table";
    private static final String WF_ICON = "fa-lg fa-angle-double-right text-success";
    /**
     * Returned by buildOrgTableRule as the whole rule label when the filtered table has no org
     * field; getTableOrgRowRuleInfo compares against it to stop after one such node.
     */
    private static final String NO_ORG_FIELD = "The table does not have a defined Org Unit field";
    /**
     * Roles, RoleRelationships and RestrictedFields are all read with the CLOUDCOREADMIN type.
     */
    private static final BdmType ROLES_TABLE_TYPE = BdmType.CLOUDCOREADMIN;
    private static final BdmType ROLE_RELATIONSHIPS_TABLE_TYPE = BdmType.CLOUDCOREADMIN;
    private static final BdmType RESTRICTED_FIELDS_TABLE_TYPE = BdmType.CLOUDCOREADMIN;
    /**
     * Field types passed to loadSingleData when Roles rows are read; PermissionsList is loaded as
     * a subtable so getDocumentList can return its entries.
     */
    private static final Map<String, NwDataFieldType> roleFieldTypes = Map.of(
            "Role", NwDataFieldType.TEXT,
            "Active", NwDataFieldType.TRUEFALSE,
            "PermissionsList", NwDataFieldType.SUBTABLE,
            "nwId", NwDataFieldType.ID
    );
    /**
     * Field types for RoleRelationships reads; only the parent and child role names are needed.
     */
    private static final Map<String, NwDataFieldType> roleRelationshipsFieldTypes = Map.of(
            "ParentRoleName", NwDataFieldType.TEXT,
            "ChildRoleName", NwDataFieldType.TEXT
    );
    /**
     * Field types for Directory lookups by nwId in getOrgName.
     */
    private static final Map<String, NwDataFieldType> directoryFieldTypes = Map.of(
            "nwId", NwDataFieldType.ID
    );
    /**
     * Org field of the table being filtered, set by visualize; null means the table has no org
     * field, which buildOrgTableRule and processTableRules both test. The value is shared by all
     * callers and stays valid only within one synchronized visualize call.
     */
    private static String bdmOrgField;
    /**
     * Set by visualize only when a TableSchema is given, which is also the only path that reads
     * it; it is unboxed in the filtered getInheritedRoles.
     */
    private static Boolean workflowEnabled;

    // No instances of this class are allowed
    private AccessVisualization() {
    }

    /**
     * Synchronized because bdmOrgField and workflowEnabled are class-wide and must not change
     * while a filtered tree is built. znwTreeAccessVisualization is always written;
     * znwTreeVisualizeTable is set to null when the request has no TableSchema.
     */
    public static synchronized void visualize(NwContext nwCtx, Document doc) throws NwException {
        Document result = getInheritedRoles(nwCtx, nwCtx.getRoleList());
        doc.put("znwTreeAccessVisualization", result);

        Document tableResults = null;
        Document data = null;
        // getString gives null when the key is missing, and StringUtils.isEmpty treats null and ""
        // the same, so both skip the filtered tree.
        String filterTableName = doc.getString("TableSchema");
        if (!StringUtils.isEmpty(filterTableName)) {
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, filterTableName);
            // Both static fields must be set before the filtered getInheritedRoles call below,
            // which reads them.
            bdmOrgField = bdm.getOrgField();
            workflowEnabled = bdm.isWorkflowEnabled(nwCtx);
            // In a dev zone a tenant table gets one explanatory leaf instead of the rule tree, and
            // no role queries are run for it.
            if (nwCtx.getZoneData().getDevZone(nwCtx) && bdm.getBdmType() == BdmType.TENANT) {
                data = new Document("data", Arrays.asList(new Document(LABEL, "You are in a dev zone and the table is of type tenant. The user has full access.")));
            } else {
                tableResults = getInheritedRoles(nwCtx, nwCtx.getRoleList(), filterTableName);
                if (tableResults.isEmpty()) {
                    data = new Document("data", Arrays.asList(new Document(LABEL, "No Access Rules")));
                } else {
                    data = tableResults;
                }
            }
        }
        // Holds null when no TableSchema was given.
        doc.put("znwTreeVisualizeTable", data);
    }

    /* Every different role becomes the first level of the tree. The permissions
     * of that role and its inherited child roles are nested beneath it, and each
     * permission is split into its rule types and the tables they apply to.
     */
    private static Document getInheritedRoles(NwContext nwCtx, List<String> roleIn) throws NwSysAuthorizationException {
        Document result = null;
        List<Document> roleDocs = new ArrayList<>();

        try (MetadataQuery nwquery = new MetadataQuery()) {
            // Null or blank role names are skipped, so they add no node.
            for (String role : roleIn) {
                if (!StringUtils.isEmpty(role)) {
                    roleDocs.add(getInheritedRolesHelper(nwCtx, role));
                }
            }
            // The role nodes are wrapped under "data", which is the shape the caller stores.
            result = new Document("data", roleDocs);
        } catch (Exception ex) {
            // Any failure below, including the specific codes thrown by the helpers, is reported
            // only as INHERITED_ROLES.
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INHERITED_ROLES);
        }

        return (result);
    }

    /**
     * Builds one role node by recursion: the first child is always the Permissions node, followed
     * by a node for each child role listed in RoleRelationships with this role as parent.
     * Recursion ends at roles that are never a parent.
     */
    private static Document getInheritedRolesHelper(NwContext nwCtx, String role) throws NwSysAuthorizationException {

        Document temp = new Document(LABEL, role);
        temp.put(EXPANDED, true);
        temp.put("icon", "fa-lg fa-user-secret text-primary");

        List<String> children = new ArrayList<>();
        List<Document> childrenDocs = new ArrayList<>();
        // Added first, so the Permissions node always comes before the child role nodes.
        childrenDocs.add(getPermissions(nwCtx, role));

        try (MetadataQuery nwquery = new MetadataQuery()) {
            // Reads the RoleRelationships rows whose ParentRoleName equals this role; the null
            // second argument contrasts with getOrgName, which passes the context lifecycle.
            nwquery.loadSingleData(nwCtx,
                    null,
                    "RoleRelationships",
                    "ParentRoleName",
                    role,
                    ROLE_RELATIONSHIPS_TABLE_TYPE,
                    roleRelationshipsFieldTypes);
            // All child names are collected before any recursion starts, so each nested call works
            // from a finished list.
            while (nwquery.hasNext()) {
                Document doc = nwquery.getNextDocument();
                children.add(doc.getString("ChildRoleName"));
            }

            for (String child : children) {
                childrenDocs.add(getInheritedRolesHelper(nwCtx, child));
            }
        } catch (Exception ex) {
            // Errors raised inside the recursion, such as INVALID_ROLE from getPermissions, are
            // also reported here as a RoleRelationships query error.
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.TABLE_QUERY_ERROR, "RoleRelationships");
        }

        if (!childrenDocs.isEmpty()) {
            temp.put(CHILDREN, childrenDocs);
            // The role node stays expanded only while every child is expanded; the first child
            // with expanded=false collapses it. Every child carries EXPANDED, because both
            // getPermissions and this method set it.
            Boolean makeExpanded = true;
            for (Document tempChild : childrenDocs) {
                    if(tempChild.get(EXPANDED).equals(false)){
                        makeExpanded=false;
                        break;
                    }
            }
            if(!makeExpanded) {
                temp.replace(EXPANDED, false);
            }
            return (temp);
        } else {
            return (temp);
        }
    }

    /**
     * Reads the Roles rows for the role and adds one permission node per entry in each active
     * row's PermissionsList. A missing PermissionsList throws INVALID_ROLE, but the catch below
     * turns that into a Roles query error.
     */
    private static Document getPermissions(NwContext nwCtx, String role) throws NwSysAuthorizationException {
        Document result = new Document(LABEL, "Permissions");
        result.put(EXPANDED, true);
        result.put("icon", "fa-lg fa-unlock-alt text-success");
        List<Document> permDocs = new ArrayList<>();

        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.loadSingleData(nwCtx,
                    null,
                    ROLES,
                    "Role",
                    role,
                    ROLES_TABLE_TYPE,
                    roleFieldTypes);
            while (nwquery.hasNext()) {
                Document doc = nwquery.getNextDocument();
                // A row without an Active value counts as inactive because of the false default.
                if (!doc.getBoolean("Active", false)) {
                    // If role is not active, skip processing it
                    continue;
                }
                List<Document> permList = doc.getDocumentList("PermissionsList");
                if (permList == null) {
                    NwServerLogger.error(INVALID_ROLE + role);
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ROLE,
                            role,
                            "This role has no permissions");
                }

                processPermList(nwCtx, permList, permDocs);
            }
        }catch (Exception e){
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.TABLE_QUERY_ERROR, "Roles");
        }
        // CHILDREN is set even when the list is empty, so the Permissions node always appears.
        result.put(CHILDREN, permDocs);
        return (result);
    }

    /**
     * Adds one node per permission entry. Each node always gets the five rule-type children Row,
     * Workflow, Organization, Action and Application in that order, including the ones that end up
     * empty.
     */
    private static void processPermList(NwContext nwCtx, List<Document> permList, List<Document> permDocs) {
        for (Document entry : permList) {

            // the permission level of the tree
            Document permDoc = new Document(LABEL, entry.getString(PERMISSION));
            // and now, the way each perm's tables section is organized
            permDoc.put("icon", "fa-lg fa-key text-warning");
            List<Document> ruleTypes = new ArrayList<>();

            Document rowType = new Document(LABEL, "Row");
            rowType.put("icon", "fa-lg fa-database text-info");
            Map<String, Document> rowTables = new HashMap<>();
            Map<String, Document> resFields = new HashMap<>();

            Document workflowType = new Document(LABEL, WORKFLOW);
            workflowType.put("icon", WF_ICON);
            Map<String, Document> workflowTables = new HashMap<>();

            Document orgType = new Document(LABEL, "Organization");
            orgType.put("icon", "fa-lg fa-building text-primary");

            Document actionType = new Document(LABEL, "Action");
            actionType.put("icon", "fa-lg fa-gear text-danger");
            Document applicationType = new Document(LABEL, "Application");
            applicationType.put("icon", "fa-lg fa-terminal");

            try {
                // A failure to load the handler is only logged; the permission node is still added
                // with the rule-type nodes built up to that point.
                PermissionsHandler perm = PermissionsHandler.createPermissionsHandler(nwCtx, entry.getString(PERMISSION));

                for (PermissionsRules value : perm.getRules()) {
                    if (value instanceof PermissionsStandardRowRules) {
                        // make a branch of Rules and attach it to the level of tableName
                        getStandardRowRuleInfo((PermissionsStandardRowRules) value, rowTables);
                        // add Rule+tableName trees to Row (end of branch to root)
                        rowType.put(CHILDREN, Arrays.asList(rowTables.values().toArray()));
                    } else if (value instanceof PermissionsWorkflowRowRules) {
                        getWorkFlowRowRuleInfo((PermissionsWorkflowRowRules) value, workflowTables);
                        // Same snapshot approach as Row: one node per table, each holding that
                        // table's workflow rule labels.
                        workflowType.put(CHILDREN, Arrays.asList(workflowTables.values().toArray()));
                    } else if (value instanceof PermissionsOrgRowRules) {
                        // Organization rules are listed by org name and are not grouped under
                        // tables.
                        processOrgRules(orgType, nwCtx, (PermissionsOrgRowRules) value);
                    } else if (value instanceof PermissionsFieldRules) {
                        // Field rules are gathered per table schema in resFields and attached to
                        // the row tables only after the loop.
                        getStandardFieldRuleInfo(nwCtx, (PermissionsFieldRules) value, resFields);
                    }
                }
                    // Runs after all rules are seen, so each table's Restricted Fields node joins
                    // its table node under Row. A table with field rules but no standard row rule
                    // has no table node, so its field rules are not shown.
                    processRestrictedFields(resFields, rowTables);
            } catch (NwException ex) {
                    NwServerLogger.error("Error with PermissionsHandler: " + ex.getMessage());
            }
            // Action and Application are added as labelled nodes with no children.
            ruleTypes.add(rowType);
            ruleTypes.add(workflowType);
            ruleTypes.add(orgType);
            ruleTypes.add(actionType);
            ruleTypes.add(applicationType);
            permDoc.put(CHILDREN, ruleTypes);
            permDocs.add(permDoc);
        }
    }

    /**
     * Makes sure orgType has a CHILDREN list and passes that same stored list on, so
     * getOrgRowRuleInfo's additions land directly in orgType.
     */
    private static void processOrgRules(Document orgType, NwContext nwCtx, PermissionsOrgRowRules value) throws NwSysAuthorizationException {
        if (orgType.containsKey(CHILDREN)) {
                getOrgRowRuleInfo(nwCtx, value, orgType.getDocumentList(CHILDREN));
        } else {
            List<Document> placeHolderChildren = new ArrayList<>();
            orgType.put(CHILDREN, placeHolderChildren);
            getOrgRowRuleInfo(nwCtx, value, orgType.getDocumentList(CHILDREN));
        }
    }

    /**
     * Builds one access label and adds it under the node for the rule's table schema or security
     * group name, creating that node on first use. Example: read and update give " Read, Update,",
     * then " Read, Update". No flags give "No Access". Several rules for one table stack under the
     * same node.
     */
    private static void getStandardRowRuleInfo(PermissionsStandardRowRules value, Map<String, Document> tables) {
        String rule = "";
        if (value.getAllowsRead()) {
            rule += READ;
        }
        if (value.getAllowsInsert()) {
            rule += INSERT;
        }
        if (value.getAllowsUpdate()) {
            rule += UPDATE;
        }
        if (value.getAllowsDelete()) {
            rule += DELETE;
        }
        if (StringUtils.isEmpty(rule)) {
            rule = NO_ACCESS;
        } else {
            rule = rule.substring(0, rule.length() - 1);
        }
        Document ruleDoc = new Document(LABEL, rule);
        if (tables.containsKey(value.getTableSchemaOrSecurityGroupName())) {
            tables.get(value.getTableSchemaOrSecurityGroupName()).getDocumentList(CHILDREN).add(ruleDoc);
        } else {
            Document tempTableDoc = new Document(LABEL, value.getTableSchemaOrSecurityGroupName());
            tempTableDoc.put("icon", TABLE_ICON);
            tempTableDoc.put(EXPANDED, true);
            List<Document> tempTableChildrenList = new ArrayList<>();
            tempTableChildrenList.add(ruleDoc);
            tempTableDoc.put(CHILDREN, tempTableChildrenList);
            tables.put(value.getTableSchemaOrSecurityGroupName(), tempTableDoc);
        }
    }

    /**
     * Like getStandardRowRuleInfo, with any workflow conditions added after the access flags.
     * Example: read only with type T gives " Read, Type: T,", then " Read, Type: T". With no
     * access flags but a workflow state, the label lists only the conditions instead of "No
     * Access".
     */
    private static void getWorkFlowRowRuleInfo(PermissionsWorkflowRowRules value, Map<String, Document> tables) {
        String rule = "";
        if (value.getAllowsRead()) {
            rule += READ;
        }
        if (value.getAllowsInsert()) {
            rule += INSERT;
        }
        if (value.getAllowsUpdate()) {
            rule += UPDATE;
        }
        if (value.getAllowsDelete()) {
            rule += DELETE;
        }
        if (value.getWorkflowType() != null) {
            rule += " Type: " + value.getWorkflowType() + ",";
        }
        if (value.getWorkflowState() != null) {
            rule += " From State: " + value.getWorkflowState() + ",";
        }
        if (value.getWorkflowStateType() != null) {
            rule += " From State Type: " + value.getWorkflowStateType() + ",";
        }
        if (StringUtils.isEmpty(rule)) {
            rule = NO_ACCESS;
        } else {
            rule = rule.substring(0, rule.length() - 1);
        }
        Document ruleDoc = new Document(LABEL, rule);
        if (tables.containsKey(value.getTableSchemaOrSecurityGroupName())) {
            tables.get(value.getTableSchemaOrSecurityGroupName()).getDocumentList(CHILDREN).add(ruleDoc);
        } else {
            Document tempTableDoc = new Document(LABEL, value.getTableSchemaOrSecurityGroupName());
            tempTableDoc.put("icon", TABLE_ICON);
            tempTableDoc.put(EXPANDED, true);
            List<Document> tempTableChildrenList = new ArrayList<>();
            tempTableChildrenList.add(ruleDoc);
            tempTableDoc.put(CHILDREN, tempTableChildrenList);
            tables.put(value.getTableSchemaOrSecurityGroupName(), tempTableDoc);
        }
    }

    /**
     * Adds one label per org id whose Directory record has a name; ids with no record or no name
     * add nothing.
     */
    private static void getOrgRowRuleInfo(NwContext nwCtx, PermissionsOrgRowRules value, List<Document> orgTypeChildren) throws NwSysAuthorizationException {
        String orgName;
        for (String orgId : value.getOrgNwIds()) {
            orgName = getOrgName(nwCtx, orgId);
            if(StringUtils.isEmpty(orgName)){
                continue;
            }
            String orgRule = buildOrgRule(value, orgName);
            Document orgRuleDoc = new Document(LABEL, orgRule);
            orgTypeChildren.add(orgRuleDoc);
        }
    }

    /**
     * Adds a label per named org under a single table node keyed by filterTable, whatever the
     * rule's own table. When bdmOrgField is null the first named org yields NO_ORG_FIELD, one node
     * is added and the loop stops, so that message appears once rather than once per org.
     */
    private static void getTableOrgRowRuleInfo(NwContext nwCtx, PermissionsOrgRowRules value, Map<String, Document> tables, String filterTable) throws NwSysAuthorizationException {
        String orgName;
        for (String orgId : value.getOrgNwIds()) {
            orgName = getOrgName(nwCtx, orgId);
            // Stays "" when the org has no name, so the break check below does not fire and the
            // loop goes on to the next id.
            String orgRule="";
            if (!StringUtils.isEmpty(orgName)) {
                orgRule = buildOrgTableRule(value, orgName);
                Document ruleDoc = new Document(LABEL, orgRule);
                if (tables.containsKey(filterTable)) {
                    tables.get(filterTable).getDocumentList(CHILDREN).add(ruleDoc);
                } else {
                    Document tempTableDoc = new Document(LABEL, filterTable);
                    tempTableDoc.put("icon", TABLE_ICON);
                    tempTableDoc.put(EXPANDED, true);
                    List<Document> tempTableChildrenList = new ArrayList<>();
                    tempTableChildrenList.add(ruleDoc);
                    tempTableDoc.put(CHILDREN, tempTableChildrenList);
                    tables.put(filterTable, tempTableDoc);
                }
            }
            if(StringUtils.equals(orgRule,NO_ORG_FIELD)){
                break;
            }
        }
    }

    /**
     * Looks up the Directory record with this nwId in the tenant data of the context's lifecycle,
     * using only the first match. It returns "" when there is no record or no Name subdocument. A
     * null NameName passes through, and callers treat it like "" through isEmpty.
     */
    private static String getOrgName(NwContext nwCtx, String orgId) throws NwSysAuthorizationException {
        String orgName;
        Document orgDoc = new Document();
        try (MetadataQuery nwQuery = new MetadataQuery()) {
            nwQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "Directory", "nwId", orgId, BdmType.TENANT, directoryFieldTypes);
            if (nwQuery.hasNext()) {
                orgDoc = nwQuery.getNextDocument();
            }
        } catch (Exception ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DIRECTORY_TABLE_QUERY);
        }
        // With no match, orgDoc is still the empty Document created above, so getDocument returns
        // null and the method yields "".
        Document nameDoc = orgDoc.getDocument("Name");
        if (nameDoc == null) {
            return "";
        } else {
            orgName = nameDoc.getString("NameName");
        }
        return orgName;
    }

    /**
     * Example: read and delete for org "North" give " Read, Delete," then " Read, Delete - North".
     * With no flags the label is "No Access" and the org name is left out.
     */
    private static String buildOrgRule(PermissionsOrgRowRules value, String orgName) {
        String rule = "";
        if (value.getAllowsRead()) {
            rule += READ;
        }
        if (value.getAllowsInsert()) {
            rule += INSERT;
        }
        if (value.getAllowsUpdate()) {
            rule += UPDATE;
        }
        if (value.getAllowsDelete()) {
            rule += DELETE;
        }
        if (StringUtils.isEmpty(rule)) {
            rule = NO_ACCESS;
        } else {
            rule = rule.substring(0, rule.length() - 1);
            rule = rule + " - " + orgName;
        }
        return rule;
    }

    /* Restricted fields are separate beasts.
     *
     * @param value. Standard-Field-Rule infrastructure
     * @param resFields. Restricted Fields branches per table schema; the profile of
     *      this rule is added with its access rule and the names of the data items
     *      found in the matching RestrictedFields records.
     */

    private static void getStandardFieldRuleInfo(NwContext nwCtx, PermissionsFieldRules value, Map<String, Document> resFields) throws NwSysAuthorizationException {
        // The data-item names are fetched before any label is built, so a failed query leaves
        // resFields unchanged.
        List<String> fields = new ArrayList<>();

        // A connection is opened for each field rule and closed by try-with-resources. Any
        // failure, including the exception from queryRestrictedFields, is reported as a
        // RestrictedFields query error.
        try (NwDbConnection myConn = NwDbConnection.getConnection(nwCtx, RESTRICTED_FIELDS_TABLE_TYPE, nwCtx.getZoneData())) {
            queryRestrictedFields(nwCtx, myConn, value, fields);
        } catch (Exception e) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.TABLE_QUERY_ERROR, "RestrictedFields");
        }

        String rule = "";

        // Only Read, Insert and Update are considered for field rules, so a label never lists
        // Delete.
        if (value.getAllowsRead()) {
            rule += READ;
        }
        if (value.getAllowsInsert()) {
            rule += INSERT;
        }
        if (value.getAllowsUpdate()) {
            rule += UPDATE;
        }
        if (StringUtils.isEmpty(rule)) {
            rule = NO_ACCESS;
        } else {
            rule = rule.substring(0, rule.length() - 1);
        }

        // Node shape: profile name, then an access label leaf and a "Data Items" node holding one
        // leaf per field name found.
        Document ruleDoc = new Document(LABEL, value.getProfileName());
        ruleDoc.put("icon", "fa-lg fa-file-text");
        Document resFieldDoc = new Document(LABEL, "Data Items");
        resFieldDoc.put("icon", "fa-lg fa-cubes");

        List<Document> dataItemDocList = new ArrayList<>();
        for (String dataItem : fields) {
            dataItemDocList.add(new Document(LABEL, dataItem));
        }
        Document tempFieldDoc = new Document(LABEL, rule);
        resFieldDoc.put(CHILDREN, dataItemDocList);
        ruleDoc.put(CHILDREN, Arrays.asList(tempFieldDoc, resFieldDoc));

        // Grouped by getTableSchema, the same key processRestrictedFields later looks up in the
        // row tables. There is one Restricted Fields node per table, holding every profile that
        // targets it.
        if (resFields.containsKey(value.getTableSchema())) {
            resFields.get(value.getTableSchema()).getDocumentList(CHILDREN).add(ruleDoc);
        } else {
            Document tempTableDoc = new Document(LABEL, "Restricted Fields");
            tempTableDoc.put("icon", "fa-lg fa-align-justify");
            List<Document> tempTableChildrenList = new ArrayList<>();
            tempTableChildrenList.add(ruleDoc);
            tempTableDoc.put(CHILDREN, tempTableChildrenList);
            resFields.put(value.getTableSchema(), tempTableDoc);
        }
    }

    /**
     * Streams the RestrictedFields records whose ProfileName matches the rule's profile and
     * appends the FilterDataItemName of every FilterDataItems entry. Names that repeat across
     * records are kept as repeats.
     */
    private static void queryRestrictedFields(NwContext nwCtx, NwDbConnection myConn, PermissionsFieldRules value, List<String> fields) throws NwSysAuthorizationException {
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, RES_FIELDS)
                .setFilterCriteria(new Document("ProfileName", value.getProfileName()))
                .setStreamMode(true)
                .build().execute(myConn)) {
            while (resultSet.hasNext()) {
                List<Document> tempDocList = (resultSet.next()).getDocumentList("FilterDataItems");
                for (Document doc : tempDocList) {
                    fields.add(
                            doc.getString("FilterDataItemName"));
                }
            }
        } catch (NwException e) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.TABLE_QUERY_ERROR,"RestrictedFields");
        }
    }

    /**
     * Attaches each table's Restricted Fields node to the row table node with the same key.
     * getDocumentList returns the stored list, so the node shows up in snapshots already taken.
     * Keys with no row table node are ignored.
     */
    private static void processRestrictedFields(Map<String, Document> resFields, Map<String, Document> rowTables) {
        for (Map.Entry<String, Document> tempEntry : resFields.entrySet()) {
            if (rowTables.containsKey(tempEntry.getKey())) {
                rowTables.get(tempEntry.getKey()).getDocumentList(CHILDREN).add(tempEntry.getValue());
            }
        }
    }

    /**
     * Filtered Visualize tables
     *
     */

    private static Document getInheritedRoles(NwContext nwCtx, List<String> roleIn, String filterTable) throws NwSysAuthorizationException {
        Document result = null;
        List<Document> roleDocs = new ArrayList<>();

        // Shown as a banner node placed before all role nodes in the data list.
        if (workflowEnabled) {
            Document wfEnabledDoc = new Document(LABEL, "Workflow is enabled on the table '" + filterTable + "'");
            wfEnabledDoc.put("icon", "fa-lg fa-table text-success");
            roleDocs.add(wfEnabledDoc);
        }

        try (MetadataQuery nwquery = new MetadataQuery()) {
            for (String role : roleIn) {
                if (!StringUtils.isEmpty(role)) {
                    roleDocs.add(getInheritedRolesHelper(nwCtx, role, filterTable));
                }
            }
            result = new Document("data", roleDocs);
        } catch (NwException ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INHERITED_ROLES);
        }

        return (result);
    }

    /**
     * Filtered counterpart of the role builder. The Permissions node is added only when it matched
     * the table, and CHILDREN is set only when there is something to show. A role with no match
     * and no child roles still appears as a bare labelled node. Unlike the unfiltered builder, it
     * does not pass collapsed state up from the children.
     */
    private static Document getInheritedRolesHelper(NwContext nwCtx, String role, String filterTable) throws NwSysAuthorizationException {

        Document temp = new Document(LABEL, role);
        temp.put(EXPANDED, true);
        temp.put("icon", "fa-lg fa-user-secret text-primary");

        List<String> children = new ArrayList<>();
        List<Document> childrenDocs = new ArrayList<>();
        // getPermissions returns an empty Document when nothing matched the table; that is the
        // signal tested here.
        Document permissionsDoc = getPermissions(nwCtx, role, filterTable);
        if (!permissionsDoc.isEmpty()) {
            childrenDocs.add(permissionsDoc);
        }

        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.loadSingleData(nwCtx, null, "RoleRelationships",
                    "ParentRoleName", role,
                    ROLE_RELATIONSHIPS_TABLE_TYPE, roleRelationshipsFieldTypes);
            while (nwquery.hasNext()) {
                Document doc = nwquery.getNextDocument();
                children.add(doc.getString("ChildRoleName"));
            }

            for (String child : children) {
                childrenDocs.add(getInheritedRolesHelper(nwCtx, child, filterTable));
            }
        } catch (Exception ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.TABLE_QUERY_ERROR, "RoleRelationships");
        }
        if (!childrenDocs.isEmpty()) {
            temp.put(CHILDREN, childrenDocs);
        }

        return temp;
    }

    private static Document getPermissions(NwContext nwCtx, String role, String filterTable) throws NwSysAuthorizationException {
        Document result = new Document(LABEL, "Permissions");
        result.put(EXPANDED, true);
        result.put("icon", "fa-lg fa-unlock-alt text-success");
        List<Document> permDocs = new ArrayList<>();

        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.loadSingleData(nwCtx, null, ROLES, "Role", role,
                    ROLES_TABLE_TYPE, roleFieldTypes);
            while (nwquery.hasNext()) {
                Document doc = nwquery.getNextDocument();
                // If role is not active, skip processing it
                if (doc.getBoolean("Active", false)) {
                    List<Document> permList = doc.getDocumentList("PermissionsList");
                    if (permList == null) {
                        NwServerLogger.error(INVALID_ROLE + role);
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ROLE,
                                role,
                                "This role has no permissions");
                    }
                    // Each entry is handled on its own, and any entry with no matching rule types
                    // is dropped there.
                    for (Document entry : permList) {
                        processPermList(nwCtx, entry, permDocs, filterTable);
                    }
                }
            }
        } catch (NwException e) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.TABLE_QUERY_ERROR, "Roles");
        }
        if (!permDocs.isEmpty()) {
            result.put(CHILDREN, permDocs);
            if (!result.containsKey(EXPANDED)) {
                result.put(EXPANDED, true);
            } else {
                result.replace(EXPANDED, true);
            }
        } else {
            // an empty document tells the caller there is nothing to show for this role
            result.remove(LABEL);
            // With LABEL, EXPANDED and icon removed, the document is empty, which is what the
            // caller checks with isEmpty.
            result.remove(EXPANDED);
            result.remove("icon");
        }
        return result;

    }

    /**
     * Builds the filtered node for one permission entry. Only Row, Workflow and Org Security
     * appear, each only when it received a table node, and the permission node is added only when
     * at least one of them did.
     */
    private static void processPermList(NwContext nwCtx, Document entry, List<Document> permDocs, String filterTable) {
                // the permission level of the tree
                Document permDoc = new Document(LABEL, entry.getString(PERMISSION));
                // and now, the way each perm's tables section is organized
                permDoc.put("icon", "fa-lg fa-key text-warning");
                List<Document> ruleTypes = new ArrayList<>();
                // processTableRules reads this list by index: row tables at 0, workflow tables at
                // 1, org tables at 2. The adds below must keep that order.
                List<Map<String, Document>> tablesList = new ArrayList<>();

                Document rowType = new Document(LABEL, "Row");
                rowType.put("icon", "fa-lg fa-database text-info");
                Map<String, Document> rowTables = new HashMap<>();
                tablesList.add(rowTables);
                Map<String, Document> resFields = new HashMap<>();

                Document workflowType = new Document(LABEL, WORKFLOW);
                workflowType.put("icon", WF_ICON);
                Map<String, Document> wfTables = new HashMap<>();
                tablesList.add(wfTables);

                Document orgType = new Document(LABEL, "Org Security");
                orgType.put("icon", "fa-lg fa-building text-primary");
                Map<String, Document> orgTables = new HashMap<>();
                tablesList.add(orgTables);

                Document actionType = new Document(LABEL, "Action");
                actionType.put("icon", "fa-lg fa-gear text-danger");
                Document applicationType = new Document(LABEL, "Application");
                applicationType.put("icon", "fa-lg fa-terminal");

                try {
                    PermissionsHandler perm = PermissionsHandler.createPermissionsHandler(nwCtx, entry.getString(PERMISSION));
                    List<PermissionsRules> tempRulesList = perm.getRules();
                    processTableRules(nwCtx, tempRulesList, resFields, tablesList, filterTable);

                    // Must run before buildTypeDocs, which takes a snapshot of the row tables; the
                    // Restricted Fields nodes must already be in their table nodes by then.
                    processRestrictedFields(resFields, rowTables);

                    // The order of these calls fixes the order of the type nodes, and a type with
                    // no tables is left out.
                    buildTypeDocs(rowTables, rowType, ruleTypes);

                    buildTypeDocs(wfTables, workflowType, ruleTypes);

                    buildTypeDocs(orgTables, orgType, ruleTypes);

                } catch (NwException ex) {
                    NwServerLogger.error("Error with PermissionsHandler: " + ex.getMessage());
                }
                if (!ruleTypes.isEmpty()) {
                    permDoc.put(CHILDREN, ruleTypes);
                    permDocs.add(permDoc);
                }
    }

    /**
     * Sorts rules into the three table maps. Row, workflow and field rules count only when their
     * table schema or security group name equals filterTable. Org rules are not filtered by name;
     * all of them are listed under the filterTable node.
     */
    private static void processTableRules(NwContext nwCtx, List<PermissionsRules> tempRulesList, Map<String, Document> resFields, List<Map<String, Document>> tablesList, String filterTable) throws NwSysAuthorizationException {

        Map<String, Document> rowTables = tablesList.get(0);
        Map<String, Document> wfTables = tablesList.get(1);
        Map<String, Document> orgTables = tablesList.get(2);

        for (PermissionsRules value : tempRulesList) {
            if (value instanceof PermissionsOrgRowRules) {
                // When the table has no org field, later org rules are skipped once the first one
                // has put its NO_ORG_FIELD node in orgTables, so each permission shows that
                // message once.
                if (bdmOrgField == null && !orgTables.isEmpty()) {
                    continue;
                }
                getTableOrgRowRuleInfo(nwCtx, (PermissionsOrgRowRules) value, orgTables, filterTable);
            }

            if (value instanceof PermissionsRowRules) {
                // StringUtils.equals is null-safe, so a rule with no table name never matches.
                // Field rules reach this point as row rules and are filtered by the same name.
                if (StringUtils.equals(((PermissionsRowRules) value).getTableSchemaOrSecurityGroupName(), filterTable)) {
                    if (value instanceof PermissionsStandardRowRules) {
                        getStandardRowRuleInfo((PermissionsStandardRowRules) value, rowTables);
                    } else if (value instanceof PermissionsWorkflowRowRules) {
                        getWorkFlowRowRuleInfo((PermissionsWorkflowRowRules) value, wfTables);
                    } else if (value instanceof PermissionsFieldRules) {
                        getStandardFieldRuleInfo(nwCtx, (PermissionsFieldRules) value, resFields);
                    }
                }
            }
        }
    }

    /**
     * Adds typeDoc to ruleTypes only when it has tables, giving it a snapshot of the current table
     * nodes as children.
     */
    private static void buildTypeDocs(Map<String, Document> tables, Document typeDoc, List<Document> ruleTypes) {
        if (!tables.values().isEmpty()) {
            typeDoc.put(CHILDREN, Arrays.asList(tables.values().toArray()));
            ruleTypes.add(typeDoc);
        }
    }

    /**
     * Ignores the access flags when the filtered table has no org field and returns NO_ORG_FIELD.
     * Otherwise it builds the same label as buildOrgRule, for example " Read - North" for read
     * only.
     */
    private static String buildOrgTableRule(PermissionsOrgRowRules value, String orgName) {
        if (bdmOrgField == null) {
            return NO_ORG_FIELD;
        }
        String rule ="";
        if (value.getAllowsRead()) {
            rule += READ;
        }
        if (value.getAllowsInsert()) {
            rule += INSERT;
        }
        if (value.getAllowsUpdate()) {
            rule += UPDATE;
        }
        if (value.getAllowsDelete()) {
            rule += DELETE;
        }

        if (StringUtils.isEmpty(rule)) {
            rule = NO_ACCESS;
        } else {
            rule = rule.substring(0, rule.length() - 1);
            rule = rule + " - " + orgName;
        }
        return rule;
    }
}
