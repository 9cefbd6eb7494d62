/*
 * Turns a BSON report definition into JRXML text by changing the definition in place and then
 * rendering it with a Jtwig template. generate first fills in empty collections and a default
 * report style. It then runs preProcess, which walks the document with a visitor that flattens
 * references and passes items to processors that all share one PreprocessorContext. Next it
 * applies each supplied processor to this generator, attaches variable classes, and runs
 * postProcess to finish variable expressions, remove duplicate fields, hide sections and add
 * bucket helpers. appLinks is filled during preProcess and is handed to the template together with
 * the document.
 */
package net.sysaza.reporting.jrxml;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;

/**
 * A report generator that generates the JRXML file contents that will be used by the reporting
 * service to generate reports
 */
public final class JrxmlGenerator extends ReportBuilderGenerator<String> {

    /**
     * Maps each scriptlet name to its class; generate stores it under "scriptlets" for every
     * report, replacing any value already there.
     */
    private static final Map<String, String> DEFAULT_SCRIPTLET_CLASS_MAP = Map.of(
        "NwReportUtils",
        "net.sysaza.reporting.NwReportUtils"
    );
    /**
     * Maps the report's variable type words to Java class names; generate passes it to addClasses
     * with the "variables" list and the "type" key after the processors have run.
     */
    private static final Map<String, String> DEFAULT_VARIABLE_TYPE_CLASS_MAP = Map.of(
        VariableType.STRING.getValue(), String.class.getName(),
        VariableType.DECIMAL.getValue(), Double.class.getName(),
        VariableType.INTEGER.getValue(), Long.class.getName()
    );
    /**
     * Loaded once from the classpath and shared by every generator; each generate call only
     * renders it with a new model.
     */
    private static final JtwigTemplate JTWIG_TEMPLATE = JtwigTemplate.classpathTemplate(
        "net/sysaza/reporting/jrxml/jrxml.jtwig"
    );

    static final String CALCULATION = "calculation";
    static final String TYPE = "type";
    static final String SYSTEM = "System";
    static final String RELATED = "related";
    static final String RESET_TYPE = "resetType";
    static final String RESET_GROUP = "resetGroup";
    static final String NONE = "None";
    static final String NWSVUSERNAME = "nwsvusername";
    static final String REFERENCE = "reference";
    static final String VARIABLE_EXPRESSION = "variableExpression";
    static final String VARIABLE_REFERENCE = "variableReference";
    static final String BARCODE_OPTIONS = "barcodeOptions";
    /**
     * Placeholder in currency variable expressions; postProcess replaces it with the aliased
     * currency code or currency value field name.
     */
    static final String BASE_FIELD_NAME_TOKEN = "%baseFieldName%";
    static final String STYLE = "style";
    static final String STYLES = "styles";
    static final String CONTENT_REF = "contentRef";
    static final String COLUMN_WIDTH_KEY = "columnWidth";
    static final String COLUMN_COUNT_KEY = "columnCount";
    static final String PAGE_WIDTH_KEY = "width";
    static final String PAGE_L_MARGIN_KEY = "leftMargin";
    static final String PAGE_R_MARGIN_KEY = "rightMargin";
    /**
     * "_rb" followed by the COUNT calculation's value; postProcess does not give variables whose
     * names contain it a currency or field class.
     */
    private static final String RB_COUNT_SUFFIX = "_rb" + CalculationScopeMapping.Calculation.COUNT.getNwVal();
    static final String APP_LINKS = "appLinks";
    public static final String SUBREPORT_KEY = "subreport";
    static final String PAGE_COUNT_KEY = "nwsvpagecount";
    static final String PAGE_NUMBER_KEY = "nwsvpagenumber";
    static final String PAGE_NUMBER_OF_COUNT_KEY = "nwsvpagenumberofcount";
    static final String PAGE_NUMBER_LOCAL_KEY = "nwsvpagenumberLocal";
    static final String PAGE_COUNT_LOCAL_KEY = "nwsvpagecountLocal";
    static final String PAGE_NUMCOUNT_LOCAL_KEY = "nwsvpagenumberofcountLocal";
    static final String CURRENT_DATE_KEY = "nwsvcurrentdate";
    static final String CURRENT_DATE_TIME_KEY = "nwsvcurrentdatetime";
    static final String CURRENT_TIME_KEY = "nwsvcurrenttime";
    /**
     * Placeholder in variable expressions; postProcess replaces every occurrence with
     * getBucketComparatorFieldReferences().
     */
    static final String BUCKET_FIELDS_TOKEN = "%_bucketFields_%";
    static final int NULL_BUCKET_COLUMN_INDEX = -1;

