/*
 * Builds the SQL query for a report builder generator and stores it in the generator's json under
 * "query". accept first checks whether the primary table is a view, then applies field aliases and
 * reads the query object, from "nwQueryObjectView" for views and "nwQueryObject" otherwise.
 * generateFromClause then shortens over-long aliases in the alias document and builds the FROM
 * clause out of dynamic view subqueries, one per table, joined when joins exist. The select list,
 * WHERE, ORDER BY and optional LIMIT are appended afterwards. The isView flag is set at the start
 * of accept, and both the select list and assignFieldsToTables read it later in that call.
 */
package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.nwdb.utilities.ViewSync;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.query.NwReportDataShape;
import net.sysaza.reporting.query.NwReportDataShapeJoinDetail;
import net.sysaza.reporting.query.NwReportDataShapeJoinKeypair;
import net.sysaza.reporting.query.NwReportQueryJoinType;
import net.sysaza.reporting.query.NwReportQueryObject;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

final class ReportBuilderQueryGenerator implements Consumer<ReportBuilderGenerator<?>> {

  private final NwContext nwCtx;
  
  private final Document params;
  
  /**
   * Passed unchanged to every ViewSync.generateDynamicViewForReportBuilder call that builds a FROM
   * subquery.
   */
  private final boolean applyFlatDataSecurity;
  
  /**
   * Alias values longer than this are replaced with generated "RBFIELD<n>" names in
   * shortenAliasValues; values of exactly this length are kept.
   */
  private final int maxFieldNameLength;

  /**
   * Reset on every accept call; it selects "ViewSourceTable" over "table" as the source of each
   * field's table.
   */
  private boolean isView = false;

  public ReportBuilderQueryGenerator(@NonNull final NwContext nwCtx, @Nullable final Document params, final boolean applyFlatDataSecurity, final int maxFieldNameLength) {
    this.nwCtx = nwCtx;
    this.params = params;
    this.applyFlatDataSecurity = applyFlatDataSecurity;
    this.maxFieldNameLength = maxFieldNameLength;
  }

  @Override
  public void accept(@NonNull final ReportBuilderGenerator<?> generator) {
    // Must run before anything else in accept, because the query object choice, the select list
    // and assignFieldsToTables all branch on isView.
    this.setView(ReportBuilderViewQueryUtilities.checkIfView(nwCtx, generator.getPrimaryTable()));
    final boolean needsToAddNwId = generator.getFieldNames().isEmpty();
    if (needsToAddNwId) {
      generator.addField("nwId", java.lang.String.class.getName(), null);
    }
    
    @SuppressWarnings("null")
    final Collection<String> fieldNames = generator.getFieldNames();
    
    // Apply aliases
    @SuppressWarnings("null")
    final Document fieldAliases = generator.getFieldAliases();
    // Each field name that has an entry in the alias document is renamed in the generator to that
    // alias; fields without an entry keep their name.
    fieldNames.forEach(fieldName -> {
      if (fieldAliases.containsKey(fieldName)) {
        final String alias = fieldAliases.getString(fieldName);
        generator.updateFieldName(fieldName, alias);
      }
    });
    
    final NwReportQueryObject queryObject;
    try {
      if(isView){
        // For views the view's data shape is used, and every field is stamped with its
        // "ViewSourceTable", which the select list and assignFieldsToTables read later.
        queryObject = NwDataUtils.documentToObject(NwReportQueryObject.class, generator.getJson().getDocument("nwQueryObjectView"));
        ReportBuilderViewQueryUtilities.assignViewFieldsToTables(nwCtx, generator.getPrimaryTable(), generator);
      } else{
        queryObject = NwDataUtils.documentToObject(NwReportQueryObject.class, generator.getJson().getDocument("nwQueryObject"));
      }
    } catch (final NwSysDataUtilsException ex) {
      // Wraps a query object that cannot be converted so the caller sees an invalid-query-object
      // reporting error.
      throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.INVALID_QUERY_OBJECT);
    }

