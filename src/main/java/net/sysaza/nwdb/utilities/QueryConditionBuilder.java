/*
 * Translates a BSON Document filter using Mongo-style operators such as $or, $in, $lt and $like
 * into a PostgreSQL WHERE fragment with positional ? placeholders, and collects the bound values
 * in a parallel list in the same order. parseToString can first write a tenant-stripe test and a
 * nate-visibility test. It then renders the document recursively through parseToStringHelper,
 * which resolves each key to a column or a JSON path on nwData via getAccessString and chooses a
 * cast via setType. For each key, getAccessString must run before setType, because it sets the
 * date and nwId flags that setType and the value binding read. Instances are made directly or
 * through the nested Builder, and callers read the SQL, values, field names and wildcard fragments
 * through the getters.
 */
package net.sysaza.nwdb.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwSysQueryException;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.postgresql.util.PGobject;

/**
 * Each instance accumulates SQL text and values across calls, so one instance serves one
 * statement.
 */
public class QueryConditionBuilder {
  
  /**
   * Lowercased names of audit columns that are addressed as real table columns rather than as keys
   * inside nwData; keys are lowercased before they are compared with this list.
   */
  private static String[] nwAudit =  { "nwcreateddate", "nwcreatedbyuser", "nwlastmodifieddate", "nwlastmodifiedbyuser", 
      "nwtenantstripe", "nwauditnwid", "nwnateid"};
  /**
   * Audit columns that hold timestamps; a key matching one sets currentIsDate, so string values
   * are converted with NwDateUtils and cast to timestamp with time zone.
   */
  private static String[] nwDates =  { "nwcreateddate", "nwlastmodifieddate" };
  /**
   * A plain SQL identifier: a letter or underscore, then letters, digits or underscores. It vets
   * the aliases and column names that are spliced into SQL without quoting.
   */
  private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
  /**
   * Building the SQL Statement
   */
  private StringBuilder queryCondition;
  /**
   * Each $like whose pattern starts with a wildcard records its SQL fragment here, with the
   * literal token wildCard standing where a ? would be; the matching value is still appended to
   * values.
   */
  private List<String> wildCardReplaceList = new ArrayList<>();
  /**
   * Values List in order (to allow for parametized queries
   */
  private List<Object> values = new ArrayList<>();
  /**
   * Set by getAccessString for the key being rendered and read right after by setType and the
   * value-binding branches; it is cleared at the start of every getAccessString call.
   */
  private boolean currentIsDate = false;
  /**
   * Becomes true once any $like pattern begins with a wildcard and is never reset, which tells
   * callers to process wildCardReplaceList.
   */
  private boolean wildCard = false;
  /**
   * True while the current key is nwId or nwNateId, so the cast type is uuid and string values are
   * bound as uuid objects.
   */
  private boolean currentIsNwId = false;
  
  /**
   * When true, the tenant test accepts both the context tenant and its base tenant.
   */
  private boolean base;
  private boolean skipTenancy;
  /**
   * When true, the condition is appended to one built earlier, so the tenant and nate prefixes are
   * skipped and the andOr joiner is always written.
   */
  private boolean add;
  private boolean skipNateProcessing;
  private boolean includeNateDeleted = false;
  
  /**
   * Table name passed to the nate support to look up pending row ids.
   */
  private String table;
  /**
   * Prefix for keys resolved in getAccessString; it is separate from the Character alias given to
   * parseToString, which only prefixes the tenant and nate columns.
   */
  private String alias = null;
  private NwContext nwCtx;
  
  /**
   * Field names referenced with an operator, filled by addFieldName; because it is a set, a
   * repeated key is stored once.
   */
  private Set<String> dataFields = new HashSet<>();
  