    /**
     * Maps system value keys to report expressions. The date and time keys read a $V{_zoneId}
     * variable, page keys read the built-in page variables, and the user name reads the
     * "_rbnwsvusername" variable.
     */
    static final Map<String, String> SYSTEM_VALUE_TO_EXPRESSION = Map.of(
        CURRENT_DATE_KEY, "java.time.LocalDate.now($V{_zoneId})",
        CURRENT_DATE_TIME_KEY, "java.time.LocalDateTime.now($V{_zoneId})",
        CURRENT_TIME_KEY, "java.time.LocalTime.now($V{_zoneId})",
        PAGE_NUMBER_KEY, "$V{PAGE_NUMBER}",
        PAGE_COUNT_KEY, "$V{MASTER_TOTAL_PAGES}",
        PAGE_NUMBER_OF_COUNT_KEY, "\"Page \" + $V{MASTER_CURRENT_PAGE} + \" of \" + $V{MASTER_TOTAL_PAGES}",
        NWSVUSERNAME, "$V{_rb" + NWSVUSERNAME + "}"
    );

    /**
     * Applied to this generator in order, after preProcess has collected labels and fields and
     * before variable classes are added.
     */
    private final Iterable<Consumer<ReportBuilderGenerator<?>>> processors;
    /**
     * How many group levels stay visible; null means applyLevelOfDetail changes nothing.
     */
    private final Integer levelOfDetail;
    /**
     * Filled in preProcess from the "appLinks" entries and keyed by link name, so a later link
     * with the same name replaces an earlier one.
     */
    private final Map<String, NwReportAppLink> appLinks = new HashMap<>();

    public JrxmlGenerator(
        @NonNull Document json,
        @NonNull Iterable<Consumer<ReportBuilderGenerator<?>>> processors
    ) {
        super(json);
        this.processors = processors;
        this.levelOfDetail = null;
    }

    public JrxmlGenerator(
        @NonNull Document json,
        @NonNull Iterable<Consumer<ReportBuilderGenerator<?>>> processors,
        @NonNull Integer levelOfDetail
    ) {
        super(json);
        this.processors = processors;
        this.levelOfDetail = levelOfDetail;
    }

    @Override
    public @NonNull String generate() {

        final Document json = getJson();

        // Creates each map and list the later steps and the template read, so none of them has to
        // deal with a missing key; values already present are kept.
        json.computeIfAbsent("fieldAliases", k -> new Document());

        json.computeIfAbsent("fieldClasses", k -> new Document());

        json.computeIfAbsent("fieldLookups", k -> new Document());

        json.computeIfAbsent("fieldLookupTypes", k -> new Document());

        json.computeIfAbsent("fieldTypes", k -> new Document());

        json.computeIfAbsent("parameterClasses", k -> new Document());

        json.computeIfAbsent("parameterDisplayValueExpressions", k -> new Document());

        json.computeIfAbsent("subreports", k -> new ArrayList<>());

        json.computeIfAbsent(STYLES, k -> new ArrayList<>());

        json.computeIfAbsent(STYLE, k -> new Document());

        // The report style is always renamed to reportStyle and marked as default, but font, size,
        // colour and blank-when-null are only filled where the definition left them out. It is
        // then appended to styles.
        final Document reportStyle = json.getDocument(STYLE);
        reportStyle.put("name", "reportStyle");
        reportStyle.put("isDefault", true);
        reportStyle.putIfAbsent("font", "plex-sans");
        reportStyle.putIfAbsent("size", "10");
        reportStyle.putIfAbsent("color", "black");
        reportStyle.putIfAbsent("isBlankWhenNull", "true");
        final List<Document> styles = json.getDocumentList(STYLES);
        styles.add(reportStyle);
        json.put("scriptlets", DEFAULT_SCRIPTLET_CLASS_MAP);

        // Must run before the processors, because the label items, fields and variables they read
        // are registered here.
        preProcess();

        processors.forEach(p -> p.accept(this));
        addClasses(
            "variables",
            TYPE,
            DEFAULT_VARIABLE_TYPE_CLASS_MAP
        );

        // Runs after the processors, because it reads the short and long field labels they add.
        postProcess();

        // appLinks goes into the model as converted NwReportAppLink objects, alongside the
        // document.
        final JtwigModel model = JtwigModel
            .newModel(json)
            .with(APP_LINKS, appLinks);
        return JTWIG_TEMPLATE.render(model);
    }