    // Runs before the select list is built, because it writes shortened aliases into the alias
    // document passed to it, and the select list then reads aliases through getFieldAliases.
    final String fromClause = generateFromClause(queryObject, generator.getFields(), generator.getFieldAliases(), generator.getViewFilterSortFields());

    // If no column is added, setEmptyValue makes the joiner yield an empty string, so no bare
    // "SELECT" and no FROM clause appear.
    final StringJoiner joiner = new StringJoiner(", ", "SELECT ", " " + fromClause).setEmptyValue("");
    Map<String, String> fieldDataWithAliases = new HashMap<>();
    // A field with no table falls back to the primary table. For views, the column is qualified by
    // the source table but the output alias is built from the view table. Example: table orders
    // with table alias t1 and field amt gives "orders"."amt" AS "t1_amt". The alias, not the raw
    // name, is used as the column because the FROM subqueries expose columns under their aliases.
    generator.getFields().forEach((@NonNull final Document f) -> {
      String table = f.getString("table");
      String viewTable = "";
      if (StringUtils.isEmpty(table)) {
        table = generator.getPrimaryTable();
      }
      
      if(isView){
        viewTable = table;
        table = f.getString("ViewSourceTable");
      }
      
      final String fieldName = f.getString("name");
      final String fieldAlias = generator.getFieldAliases().getString(fieldName, fieldName);
      final String fullFieldNameAliased = isView ? generateAlias(generator, viewTable, fieldAlias) : generateAlias(generator, table, fieldAlias);
      // Fields ending in "_nwId" are skipped. Map.put returns null only for the first occurrence
      // of an aliased name, so a repeated aliased name adds no second column.
      if(fieldName.endsWith("_nwId")){
        //Don't add duplicate nwId (from base table) field.
      } else if (fieldDataWithAliases.put(fullFieldNameAliased, f.getString("class")) == null) {
        // Don't add duplicate fields.
        joiner.add(String.format("\"%s\".\"%s\" AS \"%s\"",
            table,
            fieldAlias,
            fullFieldNameAliased));
      }
    });
    // Keeps the aliased column name to field class mapping in the json next to the query.
    generator.getJson().put("fieldDataWithAliases", fieldDataWithAliases);
    
    // Writes the generator's current alias for each field back into the alias document.
    fieldNames.forEach(fieldName -> fieldAliases.put(fieldName, generator.getFieldAlias(fieldName)));

    final Document bson = generator.getJson();