  private boolean isFetch = false;
  private boolean isUpdate = false;
  private boolean isDelete = false;
  /**
   * Explicit nate id that overrides the fetch, update and delete lookups in getNateIdToUse.
   */
  private String nateId;
  /**
   * Initialize the query condition and its settings.
   * @param inNwCtx
   * @param inBase
   * @param inSkipTenancy
   * @param inAdd
   * @param inSkipNateProcessing
   * @param inTable
   * @param inAlias
   */
  public QueryConditionBuilder(NwContext inNwCtx, boolean inBase,  
      boolean inSkipTenancy, boolean inAdd, 
      boolean inSkipNateProcessing, String inTable, String inAlias) {
    queryCondition = new StringBuilder();
    base = inBase; 
    skipTenancy = inSkipTenancy; 
    add = inAdd;
    // Without a context there is no nate support to consult, so nate filtering is forced off
    // whatever the flag says.
    skipNateProcessing = (inNwCtx==null) ? true : inSkipNateProcessing;
    table = inTable;
    alias = inAlias;
    nwCtx = inNwCtx;
    
        
  }
  /**
   * The public constructor runs first, and then the operation flags and nate id that it does not
   * take are copied from the Builder.
   */
  private QueryConditionBuilder(NwContext ctx, Builder builder) {
    this(ctx, builder.base, builder.skipTenancy, builder.add, builder.skipNateProcessing,
        builder.table, builder.alias);
    this.isFetch = builder.isFetch;
    this.isUpdate = builder.isUpdate;
    this.isDelete = builder.isDelete;
    this.nateId   = builder.nateId;
    this.includeNateDeleted = builder.includeNateDeleted;
  }
  
  /**
   * Returns the query condition built so far.
   */
  public StringBuilder getQueryCondition() {
    // Returns the live builder, not a copy, so later parseToString calls keep growing what the
    // caller holds.
    return queryCondition;
  }
  public List<Object> getValues() {
    // The same live list that every parse step appends to; its order must match the order of the
    // placeholders in the SQL.
    return values;
  }
  public Set<String> getFields() {
    return dataFields;
  }
  
  public boolean getWildCard() {
    return wildCard;
  }
  
  public List<String> getWildCardReplaceList() {
    return wildCardReplaceList;
  }
  
  /**
   * This the process of building the queryCondition.
   *  
   * @param doc     The document used for the filter.
   * @param alias   Character used for the AS.
   * @param andOr   Defines AND or OR.
   * @throws NwException  Throws an exeception if the filter cannot be parsed.
   */
  public void parseToString(Document doc, Character alias, String andOr) throws NwException {
    
    // Prefixes are written only for a fresh condition: the tenant stripe first, then the nate
    // test, with AND between them only when both are present.
    if (!add) {
      if (!skipTenancy) {
        addTenantStripe(alias);
      }
      if (!skipNateProcessing) {
        if (!skipTenancy) {
          queryCondition.append("AND ");
        }
        addNateCondition(table, alias);
      }
    }
    // A null or empty document adds nothing, so only the prefixes, if any, remain.
    if (doc != null && !doc.isEmpty()) {
      // A joiner is needed when appending to an earlier condition or after a prefix, and it is
      // written exactly as given with no added spacing. For example, with tenancy on, nate
      // processing off and andOr "AND ", the result is "nwTenantStripe = ? AND (...)".
      if (add || !StringUtils.isEmpty(queryCondition)) {
        queryCondition.append(andOr);
      }
      queryCondition.append("(").append(parseToStringHelper(doc)).append(")");
    }
  }
  
  /**
   * Add this line is we want the tenantstripe test.
   * @param inAlias
   */
  private void addTenantStripe(Character inAlias) {
    // The Character alias, when given, prefixes the column; for example, 't' gives
    // t.nwTenantStripe.
    String nwTenantStripe = (inAlias == null) ? "nwTenantStripe" : inAlias + ".nwTenantStripe";
    queryCondition.append(nwTenantStripe);
    if (!base) {
      queryCondition.append(" = ? ");
      values.add(nwCtx.getTenant());      
    } else {
      // Base queries also see rows of the base tenant, so there are two placeholders and two
      // values in the same order.
      queryCondition.append(" IN (?, ?) ");      
      values.add(nwCtx.getTenant());
      values.add(nwCtx.getTenantData().getBaseTenant());
    }        
  }
  