    /**
     * Flattens a reference chain into one underscore-joined name. For example, reference
     * "Customer" with related {reference "Address", related {reference "City"}} becomes
     * "Customer_Address_City". It registers that name as a field, unless the content type is
     * "parameter", using the content's table or "", and writes the name back. Content without
     * "related" is left untouched.
     */
    private void processReference(final Document content) {
        final String referenceName = content.getString(REFERENCE);
        if (content.containsKey(RELATED)) {
            final StringJoiner joiner = new StringJoiner("_").add(referenceName);
            Document related = content.getDocument(RELATED);
            // The loop stops at the first level that has no "related" document; a level without a
            // reference adds nothing but does not end the chain.
            while (related != null) {
                Optional
                    .ofNullable(related.getString(REFERENCE))
                    .ifPresent(joiner::add);
                related = related.getDocument(RELATED);
            }
            final String fieldName = joiner.toString();

            if (!StringUtils.equals("parameter", content.getString("type"))) {
                addField(fieldName, null, content.getString("table", ""));
            }
            content.put(REFERENCE, fieldName);
        }
    }

    /**
     * Replaces "subreports" with one document per distinct name that holds only "name". Other keys
     * are dropped and the order follows the HashSet. It reads the list it is given but writes to
     * the report document, and an empty list leaves the document unchanged.
     */
    private void removeDuplicateSubreports(List<Document> subreportInfo) {
        if(subreportInfo.isEmpty()){
            return;
        }
        Set<String> subreportNames = new HashSet<>();
        subreportInfo.forEach(k -> subreportNames.add(k.getString("name")));
        List<Document> subreportInfoNoDups = new ArrayList<>();
        subreportNames.forEach(k -> subreportInfoNoDups.add(new Document("name",k)));
        getJson().put("subreports",subreportInfoNoDups);
    }

    /**
     * Stores how many columns fit across the printable width. For example, width 612 with margins
     * 20 and 20 leaves 572, and a column width of 180 gives 572/180 = 3.17, so the count is 3. A
     * zero or missing column width, or one wider than 572, gives 1. "page" must exist, and "width"
     * must exist whenever a column width is set.
     */
    private static void calculateColumnCount(final Document json) {
        final Document pageInfo = json.getDocument("page");
        Objects.requireNonNull(pageInfo, "Page info is not contained in report!");
        final int columnWidth = pageInfo.getInteger(COLUMN_WIDTH_KEY, 0);
        if (columnWidth == 0) {
            pageInfo.put(COLUMN_COUNT_KEY, 1);
        } else {
            final int width = pageInfo.getInteger(PAGE_WIDTH_KEY);
            final int leftMargin = pageInfo.getInteger(PAGE_L_MARGIN_KEY, 0);
            final int rightMargin = pageInfo.getInteger(PAGE_R_MARGIN_KEY, 0);
            final int functionalPageWidth = width - leftMargin - rightMargin;
            if (functionalPageWidth < columnWidth) {
                pageInfo.put(COLUMN_COUNT_KEY, 1);
            } else {
                final double columnCount = (double) functionalPageWidth / (double) columnWidth;
                pageInfo.put(COLUMN_COUNT_KEY, (int) Math.floor(columnCount));
            }
        }
    }

