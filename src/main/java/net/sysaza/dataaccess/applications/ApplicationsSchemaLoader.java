package net.sysaza.dataaccess.applications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.applications.api.ApplicationConstants;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.exceptions.NwSysAppSchemaLoaderException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.generationhandler.ApplicationFieldSelection;
import net.sysaza.generationhandler.ApplicationListFieldSelection;
import net.sysaza.generationhandler.ApplicationSchemaListFieldSelection;
import net.sysaza.generationhandler.GenerationPrep;
import net.sysaza.generationhandler.GenerationUtilities;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.metadata.listlookups.ApplicationType;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.FieldStatusDetail;
import net.sysaza.metadata.listlookups.ListViewDisplayOption;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.StreamUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * load the BDM schema for list and detail views
 *
 */
public class ApplicationsSchemaLoader {
    /**
     * Context for every metadata read; assigned by loadSchema, and setItemRestrictions switches
     * its lifecycle temporarily.
     */
    private NwContext nwCtx = null;
    /**
     * Set true whenever a schema field has no match in the saved list, subtable or detail
     * selection.
     */
    private boolean added = false;
    /**
     * Set true when a saved list, subtable or detail entry no longer matches a schema field and is
     * kept with status REMOVED, which happens only outside generation.
     */
    private boolean removed = false;
    /**
     * Generation flag from loadSchema; when false the loader only merges and tags fields for
     * display in the editor.
     */
    private boolean genMode = false;
    /**
     * Name of the table currently being processed. fetchCorrectTableDoc overwrites it on every
     * buildFieldList call, including subtable and join passes, so its value depends on the last
     * build; loadSchema and buildDetailView put the app table back.
     */
    private String table = null;
    /**
     * The application record given to loadSchema; buildFieldList reads saved selections from it,
     * and the field data prep calls receive it.
     */
    private Document appSchema = null;
    /**
     * Lifecycle taken from the record's Lifecycle key and used for every schema and data item
     * read.
     */
    private String lifecycle;
    /**
     * Primary table of a join, or empty otherwise; the list and detail builders use it to split
     * saved entries between the primary and secondary passes.
     */
    private String primaryTable;
    /**
     * True for version 3 extension tables, whose extension tables are loaded after the primary
     * when generating.
     */
    private boolean isExtensionHierarchy;
    /**
     * Extension table names whose fields are appended after the primary table's fields.
     */
    private List<String> extensionTables = new ArrayList<String>();
    /**
     * Field type map passed with the single-record LogicBlocks query in prepBackground.
     */
    private static final Map<String, NwDataFieldType> lbFieldTypes = Map.of(
            "LogicBlock", NwDataFieldType.TEXT, 
            "Lifecycle" , NwDataFieldType.TEXT);
    
    /**
     * Set in generation by buildListView once any saved list entry is not EXCLUDED;
     * buildDetailView uses it to decide whether unplaced fields survive.
     */
    private boolean listHasFields = false;
    /**
     * Set in generation by buildDetailView once a saved detail entry has both Row and Column;
     * nothing resets it, so it carries from the primary pass to the secondary pass and from the
     * card build to the detail build.
     */
    private boolean detailHasFields = false;
    /**
     * True only for a Join table with a primary table and at least one other join table; drives
     * the per-table passes in every builder.
     */
    private boolean isJoin;
    
    private static final String NW_CLEAR_ON_COPY = "ClearOnCopy";
    private static final String CARD_LAYOUT_FIELD_SELECTION = "CardLayoutFieldSelection";
    private static final String CARD_FIELD_LAYOUT = "CardFieldLayout";
    private static final String CARD_FIELD_ALIGNMENT = "CardFieldAlignment";
    private static final String FIELD = "Field";
    private static final String DATA_ITEM_TYPE = "DataItemType";
    private static final String APP_TYPE = "ApplicationType";
    private static final String LIST_VIEW_FIELDS = "ListFieldSelection";
    private static final String DETAIL_VIEW_FIELDS = "FieldSelection";
    private static final String FIELD_TYPE = "FieldType";
    private static final String RELATED_TABLE = "RelatedTableSchema";
    private static final String TABLE_LOOKUP_DETAILS = "TableLookupDetails";
    private static final String ROW = "Row";
    private static final String READ_ONLY = "ReadOnly";
    private static final String REQUIRED = "Required";
    private static final String DATA_ITEM_DETAILS = "DataItemDetails";
    private static final String HIDE_ON_TABLE = "HideOnTable";
    private static final String MULTI_SEGMENT = "MultiSegment";
    private static final String DISABLE_FILTER = "DisableFilter";
    private static final String DISABLE_SORT = "DisableSort";
    /**
     * Key holding an entry's saved position, written onto saved entries while they are indexed and
     * copied onto the rebuilt field that matches.
     */
    private static final String NW_SEQ = "nw_seq";
	
    
    /**
     * These static accessors return the key names this loader reads and writes, so callers can use
     * the same keys; the second and third related field keys exist only as these literals.
     */
    public static String getRelatedField2(){
    	return "RelatedSchemaField2";
    }
    
    public static String getRelatedField3(){
    	return "RelatedSchemaField3";
    }
    
    public static String getTableLookupDetails(){
    	return TABLE_LOOKUP_DETAILS;
    }
    
    public static String getFieldType(){
    	return FIELD_TYPE;
    }
    
    public static String getField(){
    	return FIELD;
    }
    
    public static String getFields(){
    	return "Fields";
    }
    
    
    public static String getListFields(){
    	return LIST_VIEW_FIELDS;
    }
    
    public static String getDetailFields(){
    	return DETAIL_VIEW_FIELDS;
    }
    
    public static String getDisableFilter(){
    	return DISABLE_FILTER;
    }
    
    public static String getMultiSegment(){
    	return MULTI_SEGMENT;
    }

    /**
     * Saved ClearOnCopy flags keyed by ApplicationUtils.buildFieldKey; cleared and refilled at the
     * start of each buildFieldList call, then read there and in blowOutMasterLookup for the table
     * being built.
     */
    Map <String, Boolean> tempClearOnCopyMap = new HashMap<String, Boolean>();