  /**
   * Restricts the query to live rows, or to the current nate rows plus the
   * live rows that are not pending.
   * @param inTable
   * @param inAlias
   * @throws NwException
   */
  private void addNateCondition(String inTable, Character inAlias) throws NwException {
    NateQuerySupport nateQuerySupport = null;
    Set<String> pendingRows = null;
    Set<String> previousPendingRows = null;
    
    // Pending row sets are fetched only when there is a context; without one, both stay null and
    // the live-only branch below is taken.
    if (nwCtx != null) {
      nateQuerySupport = NateService.getService().getNateQuerySupport(nwCtx);
      pendingRows = nateQuerySupport.getPendingRowIds(nwCtx, inTable);
      previousPendingRows = nateQuerySupport.getPreviousPendingRowIds(inTable);
    }
        
    String nwNateId = (inAlias == null) ? "nwNateId" : inAlias + ".nwNateId";  
    String nwData = (inAlias == null) ? "nwData" : inAlias + ".nwData";  
    String nwId = (inAlias == null) ? "nwId" : inAlias + ".nwId";  
        
    // With one pending id and no excluded dispositions or previous pending ids, this writes
    // "((nwNateId = ? ) OR (nwNateId = ? AND nwId NOT IN (?))) ", bound to the nate id, the live
    // nate id and the pending id. The live copy of each pending row is thus left out in favour of
    // its nate version.
    if (pendingRows != null && !pendingRows.isEmpty()) {
      queryCondition.append("((").append(nwNateId).append(" = ? ");
      checkValidUUIDAndAddToValues(getNateIdToUse(nwCtx, nateQuerySupport));
      
      Set<String> excludeDispositions = 
          nateQuerySupport.getFetchExcludeDispositions(nwCtx);
      // Nate rows whose nwData nwNateDisposition text is in the exclude set are dropped, with one
      // placeholder per disposition.
      if (!excludeDispositions.isEmpty()) {        
        queryCondition.append("AND ")
          .append(nwData)
          .append("->>'")
          .append("nwNateDisposition")
          .append("' NOT IN (");

        boolean first = true;
        for (String disposition : excludeDispositions) {
          if (!first) {
            queryCondition.append(",");
          }
          queryCondition.append("?");
          values.add(disposition);
          first = false;
        }
        queryCondition.append(") ");
      }
      
      // Ids from getPreviousPendingRowIds are kept out of the nate branch, and each id is bound
      // through the UUID check.
      if (!previousPendingRows.isEmpty()) {
        queryCondition.append(" AND ").append(nwId).append(" NOT IN (");
        boolean firstId = true;
        for (String id : previousPendingRows) {
          if (firstId) {
            queryCondition.append("?");
            firstId = false;
          } else {
            queryCondition.append(", ?");
          }
          checkValidUUIDAndAddToValues(id);
        }
        queryCondition.append(")");
      }
      
      queryCondition.append(") OR ("
          + "").append(nwNateId).append(" = ? AND ").append(nwId).append(" NOT IN (");
      checkValidUUIDAndAddToValues(NateRecordType.LIVE_NATE_ID);
      
      boolean firstId = true;
      for (String id : pendingRows) {
        if (firstId) {
          queryCondition.append("?");
          firstId = false;
        } else {
          queryCondition.append(", ?");
        }
        checkValidUUIDAndAddToValues(id);
      }
      queryCondition.append(")"
          + ")) ");
    } else {
      // With no pending rows only live rows are visible, using a single placeholder for the live
      // nate id.
      queryCondition.append(nwNateId).append(" = ? ");          
      checkValidUUIDAndAddToValues(NateRecordType.LIVE_NATE_ID);
    }
    
  }

  /**
   * Precedence is the explicit nateId, then the fetch, update and delete lookups in that order,
   * then the context's own nate id; if several flags are set, the first one checked wins.
   */
  private String getNateIdToUse(NwContext nwCtx, NateQuerySupport  nateQuerySupport) {
    if (nateId != null) {
      return nateId;
    }
    if (isFetch) {
      return nateQuerySupport.getFetchNateId(nwCtx);
    }
    if (isUpdate) {
      return nateQuerySupport.getUpdateNateId(nwCtx);
    }
    if (isDelete) {
      return nateQuerySupport.getDeleteNateId(nwCtx);
    }
    return nwCtx.getNateId();
  }
  
