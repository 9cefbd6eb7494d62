package net.sysaza.authorization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Validates a permission header record before it is saved: every group, table, profile, logic
 * block, app, setting and workflow it names must exist and must not belong to the Nextbot or
 * Nextworld Cloud system groups. Any violation throws, so the record is either accepted whole or
 * rejected.
 */
public class SecurePermissions implements SystemLibraryMethod, Serializable {
    // Local constants
    private static final String            NEXTBOT         = "Nextbot";
    /**
     * The two protected SystemGroup values. Both the header itself and every referenced record are
     * compared against this pair, so adding a third protected group means changing every equalsAny
     * call below.
     */
    private static final String            NEXTWORLD_CLOUD = "Nextworld Cloud";
    
    @Override
    public Collection<SystemLibraryMethod.MethodType> getTypes() {
        // Capacity 1 matches the single type this method registers.
        List<SystemLibraryMethod.MethodType> result = new ArrayList<>(1);
        result.add(SystemLibraryMethod.MethodType.SECURE_PERMISSIONS);
        return result;
    }

    @Override
    public Document execute(
        final SystemLibraryMethod.MethodType type, 
        final NwContext nwCtx, 
        final Document inDoc
    ) throws NwSysAuthorizationException {
         // The method type is ignored because getTypes registers only SECURE_PERMISSIONS.
         return securePermissions(nwCtx, inDoc);
    }
    
    /**
     * Block entry point
     * 
     * @throws NwSysAuthorizationException 
     */
    private static Document securePermissions(
        final NwContext nwCtx, 
        final Document inDoc
    ) throws NwSysAuthorizationException {
        String family = inDoc.getString("SystemGroup", "");
        
        // A header that itself belongs to a protected system group is returned without any
        // subtable checks. The compare is exact and case sensitive, and a missing SystemGroup
        // reads as empty, which does not match, so such headers are fully validated.
        if (StringUtils.equalsAny(family, NEXTBOT, NEXTWORLD_CLOUD))
            return inDoc;
        
        // Row Security 
        secureRowSecurity(nwCtx, inDoc);
        
        // Field Security 
        secureFieldSecurity(nwCtx, inDoc);
        
        // Action Security 
        secureActionSecurity(nwCtx, inDoc);
        
        // App Security 
        secureAppSecurity(nwCtx, inDoc);
        
        // Workflow Data Security 
        secureWorkflowDataSecurity(nwCtx, inDoc);
        
        // Workflow Transition Security 
        secureWorkflowTransitionSecurity(nwCtx, inDoc);
        
        // Return the header record data
        return inDoc;
    }