    /**
     * Every processor here shares one context. Its collected variables, fields, labels, subreport
     * data, crosstab details and styles are copied into the report only after the whole document
     * has been visited.
     */
    private void preProcess() {
        final PreprocessorContext context =
            new PreprocessorContext(
                getGroupNames(), getTableAliases(), getSubreportInfo(), getJson().getBoolean("useColumns", false));

        final ContentItemProcessor contentProcessor = new ContentItemProcessor(context, getJson().getDocument(STYLE));
        final SubreportProcessor subreportProcessor = new SubreportProcessor(context);
        final PaginationProcessor paginationProcessor = new PaginationProcessor(context, getJson());
        final CrosstabPreProcessor crosstabPreProcessor = new CrosstabPreProcessor(context);

        final FormulaProcessor visibilityProcessor = new FormulaProcessor(context);

        // Uses the subreport list from the context, so the names are collected before any
        // subreport content is visited.
        removeDuplicateSubreports(context.getSubreportInfo());
        calculateColumnCount(this.getJson());
        preProcessVariables();
        // Called for each nested document with its path. The checks are independent, so one item
        // can pass through several of them. A "/content" item with a reference is flattened before
        // contentProcessor sees it, and a subreport input is marked before it is processed.
        final BiConsumer<Document, String> visitor = (content, path) -> {
            if (path.endsWith("/groups/dynamicLevel") && content.containsKey(REFERENCE)) {
                processReference(content);
            }
            if (path.endsWith("/groups/fields") && content.containsKey(REFERENCE)) {
                processReference(content);
            }
            if (path.endsWith("/subreport/inputs/inputValue")) {
                content.put("isSubreportParam", true);
            }
            if (path.endsWith("/content") || path.endsWith("/appIdentifierParts/barcodeValue") || path.endsWith("/subreport/inputs/inputValue")) {
                if (content.containsKey(REFERENCE)) {
                    processReference(content);
                }
                contentProcessor.accept(content);
            }
            if (path.endsWith("/content") && content.getDocument(SUBREPORT_KEY)!=null) {
                final Document subreportDoc = content.getDocument(SUBREPORT_KEY);
                subreportProcessor.accept(subreportDoc);
                // Each subreport item also registers the map parameter that the subreports use.
                addParameter("__NW_SUBREPORTS", "java.util.Map");
            }
            if (path.endsWith("/content") && content.containsKey("crosstab")) {
                crosstabPreProcessor.accept(content);
            }
            if (content.containsKey("visibility")) {
                processVisibility(visibilityProcessor, content);
            }
            // Sends the page references, such as nwsvpagenumber, nwsvpagecount and their Local
            // forms, to the pagination processor.
            if (content.containsKey(REFERENCE) && content.getString(REFERENCE, "").startsWith("nwsv" + "page")) {
                paginationProcessor.accept(content);
            }
        };
        final Document json = getJson();
        new DocumentVisitor(context, json).visit(visitor);

        // Each link document is converted by AppLinkPreProcessor and stored by name. The
        // "appLinks" list in the document is then replaced by that map.
        if (json.containsKey(APP_LINKS)) {
            final AppLinkPreProcessor appLinkProcessor = new AppLinkPreProcessor(context);
            json.getDocumentList(APP_LINKS)
                .stream()
                .map(appLinkProcessor)
                .forEach(link -> appLinks.put(link.getName(), link));
            json.put(APP_LINKS, appLinks);
        }

        addVariables(context.getVariablesToAdd().values());
        addFields(context.getFieldsToAdd().values());
        addLabelContentItems(context.getLabelsToAdd());
        addSubreportFields(context.getSubreportFieldsToAdd());
        addFlattenedParameters(context.getSubreportParametersToAdd());
        addFlattenedSubreportInputs(context.getFlattenedSubreportInputs());
        addCrosstabDetails(
            context.getCrosstabInfo(),
            context.getCrosstabMeasures(),
            context.getCrosstabFormulas()
        );

        if(context.isCrosstabsEnabled()) {
            json.put("ENABLE_CROSSTABS", true);
        }

        json.put("tableAliases", context.getTableAliases());
        json.put("paginationContentItems", context.getPaginationContentItems());
        json
            .getDocumentList(STYLES)
            .addAll(context.getStylesToAdd());
        json.put("FormulaFormatDataItemInfo", context.getFormulaFormatInfo());
    }

