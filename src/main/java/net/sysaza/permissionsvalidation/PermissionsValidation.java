/*
 * Checks a permission document section by section and reports each rule problem through setError
 * as a NwSysPermissionsValidationException that carries the 1-based position of the offending row.
 * validateSinglePermission runs the row, action, application, field, workflow data and workflow
 * transition checks in that fixed order. Each check reads its own list from the shared
 * permissionDoc, so setPermissionDoc must be called first. Most checks require exactly one of a
 * table or security group to be set. Table names are resolved through BdmProcessor, and workflow
 * profiles are looked up with one-row queries against the admin tables described by the static
 * entries and field-type maps.
 */
package net.sysaza.permissionsvalidation;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.systemactionvalidation.exceptions.NwSysPermissionsValidationException;
import net.sysaza.systemactionvalidation.exceptions.NwSysPermissionsValidationException.ErrorCode;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class PermissionsValidation {
	
	/**
	 * Each table block pairs a collection name with its BdmType for the query builder. The
	 * matching field-type map tells the builder how to type the filter fields, which here are
	 * always text.
	 */
	final static BdmType PERMISSIONS_TABLE_TYPE = BdmType.CLOUDCOREADMIN;
	final static Map.Entry<String, BdmType > PERMISSIONS_TABLE_ENTRY = 
			Map.entry( "Permissions", PERMISSIONS_TABLE_TYPE);
	final static Map<String, NwDataFieldType> PERMISSIONS_FIELD_TYPE_MAP = Map.of(
			"nwTenantStripe", NwDataFieldType.TEXT, 
			"Permission", NwDataFieldType.TEXT
			);
	
	final static BdmType WORKFLOW_SECURITY_TABLE_TYPE = BdmType.CLOUDCOREADMIN;
	final static Map.Entry<String, BdmType > WORKFLOW_SECURITY_TABLE_ENTRY = 
			Map.entry( "WorkflowSecurity", WORKFLOW_SECURITY_TABLE_TYPE);
	final static Map<String, NwDataFieldType> WORKFLOW_SECURITY_FIELD_TYPE_MAP = Map.of(
			"ProfileName", NwDataFieldType.TEXT
			);
	
	final static BdmType WORKFLOW_RESTRICTED_FIELDS_TABLE_TYPE = BdmType.CLOUDCOREADMIN;
	final static Map.Entry<String, BdmType > WORKFLOW_RESTRICTED_FIELDS_TABLE_ENTRY = 
			Map.entry( "WorkflowRestrictedFields", WORKFLOW_RESTRICTED_FIELDS_TABLE_TYPE);
	final static Map<String, NwDataFieldType> WORKFLOW_RESTRICTED_FIELDS_FIELD_TYPE_MAP = Map.of(
			"ProfileName", NwDataFieldType.TEXT
			);
	
	/**
	 * Keys read from rule sub-documents. The Chameleon keys name the filter field, filter value
	 * and transition endpoints inside access rules.
	 */
	final static String FILTER_FIELD = "FilterFieldChameleon";
	final static String FILTER_VALUE = "FilterValueChameleon";
	final static String SYSTEM_VALUE = "SystemValue";
	final static String TABLE = "TableSchema";
	final static String SECURITY_GROUP = "SecurityGroup";
	final static String FROM_VALUE = "FromValueChameleon";
	final static String TO_VALUE = "ToValueChameleon";
	final static String DATA_ITEM_TYPE = "dataItemType";
	final static String DATA_ITEM_NAME = "dataItemName";
	final static String IS_LOOKUP = "isLookup";
	final static String LOOKUP_NAME = "lookupName";
	final static String DATA_ITEM_VALUE = "dataItemValue";
	final static String TABLE_LOOKUP = "TableLookupFilterField";
	final static String WF_DEF_TABLE = "WorkflowDefinition_TableSchema";
	
	/**
	 * The permission document being validated
	 */
	Document permissionDoc;
	
	
	/**
	 * Exposes the shared table descriptors so other code can query the same Permissions and
	 * workflow tables with identical typing.
	 */
	public static BdmType getPermissionsTableType() 
	{
		return PERMISSIONS_TABLE_TYPE;
	}
	
	public static Map.Entry<String, BdmType> getPermissionsTableEntry() 
	{
		return PERMISSIONS_TABLE_ENTRY;
	}
	
	public static Map<String, NwDataFieldType> getPermissionsFieldTypeMap()
	{
		return PERMISSIONS_FIELD_TYPE_MAP;
	}
	
	public static BdmType getWorkflowSecurityTableType() 
	{
		return WORKFLOW_SECURITY_TABLE_TYPE;
	}
	
	public static Map.Entry<String, BdmType> getWorkflowSecurityTableEntry() 
	{
		return WORKFLOW_SECURITY_TABLE_ENTRY;
	}
	
	public static Map<String, NwDataFieldType> getWorkflowSecurityFieldTypeMap()
	{
		return WORKFLOW_SECURITY_FIELD_TYPE_MAP;
	}
	
	public static BdmType getWorkflowRestrictedFieldsTableType() 
	{
		return WORKFLOW_RESTRICTED_FIELDS_TABLE_TYPE;
	}
	
	public static Map.Entry<String, BdmType> getWorkflowRestrictedFieldsTableEntry() 
	{
		return WORKFLOW_RESTRICTED_FIELDS_TABLE_ENTRY;
	}
	
	public static Map<String, NwDataFieldType> getWorkflowRestrictedFieldsFieldTypeMap()
	{
		return WORKFLOW_RESTRICTED_FIELDS_FIELD_TYPE_MAP;

	}
	
	/**
	 * Subclasses decide what Document is returned. The shared checks below read the permissionDoc
	 * field rather than this parameter, so an implementation must store the document before
	 * running them.
	 */
	public abstract Document validate(NwContext nwCtx, Document permissionDoc) throws NwException;

	/**
	 * Receives every validation failure. If an implementation rethrows, the current check stops at
	 * that rule. If it records the failure, the check continues with the next rule or row.
	 */
	abstract void setError(NwException ex) throws NwException;
	
	protected void validateSinglePermission(NwContext nwCtx) throws NwException 
	{
		try
		{
			// Any NwException leaving one of these calls skips the remaining checks and is handed
			// to setError. This includes one thrown by setError itself, which then reaches
			// setError a second time.
			validateRowSecurity(nwCtx);
			validateActionSecurity();
			validateAppSecurity();
			validateFieldSecurity(nwCtx);
			validateWorkflowDataSecurity(nwCtx);
			validateWorkflowTransitionSecurity(nwCtx);
		}
		catch(NwException ex)
		{
			setError(ex);
		}
	}
	
	void validateRowSecurity(NwContext ctx) throws NwException
	{
		// A missing AccessRules list skips row security entirely, including the group consistency
		// pass.
		List<Document> accessRules = permissionDoc.getDocumentList("AccessRules");
		if(accessRules != null)
		{	
			int rowNumber = 1;
			
			for(Document accessRule: accessRules)
			{
				// Structural checks run for every rule, even ones whose table cannot be loaded
				// afterwards.
				validateGenericRowRule(accessRule, rowNumber);
	
				String ruleTable = accessRule.getString(TABLE);
				if(StringUtils.isEmpty(ruleTable) == false)
				{
					BdmProcessor ruleBdm = null;
					try	
					{
						// A failed load leaves ruleBdm null. If setError does not throw, both the
						// exception-based error and the unknown-cause error are reported for the
						// same row.
						ruleBdm = BdmProcessor.createBdmProcessor(ctx, ruleTable);
					} 
					catch(NwException ex)
					{
						setError(new NwSysPermissionsValidationException(ex, true, ErrorCode.REFERENCED_TABLE_DNE, 
								Integer.toString(rowNumber), ruleTable));
					}
					if(ruleBdm == null)
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.REFERENCED_TABLE_DNE_UNKNOWN_CAUSE, 
							Integer.toString(rowNumber), ruleTable));
					}
					// Row security may not target an extension table of the loaded BDM.
					if(Objects.nonNull(ruleBdm) && ruleBdm.getExtensionTables().contains(ruleTable))
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.ROW_SEC_ON_EXTENSION_TABLE, Integer.toString(rowNumber), ruleTable));
					}
	
					String filterFieldDataItem = accessRule.getString(FILTER_FIELD);
					String tableLookupFieldName = accessRule.getString(TABLE_LOOKUP);
					// A table lookup field takes precedence. When TableLookupFilterField is set,
					// the filter field is checked against the related table, not the rule table.
					if(rowAccessRuleHasTableLookupField(ruleBdm, tableLookupFieldName))
					{
						validateRowRuleWithTableLookup(ctx, ruleBdm, accessRule, ruleTable, rowNumber);
					}
					else if(rowAccessRuleHasFilterField(ruleBdm, filterFieldDataItem))
					{
						String ruleTableName = (ruleBdm == null ? "Rule Access Table" : ruleBdm.getbdmName());
						// The missing-field error is built here but reported only if
						// validateRowRuleWithFilterField finds the field absent.
						NwSysPermissionsValidationException ex = new NwSysPermissionsValidationException(ErrorCode.FILTER_FIELD_DNE, 
								Integer.toString(rowNumber), filterFieldDataItem, ruleTableName);
						
						validateRowRuleWithFilterField(ctx, ruleBdm, filterFieldDataItem, accessRule,
								rowNumber, ex);
					}
				}
						
				// Rows are numbered from 1 in list order whether or not a rule had a table, so
				// reported numbers match the positions the user sees.
				rowNumber++;
			}
		
			// Runs after every rule has been checked individually, because grouping needs the
			// whole list.
			validateRowSecurityGroupRules(accessRules);
		}
	}
	
	/**
	 * Both helpers require a loaded BDM, so a rule whose table failed to load never reaches the
	 * field-level checks.
	 */
	boolean rowAccessRuleHasTableLookupField(BdmProcessor ruleBdm, String tableLookupField) {
		return (ruleBdm != null && StringUtils.isNotEmpty(tableLookupField));
	}
	
	boolean rowAccessRuleHasFilterField(@Nullable BdmProcessor ruleBdm, @Nullable String filterField) {
		return ruleBdm != null && StringUtils.isNotEmpty(filterField);
	}
	
	/**
	 * Precondition: filterFieldBdm is non-null. The ex argument lets callers choose the message
	 * for a missing field, such as rule table versus related table.
	 */
	void validateRowRuleWithFilterField(NwContext ctx, BdmProcessor filterFieldBdm, 
			String filterFieldDataItem, Document accessRule, int rowCount, NwSysPermissionsValidationException ex) throws NwException {
		if(filterFieldBdm.containsField(filterFieldDataItem) == false)
		{
			setError(ex);
		}
		
		Document filterValueChameleon = accessRule.getDocument(FILTER_VALUE);
		String systemValue = accessRule.getString(SYSTEM_VALUE);
		// A rule needs either a filter value document or a system value. Only lookup-type filter
		// values are checked further; a plain value passes once present.
		if(filterValueChameleon == null && StringUtils.isEmpty(systemValue))
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.MISSING_FILTER_VALUE, Integer.toString(rowCount)));
		}
		else if(filterValueChameleon != null && filterValueChameleon.getBoolean(IS_LOOKUP, false))
		{
			validateListLookupFilterValue(ctx, filterValueChameleon, rowCount, systemValue);
		}
	}
	
	/**
	 * Compares the rule's chosen lookup values against the keys the named lookup currently has.
	 */
	void validateListLookupFilterValue(NwContext ctx, Document filterValue, int rowCount, String systemValue) throws NwException
	{
		String lookupName = filterValue.getString(LOOKUP_NAME);
		Set<String> lookupKeys = new HashSet<>();
		try
		{
			lookupKeys = LookupProcessor.getLookupKeys(ctx, lookupName);
		}
		catch(NwException ex)
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.ROW_SECURITY_UNABLE_TO_LOAD_LOOKUP_KEYS, 
					Integer.toString(rowCount)));
			// Returns early because comparing against an empty key set would flag every value as
			// invalid on top of the load error.
			return;
		}
		
		if(filterValue.containsKey(DATA_ITEM_VALUE) && filterValue.getList(DATA_ITEM_VALUE) != null)
		{
			
			// Only Text and Number data items are checked; any other dataItemType passes without
			// comparison.
			if(StringUtils.equals( filterValue.getString(DATA_ITEM_TYPE), "Text") )
			{
				List<String> filterValuesList = null;
				
				// Multiple lookups store a list of values. Single lookups store one value, which
				// is wrapped so both paths share the same loop.
				if(StringUtils.equals( filterValue.getString("lookupType"), "Multiple") )
				{
					filterValuesList = NwDocumentUtils.safeTypeList(filterValue.getList(DATA_ITEM_VALUE), String.class);
				}
				else
					filterValuesList = List.of(filterValue.getString(DATA_ITEM_VALUE));
				
				validateTextLookupValues(filterValuesList, lookupKeys, rowCount, lookupName);
					
			}
			else if(StringUtils.equals(filterValue.getString(DATA_ITEM_TYPE), "Number") )
			{
				List<Number> filterValuesList = null;
				if(StringUtils.equals( filterValue.getString("lookupType"), "Multiple") )
				{
					filterValuesList = NwDocumentUtils.safeTypeList(filterValue.getList(DATA_ITEM_VALUE), Number.class);
				}
				else
					filterValuesList = List.of((Number)filterValue.get(DATA_ITEM_VALUE));
				
				validateNumberLookupValue(filterValuesList, lookupKeys, rowCount, lookupName);
			}
		}
		else if(StringUtils.isEmpty(systemValue) == false)
		{
			if(StringUtils.equals(systemValue, "_empty") == false) {
				setError(new NwSysPermissionsValidationException(ErrorCode.ROW_SECURITY_UNSUPPORTED_SYSTEM_VALUE, 
						Integer.toString(rowCount), systemValue));
			}
		}
		else
		{
			// Neither a value list nor a system value was given, so the data item name is reported
			// to point at the empty filter.
			setError(new NwSysPermissionsValidationException(
					ErrorCode.ROW_SECURITY_DATA_ITEM_VALUE_NULL, 
					Integer.toString(rowCount), 
					filterValue.getString(DATA_ITEM_NAME)
					));
		}
	}
	
	/**
	 * Reports one error per value not present in lookupKeys. Duplicate values produce duplicate
	 * errors, and an empty list reports nothing.
	 */
	private void validateTextLookupValues(List<String> filterValues, Set<String> lookupKeys, int rowCount, String lookupName) throws NwException 
	{
		for(String filterVal: filterValues)
		{
			if(lookupKeys.contains(filterVal) == false) 
			{
				setError(new NwSysPermissionsValidationException(ErrorCode.FILTER_VALUE_IS_INVALID_LOOKUP_VALUE, 
						Integer.toString(rowCount), filterVal, lookupName));
			}
		}
	}
	
	/**
	 * Lookup keys are strings, so each number is matched through its toString form.
	 */
	private void validateNumberLookupValue(List<Number> filterValuesList, Set<String> lookupKeys, int rowCount, String lookupName) throws NwException 
	{
		for( Number filterVal: filterValuesList) {
			if( lookupKeys.contains(filterVal.toString())==false) 
			{
				setError(new NwSysPermissionsValidationException(ErrorCode.FILTER_VALUE_IS_INVALID_LOOKUP_VALUE, 
						Integer.toString(rowCount), filterVal.toString(), lookupName));
			}
		}
	}
	
	/**
	 * Rules sharing a RowSecurityGroup must target the same table or security group and carry
	 * identical CRUD and AndRule flags.
	 */
	void validateRowSecurityGroupRules(List<Document> accessRules) throws NwException
	{
		int rowNumber = 1;
		Map<String, List<Document>> groupedRulesMap = new HashMap<>();
		for(Document rule: accessRules)
		{
	        String key = rule.getString("RowSecurityGroup");
	        if(StringUtils.isEmpty(key))
	        {
	            // A rule without a group is keyed by its row number, so row 3 gets key "3" and
	            // normally forms a group of one that the size check skips.
	            key = Integer.toString(rowNumber);
	        }
	        List<Document> tempRules = groupedRulesMap.get(key);
	        if(tempRules == null)
	        {
	            tempRules = new ArrayList<>();
	            tempRules.add(rule);
	            groupedRulesMap.put(key, tempRules);
	        }
	        else
	        {
	            tempRules.add(rule);
	        }
	        rowNumber++;
	    }
		
		// HashMap iteration order is unspecified, so group errors are not reported in row order.
		for(Map.Entry<String, List<Document>> entry: groupedRulesMap.entrySet())
		{
			if(entry.getValue().size() > 1)
			{
				// The first rule in list order is the reference; every rule, including itself, is
				// compared against it. Missing flags count as false on both sides.
				Document primaryRule = entry.getValue().get(0);

				String table = primaryRule.getString(TABLE);
				String securityGroup = primaryRule.getString(SECURITY_GROUP);
				boolean read = primaryRule.getBoolean("AllowRead", false);
				boolean update = primaryRule.getBoolean("AllowUpdate", false);
				boolean insert = primaryRule.getBoolean("AllowInsert", false);
				boolean delete = primaryRule.getBoolean("AllowDelete", false);
				boolean and = primaryRule.getBoolean("AndRule", false);

				for(Document rule: entry.getValue())
				{
					// Table and security group names compare case-insensitively, and a null on
					// both sides counts as equal.
					if(StringUtils.equalsIgnoreCase(table, rule.getString(TABLE)) == false
						|| StringUtils.equalsIgnoreCase(securityGroup, rule.getString(SECURITY_GROUP)) == false)
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.ROW_SEC_GROUP_TABLE_SG, entry.getKey()));
					}
					if(read != rule.getBoolean("AllowRead", false)
							|| update != rule.getBoolean("AllowUpdate", false)
							|| insert != rule.getBoolean("AllowInsert", false)
							|| delete != rule.getBoolean("AllowDelete", false))
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.ROW_SEC_GROUP_RUID, entry.getKey()));
					}
					if(and != rule.getBoolean("AndRule", false))
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.ROW_SEC_GROUP_AND, entry.getKey()));
					}
				}
			}
		}
	}
	
	/**
	 * Each rule must name exactly one of TableSchema and SecurityGroup. Example: both empty gives
	 * ROW_BOTH_NULL, and both set gives ROW_BOTH_PRESENT.
	 */
	void validateGenericRowRule(Document accessRule, int rowNumber) throws NwException
	{
		String ruleTable = accessRule.getString(TABLE);
		String securityGroup = accessRule.getString(SECURITY_GROUP);
		if(StringUtils.isAllEmpty(ruleTable, securityGroup))
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.ROW_BOTH_NULL, Integer.toString(rowNumber)));
		}
		else if(StringUtils.isEmpty(ruleTable) == false 
				&& StringUtils.isEmpty(securityGroup) == false)
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.ROW_BOTH_PRESENT, Integer.toString(rowNumber)));
		}
		
		String filterFieldChameleon = accessRule.getString(FILTER_FIELD);
		boolean isAndRule = accessRule.getBoolean("AndRule", false);
		// An AND rule combines with others on a field, so it must name FilterFieldChameleon.
		if(isAndRule && StringUtils.isEmpty(filterFieldChameleon))
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.AND_RULE_MISSING_FILTER_FIELD, Integer.toString(rowNumber)));
		}
	}
	
	/**
	 * A non-empty SystemValue makes the rule complete without a filter value. Otherwise a Multiple
	 * lookup needs a non-empty dataItemValue list (null counts as empty), and any other filter
	 * value needs a non-null dataItemValue.
	 */
	void checkFilterFields(Document accessRule, int rowNumber) throws NwException
	{
		if( StringUtils.isNotEmpty( accessRule.getString( SYSTEM_VALUE )) ) 
		{
			return;
		}
		
		Document filterValue = accessRule.getDocument(FILTER_VALUE);
		if(filterValue == null)
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.MISSING_FILTER_VALUE, Integer.toString(rowNumber)));
		}
		else if(StringUtils.equalsIgnoreCase(filterValue.getString("lookupType"), "Multiple"))
		{
			if(Collections.isEmpty(filterValue.getDocumentList(DATA_ITEM_VALUE)))
			{
				setError(new NwSysPermissionsValidationException(ErrorCode.MISSING_FILTER_VALUE, Integer.toString(rowNumber)));
			}
		}
		else if(filterValue.get(DATA_ITEM_VALUE) == null)
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.MISSING_FILTER_VALUE, Integer.toString(rowNumber)));
		}
	}
	
	/**
	 * Precondition: bdm is the loaded rule table. The lookup field must exist on it, and its
	 * related table becomes the table the filter field is checked against.
	 */
	void validateRowRuleWithTableLookup(NwContext ctx, BdmProcessor bdm, Document accessRule, 
			String ruleTable, int rowNumber) throws NwException {
		
		String tableLookupFieldName = accessRule.getString(TABLE_LOOKUP);
		if(bdm.containsField(tableLookupFieldName) == false)
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.TABLE_LOOKUP_DNE_ON_TABLE, 
					Integer.toString(rowNumber), tableLookupFieldName, ruleTable));
		}
		
		String filterField = accessRule.getString(FILTER_FIELD);
		if(StringUtils.isEmpty(filterField))
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.TABLE_LOOKUP_FILTER_FIELD_DNE, 
					Integer.toString(rowNumber)));
		}

		// When the field has a data dictionary entry, its BDM reference gives the related table,
		// and only Text and Schema Lookup types are accepted. Without an entry, the BDM resolves
		// the related table itself.
		DataDictBuilder tableLookupField = bdm.getDataItem(tableLookupFieldName);
		
		String tableLookupRelatedTable;
		boolean supportedType = true;
		if(tableLookupField != null)
		{
			tableLookupRelatedTable = tableLookupField.getBdmReference();
			if(StringUtils.equalsAny(tableLookupField.getType(), "Text",
					"Schema Lookup") == false)
			{
				supportedType = false;
			}
		}
		else
		{
			tableLookupRelatedTable = bdm.getTableLookupRelatedTable(tableLookupFieldName);
		}
		
		// An unsupported type or a missing related table falls through to the else branch and is
		// reported as a missing lookup field on the rule table.
		if(StringUtils.isEmpty(tableLookupRelatedTable) == false && supportedType)
		{
			BdmProcessor relatedTableBdm = null;
			try
			{
				relatedTableBdm = BdmProcessor.createBdmProcessor(ctx, tableLookupRelatedTable);
			}
			catch(NwException ex)
			{
				if(StringUtils.isEmpty(tableLookupRelatedTable) == false)
				{
					setError(new NwSysPermissionsValidationException(ex, true, ErrorCode.REFERENCED_TABLE_DNE, 
							Integer.toString(rowNumber), tableLookupRelatedTable));
				}
				else
				{
					setError(ex);
				}
					
			}
			
			NwSysPermissionsValidationException ex = new NwSysPermissionsValidationException(ErrorCode.RELATED_TABLE_FILTER_FIELD_DNE, 
					Integer.toString(rowNumber), filterField, tableLookupRelatedTable, tableLookupFieldName);
			
			// The filter field check runs only if the related table loaded. A load failure has
			// already been reported in the catch.
			if(relatedTableBdm != null)
			{
				validateRowRuleWithFilterField(ctx, relatedTableBdm, filterField, accessRule, rowNumber, ex);
			}
		}
		else
		{
			setError(new NwSysPermissionsValidationException(ErrorCode.TABLE_LOOKUP_DNE_ON_TABLE, 
					Integer.toString(rowNumber), tableLookupFieldName, ruleTable));
		}		
	}
	
	/**
	 * Export and Attachment actions need exactly one of table or security group. Generation
	 * actions must have neither. Other action types are not checked here.
	 */
	void validateActionSecurity() throws NwException
	{		
		List<Document> systemActionRules = permissionDoc.getDocumentList("ActionSecuritySystemAction");

		int rowCount = 1;
		if(systemActionRules != null)
		{		

			for(Document actionRule: systemActionRules)
			{
				String table = actionRule.getString(TABLE);
				String securityGroup = actionRule.getString(SECURITY_GROUP);
				String actionType = actionRule.getString("SystemActionType");

				if(StringUtils.equalsAnyIgnoreCase(
						actionType, 
						"Export",
						"Attachment"))
				{
					if(StringUtils.isAllEmpty(table, securityGroup))
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.SYS_ACTION_BOTH_NULL, Integer.toString(rowCount)));
					}
					else if(StringUtils.isEmpty(table) == false 
							&& StringUtils.isEmpty(securityGroup) == false)
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.SYS_ACTION_BOTH_PRESENT, Integer.toString(rowCount)));
					}
				}
				else if(StringUtils.equalsIgnoreCase(actionType, "Generation")
					&& (StringUtils.isEmpty(table) == false || StringUtils.isEmpty(securityGroup) == false))
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.GEN_SYS_ACTION_TABLE_SG_PRESENT, Integer.toString(rowCount)));
				}
				rowCount++;
			}
		}

		// Numbering restarts so logic block errors give positions within their own list.
		rowCount = 1;

		List<Document> logicBlockRules = permissionDoc.getDocumentList("ActionSecurityLogicBlocks");
		if(logicBlockRules != null)
		{
			for(Document rule: logicBlockRules)
			{
				String securityGroup = rule.getString(SECURITY_GROUP);
				String logicBlock = rule.getString("LogicBlockLookup");

				// The two conditions cannot both hold, so at most one error is reported per logic
				// block row.
				if(StringUtils.isAllEmpty(securityGroup, logicBlock))
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.LB_BOTH_NULL, Integer.toString(rowCount)));
				}
				if(StringUtils.isEmpty(securityGroup) == false 
						&& StringUtils.isEmpty(logicBlock) == false)
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.LB_BOTH_PRESENT, Integer.toString(rowCount)));
				}
				rowCount++;
			}
		}
	}
	
	/**
	 * Form rules and app setting rules each need exactly one of security group and target name.
	 * Row numbers are counted separately for each list.
	 */
	void validateAppSecurity() throws NwException
	{
		int rowCount = 1;
		List<Document> appForms = permissionDoc.getDocumentList("ApplicationSecurityForm");
		if(appForms != null)
		{
			for(Document accessRule: appForms)
			{
				String securityGroup = accessRule.getString(SECURITY_GROUP);
				String app = accessRule.getString("ApplicationName");

				if(StringUtils.isAllEmpty(securityGroup, app))
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.APP_BOTH_NULL, Integer.toString(rowCount)));
				}
				else if(StringUtils.isEmpty(securityGroup) == false 
						&& StringUtils.isEmpty(app) == false)
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.APP_BOTH_PRESENT, Integer.toString(rowCount)));
				}
				
				rowCount++;
			}
		}
		
		rowCount = 1;
		
		List<Document> appSettingRules = permissionDoc.getDocumentList("AppSettingSecurity");
		if(appSettingRules != null)
		{
			for(Document rule: appSettingRules)
			{
				String securityGroup = rule.getString(SECURITY_GROUP);
				String appSettingName = rule.getString("AppSettingName");

				if(StringUtils.isAllEmpty(securityGroup, appSettingName))
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.APP_SETTING_FIELDS_NULL, Integer.toString(rowCount)));
				}
				else if(StringUtils.isEmpty(securityGroup) == false 
						&& StringUtils.isEmpty(appSettingName) == false)
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.APP_SETTINGS_BOTH_PRESENT, Integer.toString(rowCount)));
				}
				
				rowCount ++;
			}
		}
	}
		
	/**
	 * Every field security row must name its RestrictedFields profile. A row with a table must
	 * name a loadable, non-extension table.
	 */
	void validateFieldSecurity(NwContext ctx) throws NwException
	{
		
		List<Document> fieldSecurities = permissionDoc.getDocumentList("FieldSecurity");
		if(fieldSecurities != null)
		{
			int rowCount = 1;
			for(Document accessRule: fieldSecurities)
			{
				if(StringUtils.isEmpty(accessRule.getString("RestrictedFields")))
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.FIELD_SEC_PROFILE_NULL, Integer.toString(rowCount)));
				}
				
				if(accessRule.containsKey(TABLE) && StringUtils.isNotEmpty(accessRule.getString(TABLE)))
				{
					BdmProcessor tableBdm = null;
					try {
						tableBdm = BdmProcessor.createBdmProcessor(ctx, accessRule.getString(TABLE));
					}
					catch(NwException ex)
					{
						setError(new NwSysPermissionsValidationException(ex, true, ErrorCode.FIELD_SEC_TABLE_DNE, 
								Integer.toString(rowCount), accessRule.getString(TABLE)));
					}
					
					if(Objects.nonNull(tableBdm) && tableBdm.getExtensionTables().contains(accessRule.getString(TABLE)))
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.RESTRICTED_FIELD_ON_EXT, 
								Integer.toString(rowCount), accessRule.getString(TABLE)));
					}
				}
				
				rowCount ++;
			}			
		}
		
	}
	
	/**
	 * Each listed profile name must exist in the WorkflowSecurity table, and every
	 * restricted-fields profile its access rules reference must exist too.
	 */
	void validateWorkflowDataSecurity(NwContext ctx) throws NwException
	{
		List<Document> profiles = permissionDoc.getDocumentList("WorkflowSecurityProfiles");
		if(profiles != null)
		{
			// Starts at 0 and increments before any continue, so skipped rows still advance the
			// count and numbering stays 1-based.
			int rowCount = 0;
			for(Document accessRule: profiles)
			{
				rowCount ++;
				String profileName = accessRule.getString("WorkflowSecurityProfile");
				if(StringUtils.isEmpty(profileName) == true)
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.WF_DATA_SEC_NULL, Integer.toString(rowCount)));
					continue;
				}
				// A null result means the profile was not found; the error is already reported, so
				// the row is skipped.
				Document workflowSecurityProfile = fetchWorkflowSecurityProfile(ctx, profileName, rowCount);
				if(workflowSecurityProfile == null)
				{
					continue;
				}
				validateWorkflowSecurityProfile(ctx, workflowSecurityProfile, rowCount);
			}
		}
	}
	
	/**
	 * Returns the first WorkflowSecurity document with this ProfileName, or reports
	 * WF_DATA_PROFILE_DNE and returns null. The result set is closed by try-with-resources before
	 * the error is reported.
	 */
	Document fetchWorkflowSecurityProfile(NwContext ctx, String profileName, int rowCount) throws NwException {
		NwDbConnection connect = NwDbConnection.getConnection(ctx, WORKFLOW_SECURITY_TABLE_TYPE);
		try (NwDbQueryResultSet resultSet = 
				new NwDbQueryStatementLowLevelBuilder(ctx, WORKFLOW_SECURITY_TABLE_ENTRY)
					.setFilterCriteria(new Document("ProfileName", profileName))
					.setFieldTypeMap(WORKFLOW_SECURITY_FIELD_TYPE_MAP)
					.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
					.build()
					.execute(connect);){

			if(resultSet.hasNext())
			{
				return resultSet.next();
			}
		}
		
		setError(new NwSysPermissionsValidationException(ErrorCode.WF_DATA_PROFILE_DNE, Integer.toString(rowCount), profileName));
		
		return null;
	}
	
	void validateWorkflowSecurityProfile(NwContext ctx, Document profile, int rowCount) throws NwException{
		
		// The error names the outer row, the security profile and the missing restricted-fields
		// profile. Rules with an empty profile name are not checked.
		List<Document> accessRules = profile.getDocumentList("WorkflowAccessRules");
		String workflowSecurityProfile = profile.getString("ProfileName");
		if( CollectionUtils.isEmpty(accessRules) == false )
		{
			for(Document rule: accessRules )
			{
				String rfProfileName = rule.getString("WorkflowRestrictedFieldProfile");
				if(StringUtils.isEmpty(rfProfileName) == false &&
						workflowRestrictedFieldsProfileExists(ctx, rfProfileName) == false)
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.WF_REST_FIELDS_PROFILE_DNE, Integer.toString(rowCount), workflowSecurityProfile, rfProfileName));
				}
			}
		}
	}
	
	/**
	 * One limit-one query per referenced profile; existence is judged only by whether any row
	 * matched the name.
	 */
	boolean workflowRestrictedFieldsProfileExists(NwContext ctx, String profileName) throws NwException
	{
		Document filterCriteria = new Document("ProfileName", profileName);
		NwDbConnection connect = NwDbConnection.getConnection(ctx, WORKFLOW_RESTRICTED_FIELDS_TABLE_TYPE);
		try (NwDbQueryResultSet resultSet = 
				new NwDbQueryStatementLowLevelBuilder(ctx, WORKFLOW_RESTRICTED_FIELDS_TABLE_ENTRY)
				.setFilterCriteria(filterCriteria)
				.setFieldTypeMap(WORKFLOW_RESTRICTED_FIELDS_FIELD_TYPE_MAP)
				.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
				.build()
				.execute(connect);){				
			
			return resultSet.hasNext();
		}
	}
	
	/**
	 * Each transition rule needs a WorkflowDefinition. A row with a definition table must name a
	 * loadable, non-extension table.
	 */
	void validateWorkflowTransitionSecurity(NwContext ctx) throws NwException
	{
		List<Document> workflowTransitions = permissionDoc.getDocumentList("WorkflowTransitionSecurity");
		if(workflowTransitions != null)
		{
			int rowCount = 1;
			for(Document accessRule : workflowTransitions)
			{
				if(StringUtils.isEmpty(accessRule.getString("WorkflowDefinition")))
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.WF_TRANSITION_SEC_NULL, Integer.toString(rowCount)));
				}
				
				// The check runs whenever the key is present, even if its value is empty.
				if(accessRule.containsKey(WF_DEF_TABLE)) 
				{
					BdmProcessor tableBdm = null;
					try {
						tableBdm = BdmProcessor.createBdmProcessor(ctx, accessRule.getString(WF_DEF_TABLE));
					}
					catch(NwException ex)
					{
						setError(new NwSysPermissionsValidationException(ex, true, ErrorCode.REFERENCED_TABLE_DNE, 
								Integer.toString(rowCount), accessRule.getString(WF_DEF_TABLE)));
					}
					if(Objects.nonNull(tableBdm) && tableBdm.getExtensionTables().contains(accessRule.getString(WF_DEF_TABLE)))
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.WF_TRANSITION_SEC_ON_EXT_TABLE, 
								Integer.toString(rowCount), accessRule.getString(WF_DEF_TABLE)));
					}
				}
				
				rowCount++;
			}
		}
	}
	
	/**
	 * Org rules follow the same table-or-security-group rule. UserOrg and a named
	 * OrganizationalUnit_Name exclude each other, and a named table must load and not be an
	 * extension table.
	 */
	void validateOrgSecurity(NwContext ctx) throws NwException
	{
		List<Document> orgRules = permissionDoc.getDocumentList("OrgSecurity");
		if(orgRules != null)
		{
			int rowCount = 1;
			for(Document rule: orgRules)
			{
				String secGroup = rule.getString(SECURITY_GROUP);
				String table = rule.getString(TABLE);
				if(StringUtils.isAllEmpty(secGroup, table))
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.ORG_SEC_BOTH_NULL,
						Integer.toString(rowCount)));
				}
				else if(StringUtils.isEmpty(secGroup) == false 
						&& StringUtils.isEmpty(table) == false)
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.ORG_SEC_BOTH_NOT_NULL,
						Integer.toString(rowCount)));
				}
				
				boolean userOrg = rule.getBoolean("UserOrg", false);
				String orgUnit = rule.getString("OrganizationalUnit_Name");
				if( StringUtils.isEmpty(orgUnit) == false && userOrg)
				{
					setError(new NwSysPermissionsValidationException(ErrorCode.USER_ORG_AND_ORG_UNIT,
						Integer.toString(rowCount)));
				}
				
				if(StringUtils.isEmpty(table) == false)
				{
					BdmProcessor tableBdm = null;
					try
					{
						tableBdm = BdmProcessor.createBdmProcessor(ctx, table);
					}
					catch(NwException ex)
					{
						setError(new NwSysPermissionsValidationException(ex, true, ErrorCode.REFERENCED_TABLE_DNE, 
								Integer.toString(rowCount), rule.getString(TABLE)));
					}
					if(Objects.nonNull(tableBdm) && tableBdm.getExtensionTables().contains(table))
					{
						setError(new NwSysPermissionsValidationException(ErrorCode.ORG_SEC_ON_EXTENSION_TABLE, 
								Integer.toString(rowCount), table));
					}
				}

				rowCount++;
			}
		}
	}
	
	/**
	 * Must be called before any validator runs, since every row check reads permissionDoc.
	 */
	void setPermissionDoc(Document permissionDocIn)
	{
		this.permissionDoc = permissionDocIn;
	}
}
