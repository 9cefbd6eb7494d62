/*
 * Builds one PostgreSQL SELECT DISTINCT statement that flattens a table's jsonb nwdata column into
 * typed view columns, and records a mapping document for each column. getViewQuery is the entry
 * point. It walks the data dictionary through addTableFieldsToSelect, which dispatches each field
 * type to append helpers. Those helpers add LEFT JOINs to the shared joinStatements list for table
 * lookups, list lookup descriptions, translations and the default currency row. Row security is
 * gathered by addRowSecurity as joins are made and written into the WHERE clause only after every
 * join alias is known. getViewQuery clears only the alias counters, so joins, security mappings
 * and mapping documents accumulate across repeated calls on one instance.
 */
package net.sysaza.nwdb.utilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbJoinFilter;
import net.sysaza.nwdb.nwdbimpl.NwDbJoinOperation;
import net.sysaza.nwdb.nwdbimpl.NwSysQueryException;
import net.sysaza.reporting.LocaleUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ViewQueryBuilder {
	
	/**
	 * Field types passed to MetadataQuery.loadSingleData when getIsTypeAheadOnly reads a table's
	 * schema record; both keys are read as text.
	 */
	private static final Map<String, NwDataFieldType> tableSchemaFieldType = Map.of(
			"TableSchema", NwDataFieldType.TEXT,
			"Lifecycle", NwDataFieldType.TEXT
	);
	/**
	 * Table left-joined once per requested translatable text field, each time under a fresh alias
	 * ttt_0, ttt_1 and so on.
	 */
	private static final String tenantTranslationTableName = "TenantTranslationTable";
	
	/**
	 * Context supplying the tenant stripe written into every tenant filter, plus the lifecycle and
	 * report locale.
	 */
	private NwContext nwCtx; 
	private BdmProcessor bdm;
	/**
	 * The connection only supplies the schema names below; SchemaFinder.getSchema picks one of
	 * them per BdmType.
	 */
	private NwDbConnection conn;
	private String mainDbSchema;
	private String coreDbSchema;
	private String cloudSchema;
	private String cloudAuthSchema;
	private String cloudCentralSchema;
	
	/**
	 * BdmType of the main table, which selects the schema used in FROM, in WHERE and in FieldMask
	 * calls.
	 */
	private BdmType schemaType;
	/**
	 * When true, list lookup description columns are still emitted but no mapping document is
	 * recorded for them.
	 */
	private boolean reloadFields;
	/**
	 * When true, getIsTypeAheadOnly answers false without a metadata query, so every table lookup
	 * pulls its full lookup field list.
	 */
	private boolean ignoreTypeAheadOnly;
	/**
	 * In a flat view, list lookup description joins are never added, and schema lookups only log a
	 * trace warning before being processed as usual.
	 */
	private boolean flatTable;
	/**
	 * The table name for plain tables; for HeaderDetail tables the constructor replaces it with
	 * the header schema.
	 */
	private String mainTable;
	/**
	 * Set only for HeaderDetail tables, where it holds the detail schema that getViewQuery
	 * left-joins to the header.
	 */
	private String detailOrJoinTable;
	/**
	 * Join clauses in the order they are emitted. Its current size numbers the aliases a<N> and
	 * la_<N>, so adding or dropping a join renames every later alias.
	 */
	private List<String> joinStatements = new ArrayList<>();
	
	/**
	 * Join key to the alias this query actually uses for that joined table: the detail table name
	 * or an a<N> alias. insertMappedRowSecurity substitutes these aliases into security clauses.
	 */
	private Map<String, String> tlSecurityInfo = new HashMap<>();
	/**
	 * Security clause text to the join keys it depends on. Filled for rules that carry joins, and
	 * appended to WHERE only once all lookups are built.
	 */
	private Map<String, List<String>> securityClauseMappings = new HashMap<>();
	/**
	 * Join key to the alias the security rule's own query uses for that table. A key present here
	 * makes checkIfJoin add the join even when no column needs it.
	 */
	private Map<String, String> joinDefMappings = new HashMap<>();
	/**
	 * Prefixed names of schema lookup fields added only so security joins can be made. Such fields
	 * get no column of their own and are not joined for data.
	 */
	private Set<String> joinFieldBlacklist = new HashSet<>();
	private int tenantTranslationTableRefCount = 0;
	
	/**
	 * Requested view field name to alias. An empty map means every field is selected, which many
	 * checks below rely on.
	 */
	private Map<String, String> customViewFields = new HashMap<>();
	/**
	 * View field names that already have a mapping document. The first recording wins.
	 */
	private Set<String> subtableViewFields = new HashSet<>();
	/**
	 * One document per view column, holding source table, field, type, view name and alias; handed
	 * out by getSubtableDoc.
	 */
	private List<Document> subtableDoc = new ArrayList<>();
	
	/**
	 * SQL alias to real table name. Every table used in a column reference must be here, because
	 * nwTable throws for an unknown alias.
	 */
	private Map<String, String> aliasMapping = new HashMap<>();
	/**
	 * How many times each alias base has been handed out. getAlias uses the count to append __N
	 * suffixes so column aliases stay unique.
	 */
	private Map<String, Integer> aliasValidationMap = new HashMap<>();
	/**
	 * Per-table row security documents with a query string and an optional joinsList; null means
	 * no row security.
	 */
	private Map<String, org.bson.Document> rowSecurityMapping = null;
	/**
	 * Per-table restricted fields; null means no field security, and an empty map passed in is
	 * treated the same way.
	 */
	private Map<String, Set<RestrictedField>> fieldSecurityMapping = null;
	
	public ViewQueryBuilder(NwContext nwCtx, BdmProcessor bdmIn, NwDbConnection connIn, BdmType bdmType, boolean reloadViewFields, boolean ignoreTypeAheadOnly, boolean isFlat) {
		
		this.nwCtx = nwCtx;
		this.conn = connIn;
		this.bdm = bdmIn;
		this.mainTable = this.bdm.getbdmName();
		this.mainDbSchema = this.conn.getMainDbSchema();
		this.coreDbSchema = this.conn.getCoreDbSchema();
		this.cloudSchema = this.conn.getCloudSchema();
		this.cloudAuthSchema = this.conn.getCloudAuthSchema();
		this.cloudCentralSchema = this.conn.getCloudCentralSchema();
		this.schemaType = bdmType;
		this.reloadFields = reloadViewFields;
		this.ignoreTypeAheadOnly = ignoreTypeAheadOnly;
		this.flatTable = isFlat;
		
		// For HeaderDetail tables the header becomes the FROM table and the detail is left-joined
		// to it in getViewQuery.
		if (this.bdm.getTableType() == NwTableType.HeaderDetail) {
			this.mainTable = this.bdm.getHeaderSchema();
			this.detailOrJoinTable = this.bdm.getDetailSchema();
		}
	}
	
	/**
	 * Assembles SELECT, FROM, the collected joins and WHERE (tenant stripe, live NATE id, row
	 * security). The result ends with a semicolon only when neither security map is set, leaving
	 * room for callers to extend it.
	 */
	public String getViewQuery(Map<String, String> viewFields, Map<String, org.bson.Document> rowSecurity, Map<String, Set<RestrictedField>> fieldSecurity) throws NwException{
		String dbSchema = SchemaFinder.getSchema(this.cloudAuthSchema,this.cloudSchema,this.mainDbSchema,
				this.coreDbSchema,this.cloudCentralSchema, this.schemaType);
		// Every view starts with the main table's nwid as text. The alias's opening quote is
		// written here and closed by the branch below.
		StringBuilder queryPartSelect=new StringBuilder("SELECT DISTINCT " )
				.append(dbSchema).append(".").append(this.mainTable).append(".").append("nwid::text AS \"");
		String tableRef = dbSchema + "." + this.mainTable + ".";
		
		int currentLevelOfNesting = 0;
        
        // The main table maps to itself so that nwTable can resolve references built from the
        // plain table name.
        this.aliasMapping.put(this.mainTable, this.mainTable);
        this.aliasValidationMap.clear();
        
        // A null argument keeps any mapping set by an earlier call, and an empty field-security
        // map is ignored.
        if (rowSecurity != null) {
        	this.rowSecurityMapping = rowSecurity;
        }
        
        if (fieldSecurity != null && !fieldSecurity.isEmpty()) {
        	this.fieldSecurityMapping = fieldSecurity;
        }
        
        this.customViewFields = ViewQueryBuilderUtilities.customViewFieldsValidation(viewFields);
        
        // Only records join-based row security for the main table before any lookups are built, so
        // checkIfJoin can see the needed join keys. A plain rule's returned text is discarded here
        // and added to WHERE later with tableLookup false.
        this.addRowSecurity(this.mainTable, this.mainTable, true);
        
        String nwIdAlias;
		// Header columns get the prefix h_ and detail columns the prefix d_. This keeps names such
		// as h_nwId and d_nwId apart in one view.
		if (this.bdm.getTableType() == NwTableType.HeaderDetail) {
	         nwIdAlias = this.getAlias("h_nwId", false);
	    	 this.populateFieldMappings(this.mainTable, "nwId", "h_nwId", "nw", nwIdAlias);
			 queryPartSelect.append(escapeIdentifier(nwIdAlias)).append("\", ");
			 BdmProcessor headerBdm = BdmProcessor.createBdmProcessor(nwCtx, this.mainTable);
			 this.addTableFieldsToSelect(queryPartSelect, getDataDictItems(headerBdm), "h_", tableRef, currentLevelOfNesting);
			 this.addNonNwDataCols(queryPartSelect, tableRef, "h_");
			 
			 BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(nwCtx, this.detailOrJoinTable);

			 String detailRef = dbSchema + "." + this.detailOrJoinTable + "." ;
			 this.aliasMapping.put(this.detailOrJoinTable, this.detailOrJoinTable);
			 // Matches detail rows whose nwHeaderId, cast to uuid, equals the header nwid,
			 // restricted to the same tenant and live records.
			 String joinStatement = "LEFT JOIN " +
					 detailRef.substring(0, detailRef.length()-1) + " ON " +
					 "uuid(" + detailRef + "nwdata#>>'{nwHeaderId}') = " + tableRef + "nwid" +
					 " AND " + detailRef + "nwtenantstripe = '" + nwCtx.getTenant() + "'" +
					 " AND " + detailRef + "nwnateid = '" + NateRecordType.LIVE_NATE_ID + "'";
			 
			 // A plain detail rule lands in the LEFT JOIN condition, so headers without visible
			 // details still appear. A join-based rule returns nothing here and is recorded for
			 // WHERE instead.
			 joinStatement += this.addRowSecurity(this.detailOrJoinTable, this.detailOrJoinTable, true);
			 // Registers the detail table name under its join key so security clauses that
			 // reference this join resolve to it.
			 String joinKey = ViewSync.generateJoinKey(this.mainTable, this.mainTable, this.detailOrJoinTable, "nwHeaderId");
			 this.tlSecurityInfo.put(joinKey, this.detailOrJoinTable);
			 
			 this.joinStatements.add(joinStatement);
			 
			 nwIdAlias = this.getAlias("d_nwId", false);
			 queryPartSelect.append(detailRef).append("nwId::text AS \"").append(escapeIdentifier(nwIdAlias)).append("\", ");
			 this.populateFieldMappings(this.detailOrJoinTable, "nwId", "d_nwId", "nw", nwIdAlias);
			 this.addTableFieldsToSelect(queryPartSelect, getDataDictItems(detailBdm), "d_", detailRef, currentLevelOfNesting);
			 this.addNonNwDataCols(queryPartSelect, detailRef, "d_");
		 } else {
		     nwIdAlias = this.getAlias("nwId", false);
		     queryPartSelect.append(escapeIdentifier(nwIdAlias)).append("\", ");
		     this.populateFieldMappings(this.mainTable, "nwId", "nwId", "nw", nwIdAlias);
		     this.addTableFieldsToSelect(queryPartSelect, getDataDictItems(bdm), "", tableRef, currentLevelOfNesting);
		     this.addNonNwDataCols(queryPartSelect, tableRef, "");
		 }
     
         // Removes only the comma of the trailing ", " separator; the leftover space sits
         // harmlessly before FROM. At least the nwId column is always present, so a separator
         // always exists.
         queryPartSelect.deleteCharAt(queryPartSelect.lastIndexOf(", "));
         
         // Supplies the tenant's default currency row read by addDefaultCurrencyFields. PostgreSQL
         // folds the unquoted currencyconfig and CurrencyConfig to the same name.
         String currencyRef = this.mainDbSchema + ".currencyconfig";
         this.joinStatements.add("LEFT JOIN " + currencyRef  + 
      		   " ON "              + currencyRef + ".nwdata #>> '{CurrencyDefault}' = 'true'"  +
      		   " AND "             + currencyRef + ".nwtenantstripe = '" + nwCtx.getTenant()   + "'" +
      		   " AND "             + currencyRef + ".nwnateid = '" + "00000000-0000-0000-0000-000000000000'");

         StringBuilder queryPartFrom= new StringBuilder(" FROM "+ dbSchema +"."+this.mainTable );

         StringBuilder queryPartJoins= new StringBuilder();
         for(String joinStatement: this.joinStatements){
         	queryPartJoins.append(" ").append(joinStatement).append(" ");
         }
         
         StringBuilder queryPartWhere= new StringBuilder(" WHERE "+ dbSchema +"."+ this.mainTable +
				".nwtenantstripe = '"+ nwCtx.getTenant() + "'" +" AND " + dbSchema +"."+ this.mainTable +
				".nwnateid = '" + NateRecordType.LIVE_NATE_ID + "'");
         queryPartWhere.append(this.addRowSecurity(this.mainTable, this.mainTable, false));
         // Must run after all joins are built, because it needs tlSecurityInfo to hold the alias
         // for every join key.
         this.insertMappedRowSecurity(queryPartWhere);
         
         queryPartSelect.append(queryPartFrom).append(queryPartJoins).append(queryPartWhere);
         
         if(this.rowSecurityMapping == null && this.fieldSecurityMapping == null) {
        	queryPartSelect.append(";");
         }
         return queryPartSelect.toString();
	}
	
	/**
	 * Meaningful only after getViewQuery has run; it returns the live list, not a copy.
	 */
	public List<org.bson.Document> getSubtableDoc(){
		return subtableDoc;
	}

	/**
	 * Appends one or more columns per dictionary field and returns the same builder. Fields are
	 * sorted by name so column order and __N alias suffixes are deterministic. validateField
	 * returns an empty type for skipped fields, which falls to the default branch.
	 */
	private StringBuilder addTableFieldsToSelect(StringBuilder currentQuery, Map<String,DataDictBuilder> tableFields, 
        String prefix, String nwTableRef, int nestingLevel) throws NwException {
		
		prefix = ViewQueryBuilderUtilities.prefixValidation(prefix);
		String nwDataRef = nwTableRef + "nwdata";
        // The default currency columns are added only for the prefixes "", h_ and d_, so nested
        // lookup tables never repeat them.
        this.addDefaultCurrencyFields(currentQuery, prefix);
        List<DataDictBuilder> tableFieldsList = new ArrayList<>(tableFields.values());
        tableFieldsList.sort(Comparator.comparing(DataDictBuilder::getName));
        
        for(DataDictBuilder tableField: tableFieldsList) {
        	String typeField = this.validateField(tableField, prefix);
        	switch (typeField) {
        		case ("Date"):
        		case("DateTime"):
        			String dataType = ViewQueryBuilderUtilities.dateDataType(typeField);
        			currentQuery = this.appendColToViewQuery(currentQuery, prefix, tableField, dataType, nwDataRef);
        			// A field with a date format also gets a formatted text column named
        			// <field>_Formatted.
        			if(!StringUtils.isEmpty(tableField.getDateFormat())) {
        				currentQuery = this.appendDateishColToViewQuery(currentQuery, prefix, tableField, nwDataRef);
        			}
        			break;
 
        		case("Number"):
        			int precision = tableField.getDataPrecision();            			
        			// A precision of -1 is treated as 0. For example, precision 2 yields
        			// decimal(25,2) and -1 yields decimal(25,0).
        			if(precision == -1) {
        				precision = 0;
        			}
        			currentQuery = this.appendColToViewQuery(currentQuery, prefix, tableField, "decimal(25," + precision + ")", nwDataRef);
        			break;

        		case("Time"):
        			currentQuery = this.appendColToViewQuery(currentQuery, prefix, tableField, "bigint", nwDataRef);
        			break;

        		case("TrueFalse"):
        			currentQuery = this.appendColToViewQuery(currentQuery, prefix, tableField, "boolean", nwDataRef);
        			break;

        		case("Binary"):
        		case("Color"):
        		case("Email"):
        		case("Phone"):
        		case("Id"):
        		case("Label"):
        		case("Link"):
        		case("Message"):
        		case("Object"):
        		case("Expression"):
        		case("Text"):
        			// Referenced table fields are only joined when a view field asks for them
        			if(StringUtils.isNotEmpty(tableField.getBdmReference())) {
        				String tlPrefix = prefix + tableField.getName() + "_";    		
        				// The related table is joined only when some requested view field starts
        				// with the field's prefix. For example, with prefix h_ and field Customer,
        				// a request for h_Customer_City triggers the join. With no custom fields
        				// nothing matches, so selecting all fields never joins these references.
        				if(this.customViewFields.keySet().stream().anyMatch(name -> name.startsWith(tlPrefix))) {
        					this.addTableLookupFields(currentQuery, nwTableRef, tableField, prefix, nestingLevel);
        				}
        			}
        			currentQuery = this.appendColToViewQuery(currentQuery, prefix, tableField, "text", nwDataRef);
        			break;
        			
        		case("TranslatableTextArea"):
        		case("TranslatableTextEditor"):
        		case("TranslatableText"):
        			// Translatable fields are read without the current prefix.
        			currentQuery = this.appendTranslatableTextFieldToViewQuery(currentQuery, tableField, nwDataRef);
        			break;
        			
        		case("TextEditor"):
        		case("TextArea"):
        		case("Calendar"):
        			currentQuery = this.appendColToViewQuery(currentQuery, prefix, tableField, "text", nwDataRef);
        			break;

        		case("Schema Lookup"):
        			currentQuery = schemaLookupHandling(nestingLevel, currentQuery, tableField, prefix, nwTableRef);
        			break;
        			
        		// Composite fields
        		case("Picture"):
        			currentQuery = this.addCompositePictureFields(currentQuery, prefix, tableField, nwDataRef);
            		break;
        			
        		case("Currency"):
        			currentQuery = this.addCompositeCurrencyFields(currentQuery, prefix, tableField, nwDataRef);
            		break;

        		case("Address"):
        			currentQuery = this.addCompositeFields(currentQuery, ViewQueryBuilderUtilities.getAddressFields(), prefix, tableField, nwDataRef);
            		break;

        		case("Name"):
        			currentQuery = this.addCompositeFields(currentQuery, ViewQueryBuilderUtilities.getNameFields(), prefix, tableField, nwDataRef);
            		break;
            		
        		case("znwWorkflowInstance"):
        			currentQuery = this.addCompositeWorkflowFields(currentQuery, prefix, tableField, nwDataRef);
            		break;
            		
            	// Exception list, types ignored
        		case("SchemaList"):
        		case("SchemaInLine"):
        			break;

        		default:
        			break;
        	}
        }
        return currentQuery;
    }

	/**
	 * Works on a copy of the dictionary, so removing the workflow entry leaves the processor's own
	 * map untouched. Any failure to read the workflow flag is rethrown as ERROR_OBTAINING_CONTEXT.
	 */
	private Map<String,DataDictBuilder> getDataDictItems(BdmProcessor bdm) throws NwException {	
		Map<String, DataDictBuilder> dataDictItems = new HashMap<>(bdm.getDictItems());
		boolean isWorkflowEnabled = false;
		try {
			isWorkflowEnabled = bdm.isWorkflowEnabled(this.nwCtx);
		} catch (NwException ex) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_OBTAINING_CONTEXT,
					bdm.getbdmName());
		}
		
		if(!isWorkflowEnabled) {
			// In case the table doesn't have workflow enabled, but somehow the ddb still exists
			dataDictItems.remove("znwWorkflowInstance");
		}
		return dataDictItems;
	}

	/*
	 * Adds the default currency fields (i.e. nwDefaultCurrencyCode and nwDefaultCurrencyDecimals)
	 */
	private StringBuilder addDefaultCurrencyFields(StringBuilder currentQuery, String prefix) {
		
		// Nested prefixes such as h_Customer_ fail this check. With custom fields, each column is
		// added only when its prefixed name was requested.
		if(StringUtils.equalsAny(prefix, "", "h_", "d_")) {
			String alias;
			String currencyNwdataRef = this.mainDbSchema + ".CurrencyConfig.nwdata";
			
			if(this.customViewFields.isEmpty() ||
					this.customViewFields.containsKey(prefix + "nwDefaultCurrencyCode")) {
				alias = this.getAlias(prefix + "nwDefaultCurrencyCode", false);
				currentQuery = currentQuery.append("cast("+ currencyNwdataRef +" #>> '{" + "CurrencyCode" + "}' as text" + ") AS \"" + escapeIdentifier(alias) + "\", ");
				this.populateFieldMappings("CurrencyConfig", "CurrencyCode", prefix + "nwDefaultCurrencyCode", "text", alias);
			}
			if(this.customViewFields.isEmpty() ||
					this.customViewFields.containsKey(prefix + "nwDefaultCurrencyDecimals")) {
				alias = this.getAlias(prefix + "nwDefaultCurrencyDecimals", false);
				currentQuery = currentQuery.append("cast("+ currencyNwdataRef +" #>> '{" + "CurrencyDecimals" + "}' as smallint" + ") AS \"" + escapeIdentifier(alias) + "\", ");
				this.populateFieldMappings("CurrencyConfig", "CurrencyDecimals", prefix + "nwDefaultCurrencyDecimals", "smallint", alias);
			}
		}
		return currentQuery;
	}

	/**
	 * Returns a unique column alias for a view field, starting from the requested alias or the
	 * field name, and cut to 59 characters. The first use of Customer yields Customer, the second
	 * Customer__1 and the third Customer__2. With lookupDescription the count is reduced by one
	 * first. So Customer then its description gives Customer_Desc, and the stored count stays at
	 * 1.
	 */
	private String getAlias(String viewField, boolean lookupDescription) {
		String viewAlias = this.customViewFields.getOrDefault(viewField, viewField);
		if(viewAlias.isEmpty()) {
			viewAlias = viewField;
		}
		
		if(viewAlias.length() > 59) {
			viewAlias = viewAlias.substring(0, 59);
		}
		
		// Unique alias validation
		String aliasAppend = "";
		int updatedCount;
		if(this.aliasValidationMap.containsKey(viewAlias)) {
			updatedCount = this.aliasValidationMap.get(viewAlias);
			if(lookupDescription) {
				updatedCount--;
			}
			if(updatedCount > 0) {
				aliasAppend = "__" + updatedCount;
			} else {
				aliasAppend = "";
			}
			updatedCount++;
		} else {
			updatedCount = 1;
		}
		
		String formattedAlias = viewAlias;
		if(lookupDescription) {
			String lookupSuffix = "_Desc";
			
			// Descriptions of aliases longer than 54 characters are cut to 54 and counted under
			// their own _Desc key. The first yields <cut>_Desc, the second <cut>_Desc_1, keeping
			// the result within 59 characters.
			if (formattedAlias.length() > 54) { // Ensures the lookupDescription doesn't duplicate itself
				formattedAlias = formattedAlias.substring(0, 54);
				
				if (aliasAppend.isEmpty()) {
					String aliasValidationKey = formattedAlias + lookupSuffix;
					int lookupCount = 0;
					if(this.aliasValidationMap.containsKey(formattedAlias + lookupSuffix)) {	
						lookupCount = this.aliasValidationMap.get(aliasValidationKey);
						lookupSuffix = lookupSuffix + "_"+ lookupCount;
					}
					lookupCount++;
					this.aliasValidationMap.put(aliasValidationKey, lookupCount);
				}
			}
			
			aliasAppend += lookupSuffix;
		}
		formattedAlias = formattedAlias + aliasAppend;
		
		// The count is stored under the cut alias, so two names sharing the first 59 characters
		// share one counter.
		this.aliasValidationMap.put(viewAlias, updatedCount);
		
		return formattedAlias;
	}

	/**
	 * Returns the type that decides the field's branch, or an empty string to skip it. System
	 * columns are skipped because addNonNwDataCols emits them. A typeless field that is a BDM
	 * becomes SchemaList and is then ignored. Any other typeless field throws.
	 */
	private String validateField(DataDictBuilder tableField, String prefix) throws NwException {
		
		if(ViewQueryBuilderUtilities.NON_NWDATA_COLS.contains(tableField.getName())) {
			return "";
		}
		
		if(StringUtils.equals(tableField.getName(),("znwWorkflowInstance"))) {
			return "znwWorkflowInstance";
		}
		
		String typeField = tableField.getType();		
		if(typeField == null && tableField.isBdm()) {
			typeField = "SchemaList";
		} else if (typeField == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD_TYPE_NULL);
		}		
		
		// With custom fields, a field that was not requested is skipped unless its type is in
		// TYPE_EXCEPTION_LIST. Such types go through so their branch can check sub-field requests
		// itself.
		if(!this.customViewFields.isEmpty() && 
				!ViewQueryBuilderUtilities.TYPE_EXCEPTION_LIST.contains(typeField) &&
				!this.customViewFields.containsKey(prefix + tableField.getName())) {
			return "";
		}
		return typeField;
	}
	
	/**
	 * Emits the lookup value column only when it is requested (or all fields are) and the field is
	 * not in joinFieldBlacklist. It then always tries the related-table join one nesting level
	 * deeper. The appended column needs no reassignment because the same builder is changed in
	 * place.
	 */
	private StringBuilder schemaLookupHandling(int nestingLevel, StringBuilder currentQuery, DataDictBuilder tableField,
			String prefix, String nwTableRef) throws NwException {
		
		if (this.flatTable) {
			NwServerLogger.trace(
					() -> "Warning: Report developer is requesting a table lookup field in a flattened table [" + nwTableRef + "]: " + "Field: "
							+ tableField.getName());
		}
		
		if((this.customViewFields.isEmpty() || this.customViewFields.containsKey(prefix + tableField.getName())) &&
				!this.joinFieldBlacklist.contains(prefix + tableField.getName())) {      					
			this.appendColToViewQuery(currentQuery, prefix, tableField, "text", nwTableRef + "nwdata");
		}
		
		currentQuery = this.addTableLookupFields(currentQuery, nwTableRef, tableField, prefix, nestingLevel+1);
		return currentQuery;
	}

	/**
	 * Joins a referenced table and selects its lookup fields under the prefix <prefix><field>_.
	 * The field set is the table lookup list (skipped when the field is type-ahead only), plus the
	 * primary and secondary lookup fields and the workflow field. It is sorted and keyed by name,
	 * with later duplicates replacing earlier ones.
	 */
	private StringBuilder addTableLookupFields(StringBuilder currentQuery, String parentTableRef,
			DataDictBuilder dataItem, String prefix, int nestingLevel) throws NwException {
		String relatedTable = dataItem.getBdmReference();

		// sample dataItem - Name=PaymentMethod, type=SchemaLookup, lookupField =
		// (IntFieldKey | TextFieldKey) , <BdmReferenceValues>,
		// <TypeAheadIntegerValueField><TypeAheadTextValueField>

		BdmProcessor tableLookupBdm = BdmProcessor.createBdmProcessor(this.nwCtx, relatedTable);
		List<DataDictBuilder> tableLookupDdbList = new ArrayList<>();
		boolean isTypeAheadOnly = this.getIsTypeAheadOnly(this.nwTable(parentTableRef, true), dataItem.getName());

		if (!isTypeAheadOnly) {
			tableLookupDdbList.addAll(tableLookupBdm.getTableLookupList());
		}
		
		String primaryRelatedField = tableLookupBdm.getLookupField();
		if (!StringUtils.isEmpty(primaryRelatedField)) { // This is not an empty string from getLookupField
			DataDictBuilder primaryDdb = tableLookupBdm.getDictItems().get(primaryRelatedField);
			
			// A primary lookup field absent from the related dictionary throws
			// INVALID_TABLE_TYPE_AHEAD.
			if (primaryDdb == null) {
				// TypeAheadFieldKey was a mismatch between data dictionary and table type-ahead
				// record
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_TABLE_TYPE_AHEAD,
						primaryRelatedField);
			}
			boolean containsPrimary = false;
			for (DataDictBuilder ddb : tableLookupDdbList) {
				if (StringUtils.equals(ddb.getName(), primaryDdb.getName())) {
					containsPrimary = true;
					break;
				}
			}
			if (!containsPrimary) {
				tableLookupDdbList.add(primaryDdb);
			}
		}
		
		String secondaryRelatedField = tableLookupBdm.getSecondaryLookupField();
		if (!StringUtils.isEmpty(secondaryRelatedField)) { // This is not an empty string from getSecondaryLookupField
			DataDictBuilder secondaryDdb = tableLookupBdm.getDictItems().get(secondaryRelatedField);
			
			boolean containsPrimary = false;
			for (DataDictBuilder ddb : tableLookupDdbList) {
				if (StringUtils.equals(ddb.getName(), secondaryDdb.getName())) {
					containsPrimary = true;
					break;
				}
			}
			
			if (!containsPrimary) {
				tableLookupDdbList.add(secondaryDdb);
			}
		}
		
		if (!isTypeAheadOnly && tableLookupBdm.isWorkflowEnabled(this.nwCtx)) {
			tableLookupDdbList.add(tableLookupBdm.getDictItems().get("znwWorkflowInstance"));
		}
		
		tableLookupDdbList.sort(Comparator.comparing(DataDictBuilder::getName));
		Map<String, DataDictBuilder> tableLookupsMap = tableLookupDdbList.stream()
				.collect(Collectors.toMap(DataDictBuilder::getName, lookupDdb -> lookupDdb,
						(first, second) -> second, LinkedHashMap::new));
		
		// The alias number is the join count at this point. For example, with three joins already
		// listed the alias is a3, and it stays free if this join ends up not being added.
		String relatedTableAlias = "a" + this.joinStatements.size();
		String relatedDbSchema = SchemaFinder.getSchema(this.cloudAuthSchema, this.cloudSchema, this.mainDbSchema,
				this.coreDbSchema, this.cloudCentralSchema, tableLookupBdm.getBdmType());
		
		// Matches on the related row's nwid by default. A Text reference naming a bdmField other
		// than nwid matches on that nwdata key instead.
		String relatedField = ".nwid::text";
		if (dataItem.getDataItemType() == DataItemType.Text) {
			String bdmField = dataItem.getBdmField();
			if (StringUtils.isNotEmpty(bdmField) && !"nwid".equals(bdmField)) {
				relatedField = ".nwdata #>>'{" + dataItem.getBdmField() + "}'";
			}
		}
		
		String joinStatement = " LEFT JOIN " + relatedDbSchema + "." + relatedTable + " " + relatedTableAlias + " ON " +
				parentTableRef + "nwdata #>>'{" + dataItem.getName() + "}' = " + relatedTableAlias + relatedField + 
				" AND " + relatedTableAlias + ".nwtenantstripe = '" + this.nwCtx.getTenant() + "'" + 
				" AND " + relatedTableAlias + ".nwnateid = '" + NateRecordType.LIVE_NATE_ID + "'";
		
		// A plain rule on the related table becomes part of the join condition. A join-based rule
		// adds nothing here, and the call at the field stage records it.
		String securityString = this.addRowSecurity(relatedTable, relatedTableAlias, false);
		joinStatement += securityString;
		
		String lTable = this.nwTable(parentTableRef, true);
		// The key combines the parent table name, the parent alias, the related table and the
		// field name, the same shape addRowSecurity builds for security joins.
		String joinKey = ViewSync.generateJoinKey(lTable, this.nwTable(parentTableRef, false), relatedTable, dataItem.getName());
		ViewQueryBuilderUtilities.JoinStatus joinStatus;
		
		joinStatus = this.checkIfJoin(tableLookupDdbList, prefix + dataItem.getName() + "_", joinKey, tableLookupsMap, 
				joinStatement, nestingLevel);
		
		// With NO_JOIN, no alias is registered and no columns are added for this lookup.
		if(joinStatus.equals(ViewQueryBuilderUtilities.JoinStatus.NO_JOIN)) {
			return currentQuery;
		} else {
			this.tlSecurityInfo.put(joinKey, relatedTableAlias);
			this.aliasMapping.put(relatedTableAlias, relatedTable);
		}

		// Columns are added only up to nesting level 3 and only when the join carries fields, not
		// when it exists solely for security. The recursive call reads columns through the a<N>
		// alias, which nwTable resolves through aliasMapping.
		if (nestingLevel <= 3 && !joinStatus.equals(ViewQueryBuilderUtilities.JoinStatus.JOIN_ONLY)) {
			this.addRowSecurity(relatedTable, relatedTableAlias, true);
			String newPrefix = prefix + dataItem.getName() + "_";

			this.handleTableLookupSecurityJoins(tableLookupBdm, newPrefix, tableLookupsMap);
			currentQuery = this.addTableFieldsToSelect(currentQuery,
					tableLookupsMap, newPrefix, relatedTableAlias + ".", nestingLevel);
		}
		return currentQuery;
	}

	/**
	 * Adds each schema lookup field of the related table that is not already selected to the map,
	 * and blacklists its prefixed name. The recursive pass can then join it for security without
	 * emitting a column. New entries go after the sorted ones.
	 */
	private void handleTableLookupSecurityJoins(BdmProcessor tableLookupBdm,
			String prefix, Map<String, DataDictBuilder> tableLookupsMap) {
		Map<String, DataDictBuilder> dataDictItems = tableLookupBdm.getDictItems();
		for(Map.Entry<String, DataDictBuilder> dataDictEntry : dataDictItems.entrySet()) {
			String dataDictName = dataDictEntry.getKey();
			DataDictBuilder dataDictItem = dataDictEntry.getValue();
			if("Schema Lookup".equals(dataDictItem.getType()) && !tableLookupsMap.containsKey(dataDictName)) {
				tableLookupsMap.put(dataDictName, dataDictItem);
				this.joinFieldBlacklist.add(prefix + dataDictName);
			}
		}
	}

	/**
	 * Decides whether to add the lookup join and whether it carries columns. A join key needed by
	 * security gives at least JOIN_ONLY. At nesting 2 or less, for a non-blacklisted field, the
	 * join always carries fields when no custom fields exist. Otherwise it carries fields only if
	 * some lookup field or sub-field was requested. Fields not requested are removed from
	 * tableLookupsMap so the caller does not select them.
	 */
	private ViewQueryBuilderUtilities.JoinStatus checkIfJoin(List<DataDictBuilder> tableLookupDdbList, String prefix,
			String joinTableLookupSecurityKey, Map<String, DataDictBuilder> tableLookupsMap, String joinStatement, int nestingLevel) throws NwException{

		ViewQueryBuilderUtilities.JoinStatus addJoin = ViewQueryBuilderUtilities.JoinStatus.NO_JOIN;
		
		if(this.joinDefMappings.containsKey(joinTableLookupSecurityKey)) {
			addJoin = ViewQueryBuilderUtilities.JoinStatus.JOIN_ONLY;
		}
		
		// The prefix ends with "_", so cutting one character gives the lookup field's own prefixed
		// name, as stored in joinFieldBlacklist.
		if(nestingLevel <= 2 && !this.joinFieldBlacklist.contains(prefix.substring(0, prefix.length()-1))) {
			if(this.customViewFields.isEmpty()) {
				this.joinStatements.add(joinStatement);
				return ViewQueryBuilderUtilities.JoinStatus.JOIN_WITH_FIELDS;
			}
			
			for(DataDictBuilder dataItem : tableLookupDdbList) {
				boolean addField = false;
				Set<String> extendedFieldNames = new HashSet<>();
				String extendedFieldName = prefix + dataItem.getName();

				// A directly requested field keeps its map entry; continue skips the removal
				// below.
				if(this.customViewFields.containsKey(extendedFieldName)) {
					addJoin = ViewQueryBuilderUtilities.JoinStatus.JOIN_WITH_FIELDS;
					continue;
				}
				
				String dataItemType = this.validateField(dataItem, prefix);
								
				switch(dataItemType) {
					case("Picture"):
						extendedFieldNames.add("PictureLarge");
						break;

		        	case("Currency"):
		        		extendedFieldNames.addAll(ViewQueryBuilderUtilities.getCurrencyFields());
		        		break;

		        	case("Address"):
		        		extendedFieldNames.addAll(ViewQueryBuilderUtilities.getAddressFields());
		        		break;

		        	case("Name"):
		        		extendedFieldNames.addAll(ViewQueryBuilderUtilities.getNameFields());
		        		break;
		        		
		        	case("znwWorkflowInstance"):
		        		extendedFieldNames.addAll(ViewQueryBuilderUtilities.getWorkflowFields());
		        		break;

		        	// A nested schema lookup is kept when any requested view field starts with its
		        	// prefixed name, since deeper columns may be asked for.
		        	case("Schema Lookup"):
		        		for(String viewField: this.customViewFields.keySet()) {
		        			if(viewField.startsWith(extendedFieldName)) {
		        				addJoin = ViewQueryBuilderUtilities.JoinStatus.JOIN_WITH_FIELDS;
		        			  	addField = true;
		        			  	break;
		        			}
		        		}
		        		break;

		        	default:
		        		break;
				}
	        	String extendedPrefix = extendedFieldName + "_";
	        	for(String fieldName: extendedFieldNames) {
	        		// Sub-field names lose a leading Address, Name or Workflow before matching.
	        		// For example, WorkflowChanged is matched as <prefix><field>_Changed.
	        		fieldName = extendedPrefix + removeCompositePrefix(fieldName);
	        		
	        		if(this.customViewFields.containsKey(fieldName)) {
	        			addJoin = ViewQueryBuilderUtilities.JoinStatus.JOIN_WITH_FIELDS;
	        			addField = true;
	        			break;
	        		}
	        	}
	        	
	    		if(!addField) {
	    			tableLookupsMap.remove(dataItem.getName());
	    		}
			}
			
			if(addJoin != ViewQueryBuilderUtilities.JoinStatus.NO_JOIN) {
				this.joinStatements.add(joinStatement);
			}
			
			return addJoin;
		} else {
			if(addJoin != ViewQueryBuilderUtilities.JoinStatus.NO_JOIN) {
				this.joinStatements.add(joinStatement);
			}
			return addJoin;
		}
	}
	
	/**
	 * Requesting the base field (or having no custom fields) selects every sub-field. Otherwise
	 * only sub-fields requested as <prefix><field>_<sub-field without its leading word> are
	 * selected. No column is emitted for the base field itself.
	 */
	private StringBuilder addCompositeFields(StringBuilder currentQuery, List<String> subFields, String prefix,
			DataDictBuilder tableField, String nwDataRef) throws NwException {
		
		String dataItemName = tableField.getName();
		boolean baseField = false;
		
		if(this.customViewFields.isEmpty() || this.customViewFields.containsKey(prefix + dataItemName)) {
			baseField = true;
		}
		
		for(String subField: subFields) {
			if(baseField || this.customViewFields.containsKey(prefix + dataItemName + "_" + removeCompositePrefix(subField))) {
				currentQuery = this.appendCompositeColToViewQuery(currentQuery, prefix, dataItemName, subField, "text", nwDataRef);
			}
		}
		
		return currentQuery;
	}
	
	private StringBuilder addCompositeCurrencyFields(StringBuilder currentQuery, String prefix, DataDictBuilder tableField, 
			String nwDataRef) throws NwException {
		
		String dataItemName = tableField.getName();
		boolean baseField = false;
		
		// Currency keeps a text column for the whole value, and its sub-field request names are
		// matched unstripped.
		if(this.customViewFields.isEmpty() || this.customViewFields.containsKey(prefix + dataItemName)) {
			baseField = true;
			this.appendColToViewQuery(currentQuery, prefix, tableField, "text", nwDataRef);
		}
		
		List<String> subFields = ViewQueryBuilderUtilities.getCurrencyFields();
		
		for(String subField: subFields) {
			if(baseField || this.customViewFields.containsKey(prefix + dataItemName + "_" + subField)) {
				if(subField.equals("CurrencyBigDecimalValue")) {
					this.appendCompositeColToViewQuery(currentQuery, prefix, dataItemName, subField, "decimal", nwDataRef);
				} else if(subField.equals("CurrencyCode")) {
					this.appendCompositeColToViewQuery(currentQuery, prefix, dataItemName, subField, "text", nwDataRef);
				} else if(subField.equals("CurrencyDecimals")) {
					this.appendCompositeColToViewQuery(currentQuery, prefix, dataItemName, subField, "smallint", nwDataRef);
				} else if(subField.equals("CurrencyValue")) {
					this.appendCompositeColToViewQuery(currentQuery, prefix, dataItemName, subField, "bigint", nwDataRef);
				} else if(subField.equals("CurrencyFormatted")) {
					this.appendFormattedCurrencyToViewQuery(currentQuery, prefix, dataItemName, nwDataRef);
				}
			}
		}
		
		return currentQuery;
	}
	
	/**
	 * The base name gets a mapping document but no column. Its getAlias call still uses up an
	 * alias count, so a later column with the same alias receives a __N suffix.
	 */
	private StringBuilder addCompositePictureFields(StringBuilder currentQuery, String prefix,
			DataDictBuilder tableField, String nwDataRef) throws NwException {

		String dataItemName = tableField.getName();
		boolean baseField = false;
		
		if(this.customViewFields.isEmpty() || this.customViewFields.containsKey(prefix + dataItemName)) {
			baseField = true;
			this.populateFieldMappings(this.nwTable(nwDataRef, true), dataItemName, prefix + dataItemName, "Composite Base", this.getAlias(prefix + dataItemName, false));
		}
		
		if(baseField || this.customViewFields.containsKey(prefix + dataItemName + "_" + "PictureLarge")) {
			this.appendCompositeColToViewQuery(currentQuery, prefix, dataItemName, "PictureLarge", "text", nwDataRef);
		}
		
		return currentQuery;
	}
	
	private StringBuilder addCompositeWorkflowFields(StringBuilder currentQuery, String prefix,
			DataDictBuilder tableField, String nwDataRef) throws NwException {

		String dataItemName = tableField.getName();
		boolean baseField = false;
		
		if(this.customViewFields.isEmpty() || this.customViewFields.containsKey(prefix + dataItemName)) {
			baseField = true;
			this.populateFieldMappings(this.nwTable(nwDataRef, true), dataItemName, prefix + dataItemName, "Composite Base", this.getAlias(prefix + dataItemName, false));
		}
		
		List<String> subFields = ViewQueryBuilderUtilities.getWorkflowFields();
		// WorkflowChanged is cast to boolean and every other workflow sub-field to text.
		for(String subField: subFields) {
			if(baseField || this.customViewFields.containsKey(prefix + dataItemName + "_" + removeCompositePrefix(subField))) {
				if(subField.equals("WorkflowChanged")) {
					currentQuery = this.appendCompositeColToViewQuery(currentQuery, prefix, dataItemName, subField, "boolean", nwDataRef);
				} else {
					currentQuery = this.appendCompositeColToViewQuery(currentQuery, prefix, dataItemName, subField, "text", nwDataRef);
				}
			}
		}
		
		return currentQuery;
	}
	
	/**
	 * Strips one leading Address, then Name, then Workflow, each checked in turn on the previous
	 * result. For example, WorkflowChanged becomes Changed, and a key with none of these starts is
	 * returned unchanged.
	 */
	public static String removeCompositePrefix(String compositeKey) {
		String compositeColName = compositeKey.startsWith("Address") ? compositeKey.replaceFirst("Address", "") : compositeKey;
		compositeColName = compositeColName.startsWith("Name") ? compositeColName.replaceFirst("Name", "") : compositeColName;
		compositeColName = compositeColName.startsWith("Workflow") ? compositeColName.replaceFirst("Workflow", "") : compositeColName;
		return compositeColName;
	}
			
	
	/**
	 * Appends the date formatted column for a date field
	 * @param viewQuery current viewquery
	 * @param prefix current prefix
	 * @param diEntry DataDictBuilder Entry that maps to current field
	 * @param nwDataRef reference to the nwdata column of the current table
	 * @return viewQuery with the added column
	 * @throws NwException
	 */
	private  StringBuilder appendDateishColToViewQuery(StringBuilder viewQuery, String prefix, DataDictBuilder diEntry, String nwDataRef) throws NwException {
		String table = this.nwTable(nwDataRef, true);
		String fieldAlias = this.getAlias(prefix + diEntry.getName() + "_Formatted", false);
		this.populateFieldMappings(table, diEntry.getName(), prefix + diEntry.getName() + "_Formatted", "text", fieldAlias);
		
		// A restricted field yields a NULL column under the same alias, so the column list does
		// not change shape.
		boolean securityApplied = false;
		if (this.fieldSecurityMapping != null && this.fieldSecurityMapping.get(table) != null) {
			Set<RestrictedField> restrictedFields = this.fieldSecurityMapping.get(table);
			for (RestrictedField field: restrictedFields) {
				if (field != null && field.getFilterDataItemName().equals(diEntry.getName())) {
					securityApplied = true;
				}
			}
		}
		
		if (!securityApplied) {
			// Parses the stored value as YYYY-MM-DD and formats it with the dictionary's date
			// format. The format is escaped because it is embedded as a literal.
			viewQuery.append("to_char(to_date(").append(nwDataRef).append(" #>> '{")
					.append(diEntry.getName()).append("}', 'YYYY-MM-DD'), '").append(escapeLiteral(diEntry.getDateFormat())).append("'").append(")")
					.append(" AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
		} else {
			viewQuery.append("NULL AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
		}
		return viewQuery;
	}

	
	/**
	 * Appends one nwdata key cast to the given type, then a list lookup description column when
	 * listLookupCheck applies. Multi-value list lookup text is read with -> as jsonb, keeping the
	 * JSON array instead of its text.
	 */
	private StringBuilder appendColToViewQuery(StringBuilder viewQuery, String prefix, DataDictBuilder tableField, String postgresColumnDataType, String nwDataRef) throws NwException{
		String diEntryKey = tableField.getName();
		String table = this.nwTable(nwDataRef, true);
		String fieldAlias = this.getAlias(prefix + diEntryKey, false);
		this.populateFieldMappings(table, diEntryKey, prefix + diEntryKey, postgresColumnDataType, fieldAlias);
		String dataType = postgresColumnDataType;
		String leftOperand = " #>> '{";
		String rightOperand = "}'";
		if (tableField.getType().equalsIgnoreCase("text") && tableField.getHasLookup() && tableField.getMultipleLookup()) {
			dataType = "jsonb";	
			leftOperand = " -> '";
			rightOperand = "'";
		}
		boolean securityApplied = false;
		boolean needNullCol = true;
		
		// A restricted text field with option Full becomes its replacement text, and with Mask
		// goes through the schema's FieldMask function. Any other restricted field becomes a NULL
		// column.
		if (this.fieldSecurityMapping != null && this.fieldSecurityMapping.get(table) != null) {
			Set<RestrictedField> restrictedFields = this.fieldSecurityMapping.get(table);
			for (RestrictedField field: restrictedFields) {
				if (field != null && field.getFilterDataItemName().equals(diEntryKey)) {
					securityApplied = true;
					if (postgresColumnDataType.equalsIgnoreCase("text") && !StringUtils.isEmpty(field.getReplacementOptions())) {
						if (field.getReplacementOptions().equals("Full")) {
							viewQuery.append("'").append(escapeLiteral(field.getReplaceText())).append("'::text AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
							needNullCol = false;
						} else if (field.getReplacementOptions().equals("Mask")){
							String dbSchema = SchemaFinder.getSchema(this.cloudAuthSchema,this.cloudSchema,this.mainDbSchema,
									this.coreDbSchema,this.cloudCentralSchema, this.schemaType);
							viewQuery.append(dbSchema).append(".FieldMask(").append("cast(").append(nwDataRef)
							.append(" #>> '{").append(diEntryKey).append("}' as ")
							.append(postgresColumnDataType).append(")) AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
							needNullCol = false;
						}	
					}
				}
			}
		}
		
		if (!securityApplied) {
			// NULLIF turns an empty string into NULL, because PostgreSQL cannot cast an empty
			// string to a timestamp.
			if (StringUtils.equals(postgresColumnDataType, "timestamp with time zone")) {
				viewQuery.append("cast(NULLIF(").append(nwDataRef)
				.append(" #>> '{").append(diEntryKey).
				append("}','') as ").append(postgresColumnDataType).append(") AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
			} else {
				viewQuery.append("cast(").append(nwDataRef)
				.append(leftOperand).append(diEntryKey).
				append(rightOperand).append(" as ").append(dataType).
				append(") AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
				this.listLookupCheck(tableField, prefix, nwDataRef, viewQuery);
			}
		} else if (needNullCol) {
			// if security applies, and we don't want to add extra join (if they want the description), just generate the equivalent null column
			viewQuery.append("NULL AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
			// A NULLed value column still gets its description column, whose own security check
			// then NULLs it as well.
			this.listLookupCheck(tableField, prefix, nwDataRef, viewQuery);
		}
		
		return viewQuery;
	}
	
	/**
	 * Reads the JSON path {field,sub-field}. Restricted-field matching and the mapping document
	 * use the name "field, sub-field" with a comma and a space.
	 */
	private StringBuilder appendCompositeColToViewQuery(StringBuilder viewQuery, String prefix, String diEntryKey, String compositeKey, String postgresColumnDataType, String nwDataRef) throws NwException{
		String table = this.nwTable(nwDataRef, true);
		String compositeColName = removeCompositePrefix(compositeKey);
		String fieldAlias = this.getAlias(prefix + diEntryKey + "_" + compositeColName, false);
		this.populateFieldMappings(table, diEntryKey + ", " + compositeKey, prefix + diEntryKey + "_" + compositeColName, postgresColumnDataType, fieldAlias);
		boolean securityApplied = false;
		boolean needNullCol = true;
		
		if (this.fieldSecurityMapping != null && this.fieldSecurityMapping.get(table) != null) {
			Set<RestrictedField> restrictedFields = this.fieldSecurityMapping.get(table);
			for (RestrictedField field: restrictedFields) {
				if (field != null && field.getFilterDataItemName().equals(diEntryKey + ", " + compositeKey)) {
					securityApplied = true;
					if (postgresColumnDataType.equalsIgnoreCase("text") && !StringUtils.isEmpty(field.getReplacementOptions())) {
						if (field.getReplacementOptions().equals("Full")) {
							viewQuery.append("'").append(escapeLiteral(field.getReplaceText())).append("'::text AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
							needNullCol = false;
						} else if (field.getReplacementOptions().equals("Mask")){
							String dbSchema = SchemaFinder.getSchema(this.cloudAuthSchema,this.cloudSchema,this.mainDbSchema,
									this.coreDbSchema,this.cloudCentralSchema, this.schemaType);
							viewQuery.append(dbSchema).append(".FieldMask(").append("cast(").append(nwDataRef)
							.append(" #>> '{").append(diEntryKey).append(",").append(compositeKey).append("}' as ")
							.append(postgresColumnDataType).append(")) AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
							needNullCol = false;
						}	
					}
				}
			}
		}
		
		if (!securityApplied) {
			viewQuery.append("cast(").append(nwDataRef)
			.append(" #>> '{").append(diEntryKey).append(",").append(compositeKey).append("}'")
			.append("as ").append(postgresColumnDataType).
			append(") AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
		} else if (needNullCol) {
			viewQuery.append("NULL AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
		}
		
		return viewQuery;
	}
	
	private StringBuilder appendFormattedCurrencyToViewQuery(StringBuilder viewQuery, String prefix, String diEntryKey, String nwDataRef) throws NwException{
		String table = this.nwTable(nwDataRef, true);
		String fieldAlias = this.getAlias(prefix + diEntryKey + "_" + "CurrencyFormatted", false);
		this.populateFieldMappings(table, diEntryKey, prefix + diEntryKey + "_" + "CurrencyFormatted", "numeric", fieldAlias);
		boolean securityApplied = false;
		
		if (this.fieldSecurityMapping != null && this.fieldSecurityMapping.get(table) != null) {
			Set<RestrictedField> restrictedFields = this.fieldSecurityMapping.get(table);
			for (RestrictedField field: restrictedFields) {
				if (field != null && field.getFilterDataItemName().equals(diEntryKey)) {
					securityApplied = true;
				}
			}
		}
		
		// Shifts the stored integer by its decimals. For example, CurrencyValue 12345 with
		// CurrencyDecimals 2 gives 12345 / 10^2 = 123.45. Restriction is checked on the whole
		// currency field.
		if (!securityApplied) {
			viewQuery.append("(").append("(").append(nwDataRef)
			.append(" #>> '{").append(diEntryKey).append(",").append("CurrencyValue}')::decimal")
			.append(" / power(10, ").append("(").append(nwDataRef)
			.append(" #>> '{").append(diEntryKey).append(",").append("CurrencyDecimals}')::smallint")
			.append(")) AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
		}	else {
			viewQuery.append("NULL AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
		}
		return viewQuery;	
	}

	/**
	 * Adds a <alias>_Desc column from a derived table that expands the LookupKeys array of the
	 * named lookup. It matches the stored value against each element's LookupValue and returns its
	 * LookupDescription. The la_<N> alias uses the current join count, like the a<N> aliases.
	 */
	private void appendListLookupDescToViewQuery(StringBuilder viewQuery, org.bson.Document infoDoc, List<String>joinStatements) throws NwException {
    	String prefix = infoDoc.getString("prefix");
    	String nwDataRef = infoDoc.getString("nwDataRef");
    	String dbSchema = infoDoc.getString("coreDbSchema");
    	DataDictBuilder diEntry = (DataDictBuilder)infoDoc.get("tableField");
    	String table = this.nwTable(nwDataRef, true);
    	String fieldAlias = this.getAlias(prefix + diEntry.getName(), true);
		if (!this.reloadFields) {
			this.populateFieldMappings(table, diEntry.getName(), prefix + diEntry.getName() + "_" + "Desc", "text", fieldAlias);
		}
		String listLookupTableAlias = "la_" + joinStatements.size();
		String listLookupKeysName = listLookupTableAlias + "_" + "LookupKeys";
		boolean securityApplied = false;
		
		if (this.fieldSecurityMapping != null && this.fieldSecurityMapping.get(table) != null) {
			Set<RestrictedField> restrictedFields = this.fieldSecurityMapping.get(table);
			for (RestrictedField field: restrictedFields) {
				if (field != null && field.getFilterDataItemName().equals(diEntry.getName())) {
					securityApplied = true;
				}
			}
		}
		
		if (!securityApplied) {
			viewQuery.append(listLookupTableAlias).append(".").append("\"")
					.append(listLookupKeysName).append("\"").append(" #>> '{")
					.append("LookupDescription").append("}' AS ").append("\"")
					.append(escapeIdentifier(fieldAlias)).append("\"").append(", ");
			// The lookups row is filtered by the tenant stripe the lookup record was found under,
			// which may be the base tenant. When the field is restricted, this fetch and the join
			// are both skipped.
			String lookupTenantStripe = this.getListLookupTenancy(diEntry.getLookup());
			joinStatements.add("LEFT JOIN ( SELECT jsonb_array_elements(nwdata #> '{LookupKeys}') AS \"" + listLookupKeysName + 
					"\"" + " FROM " + dbSchema + ".lookups" + " WHERE " + dbSchema + ".lookups" + ".nwdata #>> " + 
					"'{" + "LookupName" + "}' = '" + escapeLiteral(diEntry.getLookup()) + "' AND " + dbSchema + ".lookups" + 
					".nwtenantstripe = '" + lookupTenantStripe +	"' AND " + dbSchema + ".lookups" + ".nwnateid = " + "'" + NateRecordType.LIVE_NATE_ID + "'" +
					")" + listLookupTableAlias + " ON " +  nwDataRef + " #>> " + "'{" + diEntry.getName() + "}' = " + listLookupTableAlias + "." + "\"" + 
					listLookupKeysName + "\" #>> '{" + "LookupValue" + "}'");			
		} else {
			viewQuery.append("NULL AS ").append("\"")
					.append(escapeIdentifier(fieldAlias)).append("\"").append(", ");
		}
	}
	
	/**
	 * Emits the raw translation id and the translated value for the report locale's language, with
	 * one join per field. getAlias runs before the request check, so alias counts advance even for
	 * skipped fields. No mapping document is recorded for these columns.
	 */
	private StringBuilder appendTranslatableTextFieldToViewQuery(StringBuilder viewQuery, DataDictBuilder tableField, String nwDataRef) {
		String fieldName = tableField.getName();
		String fieldAlias = this.getAlias(fieldName, false);
		
		// Only complete joins if TLT is requested as a report column
		if(!this.customViewFields.containsKey(fieldName) &&
				!this.customViewFields.containsKey(fieldName + "_translationValue")) {
			return viewQuery;
		}
		
		String tenantTranslationTableRef = this.mainDbSchema + "." + tenantTranslationTableName;
		String tenantTranslationAlias = "ttt_" + this.tenantTranslationTableRefCount;
		String languageTag = LocaleUtils.getReportLocalePropertyLanguageTag(nwCtx);
	
		// uses #>> with curly braces
    	String leftOperand = " #>> '{";
    	String rightOperand = "}'";
		
		viewQuery.append("cast(").append(nwDataRef).append(" #>> '{")
				.append(fieldName).append("}'")
				.append(" as ").append("text")
				.append(") AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");	
			
		String subfieldAlias = this.getAlias(fieldName + "_" + "translationValue", false);

		viewQuery.append("cast(").append(tenantTranslationAlias).append(".nwdata")
		.append(leftOperand).append("TranslationValueCham").append(",dataItemValue").append(rightOperand)
		.append(" as ").append("text").append(") AS \"").append(escapeIdentifier(subfieldAlias)).append("\", ");
		
		this.joinStatements.add("LEFT JOIN " + tenantTranslationTableRef + " " + tenantTranslationAlias +
				" on " + nwDataRef + " #>> '{" + fieldName + "}'" +
				" = " + tenantTranslationAlias + ".nwdata #>> '{TranslationId}'" +
				" and " + tenantTranslationAlias + ".nwdata #>> '{TranslationLanguage}'"	+ " = '" + escapeLiteral(languageTag) + "'" +
				" and " + tenantTranslationAlias + ".nwtenantstripe = '" + this.nwCtx.getTenant() + "'" +
				" and " + tenantTranslationAlias + ".nwnateid = '" + NateRecordType.LIVE_NATE_ID + "'");
		
		this.tenantTranslationTableRefCount++;
		return viewQuery;
	}
	
	private void addNonNwDataCols(StringBuilder queryPartSelect, String tableRef, String prefix){
		for(String selectField : ViewQueryBuilderUtilities.NON_NWDATA_COLS){
			// nwId is left out because getViewQuery adds it itself, and nwCustom is never
			// selected. The other system columns are read directly from the table row, not from
			// nwdata.
			if (!StringUtils.equals(selectField, "nwId") && !StringUtils.equals(selectField, "nwCustom")) {
				if(this.customViewFields.isEmpty() || this.customViewFields.containsKey(prefix + selectField)) {
					String fieldAlias = this.getAlias(prefix + selectField, false);
					// Turns the schema.table. reference into the bare table name for the mapping
					// document.
					this.populateFieldMappings(tableRef.substring(tableRef.indexOf('.')+1, tableRef.length()-1), selectField, prefix + selectField, "nw", fieldAlias);
					queryPartSelect.append(tableRef).append(selectField).append(" AS \"").append(escapeIdentifier(fieldAlias)).append("\", ");
				}
			}
		}
	}
	
	/**
	 * Records one mapping document per view field name; later calls for the same name are ignored,
	 * so the first alias recorded is kept.
	 */
	private void populateFieldMappings(String tableRef, String fieldName, String viewFieldName, String viewFieldType, String viewAlias) {
		
		if (this.subtableViewFields.contains(viewFieldName)) {
			return;
		}
		org.bson.Document doc = new org.bson.Document();
		doc.put("TableSchemaName", tableRef);
		doc.put("FieldName", fieldName);
		doc.put("ViewFieldType", viewFieldType);
		doc.put("ViewFieldName", viewFieldName);
		doc.put("ViewAlias", viewAlias);
		this.subtableViewFields.add(viewFieldName);
		this.subtableDoc.add(doc);
	}
	
	/**
	 * Doubles single quotes so the value can sit inside a SQL string literal.
	 */
	private static String escapeLiteral(String value) {
		return StringUtils.replace(value, "'", "''");
	}
	
	/**
	 * Doubles double quotes so the value can sit inside a quoted SQL identifier.
	 */
	private static String escapeIdentifier(String value) {
		return StringUtils.replace(value, "\"", "\"\"");
	}
	
	/**
	 * Finds the table behind a column reference. A value with no dot is returned unchanged.
	 * schema.table.nwdata or schema.table. gives table. alias.nwdata or alias. gives the mapped
	 * table name, or the alias itself when convertAlias is false. An alias missing from
	 * aliasMapping throws.
	 */
	private String nwTable(String nwDataRef, boolean convertAlias) throws NwException {
		
		if (!nwDataRef.contains(".")) {
			return nwDataRef;
		}
		
		int startIndex = nwDataRef.indexOf('.') + 1;
		String nwTable = nwDataRef.substring(startIndex);
		if (nwTable.indexOf('.') == -1) {
			nwTable = nwDataRef.substring(0, startIndex-1);
			if (this.aliasMapping.containsKey(nwTable)) {
				return convertAlias? this.aliasMapping.get(nwTable) : nwTable;
			} else {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_OBTAINING_ALIAS);
			}
		}
		return nwTable.substring(0, nwTable.indexOf('.'));
	}
	
	/**
	 * Returns row security text for a table, or records it for later. A rule without joins returns
	 * " AND <query>" with its a. references renamed to the given alias. A rule with joins always
	 * returns an empty string. Only when tableLookup is true does it store its join keys and the
	 * rule's aliases for insertMappedRowSecurity.
	 */
	private String addRowSecurity(String tableName, String alias, boolean tableLookup) throws NwException {
		if (this.rowSecurityMapping != null && this.rowSecurityMapping.containsKey(tableName) && 
				!StringUtils.isEmpty(this.rowSecurityMapping.get(tableName).getString("query"))) {
			org.bson.Document securityDoc = this.rowSecurityMapping.get(tableName);
			String securityString = " AND " + securityDoc.getString("query");
			
			if (alias != null) {
				// Renames the rule's a. alias case-insensitively after "(" or whitespace. For
				// example, "(a.nwdata" with alias a3 becomes "(a3.nwdata". Any whitespace run
				// before it collapses to one space.
				securityString = securityString.replaceAll("(?i)\\(a\\.", "(" + alias + ".");
				securityString = securityString.replaceAll("(?i)\\s+a\\.", " " + alias + ".");
			}
			
			List<NwDbJoinFilter> tableLookupJoins = NwDocumentUtils.safeTypeList(securityDoc.get("joinsList"), NwDbJoinFilter.class);
			
			if (CollectionUtils.isEmpty(tableLookupJoins)) {
				return securityString;
			} else {
				if (!tableLookup) {
					return "";
				}
				if (StringUtils.isEmpty(alias)) {
					alias = tableName;
				}
				
				List<String> joinDefList = new ArrayList<>();
				for (NwDbJoinFilter joinFilter: tableLookupJoins) {
					NwDbJoinOperation joinOp = null;
					// Only join operations are accepted; any other join filter type throws
					// JOIN_FILTER_INVALID_TYPE.
					if (joinFilter.getJoinFilter() instanceof NwDbJoinOperation) {
						joinOp = (NwDbJoinOperation) joinFilter.getJoinFilter();
						String queryAlias = joinOp.getRightDbField().getTable().getAlias();
						String joinField = joinOp.getLeftDbField().getNwFieldName();
						String lTable = joinOp.getLeftDbField().getTable().getTableName();
						String rTable = joinOp.getRightDbField().getTable().getTableName();
						String joinKey = ViewSync.generateJoinKey(lTable, alias, rTable, joinField);
						joinDefList.add(joinKey);
						this.joinDefMappings.put(joinKey, queryAlias);
						
					} else {
						throw new NwSysQueryException(NwSysQueryException.ErrorCode.JOIN_FILTER_INVALID_TYPE);
					}
				}
				this.securityClauseMappings.put(securityString, joinDefList);
				return "";
			}
		} 
		return "";
	}

	/**
	 * Appends each recorded join-based security clause to WHERE after swapping each join's rule
	 * alias for the alias this query used. A join key with either alias missing throws
	 * ERROR_OBTAINING_JOIN_MAPPINGS. Clauses are appended in HashMap iteration order.
	 */
	private void insertMappedRowSecurity(StringBuilder queryPartWhere) throws NwException {
		for (Map.Entry<String, List<String>> securityClauseEntry : this.securityClauseMappings.entrySet()) {
			String securityQuery = securityClauseEntry.getKey();
			List<String> joinDefKeyList = securityClauseEntry.getValue();
			
			for (String joinDefKey: joinDefKeyList) {
				String joinDefQueryAlias = this.joinDefMappings.get(joinDefKey);
				String tableRefAlias = this.tlSecurityInfo.get(joinDefKey);
				if (StringUtils.isAnyEmpty(joinDefQueryAlias, tableRefAlias)) {
					throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_OBTAINING_JOIN_MAPPINGS, joinDefKey);
				} else {
					securityQuery = securityQuery.replaceAll("(?i)\\(" + joinDefQueryAlias + "\\.", "(" + tableRefAlias + ".");
					securityQuery = securityQuery.replaceAll("(?i)\\s+" + joinDefQueryAlias + "\\.", " " + tableRefAlias + ".");
				}
			}
			queryPartWhere.append(securityQuery);
		}
	}
	
	/**
	 * Reads the table's schema record from TableSchemas for the current lifecycle and returns the
	 * TypeAheadOnly flag of the matching field entry. A record without Fields, or a field not
	 * listed, yields false. A missing record throws TABLE_NOT_FOUND.
	 */
	private boolean getIsTypeAheadOnly(String tableName, String fieldName) throws NwException{
		if (this.ignoreTypeAheadOnly) {
			return false;
		}
		
		try (MetadataQuery nwquery = new MetadataQuery()) {
			nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", "TableSchema", tableName,
					BdmType.TENANTCORE, tableSchemaFieldType);
			
			if(!nwquery.hasNext()) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.TABLE_NOT_FOUND, tableName);
			}
			
			org.bson.Document doc = nwquery.getNextDocument();
			List<org.bson.Document> fields = doc.getDocumentList("Fields");
			if (fields == null) {
				return false;
			}
			
			for (org.bson.Document field: fields) {
				if (field.getString("Field").equals(fieldName)) {
					return field.getBoolean("TypeAheadOnly", false);
				}
			}
			return false;
			
		} catch (NwException ex) {
			throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_OBTAINING_TABLE, tableName);
		}
	}

	private void listLookupCheck(DataDictBuilder tableField, String prefix, String nwDataRef,
			StringBuilder viewQuery) throws NwException {
		
		// Only single-value list lookup text fields get a description column, and never in a flat
		// view.
		if (tableField.getType().equalsIgnoreCase("text") && tableField.getHasLookup() && !tableField.getMultipleLookup() && !this.flatTable) {
			org.bson.Document infoDoc = new org.bson.Document();
			infoDoc.put("prefix", prefix);
			infoDoc.put("tableField", tableField);
			infoDoc.put("nwDataRef", nwDataRef);
			infoDoc.put("coreDbSchema", this.coreDbSchema);
			this.appendListLookupDescToViewQuery(viewQuery, infoDoc, this.joinStatements);
		}				
	}
	
	/**
	 * Looks up the named list lookup and returns the tenant stripe it is stored under, falling
	 * back to the base tenant when the record has none. No matching record throws
	 * LIST_LOOKUP_NOT_FOUND, and the fetch is closed either way.
	 */
	public String getListLookupTenancy(String lookupName) throws NwException {		
		try (NwFetch fetch = new NwFetch(this.nwCtx,"Lookups");) {
				fetch.setQuery(new QueryGenerator(this.nwCtx, new org.bson.Document("LookupName", lookupName)));
				fetch.fetch();
				 org.bson.Document fetchDoc = fetch.getjsonData();
				if(fetchDoc == null) {
					throw new NwSysQueryException(NwSysQueryException.ErrorCode.LIST_LOOKUP_NOT_FOUND, lookupName);
				} else {
					return fetchDoc.getString("nwTenantStripe", this.nwCtx.getBaseTenant());
				}
			}
	}
	
}