    /**
     * Provided a background logic block, we fix up the table schema
     * and, when generating, add a submit action for the block.
     */
    private void prepBackground(Document doc) throws NwException {
        // Only background apps that name a logic block are touched; any other record passes
        // through unchanged.
        if (StringUtils.equals(doc.getString(APP_TYPE), "Back") 
                && !StringUtils.isEmpty(doc.getString("BackgroundBlock"))) {
            try (MetadataQuery nwquery = new MetadataQuery()) {
            	// Reads the named block from the tenant core LogicBlocks table in the app's
            	// lifecycle, so lifecycle has to be set before this runs.
            	nwquery.loadSingleData(nwCtx, lifecycle , "LogicBlocks", 
            			"LogicBlock", doc.getString("BackgroundBlock"),
            			BdmType.TENANTCORE,
            			lbFieldTypes);
                // An unknown block name stops the load with INVALID_BACKGROUND_LOGIC_BLOCK rather
                // than continuing with the old table.
                if (!nwquery.hasNext()) {
                    throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.INVALID_BACKGROUND_LOGIC_BLOCK, doc.getString("BackgroundBlock"));
                }
                // Replaces the record's TableSchema with the block's, so loadSchema, which reads
                // TableSchema after this call, builds fields for the block's table.
                doc.put("TableSchema", nwquery.getNextDocument().getString("TableSchema"));
                if (genMode) {
                    List<Document> submit = doc.getDocumentList("RowActions");
                    if (submit == null) {
                        submit = new ArrayList<Document>();
                        doc.put("RowActions", submit);
                    }
                    Document newSubmit = new Document();
                    newSubmit.put("ActionName", "Submit");
                    newSubmit.put("Link Type", "Logic Block");
                    newSubmit.put("LogicBlock", doc.getString("BackgroundBlock"));
                    newSubmit.put("BackgroundProcessing", true);
                    // Submit is put first among the row actions. A record without RowActions is
                    // given a new list above.
                    submit.add(0, newSubmit);
                }
            }
        }
    }

    public void loadSchema(NwContext nwCtxIn, @NonNull Document appRecord, boolean genModeIn) throws NwException {
        // Lifecycle, context and mode are stored before anything else because prepBackground and
        // every builder read them from the fields.
        lifecycle = appRecord.getString("Lifecycle");
        nwCtx = nwCtxIn;
        this.genMode = genModeIn;
        this.prepBackground(appRecord);

        // Both copies start equal; originalTableName survives the rewrites of this.table and of
        // the record's TableSchema during join, extension and subtable passes and is written back
        // at the end.
        String originalTableName = DataUtils.getDocString(appRecord, "TableSchema", "");
        this.table = DataUtils.getDocString(appRecord, "TableSchema", "");

        // In generation a blank name is not skipped here and goes on to BdmProcessor; only editor
        // loads stop early.
        if (!this.genMode && StringUtils.isEmpty(this.table)) {
            return; // They have a blank table, leave the fields empty.
        }

        // Assigned after the early return; every builder below reads saved selections from this
        // same record and then overwrites them.
        this.appSchema = appRecord;

        // set up defaults for the application actions
        GenerationPrep.processApplicationActions(appRecord);
        
        this.primaryTable = "";
        
        BdmProcessor appTableBdm;
        NwTableType tableType;
        try {
			// Data items for every dictionary key of the table are read in one call before the
			// per-field reads in buildFieldList.
			appTableBdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.table);
			DataItemUtilities.readMultipleDataItems(this.nwCtx, new ArrayList<>(appTableBdm.getDictItems().keySet()), this.lifecycle);
			// tableType comes from the app's own table before the header switch below, so a detail
			// table keeps its own type while the join and extension checks use the header's BDM.
			tableType = appTableBdm.getTableType();

            // When loading a schema that is part of a header detail relationship use the header
            // schema for data item resolution.
			if (appTableBdm.getHeaderDetail()) {
			    String headerTable = appTableBdm.getHeaderSchema();
				appTableBdm = BdmProcessor.createBdmProcessor(nwCtx, headerTable);
				DataItemUtilities.readMultipleDataItems(nwCtx, new ArrayList<>(appTableBdm.getDictItems().keySet()), lifecycle);
			}

        } catch (NwException ex) {
            // Any failure while resolving the table or its header is rethrown with the table name,
            // the lifecycle and the zone's base lifecycle.
            throw new NwSysAppSchemaLoaderException(ex, true, NwSysAppSchemaLoaderException.ErrorCode.APP_TABLE_NOT_FOUND_WITH_CAUSE,
                    this.table, this.lifecycle, this.nwCtx.getZoneData().getBaseLife());
        }
        
        Set<String> joinTables = null;
        
        // for join tables
        if(appTableBdm.isJoin()) {
        	// Join tables other than the primary go into a set, so duplicates collapse and
        	// iteration order is not defined; join tables Orders, Lines, Lines with primary Orders
        	// give the set {Lines}.
        	this.primaryTable = appTableBdm.getPrimaryJoinTable();
        	List<String> joinTableNames = appTableBdm.getJoinTables();
            joinTables = new HashSet<String>();
        	for (String joinTable : joinTableNames) {
        		if(!StringUtils.equals(this.primaryTable, joinTable)) {
        		   joinTables.add(joinTable);
        		}
        	}
        }else if (appTableBdm.isExtensionV3()){
        	// Extension table names are only used when generating; outside generation the final
        	// else branch builds the primary alone.
        	this.extensionTables = appTableBdm.getExtensionTables();
        	isExtensionHierarchy = true;
        }
        
        if(this.genMode) {
        	// Generation requires a table type; a missing one raises NullPointerException carrying
        	// the table name.
        	Objects.requireNonNull(tableType, "Generation payload has no tableType; we cannot correctly process this generation; Table: "+this.table);
	        if (!tableType.isValidForApplicationUse()) {
	            throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.INVALID_TABLE_TYPE, tableType.toString(), this.table);
	        }

	        String appType = appRecord.getString(APP_TYPE);
	        // A Join table may back only the app types in VALID_APP_TYPES_FOR_JOIN_TABLE; an empty
	        // app type is let through.
	        if (tableType == NwTableType.Join && !StringUtils.isEmpty(appType)
	                && !StringUtils.equalsAny(appType, ApplicationConstants.VALID_APP_TYPES_FOR_JOIN_TABLE)) {
	            throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.INVALID_JOIN_APP_TYPE,
	                    Arrays.asList(ApplicationConstants.VALID_APP_TYPES_FOR_JOIN_TABLE).toString());
	        }
        }

        // isJoin needs at least one non-primary join table, a non-empty primary and table type
        // Join; such apps are forced to list-view-only.
        if(!(joinTables == null || joinTables.isEmpty())) {
        	if(!StringUtils.isEmpty(this.primaryTable) && tableType == NwTableType.Join) {
        		this.isJoin = true;
        		appRecord.put("ListViewOnly", true);
        	}
        }
        
        appRecord.put("TableSchemaType", tableType.toString());

        /* build the field list */
        List<Document> fieldList = new ArrayList<Document>();
        List<Document> primaryFieldList = new ArrayList<Document>();
    	List<Document> secondaryFieldList = new ArrayList<Document>();
        
        if(this.isJoin) {
            /*
             * if we have a join table, load up the primary table 
             * and then each join table after that
             */
        	appRecord.put("TableSchema", this.primaryTable);
        	// buildFieldList takes its table from the record's TableSchema, so the record is
        	// pointed at the primary table and then at each join table in turn; primary fields
        	// come first in fieldList and secondary fields are also kept apart for the secondary
        	// passes.
        	primaryFieldList = this.buildFieldList(appRecord, false);
        	fieldList.addAll(primaryFieldList);
            for (String joinTable : joinTables) {
            	appRecord.put("TableSchema", joinTable);
                List<Document> tempList = this.buildFieldList(appRecord, false);
            	secondaryFieldList.addAll(tempList);
            	fieldList.addAll(tempList);
            }
            
        } else if(this.isExtensionHierarchy && genMode){
        	// Primary fields come from the record's current TableSchema, then each extension's
        	// fields follow; the record keeps pointing at the last extension until the final
        	// restore.
        	primaryFieldList = this.buildFieldList(appRecord, false);
        	fieldList.addAll(primaryFieldList);
            for (String extTable : extensionTables) {
            	appRecord.put("TableSchema", extTable);
                List<Document> extFields = this.buildFieldList(appRecord, false);
                secondaryFieldList.addAll(extFields);
                fieldList.addAll(extFields);
            }
        } else {
        	// Plain tables, and extension tables outside generation, build a single field list.
        	fieldList = this.buildFieldList(appRecord, false);
        }

        // Stays null for card apps; the card branch below produces their list entries instead.
        List<Document> listViewDocs = null;
        String appStyle = appRecord.getString("ApplicationStyle");
        
        //loadListLayout
        if (!StringUtils.equals(ApplicationStyle.CARD.getValue(), appStyle)) {
	        // Join list views merge primary fields without join syntax and secondary fields with
	        // isSecondaryTable true, then append the secondary result.
	        if(this.isJoin) {
	        	listViewDocs = this.buildListView(appRecord, primaryFieldList, false);
	        	listViewDocs.addAll(this.buildListView(appRecord, secondaryFieldList, true));
	        } else {
	        	listViewDocs = this.buildListView(appRecord, fieldList, false);
	        }
        } 
        // For card apps this stores null until the card branch replaces it.
        appRecord.put(LIST_VIEW_FIELDS, listViewDocs);

        //loadSchemaList
        List<Document> subtableFieldsList = new ArrayList<Document>();
        // Only Subtable fields feed the schema list; for joins only the primary table's subtables
        // are considered.
        if(this.isJoin) {
        	for (Document entry : primaryFieldList) {
				 if (StringUtils.equals(DataItemType.Subtable.getValue(), entry.getString(FIELD_TYPE,""))) {
					    subtableFieldsList.add(entry);
				 }
			}
        }else {
        	for (Document entry : fieldList) {
				 if (StringUtils.equals(DataItemType.Subtable.getValue(), entry.getString(FIELD_TYPE,""))) {
					    subtableFieldsList.add(entry);
				 }
			}
        }
        
        // buildSubTable calls buildFieldList for each subtable, moving this.table onto it; the
        // rebuilt list replaces the saved one on the record, and buildSingleSubTable later matches
        // against this replacement.
        List<Document> subTableDocs = this.buildSubTable(appRecord, subtableFieldsList);
        appRecord.put("SchemaListFieldSelection", subTableDocs);

        // Building the field lists changes the table, so restore it
        this.table = originalTableName;

        List<Document> cardViewDocs = null;
        // Card apps merge the saved card layout the same way as detail fields, and the result then
        // stands in for the list view when the detail view is built.
        if (StringUtils.equals(ApplicationStyle.CARD.getValue(), appStyle)) {
            List<Document> currentCardFields = appRecord.getDocumentList(CARD_LAYOUT_FIELD_SELECTION);
            if(currentCardFields == null){
                NwServerLogger.info(() -> "App is being loaded / generated where CardLayoutFieldSelection (Detail Fields) is null.");
                currentCardFields = new ArrayList<Document>();
            }

            if(this.isJoin) {
            	cardViewDocs = this.buildDetailView(appRecord, primaryFieldList, listViewDocs, currentCardFields, false, originalTableName);
            	cardViewDocs.addAll(this.buildDetailView(appRecord, secondaryFieldList, listViewDocs, currentCardFields, true, originalTableName));
            }else {
            	cardViewDocs = this.buildDetailView(appRecord, fieldList, listViewDocs, currentCardFields, false, originalTableName);
            }
            // Later detail placement checks use the card entries as the list reference.
            listViewDocs = cardViewDocs;
        }
        
        List<Document> detailViewDocs;
        // A missing saved detail list is logged and merged as empty, so every schema field comes
        // back NEW.
        List<Document> currentDetailFields = appRecord.getDocumentList(DETAIL_VIEW_FIELDS);
        if(currentDetailFields == null){
            NwServerLogger.info(() -> "App is being loaded / generated where FieldSelection (Detail Fields) is null.");
            currentDetailFields = new ArrayList<Document>();
        }
        // Join detail views are built per side like the list view, using the same listViewDocs for
        // the on-list check.
        if(this.isJoin) {
        	detailViewDocs = this.buildDetailView(appRecord, primaryFieldList, listViewDocs, currentDetailFields, false, originalTableName);
        	detailViewDocs.addAll(this.buildDetailView(appRecord, secondaryFieldList, listViewDocs, currentDetailFields, true, originalTableName));
        }else {
        	detailViewDocs = this.buildDetailView(appRecord, fieldList, listViewDocs, currentDetailFields, false, originalTableName);
        }
        
        appRecord.put(DETAIL_VIEW_FIELDS, detailViewDocs);
        
		if (!StringUtils.equals(ApplicationStyle.CARD.getValue(), appStyle)) {
			// The record already holds this list object, so sorting it in place also orders the
			// stored list, including the appended secondary entries of a join.
			Collections.sort(listViewDocs, new ApplicationListFieldSelection());
		} else {
			// sync list view docs with card view docs
			appRecord.put(CARD_LAYOUT_FIELD_SELECTION, cardViewDocs);
			// Card apps store the card entries and derive a fresh list selection from them,
			// replacing the list stored earlier.
			if (cardViewDocs != null) {
				List<Document> lstFieldSelection = buildListViewFromCardView(cardViewDocs);
				appRecord.put(LIST_VIEW_FIELDS, lstFieldSelection);
			}

		}

        // Undoes the TableSchema rewrites made for join and extension passes.
        appRecord.put("TableSchema", originalTableName);

        if (!this.genMode) {
            // Editor loads mark the record as unchanged.
            appRecord.put("FieldStatus", "No Changes");
        }

        if(genMode) {
        	// Generation output drops the subtable schema list once buildSingleSubTable has used
        	// it, and copies the record-notes setting from the BDM, which for header-detail tables
        	// is the header's.
        	appRecord.remove("SchemaListFieldSelection");
            appRecord.put("AllowRecordNotes", appTableBdm.allowRecordNotes());
        }
    }

    /**
     * build the list of fields to return for the table
     *
     * @param appRecord the metadata for the application
     * @param isSchemaList true if we are creating the schema list view, if false it is the traditional "fields" view
     * @return an array list with the results
     * @throws NwException if there is an error
     */
    private List<Document> buildFieldList(Document appRecord, boolean isSchemaList) throws NwException {
        // fetchCorrectTableDoc also sets this.table to the table actually read, which may be a
        // header table; with no schema the caller gets an empty list.
        Document tableDoc = fetchCorrectTableDoc(nwCtx, lifecycle, appRecord, isSchemaList);
        if (tableDoc == null) {
            return new ArrayList<Document>();
        }
        
        // The table document is expanded before its fields are read from it.
        NwFetch.expandTable(this.nwCtx, this.lifecycle, tableDoc, false);
        List<Document> fieldsLine = GenerationUtilities.getFieldsForTable(tableDoc);
        
        if (fieldsLine == null || fieldsLine.isEmpty()) {
            return new ArrayList<Document>();
        }

        if (isSchemaList && this.genMode) {
            // Generation appends a hidden, forced-hidden InternalSeq field to each subtable's
            // fields, tagged with the subtable's name; buildSingleSubTable keeps it even without a
            // saved match.
            Document intSeq = new Document();

            intSeq.put(FIELD, "InternalSeq");
            intSeq.put(REQUIRED, false);
            intSeq.put(READ_ONLY, false);
            intSeq.put(HIDE_ON_TABLE, true);
            intSeq.put("ForceHide", true);
            intSeq.put(FIELD_TYPE, "DataItem");
            intSeq.put("TableSchema", this.table);
            fieldsLine.add(intSeq);
        }

        // Saved flags come from the subtable schema list or the detail selection; keys combine the
        // current table, the saved entry's TableSchema and its Field, while new fields are keyed
        // with the current table twice, so a saved flag applies only when its TableSchema equals
        // the current table.
        List<Document> savedFieldSelection = isSchemaList? this.appSchema.getDocumentList("SchemaListFieldSelection") :
        														this.appSchema.getDocumentList(DETAIL_VIEW_FIELDS);
        this.tempClearOnCopyMap.clear();
        StreamUtils.safeStream(savedFieldSelection)
        	.forEach(tempDoc->
        			this.tempClearOnCopyMap.put(ApplicationUtils.buildFieldKey(
        							this.table, 
        								tempDoc.getString("TableSchema"), 
        									tempDoc.getString(FIELD, "")), 
        								tempDoc.getBoolean(NW_CLEAR_ON_COPY, false)));
        
        final List<Document> fieldsLineExpanded = new ArrayList<Document>();
        
        Set<String> fields = new HashSet<String>();
        
        // Field names are de-duplicated with the first occurrence kept: a second Amount entry in
        // the same table is skipped before any processing.
        for (final Document fieldDoc : fieldsLine) {
            if (!fields.contains(fieldDoc.getString(FIELD))){
            	fields.add(fieldDoc.getString(FIELD));
            }else {
            	continue;
            }
               
            // Each kept field is reset before merging: not read-only, owned by the current table
            // and not cleared on copy unless a saved flag says otherwise.
            fieldDoc.put(READ_ONLY, false);
            fieldDoc.put("TableSchema", this.table);
            fieldDoc.put(NW_CLEAR_ON_COPY, false);
            
            String fieldName = ApplicationUtils.buildFieldKey(this.table, fieldDoc
            								.getString("TableSchema"), fieldDoc.getString(FIELD, ""));
            
            if (!this.tempClearOnCopyMap.isEmpty() && this.tempClearOnCopyMap.containsKey(fieldName)) {
        		Boolean clearOnCopy = this.tempClearOnCopyMap.get(fieldName);
        		fieldDoc.put(NW_CLEAR_ON_COPY, clearOnCopy);
        	}

            // IsNextNumber and EncryptType are copied from the data item so the subtable and
            // detail builders can decide ClearOnCopy without reading it again.
            Document dataItemRecord = DataItemUtilities.readDataItem(this.nwCtx, fieldDoc.getString(FIELD, ""), this.lifecycle);

            fieldDoc.put("IsNextNumber", dataItemRecord.getBoolean("IsNextNumber", false));
            fieldDoc.put("EncryptType", dataItemRecord.getString("EncryptType", ""));

            // Generation attaches the data item record and sort and filter restrictions; field
            // data prep is skipped for subtable fields and for fields read for a subtable's schema
            // list.
            if (this.genMode) {
                fieldDoc.put(DATA_ITEM_DETAILS, dataItemRecord);
                this.setItemRestrictions(dataItemRecord, fieldDoc);

                /*if subtable don't generate more lookups*/
                if (!isSchemaList && !StringUtils.equals(dataItemRecord.getString(DATA_ITEM_TYPE, ""),
                        DataItemType.Subtable.getValue())) {
                
                	GenerationUtilities.prepFieldData(this.nwCtx, fieldDoc, dataItemRecord, this.appSchema);
	            }
            }

            /*
             * NwFieldType is DataItem for everything except subtables, data item groups and work fields.
             */
            String fieldType = determineFieldType(dataItemRecord, fieldDoc);
            fieldDoc.put(FIELD_TYPE, fieldType);

            // need to expand the table lookup here if we have a table lookup
            if (isValidTableLookup(dataItemRecord)) {
                // Table and schema lookups are expanded by blowOutMasterLookup, which adds its own
                // entries to fieldsLineExpanded; other fields are added unchanged.
                blowOutMasterLookup(fieldDoc, dataItemRecord, fieldsLineExpanded, this.table);
            } else {
            	fieldsLineExpanded.add(fieldDoc);
            }
        }
        
        if (this.genMode && isSchemaList) {// need to add the nwid for schema lookups
            // Generation appends a forced-hidden, read-only nwId field to each subtable's fields,
            // tagged under the Subtable key with the subtable name.
            Document idField = new Document();
            idField.put(FIELD, "nwId");
            idField.put(FIELD_TYPE, "DataItem");
            idField.put("ForceHide", true);
            idField.put(READ_ONLY, true);
            idField.put(REQUIRED, false);
            idField.put(HIDE_ON_TABLE, false);
            idField.put(DataItemType.Subtable.getValue(), this.table);
            Document item = DataItemUtilities.readDataItem(this.nwCtx, "nwId", this.lifecycle);
            idField.put(DATA_ITEM_DETAILS, item);
            fieldsLineExpanded.add(idField);
        }
        
        // For the primary table of a join, generation copies its EnableSequencing setting onto the
        // app record; loadSchema sets isJoin before calling this.
        if (this.genMode && this.isJoin && StringUtils.equals(this.appSchema.getString("PrimaryJoinSchema", ""), this.table)) {
            this.appSchema.put("EnableSequencing", tableDoc.getBoolean("EnableSequencing", false));
        }
        
        return fieldsLineExpanded;
    }

    /**
     * Reads the schema of the application table or subtable, switching to the header schema for header detail
     * tables. Returns null when no schema is found or the table is itself a header.
     */
    private @Nullable Document fetchCorrectTableDoc(@NonNull NwContext nwCtx, @NonNull String lifecycle, @NonNull Document appRecord,
            boolean isSubtable) throws NwSysAppSchemaLoaderException {
        // At most two reads: the requested table and, when it is a header-detail table naming a
        // different header, that header. Example: reading Lines, a header-detail table with
        // HeaderSchema Orders, sets this.table to Orders and returns the Orders schema, while a
        // header-detail table naming itself gives null. Subtable names come from the record's
        // Field, other names from its TableSchema.
        boolean done = false;
        Document tableDoc;
        table = (isSubtable) ? DataUtils.getDocString(appRecord, FIELD, "")
                : DataUtils.getDocString(appRecord, "TableSchema", "");
        int cnt = 0;

        tableDoc = null;
        while (!done && cnt < 2) {
            done = true;
            cnt++;
            try {
                tableDoc = GenerationUtilities.readSchema(nwCtx, table, lifecycle, true);
                if (tableDoc == null) {
                    /*
                     * possibility that there is a non generated schema here, go ahead and process this
                     */
                    return null;
                }

                if (StringUtils.equals(DataUtils.getDocString(tableDoc, "TableSchemaType", ""), ApplicationType.HEADER_DETAIL.getValue())) {
                    if (!StringUtils.equals(DataUtils.getDocString(tableDoc, "HeaderSchema", ""), table)) {
                        table = DataUtils.getDocString(tableDoc, "HeaderSchema", "");
                        done = false;
                    } else {
                        return null;
                    }
                }
            } catch (NwException ex) {
                // A read failure names the table being read on that pass, which may already be the
                // header.
                throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.ERROR_LOADING_APP_TABLE, table);
            }
        }
        return tableDoc;
    }

    /**
     * The data item type wins over the WorkField flag: a work field whose item is a Subtable is
     * reported as Subtable; only other work fields become Work Field, and everything else is
     * DataItem.
     */
    private static String determineFieldType(@NonNull Document dataItemRecord, @NonNull Document fieldDoc) {
        if (StringUtils.equalsAny(dataItemRecord.getString(DATA_ITEM_TYPE), new CharSequence[] { DataItemType.Subtable.getValue(), DataItemType.DataItemGroup.getValue() })
                || fieldDoc.getBoolean("WorkField", false)) {
            if (StringUtils.equals(dataItemRecord.getString(DATA_ITEM_TYPE), DataItemType.Subtable.getValue())) {
                return DataItemType.Subtable.getValue();
            } else if (StringUtils.equals(dataItemRecord.getString(DATA_ITEM_TYPE), DataItemType.DataItemGroup.getValue())) {
                return DataItemType.DataItemGroup.getValue();
            } else {
                return "Work Field";
            }
        } else {
            return "DataItem";
        }
    }

    /**
     * Subtables are excluded first; then any item with a RelatedTableSchema, or of type Schema
     * Lookup, counts as a lookup to expand.
     */
    private static boolean isValidTableLookup(@NonNull Document dataItemRecord) {
        if (StringUtils.equals(dataItemRecord.getString(DATA_ITEM_TYPE), DataItemType.Subtable.getValue())) {
            return false;
        }

	if (!StringUtils.isEmpty(dataItemRecord.getString(RELATED_TABLE, ""))) {
            return true;
        }

        return StringUtils.equals(dataItemRecord.getString(DATA_ITEM_TYPE, ""), "Schema Lookup");
    }

    /**
     * build the list view for this application by consolidating the existing list view data with the new data
     *
     * @param doc the application data
     * @param fieldList the list of data to consolidate
     * @return an array list with the new list view
     */
    private List<Document> buildListView(Document doc, List<Document> fieldList, boolean isSecondaryTable) {
        // The saved list is re-read from the record on each call; for joins the same saved entries
        // are offered to both passes and shouldProcessCurrentField picks the ones for this pass.
        List<Document> currentListFields = doc.getDocumentList(LIST_VIEW_FIELDS) == null ? new ArrayList<Document>() : doc.getDocumentList(LIST_VIEW_FIELDS);

        Map<String, Document> currentListFieldsMap = new HashMap<String, Document>();
        int count = 0;
        // count advances before the filter, so nw_seq is the 1-based position in the whole saved
        // list: saved A (primary), B (secondary), C (primary) give A 1 and C 3 on the primary
        // pass.
        for (Document entry : currentListFields) {
            count++;
            if (!ApplicationUtils.shouldProcessCurrentField(isJoin, primaryTable, isSecondaryTable, entry)) {
                continue;
            }

            entry.put(NW_SEQ, count);
            // Keys join TableSchema with the field name stripped of its join prefix, so a saved
            // Orders$Total under TableSchema Orders becomes OrdersTotal and matches the schema
            // field Total.
            String fieldName = parseJoinSyntaxIfRequired(entry, isSecondaryTable);

            currentListFieldsMap.put(entry.getString("TableSchema", "") + fieldName, entry);

            if (this.genMode && !StringUtils.equals(entry.getString("ListViewDisplayOption"), ListViewDisplayOption.EXCLUDED.getValue())) {
                this.listHasFields = true;
            }
        }

        List<Document> result = new ArrayList<Document>();
        for (Document entry : fieldList) {
            // Only plain data items, work fields and inline schema entries appear in the list
            // view; subtables and data item groups are skipped.
            if (!StringUtils.equalsAny(entry.getString(FIELD_TYPE, ""), new CharSequence[] { "DataItem", "Work Field",
                    BdmProcessor.getSchemaInLine() })) {
                continue;
            }
            String field = entry.getString(FIELD, "");
            Document newField = new Document();
            newField.put("TableSchema", entry.getString("TableSchema", ""));
            newField.put(FIELD, prependJoinSyntaxIfRequired(entry, isSecondaryTable));

            // The field type is kept only for editor loads.
            if (!this.genMode) {
                newField.put(FIELD_TYPE, entry.getString(FIELD_TYPE, ""));
            }
            newField.put(REQUIRED, entry.getBoolean(REQUIRED, false));
            newField.put(READ_ONLY, entry.getBoolean(READ_ONLY, false));
            newField.put(MULTI_SEGMENT, entry.getBoolean(MULTI_SEGMENT, false));

            // A matched saved entry keeps its display option (EXCLUDED when unset), row grouping,
            // column calculation and position; read-only from the schema wins over the saved
            // value. Removing the match leaves only saved entries with no schema field in the map.
            if (currentListFieldsMap.containsKey(entry.getString("TableSchema", "") + field)) {
                if (!newField.getBoolean(READ_ONLY, false)) {
                    newField.put(READ_ONLY, currentListFieldsMap.get(entry.getString("TableSchema", "") + field).getBoolean(READ_ONLY, false));
                }
                newField.put("RowGroupEnable", currentListFieldsMap.get(entry.getString("TableSchema", "") + field).getBoolean("RowGroupEnable", false));
                newField.put("ColumnCalculation", currentListFieldsMap.get(entry.getString("TableSchema", "") + field).get("ColumnCalculation"));
                newField.put(NW_SEQ, currentListFieldsMap.get(entry.getString("TableSchema", "") + field).getInteger(NW_SEQ, 0));
                newField.put("FieldStatusDetail", FieldStatusDetail.OK.getValue());
                newField.put("ListViewDisplayOption", currentListFieldsMap.get(entry.getString("TableSchema", "") + field).
                        getString("ListViewDisplayOption", ListViewDisplayOption.EXCLUDED.getValue()));

                currentListFieldsMap.remove(entry.getString("TableSchema", "") + field);
            } else {
                // Force hidden fields are left off the list view when generating.
                if (this.genMode && entry.containsKey("ForceHide")) {
                    continue;
                }
                // New list fields start EXCLUDED with status NEW.
                this.added = true;
                newField.put("ListViewDisplayOption", ListViewDisplayOption.EXCLUDED.getValue());
                newField.put("FieldStatusDetail", FieldStatusDetail.NEW.getValue());
            }
            // Sparse owner and tenant stripe come from the field or default to the base tenant.
            newField.put("znwSparseOwner", entry.getString("znwSparseOwner", this.nwCtx.getTenantData().getBaseTenant()));
            newField.put("nwTenantStripe", entry.getString("nwTenantStripe", this.nwCtx.getTenantData().getBaseTenant()));
            result.add(newField);
        }

        if (!this.genMode) {
            // Editor loads append the unmatched saved entries tagged by updateListViewFieldStatus;
            // generation discards them.
            result.addAll(updateListViewFieldStatus(currentListFieldsMap));
        }

        Collections.sort(result, new ApplicationListFieldSelection());

        return result;
    }

    /**
     * Strips a join prefix on the secondary pass only: Orders$Total gives Total and A$B$C gives B;
     * names without a dollar sign, and primary-pass names, come back unchanged.
     */
    String parseJoinSyntaxIfRequired(Document entry, boolean isSecondaryTable) {
        String fieldName = entry.getString(FIELD, "");
        if (isSecondaryTable && StringUtils.contains(fieldName, "$")) {// for removing new join$field
            String[] parts = fieldName.split("\\$");
            if(parts.length > 1) {
            	fieldName = parts[1];
            }
        }
        return fieldName;
    }
    
    /**
     * Returns table$field when fieldShouldHaveJoinSyntax allows it for this pass and mode, e.g.
     * Lines and Qty give Lines$Qty; otherwise the bare field name.
     */
    String prependJoinSyntaxIfRequired(Document entry, boolean isSecondaryTable) {
        String sourceTable = entry.getString("TableSchema", "");
        String fieldName = entry.getString(FIELD, "");
        return GenerationUtilities.fieldShouldHaveJoinSyntax(isSecondaryTable, this.genMode)? sourceTable+"$"+fieldName : fieldName;
    }
    
    /**
     * update the FieldStatusDetail for the list view fields when loading the app dialog
     *
     * @param currentListFieldsMap existing list of fields
     * @return the updated doc list
     */
    Collection<Document> updateListViewFieldStatus(Map<String, Document> currentListFieldsMap) {
        // Leftover saved entries that were excluded are dropped; those still displayed are kept
        // and tagged REMOVED. The result is the map's values view.
        final Iterator<Map.Entry<String, Document>> iter = currentListFieldsMap.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, Document> entry = iter.next();
            if (StringUtils.equals(entry.getValue().getString("ListViewDisplayOption"), ListViewDisplayOption.EXCLUDED.getValue())) {
                iter.remove();
            } else {
                this.removed = true;
                entry.getValue().put("FieldStatusDetail", FieldStatusDetail.REMOVED.getValue());
            }
        }

        return currentListFieldsMap.values();
    }

    /**
     * This function will create all the fields for the subtables in the appSchema
     *
     * @param doc document record of the app
     * @param fieldListOnlySubTables the subtable fields of the app table
     * @return the fields in these subtables
     * @throws NwException if an error occurs
     */
    private List<Document> buildSubTable(Document doc, List<Document> fieldListOnlySubTables) throws NwException {
        final List<Document> result = new ArrayList<Document>();
        final List<Document> currentSubTableFields = doc.getDocumentList("SchemaListFieldSelection");
        final Map<String, Document> currentSubTableFieldsMap = new HashMap<String, Document>();
        int count = 0;

        // Saved schema-list entries get 0-based positions and are keyed by Field, TableSchema and
        // subtable name concatenated, e.g. Qty, Lines and LinesTable give QtyLinesLinesTable.
        if (currentSubTableFields != null) {
            for (Document entry : currentSubTableFields) {
                entry.put(NW_SEQ, count);
                count++;
                currentSubTableFieldsMap.put(entry.getString(FIELD, "") + entry.getString("TableSchema",
                        "") + entry.getString(DataItemType.Subtable.getValue(), ""), entry);
            }
        }
        for (Document entry : fieldListOnlySubTables) {
            // buildFieldList reads the subtable named in the entry's Field and moves this.table
            // onto it.
            List<Document> subTableFields = this.buildFieldList(entry, true);

            for (Document subField : subTableFields) {
                String fieldName = subField.getString(FIELD);
                Document newField = new Document();
                newField.put(DataItemType.Subtable.getValue(), entry.getString(FIELD));
                newField.put("TableSchema", subField.getString("TableSchema"));
                newField.put(FIELD, fieldName);
                newField.put(FIELD_TYPE, subField.getString(FIELD_TYPE));
                newField.put(REQUIRED, subField.getBoolean(REQUIRED, false));
                newField.put(READ_ONLY, subField.getBoolean(READ_ONLY, false));
                newField.put(HIDE_ON_TABLE, subField.getBoolean(HIDE_ON_TABLE, false));
                // A position carried on the field is used unless a saved entry replaces it below.
                if (subField.containsKey(NW_SEQ)) {
                    newField.put(NW_SEQ, subField.get(NW_SEQ));
                }
                boolean isAutoNumber = subField.getBoolean("IsNextNumber", false);
                String encryptType = subField.getString("EncryptType", "");
                // ApplicationUtils.determineClearOnCopy combines the field name, auto-number flag,
                // encryption type and saved flag into the stored ClearOnCopy.
                boolean isClearOnCopy = ApplicationUtils.determineClearOnCopy(fieldName, isAutoNumber, encryptType, subField.getBoolean(NW_CLEAR_ON_COPY, false));
                newField.put(NW_CLEAR_ON_COPY, isClearOnCopy);

                String key = subField.getString(FIELD) + subField.getString("TableSchema") + entry.getString(FIELD);
                // The key is built in the same order as the saved keys; removing the match leaves
                // only saved entries without a schema field.
                final Document existingField = currentSubTableFieldsMap.remove(key);
                if (existingField != null) {
                    // Saved HideOnTable and ReadOnly apply only when the saved entry records
                    // HideOnTable; read-only from the schema is kept either way.
                    if (existingField.containsKey(HIDE_ON_TABLE)) {
                        newField.put(HIDE_ON_TABLE, DataUtils.getDocBool(existingField, HIDE_ON_TABLE, false));
                        if (!newField.getBoolean(READ_ONLY, false)) {
                            newField.put(READ_ONLY, DataUtils.getDocBool(existingField, READ_ONLY, false));
                        }
                    }
                    newField.put(NW_SEQ, existingField.getInteger(NW_SEQ, 0));
                    newField.put("FieldStatusDetail", FieldStatusDetail.OK.getValue());
                } else {
                    // Fields not in the saved list are added hidden.
                    this.added = true;
                    newField.put("FieldStatusDetail", FieldStatusDetail.NEW.getValue());
                    newField.put(HIDE_ON_TABLE, true); // if field is not on our list we should exclude it
                }
                // Generation drops every hidden field, which includes every field not already in
                // the saved list, so only saved visible subtable fields are generated.
                if(this.genMode && newField.getBoolean(HIDE_ON_TABLE, false)){
                    continue;
                }
                newField.put("znwSparseOwner", subField.getString("znwSparseOwner", this.nwCtx.getTenantData().getBaseTenant()));
                newField.put("nwTenantStripe", subField.getString("nwTenantStripe", this.nwCtx.getTenantData().getBaseTenant()));
                result.add(newField);
            }
        }
        // Editor loads keep leftover saved entries that were visible, tagged REMOVED, and drop the
        // hidden ones.
        if (!this.genMode) {
            final Iterator<Map.Entry<String, Document>> iter = currentSubTableFieldsMap.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry<String, Document> entry = iter.next();
                if (entry.getValue().getBoolean(HIDE_ON_TABLE, false)) {
                    iter.remove();
                } else {
                    this.removed = true;
                    entry.getValue().put("FieldStatusDetail", FieldStatusDetail.REMOVED.getValue());
                }
            }

            result.addAll(currentSubTableFieldsMap.values());
        }

        Collections.sort(result, new ApplicationSchemaListFieldSelection());

        return result;
    }

    /**
     * This function will create all the fields for a subtable in the appSchema
     *
     * @param doc document record of the app
     * @param entry subtable's doc record
     * @return the fields in this subtable
     * @throws NwException if an error occurs
     */
    private List<Document> buildSingleSubTable(Document doc, Document entry) throws NwException {
        // Called from buildDetailView in generation for each subtable field; by then the record's
        // SchemaListFieldSelection holds the list buildSubTable produced, so matching runs against
        // that list with positions renumbered from 0.
        List<Document> subTableFields = this.buildFieldList(entry, true);
        List<Document> currentSubTableFields = doc.getDocumentList("SchemaListFieldSelection");
        Map<String, Document> currentSubTableFieldsMap = new HashMap<String, Document>();
        int count = 0;

        for (Document existing : currentSubTableFields) {
            existing.put(NW_SEQ, count);
            count++;
            currentSubTableFieldsMap.put(existing.getString(FIELD, "") + existing.getString("TableSchema",
                    "") + existing.getString(DataItemType.Subtable.getValue(), ""), existing);
        }

        List<Document> result = new ArrayList<Document>();
        for (Document subField : subTableFields) {
            Document newField = new Document();
            // Every key of the built field is copied first, then the core keys are set explicitly.
            for (Map.Entry<String, Object> field : subField.entrySet()) {
                newField.put(field.getKey(), field.getValue());
            }

            newField.put(DataItemType.Subtable.getValue(), entry.getString(FIELD));
            newField.put("TableSchema", subField.getString("TableSchema"));
            newField.put(FIELD, subField.getString(FIELD));
            newField.put(FIELD_TYPE, subField.getString(FIELD_TYPE));
            newField.put(REQUIRED, subField.getBoolean(REQUIRED, false));
            newField.put(READ_ONLY, subField.getBoolean(READ_ONLY, false));
            newField.put(HIDE_ON_TABLE, subField.getBoolean(HIDE_ON_TABLE, false));

            final Document existingField =
                    currentSubTableFieldsMap.remove(subField.getString(FIELD) + subField.getString("TableSchema") + entry.getString(FIELD));
            // An unmatched field is kept only if it is nwId, InternalSeq or a lookup storage
            // field, and then hidden; any other unmatched field is skipped.
            if (existingField == null) {
                newField.put(HIDE_ON_TABLE, true);
                if (!newField.getString(FIELD).equals("nwId") && !newField.getString(FIELD).equals("InternalSeq") && !newField.getBoolean("IsLookupStorage", false)) {
                    continue;
                }
                newField.put(HIDE_ON_TABLE, true);
            } else {
                newField.put(HIDE_ON_TABLE, DataUtils.getDocBool(existingField, HIDE_ON_TABLE, false));
                if (!newField.getBoolean(READ_ONLY, false)) {
                    newField.put(READ_ONLY, DataUtils.getDocBool(existingField, READ_ONLY, false));
                }
                newField.put(NW_SEQ, existingField.getInteger(NW_SEQ, 0));
            }
            // Matched fields that the saved list hides are dropped, so the output holds matched
            // visible fields plus hidden system fields.
            if (existingField != null && newField.getBoolean(HIDE_ON_TABLE, false)) {
                continue;
            }
            
            newField.put(DATA_ITEM_DETAILS, subField.getDocument(DATA_ITEM_DETAILS));
            // Field data is prepared for every kept field except nested subtables.
            if (!StringUtils.equals(newField.getString(FIELD_TYPE, ""), DataItemType.Subtable.getValue())) {
            	GenerationUtilities.prepFieldData(this.nwCtx, newField,
            			subField.getDocument(DATA_ITEM_DETAILS), this.appSchema);
            }
            
            result.add(newField);
        }
        Collections.sort(result, new ApplicationSchemaListFieldSelection());

        return result;
    }
    
    
    /**
     * This function will receive an indexFields record and set the appropriate restrictions.
     * 
     * @param bdm The BDM that is being checked
     * @param item The fetched data item record from the data dictionary
     * @param field The field data representing the field to be checked
     * @param fieldName The name of the field to be read; This is needed because our related fields are stored as RelatedBdm_Field,
     * and we need to call into the correct BDM.
     * @throws NwException If we cannot find the table in question
     */
    private void checkIndexFields(BdmProcessor bdm, Document item, Document field, String fieldName) throws NwException {
		// A null or empty name falls back to the field's own name; nwTenantStripe gets no flags at
		// all, and names with an underscore go to the related-field check.
		if (StringUtils.isEmpty(fieldName)) {
			fieldName = field.getString(FIELD, "");
		}
		if(StringUtils.equalsIgnoreCase(fieldName, "nwTenantStripe")) {
			return;
		}
		if (StringUtils.contains(fieldName, "_")) {
			this.checkRelatedFieldIndexFields(bdm, fieldName, item, field);
			return;
		}
        // Sort and filter start disabled and text pattern search off; only an index whose first
        // field is this data item relaxes them.
        boolean disableFilter = true;
        boolean disableSort = true;
        boolean allowWild = false;
    	if (bdm.getIndexFields() != null) {
    		String priorIndex = null;
    		// Only an entry whose IndexId differs from the previous entry's is checked, so entries
    		// of one index must be adjacent. Example: I1 on A then B, and I2 on B, let item B
    		// filter through I2; a case-insensitive index enables pattern search instead of
    		// sorting. The match uses the item's DataItem, not fieldName.
    		for (Document entry : bdm.getIndexFields()) {
				String currentIndex = entry.getString("IndexId");
				//Only the first field of each index is considered
				if (!StringUtils.equals(currentIndex, priorIndex)) {
					//Check if this index is for this field
					if (StringUtils.equals(item.getString("DataItem"), entry.getString("IndexFieldName"))) {
						disableFilter = false;
						//An ignoreCase index allows the text pattern search but not sorting
						if (entry.getBoolean("IgnoreCase", false)) {
							allowWild = true;
						} else {
							disableSort = false;
						}
					}
					priorIndex = currentIndex;
				}
			}
    	}

        // apply the basic restrictions
        if (!StringUtils.isEmpty(item.getString("RelatedTableSchema")) && !StringUtils.equals(item.getString(RELATED_TABLE), bdm.getbdmName())) {
            // Lookups into another table, named list lookups, and the nwHeaderId and ExternalId
            // items allow sort and filter even without an index; pattern search still needs a
            // case-insensitive index.
            disableSort = false;
            disableFilter = false;
        }
        if (!StringUtils.isEmpty(item.getString("LookupName"))) {
            disableSort = false;
            disableFilter = false;
        }
        if (StringUtils.equalsAny(item.getString("DataItem"), "nwHeaderId", "ExternalId")) {
            disableSort = false;
            disableFilter = false;
        }

        // set appropriate values on field
        if (!allowWild) {
            // Flags are only set to true here, so values already on the field stay as they are.
            field.put("DisableTextPatternSearch", true);
        }
        if (disableFilter) {
            field.put(DISABLE_FILTER, true);
        }
        if (disableSort) {
            field.put(DISABLE_SORT, true);
        }
    }
    
	/**
	 * This function will handle related field syntax and will resolve the index
	 * restrictions on the related field.
	 * 
	 * @param bdm            The base table that is being checked
	 * @param relatedField   The full name of the related field
	 * @param item           The fetched data item record from the data dictionary
	 * @param fieldReturnDoc The field data representing the field to be checked
	 * @throws NwException If we cannot find the related table
	 */
	private void checkRelatedFieldIndexFields(BdmProcessor bdm, String relatedField, Document item, Document fieldReturnDoc) throws NwException {
		// Names that are empty or lack an underscore are logged and ignored.
		if (StringUtils.isEmpty(relatedField) || !StringUtils.contains(relatedField, "_")) {
			NwServerLogger.warning(() -> "Passing a field to checkRelatedFieldIndexFields that is empty or is not a related field. Field: " + relatedField);
			return;
		}
		Map<String, DataDictBuilder> dataItems = bdm.getDictItems();
		if (dataItems != null) {
			// The name splits on underscores into the lookup item and the field in the related
			// table: Customer_Name gives Customer and Name, and A_B_C gives A and B.
			String tableLookup = relatedField.split("_")[0];
			String fieldName = relatedField.split("_")[1];
			DataDictBuilder dataItemUse = dataItems.get(tableLookup);
			// When the lookup item is in this table's dictionary, its related BDM is checked with
			// the bare field name; otherwise the current BDM is. The bare name has no underscore,
			// so the recursion stops after one step.
			if (dataItemUse != null) {
				String relatedTable = dataItemUse.getBdmReference();
				BdmProcessor relatedBdm = BdmProcessor.createBdmProcessor(this.nwCtx, relatedTable);
				this.checkIndexFields(relatedBdm, item, fieldReturnDoc, fieldName);
			} else {
				this.checkIndexFields(bdm, item, fieldReturnDoc, fieldName);
			}
		}
	}
    
    
    /**
     * This function will check the restrictions on a field and will disable sort/filter when needed
     * 
     * @param item
     *            The fetched data item record from the data dictionary
     * @param field
     *            The field data representing the field to be checked
     */
    private void setItemRestrictions(Document item, Document field) {
    	if (field == null) {
    		return;
    	}
        // Index restrictions are computed only in generation; the BDM is built under the app's
        // lifecycle and the context's lifecycle is put back in the finally block even if building
        // fails.
        if (this.genMode) {
            try {
                String tableData = field.getString("TableSchema");
                if (!StringUtils.isEmpty(tableData)) {
                	String originalLife = this.nwCtx.getLifecycle();
                	this.nwCtx.setLifecycle(this.lifecycle);
                    BdmProcessor bdm;
                    try {
                        bdm = BdmProcessor.createBdmProcessor(this.nwCtx, tableData);
                    } finally {
                        this.nwCtx.setLifecycle(originalLife);
                    }
                    // Index checks apply only to tables that enable index query restrictions; a
                    // failure is traced and the remaining checks still run.
                    if (bdm.getIndexQueryRestrictions()) {
                        this.checkIndexFields(bdm, item, field, null);
                    }
                }
            } catch (NwException ex) {
                NwServerLogger.trace(()->"Failed to check field restrictions: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            }
        }

        // Secured, encrypted, rich text, binary and picture items, work fields and multi-select
        // numbers lose both sort and filter.
        if (item.getBoolean("Secured", false)
                || item.getBoolean("Encrypt", false)
                || StringUtils.equalsAny(item.getString(DATA_ITEM_TYPE), new CharSequence[]{"TextEditor", "TranslatableTextEditor", "Binary", "Picture"})
                || field.getBoolean("WorkField", false)
                || isNumberMultiSelect(item)) {
            disableSortAndFilter(field);
        }
        // Any multi-select lookup loses sorting, while filtering stays unless another rule
        // disables it.
        if (StringUtils.equalsIgnoreCase(item.getString("LookupType"), "Multiple")) {
            field.put(DISABLE_SORT, true);
        }

        // The cross-BDM lookup check runs last and in both modes.
        disableSortAndFilterOnCrossBdmTableLookups(item, field);
    }

    /**
     * True only for Number items with LookupType Multiple, the lookup type compared
     * case-insensitively.
     */
    private static boolean isNumberMultiSelect(Document item) {
        return StringUtils.equalsIgnoreCase(item.getString("LookupType"), "Multiple") &&
               StringUtils.equals(item.getString(DATA_ITEM_TYPE), "Number");
    }

    /**
     * Sorting or filtering a field is inadvisable if it is part of a table lookup from a related internal table.
     *
     * @param item table lookup data item
     * @param field field doc
     */
    private void disableSortAndFilterOnCrossBdmTableLookups(Document item, Document field) {
        if (ApplicationUtils.fieldShouldBeDisabled(item, field)) {
            // For a related name the part before the first underscore is the lookup item:
            // Customer_Name is checked as Customer.
            String lookupFieldName = field.getString(FIELD);

            {// handle the case where the lookupFieldName is a related field - format "relatedField_relatedField"
                if (StringUtils.contains(lookupFieldName, "_")) {
                    lookupFieldName = lookupFieldName.split("_")[0];
                }
            }

            try {
                // The BDM is built from this.table, so the result depends on the table the current
                // build has set; dictionary items are checked before work-field items.
                BdmProcessor appBdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.table);
                DataDictBuilder lookupField = appBdm.getDictItems().get(lookupFieldName) != null
                        ? appBdm.getDictItems().get(lookupFieldName) : appBdm.getWorkfieldDictItems().get(lookupFieldName);
                if (lookupField != null) {
                    BdmType relatedTableType = (BdmType) lookupField.getBdmRelType();
                    // A lookup whose related BDM type differs from the app table's type is
                    // restricted; an item that cannot be found, or a BDM that cannot be built, is
                    // restricted as well.
                    if (relatedTableType != appBdm.getBdmType()) {
                        disableSortAndFilter(field);
                    }
                } else {
                    String lookupFieldNameFinal = lookupFieldName;
                    NwServerLogger.warning(() -> "Unable to find requested field: " + lookupFieldNameFinal);
                    disableSortAndFilter(field);
                }
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "Failed to check table lookup field restrictions", ex);
                disableSortAndFilter(field);
            }
        }
    }

    /**
     * Sets both sort and filter off on the given field.
     */
    private static void disableSortAndFilter(Document fieldDoc) {
        fieldDoc.put(DISABLE_SORT, true);
        fieldDoc.put(DISABLE_FILTER, true);
    }

    /**
     * build the detail view for this application by consolidating the existing detail view data with the new data
     *
     * @param appRecord the metadata for the application
     * @param fieldList the list of data to consolidate
     * @param listViewDocs a doc with the list fields for our defaults
     * @param currentDetailFields existing list of detail fields
     * @return an array list with the new detail view
     * @throws NwException if there is unable to fetch metadata needed to update and repair the application.
     */
    private List<Document> buildDetailView(Document appRecord, List<Document> fieldList, List<Document> listViewDocs,
    		List<Document> currentDetailFields, boolean secondaryTable, String originalTable) throws NwException {
        
    	// Saved detail entries are keyed by TableSchema plus Field and numbered from 0 in the
    	// order kept; for joins the primary pass keeps entries of the primary table and the
    	// secondary pass keeps the rest.
    	Map<String, Document> currentDetailFieldsMap = new HashMap<String, Document>();
        int count = 0;
        for (Document entry : currentDetailFields) {//for joins only keep the current fields of the tables being processed (primary or secondary)
            if(!this.isJoin || (secondaryTable && !StringUtils.equals(entry.getString("TableSchema", ""), this.primaryTable))
            		|| (!secondaryTable && StringUtils.equals(entry.getString("TableSchema", ""), this.primaryTable))) {
                entry.put(NW_SEQ, count);
                count++;
                currentDetailFieldsMap.put(entry.getString("TableSchema", "") + entry.getString(FIELD), entry);
                // Generation rejects a saved entry that has a row but no column, naming the field
                // and row; entries with both mark detailHasFields.
                if (this.genMode) {
                    boolean hasRow = !StringUtils.isEmpty(entry.getString(ROW, ""));
                    boolean hasColumn = !StringUtils.isEmpty(entry.getString("Column", ""));
    
                    if (hasRow && !hasColumn) {
                        throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.MISSING_COLUMN, entry.getString(FIELD), entry.getString(ROW));
                    } else if (hasRow && hasColumn) {
    					this.detailHasFields = true;
    				}
                }
            }
        }
        List<Document> result = new ArrayList<Document>();
        for (Document entry : fieldList) {
            Document newField = new Document();

            // Generation copies every key of the built field, including data item details and
            // restrictions, before the merge overrides some of them.
            if (this.genMode) {
                for (Map.Entry<String, Object> field : entry.entrySet()) {
                    newField.put(field.getKey(), field.getValue());
                }
            }
            String prefixTable = entry.getString("TableSchema", "");
            String fieldName = entry.getString(FIELD, "");
            if (GenerationUtilities.fieldShouldHaveJoinSyntax(secondaryTable, genMode)) {
            	newField.put(FIELD, prefixTable+"$"+fieldName);
            } else {
            	newField.put(FIELD, fieldName);
            }
            boolean isAutoNumber = entry.getBoolean("IsNextNumber", false);
            
            newField.put(FIELD_TYPE, entry.getString(FIELD_TYPE, ""));
            newField.put(READ_ONLY, entry.getBoolean(READ_ONLY, false));
            newField.put(HIDE_ON_TABLE, entry.getBoolean(HIDE_ON_TABLE, false));
            newField.put(MULTI_SEGMENT, entry.getBoolean(MULTI_SEGMENT, false));
            // Auto-number fields cannot be required and are locked: Required true with
            // IsNextNumber true gives Required false and Locked true.
            newField.put(REQUIRED, entry.getBoolean(REQUIRED, false) && !isAutoNumber);
            newField.put("Locked", entry.getBoolean("Locked", false) || isAutoNumber);
            newField.put("TableSchema", entry.getString("TableSchema", ""));
            // A matched field keeps the saved placement: custom row placement, row, column,
            // position and layout when present; read-only from the schema wins over the saved
            // value. ClearOnCopy is recomputed only on this path.
            if (currentDetailFieldsMap.containsKey(entry.getString("TableSchema", "") + entry.getString(FIELD))) {
            	Document currentDoc = currentDetailFieldsMap.get(entry.getString("TableSchema", "") + entry.getString(FIELD));
                String encryptType = entry.getString("EncryptType", "");
                boolean isClearOnCopy = ApplicationUtils.determineClearOnCopy(fieldName, isAutoNumber, encryptType, entry.getBoolean(NW_CLEAR_ON_COPY, false));
                newField.put(NW_CLEAR_ON_COPY, isClearOnCopy);
                newField.put("CustomRowPlacement", currentDoc.getString("CustomRowPlacement"));
                if (!entry.getBoolean(READ_ONLY, false)) {
                    newField.put(READ_ONLY, currentDetailFieldsMap.get(entry.getString("TableSchema", "") + entry.getString(FIELD)).getBoolean(READ_ONLY, false));
                }
                
                newField.put(ROW, currentDetailFieldsMap.get(entry.getString("TableSchema", "") +
                        entry.getString(FIELD)).getString(ROW, ""));

                newField.put("Column", currentDetailFieldsMap.get(entry.getString("TableSchema", "") +
                        entry.getString(FIELD)).getString("Column", ""));
                newField.put(NW_SEQ, currentDetailFieldsMap.get(entry.getString("TableSchema", "") + entry.getString(FIELD)).getInteger(NW_SEQ, 0));
                
                if (currentDetailFieldsMap.get(entry.getString("TableSchema", "") +
                        entry.getString(FIELD)).containsKey("Layout")) {

                    newField.put("Layout", currentDetailFieldsMap.get(entry.getString("TableSchema", "") +
                            entry.getString(FIELD)).getString("Layout", ""));
                }
                
                newField.put(NW_SEQ, currentDetailFieldsMap.get(entry.getString("TableSchema", "") + entry.getString(FIELD)).getInteger(NW_SEQ, 0));
                currentDetailFieldsMap.remove(entry.getString("TableSchema", "") + entry.getString(FIELD));
       
                // Card apps also keep card layout and alignment; in generation restrictions are
                // recomputed on the new entry and any flag left unset is stored as false.
                if (StringUtils.equals(appRecord.getString("ApplicationStyle"), ApplicationStyle.CARD.getValue())) {
                    newField.put(CARD_FIELD_LAYOUT, currentDoc.getString(CARD_FIELD_LAYOUT));
                	newField.put(CARD_FIELD_ALIGNMENT, currentDoc.getString(CARD_FIELD_ALIGNMENT));
                    if (this.genMode) {
                        this.setItemRestrictions(entry.getDocument(DATA_ITEM_DETAILS), newField);
                        
                        if (!newField.containsKey(DISABLE_SORT)) {
                            newField.put(DISABLE_SORT, false);
                        }
                        if (!newField.containsKey(DISABLE_FILTER)) {
                            newField.put(DISABLE_FILTER, false);
                        }
                        if (!newField.containsKey("DisableTextPatternSearch")) {
                            newField.put("DisableTextPatternSearch", false);
                        }                    	
                    }
                }

                newField.put("FieldStatusDetail", FieldStatusDetail.OK.getValue());
            } else {
                this.added = true;
                newField.put("FieldStatusDetail", FieldStatusDetail.NEW.getValue());
            }

            if (this.genMode) {
                // Subtable fields carry their own merged field list from buildSingleSubTable.
                if (StringUtils.equals(entry.getString(FIELD_TYPE, ""), DataItemType.Subtable.getValue())) {
                    newField.put(getFields(), buildSingleSubTable(appRecord, entry));
                    this.table = originalTable;// buildSingleSubTable switch the Schema and never switch back so reset the table.
                }
                boolean isCardOrHeaderDetailS = StringUtils.equals("Hidden", newField.getString("Layout", ""));
                // Example: with placed fields in both the list and detail selections, an unplaced
                // Notes field not on the list is dropped; if either selection has no placed
                // fields, or the layout is Hidden, the field is kept with Row, Page and Column
                // cleared. Unplaced forced-hidden fields bypass this test unless their layout is
                // Hidden.
                if ((StringUtils.isAnyEmpty(newField.getString(ROW, ""), newField.getString("Column", "")) && 
                	 !newField.containsKey("ForceHide"))	|| isCardOrHeaderDetailS) {
                // when both list and detail fields are placed, skip unplaced fields that are not on the list
                    if(ApplicationUtils.fieldOnList(listViewDocs, newField.getString(FIELD)) || !this.listHasFields 
                        || !this.detailHasFields || StringUtils.equals("Hidden", newField.getString("Layout", ""))) {
                        newField.remove(ROW);
                        newField.remove("Column");
                        newField.remove("Page");
                        newField.put("Column", "");
                    } else {
                        continue;
                    }
                }
            }
            newField.put("znwSparseOwner", entry.getString("znwSparseOwner", this.nwCtx.getTenantData().getBaseTenant()));
            newField.put("nwTenantStripe", entry.getString("nwTenantStripe", this.nwCtx.getTenantData().getBaseTenant()));

            result.add(newField);
        }

        // Editor loads keep leftover saved entries that were placed or had a Hidden layout, tagged
        // REMOVED, and drop the rest; generation discards all leftovers.
        final Iterator<Map.Entry<String, Document>> iter = currentDetailFieldsMap.entrySet().iterator();

        if (!this.genMode) {
            while (iter.hasNext()) {
                final Map.Entry<String, Document> entry = iter.next();
                if ((!StringUtils.isEmpty(entry.getValue().getString(ROW)) && !StringUtils.isEmpty(entry.getValue().getString("Column")))
                		|| StringUtils.equals("Hidden", entry.getValue().getString("Layout", ""))) {
                    entry.getValue().put("FieldStatusDetail", FieldStatusDetail.REMOVED.getValue());
                    this.removed = true;
                } else {
                    iter.remove();
                }
            }

            result.addAll(currentDetailFieldsMap.values());
        }

        // Results are ordered with ApplicationFieldSelection.
        Collections.sort(result, new ApplicationFieldSelection());
        return result;
    }

	/**
	 * Produces one list entry per card entry, in the same order, copying status, table and field;
	 * a card field with both Row and Column is shown as Primary and any other as Hidden, so Row 1
	 * with an empty Column gives Hidden.
	 */
	public static @NonNull List<Document> buildListViewFromCardView(@NonNull Iterable<Document> cardViewDocs) {
		List<Document> listViewDocs = new ArrayList<Document>();

		for (Document cardDoc : cardViewDocs) {
			Document listViewDoc = new Document("FieldStatusDetail", cardDoc.get("FieldStatusDetail"));
			listViewDoc.put("TableSchema", cardDoc.get("TableSchema"));
			listViewDoc.put(FIELD, cardDoc.get(FIELD));
			if (StringUtils.isNotEmpty(cardDoc.getString(ROW)) && StringUtils.isNotEmpty(cardDoc.getString("Column"))){
					listViewDoc.put("ListViewDisplayOption", "Primary");
			}else {
				listViewDoc.put("ListViewDisplayOption", "Hidden");
			}
			listViewDocs.add(listViewDoc);
		}
		return listViewDocs;
	}

    /**
     * for table lookups, we need to inject the lookup's fields into our field selections to correctly "blow out" the lookup
     *
     * @param lookupDataDoc the document from the base table with the lookup on it
     * @param tableLookupRecord the master table lookup data item record
     * @param fieldList the field list that we are building for this table
     * @param parentTable the schema of the table with the lookup defined on it
     * @throws NwException if there is an error
     */
    private void blowOutMasterLookup(Document lookupDataDoc, Document tableLookupRecord, List<Document> fieldList,
            String parentTable) throws NwException {
        // isLookup records whether related fields were expanded; when it stays false a table
        // lookup falls back to a plain field at the end.
        boolean isLookup = false;
        String relatedTableName = tableLookupRecord.getString(RELATED_TABLE, "");
        // If the related schema cannot be read, nothing is expanded.
        Document relatedTableRecord = GenerationUtilities.readSchema( nwCtx, relatedTableName, lifecycle, true );
        if (relatedTableRecord != null) {
            // Primary, secondary and tertiary lookup fields come from the data item, each falling
            // back to the related schema's own setting.
            String primaryRelatedField = tableLookupRecord.getString("RelatedSchemaField");
            if (StringUtils.isEmpty(primaryRelatedField)) {
                primaryRelatedField = relatedTableRecord.getString("LookupField");
            }

            String secondaryRelatedField = tableLookupRecord.getString("LookupFieldSecondary");
            if (StringUtils.isEmpty(secondaryRelatedField)) {
                secondaryRelatedField = relatedTableRecord.getString("LookupFieldSecondary");
            }

            String tertiaryRelatedField = tableLookupRecord.getString("LookupFieldTertiary");
            if (StringUtils.isEmpty(tertiaryRelatedField)) {
                tertiaryRelatedField = relatedTableRecord.getString("LookupFieldTertiary");
            }
            // store the resolved lookup field on the related table record
            relatedTableRecord.put("LookupField", primaryRelatedField);

            if (!StringUtils.isEmpty(primaryRelatedField)) {
                List<Document> tableLookupRelatedFields = relatedTableRecord.getDocumentList(getFields());
                String storefield = primaryRelatedField;
                String fieldInApp;
                Boolean clearOnCopy = false;
                // For a schema lookup the ClearOnCopy key names the generated typeahead field,
                // e.g. lookup Owner with primary Email gives the key for Owner_Email under the
                // related table; table lookups use the lookup field's own key.
                if(StringUtils.equals("Schema Lookup", tableLookupRecord.getString(DATA_ITEM_TYPE))) {
                    fieldInApp = ApplicationUtils.buildFieldKey(parentTable, relatedTableName, lookupDataDoc.getString(FIELD, ""))+
                    		"_"+primaryRelatedField;
                } else {
                    fieldInApp = ApplicationUtils.buildFieldKey(parentTable, lookupDataDoc.getString("TableSchema"), lookupDataDoc.getString(FIELD, ""));
                }
	            if (!this.tempClearOnCopyMap.isEmpty() && this.tempClearOnCopyMap.containsKey(fieldInApp)) {
	        		clearOnCopy = this.tempClearOnCopyMap.get(fieldInApp);
	        	}
                // A schema lookup stores the related record's nwId; in generation the lookup field
                // itself is added as a hidden Id storage field whose typeahead field is the lookup
                // name, an underscore and the primary field.
                if (tableLookupRecord.getString(DATA_ITEM_TYPE).equals("Schema Lookup")) {
                	storefield = "nwId";
                	if (this.genMode) {
	                    lookupDataDoc.put(DATA_ITEM_TYPE, "Id");
	                    lookupDataDoc.put(FIELD_TYPE, "DataItem");
	                    lookupDataDoc.put("ForceHide", true);
	                    Document item2 = DataItemUtilities.readDataItem(this.nwCtx, lookupDataDoc.getString(FIELD), this.lifecycle);
	                    item2.put(DATA_ITEM_TYPE, "Id");
	                    lookupDataDoc.put(DATA_ITEM_DETAILS, item2);
	                    lookupDataDoc.put("IsLookupStorage", true);
	                    GenerationUtilities.prepFieldData(this.nwCtx, lookupDataDoc, item2, this.appSchema);
	                    fieldList.add(lookupDataDoc);
	                    lookupDataDoc.put("TableLookupTypeAheadField", lookupDataDoc.getString(FIELD) + "_" + primaryRelatedField);
                	}
            	}
                
                
                // Expansion is skipped for a self lookup, where the lookup points at the table
                // being built and the lookup field is its primary lookup field or storage field.
                // Example: in Employees with primary lookup field Name, a lookup item Manager into
                // Employees is expanded but one named Name is not.
                if (!(StringUtils.equals(tableLookupRecord.getString("RelatedTableSchema"), this.table) && (lookupDataDoc.getString(FIELD).equals(primaryRelatedField)					
                		|| StringUtils.equals(lookupDataDoc.getString(FIELD), storefield)))) {

                	if(tableLookupRelatedFields != null) {
                		
                		// Fields of the related table's extension tables are expanded the same
                		// way, each with its extension schema as the related record and its own
                		// table name as parent.
                		Map<Document, List<Document>> extFields = checkForExtensionsInLookups (tableLookupRecord.getString("RelatedTableSchema", ""));
                		processRelatedFields(fieldList, tableLookupRelatedFields,
                                clearOnCopy, lookupDataDoc, primaryRelatedField, secondaryRelatedField,
                                tertiaryRelatedField, relatedTableRecord, parentTable, tableLookupRecord, storefield );
                		
                		for(Map.Entry<Document, List<Document>> extension: extFields.entrySet() ) {
                			processRelatedFields(fieldList, extension.getValue(),
                                   clearOnCopy, lookupDataDoc, primaryRelatedField, secondaryRelatedField,
                                   tertiaryRelatedField, extension.getKey(), extension.getKey().getString("TableSchema"),
                                   		tableLookupRecord, storefield);
                		}
                		
                	}
                    // Set even when the related schema lists no fields, so no fallback happens
                    // then.
                    isLookup = true;
                }
            }
        }

        // A table lookup that was not expanded is added as one plain DataItem whose detail record
        // loses its related-table keys; a secured or encrypted item then fails with
        // TABLE_LOOKUP_NOT_ALLOWED.
        if (!tableLookupRecord.getString(DATA_ITEM_TYPE).equals("Schema Lookup") && !isLookup) {
            fieldList.add(lookupDataDoc);

            Document fieldDoc = DataItemUtilities.readDataItem(this.nwCtx, lookupDataDoc.getString(FIELD), this.lifecycle);
            GenerationUtilities.prepFieldData(this.nwCtx, lookupDataDoc, fieldDoc, this.appSchema);

            lookupDataDoc.put(FIELD_TYPE, "DataItem");
            fieldDoc.remove(RELATED_TABLE);
            fieldDoc.remove("RelatedSchemaField");
            fieldDoc.remove(getRelatedField2());
            fieldDoc.remove(getRelatedField3());

            lookupDataDoc.put(DATA_ITEM_DETAILS, fieldDoc);

            if (fieldDoc.getBoolean("Secured", false) || fieldDoc.getBoolean("Encrypt", false)) {
                throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.TABLE_LOOKUP_NOT_ALLOWED,
                        fieldDoc.getString("DataItem"));
            }
        }
    }


	private void processRelatedFields(List<Document> fieldList,
			List<Document> tableLookupRelatedFields, boolean clearOnCopy, Document lookupDataDoc, String primaryRelatedField,
			String secondaryRelatedField, String tertiaryRelatedField, Document relatedTableRecord,
			String parentTable, Document tableLookupRecord, String storefield) throws NwException {
		
		// Works on the related schema's field documents directly, changing them and adding them to
		// fieldList.
		for (Document relatedField : tableLookupRelatedFields) {
			String relatedFieldName = relatedField.getString(FIELD);
			
			relatedField.put(NW_CLEAR_ON_COPY, clearOnCopy);
			
			// A related field is taken when it is a master lookup field and the lookup is not
			// type-ahead only, or when it is the primary, secondary or tertiary field; taken
			// fields are renamed lookup, underscore, field, so Customer and Name give
			// Customer_Name.
			if ((DataUtils.getDocBool(relatedField, "MasterLookup", false)) && !lookupDataDoc.getBoolean("TypeAheadOnly", false)
		            || StringUtils.equalsAny(relatedField.getString(FIELD),
		                new CharSequence[]{ primaryRelatedField, secondaryRelatedField, tertiaryRelatedField })) {
				
		    	String origField = relatedField.getString(FIELD);
		        relatedField.put(FIELD, lookupDataDoc.getString(FIELD) + "_" + relatedField.getString(FIELD));
		        // Join apps place the related entries on the current table; other apps on the
		        // related table.
		        if(this.isJoin) {
		        	relatedField.put("TableSchema",this.table);
		        } else {
		        	relatedField.put("TableSchema",relatedTableRecord.getString("TableSchema"));
		        }
		        Document currentRelatedFieldRecord = null;
		        
		        // Non-primary related fields are read-only and optional. A nested schema lookup
		        // among them takes the type of its own type-ahead field, and a second nesting
		        // level raises NESTED_LOOKUP_LIMIT_EXCEEDED.
		        if (!StringUtils.equals(origField, primaryRelatedField)) {
		            relatedField.put(REQUIRED, false);
		            relatedField.put(READ_ONLY, true);
		            if (this.genMode) {
		                currentRelatedFieldRecord = DataItemUtilities.readDataItem(this.nwCtx, relatedFieldName, this.lifecycle);
		                if (StringUtils.equals(currentRelatedFieldRecord.getString(DATA_ITEM_TYPE), "Schema Lookup")) {
		                    String typeAheadFieldType;
		                    try {
		                        typeAheadFieldType = this.getRelatedType(currentRelatedFieldRecord.getString(RELATED_TABLE), relatedField);
		                    } catch (NwSysAppSchemaLoaderException ex) {
		                        throw new NwSysAppSchemaLoaderException(ex, true, NwSysAppSchemaLoaderException.ErrorCode.DATA_ITEM_ERROR, relatedFieldName);
		                    }
		                    Objects.requireNonNull(typeAheadFieldType);
		                    if (StringUtils.equals(typeAheadFieldType, "Schema Lookup")) {
		                        throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.NESTED_LOOKUP_LIMIT_EXCEEDED,
		                                parentTable, relatedField.getString("NestedSourceItem"),
		                                origField , tableLookupRecord.getString(RELATED_TABLE));
		                    }
		                    currentRelatedFieldRecord.put(DATA_ITEM_TYPE, typeAheadFieldType);
		                }
		            }
		        } else {
		            // The primary related field is editable and shown. For a table lookup it takes
		            // over the lookup field's own name and table, standing in for the lookup field
		            // in the list; generation also asks to filter duplicate values.
		            relatedField.put(READ_ONLY, false);
		            relatedField.put(HIDE_ON_TABLE, false);
		            if (!tableLookupRecord.getString(DATA_ITEM_TYPE).equals("Schema Lookup")) {
		            	if(this.isJoin) {
		            		relatedField.put("TableSchema",this.table);
		            	} else {
		            		relatedField.put("TableSchema", parentTable);
		            	}
		                relatedField.put(FIELD, lookupDataDoc.getString(FIELD));
		                relatedFieldName = lookupDataDoc.getString(FIELD);
		                if(this.genMode) {
		                	relatedField.put("LookupFilterDuplicates", true);
		                }
		            }
		            if (this.genMode) {
		            	// The item read here is the lookup field's for a table lookup and the
		            	// related primary field's for a schema lookup; its next-number flag is
		            	// turned off, synonyms come from the lookup item, and its type is
		            	// validated against the lookup.
		            	currentRelatedFieldRecord = DataItemUtilities.readDataItem(this.nwCtx, relatedFieldName, this.lifecycle);
		            	currentRelatedFieldRecord.put("IsNextNumber", false);

		                if (StringUtils.equals(currentRelatedFieldRecord.getString(DATA_ITEM_TYPE), "Schema Lookup")) {
		                    String typeAheadFieldType;
		                    try {
		                        typeAheadFieldType = this.getRelatedType(currentRelatedFieldRecord.getString(RELATED_TABLE), relatedField);
		                    } catch (NwSysAppSchemaLoaderException ex) {
		                        throw new NwSysAppSchemaLoaderException(ex, true,
		                                NwSysAppSchemaLoaderException.ErrorCode.DATA_ITEM_ERROR, currentRelatedFieldRecord.getString("DataItem", ""));
		                    }
		                    if (StringUtils.equals(typeAheadFieldType, "Schema Lookup")) {
		                        throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.NESTED_LOOKUP_LIMIT_EXCEEDED,
		                                parentTable, relatedField.getString("NestedSourceItem"),
		                                relatedField.getString(FIELD), tableLookupRecord.getString(RELATED_TABLE));
		                    }
		                    currentRelatedFieldRecord.put(DATA_ITEM_TYPE, typeAheadFieldType);
		                }
	                	currentRelatedFieldRecord.put("Synonyms", tableLookupRecord.get("Synonyms"));
	                	this.validateTableLookupDataType(tableLookupRecord, currentRelatedFieldRecord);
		                
		            	// Each related field name goes through nestedTableLookupCheck, which
		            	// appends the nested lookup field for schema lookups; the results are set
		            	// on both the entry and its data item record.
		            	String field1 = nestedTableLookupCheck(primaryRelatedField);
		            	String field2 = nestedTableLookupCheck(secondaryRelatedField);
		            	String field3 = nestedTableLookupCheck(tertiaryRelatedField);
		            	
		            	relatedField.put(RELATED_TABLE,relatedTableRecord.getString("TableSchema"));
		            	relatedField.put("RelatedSchemaField",field1);
		            	relatedField.put(getRelatedField2(),field2);
		            	relatedField.put(getRelatedField3(),field3);
		            	relatedField.put("RelatedSchemaFieldStorage",storefield);
		                
		            	currentRelatedFieldRecord.put(RELATED_TABLE,relatedField.getString(RELATED_TABLE));
		            	currentRelatedFieldRecord.put("RelatedSchemaField",field1);
		            	currentRelatedFieldRecord.put(getRelatedField2(),field2);
		            	currentRelatedFieldRecord.put(getRelatedField3(),field3);
		            	
		                
		            	relatedField.put(getTableLookupDetails(), tableLookupRecord);
		            }
		            // The primary entry inherits Locked and Required from the lookup field.
		            relatedField.put("Locked", lookupDataDoc.getBoolean("Locked", false));
		            relatedField.put(HIDE_ON_TABLE, false);
		            relatedField.put(REQUIRED, lookupDataDoc.getBoolean(REQUIRED, false));
		        }
		        
		        // We need to add in the additional fields we need in our data dictionary
		        if (this.genMode) {
		            // Settings are copied from the lookup field only when it defines them.
		            if (lookupDataDoc.containsKey("AllowGlobalSettings")) {
		                relatedField.put("AllowGlobalSettings", lookupDataDoc.getBoolean("AllowGlobalSettings", false));
		            }
		            if (lookupDataDoc.containsKey("OrganizationType")) {
		                relatedField.put("OrganizationType", lookupDataDoc.getString("OrganizationType"));
		            }
		            if (lookupDataDoc.containsKey("AllowCustomSettings")) {
		                relatedField.put("AllowCustomSettings", lookupDataDoc.getBoolean("AllowCustomSettings", false));
		            }
		            
		            
                	GenerationUtilities.prepFieldData(this.nwCtx, relatedField, currentRelatedFieldRecord, this.appSchema);
		            
		            // Details for the second and third related fields are read by the part after
		            // the first underscore: Owner_Email gives Email and A_B_C gives B_C.
		            if (!StringUtils.isEmpty(relatedField.getString(getRelatedField2()))) {
		            	String secField = relatedField.getString(getRelatedField2());
		            	if(StringUtils.contains(secField, "_")) {
		            		String[] parts = secField.split("_", 2);
		            		secField = parts[1];
		            	}
		                Document secFieldRecord = DataItemUtilities.readDataItem(this.nwCtx, secField, this.lifecycle);
		                relatedField.put("DataItemDetails2", secFieldRecord);
		            }
		            if (!StringUtils.isEmpty(relatedField.getString(getRelatedField3()))) {
		            	String tertiaryField = relatedField.getString(getRelatedField3());
		            	if(StringUtils.contains(tertiaryField, "_")) {
		            		String[] parts = tertiaryField.split("_", 2);
		            		tertiaryField = parts[1];
		            	}
		                Document tertiaryFieldRecord = DataItemUtilities.readDataItem(this.nwCtx, tertiaryField, this.lifecycle);
		                relatedField.put("DataItemDetails3", tertiaryFieldRecord);
		            }
		            relatedField.put(DATA_ITEM_DETAILS, currentRelatedFieldRecord);

		            // Restrictions are computed on the related data item record after it is
		            // attached as DataItemDetails.
		            this.setItemRestrictions(currentRelatedFieldRecord, relatedField);
		        }
		        
		        relatedField.put(FIELD_TYPE, "DataItem");
		        // Every expanded entry enters the field list as a DataItem.
		        fieldList.add(relatedField);
		    }
		}
	}
	
	private Map<Document, List<Document>> checkForExtensionsInLookups(String relatedTable) throws NwException {
		// Only version 3 extension tables contribute, keyed by each extension's schema document,
		// so map order is not defined. A missing extension schema is logged and stops the scan,
		// returning the extensions gathered so far; extensions without a Fields list are skipped.
		BdmProcessor relTblBdm = BdmProcessor.createBdmProcessor(this.nwCtx, relatedTable);
		Map<Document, List<Document>> extensionFields = new HashMap<Document, List<Document>>();
		if(relTblBdm.isExtensionV3()) {
			for(String extension: relTblBdm.getExtensionTables()) {
				Document extRec = GenerationUtilities.readSchema( nwCtx, extension, lifecycle, true );
				if(Objects.isNull(extRec)) {
					NwServerLogger.error(() -> "Unable to find record for extension table "+extension+" of related table "+relatedTable);
					return extensionFields;
				}
				if(extRec.containsKey(getFields())) {
					extensionFields.put(extRec, extRec.getDocumentList(getFields()));
				}
			}
			return extensionFields;
		}else {
			return extensionFields;
		}
	}

	private String nestedTableLookupCheck(String relatedField) throws NwException {
		// Empty names give null, and secured or encrypted items fail with
		// TABLE_LOOKUP_NOT_ALLOWED. A schema lookup gets its target's lookup field appended: Owner
		// pointing at a schema whose LookupField is Email gives Owner_Email, and a missing target
		// fails with INVALID_TABLE_LOOKUP_DEF. Other names come back unchanged.
		if (StringUtils.isEmpty(relatedField)) {
			return null;
		}
		Document itemRel = DataItemUtilities.readDataItem(this.nwCtx, relatedField, this.lifecycle);
		if (itemRel.getBoolean("Secured", false)
                || itemRel.getBoolean("Encrypt", false)) {
            throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.TABLE_LOOKUP_NOT_ALLOWED,
                    itemRel.getString("DataItem"));
        } else if (StringUtils.equals(itemRel.getString(DATA_ITEM_TYPE), "Schema Lookup")) {
        	try(MetadataQuery nwQuery = new MetadataQuery()){
        		nwQuery.loadSingleData(this.nwCtx, this.lifecycle, TableSchemaUtils.getTableName(), "TableSchema",
        				itemRel.getString(RELATED_TABLE,""), TableSchemaUtils.getTableType(), TableSchemaUtils.getFieldTypeMap());
        		if (nwQuery.hasNext()){
        			Document tsDoc = nwQuery.getNextDocument();
        			String itemLookup = tsDoc.getString("LookupField");
        			return relatedField + "_" + itemLookup;
        		}else {
        			throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.INVALID_TABLE_LOOKUP_DEF,relatedField);
        		}
        	}	
        }
		return relatedField;
	}

    
	/**
	 * This method is used to resolve data types of related nested table lookups.
	 * Will also default table lookup settings for nested table lookups on a related lookup. 
	 * @param relatedTable the schema of the related table
	 * @param relatedTableField The related field to be resolved.
	 * @return the data item type of the type ahead field.
	 * @throws NwException If the appropriate schema cannot be found.
	 */
	private String getRelatedType(String relatedTable, Document relatedTableField) throws NwException {
		// Besides returning the type-ahead field's data item type, marks the field as a nested
		// lookup with sort and filter disabled and records the nested table and source item; a
		// schema without a LookupField fails with NO_SEARCH_FIELD_DEFINED.
		Document tsDoc = GenerationUtilities.readSchema(nwCtx, relatedTable , lifecycle, true);
		if (tsDoc != null) {
			String typeAheadField = tsDoc.getString("LookupField");
			if (StringUtils.isEmpty(typeAheadField)) {
				throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.NO_SEARCH_FIELD_DEFINED , relatedTable);
			}
			Document typeAheadDataItem = DataItemUtilities.readDataItem(this.nwCtx, typeAheadField, this.lifecycle);
			relatedTableField.put(DISABLE_FILTER, true);
			relatedTableField.put(DISABLE_SORT, true);
			relatedTableField.put("IsNestedLookup", true);
			relatedTableField.put("NestedTable", relatedTable);
			relatedTableField.put("NestedSourceItem", typeAheadField);
			
			return typeAheadDataItem.getString(DATA_ITEM_TYPE);
		} else {
            throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.MISSING_RELATED_TABLE , relatedTable);
		}
	}


    /**
     * The lookup item may not be secured or encrypted. For table lookups the related item's type
     * must equal the type of the item named in its RelatedSchemaField, so a Text item whose
     * related field is a Number fails; schema lookups and items without a RelatedSchemaField skip
     * this check. At the call site RelatedSchemaField still holds the value the record was read
     * with.
     */
    private void validateTableLookupDataType(Document baseField, Document field) throws NwException {
        if (baseField.getBoolean("Secured", false) ||
        		baseField.getBoolean("Encrypt", false)) {
            throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.TABLE_LOOKUP_NOT_ALLOWED,
                    baseField.getString("DataItem"));
        }
        if(baseField.getString(DATA_ITEM_TYPE).equals("Schema Lookup")) {
        	return;
        }
    	String primaryTypeAheadField = field.getString("RelatedSchemaField");
    	if (StringUtils.isEmpty(primaryTypeAheadField)) {
    		return;
    	}
    	Document lookupItem = DataItemUtilities.readDataItem(this.nwCtx, primaryTypeAheadField, this.lifecycle);
    	if (!StringUtils.equals(field.getString(DATA_ITEM_TYPE), lookupItem.getString(DATA_ITEM_TYPE))) {
    		String tableLookupName = baseField.getString("DataItem");
    		throw new NwSysAppSchemaLoaderException(NwSysAppSchemaLoaderException.ErrorCode.INVALID_APP_DATA_ITEM_TYPE_DOES_NOT_MATCH, tableLookupName, primaryTypeAheadField);
    	}
	}


}
