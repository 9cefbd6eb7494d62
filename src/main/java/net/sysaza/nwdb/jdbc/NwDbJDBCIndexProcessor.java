/*
 * Reads a PostgreSQL table's index definitions from pg_indexes, parses each definition text back
 * into NwDbIndex objects, and reconciles them against a wanted list by dropping extra indexes and
 * creating missing ones. getIndexes fills the shared indexesOnTheTable list, and both
 * createIndexes and dropAllIndexesOnTable call it first so they work on a fresh snapshot. Every
 * DDL statement opens its own NwDbJDBCConnection from the base connection's context, database and
 * test flag. It sets a statement timeout when the context is async, turns autocommit on for the
 * statement, and sets it back to false before the connection closes. A failure on a single index
 * drop or create is added to a caller-supplied collection so the remaining indexes are still
 * processed, while connection and autocommit failures are thrown at once.
 */
package net.sysaza.nwdb.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbField;
import net.sysaza.nwdb.nwdbimpl.NwDbIndex;
import net.sysaza.nwdb.nwdbimpl.NwDbIndexField;
import net.sysaza.nwdb.nwdbimpl.NwDbTable;
import net.sysaza.nwdb.nwdbimpl.SortNullOptionHandler;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbJDBCIndexProcessor {
  private final NwDbTable dbTable;
  /**
   * The wanted set of indexes; createIndexes compares it with the fetched list through contains,
   * so the result depends on NwDbIndex equality.
   */
  private final List<NwDbIndex> refreshIndexList;
  private final NwDbJDBCConnection baseConnection;
  /**
   * For async contexts, picks the maximum statement timeout (true) or the index timeout (false).
   * In createIndex it also decides whether CONCURRENTLY is used outside test configuration.
   */
  private final boolean maxWait;
  /**
   * Null until getIndexes or the setter runs; each getIndexes call replaces it with a new list.
   */
  private List<NwDbIndex> indexesOnTheTable;

  public NwDbJDBCIndexProcessor(final @NonNull NwDbTable inDbTable,
    final @NonNull List<NwDbIndex> inRefreshIndexList,
    final @NonNull NwDbConnection inConnection, final boolean inMaxWait) throws NwException {
    Objects.requireNonNull(inDbTable, "Error : inDbTable is null in NwDbJDBCIndexProcessor!");
    Objects.requireNonNull(inRefreshIndexList,
      "Error : inRefreshIndexList is null in NwDbJDBCIndexProcessor!");
    Objects.requireNonNull(inConnection, "Error : inConnection is null in NwDbJDBCIndexProcessor!");
    // A JDBC connection is required because its context, database and test flag are reused to open
    // a separate connection for every statement.
    if (!(inConnection instanceof NwDbJDBCConnection)) {
      throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_CONN);
    }

    this.dbTable = inDbTable;
    this.refreshIndexList = inRefreshIndexList;
    this.baseConnection = (NwDbJDBCConnection) inConnection;
    this.maxWait = inMaxWait;
  }

  public List<NwDbIndex> getIndexesOnTheTable() {
    return indexesOnTheTable;
  }

  public void setIndexesOnTheTable(List<NwDbIndex> indexesOnTheTable) {
    this.indexesOnTheTable = indexesOnTheTable;
  }

  /**
   * Refreshes the index list, then drops each index. When an index name contains "_pkey", its
   * primary key constraint is dropped first and dropIndex still runs for it, where IF EXISTS keeps
   * an already removed index from raising an error. Drop errors are gathered and thrown together
   * as one exception with messages in the given locale, but a constraint drop failure is thrown at
   * once and stops the loop.
   */
  public void dropAllIndexesOnTable(Locale locale) throws NwException {
    List<NwException> indexErrors = new ArrayList<>();
    getIndexes();
    String primaryKeyName = "";
    for (NwDbIndex index : indexesOnTheTable) {
      if (index.getDbIndexName().contains("_pkey")) {
        primaryKeyName = index.getDbIndexName();
        dropPrimaryKeyContraint(primaryKeyName);
      }
      dropIndex(index, indexErrors);
    }
    if (!indexErrors.isEmpty()) {
      throw new NwSysJDBCException(TableSchemaDDLSync.generateCausedBy(indexErrors),
        NwSysJDBCException.ErrorCode.LIST_OF_INDEX_ERRORS, this.dbTable.getTableName(),
        TableSchemaDDLSync.compileErrorMessages(indexErrors, locale));
    }
  }

  /**
   * An empty or null name does nothing. Otherwise the statement is ALTER TABLE schema.table DROP
   * CONSTRAINT name, run on its own connection.
   */
  private void dropPrimaryKeyContraint(String name) throws NwException {
    if (StringUtils.isEmpty(name)) {
      return;
    }
    StringBuilder sql = new StringBuilder("ALTER TABLE ")
      .append(dbTable.getTableNameWithSchema())
      .append(" DROP CONSTRAINT ")
      .append(name);

    try (NwDbJDBCConnection connection = new NwDbJDBCConnection(baseConnection.getCtx(),
      baseConnection.dbDataBase, baseConnection.isTest)) {
      // Timeouts are only changed when the connection has a context and that context is async;
      // otherwise the connection keeps its default.
      if ((null != connection.getCtx() && connection.getCtx().isAsync())) {
        if (maxWait) {
          connection.setMaxStatementTimeout();
        } else {
          connection.setIndexStatementTimeout();
        }
      }
      try {
        // The constraint drop commits by itself. Autocommit is switched back to false below so the
        // connection is left in manual-commit mode.
        connection.setAutoCommit(true);
      } catch (NwException ex) {
        NwServerLogger.error("Unable to get connection " + ex.getMessage(), ex);
        throw new NwSysJDBCException(ex, true,
          NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);
      }
      try (PreparedStatement stmt = connection.dbConnect.prepareStatement(sql.toString())) {
        stmt.executeUpdate();
      } catch (SQLException ex) {
        NwServerLogger.error(
          "Error dropping primary key constraint " + name + ": " + ex.getMessage() + " "
            + ex.getSQLState(), ex);
        // A failed constraint drop is thrown immediately rather than collected, using the
        // ERROR_GETTING_INDEXES code with the table name.
        throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_GETTING_INDEXES,
          dbTable.getTableName());
      }
      try {
        connection.setAutoCommit(false);
      } catch (NwException ex) {
        NwServerLogger.error("Unable to get connection " + ex.getMessage(), ex);
        throw new NwSysJDBCException(ex, true,
          NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);
      }
    }
  }

  /**
   * Queries pg_indexes with lowercased schema and table names, because PostgreSQL stores unquoted
   * identifiers in lowercase. Each indexdef row is parsed into an NwDbIndex holding its
   * uniqueness, type, names and parsed fields.
   */
  public void getIndexes() throws NwException {
    indexesOnTheTable = new ArrayList<>();
    String schemaName = dbTable.getSchema().toLowerCase();
    String tableName = dbTable.getTableName().toLowerCase();
    StringBuilder sql = new StringBuilder(
      "select indexdef from pg_indexes where schemaname = ? and tablename = ?");
    try (NwDbJDBCConnection connection = new NwDbJDBCConnection(baseConnection.getCtx(),
      baseConnection.dbDataBase, baseConnection.isTest)) {
      try (PreparedStatement stmt = connection.dbConnect.prepareStatement(sql.toString())) {
        stmt.setString(1, schemaName);
        stmt.setString(2, tableName);
        try (ResultSet rs = stmt.executeQuery()) {
          String statement = "";
          while (rs.next()) {
            statement = rs.getString("indexdef");
            if (statement == null) {
              NwServerLogger.error(
                "Error statement is null in getIndexes: " + sql.toString());
              // This exception is caught by the outer catch below, logged again and rethrown as
              // ERROR_GETTING_INDEXES.
              throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.ERROR_STMT_NULL,
                sql.toString());
            }
            boolean unique = false;
            // The spaces around UNIQUE match the keyword in "CREATE UNIQUE INDEX" and not a name
            // that only contains those letters.
            if (statement.contains(" UNIQUE ")) {
              unique = true;
            }
            NwDbConstants.IndexType indexType = NwDbConstants.IndexType.BTREE;
            // The definition text reads "USING gin (", so this substring marks a GIN index; any
            // other method is treated as BTREE.
            if (statement.contains("gin (")) {
              indexType = NwDbConstants.IndexType.GIN;
            }
            // The first uppercase X is the one in "INDEX", because neither "CREATE " nor "UNIQUE "
            // contains one; adding 2 skips "X " so the index name comes first. For "CREATE INDEX
            // t_f ON s.t USING btree (a, b)" this leaves "t_f ON s.t USING btree (a, b)".
            int begin = statement.indexOf('X') + 2;
            statement = statement.substring(begin);
            String[] statementParsed = statement.split(" ");
            String dbIndexName = statementParsed[0];
            // The part after the first underscore becomes the nw name, so "t_f" gives "f". A name
            // with no underscore is kept whole, since indexOf returns -1 and the substring starts
            // at 0.
            String nwIndexName = dbIndexName.substring(dbIndexName.indexOf('_') + 1);
            int index = statement.indexOf('(');
            // Keeps what lies between the first '(' and the last character, which drops the
            // closing parenthesis. "(a, b)" gives "a, b", which is then split on ", " into one
            // field per column expression.
            statement = statement.substring(index + 1, statement.length() - 1);
            List<NwDbIndexField> fieldList = new ArrayList<>();
            if (statement.contains(", ")) {
              String[] fields = statement.split(", ");
              for (String s : fields) {
                fieldList.add(buildNwDbIndexField(s));
              }
            } else {
              fieldList.add(buildNwDbIndexField(statement));
            }
            indexesOnTheTable.add(new NwDbIndex(fieldList, unique, indexType, dbIndexName,
              nwIndexName));
          }
        } catch (SQLException ex) {
          NwServerLogger.error("Error getting indexes in table " + this.dbTable.getTableName()
            + ": " + ex.getMessage(), ex);
          throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_GETTING_INDEXES,
            dbTable.getTableName());
        }
      } catch (Exception ex) {
        NwServerLogger.error("Error getting indexes in table " + this.dbTable.getTableName()
          + ": " + ex.getMessage(), ex);
        throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_GETTING_INDEXES,
          dbTable.getTableName());

      }
    }
  }

  /**
   * Chooses a parse by the operator found in the expression. "->" is a top-level nwData key with
   * its own cast type. "#>" is a two-level path whose first part becomes an OBJECT parent field.
   * Anything else is an audit column treated as TEXT. Collation, sort order, text_pattern_ops and
   * null order are then read from the same text.
   */
  private NwDbIndexField buildNwDbIndexField(String rawField) throws NwException {
    // The lower flag is true whenever the expression contains "lower(".
    boolean lower = stripBeginningModifiers(rawField);
    NwDbField parentField = null;
    String fieldName = null;
    NwDbConstants.DbFieldType dbFieldType = null;
    if (rawField.contains("->")) {
      fieldName = getFieldName(rawField);
      dbFieldType = getFieldType(rawField);
    } else if (rawField.contains("#>")) {
      parentField = getParentField(rawField, this.dbTable);
      fieldName = getFieldNameForCompositeField(rawField);
      dbFieldType = getFieldTypeForCompositeField(rawField);
    } else {
      fieldName = getFieldNameForAuditField(rawField);
      dbFieldType = NwDbConstants.DbFieldType.TEXT;
    }
    NwDbConstants.Collate collate = getCollateFromRawField(rawField);
    NwDbConstants.SortOrder order = getAscDescFromRawField(rawField);
    boolean text_pattern_ops = getEndingModifiersFromRawField(rawField);

    boolean sortNullOrderSpecified = getHasSortNullOrderSpecified(rawField, dbFieldType);
    return new NwDbIndexField(this.dbTable, fieldName,
      getFieldTypeFromDbFieldType(dbFieldType), dbFieldType, parentField, order, lower,
      text_pattern_ops, collate, sortNullOrderSpecified);
  }

  /**
   * Only TEXT, DOUBLE_PRECISION and BOOLEAN map to data types; any other DbFieldType value throws
   * UNSUPPORTED_FIELD_TYPE.
   */
  private NwDataFieldType getFieldTypeFromDbFieldType(NwDbConstants.DbFieldType dbFieldType)
    throws NwException {
    switch (dbFieldType) {
      case TEXT:
        return NwDataFieldType.TEXT;
      case DOUBLE_PRECISION:
        return NwDataFieldType.NUMBER;
      case BOOLEAN:
        return NwDataFieldType.TRUEFALSE;
      default:
        throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.UNSUPPORTED_FIELD_TYPE,
          dbFieldType.toString());
    }
  }

  private static NwDbConstants.Collate getCollateFromRawField(String rawField) {
    /**
     * rawField format is " COLLATE \"nwEnglish\" text_pattern_ops"
     */
    if (rawField.contains(" COLLATE ")) {
      // Adding 9 skips the length of " COLLATE ". The token runs up to the next space, or to the
      // end when no space follows. It is compared case-insensitively with nwEnglish's string form,
      // and anything else, including no COLLATE clause, gives None.
      int startIndex = rawField.indexOf(" COLLATE ");
      startIndex += 9;
      int endIndex = rawField.indexOf(' ', startIndex);
      if (endIndex == -1) {
        endIndex = rawField.length();
      }
      String rawCollate = rawField.substring(startIndex, endIndex);

      if (StringUtils.equalsIgnoreCase(rawCollate, NwDbConstants.Collate.nwEnglish.toString())) {
        return NwDbConstants.Collate.nwEnglish;
      }
    }
    return NwDbConstants.Collate.None;
  }

  private static boolean getEndingModifiersFromRawField(String rawField) {
    return (rawField.contains("text_pattern_ops"));
  }

  /**
   * DOUBLE_PRECISION fields never report a null order. TEXT and BOOLEAN report one when NULLS
   * FIRST or NULLS LAST appears, or when gin_trgm_ops appears and nulls-first indexing is enabled.
   * Other types throw.
   */
  private static boolean getHasSortNullOrderSpecified(String rawField,
                                                      NwDbConstants.DbFieldType dbFieldType)
    throws NwException {
    switch (dbFieldType) {
      case TEXT:
      case BOOLEAN: {
        boolean nullSpecified = rawField.contains("NULLS FIRST") || rawField.contains("NULLS LAST");
        boolean ginIndexOverride = rawField.contains("gin_trgm_ops");

        // A gin index only counts as having a null order when nulls-first indexing is enabled.
        SortNullOptionHandler sortNull = new SortNullOptionHandler();
        if (ginIndexOverride && !sortNull.isIndexNullFirstEnabled()) {
          ginIndexOverride = false;
        }
        return (nullSpecified || ginIndexOverride);
      }
      case DOUBLE_PRECISION:
        return false;
      default:
        throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.UNSUPPORTED_FIELD_TYPE,
          dbFieldType.toString());
    }
  }

  private static NwDbConstants.SortOrder getAscDescFromRawField(String rawField) {
    // Any " DESC" in the expression selects DESC, so "nwbidid DESC NULLS LAST" gives DESC;
    // everything else is ASC.
    if (rawField.contains(" DESC")) {
      return NwDbConstants.SortOrder.DESC;
    }
    return NwDbConstants.SortOrder.ASC;
  }

  private static boolean stripBeginningModifiers(String rawField) {
    return rawField.contains("lower(");
  }

  private static String getFieldNameForAuditField(String rawField) {
    //CHECKSTYLE:OFF
    /*Ex.
    "((id)::text COLLATE \"nwEnglish\") text_pattern_ops" gives id*/
    //CHECKSTYLE:ON
    if (rawField.contains(")")) {
      // Trace: "((id)::text ...)" is cut at its first ')' to "((id", has no space to cut at, and
      // after its last '(' becomes "id". "nwbidid DESC" has no parentheses and is cut at the space
      // to "nwbidid".
      rawField = rawField.substring(0, rawField.indexOf(')'));
    }
    if (rawField.contains(" ")) {
      rawField = rawField.substring(0, rawField.indexOf(' '));
    }
    if (rawField.contains("(")) {
      rawField = rawField.substring(rawField.lastIndexOf('(') + 1, rawField.length());
    }
    return rawField;
  }

  private static String getFieldName(String rawField) {
    // The field name is the quoted key after the last '>' and before the first ':'.
    int startIndex = rawField.lastIndexOf('>');
    int endIndex = rawField.indexOf(':');

    // For "(nwdata -> 'abc'::text)", lastIndexOf('>') + 3 skips "> '" and lands on 'a'. The first
    // ':' minus 1 excludes the closing quote, giving "abc".
    return (rawField.substring(startIndex + 3, endIndex - 1));
  }

  private static String getFieldNameForCompositeField(String rawField) throws NwException {
    // The path after '#>' looks like '{parent,child}'; the child name is returned.
    int startIndex = rawField.lastIndexOf('>');
    int endIndex = rawField.indexOf(':');
    // For "(nwdata #> '{p,c}'::text[])", +4 skips "> '{" and -2 drops "'}" before the first ':',
    // leaving "p,c". A path that does not split into exactly two parts throws INVALID_OBJECT_INDEX
    // with the part count.
    String compositeField = rawField.substring(startIndex + 4, endIndex - 2);
    String[] parts = compositeField.split(",");
    if (parts.length != 2) {
      throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_OBJECT_INDEX,
        Integer.toString(parts.length));
    }
    return parts[1];
  }

  private static NwDbConstants.DbFieldType getFieldTypeForCompositeField(String rawField) {
    // The type follows the last '::', without a trailing '[]'.

    String fieldTypeAsString;
    // When "[]" follows the last "::", the type ends two characters before the first ')' in the
    // whole expression, which drops the "[]". Otherwise it ends at the first ')' after the "::".
    if (rawField.substring(rawField.lastIndexOf("::") + 2).contains("[]")) {
      fieldTypeAsString = rawField.substring(rawField.lastIndexOf("::") + 2,
        rawField.indexOf(')') - 2);
    } else {
      fieldTypeAsString = rawField.substring(rawField.lastIndexOf("::") + 2,
        rawField.indexOf(')', rawField.lastIndexOf("::") + 2));
    }

    return getDbFieldTypeFromString(fieldTypeAsString);
  }

  private static NwDbField getParentField(String rawField, NwDbTable dbTable) throws NwException {
    // The path after '#>' looks like '{parent,child}'; the parent becomes an object field.
    int startIndex = rawField.lastIndexOf('>');
    int endIndex = rawField.indexOf(':');
    // Unlike the child parse, the braces are kept here, so "{p,c}" splits into "{p" and "c}".
    // Dropping the first character of the first part gives the parent name "p".
    String compositeField = rawField.substring(startIndex + 3, endIndex - 1);
    String[] parts = compositeField.split(",");
    if (parts.length != 2) {
      throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_OBJECT_INDEX,
        Integer.toString(parts.length));
    }
    String parentFieldName = parts[0].substring(1);
    // The parent is built as an OBJECT field of this table with null as the last argument.
    return new NwDbField(dbTable, parentFieldName, NwDataFieldType.OBJECT, null);
  }

  private static NwDbConstants.DbFieldType getFieldType(String rawField) {
    // The type is the text between the last '::' and the next ')'.
    String fieldTypeAsString = rawField.substring(rawField.lastIndexOf("::") + 2,
      rawField.indexOf(')', rawField.lastIndexOf("::") + 2));
    return getDbFieldTypeFromString(fieldTypeAsString);
  }

  private static NwDbConstants.DbFieldType getDbFieldTypeFromString(String fieldTypeAsString) {
    switch (fieldTypeAsString.toLowerCase()) {
      case "double precision":
        return NwDbConstants.DbFieldType.DOUBLE_PRECISION;
      case "text":
        return NwDbConstants.DbFieldType.TEXT;
      case "boolean":
        return NwDbConstants.DbFieldType.BOOLEAN;
      // Unrecognised type names fall back to TEXT, so this parse never produces any other
      // DbFieldType.
      default:
        return NwDbConstants.DbFieldType.TEXT;
    }
  }

  /**
   * Fetches the current indexes and drops each one not in the wanted list, then creates each
   * wanted index not in the fetched list. Both passes use the snapshot taken at the start. Drop
   * and create errors go into indexErrors and do not stop either loop.
   */
  public void createIndexes(Collection<NwException> indexErrors) throws NwException {
    getIndexes();
    for (NwDbIndex index : indexesOnTheTable) {
      if (!refreshIndexList.contains(index)) {
        dropIndex(index, indexErrors);
      }
    }
    for (NwDbIndex index : this.refreshIndexList) {
      if (!indexesOnTheTable.contains(index)) {
        createIndex(index, indexErrors);
      }
    }
  }

  /**
   * Builds "CREATE [UNIQUE ]INDEX [CONCURRENTLY ]name ON schema.table USING type (fields)" and
   * runs it with autocommit on. PostgreSQL rejects concurrent index builds inside a transaction
   * block. A failing statement is recorded in indexErrors instead of thrown.
   */
  public void createIndex(NwDbIndex index, Collection<NwException> indexErrors)
    throws NwException {
    NwServerLogger
      .trace(() -> String.format("Creating index %s on table %s",
        index.getDbIndexName(),
        dbTable.getTableNameWithSchema()));
    try (NwDbJDBCConnection connection = new NwDbJDBCConnection(baseConnection.getCtx(),
      baseConnection.dbDataBase, baseConnection.isTest)) {
      if ((null != connection.getCtx() && connection.getCtx().isAsync())) {
        if (maxWait) {
          connection.setMaxStatementTimeout();
        } else {
          connection.setIndexStatementTimeout();
        }
      }
      try {
        connection.setAutoCommit(true);
      } catch (NwException ex) {
        NwServerLogger.error("Unable to get connection " + ex.getMessage(), ex);
        throw new NwSysJDBCException(ex, true,
          NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);
      }

      StringBuilder sqlIndex = new StringBuilder("CREATE ");
      if (index.isUnique()) {
        sqlIndex.append("UNIQUE ");
      }
      String concurrent = "CONCURRENTLY ";
      // CONCURRENTLY is used only when the configuration is not test and maxWait is true; in every
      // other case the index is built with a plain CREATE INDEX.
      if (ConfigProperties.getIsTest()) {
        concurrent = "";
      } else if (!(maxWait)) {
        concurrent = "";
      }
      sqlIndex.append("INDEX " + concurrent).append(index.getDbIndexName());
      sqlIndex.append(" ON ");
      sqlIndex.append(dbTable.getTableNameWithSchema());
      sqlIndex.append(" USING ");
      sqlIndex.append(index.getIndexType());
      sqlIndex.append(" (");
      // The counter puts ", " between field expressions and nothing before the first, so fields a
      // and b give "(a, b)".
      int count = 0;
      for (NwDbIndexField dbIndexField : index.getFieldList()) {
        if (count > 0) {
          sqlIndex.append(", ").append(getIndexFieldString(dbIndexField, index));
        } else {
          sqlIndex.append(getIndexFieldString(dbIndexField, index));
        }
        count++;
      }
      sqlIndex.append(")");

      try (PreparedStatement stmt = connection.dbConnect
        .prepareStatement(sqlIndex.toString())) {
        stmt.executeUpdate();
        NwServerLogger
          .trace(() -> String.format("Finished creating index %s on table %s",
            index.getDbIndexName(),
            dbTable.getTableNameWithSchema()));
      } catch (Exception ex) {
        NwServerLogger.error("Error creating index " + dbTable.getTableName() + "_"
          + index.getNwIndexName() + ": " + ex.getMessage(), ex);
        indexErrors.add(
          new NwSysJDBCException(ex, true,
            NwSysJDBCException.ErrorCode.SINGLE_INDEX_ERROR, dbTable.getTableName(),
            index.getNwIndexName()));
      }
      try {
        connection.setAutoCommit(false);
      } catch (NwException ex) {
        NwServerLogger.error("Unable to get connection " + ex.getMessage(), ex);
        throw new NwSysJDBCException(ex, true,
          NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);
      }
    }
  }

  private static StringBuilder getIndexFieldString(NwDbIndexField dbIndexField, NwDbIndex dbIndex)
    throws NwException {
    // GIN indexes use the trigram operator form, and every other index type uses the btree form
    // with casts, collation and sort order.
    if (dbIndex.getIndexType() == NwDbConstants.IndexType.GIN) {
      return buildGinIndexFieldString(dbIndexField);
    } else {
      return buildBtreeIndexFieldString(dbIndexField);
    }
  }

  /**
   * Builds the parts in this order: an optional lower( wrapper, then the plain column or a cast of
   * the field, then COLLATE, text_pattern_ops, the sort order and, where it applies, a null order.
   */
  public static StringBuilder buildBtreeIndexFieldString(NwDbIndexField dbIndexField) {
    //CHECKSTYLE:OFF
    /*Ex.
      JSON field: "cast((nwData->'NWPrivCl') as text) text_pattern_ops DESC"
      Audit field: "nwbidid DESC"*/
    //CHECKSTYLE:ON
    StringBuilder result = new StringBuilder();
    if (dbIndexField.isLower()) {
      result.append("lower(");
    }
    // Audit fields are used by name, except a text nwid field, which is cast like a JSON field
    if (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(dbIndexField.getNwFieldName().toLowerCase())
      && (!(
      StringUtils.equalsAnyIgnoreCase(dbIndexField.getDbFieldName(), "nwid"))
      || dbIndexField.getNwFieldType() != NwDataFieldType.TEXT)) {
      result.append(dbIndexField.getDbFieldName());
    } else {
      // Cast the field, e.g. cast((nwData->'PRIVCL') as text)
      result.append("cast((");
      result.append(dbIndexField.getDbFieldName());
      result.append(")");
      result.append(" as ");
      result.append(dbIndexField.getDbFieldType());
      result.append(")");
    }

    if (dbIndexField.isLower()) {
      result.append(")");
    }
    if (dbIndexField.getCollate() != NwDbConstants.Collate.None) {
      result.append(" COLLATE ").append(dbIndexField.getCollate());
    }
    if (dbIndexField.isTextPatternOps()) {
      result.append(" text_pattern_ops");
    }
    result.append(" ");
    result.append(dbIndexField.getOrder());
    // The null order follows the sort direction: ASC gets NULLS FIRST and DESC gets NULLS LAST.
    SortNullOptionHandler nullOption = new SortNullOptionHandler();

    // Boolean fields always get an explicit null order; text fields only when nulls-first
    // indexing is enabled.
    if ((dbIndexField.getDbFieldType() == NwDbConstants.DbFieldType.BOOLEAN)
      || (dbIndexField.getDbFieldType() == NwDbConstants.DbFieldType.TEXT && nullOption
      .isIndexNullFirstEnabled())) {
      if (dbIndexField.getOrder() == NwDbConstants.SortOrder.ASC) {
        result.append(" NULLS FIRST");
      } else {
        result.append(" NULLS LAST");
      }
    }
    return result;
  }

  private static StringBuilder buildGinIndexFieldString(NwDbIndexField dbIndexField)
    throws NwException {
    //CHECKSTYLE:OFF
    /*Ex.
    (nwData->'sNWTKPTL') (non-audit field)
    (nwid::TEXT) gin_trgm_ops (nwid or nwnateid)
    nwdefaultfieldtext gin_trgm_ops (other audit field)*/
    //CHECKSTYLE:ON
    StringBuilder result = new StringBuilder();
    // Non-audit fields are indexed by their nw field name as a nwData key, not by their db field
    // name.
    if (!NwDbConstants.NW_AUDIT_FIELD_LIST.contains(dbIndexField.getNwFieldName().toLowerCase())) {
      result.append("(nwData->'");
      result.append(dbIndexField.getNwFieldName());
      result.append("')");
    } else {
      if (dbIndexField.getNwFieldName().equalsIgnoreCase("nwcreateddate")
        || dbIndexField.getNwFieldName().equalsIgnoreCase("nwmodifieddate")) {
        // gin_trgm_ops needs a text column, so date fields can't have a gin index.
        throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_GIN_INDEX);
      }
      // nwid and nwnateid are cast to text; other audit fields are used by name.
      if (dbIndexField.getNwFieldName().equalsIgnoreCase("nwid") ||
        dbIndexField.getNwFieldName().equalsIgnoreCase("nwnateid")) {
        result.append("(");
        result.append(dbIndexField.getDbFieldName());
        result.append("::TEXT) gin_trgm_ops");
      } else {
        result.append(dbIndexField.getDbFieldName());
        result.append(" gin_trgm_ops");
      }
    }
    return result;
  }

  /**
   * Always issues "DROP INDEX CONCURRENTLY IF EXISTS schema.name", whatever the maxWait or test
   * settings. Autocommit is turned on because a concurrent drop cannot run inside a transaction
   * block. IF EXISTS lets an index that is already gone pass without error.
   */
  public void dropIndex(NwDbIndex index, Collection<NwException> indexErrors) throws NwException {
    StringBuilder sql = new StringBuilder("DROP INDEX CONCURRENTLY IF EXISTS "
    ).append(dbTable.getSchema())
      .append(".").append(index.getDbIndexName());
    NwServerLogger
      .trace(() -> String.format("Dropping index %s from table %s",
        index.getDbIndexName(),
        dbTable.getTableNameWithSchema()));
    try (NwDbJDBCConnection connection = new NwDbJDBCConnection(baseConnection.getCtx(),
      baseConnection.dbDataBase, baseConnection.isTest)) {
      // The same async timeout rule as the other DDL methods applies: maximum timeout with
      // maxWait, the index timeout otherwise.
      if ((null != connection.getCtx() && connection.getCtx().isAsync())) {
        if (maxWait) {
          connection.setMaxStatementTimeout();
        } else {
          connection.setIndexStatementTimeout();
        }
      }
      try {
        connection.setAutoCommit(true);
      } catch (NwException ex) {
        NwServerLogger.error("Unable to get connection " + ex.getMessage(), ex);
        throw new NwSysJDBCException(ex, true,
          NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);
      }
      try (PreparedStatement stmt = connection.dbConnect.prepareStatement(sql.toString())) {
        stmt.executeUpdate();
        NwServerLogger
          .trace(() -> String.format("Finished dropping index %s from table %s",
            index.getDbIndexName(),
            dbTable.getTableNameWithSchema()));
      } catch (SQLException ex) {
        // This return also skips the error log, the error collection and the autocommit reset
        // below. The connection is still closed by the try-with-resources block.
        if (StringUtils.equals(ex.getSQLState(), "2BP01")) {
          // Dependent objects still exist, so the index can't be dropped right now.
          return;
        }
        NwServerLogger.error("Error dropping index " + index.getNwIndexName() + ": "
          + ex.getMessage() + " " + ex.getSQLState(), ex);
        // The recorded error carries the SQL state, so the caller can tell drop failures apart by
        // their cause.
        indexErrors.add(
          new NwSysJDBCException(ex, true,
            NwSysJDBCException.ErrorCode.SINGLE_INDEX_DROP_ERROR, dbTable.getTableName(),
            index.getNwIndexName(), ex.getSQLState()));
      }
      try {
        connection.setAutoCommit(false);
      } catch (NwException ex) {
        NwServerLogger.error("Unable to get connection " + ex.getMessage(), ex);
        throw new NwSysJDBCException(ex, true,
          NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);
      }
    }
  }
}