    /**
     * Only visibility.formula is processed; if either level is missing, the item is left alone.
     */
    private static void processVisibility(FormulaProcessor visibilityProcessor, Document content) {
        final Document visibility = content.getDocument("visibility");
        if (visibility != null) {
            final Document formula = visibility.getDocument("formula");
            if (formula != null) {
                visibilityProcessor.accept(formula);
            }
        }
    }


    /**
     * Finishes each variable from its name. Every name must contain "_rb", or substring fails. For
     * example, "t1_Amount_rbfieldLabel" gives fieldNameWithTableAlias "t1_Amount" and fieldName
     * "Amount". Its expression becomes the quoted short label stored for "t1_Amount", or
     * "\"t1_Amount\"" if there is none. Afterwards the fields are deduplicated, the level of
     * detail is applied and the bucket helpers are added.
     */
    private void postProcess() {
        final Document shortFieldLabels = getShortFieldLabels();
        final Document longFieldLabels = getLongFieldLabels();
        final Document fieldAliases = getFieldAliases();
        final Document fieldTypes = getFieldTypes();
        final Document fieldClasses = Objects.requireNonNullElseGet(getFieldClasses(), Document::new);
        getVariables()
            .forEach(variable -> {
                final String name = variable.getString("name");
                final String fieldNameWithTableAlias = name.substring(0, name.lastIndexOf("_rb"));
                final String fieldName = fieldNameWithTableAlias.substring(fieldNameWithTableAlias.indexOf('_') + 1);
                final String fieldDataItem = ProcessorUtilities.getLastFieldReference(fieldNameWithTableAlias);
                // Label variables only get a quoted string literal when they have no expression
                // yet, so a given expression wins.
                if (name.contains("_rbfieldLabel")) {
                    final String fieldLabel = shortFieldLabels.getString(fieldNameWithTableAlias, fieldNameWithTableAlias);
                    variable.putIfAbsent(VARIABLE_EXPRESSION, "\"" + fieldLabel + "\"");
                } else if (name.contains("_rblongFieldLabel")) {
                    final String fieldLabel = longFieldLabels.getString(fieldNameWithTableAlias, fieldNameWithTableAlias);
                    variable.putIfAbsent(VARIABLE_EXPRESSION, "\"" + fieldLabel + "\"");
                } else if (name.contains("_rbparameterDisplayValue")) {
                    variable.put("class", String.class.getName());
                } else if (name.contains("_rbcurrencyCode")) {
                    String variableExpression = variable.getString(VARIABLE_EXPRESSION, "");
                    final String currencyVariableFieldName = fieldAliases.getString(fieldName + "_CurrencyCode", "");
                    variableExpression = variableExpression.replace(BASE_FIELD_NAME_TOKEN, currencyVariableFieldName);
                    variable.put(VARIABLE_EXPRESSION, variableExpression);
                } else if (name.contains("_rb") && !StringUtils.containsAny(name, RB_COUNT_SUFFIX, "_rbformat")) {
                    final String fieldType = fieldTypes.getString(fieldDataItem);
                    if (fieldType != null && fieldType.equals("Currency")) {
                        variable.put("class", BigDecimal.class.getName());
                        String variableExpression = variable.getString(VARIABLE_EXPRESSION);
                        final String currencyValueFieldName = fieldName + "_CurrencyBigDecimalValue";
                        // An expression that still needs bucket fields is kept, and only its base
                        // name is swapped. Otherwise it is replaced by
                        // $F{t1_Amount_CurrencyBigDecimalValue} for "t1_Amount", with the
                        // unprefixed name swapped for its alias when there is one.
                        if (variableExpression.contains(BUCKET_FIELDS_TOKEN)) {
                            variableExpression = variableExpression.replace(BASE_FIELD_NAME_TOKEN, fieldAliases.getString(currencyValueFieldName, currencyValueFieldName));
                        } else {
                            variableExpression = "$F{" + fieldNameWithTableAlias + "_CurrencyBigDecimalValue}";
                            if (fieldAliases.containsKey(currencyValueFieldName)) {
                                variableExpression = variableExpression.replace(currencyValueFieldName, fieldAliases.getString(currencyValueFieldName));
                            }
                        }
                        variableExpression = variableExpression.replace(BASE_FIELD_NAME_TOKEN, fieldAliases.getString(currencyValueFieldName, currencyValueFieldName));
                        variable.put(VARIABLE_EXPRESSION, variableExpression);
                    } else if (fieldClasses.containsKey(fieldDataItem)) {
                        variable.put("class", fieldClasses.getString(fieldDataItem));
                    }
                }
                // Runs for every variable, after the branch-specific edits above, so bucket
                // references are added last.
                String variableExpression = variable.getString(VARIABLE_EXPRESSION, "");
                if (variableExpression.contains(BUCKET_FIELDS_TOKEN)) {
                    variableExpression = variableExpression.replace(BUCKET_FIELDS_TOKEN, getBucketComparatorFieldReferences());
                    variable.put(VARIABLE_EXPRESSION, variableExpression);
                }
                // Records the final class, possibly null, under the variable name.
                addVariableClass(name, variable.getString("class"));
            });

        removeDuplicateFields();
        applyLevelOfDetail();
        // Gives the template prefix and suffix text that wrap bucket visibility checks and bucket
        // values in scriptlet calls, passing the same bucket comparator references as the
        // variables.
        final Document bucketFieldVisibility = new Document();
        bucketFieldVisibility.append("visibilityPrefix", "$P{NwReportUtils_SCRIPTLET}.isValueInBucket(");
        bucketFieldVisibility.append("visibilitySuffix", String.format(", %s)", getBucketComparatorFieldReferences()));
        bucketFieldVisibility.append("fieldValuePrefix", "$P{NwReportUtils_SCRIPTLET}.getBucketFieldValue(");
        bucketFieldVisibility.append("fieldValueSuffix", String.format(", %s)", getBucketComparatorFieldReferences()));
        getJson().put("bucket", bucketFieldVisibility);
    }