    /**
     * RowSecurity Subtable 
     */
    private static void secureRowSecurity(
        final NwContext nwCtx,
        final Document inDoc
    ) throws NwSysAuthorizationException {
        // Each subtable is optional: a missing or empty list means nothing to check. Checks stop
        // at the first failing row, so later rows are never looked at.
        List<Document> accessRules = inDoc.getDocumentList("AccessRules");
        
        // IF there are none then simply return
        if (accessRules == null || accessRules.isEmpty()) {
            return;
        }
        
        // One-based row counter, used only in error messages so the user can find the failing row;
        // the first rule reports as row 1.
        int rowCount = 0;
        
        for (Document rule : accessRules) {
            rowCount++;
            
            // A blank reference is allowed and skipped; only filled-in references must point at an
            // existing, non-protected record.
            String sgName = rule.getString("SecurityGroup", "");
            
            // IF SecurityGroup is not empty then validate the record in SecurityGroups table
            if (!StringUtils.isEmpty(sgName)) {
                if (!validateSecurityGroup(nwCtx, sgName)) {
                    // Reached when the group exists but is protected. A group that does not exist
                    // at all throws NOT_FOUND_IN_LIFECYCLE from inside the lookup instead.
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ROW_PERM, "the Security Group: " + sgName, Integer.toString(rowCount));
                }
            }
            
            String table = rule.getString("TableSchema", "");
            
            // IF Table is not empty then validate the record in TableSchemas table
            if (!StringUtils.isEmpty(table)) {
                if (!validateTable(nwCtx, table)) {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ROW_PERM, "the Table: " + table, Integer.toString(rowCount));
                }
            }
        }
    }
    
    /**
     * FieldSecurity Subtable 
     */
    private static void secureFieldSecurity(
        final NwContext nwCtx,
        final Document inDoc
    ) throws NwSysAuthorizationException {
        List<Document> fieldRules = inDoc.getDocumentList("FieldSecurity");
        
        // IF there are none then simply return
        if (fieldRules == null || fieldRules.isEmpty()) {
            return;
        }
        
        int rowCount = 0;
        
        for (Document rule : fieldRules) {
            rowCount++;
            
            String table = rule.getString("TableSchema", "");
            
            // IF Table is not empty then validate the record in TableSchemas table
            if (!StringUtils.isEmpty(table)) {
                if (!validateTable(nwCtx, table)) {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_FIELD_PERM, "the Table: " + table, Integer.toString(rowCount));
                }
            }
            
            String rfProfile = rule.getString("RestrictedFields", "");
            
            // IF RestrictedFields is not empty then validate the record in RestrictedFields table
            if (!StringUtils.isEmpty(rfProfile)) {
                if (!validateRestrictedFields(nwCtx, rfProfile)) {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_FIELD_PERM, "the Restricted Fields Profile: " + rfProfile, Integer.toString(rowCount));
                }
            }
        }
    }
    
    /**
     * ActionSecurity Subtable 
     */
    private static void secureActionSecurity(
        final NwContext nwCtx,
        final Document inDoc
    ) throws NwSysAuthorizationException {
        // Validate the logic blocks sub table
        List<Document> lbRules = inDoc.getDocumentList("ActionSecurityLogicBlocks");
        
        // IF lbRules is empty then skip the following
        if (lbRules != null && !lbRules.isEmpty()) {
            // Each of the two action subtables keeps its own counter, so row numbers restart at 1
            // in the System Actions list.
            int rowCount = 0;
            
            for (Document rule : lbRules) {
                rowCount++;
                
                String sgName = rule.getString("SecurityGroup", "");
                
                // IF SecurityGroup is not empty then validate the record in SecurityGroups table
                if (!StringUtils.isEmpty(sgName)) {
                    if (!validateSecurityGroup(nwCtx, sgName)) {
                        // This message names the Logic Blocks subtable, but the logic block
                        // failure a few lines below reports only the bare row number.
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ACTION_PERM, "the Security Group: " + sgName, rowCount + " of the Logic Blocks subtable");
                    }
                }
                
                String logicBlock = rule.getString("LogicBlockLookup", "");
                
                // IF LogicBlockLookup is not empty then validate the record in LogicBlocks table
                if (!StringUtils.isEmpty(logicBlock)) {
                    if (!validateLogicBlock(nwCtx, logicBlock)) {
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ACTION_PERM, "the Logic Block: " + logicBlock, Integer.toString(rowCount));
                    }
                }
            }
        }
        
        // Validate the System Actions sub table
        List<Document> systemActionRules = inDoc.getDocumentList("ActionSecuritySystemAction");
        
        // IF systemActionRules is empty then skip the following
        if (systemActionRules != null && !systemActionRules.isEmpty()) {
            int rowCount = 0;
            
            for (Document rule : systemActionRules) {
                rowCount++;
                
                String sgName = rule.getString("SecurityGroup", "");
                
                // IF SecurityGroup is not empty then validate the record in SecurityGroups table
                if (!StringUtils.isEmpty(sgName)) {
                    if (!validateSecurityGroup(nwCtx, sgName)) {
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ACTION_PERM, "the Security Group: " + sgName, rowCount + " in the System Actions subtable");
                    }
                }
                
                String table = rule.getString("TableSchema", "");
                
                // IF Table is not empty then validate the record in TableSchemas table
                if (!StringUtils.isEmpty(table)) {
                    if (!validateTable(nwCtx, table)) {
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ACTION_PERM, "the Table: " + table, rowCount + " in the System Actions subtable");
                    }
                }
            }
        }
    }
    
    /**
     * AppSecurity Subtable 
     */
    private static void secureAppSecurity(
        final NwContext nwCtx,
        final Document inDoc
    ) throws NwSysAuthorizationException {
        // Validate the application subtable
        List<Document> appRules = inDoc.getDocumentList("ApplicationSecurityForm");
        
        // IF appRules is empty then skip the following
        if (appRules != null && !appRules.isEmpty()) {
            int rowCount = 0;
            
            for (Document rule : appRules) {
                rowCount++;
                
                String sgName = rule.getString("SecurityGroup", "");
                
                // IF SecurityGroup is not empty then validate the record in SecurityGroups table
                if (!StringUtils.isEmpty(sgName)) {
                    if (!validateSecurityGroup(nwCtx, sgName)) {
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_APP_PERM, "the Security Group: " + sgName, rowCount + " of the Application Security subtable");
                    }
                }
                
                String appName = rule.getString("ApplicationName", "");
                
                // IF ApplicationName is not empty then validate the record in Applications table
                if (!StringUtils.isEmpty(appName)) {
                    if (!validateApp(nwCtx, appName)) {
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_APP_PERM, "the Application: " + appName, Integer.toString(rowCount));
                    }
                }
            }
        }
        
        // Validate the app setting subtable
        List<Document> appSettingRules = inDoc.getDocumentList("AppSettingSecurity");
        
        // IF appSettingRules is empty then skip the following
        if (appSettingRules != null && !appSettingRules.isEmpty()) {
            int rowCount = 0;
            
            for (Document rule : appSettingRules) {
                rowCount++;
                
                String sgName = rule.getString("SecurityGroup", "");
                
                // IF SecurityGroup is not empty then validate the record in SecurityGroups table
                if (!StringUtils.isEmpty(sgName)) {
                    if (!validateSecurityGroup(nwCtx, sgName)) {
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_APP_PERM, "the Security Group: " + sgName, rowCount + " of the App Setting Security subtable");
                    }
                }
                
                String settingName = rule.getString("AppSettingName", "");
                
                // IF AppSettingName is not empty then validate the record in AppSettings table
                if (!StringUtils.isEmpty(settingName)) {
                    if (!validateAppSetting(nwCtx, settingName)) {
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_APP_PERM, "the App Setting: " + settingName, Integer.toString(rowCount));
                    }
                }
            }
        }
    }
    
    /**
     * WorkflowDataSecurity Subtable 
     */
    private static void secureWorkflowDataSecurity(
        final NwContext nwCtx,
        final Document inDoc
    ) throws NwSysAuthorizationException {
        // The two workflow checks also validate the table that the referenced profile or
        // definition points to, so they cost an extra query per row.
        List<Document> wfProfiles = inDoc.getDocumentList("WorkflowSecurityProfiles");
        
        // IF there are none then simply return
        if (wfProfiles == null || wfProfiles.isEmpty()) {
            return;
        }
        
        int rowCount = 0;
        
        for (Document rule : wfProfiles) {
            rowCount++;
            
            String profileName = rule.getString("WorkflowSecurityProfile", "");
            
            // IF ProfileName is not empty then validate the record in WorkflowSecurity table
            if (!StringUtils.isEmpty(profileName)) {
                if (!validateWorkflowSecurityProfile(nwCtx, profileName)) {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_WF_DATA_PERM, "the Workflow Security Profile: " + profileName, Integer.toString(rowCount));
                }
            }
        }
    }
    
    /**
     * WorkflowTransitionSecurity Subtable 
     */
    private static void secureWorkflowTransitionSecurity(
        final NwContext nwCtx,
        final Document inDoc
    ) throws NwSysAuthorizationException {
        List<Document> wfDefinitions = inDoc.getDocumentList("WorkflowTransitionSecurity");
        
        // IF there are none then simply return
        if (wfDefinitions == null || wfDefinitions.isEmpty()) {
            return;
        }
        
        int rowCount = 0;
        
        for (Document rule : wfDefinitions) {
            rowCount++;
            
            String definitionName = rule.getString("WorkflowDefinition", "");
            
            // IF WorkflowDefinition is not empty then validate the record in WorkflowHeader table
            if (!StringUtils.isEmpty(definitionName)) {
                if (!validateWorkflowTransitionSecurity(nwCtx, definitionName)) {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_WF_TRANS_PERM, "the Workflow Definition: " + definitionName, Integer.toString(rowCount));
                }
            }
        }
    }
    
    // Private methods
    
    /**
     * Looks up the security group and returns false if it belongs to a protected system group.
     * 
     * @throws NwSysAuthorizationException 
     */
    private static boolean validateSecurityGroup(
        final NwContext nwCtx,
        final String secGroupName
    ) throws NwSysAuthorizationException {
        Document secGroupDoc;
        
        // Each lookup opens its own connection and closes it through try-with-resources, so one
        // header with many rows opens one connection per reference checked. Security groups are
        // read with TENANTCOREADMIN.
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            try (final NwDbQueryResultSet resultSet = 
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, "SecurityGroups")
                        .setFilterCriteria(new Document("SecurityGroup", secGroupName))
                        .setStreamMode(true)
                        .build()
                        .execute(connect)) 
            {
                // Only the first matching row is used; the filter is assumed to be a unique name.
                // A not-found exception is thrown inside the try, so if
                // NwSysAuthorizationException is an NwException it is caught below and reported as
                // DB_CONNECT_FAIL instead.
                if (resultSet.hasNext()) {
                    secGroupDoc = resultSet.next();
                } else {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_FOUND_IN_LIFECYCLE, "the Security Group", secGroupName, nwCtx.getLifecycle());
                }
            }
        } catch (NwException ex) {
            // Any NwException from opening, querying or closing is replaced by a generic
            // DB_CONNECT_FAIL, and the original cause is not kept.
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        
        // A missing SystemGroup reads as empty, so the record counts as not protected.
        String sgFamily = secGroupDoc.getString("SystemGroup", "");
        
        // Verify whether the SystemGroup value is equal to either Nextbot or Nextworld Cloud
        return !StringUtils.equalsAny(sgFamily, NEXTBOT, NEXTWORLD_CLOUD);
    }
    
    /**
     * Looks up the table and returns false if it belongs to a protected system group.
     * 
     * @throws NwSysAuthorizationException 
     */
    private static boolean validateTable(
        final NwContext nwCtx,
        final String tableName
    ) throws NwSysAuthorizationException {
        Document tableDoc;
        
        // Tables, logic blocks, applications, app settings and workflow headers are read with
        // TENANTCORE. Security groups, restricted field profiles and workflow profiles use the
        // admin BDM types instead, so each lookup must keep its own type.
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
            try (final NwDbQueryResultSet resultSet = 
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, "TableSchemas")
                        .setFilterCriteria(new Document("TableSchema", tableName))
                        .setStreamMode(true)
                        .build()
                        .execute(connect)) 
            {
                if (resultSet.hasNext()) {
                    tableDoc = resultSet.next();
                } else {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_FOUND_IN_LIFECYCLE, "the Table", tableName, nwCtx.getLifecycle());
                }
            }
        } catch (NwException ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        
        String tableFamily = tableDoc.getString("SystemGroup", "");
        
        // Verify whether the SystemGroup value is equal to either Nextbot or Nextworld Cloud
        return !StringUtils.equalsAny(tableFamily, NEXTBOT, NEXTWORLD_CLOUD);
    }
    
    /**
     * Looks up the restricted fields profile and returns false if it belongs to a protected system group.
     * 
     * @throws NwSysAuthorizationException 
     */
    private static boolean validateRestrictedFields(
        final NwContext nwCtx,
        final String rfProfile
    ) throws NwSysAuthorizationException {
        Document profileDoc;

        // Restricted field profiles and workflow security profiles are both looked up by
        // ProfileName through CLOUDCOREADMIN.
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDCOREADMIN)) {
            try (final NwDbQueryResultSet resultSet = 
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, "RestrictedFields")
                        .setFilterCriteria(new Document("ProfileName", rfProfile))
                        .setStreamMode(true)
                        .build()
                        .execute(connect)) 
            {
                if (resultSet.hasNext()) {
                    profileDoc = resultSet.next();
                } else {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_FOUND_IN_LIFECYCLE, "the Restricted Fields Profile",  rfProfile, nwCtx.getLifecycle());
                }
            }
        } catch (NwException ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        
        String profileFamily = profileDoc.getString("SystemGroup", "");
        
        // Verify whether the SystemGroup value is equal to either Nextbot or Nextworld Cloud
        return !StringUtils.equalsAny(profileFamily, NEXTBOT, NEXTWORLD_CLOUD);
    }
    
    /**
     * Looks up the logic block and returns false if it belongs to a protected system group.
     * 
     * @throws NwSysAuthorizationException 
     */
    private static boolean validateLogicBlock(
        final NwContext nwCtx,
        final String logicBlock
    ) throws NwSysAuthorizationException {
        Document lbDoc;
        
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
            try (final NwDbQueryResultSet resultSet = 
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, "LogicBlocks")
                        .setFilterCriteria(new Document("LogicBlock", logicBlock))
                        .setStreamMode(true)
                        .build()
                        .execute(connect)) 
            {
                if (resultSet.hasNext()) {
                    lbDoc = resultSet.next();
                } else {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_FOUND_IN_LIFECYCLE, "the Logic Block: ",  logicBlock, nwCtx.getLifecycle());
                }
            }
        } catch (NwException ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        
        String lbFamily = lbDoc.getString("SystemGroup", "");
        
        // Verify whether the SystemGroup value is equal to either Nextbot or Nextworld Cloud
        return !StringUtils.equalsAny(lbFamily, NEXTBOT, NEXTWORLD_CLOUD);
    }
    
    /**
     * Looks up the application and returns false if it belongs to a protected system group.
     * 
     * @throws NwSysAuthorizationException 
     */
    private static boolean validateApp(
        final NwContext nwCtx,
        final String app
    ) throws NwSysAuthorizationException {
        Document appDoc;
        
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
            try (final NwDbQueryResultSet resultSet = 
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, "Applications")
                        .setFilterCriteria(new Document("ApplicationName", app))
                        .setStreamMode(true)
                        .build()
                        .execute(connect)) 
            {
                if (resultSet.hasNext()) {
                    appDoc = resultSet.next();
                } else {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_FOUND_IN_LIFECYCLE, "the Application: ",  app, nwCtx.getLifecycle());
                }
            }
        } catch (NwException ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        
        String appFamily = appDoc.getString("SystemGroup", "");
        
        // Verify whether the SystemGroup value is equal to either Nextbot or Nextworld Cloud
        return !StringUtils.equalsAny(appFamily, NEXTBOT, NEXTWORLD_CLOUD);
    }
    
    /**
     * Looks up the app setting and returns false if it belongs to a protected system group.
     * 
     * @throws NwSysAuthorizationException 
     */
    private static boolean validateAppSetting(
        final NwContext nwCtx,
        final String settingName
    ) throws NwSysAuthorizationException {
        Document settingDoc;  
        
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
            try (final NwDbQueryResultSet resultSet = 
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, "AppSettings")
                        .setFilterCriteria(new Document("AppSettingName", settingName))
                        .setStreamMode(true)
                        .build()
                        .execute(connect)) 
            {
                if (resultSet.hasNext()) {
                    settingDoc = resultSet.next();
                } else {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_FOUND_IN_LIFECYCLE, "the App Setting: ",  settingName, nwCtx.getLifecycle());
                }
            }
        } catch (NwException ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        
        String settingFamily = settingDoc.getString("SystemGroup", "");
        
        // Verify whether the SystemGroup value is equal to either Nextbot or Nextworld Cloud
        return !StringUtils.equalsAny(settingFamily, NEXTBOT, NEXTWORLD_CLOUD);
    }
    
    /**
     * Looks up the workflow security profile and returns false if it or its table
     * belongs to a protected system group.
     * 
     * @throws NwSysAuthorizationException 
     */
    private static boolean validateWorkflowSecurityProfile(
        final NwContext nwCtx,
        final String profileName
    ) throws NwSysAuthorizationException {
        Document profileDoc;
        
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDCOREADMIN)) {
            try (final NwDbQueryResultSet resultSet = 
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkflowSecurity")
                        .setFilterCriteria(new Document("ProfileName", profileName))
                        .setStreamMode(true)
                        .build()
                        .execute(connect)) 
            {
                if (resultSet.hasNext()) {
                    profileDoc = resultSet.next();
                } else {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_FOUND_IN_LIFECYCLE, "the Workflow Security Profile: ",  profileName, nwCtx.getLifecycle());
                }
            }
        } catch (NwException ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        
        String profileFamily = profileDoc.getString("SystemGroup", "");
        
        // Verify whether the SystemGroup value is equal to either Nextbot or Nextworld Cloud
        return !StringUtils.equalsAny(profileFamily, NEXTBOT, NEXTWORLD_CLOUD) && validateTable(nwCtx, profileDoc.getString("TableSchema", ""));
    }
    
    /**
     * Looks up the workflow definition and returns false if it or its table
     * belongs to a protected system group.
     * 
     * @throws NwSysAuthorizationException 
     */
    private static boolean validateWorkflowTransitionSecurity(
        final NwContext nwCtx,
        final String workflowName
    ) throws NwSysAuthorizationException {
        Document definitionDoc;
        
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
            try (final NwDbQueryResultSet resultSet = 
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkflowHeader")
                        .setFilterCriteria(new Document("WorkflowName", workflowName))
                        .setStreamMode(true)
                        .build()
                        .execute(connect)) 
            {
                if (resultSet.hasNext()) {
                    definitionDoc = resultSet.next();
                } else {
                    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_FOUND_IN_LIFECYCLE,  "the Workflow Definition: ", workflowName, nwCtx.getLifecycle());
                }
            }
        } catch (NwException ex) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        
        String definitionFamily = definitionDoc.getString("SystemGroup", "");
        
        // Verify whether the SystemGroup value is equal to either Nextbot or Nextworld Cloud
        return !StringUtils.equalsAny(definitionFamily, NEXTBOT, NEXTWORLD_CLOUD) && validateTable(nwCtx, definitionDoc.getString("TableSchema", ""));
    }
}