  /**
   * Renders one document level, turning each top-level entry into one condition and joining the
   * entries with AND. For example, {a:1, b:"x"} without an alias gives "cast (nwData->>'a' as
   * double precision) = ? AND cast (nwData->>'b' as text) = ?" with values 1 and "x".
   */
  private StringBuilder parseToStringHelper(Document doc) throws NwException {
    StringBuilder result = new StringBuilder();  
    int count = 0;

    for (Map.Entry<String, Object> entry : doc.entrySet()) {
      if (count > 0) {
        result.append(" AND ");
      }
      // Checking if there are logical operators
      if (entry.getKey().charAt(0) == '$') {
        // Keys starting with $ are logical operators, matched case-insensitively. Their value must
        // be a list of documents, and each document is rendered recursively, joined by OR or AND
        // and wrapped in "( ... )".
        switch (entry.getKey().toLowerCase()) {
          case "$or":
            int orCount = 0;
            result.append("( ");
            if (!(entry.getValue() instanceof List<?>)) {
              throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_OR_DOC_LIST);
            }
            for (Object orDoc : (List<?>) entry.getValue()) {
              if (!(orDoc instanceof Document)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_OR_DOCS);
              }
              if (orCount > 0) {
                result.append(" OR ");
              }
              result.append(parseToStringHelper((Document) orDoc));
              orCount++;
            }
            result.append(" )");
            break;
          case "$and":
            int andCount = 0;
            result.append("( ");
            if (!(entry.getValue() instanceof List<?>)) {
              throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_AND_DOC_LIST);
            }
            for (Object orDoc : (List<?>) entry.getValue()) {
              if (!(orDoc instanceof Document)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_AND_DOC_LIST);
              }
              if (andCount > 0) {
                result.append(" AND ");
              }
              result.append(parseToStringHelper((Document) orDoc));
              andCount++;
            }
            result.append(" )");
            break;
          default:
            throw new NwSysQueryException(
                NwSysQueryException.ErrorCode.UNRECOGNIZED_KEY_WORD, entry.getKey().toLowerCase());
        }
      } else if (entry.getValue() instanceof Document) {
          // A field mapped to a document carries an operator, and only the first entry of that
          // document in iteration order is read. For example, {a:{$gt:1,$lt:5}} renders only the
          // $gt, and an empty inner document is logged and rejected.
          Set<Map.Entry<String, Object>> docEntrySet = ((Document) entry.getValue()).entrySet();
          Iterator<Map.Entry<String, Object>> iter = docEntrySet.iterator();
          Map.Entry<String, Object> nextEntry = null;
          if (iter.hasNext()) {
            nextEntry = iter.next();
          } else {
            NwServerLogger.error(() -> "Error creating query in QueryConditionBuilder : " + entry.toString());
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.UNRECOGNIZED_KEY_WORD);
          }
          String key = nextEntry.getKey();
          Object value = nextEntry.getValue();
          String type = "";
          StringBuilder access;
          
          // Only fields used with an operator are recorded; the plain equality and Pattern
          // branches below do not call addFieldName. Unlike $or and $and, the operator names in
          // this switch are matched case-sensitively.
          addFieldName(entry.getKey());
          
          switch (key) {
            case "$in":
              if (!(value instanceof List<?>)) { 
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_IN_LIST);
              }
              // A list whose first element is a Pattern is rendered as an emptiness test that
              // matches null or blank values, and none of the list's values are bound.
              if (!((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Pattern) { 
                result.append("trim(cast (")
                    .append(getAccessString(entry.getKey(), false))
                    .append(" as text)) = '' IS NOT FALSE");  
                break;
              } else {
                result.append("cast (")
                    .append(getAccessString(entry.getKey(), false))
                    .append(" as ");
                int inCount = 0;
                // An empty list renders IN (null), which is never true, so no rows match and no
                // value is bound.
                if (((List<?>) value).isEmpty()) {
                  result.append(" text ) IN (null) ");
                  break;
                }
                for (Object tempVal : (List<?>) value) {
                  if (inCount > 0) {
                    result.append(",");
                  } else {
                    // The cast type comes from the first element only, and every later element is
                    // compared under that cast.
                    type = setType(tempVal);
                    result.append(type).append(") IN (");
                  }
                  // nwId strings go through the UUID check and other values are bound as given;
                  // date strings are not converted here, unlike in the comparison operators.
                  if (currentIsNwId && tempVal instanceof String) {
                    checkValidUUIDAndAddToValues((String) tempVal);
                  } else {
                    values.add(tempVal);
                  }
                  result.append("?");
                  inCount++;
                }
                if (inCount != 0) {
                  result.append(")");
                }
                break;
              }
            case "$nin":
              int ninCount = 0;
              result.append("cast (").append(getAccessString(entry.getKey(), false)).append(" as ");
              if (!(value instanceof List<?>)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_NIN_LIST);               
              }               
              // An empty list renders NOT IN (null), which is NULL for every row, so nothing
              // matches.
              if (((List<?>) value).isEmpty()) {
                result.append(" text ) NOT IN (null) ");
                break;
              }
              for (Object tempVal : (List<?>) value) {
                if (ninCount > 0) {
                  result.append(",");
                } else {
                  type = setType(tempVal);
                  result.append(type).append(") NOT IN (");
                }
                if (currentIsNwId && tempVal instanceof String) {
                  checkValidUUIDAndAddToValues((String) tempVal);
                } else {
                  values.add(tempVal);
                }
                result.append("?");
                ninCount++;
              }
              result.append(")");              
              break;
            // Comparing trimmed text to '' with IS NOT FALSE is true for blank strings and also
            // for missing keys, because NULL = '' is NULL and NULL IS NOT FALSE holds. $notempty's
            // IS FALSE therefore needs a non-null, non-blank value.
            case "$empty":
              result.append("trim(cast (")
                  .append(getAccessString(entry.getKey(), false))
                  .append(" as text)) = '' IS NOT FALSE");
              break;
            case "$notempty":
              result.append("trim(cast (")
                  .append(getAccessString(entry.getKey(), false))
                  .append(" as text)) = '' IS FALSE");
              break;
            case "$like":
              // * is the user's wildcard. For example, "Ab*" becomes "Ab%" and, after lowering and
              // the appended %, is bound as "ab%%", so a trailing % is always added.
              value = ((String) value).replace("*", "%");
              
              // A leading wildcard writes the token wildCard instead of ? and leaves its
              // replacement to the caller through wildCardReplaceList.
              if (((String) value).charAt(0) == '%') {
                wildCardReplaceList.add("lower(cast (" + getAccessString(entry.getKey(), false) 
                    + " as text)) LIKE wildCard");
                
                result.append("lower(cast (").append(getAccessString(entry.getKey(), false))
                    .append(" as text)) LIKE wildCard");  
                this.wildCard = true;
              } else {
                result.append("lower(cast (").append(getAccessString(entry.getKey(), false))
                    .append(" as text)) LIKE ?");
              }
              values.add(((String) value).toLowerCase() + "%");              
              break;
            case "$nocase":
              values.add(value);
              // The column is lowercased but the value is bound unchanged, so only a lowercase
              // value can match.
              result.append("lower(cast (").append(getAccessString(entry.getKey(), false)).append(" as text)) = ?");
              break;
            // Rows also match when the field is blank or missing, since a plain <> is NULL for a
            // missing key; for example, {status:{$ne:"x"}} also returns rows that have no status.
            case "$ne":
              access = getAccessString(entry.getKey(), false);
              type = setType(value);
                           
              result.append("( cast (").append(access).append(" as ").append(type)
                  .append(") <> ? or cast( ").append(access)
                  .append(" as text) = '' is not false )");
              
              // nwId strings bind as uuid, strings on the date audit columns are converted by
              // NwDateUtils.toSQLDateTime, and anything else is bound as is; $lt, $lte, $gt and
              // $gte use the same rule.
              if (currentIsNwId && value instanceof String) {
                checkValidUUIDAndAddToValues((String) value);
              } else if (currentIsDate && value instanceof String) {
                values.add(NwDateUtils.toSQLDateTime(value));
              } else {
                values.add(value);
              }
              
              break;
            case "$lt":
              access = getAccessString(entry.getKey(), false);
              type = setType(value);
              result.append("cast (").append(access).append(" as ").append(type)
                  .append(") < ?");
              
              if (currentIsNwId && value instanceof String) {
                checkValidUUIDAndAddToValues((String) value);
              } else if (currentIsDate && value instanceof String) {
                values.add(NwDateUtils.toSQLDateTime(value));
              } else {
                values.add(value);
              }
              break;
            // $le is accepted as an alias of $lte, just as $ge is of $gte.
            case "$le":
            case "$lte":
              access = getAccessString(entry.getKey(), false);
              type = setType(value);
              result.append("cast (").append(access).append(" as ").append(type)
                  .append(") <= ?");
              
              if (currentIsNwId && value instanceof String) {
                checkValidUUIDAndAddToValues((String) value);
              } else if (currentIsDate && value instanceof String) {
                values.add(NwDateUtils.toSQLDateTime(value));
              } else {
                values.add(value);
              }
              break;
            case "$gt":
              access = getAccessString(entry.getKey(), false);
              type = setType(value);
              result.append("cast (").append(access).append(" as ").append(type)
                  .append(") > ?");
              if (currentIsNwId && value instanceof String) {
                checkValidUUIDAndAddToValues((String) value);
              } else if (currentIsDate && value instanceof String) {
                values.add(NwDateUtils.toSQLDateTime(value));
              } else {
                values.add(value);
              }
              break;
            case "$ge":
            case "$gte":
              access = getAccessString(entry.getKey(), false);
              type = setType(value);
              result.append("cast (").append(access).append(" as ").append(type)
                  .append(") >= ?");
              if (currentIsNwId && value instanceof String) {
                checkValidUUIDAndAddToValues((String) value);
              } else if (currentIsDate && value instanceof String) {
                values.add(NwDateUtils.toSQLDateTime(value));
              } else {
                values.add(value);
              }
              break;
            case "$multi":              
              // isMulti requests nwData->'key' as jsonb, because ?| works on jsonb rather than
              // text. The driver reads the doubled ?? as a literal ? rather than as a placeholder,
              // and ?| is true when any listed string is a top-level key or array element.
              access = getAccessString(entry.getKey(), true);
              result.append(access).append(" ??| array[");
              if (!(value instanceof List<?>)) {
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_MULTI_LIST);
              }               
              int mulitCount = 0;
              for (Object tempVal : (List<?>) value) {
                if (mulitCount > 0) {
                  result.append(",");                 
                }
                values.add(tempVal);
                result.append("?");
                mulitCount++;
              }
              result.append("]");
              break;
            // The negation of $multi: true only when none of the listed strings is present.
            case "$multini":              
              access = getAccessString(entry.getKey(), true);
              result.append("NOT ( ").append(access).append(" ??| array[");
              if (!(value instanceof List<?>)) {
                
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_MULTINI_LIST);
              }               
              int multiniCount = 0;
              for (Object tempVal : (List<?>) value) {
                if (multiniCount > 0) {
                  result.append(",");                 
                }
                values.add(tempVal);
                result.append("?");
                multiniCount++;
              }              
              result.append("])"); 
              // NOT ( nwData->'nwListTest1' ??| array['Factory','Myanmar'] )
              break;
            // ?& requires every listed string to be present as a top-level key or array element.
            case "$multiand":              
              access = getAccessString(entry.getKey(), true);
              result.append(access).append(" ??& array[");
              if (!(value instanceof List<?>)) {                
                throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_VAL_AFTER_MULTIAND_LIST);
              }               
              int mulitandCount = 0;
              for (Object tempVal : (List<?>) value) {
                if (mulitandCount > 0) {
                  result.append(","); 
                }
                values.add(tempVal);
                result.append("?");
                mulitandCount++;
              }              
              result.append("]"); 
              break;
            default:
              throw new NwSysQueryException(
                  NwSysQueryException.ErrorCode.UNRECOGNIZED_KEY_WORD, entry.getKey().toLowerCase());
          }          
      } else if (entry.getValue() instanceof Pattern) {
        // Filter is using JS regex, need to convert to SQL LIKE
        String value = ((Pattern) entry.getValue()).pattern().substring(1).toLowerCase();
        // The first character of the pattern is dropped and the rest is lowercased; for example,
        // "^Abc" is bound as "abc%" in a prefix LIKE on lowercased text.
        values.add(value + "%");
        result.append("lower(cast (")
        .append(getAccessString(entry.getKey(), false)).append(" as text)) LIKE ?");
      } else {
          // A plain value means equality. The access string must be computed before setType so
          // that the nwId and date flags reflect this key.
          StringBuilder  access = getAccessString(entry.getKey(), false);
          String type = setType(entry.getValue());
          
          if (currentIsNwId && entry.getValue() instanceof String) {
            checkValidUUIDAndAddToValues((String) entry.getValue());
          } else if (currentIsDate && entry.getValue() instanceof String) {
            values.add(NwDateUtils.toSQLDateTime(entry.getValue()));
          } else {
            values.add(entry.getValue());
          }
          // false also matches blank or missing fields, because for a missing key access = '' is
          // NULL and IS NOT FALSE makes it true. Only one value is bound, since the second test
          // has no placeholder.
          if (StringUtils.equals("boolean", type) 
              && !((Boolean) entry.getValue())) {
            // May have an empty text field and trying to query on a false.
            result.append("( cast (").append(access).append(" as ").append(type).append(")")
              .append(" = ? or ").append(access)
              .append(" = '' is not false )");  
          } else {
            result.append("cast (").append(access).append(" as ").append(type).append(")")
              .append(" = ?");
          }
      }
      
      count++;
    }
    return result;
  }
  
  /**
   * Resolves a filter key to the SQL expression it reads. Audit and nwi-prefixed keys are used as
   * column names, dotted keys become the text path nwData#>>'{a, b}', and other keys read
   * nwData->>'key', or ->'key' as jsonb when isMulti. For example, with alias "t", "status" gives
   * t.nwData->>'status', and "c#addr.city" gives c.nwData#>>'{addr, city}'.
   */
  private StringBuilder getAccessString(String key, boolean isMulti) throws NwException {
    StringBuilder result = new StringBuilder();
    // The flags describe only the key being resolved, so they are cleared first, and callers read
    // them right after this returns.
    currentIsDate = false;
    currentIsNwId = false;
    
    // The '#' form carries its own alias, so the builder's alias is used only without it.
    if (alias != null && !key.contains("#")) {
      result.append(alias).append(".");
    }
    
    String aliasForComplexQueries = null;
    
    // Complex query
    if (key.contains("#")) {
      String[] parts = key.split("#");
      // A key with no part after '#', such as "#" or "abc#", splits into fewer than two parts and
      // is rejected; in "a#b#c" only "b" is used as the key.
      if (parts.length <= 1) {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.BAD_COMPLEX_QUERY_STRING);
      }
      key = parts[1];
      aliasForComplexQueries = parts[0];
      if (!SQL_IDENTIFIER.matcher(aliasForComplexQueries).matches()) {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.BAD_COMPLEX_QUERY_STRING);
      }
    }
    
    if (key.contains(".")) {
      String[] fields = key.split("\\.");
      result.append("nwData#>>'{");
      for (int i = 0; i < fields.length; i++) {
        if (i > 0) {
          result.append(", ");
        }
        result.append(escapeLiteral(fields[i]));
      }
      result.append("}'");
    } else {
      // The "nw" test is case-sensitive while the rest compares in lowercase, so "nwId" and
      // "nwCreatedDate" map to columns, whereas "NwId" is read from nwData.
      if (key.startsWith("nw") && 
          (key.toLowerCase().startsWith("nwi") || Arrays.asList(nwAudit).contains(key.toLowerCase()))) {
        if (StringUtils.equalsAnyIgnoreCase(key.toLowerCase(), new CharSequence[] { "nwid", "nwnateid" } )) {
          currentIsNwId = true;
        } else if (Arrays.asList(nwDates).contains(key.toLowerCase())) {
          currentIsDate = true;
        } else if (key.equalsIgnoreCase("nwAuditNwId")) {
          // nwAuditNwId is read from the column named without the nw prefix, AuditNwId.
          key = key.substring(2);
        }
        // Column names are spliced in unquoted, so anything that is not a plain identifier is
        // rejected; for example, "nwi-x" throws.
        if (!SQL_IDENTIFIER.matcher(key).matches()) {
          throw new NwSysQueryException(NwSysQueryException.ErrorCode.UNRECOGNIZED_KEY_WORD, key);
        }
        result.append(key);
      } else {
        if (isMulti) {
          result.append("nwData->'").append(escapeLiteral(key)).append("'");
        } else {
          result.append("nwData->>'").append(escapeLiteral(key)).append("'");
        }
      }
    }
    if (aliasForComplexQueries != null) {
      result = new StringBuilder(aliasForComplexQueries).append(".").append(result);
    }
    
    return result;
  }
  
  /**
   * Doubles single quotes so a key can sit inside a SQL string literal; for example, it's becomes
   * it''s.
   */
  private static String escapeLiteral(String value) {
    return value.replace("'", "''");
  }
  
  /**
   * Add the key name to the list of fields to fetch from the db when there is query
   */
  private void addFieldName(String key) throws NwException {
    // We want the reference and not the value if there is one
    // This is a complex query
    if (key.contains("#")) {
      // As in getAccessString, the part before '#' is the alias; it is dropped here because only
      // the field name is recorded.
      String[] parts = key.split("#");
      if (parts.length <= 1) {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.BAD_COMPLEX_QUERY_STRING);
      }
      key = parts[1];
    }
    
    // Mirrors the key handling of getAccessString without alias or SQL syntax: nwAuditNwId loses
    // its nw prefix, and a dotted key is stored as its parts joined by ", " followed by "}'".
    StringBuilder result = new StringBuilder();
    
    if (key.contains(".")) {
      String[] fields = key.split("\\.");
      for (int i = 0; i < fields.length; i++) {
        if (i > 0) {
          result.append(", ");
        }
        result.append(fields[i]);
      }
      result.append("}'");
    } else {
      if (key.startsWith("nw") && 
          (key.toLowerCase().startsWith("nwi") || Arrays.asList(nwAudit).contains(key.toLowerCase()))) {
        if (key.equalsIgnoreCase("nwAuditNwId")) {
          key = key.substring(2);
        }
        result.append(key);
      } else {
        result.append(key);
      }
    }
    dataFields.add(result.toString());
  }
  
  private String setType(Object value) throws NwException {
    // nwId keys always cast to uuid whatever the value, and a null value casts to text. Integer,
    // Long and Double all compare as double precision, and a date key forces timestamp with time
    // zone for any non-numeric value. Other types, such as Float or a list, throw.
    if (currentIsNwId) {
      return "uuid";
    }
    if (value == null) {
      return "text";
    }
    String result = "";
    if (value instanceof Integer || value instanceof Long || value instanceof Double) {
      result = "double precision";
    } else if (value instanceof String && !currentIsDate) {
      result = "text";
    } else if (value instanceof Date || currentIsDate) {
      result = "timestamp with time zone";
    } else if (value instanceof Boolean) {
      result = "boolean";
    } else {
      throw new NwSysQueryException(NwSysQueryException.ErrorCode.UNRECOGNIZED_DATA_TYPE_IN_QUERY,
          value.getClass().getSimpleName());      
    }
    return result;
  }
  
  private void checkValidUUIDAndAddToValues(String value) throws NwException {

    // Null, empty or malformed values, meaning anything not in the 8-4-4-4-12 hex form, are bound
    // as SQL null rather than rejected. Matching values are bound as a PGobject of type uuid so
    // the driver sends them typed.
    if (value == null || StringUtils.isEmpty(value) || !value.matches(
        "^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")) {
      values.add(null);
    } else {
      PGobject useUUID = new PGobject();
      useUUID.setType("uuid");
      try {
        useUUID.setValue(value);
      } catch (Exception ex) {
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_GENERATING_UUID);
      }
      values.add(useUUID);
    }            
  }
  /**
   * Builder for QueryConditionBuilder.
   */ 
  public static class Builder {

    /**
     * The defaults leave tenancy and nate filtering on, with no alias, table or explicit nate id.
     */
    private boolean base = false;
    private boolean skipTenancy = false;
    private boolean add = false;
    private boolean skipNateProcessing = false;
    private String table = null;
    private String alias = null;
    private boolean includeNateDeleted = false;
    private boolean isFetch = false;
    private boolean isUpdate = false;
    private boolean isDelete = false;

    private String nateId = null;

    /**
     * Each call creates a new instance from the current settings and the given context, so one
     * Builder can produce several conditions.
     */
    public QueryConditionBuilder build(NwContext ctx) {
      return new QueryConditionBuilder(ctx, this);
    }

    public Builder base(boolean base) {
      this.base = base;
      return this;
    }

    public Builder skipTenancy(boolean skip) {
      this.skipTenancy = skip;
      return this;
    }

    public Builder add(boolean add) {
      this.add = add;
      return this;
    }

    public Builder skipNateProcessing(boolean skip) {
      this.skipNateProcessing = skip;
      return this;
    }

    public Builder table(String table) {
      this.table = table;
      return this;
    }

    public Builder alias(String alias) {
      this.alias = alias;
      return this;
    }

    public Builder isFetch(boolean flag) {
      this.isFetch = flag;
      return this;
    }

    public Builder isUpdate(boolean flag) {
      this.isUpdate = flag;
      return this;
    }

    public Builder isDelete(boolean flag) {
      this.isDelete = flag;
      return this;
    }

    public Builder nateId(String id) {
      this.nateId = id;
      return this;
    }
    
    public Builder includeNateDeleted(boolean flag) {
      this.includeNateDeleted = flag;
      return this;
    }

  }

}