    private void removeDuplicateFields() {
        // Merging relies on Document equality, so only fields equal in every key collapse into
        // one, and the original order is lost.
        final Set<Document> uniqueFields = new HashSet<>(getJson().getDocumentList("fields"));
        getJson().put("fields", new ArrayList<>(uniqueFields));
    }

    /**
     * Hides the detail section and every group from index levelOfDetail onward. For example, with
     * 3 groups and levelOfDetail 1, the detail section and groups 1 and 2 are hidden, and group 0
     * stays visible. If levelOfDetail equals the group count, only the detail section is hidden;
     * if it is larger, nothing is hidden.
     */
    private void applyLevelOfDetail() {
        if (levelOfDetail == null) {
            return;
        }
        final Document json = getJson();
        final List<Document> groupList = json.getDocumentList("groups");
        if (groupList == null || groupList.isEmpty()) {
            return;
        }
        final int numGroups = groupList.size();
        if (levelOfDetail == numGroups) {
            hideSection(json.getDocument("detail"));
        } else if (levelOfDetail < numGroups) {
            hideSection(json.getDocument("detail"));
            for (int i = levelOfDetail; i < numGroups; i++) {
                hideSection(groupList.get(i));
            }
        }
    }

    /**
     * Marks a section with "hidden" true; a null section is ignored.
     */
    private static void hideSection(@Nullable Document section) {
        if (section != null) {
            section.append("hidden", true);
        }
    }

    /**
     * The value of each constant is a key of DEFAULT_VARIABLE_TYPE_CLASS_MAP.
     */
    enum VariableType {

        STRING("string"),
        DECIMAL("decimal"),
        INTEGER("integer");

        private final String value;

        VariableType(@NonNull String value) {
            this.value = value;
        }

        @NonNull String getValue() {
            return value;
        }
    }
}
