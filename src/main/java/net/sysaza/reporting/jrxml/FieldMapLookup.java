package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.ViewFieldDdb;
import net.sysaza.dataaccess.ViewInformation;
import net.sysaza.dataaccess.schemavalidate.CurrencyTypeHandler;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.ListLookupType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.utilities.ViewQueryBuilder;
import net.sysaza.nwdb.utilities.ViewQueryBuilderUtilities;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.query.NwReportDataShape;
import net.sysaza.reporting.query.NwReportQueryObject;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * FieldMapLookup is a part of the {@link ReportBuilderGenerator} and is performed after creation.
 * <p>
 * The FieldMapLookup uses three maps in {@link ReportBuilderGenerator} {classes, types, lookups}
 * All three maps will have the same field names
 * <p>
 * The class map contains the field name as the key, and the class is the java class of the key
 * ex: {booleanField -> Boolean.class.getName()}
 * <p>
 * The type map contains the field name as the key, and the type is the NextWorld Type
 * ex: {booleanField -> Boolean}
 * <p>
 * For fields with a list lookup:
 * The lookups map contains the field name as the key, and the lookup is the NextWorld lookup name
 * ex: {booleanField -> yesNoLookup}
 *
 */
final class FieldMapLookup implements Consumer<ReportBuilderGenerator<?>> {

    /**
     * The maximum number of distinct table lookups allowed in a report
     */
    private static final int MAX_TABLE_LOOKUPS_IN_REPORT = 15;

    /**
     * The NextWorld system context
     */
    private final NwContext nwContext;

    /**
     * Flag set to ignore table lookups limit if the report is using the data shape feature
     */
    private boolean ignoreTableLookupLimit = false;

    /**
     * Flag set when report is over an entity view
     */
    private boolean reportIsOverViewTable = false;

    /**
     * Constructor
     *
     * @param nwContext The NextWorld system context
     */
    FieldMapLookup(@NonNull final NwContext nwContext) {
        // The context is kept for every metadata, BDM and tagging lookup below, so it is rejected
        // here rather than on first use.
        this.nwContext = Objects.requireNonNull(nwContext, "nwContext is required");
    }

    /**
     * Method to process field metadata helper to avoid repeating
     * @param generator the ReportBuilderGenerator to update fields with metadata
     * @param bdm the BDM processor
     */
    private void processFieldMetadataHelper(final ReportBuilderGenerator<?> generator, final BdmProcessor bdm) {

        // A BDM with no data list adds no field metadata; it does not fail.
        final List<DataDictBuilder> list = bdm.getDataList();
        if (list != null) {
            // The alias is resolved once per BDM, and every field from it, including nested
            // composite and lookup fields, shares that alias.
            final String tableAlias = generator.getTableAlias(bdm.getbdmName());
            list.forEach(ddb -> processFieldMetadata(generator, ddb, "", tableAlias));
        }

    }

