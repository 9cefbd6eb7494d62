/*
 * Turns request parameters or a ready filter into a FetchSpecification holding a filter document,
 * sort list, selected and distinct fields, paging and flags such as sparse, expand and single
 * fetch. The map constructors run buildQueryGenerator. It reads the underscore flags first,
 * handles the reserved keys, and sends every other key through addFilterValue. addFilterValue
 * finds the field's data dictionary entry through BdmProcessor and turns each string into a
 * literal or an operator document. The resulting filters go either straight into the query
 * document or into the shared andQuery and orQuery lists, which sit in it under $and and $or. When
 * sparse is set, processSparse adds the lifecycle condition before the final specification is
 * built.
 */
package net.sysaza.dataaccess;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwSysQueryException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class QueryGenerator {

  /**
   * Cap on filter keys handled by the default branch of buildQueryGenerator; numquery is checked
   * before it is incremented, so 20 filter keys pass and the 21st throws
   * INVALID_QUERY_EXCESSIVE_WHERE_CLAUSES.
   */
  private static int NW_QUERY_PARAMETER_LIMIT = 20;
  /**
   * Filter document that later becomes the specification's filter criteria; an nw_query parameter
   * replaces it with a parsed document, so filters added before that entry in the map's iteration
   * order are dropped.
   */
  private Document query = new Document();
  /**
   * Sort field names in order; a leading "-" means descending, matching what buildSortStringList
   * produces.
   */
  private List<String> sortList = new ArrayList<>();
  private int offset;
  /**
   * True when a non-empty sparse key came from the _sparse parameter or from the specification; it
   * makes processSparse add the lifecycle query.
   */
  private boolean sparse = false;
  private boolean upsert = false;
  private String sparseKey;
  /**
   * Set only when the _singlefetch value is exactly "true" (case-sensitive).
   */
  private boolean singleFetch = false;
  private boolean expand = false;
  private NwContext nwCtx = null;
  /**
   * Set when offset or limit appears among the parameters, even if the given values equal the
   * defaults.
   */
  private boolean hasNonDefaultRange = false;
  private FetchSpecification fetchSpec;
  /**
   * These two lists are stored by reference in query under $and and $or, so each single-filter
   * document appended later also appears in the query.
   */
  private List<Document> andQuery = new ArrayList<>();
  private List<Document> orQuery = new ArrayList<>();

  public boolean getSparse() {
    return sparse;
  }

  public boolean getExpand() {
    return expand;
  }

  public boolean getSingleFetch() {
    return singleFetch;
  }

  public boolean getUpsert() {
    return upsert;
  }

  public String getSparseKey() {
    return sparseKey;
  }

  public boolean hasNonDefaultRange() {
    return hasNonDefaultRange;
  }

  /**
   * Fails fast with a NullPointerException instead of storing null, because processSparse and
   * addFilterValue pass nwCtx to other calls.
   */
  public void setNwContext(@NonNull NwContext nwCtx) {
    Objects.requireNonNull(nwCtx);
    this.nwCtx = nwCtx;
  }

  public FetchSpecification getFetchSpec() {
    return this.fetchSpec;
  }

  /**
   * Stores the offset as given and marks the range as non-default; the offset case in
   * buildQueryGenerator sets the same flag again, which has no further effect.
   */
  private void assignOffset(int offsetIn)
      throws NwException {
    this.offset = offsetIn;
    this.hasNonDefaultRange = true;
  }

  /**
   * Only fetchSpec is set here, with default paging of limit 10 and offset 0; the other fields
   * keep their initial values.
   */
  public QueryGenerator(NwContext nwCtxp, Document query) {
    this.fetchSpec = new FetchSpecification.Builder().setFilterCriteria(query)
        .setPaging(new Document("limit", 10).append("offset", 0)).build();
  }

  public QueryGenerator(NwContext nwCtxp, Document queryp, Document sortp, List<String> fieldsp,
      int offsetp, int limitp)
      throws NwException {
    // The sort document is first turned into field names, so a bad sort value throws before the
    // specification is built.
    this.fetchSpec = new FetchSpecification.Builder().setFilterCriteria(queryp)
        .setSortOrder(QueryGenerator.buildSortStringList(sortp)).setFields(fieldsp)
        .setPaging(new Document("limit", limitp).append("offset", offsetp)).build();
  }

  /**
   * Maps each sort entry to a field name, keeping document order: a positive Integer gives the
   * name and zero or negative gives "-name". For example {name: 1, age: -1} becomes ["name",
   * "-age"]. A value that is not an Integer, such as a Long or a Double, throws
   * INVALID_SORT_DOC_INT. A null or empty document gives an empty list.
   */
  private static List<String> buildSortStringList(Document sortp)
      throws NwException {
    List<String> result = new ArrayList<>();
    if (sortp == null || sortp.isEmpty()) {
      return result;
    }
    for (Map.Entry<String, Object> entry : sortp.entrySet()) {
      if (!(entry.getValue() instanceof Integer)) {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_SORT_DOC_INT);
      }
      int value = (int) entry.getValue();
      if (value > 0) {
        result.add(entry.getKey());
        continue;
      }
      result.add("-" + entry.getKey());
    }
    return result;
  }

  public QueryGenerator(NwContext nwCtxp, String id) {
    // Builds an equality filter on nwId with the default paging of limit 10 and offset 0.
    this.fetchSpec = new FetchSpecification.Builder().setFilterCriteria(new Document("nwId", id))
        .setPaging(new Document("limit", 10).append("offset", 0)).build();
  }

  public QueryGenerator(Document queryDoc, List<String> sortFields, List<String> selectedFields,
      int offsetp, int limitp,
      boolean isTemplateFetch) {
    // Delegates with no distinct fields and the audit flag false.
    this(queryDoc, sortFields, selectedFields, null, offsetp, limitp, false, isTemplateFetch);
  }

  public QueryGenerator(Document queryDoc, List<String> sortFields, List<String> selectedFields,
      List<String> distFields, int offsetp, int limitp, boolean isAudit,
      boolean isTemplateFetch) {
    this.fetchSpec = new FetchSpecification.Builder().setFilterCriteria(queryDoc)
        .setSortOrder(sortFields).setFields(selectedFields).setDistinct(distFields)
        .setPaging(new Document("limit", limitp).append("offset", offsetp)).setIsAudit(isAudit)
        .setIsTemplateFetch(isTemplateFetch).build();
  }

  /**
   * Rebuilds a given specification around this object's query and sortList so that the sparse
   * lifecycle condition can be merged in.
   */
  public QueryGenerator(@NonNull NwContext nwCtx, @NonNull FetchSpecification fetchSpec) {
    Objects.requireNonNull(nwCtx, "NwContext must not be null");
    Objects.requireNonNull(fetchSpec, "FetchSpecification must not be null");
    this.nwCtx = nwCtx;
    this.sparseKey = fetchSpec.getSparseKey();
    this.sparse = !StringUtils.isEmpty(sparseKey);
    // Runs while query and sortList are still empty, so anything it adds comes before the caller's
    // sort fields, and a filter-criteria key with the same name replaces its entry through putAll
    // below.
    processSparse(nwCtx.getLifecycle());
    if (fetchSpec.getFilterCriteria() != null && !fetchSpec.getFilterCriteria().isEmpty()) {
      query.putAll(fetchSpec.getFilterCriteria());
    }
    if (fetchSpec.getSortOrder() != null && !fetchSpec.getSortOrder().isEmpty()) {
      this.sortList.addAll(fetchSpec.getSortOrder());
    }
    // A new specification is built rather than reusing the argument, because filter and sort now
    // include the lifecycle additions; the other settings are copied across one by one.
    this.fetchSpec = new FetchSpecification.Builder().setFilterCriteria(this.query)
        .setSortOrder(this.sortList).setGroupBy(fetchSpec.getGroupBy())
        .setFields(fetchSpec.getFields()).setDistinct(fetchSpec.getDistinct())
        .setPaging(fetchSpec.getPaging()).setExpand(fetchSpec.isExpand())
        .setSparseKey(fetchSpec.getSparseKey()).setIsAudit(fetchSpec.getIsAudit())
        .setSkipTenancy(fetchSpec.getIsSkipTenancy()).setIsTemplateFetch(
            fetchSpec.isTemplateFetch()).build();
  }

  public QueryGenerator(NwContext nwCtx, MultivaluedMap<String, String> map, boolean readquery,
      String bdmName)
      throws NwException {
    // Resolves the schema by name before any parameter is read, so a failure there throws before
    // parsing starts.
    buildQueryGenerator(nwCtx, map, readquery, BdmProcessor.createBdmProcessor(nwCtx, bdmName, false));
  }

  public QueryGenerator(NwContext nwCtx, MultivaluedMap<String, String> map, boolean readquery,
      BdmProcessor bdm)
      throws NwException {
    buildQueryGenerator(nwCtx, map, readquery, bdm);
  }

  public QueryGenerator(NwContext nwCtx, Map<String, List<String>> map, boolean readquery,
      BdmProcessor bdm)
      throws NwException {
    buildQueryGenerator(nwCtx, map, readquery, bdm);
  }

  public QueryGenerator(NwContext nwCtx, MultivaluedMap<String, String> queryMap, String bdmName)
      throws NwException {
    // Always treated as a read query, so text filters may become $like patterns unless _exactmatch
    // is 1.
    this.nwCtx = nwCtx;
    buildQueryGenerator(nwCtx, queryMap, true, BdmProcessor.createBdmProcessor(nwCtx, bdmName, false));
  }

  /**
   * Walks every parameter entry once and fills the filter, sort, field and paging state, then
   * builds fetchSpec. The flags _expand, _exactmatch, _sparse and _singlefetch are read before the
   * loop, so sparse and exact are already settled whatever position those keys hold in the map.
   * Only the first value of each flag and of each reserved key is read.
   */
  private void buildQueryGenerator(
      NwContext nwCtx,
      Map<String, List<String>> map,
      boolean readquery,
      BdmProcessor bdm)
  throws NwException {
    List<String> selectedFieldsList = null;
    List<String> distFieldsList = null;
    this.nwCtx = nwCtx;
    // numitems counts every entry, reserved keys and flags included, and more than 50 throws
    // INVALID_QUERY_EXCESSIVE_KEYS; numquery counts only filter keys.
    int numitems = 0;
    int numquery = 0;
    this.offset = 0;
    int limit = 10;
    boolean exact = false;
    // Starts from the context's lifecycle; while sparse, a Lifecycle parameter replaces it, and
    // the last such value wins.
    String lifeValue = nwCtx.getLifecycle();
    List<String> expandFlag = map.get("_expand");
    if (expandFlag != null && expandFlag.get(0).equals("1")) {
      this.expand = true;
    }
    List<String> exactMatch = map.get("_exactmatch");
    if (exactMatch != null && exactMatch.get(0).equals("1")) {
      exact = true;
    }
    List<String> sparseValue = map.get("_sparse");
    List<String> singleValue = map.get("_singlefetch");
    if (sparseValue != null && !sparseValue.get(0).isEmpty()) {
      this.sparse = true;
      this.sparseKey = sparseValue.get(0);
    }
    if (singleValue != null
        && !singleValue.get(0).isEmpty()
        && StringUtils.equals(singleValue.get(0), "true")) {
      this.singleFetch = true;
    }
    // Non-read queries always match exactly, so text values never become $like patterns and a bad
    // number throws instead of being skipped.
    if (!readquery) {
      exact = true;
    }
    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
      ++numitems;
      if (numitems > 50) {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_QUERY_EXCESSIVE_KEYS);
      }
      switch (entry.getKey()) {
        case "sort": {
          String sortString = entry.getValue().get(0);
          if (!StringUtils.isEmpty(sortString)) {
            // Comma-separated names are appended in the given order, keeping any leading "-" for
            // descending.
            String[] flds2 = sortString.split(",");
            this.sortList.addAll(Arrays.asList(flds2));
          }
          break;
        }
        case "fields": {
          String[] flds = entry.getValue().get(0).split(",");
          selectedFieldsList = Arrays.asList(flds);
          break;
        }
        case "$dis": {
          String[] dist = entry.getValue().get(0).split(",");
          distFieldsList = Arrays.asList(dist);
          break;
        }
        case "offset": {
          String ost = entry.getValue().get(0);
          // Integer.parseInt throws NumberFormatException on a non-numeric value, and that
          // exception propagates out of the constructor.
          this.assignOffset(Integer.parseInt(ost, 10));
          this.hasNonDefaultRange = true;
          break;
        }
        case "limit": {
          String lim = entry.getValue().get(0);
          limit = Integer.parseInt(lim, 10);
          // Values above 500 are clamped, so limit=900 becomes 500; smaller values, including
          // zero, are kept as given.
          if (limit > 500) {
            limit = 500;
          }
          this.hasNonDefaultRange = true;
          break;
        }
        case "nw_query": {
          this.query = Document.parse(entry.getValue().get(0));
          break;
        }
        default: {
          // Checked before the key is examined, so even an underscore key arriving after 20 filter
          // keys throws.
          if (numquery >= NW_QUERY_PARAMETER_LIMIT) {
            throw new NwSysQueryException(
                NwSysQueryException.ErrorCode.INVALID_QUERY_EXCESSIVE_WHERE_CLAUSES);
          }
          String key = entry.getKey();
          // Underscore keys are flags, not filters: apart from _upsert they are ignored here, and
          // the break leaves the switch before numquery is incremented.
          if (key.charAt(0) == '_') {
            if (key.equals("_upsert")
                && entry.getValue() != null
                && entry.getValue().get(0).equals("1")) {
              this.upsert = true;
            }
            break;
          }
          // Each value becomes its own filter when there is one value, the key has the "||"
          // prefix, or any value starts with < or >. For example age=[">5", "<10"] yields two $and
          // entries, while status=[a, b] takes the $in path.
          if (entry.getValue().size() == 1
              || (key.length() > 2 && key.substring(0, 2).equals("||"))
              || QueryGenerator.valuesContainConditionalOperator(entry.getValue())) {
            String value;
            int cnt = entry.getValue().size();
            if (cnt > 50) {
              throw new NwSysQueryException(
                  NwSysQueryException.ErrorCode.INVALID_QUERY_EXCESSIVE_ARGS);
            }
            for (int idx = 0; idx < cnt; ++idx) {
              value = entry.getValue().get(idx);
              // While sparse, Lifecycle values are held for processSparse instead of becoming
              // filters.
              if (this.sparse && key.equals("Lifecycle")) {
                lifeValue = value;
                continue;
              }
              // A "||" key prefix puts the filter into the $or list instead of $and.
              String filterCondition = "and";
              String filterFieldName = key;
              if (key.length() > 2 && key.substring(0, 2).equals("||")) {
                filterFieldName = key.substring(2, key.length());
                filterCondition = "or";
              }
              // Called once per value, so repeated values for one key end up as separate entries
              // in $and or $or.
              this.addFilterValue(bdm, filterFieldName, value, exact, filterCondition);
            }
          } else {
            List<String> flds3 = new ArrayList<>();
            int cnt = entry.getValue().size();
            // Only the first 40 values are used, so 45 values give a 40-item list without an
            // error.
            if (cnt > 40) {
              cnt = 40;
            }
            for (int i = 0; i < cnt; ++i) {
              flds3.add(entry.getValue().get(i));
            }
            // Keys starting with $ always use $in; a dictionary item with a multiple lookup gets
            // $multi. Both go straight into query and replace any earlier value under the same
            // key.
            DataDictBuilder ddItem = bdm.getDictItems().get(key);
            if (!key.startsWith("$") && ddItem != null && ddItem.getHasLookup()
                && ddItem.getMultipleLookup()) {
              this.basicAddToQuery(bdm, key, new Document(
                  "$multi", flds3), true, null);
            } else {
              this.basicAddToQuery(bdm, key, new Document(
                  "$in", flds3), true, null);
            }
          }
          ++numquery;
        }
      }
    }
    // Runs after the loop so it sees the final lifeValue from any Lifecycle parameter.
    this.processSparse(lifeValue);
    this.fetchSpec = new FetchSpecification.Builder().setFilterCriteria(this.query)
        .setSortOrder(this.sortList).setFields(selectedFieldsList).setDistinct(distFieldsList)
        .setPaging(new Document("limit", limit).append("offset", this.offset)).setExpand(this.expand)
        .setSparseKey(this.sparseKey).setSingleFetch(this.singleFetch)
        .setHasNonDefaultRange(this.hasNonDefaultRange).build();
  }

  /**
   * Does nothing unless sparse is set; otherwise it passes query and sortList to MetadataQuery so
   * the lifecycle condition lands in the same objects used for the specification. nwCtx must
   * already be assigned.
   */
  private void processSparse(String lifeValue) {
    if (this.sparse) {
      MetadataQuery.addLifecycleQuery(nwCtx, lifeValue, this.query, this.sortList);
    }
  }

  /**
   * The schema is only checked for null here; a missing one throws SCHEMA_DETAILS_MISSING before
   * anything is added.
   */
  void basicAddToQuery(BdmProcessor bdm, String key, Object value, boolean isSingle,
      String filterCondition)
      throws NwException {
    if (bdm == null) {
      throw new NwSysQueryException(NwSysQueryException.ErrorCode.SCHEMA_DETAILS_MISSING);
    }
    QueryGenerator.finalAddQuery(this.query, this.orQuery,
        this.andQuery, key, value, isSingle, filterCondition);
  }

  /**
   * With isSingle true the value is put under its key directly, replacing any earlier one.
   * Otherwise it is wrapped as {key: value} and appended to the or or the and list, and both lists
   * are put into queryDoc again. For example a=x then ||b=y gives {$and: [{a: x}], $or: [{b: y}]}.
   * filterCondition must not be null on that path.
   */
  private static void finalAddQuery(Document queryDoc, List<Document> orQueryDoc,
      List<Document> andQueryDoc,
      String key, Object newValue, boolean isSingle, String filterCondition) {
    if (!isSingle) {
      Document singleFilterDoc = new Document();
      singleFilterDoc.put(key, newValue);
      if (filterCondition.equals("or")) {
        orQueryDoc.add(singleFilterDoc);
      } else {
        andQueryDoc.add(singleFilterDoc);
      }
      if (!orQueryDoc.isEmpty()) {
        queryDoc.put("$or", orQueryDoc);
      }
      if (!andQueryDoc.isEmpty()) {
        queryDoc.put("$and", andQueryDoc);
      }
    } else {
      queryDoc.put(key, newValue);
    }
  }

  /**
   * Works out which schema and dictionary item a filter key names, converts the string value
   * according to the item's type, and appends the result through the and/or lists under the
   * caller's schema.
   */
  void addFilterValue(BdmProcessor bdm, String key, String value, boolean exact,
      String filterCondition)
      throws NwException {
    BdmProcessor originalBdm = bdm;
    String ddItemName = key;
    String tableName = null;
    boolean isObject = false;
    // For a join schema, "Table$field" switches to that table's schema and item; a plain key uses
    // the first join table. For example "Orders$status" looks up status in Orders.
    if (bdm.isJoin() && !key.startsWith("$sl")) {
      if (key.contains("$")) {
        String[] keyParts = key.split("\\$");
        if (keyParts.length > 1) {
          tableName = keyParts[0];
          ddItemName = keyParts[1];
          bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
        }
      } else {
        tableName = originalBdm.getJoinTables().get(0);
        bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
      }
    } else if (key.contains(".")) {
      String[] keyParts = key.split("\\.");
      if (keyParts.length > 0) {
        ddItemName = keyParts[0];
      }
    }
    String type = null;
    // Four leading characters are skipped; the base name runs to the next underscore and the rest
    // is the item name. For example "$sl.cust_name" gives base cust and item name. The item is
    // then looked up in the schema that the base item references.
    if (key.startsWith("$sl")) {
      String baseName = key.substring(4, StringUtils.indexOf(key, "_", 4));
      if (bdm.isJoin()) {
        if (baseName.contains("$")) {
          String[] keyParts = baseName.split("\\$");
          if (keyParts.length > 1) {
            tableName = keyParts[0];
            baseName = keyParts[1];
            bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
          }
        } else {
          tableName = originalBdm.getJoinTables().get(0);
          bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
        }
      }
      DataDictBuilder baseItem = bdm.getDictItems().get(baseName);
      ddItemName = key.substring(StringUtils.indexOf(key, "_", 4) + 1, key.length());
      bdm = BdmProcessor.createBdmProcessor(nwCtx, baseItem.getBdmReference());
    } else if (key.startsWith("$ex")) {
      isObject = true;
      String baseName = key.substring(4, StringUtils.indexOf(key, ":", 4));
      DataDictBuilder baseItem = bdm.getDictItems().get(baseName);
      ddItemName = key.substring(StringUtils.indexOf(key, ":", 4) + 1, key.length());
      if (baseItem == null) {
        throw new NwSysQueryException(
            NwSysQueryException.ErrorCode.INVALID_QUERY_NOT_IN_TABLE, baseName,
            bdm.getbdmName());
      }
      if (StringUtils.equals(baseItem.getType(), "Object")) {
        bdm = BdmProcessor.createBdmProcessor(nwCtx, baseItem.getObjectSchema());
      } else {
        bdm = BdmProcessor.createBdmProcessor(nwCtx, baseItem.getType());
      }
    }
    DataDictBuilder ddItem = bdm.getDictItems().get(ddItemName);
    // A name missing from the dictionary throws INVALID_DATA_ITEM unless it is nwId, which is
    // treated as an Id and loses any prefix in key.
    if (ddItem == null) {
      if (!StringUtils.equals(ddItemName, "nwId")) {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_DATA_ITEM,
            ddItemName);
      }
      type = "Id";
      key = "nwId";
      ddItemName = "nwId";
    } else {
      type = ddItem.getType();
    }
    if (filterCondition == null) {
      filterCondition = "and";
    }
    // Lowercased so "OR" and "or" both route to the $or list.
    filterCondition = filterCondition.toLowerCase();
    Object newValue = null;
    // Every exception raised inside this try is rethrown as INVALID_VALUE_FOR_DATA_TYPE with the
    // type, including the default branch's error and the exact-match errors from the number and
    // time branches.
    try {
      switch (type.toLowerCase()) {
        default: {
          throw new NwSysQueryException(
              NwSysQueryException.ErrorCode.FILTER_NOT_AVAIL_DATA_TYPE, type);
        }
        case "text":
        case "email":
        case "phone":
        case "link":
        case "textarea":
        case "texteditor":
        case "date":
        case "datetime":
        case "calendar": {
          // Multiple-lookup items match through $multi with a one-item list, before any operator
          // parsing.
          if (ddItem != null && ddItem.getHasLookup() && ddItem.getMultipleLookup()) {
            newValue = new Document("$multi", Arrays.asList(value));
            break;
          }
          // An empty value filters on the empty string.
          if (value == null || value.length() == 0) {
            newValue = "";
            break;
          }
          // _none and _notempty become $empty and $notempty; any other value starting with an
          // underscore is treated as ordinary text.
          if (value.charAt(0) == '_'
              && (org.apache.commons.lang3.StringUtils.equals(
              value, "_none")
              || org.apache.commons.lang3.StringUtils.equals(
              value, "_notempty"))) {
            if (org.apache.commons.lang3.StringUtils.equals(
                value, "_none")) {
              newValue = new Document(
                  "$empty", "");
              break;
            }
            if (org.apache.commons.lang3.StringUtils.equals(value, "_notempty")) {
              newValue = new Document("$notempty", "");
            }
            break;
          }
          // In non-exact mode * becomes the % wildcard and the value is used as $like, so "jo*"
          // gives {$like: "jo%"}.
          if (!exact) {
            value = value.replace("*", "%");
          }
          if (value.charAt(0) != '<' && value.charAt(0) != '>') {
            if (exact) {
              newValue = value;
              break;
            }
            newValue = new Document("$like", value);
            break;
          }
          // Operator prefixes, compared as strings: "<=5" gives $lte "5", ">=5" gives $gte, "<>x"
          // gives $ne "x", "<x" gives $lt and ">x" gives $gt.
          if (value.length() > 2 && value.charAt(1) == '=') {
            if (value.charAt(0) == '<') {
              newValue = new Document("$lte", value.substring(2));
              break;
            }
            newValue = new Document("$gte", value.substring(2));
            break;
          }
          if (value.charAt(0) == '<') {
            if (value.charAt(1) == '>') {
              newValue = new Document("$ne", value.substring(2));
              break;
            }
            newValue = new Document("$lt", value.substring(1));
            break;
          }
          newValue = new Document("$gt", value.substring(1));
          break;
        }
        case "number": {
          // A null value or the text "null" is read as 0, so number=null filters on 0.0.
          if (value == null || value.equalsIgnoreCase("null")) {
            value = "0";
          }
          try {
            if (value.charAt(0) != '<' && value.charAt(0) != '>') {
              if (value.charAt(0) == '_'
                  && (org.apache.commons.lang3.StringUtils.equals(
                  value, "_none")
                  || org.apache.commons.lang3.StringUtils.equals(
                  value, "_notempty"))) {
                if (org.apache.commons.lang3.StringUtils.equals(
                    value, "_none")) {
                  newValue = new Document(
                      "$empty", "");
                  break;
                }
                if (org.apache.commons.lang3.StringUtils.equals(
                    value, "_notempty")) {
                  newValue = new Document("$notempty", "");
                }
                break;
              }
              // Parsed as a double, so "5" is stored as 5.0.
              newValue = Double.parseDouble(value);
              break;
            }
            if (value.length() > 2 && value.charAt(1) == '=') {
              if (value.charAt(0) == '<') {
                newValue = new Document("$lte", Double.parseDouble(value.substring(2)));
                break;
              }
              newValue = new Document("$gte", Double.parseDouble(value.substring(2)));
              break;
            }
            if (value.charAt(0) == '<') {
              if (value.charAt(1) == '>') {
                newValue = new Document("$ne", Double.parseDouble(value.substring(2)));
                break;
              }
              newValue = new Document("$lt", Double.parseDouble(value.substring(1)));
              break;
            }
            newValue = new Document("$gt", Double.parseDouble(value.substring(1)));
            break;
          } catch (Exception ex) {
            // In non-exact mode an unparsable number, such as "abc" or an empty string, returns
            // without adding any filter.
            if (!exact) {
              return;
            }
            throw new NwSysQueryException(
                NwSysQueryException.ErrorCode.INVALID_NUM_EXACT_MATCH_QUERY, key);
          }
        }
        // Same operator rules as number, but parsed as a long, so "1.5" fails and is skipped or
        // rejected depending on exact.
        case "time": {
          if (value == null || value.equalsIgnoreCase("null")) {
            value = "0";
          }
          try {
            if (value.charAt(0) != '<' && value.charAt(0) != '>') {
              if (value.charAt(0) == '_'
                  && (org.apache.commons.lang3.StringUtils.equals(
                  value, "_none")
                  || org.apache.commons.lang3.StringUtils.equals(
                  value, "_notempty"))) {
                if (org.apache.commons.lang3.StringUtils.equals(
                    value, "_none")) {
                  newValue = new Document(
                      "$empty", "");
                  break;
                }
                if (org.apache.commons.lang3.StringUtils.equals(
                    value, "_notempty")) {
                  newValue = new Document("$notempty", "");
                }
                break;
              }
              newValue = Long.parseLong(value);
              break;
            }
            if (value.length() > 2 && value.charAt(1) == '=') {
              if (value.charAt(0) == '<') {
                newValue = new Document("$lte", Long.parseLong(value.substring(2)));
                break;
              }
              newValue = new Document("$gte", Long.parseLong(value.substring(2)));
              break;
            }
            if (value.charAt(0) == '<') {
              if (value.charAt(1) == '>') {
                newValue = new Document("$ne", Long.parseLong(value.substring(2)));
                break;
              }
              newValue = new Document("$lt", Long.parseLong(value.substring(1)));
              break;
            }
            newValue = new Document("$gt", Long.parseLong(value.substring(1)));
            break;
          } catch (Exception ex) {
            if (!exact) {
              return;
            }
            throw new NwSysQueryException(
                NwSysQueryException.ErrorCode.INVALID_TIME_EXACT_MATCH_QUERY, key);
          }
        }
        // Parsed as a long with no null or <> handling, so a value like "<>5" reaches parseLong
        // and ends in INVALID_VALUE_FOR_DATA_TYPE.
        case "currency": {
          if (value.charAt(0) != '<' && value.charAt(0) != '>') {
            if (value.charAt(0) == '_'
                && (org.apache.commons.lang3.StringUtils.equals(
                value, "_none")
                || org.apache.commons.lang3.StringUtils.equals(
                value, "_notempty"))) {
              if (org.apache.commons.lang3.StringUtils.equals(
                  value, "_none")) {
                newValue = new Document(
                    "$empty", "");
                break;
              }
              if (org.apache.commons.lang3.StringUtils.equals(
                  value, "_notempty")) {
                newValue = new Document("$notempty", "");
              }
              break;
            }
            newValue = Long.parseLong(value);
            break;
          }
          if (value.length() > 2 && value.charAt(1) == '=') {
            if (value.charAt(0) == '<') {
              newValue = new Document("$lte", Long.parseLong(value.substring(2)));
              break;
            }
            newValue = new Document("$gte", Long.parseLong(value.substring(2)));
            break;
          }
          if (value.charAt(0) == '<') {
            newValue = new Document("$lt", Long.parseLong(value.substring(1)));
            break;
          }
          newValue = new Document("$gt", Long.parseLong(value.substring(1)));
          break;
        }
        case "truefalse": {
          // Only "true", in any case, gives true; every other string gives false.
          newValue = Boolean.parseBoolean(value);
          break;
        }
        case "object":
        case "address":
        case "name": {
          // Unless reached through an $ex key, the filter is pointed at the lookup field of the
          // object's schema: item owner with lookup field name turns key owner into owner.name.
          // The schema is Address only when the type string is exactly lowercase address.
          if (!isObject) {
            String table = null;
            if (org.apache.commons.lang3.StringUtils.equals(
                type, "address")) {
              table = "Address";
            } else {
              table = ddItem.getObjectSchema();
            }
            BdmProcessor bdmObject = BdmProcessor.createBdmProcessor(nwCtx, table);
            String keyField = bdmObject.getLookupField();
            String newKey = ddItemName + "." + keyField;
            key = key.replaceFirst(ddItemName, newKey);
          }
          if (exact) {
            newValue = value;
            break;
          }
          newValue = new Document("$like", value);
          break;
        }
        case "id":
        case "schema lookup": {
          newValue = value;
          // Ids match literally, except for a "<>" prefix, which gives $ne, and the _none and
          // _notempty markers.
          if (value.charAt(0) == '<' && value.charAt(1) == '>') {
            newValue = new Document("$ne", value.substring(2));
            break;
          }
          if (value.charAt(0) == '_'
              && (org.apache.commons.lang3.StringUtils.equals(
              value, "_none")
              || org.apache.commons.lang3.StringUtils.equals(
              value, "_notempty"))) {
            if (org.apache.commons.lang3.StringUtils.equals(
                value, "_none")) {
              newValue = new Document(
                  "$empty", "");
              break;
            }
            if (org.apache.commons.lang3.StringUtils.equals(value, "_notempty")) {
              newValue = new Document("$notempty", "");
            }
            break;
          }
          break;
        }
      }
    } catch (Exception ex) {
      throw new NwSysQueryException(
          NwSysQueryException.ErrorCode.INVALID_VALUE_FOR_DATA_TYPE, type);
    }
    // Added under the caller's schema with isSingle false, so every converted value goes into the
    // $and or $or list.
    this.basicAddToQuery(originalBdm, key, newValue, false, filterCondition);
  }

  /**
   * True when any non-empty value starts with < or >. For example ["a", ">3"] gives true, while
   * ["", "b"] gives false because empty strings are skipped.
   */
  private static boolean valuesContainConditionalOperator(List<String> values) {
    boolean containsConditionalOperator = false;
    for (String value : values) {
      if (value.isEmpty() || (value.charAt(0) != '<' && value.charAt(0) != '>')) {
        continue;
      }
      containsConditionalOperator = true;
      break;
    }
    return containsConditionalOperator;
  }

  /**
   * Holds an operation name and the field it applies to; the fields are final and the constructor
   * is package-private, so instances are created only within this package.
   */
  public static final class AggregateOp {

    public final String op;
    public final String opField;

    AggregateOp(String op, String opField) {
      this.op = op;
      this.opField = opField;
    }
  }
}