    // WHERE and ORDER BY are built from the same json. The system values supply the current date,
    // time and user name to the WHERE clause.
    final String whereClause = new WhereClauseGenerator(bson, params, false, ReportInputSysValues.getInstance(nwCtx)).generate();
    final String orderByClause = new OrderByClauseGenerator(bson, false).generate();
    final String limitClause = needsToAddNwId ? " LIMIT 1" : "";
    // When every part is empty, no "query" key is written at all.
    final String sql = joiner.toString() + whereClause + orderByClause + limitClause;
    if (sql.length() > 0) {
      bson.put("query", sql);
    }
  }
  
  /**
   * Builds the output column name as the table alias, an underscore, and then the field. A null
   * table is looked up as the empty string.
   */
  private static String generateAlias(final ReportBuilderGenerator<?> generator, String table, final String field) {
    if(table == null){
      table = "";
    }
    final String tableAlias = generator.getTableAlias(table);
    return tableAlias + "_" + field;
  }

  /**
   * Converts the query object's nested data shape join details into join definitions, keeping the
   * order of the details. Every join uses the top-level data shape as its first table. The primary
   * and foreign key lists are filled pair by pair, so index i of each list forms one key pair. The
   * method returns an immutable empty list when the data shape has no join details or no nested
   * shapes.
   */
  private static List<Pair<NwReportQueryJoinType, SimpleJoinDef>> getJoinDefsFromQueryObj(@NonNull final NwReportQueryObject query) {
    final ListOrderedSet<NwReportDataShapeJoinDetail> joinDetails = query.getDataShape().getNestedDataShapesJoinDetails();
    final Map<String, NwReportDataShape> nestedDataShapes = query.getDataShape().getNestedDataShapes();
    //If the datashape does not contain any nested datashapes and such, return an empty list
    if (joinDetails == null || nestedDataShapes == null) {
      return List.of();
    }

    final List<Pair<NwReportQueryJoinType, SimpleJoinDef>> joinDefs = new ArrayList<>();
    final String primaryTable = query.getDataShape().getName();
    for (int i = 0; i < joinDetails.size(); i++) {
      final NwReportDataShapeJoinDetail currentJoinDets = joinDetails.get(i);
      final String SHAPE_ID = currentJoinDets.getDataShapeId();
      final String secondaryTable = nestedDataShapes.get(SHAPE_ID).getName();

      final List<String> primaryKeys = new ArrayList<>();
      final List<String> secondaryKeys = new ArrayList<>();
      final List<NwReportDataShapeJoinKeypair> pairs = currentJoinDets.getPrimaryForeignKeyPairs();
      for (final NwReportDataShapeJoinKeypair pair : pairs) {
        primaryKeys.add(pair.getPrimaryKey());
        secondaryKeys.add(pair.getForeignKey());
      }
      joinDefs.add(org.apache.commons.lang3.tuple.Pair.of(currentJoinDets.getJoinType(), new SimpleJoinDef(primaryTable, primaryKeys, secondaryTable, secondaryKeys)));
    }

    return joinDefs;
  }
  
  /**
   * A fallback that reads the joins configured for the primary table from the database layer.
   * Every resulting pair gets the same join type, taken from the primary table's join schema. When
   * no joins are configured, it returns a new empty list.
   */
  private List<Pair<NwReportQueryJoinType, SimpleJoinDef>> tryPopulateNormalJoinTable(@NonNull final String primaryReportTable) throws NwException {
    final List<SimpleJoinDef> joinDefList = NwDbQueryStatementHighLevelBuilder.buildSimpleJoinList(nwCtx, primaryReportTable);
    if(!joinDefList.isEmpty()){
      final BdmProcessor joinBdm = BdmProcessor.createBdmProcessor(nwCtx, primaryReportTable);
          return joinDefList
              .stream()
              .map(joinDef -> Pair.of(
                  NwReportQueryJoinType.getEnum(joinBdm.getjoinSchema()), 
                  joinDef
                ))
              .collect(Collectors.toList());
    }
    return new ArrayList<>();
  }
  
  /**
   * <pre>
   * Should generate something like:
   * <if: There are no joins>
   * FROM (SELECT nwId, field1, field2
   *       FROM table1
   *       WHERE ...) AS "table1" 
   *       ...
   * 
   * <if: There are joins>
   * FROM (SELECT nwId, field1, field2
   *       FROM table
   *       WHERE ...) AS "table"
   *   LEFT JOIN (SELECT ...) AS "otherTable" ON "otherTable"."field" = "table"."nwId"
   * </pre>
   */
  private String generateFromClause(@NonNull final NwReportQueryObject query, @NonNull final Collection<Document> fields,
      @NonNull final Document fieldAliases, @NonNull final Collection<Document> viewFilterSortFields) {
    final StringBuilder fromClause = new StringBuilder(" FROM (");
    // Filter and sort fields of views are appended so that their columns are also projected, and
    // so that they take part in alias shortening.
    final List<String> fieldNames = fields.stream().map((Document f) -> f.getString("name")).collect(Collectors.toList());
    //Include Filter and Sort View Fields as well
    final List<String> addFieldNames = viewFilterSortFields.stream().map((final Document f) -> f.getString("field")).collect(Collectors.toList());
    fieldNames.addAll(addFieldNames);
    // Gathers every alias value, maps the over-long ones to short names, and rewrites the alias
    // document. Both branches below read aliases from that document, so this must come first.
    final LinkedHashSet<String> fieldAliasesToShorten = getAllFieldAliasValues(query, fieldNames, fieldAliases);
    final Map<String, String> shortenedAliasValues = shortenAliasValues(fieldAliasesToShorten);
    reAliasFieldsWithShortenedValues(query, fieldNames, fieldAliases, shortenedAliasValues);
    try {
      final String primaryReportTable = query.getDataShape().getName();
      List<Pair<NwReportQueryJoinType, SimpleJoinDef>> joinDefs = getJoinDefsFromQueryObj(query);
      // Joins defined in the query object take precedence. The schema joins are used only when the
      // query object defines none.
      if(joinDefs.isEmpty()){
        joinDefs = tryPopulateNormalJoinTable(primaryReportTable);
      }
      String fromClauseString;
      if(joinDefs.isEmpty()){
        // The merge function keeps the first value when a name repeats, for example a filter field
        // that is also selected. Without it, toUnmodifiableMap would throw on the duplicate key.
        final Map<String, String> fieldAliasMap = fieldNames.stream()
            .collect(
                Collectors.toUnmodifiableMap(
                    k -> k,
                    k -> fieldAliases.getString(k, k),
                    (k1, k2) -> k1
                )
            );
        // With no joins, the whole FROM is a single dynamic view subquery aliased as the primary
        // table name.
        fromClause
          .append(ViewSync.generateDynamicViewForReportBuilder(nwCtx, primaryReportTable, fieldNames, applyFlatDataSecurity, fieldAliasMap))
          .append(") AS \"")
          .append(primaryReportTable)
          .append("\" ");
        fromClauseString = fromClause.toString();
      } else{
        // Assign field names to their respective source tables.
        final Map<String, Set<String>> tableFields = assignFieldsToTables(fields, viewFilterSortFields);

        // Since there are joins present, we will store all the source table information somewhere else
        // and substitute it in after the from clause is generated. This will make regex or string replacement on table aliases
        // significantly easier.
        final String primaryJoinTable = query.getDataShape().getName();
        
        // Start with the main FROM.
        fromClause.append(generateTablePlaceholder(primaryJoinTable)).append(") AS \"");
        fromClause.append(primaryJoinTable).append("\" ");
        
        // Then append the joins.
        for (final Pair<NwReportQueryJoinType, SimpleJoinDef> joinDefPair: joinDefs) {
          //query join Type
          fromClause.append(" ");
          // Converts the join type into its SQL keyword before the joined table.
          fromClause.append(NwReportQueryJoinType.getSqlValue(joinDefPair.getKey()));
          
          final SimpleJoinDef joinDef = joinDefPair.getValue();
          //join table
          fromClause.append(" (").append(generateTablePlaceholder(joinDef.getTable2())).append(") AS \"").append(joinDef.getTable2()).append("\"");
  
          //join criteria
          fromClause.append(" ON ");
          String table1 = joinDef.getTable1();
          String table2 = joinDef.getTable2();
  
          // Collect the joined table fields that are being used for joins.
          tableFields.computeIfAbsent(table1, (table) -> new HashSet<>());
          tableFields.computeIfAbsent(table2, (table) -> new HashSet<>());
          final Set<String> table1Fields = tableFields.get(table1);
          final Set<String> table2Fields = tableFields.get(table2);
          for (int i = 0; i < joinDef.getTable1Fields().size(); i++) {
            final String table1Field = joinDef.getTable1Fields().get(i);
            final String table2Field = joinDef.getTable2Fields().get(i);
            table1Fields.add(table1Field);
            table2Fields.add(table2Field);
            
            // Multi-column joins are chained with AND. Example: keys (a, b) on t1 and (x, y) on t2
            // give "t2"."x" = "t1"."a" AND "t2"."y" = "t1"."b".
            if (i != 0) {
              fromClause.append(" AND ");
            }
            //table2Field always joins to table1Field ("id" -> "customerId")
            final String table2FieldAlias = fieldAliases.getString(table2Field, table2Field);
            fromClause.append("\"").append(table2).append("\".\"").append(table2FieldAlias).append("\"");
            fromClause.append(" = ");
            final String table1FieldAlias = fieldAliases.getString(table1Field, table1Field);
            fromClause.append("\"").append(table1).append("\".\"").append(table1FieldAlias).append("\"");
          }
          fromClause.append(" ");
        }
        fromClauseString = fromClause.toString();

        // Replace all table placeholders with actual view SQL query.
        for (final Map.Entry<String, Set<String>> entry : tableFields.entrySet()) {
          final java.util.Set<java.lang.String> tableFieldNames = entry.getValue();
          // No merge function is needed here because the keys come from a Set and cannot repeat.
          final Map<String, String> tableFieldAliasMap = tableFieldNames.stream()
              .collect(
                  Collectors.<String, String, String>toUnmodifiableMap(
                    k -> k,
                    k -> fieldAliases.getString(k, k)
                  )
              );
          final String dynamicView = ViewSync.generateDynamicViewForReportBuilder(
              nwCtx,
              entry.getKey(),
              new ArrayList<>(tableFieldNames),
              applyFlatDataSecurity,
              tableFieldAliasMap
          );
          // A literal, non-regex replacement of every occurrence of this table's placeholder.
          fromClauseString = fromClauseString.replace(generateTablePlaceholder(entry.getKey()), dynamicView);
        }
      }
      return fromClauseString;
    } catch (NwException ex) {
      // Logs the cause and rethrows it as a reporting error for FROM clause generation.
      NwServerLogger.info(() -> "Error generating FROM clause in report builder query.", ex);
      throw new NwReportingRuntimeException(ex, true, ReportBuilderErrorCode.ERROR_GENERATING_FROM_CLAUSE);
    }
  }
  
  /**
   * For example, orders becomes "__table_placeholder_orders__".
   */
  private static String generateTablePlaceholder(final String placeholder){
    return "__table_placeholder_" + placeholder + "__";
  }

  /**
   * Returns this so that calls can be chained. accept also calls it to reset the flag for each
   * run.
   */
  public ReportBuilderQueryGenerator setView(final boolean view) {
    isView = view;
    return this;
  }
  
  /**
   * This method will gather up all the aliases that this query might need.
   * To do this, it will first take the query's field aliases. All of the fields will also be used.
   * All the join def fields will be added.
   * The resulting linked hash set will be returned so that potential correlations/ collisions can be resolved.
   */
  private static @NonNull LinkedHashSet<String> getAllFieldAliasValues(@NonNull final NwReportQueryObject query,
      @NonNull final List<String> queryFieldNames, @NonNull final Document fieldAliases) {
    // A LinkedHashSet keeps the first-seen order, so the RBFIELD numbers follow the field order.
    // It also merges equal alias values, so one long alias always gets one short name.
    final LinkedHashSet<String> fieldAliasValues = new LinkedHashSet<>();
    queryFieldNames.forEach((final String f) -> fieldAliasValues.add(fieldAliases.getString(f, f)));
    // Every value in the alias document is included, even for fields outside the current list.
    fieldAliases.values().forEach((final Object v) -> fieldAliasValues.add(String.valueOf(v)));
    final Set<String> joinDefFields = getJoinDefFields(query);
    fieldAliasValues.addAll(joinDefFields);
    return fieldAliasValues;
  }

  /**
   * Field names from both sides of every query-object join. Schema-derived joins are not included
   * here.
   */
  private static @NonNull Set<String> getJoinDefFields(@NonNull final NwReportQueryObject query) {
    final Set<String> joinDefFields = new HashSet<>();
    for (final Pair<NwReportQueryJoinType, SimpleJoinDef> joinDefPair : getJoinDefsFromQueryObj(query)) {
      final SimpleJoinDef joinDef = joinDefPair.getValue();
      joinDefFields.addAll(joinDef.getTable1Fields());
      joinDefFields.addAll(joinDef.getTable2Fields());
    }
    return joinDefFields;
  }

  /**
   * The counter is incremented before use, so numbering starts at RBFIELD2 and advances only for
   * long aliases. Example with a limit of 10: "amt", "customerFullName", "orderShippingAddress"
   * map to nothing, "RBFIELD2" and "RBFIELD3".
   */
  private @NonNull Map<String, String> shortenAliasValues(@NonNull final Set<String> fieldAliasValues) {
    int next = 1;
    final Map<String, String> shortenedAliasValues = new HashMap<>();
    for (final String alias : fieldAliasValues) {
      if (alias.length() > this.maxFieldNameLength) {
        next++;
        shortenedAliasValues.put(alias, "RBFIELD" + next);
      }
    }
    return shortenedAliasValues;
  }

  /**
   * Replaces the aliases of the given fields and of the join fields with their shortened values, if any.
   */
  private static void reAliasFieldsWithShortenedValues(@NonNull final NwReportQueryObject query,
      @NonNull final List<String> fieldNames, @NonNull final Document normalFieldAliases,
      @NonNull final Map<String, String> shortenedAliasValues) {
    // Every listed field gets its alias replaced by the short form, or keeps the alias when it is
    // not over-long. The alias is stored explicitly even where none existed before.
    for (final String fieldName : fieldNames) {
      final String alias = normalFieldAliases.getString(fieldName, fieldName);
      final String newAlias = shortenedAliasValues.getOrDefault(alias, alias);
      normalFieldAliases.put(fieldName, newAlias);
      
      // The base name is everything before the last underscore; "amt_1" gives "amt". The base name
      // is re-aliased only if it had the same old alias, so the two names keep matching.
      if (fieldName.contains("_")) {
        final String baseFieldName = fieldName.substring(0, fieldName.lastIndexOf("_"));
        if (StringUtils.equals(alias, normalFieldAliases.getString(baseFieldName, baseFieldName))) {
          normalFieldAliases.put(baseFieldName, newAlias);
        }
      }
    }

    //Join fields
    for (final String fieldName : getJoinDefFields(query)) {
      final String alias = normalFieldAliases.getString(fieldName, fieldName);
      final String newAlias = shortenedAliasValues.getOrDefault(alias, alias);
      normalFieldAliases.put(fieldName, newAlias);
    }
  }

  /**
   * We use this method to assign fields to their respective source tables. This allows us to confirm that fields with the
   * same name on joined tables can be referenced correctly.
   * <pre>{@code
   * Example: {@code SELECT table1.amt AS table1_amt, table2.amt AS table2_amt ... }
   * }</pre>
   * This information will be used for when we generate the actual view query that will get used.
   * @param fields The report builder fields that were retrieved.
   */
  private @NonNull Map<String, Set<String>> assignFieldsToTables(@NonNull final Collection<Document> fields, @NonNull final Collection<Document> viewFilterSortFields){
    // Groups field names by source table, using "ViewSourceTable" for views and "table" otherwise.
    // A field with an empty table throws. Filter and sort fields are added only for views, keyed
    // by their own "table" entry.
    final Map<String, Set<String>> tableFields = new HashMap<>();
    for (final Document field: fields){
      final String tableName;
      if(isView){
        tableName = field.getString("ViewSourceTable");
      }else{
        tableName = field.getString("table");
      }
      final String fieldName = field.getString("name");
      if (StringUtils.isEmpty(tableName)) {
        throw new NwReportingRuntimeException(ReportBuilderErrorCode.FIELD_MISSING_TABLE_REFERENCE, fieldName);
      }
      tableFields.computeIfAbsent(tableName, (k) -> new HashSet<>());
      final Set<String> fieldNames = tableFields.get(tableName);
      fieldNames.add(fieldName);
    }
    //Also include Filter and Sort View Field names
    if(isView) {
      for (final Document field: viewFilterSortFields){
        final String tableName = field.getString("table");
        final String fieldName = field.getString("field");
        if (StringUtils.isEmpty(tableName)) {
          throw new NwReportingRuntimeException(ReportBuilderErrorCode.FIELD_MISSING_TABLE_REFERENCE, fieldName);
        }
        tableFields.computeIfAbsent(tableName, (k) -> new HashSet<>());
        final Set<String> fieldNames = tableFields.get(tableName);
        fieldNames.add(fieldName);
      }
    }
    return tableFields;
  }

}