    private void processFieldMetadataViewHelper(final ReportBuilderGenerator<?> generator, final BdmProcessor viewBdm) {

        final ViewInformation viewInformation = viewBdm.getViewInformation();
        if (viewInformation == null) {
            throw new NwReportingRuntimeException(ReportBuilderErrorCode.NO_VIEW_INFORMATION_FOR_REPORT_BUILT_OVER_VIEW,
                    viewBdm.getbdmName());
        }

        // This must be set before any view field is processed, because processListLookup reads it
        // to pick the source table for the znwTag lookup.
        reportIsOverViewTable = true;

        List<ViewFieldDdb> viewfields;

        try {
            viewfields = viewInformation.buildFieldDdbs(nwContext);
        } catch (NwException ex) {
            throw new NwReportingRuntimeException(ex, ReportBuilderErrorCode.ERROR_BUILDING_VIEW_FIELDS,
                    viewBdm.getbdmName());
        }

        // Each view field's DDB is treated as a top-level field with an empty prefix, just like a
        // field of a regular table.
        viewfields.forEach(vf -> {
            final String tableAlias = generator.getTableAlias(viewBdm.getbdmName());
            processFieldMetadata(generator, vf.getDdbField(), "", tableAlias);
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(@NonNull final ReportBuilderGenerator<?> generator) {

        // This must run first: it fills the field types and classes read below and may set
        // ignoreTableLookupLimit, which the loop checks.
        processDataShapeAndLookUpFields(generator);

        final Document fieldTypes = generator.getFieldTypes();

        //for table Lookups

        //maps can not be modified while iterating, so first set to capture changes for next step
        final Set<String> tableLookups = new HashSet<String>();
        // The extra field documents are gathered here and added only after the loop, so the field
        // collection is not changed while it is being iterated.
        final List<Document> fieldsToAdd = new ArrayList<Document>();

        //go through all the types and add extra fields that need to be added based on the previous maps
        generator.getFields().iterator().forEachRemaining(field -> {

            // A missing name or table becomes "", so a field without metadata matches no type
            // branch rather than failing.
            final String fieldName = field.getString("name", "");
            final String tableName = field.getString("table", "");
            final String type = fieldTypes.getString(fieldName, "");

            if (type.equals(DataItemType.Currency.getValue())) {

                // The variable is named from alias, field and suffix; for example, alias "t1" and
                // field "amount" give "t1_amount_rbcurrencyCode".
                final Document currencyVar = new Document("name", generator.getTableAlias(tableName) + "_" + fieldName + "_rbcurrencyCode");
                currencyVar.append("type", JrxmlGenerator.VariableType.STRING.getValue())
                        .append("calculation", "System")
                        .append("resetType", "None")
                        .append("%baseFieldName%", fieldName + "_CurrencyCode")
                        .append("class", String.class.getName());
                // When the currency code field is null, the expression yields the variable's own
                // current value, so the last non-null code carries forward. The %baseFieldName%
                // token is left literal here, and its value is stored under the key of the same
                // name.
                currencyVar.append("variableExpression",
                        "$F{" + generator.getTableAlias(tableName) + "_%baseFieldName%"
                                + "} == null ? $V{" + generator.getTableAlias(tableName) + "_" + fieldName + "_rbcurrencyCode} : "
                                + "$F{" + generator.getTableAlias(tableName) + "_%baseFieldName%"
                                + "}");
                generator.addVariables(List.of(currencyVar));

                // These four names must match the currency subfield classes registered in
                // processFieldMetadata, so the generated fields line up with the declared classes.
                fieldsToAdd.add(generateFieldDoc(fieldName + "_CurrencyCode", String.class.getName(), tableName));
                fieldsToAdd.add(generateFieldDoc(fieldName + "_CurrencyValue", Long.class.getName(), tableName));
                fieldsToAdd.add(generateFieldDoc(fieldName + "_CurrencyDecimals", Integer.class.getName(), tableName));
                fieldsToAdd.add(generateFieldDoc(fieldName + "_CurrencyBigDecimalValue",
                        ProcessorUtilities.CURRENCY_BIG_DEC_VALUE_CLASS, tableName));

            } else if (type.equals(DataItemType.Name.getValue())) {

                fieldsToAdd.add(generateFieldDoc(fieldName + "_NameNameInverted", String.class.getName(), tableName));

            } else if (type.equals(DataItemType.Address.getValue())) {

                fieldsToAdd.add(generateFieldDoc(fieldName + "_AddressFull", String.class.getName(), tableName));

            } else if (type.equals(DataItemType.ZnwWorkflowInstance.getValue())) {

                fieldsToAdd.add(generateFieldDoc(fieldName + "_WorkflowCurrentState", String.class.getName(), tableName));


            } else if ((type.equals(DataItemType.TranslatableText.getValue()))
                    || (type.equals(DataItemType.TranslatableTextArea.getValue()))
                    || (type.equals(DataItemType.TranslatableTextEditor.getValue()))) {

                fieldsToAdd.add(generateFieldDoc(fieldName + "_translationValue", String.class.getName(), tableName));
            }

            //now check for recursion fields which have the form xxx_yyy
            if (fieldName.contains("_") && !ignoreTableLookupLimit) {
                // Only the text before the first underscore is the candidate root. For example,
                // "customer_NameFull" counts "customer" when "customer" is typed as a table
                // lookup. A leading underscore yields an empty first token, which is skipped.
                final String[] tokens = fieldName.split("_");
                if (tokens.length > 0) {
                    //as long as we have a string here (could be empty string "" !!)
                    if (!StringUtils.isEmpty(tokens[0])) {
                        final String rootName = tokens[0];
                        if (fieldTypes.getString(rootName, "").equals(DataItemType.TableLookup.getValue())) {
                            // A set is used, so many fields from one lookup count it once.
                            tableLookups.add(rootName);
                        }
                    }
                }
            }

        });

        addFields(generator, fieldsToAdd);

        //now confirm it meets criteria:
        // too many tableLookups
        if (tableLookups.size() > MAX_TABLE_LOOKUPS_IN_REPORT) {
            // The report fails when there are more than 15 distinct roots, so 16 fails and 15
            // passes. This check is skipped for views and for nested data shapes.
            throw new NwReportingRuntimeException(
                    ReportBuilderErrorCode.MAX_TABLE_LOOKUPS_EXCEEDED,
                    String.valueOf(tableLookups.size()));
        }

        // A generator with no field classes still gets an empty "fields" class section instead of
        // a null one.
        final Document fieldClasses = Objects.requireNonNullElseGet(generator.getFieldClasses(), Document::new);
        generator.addClasses("fields", "name", fieldClasses);

        // Removes composites from the report if it has not been remove. This usually happens where there
        // are nested datashapes and the main datashape includes a composite field and the composite subitems...
        final Set<String> compositesToRemove = fieldTypes.entrySet().stream()
                .filter(e -> ProcessorUtilities.COMPOSITES_NOT_SELECTABLE.contains(e.getValue().toString()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // Removal runs after the classes are registered, so entries collected for these composite
        // names are dropped along with the fields.
        generator.removeFields(compositesToRemove);

    }

    private static Document generateFieldDoc(final String fieldName, final String className, final String tableName) {
        final Document fieldDoc = new Document()
                .append("name", fieldName)
                .append("class", className);
        // The "table" key is left out when the table is empty, so addFields passes a null table
        // for such fields.
        if (StringUtils.isEmpty(tableName)) {
            return fieldDoc;
        }
        return fieldDoc.append("table", tableName);
    }

    private static void addFields(final ReportBuilderGenerator<?> generator, final List<Document> fieldsToAdd) {
        for (Document field:fieldsToAdd) {
            generator.addField(field.getString("name"),
                    field.getString("class"), field.getString("table"));
        }
    }

    /**
     * Internal recursion method to process a field to add to the report
     * @param ddb the field DDb to add
     * @param prefix prefix to use
     * @param generator the report generator
     */
    private void processFieldMetadata(final @NonNull ReportBuilderGenerator<?> generator,
            final @NonNull DataDictBuilder ddb, final @NonNull String prefix, final @NonNull String tableAlias) {

        // Nested names join with underscores. For example, prefix "customer" and name "address"
        // give "customer_address".
        final String fullFieldName = StringUtils.isEmpty(prefix) ? ddb.getName() : prefix + "_" + ddb.getName();

        //first see if it has a lookup
        //if it does not, the lookups map will not be updated, and there is no field corresponding result there
        if (ddb.getHasLookup()) {
            // The lookup is registered before the type checks, so composite subfields and table
            // lookup subfields can carry their own lookups too.
            processListLookup(generator, ddb, fullFieldName);
        }

        //now add the class and type
        final DataItemType type = getDataItemType(ddb);

        generator.addFieldClass(fullFieldName, ProcessorUtilities.getFieldClass(ddb));
        generator.addFieldType(fullFieldName, type.getValue());

        //for a currency field, there are extra fields that are actually created/read
        if (type == DataItemType.Currency) {
            //for currency there are a few special fields
            ProcessorUtilities.CURRENCY_SUBFIELD_CLASSES
                    .forEach((f, c) -> generator.addFieldClass(fullFieldName + "_" + f, c));

            // Only validators of this handler type supply a profile group; other currency fields
            // get no profile.
            if (ddb.getValidator() instanceof CurrencyTypeHandler) {
                final String currencyProfileName =
                        ((CurrencyTypeHandler) ddb.getValidator()).getAssociatedProfileGroup();
                // add for both single and nested currency field
                generator.addCurrencyProfile(ddb.getName(), currencyProfileName);
                // The profile is registered under both the bare DDB name and the prefixed name, so
                // it can be found whether the field appears at top level or nested.
                generator.addCurrencyProfile(fullFieldName, currencyProfileName);
            }

        } else if (isTableLookup(type, ddb)
               //check that it is first level field, and not the second level down
               //this means that there is a prefix, and it contains an underscore
               && (StringUtils.isEmpty(prefix) || !prefix.contains("_"))) {

            // Expansion is allowed only while the prefix has no underscore. This limits lookups to
            // one level, so lookups that refer to each other cannot recurse without end.
            final String relatedTableName = ddb.getBdmReference();
            if (StringUtils.isEmpty(relatedTableName)) {
                throw new NwReportingRuntimeException(ReportBuilderErrorCode.FIELD_MISSING_TABLE_REFERENCE,
                        fullFieldName);
            }
            processTableLookup(generator, fullFieldName, relatedTableName, tableAlias);

        } else if (type == DataItemType.Picture) {
            final String fieldNameWithSuffix = fullFieldName + "_PictureLarge";
            // The picture field is aliased to its large-image column, which is registered as a
            // String.
            generator.addFieldAlias(fullFieldName, fieldNameWithSuffix);
            generator.addFieldClass(fieldNameWithSuffix, String.class.getName());
            generator.addFieldType(fieldNameWithSuffix, DataItemType.Picture.toString());
        } else if ((type == DataItemType.TranslatableText)
                || (type == DataItemType.TranslatableTextArea)
                || (type == DataItemType.TranslatableTextEditor)) {
            final String fieldNameWithSuffix = fullFieldName + "_translationValue";
            generator.addFieldAlias(fullFieldName, fieldNameWithSuffix);
            generator.addFieldClass(fieldNameWithSuffix, String.class.getName());
        } else if (!StringUtils.isEmpty(ddb.getObjectSchema())) {
            //Now check if the field contains a composite - the type would indicate that.
            BdmProcessor compositeBdm;

            try {
                compositeBdm = BdmProcessor.createBdmProcessorFromDdb(nwContext, ddb);
            } catch (NwException ex) {
                //BDM is not found
                throw new NwReportingRuntimeException(ex, ReportBuilderErrorCode.ERROR_LOADING_BDM, ddb.getObjectSchema());
            }

            //Every composite field DDB must be processed as a regular field DDB.
            //e.g. if the field name is "addressTextAddress", the recursion that uses the full field name will add "addressTextAdddress_*" to the list of field specific metadata.
            for (DataDictBuilder compositeDdb : compositeBdm.getDataList()) {

                // The alias drops the composite prefix from the subfield name, so the field can
                // still be resolved after it moves between a lookup table and its parent table.
                final String actualFieldName = fullFieldName + "_" + compositeDdb.getName();
                //Add a field alias so that moving a composite subfield from a table lookup to a parent table will still work
                //but prefixed with the parent field name
                final String aliasedFieldName = fullFieldName + "_" + ViewQueryBuilder.removeCompositePrefix(compositeDdb.getName());
                generator.addFieldAlias(actualFieldName, aliasedFieldName);

                // The recursion uses fullFieldName as the new prefix, so a composite inside a
                // table lookup gets a prefix with an underscore and is not expanded further as a
                // lookup.
                processFieldMetadata(generator, compositeDdb, fullFieldName, tableAlias);
            }

            // Some composites can also point to a specific field within itself, so it too must be added to the alias list
            final String defaultCompositeSubfield = ReportUtilities.getDefaultReportCompositeSubfield(type);
            if (StringUtils.isNotEmpty(defaultCompositeSubfield)) {
                String aliasedFieldName = fullFieldName + "_" + ViewQueryBuilder.removeCompositePrefix(defaultCompositeSubfield);
                generator.addFieldAlias(fullFieldName, aliasedFieldName);
            }
        }
    }

    private void processListLookup(final @NonNull ReportBuilderGenerator<?> generator,
            final @NonNull DataDictBuilder ddb, String fullFieldName) {

        String lookupName = ddb.getLookup();
        // Only the top-level znwTag field is affected. Its list lookup is replaced by the tagging
        // setup's curated values, and only when the report actually selects that field.
        if (fullFieldName.equals("znwTag")) {
            if (reportDisplaysZnwTagField(generator.getFields())) {
                final String znwTagTable;

                if (!reportIsOverViewTable) {
                    znwTagTable = generator.getPrimaryTable();
                } else {
                    znwTagTable = ReportBuilderViewQueryUtilities.getPrimarySourceTableForView(generator);
                }

                lookupName = getLookupNameFromTaggingSetup(znwTagTable);
            }
        }

        generator.addFieldLookup(fullFieldName, lookupName);
        final String lookupType = ddb.getMultipleLookup() ? ListLookupType.Multiple.toString()
                                                          : ListLookupType.Single.toString();
        generator.addFieldLookupType(fullFieldName, lookupType);
    }

    private String getLookupNameFromTaggingSetup(@NonNull final String tableName) {
        // Only the first matching tagging record is used; having no record is an error rather than
        // falling back to the DDB lookup.
        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.loadSingleData(nwContext, null, "TaggingSetup", "TaggingBaseTable", tableName,
                                    BdmType.COREADMIN, Map.of("TaggingBaseTable", NwDataFieldType.TEXT,
                                                               "TaggingCuratedValues", NwDataFieldType.TEXT));
            if (!nwquery.hasNext()) {
                throw new NwReportingRuntimeException(ReportingErrorCode.NO_TAGGING_SETUP_RECORD, tableName);
            }
            final Document taggingSetupRecord = nwquery.getNextDocument();
            return taggingSetupRecord.getString("TaggingCuratedValues");
        } catch (NwException ex) {
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_FETCHING_TAGGING_SETUP_RECORD,
                                                  tableName);
        }
    }

    private static boolean reportDisplaysZnwTagField(final Collection<Document> fields) {
        for (Document field : fields) {
            if (field.get("name").equals("znwTag")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTableLookup(final DataItemType type, final DataDictBuilder ddb) {
        // Because && binds tighter than ||, a Text field counts as a table lookup only when it has
        // a BDM reference.
        return type == DataItemType.TableLookup
                || type == DataItemType.Text && !StringUtils.isEmpty(ddb.getBdmReference());
    }

    private static DataItemType getDataItemType(final @NonNull DataDictBuilder ddb) {
        DataItemType type = DataItemType.getEnum(ddb.getType());
        // an Object field named after the workflow instance type is treated as a workflow instance
        if (type == DataItemType.Object && DataItemType.ZnwWorkflowInstance.getValue().equals(ddb.getName())) {
            // An Object field is treated as a workflow instance only when its name equals that
            // type's value.
            type = DataItemType.ZnwWorkflowInstance;
        }
        return type;
    }

    private void processTableLookup(
            final @NonNull ReportBuilderGenerator<?> generator,
            final @NonNull String fieldName,
            final @NonNull String relatedTable,
            final @NonNull String tableAlias) {

        final BdmProcessor tableLookupBdm;
        try {
            tableLookupBdm = BdmProcessor.createBdmProcessor(nwContext, relatedTable);
        } catch (NwException ex) {
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.BDM_ERROR, relatedTable);
        }

        // Only the lookup list of the related BDM is expanded, not its full data list, and every
        // field keeps the parent's alias.
        tableLookupBdm
                .getTableLookupList()
                .forEach(ddb -> processFieldMetadata(generator, ddb, fieldName, tableAlias));

    }

    /**
     *
     * @param generator the report blue print
     * @throws NwReportingRuntimeException when the nwQueryObject contained in the {@link ReportBuilderGenerator} cannot be read
     */
    private void processDataShapeAndLookUpFields(final @NonNull ReportBuilderGenerator<?> generator) {
        /*
            Add the fields inside the datashape object, if any.
        */
        NwReportQueryObject reportQueryObject;
        try {
            reportQueryObject = NwDataUtils.documentToObject(
                    NwReportQueryObject.class,
                    generator.getJson().getDocument("nwQueryObject"));
        } catch (NwSysDataUtilsException ex) {
            // A nwQueryObject that cannot be read aborts the whole generation.
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.INVALID_QUERY_OBJECT);
        }

        NwReportDataShape shape = reportQueryObject.getDataShape();

        final String table = generator.getPrimaryTable();
        final BdmProcessor bdm = ProcessorUtilities.createBdmProcessor(nwContext, table);

        if (bdm.isView()){
            processFieldMetadataViewHelper(generator, bdm);
            processViewFilterSortFields(generator);
            // Views have no table lookups of their own to count, so the limit check is turned off.
            ignoreTableLookupLimit = true;  //view do NOT have tablelookups inside them, so cannot counter them directly
        } else {
            processFieldMetadataHelper(generator, bdm);
        }

        if (MapUtils.isNotEmpty(shape.getNestedDataShapes())) {
            // With nested shapes, the flag stays on for the rest of this accept call, even though
            // each nested BDM is processed below.
            ignoreTableLookupLimit = true;  //will not have true total table lookups, to not use the flag
            for (NwReportDataShape nestedDataShape : shape.getNestedDataShapes().values()) {
                final BdmProcessor nestedDataShapeBdm = ProcessorUtilities.createBdmProcessor(nwContext,
                        nestedDataShape.getName());
                processFieldMetadataHelper(generator, nestedDataShapeBdm);
            }
        }
    }

    void processViewFilterSortFields(final @NonNull ReportBuilderGenerator<?> generator) {
        Set<String> compositeSubfields = getCompositeSubfieldDataItemNames();
        List<Document> viewFieldsToAdd = new ArrayList<>();

        for (Document viewField : generator.getViewFilterSortFields()) {
            String fullFieldName = viewField.getString("field");

            // Associate the DataItem and its ACTUAL type into the field metadata for rendering.
            int finalDelimiterIndex = fullFieldName.lastIndexOf("_");
            // The data item is the last underscore-separated token. A name with no underscore
            // gives -1, so the whole name is used.
            String dataItemName = fullFieldName.substring(finalDelimiterIndex + 1);
            Document dataItemDoc = ProcessorUtilities.readDataItem(nwContext, dataItemName);
            DataItemType dataItemType = ProcessorUtilities.getDataItemType(dataItemDoc);
            generator.addFieldType(fullFieldName, dataItemType.getValue());

            if (compositeSubfields.contains(dataItemName) && fullFieldName.contains("_")) {
                // If a vast number of entity views exhibit the same odd behavior of failing to properly 
                // flatten composite values, this routine and getCompositeSubfieldDataItemNames above
                // should be deleted.  It is retained for now because it is known to function properly 
                // for name, address and workflow when the table in which the composite value exists is
                // a child/joined table rather than the primary table.
                String fieldAlias = fullFieldName.substring(0, finalDelimiterIndex + 1)
                        + ViewQueryBuilder.removeCompositePrefix(dataItemName);
                generator.addFieldAlias(fullFieldName, fieldAlias);
                // The alias is also mapped to itself, so lookups by the alias name resolve too.
                generator.addFieldAlias(fieldAlias, fieldAlias);
                viewFieldsToAdd.add(new Document("field", fieldAlias).append(
                    "table", viewField.getString("table")));
            }
        }

        // The new view fields are added after the loop, so the collection being iterated is not
        // changed during the loop.
        viewFieldsToAdd.forEach(vf -> generator.addViewField(
                vf.getString("field"),
                vf.getString("table")));
    }

    // DO NOT use these for determining what type a field is. These are normally stored within 
    // `fieldType` schema for a field and frequently refer to a BaseWorkflowInstance when they 
    // point to a ZnwWorkflowStateSummary etc.
    static Set<String> getCompositeSubfieldDataItemNames() {
        Set<String> compositeSubfields = new HashSet<>();
        compositeSubfields.addAll(ViewQueryBuilderUtilities.getNameFields());
        compositeSubfields.addAll(ViewQueryBuilderUtilities.getAddressFields());
        compositeSubfields.addAll(ViewQueryBuilderUtilities.getWorkflowFields());

        return compositeSubfields;
    }

}
