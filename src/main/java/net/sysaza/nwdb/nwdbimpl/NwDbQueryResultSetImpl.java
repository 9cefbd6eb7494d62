package net.sysaza.nwdb.nwdbimpl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import groovy.json.StringEscapeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwDbQueryInterface;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonInvalidOperationException;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is the main implementation of NwDbQueryResultSet and represents an iterator
 * for the JDBCResultSets returned by the execution of a query
 */
public class NwDbQueryResultSetImpl implements NwDbQueryResultSet, AutoCloseable, Iterator<Document>, NwDbQueryInterface {
    
    private final ResultSet jdbcResultSet;
    private final PreparedStatement preparedStatement;
    private final NwDbJDBCConnection connection;
    private final NwDbQueryStatementImpl queryStatement;
    private final long createTime = System.currentTimeMillis();
    
    private Long recordCount;
    private long sizeSinceQuery;
    
    public NwDbQueryResultSetImpl(final ResultSet inJDBCResultSet, final PreparedStatement inPreparedStatement, 
            final NwDbJDBCConnection inConnection, final NwDbQueryStatementImpl inQueryStatement, final Long inRecordCount) {
        
        Objects.requireNonNull(inJDBCResultSet, "Error : inJDBCResultSet is null in the NwDbQueryResultSetImpl constructor!");
        Objects.requireNonNull(inPreparedStatement, "Error : inPreparedStatement is null in the NwDbQueryResultSetImpl constructor!");
        Objects.requireNonNull(inConnection, "Error : inConnection is null in the NwDbQueryResultSetImpl constructor!");
        Objects.requireNonNull(inQueryStatement, "Error : inQueryStatement is null in the NwDbQueryResultSetImpl constructor!");
        
        this.jdbcResultSet = inJDBCResultSet;
        this.preparedStatement = inPreparedStatement;
        this.connection = inConnection;
        this.sizeSinceQuery = 0L;
        this.queryStatement = inQueryStatement;
        this.recordCount = inRecordCount;
        
        // Registers this result set with the connection so it can be listed by dumpDetails; close
        // removes it again.
        inConnection.addQuery(this);
    }
   
    @Override
    public long getTotalRecordCount() throws NwException {
        // The count is fetched lazily on first call with a separate query on the same connection,
        // then cached for later calls.
        if (recordCount == null) {
            recordCount = queryStatement.getRecordCount(connection);
        }
        
        return recordCount;
    }
    
    @Override
    public boolean getExceededMaxRecordCount() {
        if (recordCount == null) {
            return queryStatement.getExceededMaxRecordCount();
        }
        // A count equal to the query's max count is taken to mean the limit was hit, so a result
        // with exactly that many rows also reports true.
        return (recordCount.longValue() == queryStatement.getMaxCountNumber());
    }
    
    @Override
    public boolean hasNext() {
        
        try {
            // Advances the cursor, so hasNext must be called exactly once before each next;
            // calling it twice skips a row, and next without it reads the current row again.
            return jdbcResultSet.next();
        }
        catch (final SQLException e) {
            NwServerLogger.error("Error in PostgresResultSet.hasNext(): " + e.getMessage(), e);
            throw new IllegalArgumentException("Error in PostgresResultSet.hasNext() : " + e.getMessage());
        }
    }
    
    @Override
    public @NonNull Document next() {
        // Check if this is a very long query
        checkForLongQuery();

        try {
            if (queryStatement.isSelectStar()) {
                return getNextForSelectStarQuery();
            }

            // Check to make sure that the aggregateFieldList has some content
            // If either a field list or aggregate list exists, then call getNextForSelectedFields
            // Only throw an exception if both lists are empty (something went wrong with the query builder)
            if (!queryStatement.getAggregateFieldList().isEmpty() || !queryStatement.getSelectFieldList().isEmpty()) {
                return getNextForSelectedFields();
            }
            
            // Reached only when the statement is neither select-star nor has any select or
            // aggregate fields, which leaves no columns to map.
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_GETTING_NEXT);
            
        } catch (Exception e) {
            NwServerLogger.error("Error getting next record: " + e.getMessage(), e);
            // Any failure, including a checked NwException, is logged and rethrown as
            // NoSuchElementException so next keeps the Iterator signature.
            throw new NoSuchElementException("Error getting next record: " + e.getMessage());
        }
    }

    private Document getNextForSelectedFields() throws NwException, SQLException {
        final Document result;

        // Note getNextForSelectFieldQuery returns the index of the next item to retrieve from the JDBCResultSet
        result = new Document();
        // The returned count is the 1-based JDBC column just past the select fields, and aggregate
        // columns are read from there on, so select fields must always be consumed before
        // aggregates.
        int count = getNextForSelectFieldQuery(result);
        getNextForAggregateQuery(result, count);

        return result;
    }
    
    private static Object getValue(final NwDbField field, final String value) throws NwException {
        try {
            if (value == null) {
                return null;
            }

            if (field.getDbFieldType() == NwDbConstants.DbFieldType.BOOLEAN) {
                // Depending on query this may be t for true or f for false
                if (StringUtils.equalsIgnoreCase(value, "t")) {
                    return true;
                }
                return Boolean.parseBoolean(value);
            }

            if (field.getDbFieldType() == NwDbConstants.DbFieldType.DOUBLE_PRECISION) {
                // Values with a decimal point or exponent become Double, all others Long; e.g. "3"
                // gives 3L and "3.0" or "1e+5" give a Double. A plain integer too large for long
                // makes parseLong throw, which surfaces as ERROR_BUILDING_DATA_DOC.
                if (StringUtils.containsAny(value, ".", "e-", "e+")) {
                    return Double.parseDouble(value);
                }
                return Long.parseLong(value);
            }

            if (field.getDbFieldType() == NwDbConstants.DbFieldType.TEXT) {
                if (field.getNwFieldType().isMultiSelect() || field.getNwFieldType() == NwDataFieldType.SUBTABLE) {
                    try {
                        final ObjectMapper objectMapper = new ObjectMapper();
                        final TypeFactory typeFactory = objectMapper.getTypeFactory();
                        if (field.getNwFieldType() == NwDataFieldType.SUBTABLE) {
                            return objectMapper.readValue(value, typeFactory.constructCollectionType(List.class, Document.class));
                        }
                        return objectMapper.readValue(value, typeFactory.constructCollectionType(List.class, Object.class));
                    } catch (Exception e) {
                        // Multi-select text that is not valid JSON falls back to the unescaped raw
                        // string; for subtables the parse error is rethrown.
                        if (field.getNwFieldType().isMultiSelect()) {
                            return StringEscapeUtils.unescapeJava(value);
                        }
                        throw e;
                    }
                }

                if (field.getNwFieldType() == NwDataFieldType.OBJECT) {
                    try {
                        return Document.parse(value);
                    } catch (BsonInvalidOperationException ex) {
                        // Document.parse doesnt handle arrays like objectMapper.readValue, so try this if this error occurs
                        final ObjectMapper objectMapper = new ObjectMapper();
                        final TypeFactory typeFactory = objectMapper.getTypeFactory();
                        return objectMapper.readValue(value, typeFactory.constructCollectionType(List.class, Document.class));
                    }
                }

                return StringEscapeUtils.unescapeJava(value);
            }

            // Reached for any database type other than boolean, double precision or text.
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_DB_TYPE, field.getNwFieldName(), field.getDbFieldType().toString());
        } catch (Exception ex) {
            NwServerLogger.error("Error building data Document in query: " + ex.getMessage() + " Field : " + field.getNwFieldName() +
                    " Value : " + value, ex);
            throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_BUILDING_DATA_DOC);
        }
    }
    
    private int getNextForSelectFieldQuery(final Document result) throws SQLException, NwException {
        int count = 1;
        
        // Aggregates without a group by have no select field columns
        if (queryStatement.getGroupByFieldList().isEmpty() && !queryStatement.getAggregateFieldList().isEmpty()) {
            return count;
        }
        
        for (final NwDbField selectField : queryStatement.getSelectFieldList()) {
            buildSelectFieldResult(result, count, selectField);

            // The column index advances even for date fields that are read by column name, so the
            // positional reads stay aligned with the select list.
            count++;
        }
        
        return count;
    }

    private void buildSelectFieldResult(final Document result, final int count, final NwDbField field) throws NwException, SQLException {
        final Object parsedValue;
        // These two system dates are read as timestamps by column name and formatted with
        // microseconds, rather than as text by position.
        if (StringUtils.equalsAny(field.getNwFieldName(), "nwCreatedDate", "nwLastModifiedDate")) {
            // For nwCreatedDate and nwLastModifiedDate, we need to get a timestamp object
            parsedValue = NwDateUtils.toISODateTimeMicro(jdbcResultSet.getTimestamp(field.getDbFieldName()));
        } else {
            final String value = jdbcResultSet.getString(count);
            if (value != null) {
                checkRowSize(value.length());
            }

            parsedValue = getValue(field, value);
        }
        if (parsedValue != null) {
            final String fieldName = buildFieldName(field);
            result.put(fieldName, parsedValue);

            // Write all aliased fields twice, in both new and old style
            if (field.getParentField() != null) {
                final String fieldNameOld = buildFieldNameOld(field);
                result.put(fieldNameOld, parsedValue);
            }
        }
    }

    private String buildAggregateFieldName(final NwDbAggregateField aggregateField) throws NwException {
        return buildFieldName(aggregateField) + "_" + aggregateField.getAggregateOperation().toString().toLowerCase();
    }

    private String buildAggregateFieldNameOld(final NwDbAggregateField aggregateField) throws NwException {
        return buildFieldNameOld(aggregateField) + "_" + aggregateField.getAggregateOperation().toString().toLowerCase();
    }

    private String buildFieldNameOld(final NwDbField dbField) throws NwException {
        final StringBuilder result;
        result = new StringBuilder();

        // Fields of the table aliased "a" get no prefix. Fields of a listed table get
        // "tableName$"; a join's right-hand table instead takes the left field's table prefix and
        // name plus "_", once per matching join.
        if (!StringUtils.equalsIgnoreCase(dbField.getTable().getAlias(), "a")) {
            // Handle normal fields and the left side fields for joins
            // JoinTables have prefixes based on their left hand side field tables
            if (queryStatement.getDbTableList().contains(dbField.getTable())) {
                result.append(dbField.getTable().getTableName());
                result.append("$");
            } else {
                for (final NwDbJoinFilter joinFilter : queryStatement.getJoinFilters()) {
                    if (joinFilter.getJoinFilter() instanceof NwDbJoinOperation) {
                        final NwDbJoinOperation joinOperation = (NwDbJoinOperation) joinFilter.getJoinFilter();
                        if (joinOperation.getRightDbField().getTable().equals(dbField.getTable())) {
                            // Use the prefix of the left DB field
                            if (!StringUtils.equalsIgnoreCase(joinOperation.getLeftDbField().getTable().getAlias(), "a")) {
                                result.append(joinOperation.getLeftDbField().getTable().getTableName());
                                result.append("$");
                            }
                            
                            result.append(joinOperation.getLeftDbField().getNwFieldName());
                            result.append("_");
                        }
                    }
                }
            }
        }

        // Only aggregate fields keep their direct parent in the old-style name, and only one level
        // of it.
        if (dbField instanceof NwDbAggregateField && dbField.getParentField() != null) {
            result.append(dbField.getParentField().getNwFieldName());
            result.append(".");
        }

        result.append(dbField.getNwFieldName());
        
        // The name is empty only when the field name itself is empty and no prefix was added.
        if (result.length() == 0) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_CREATING_FIELD_NAME);
        }
        
        return result.toString();
    }

    private String buildFieldName(final NwDbField dbField) throws NwException {
        final StringBuilder result;
        result = new StringBuilder();
        
        // Tables with an alias other than "a" need to be added as prefixes to the name
        // If the 'a' table is used, there is no need for the prefix
        if (!StringUtils.equalsIgnoreCase(dbField.getTable().getAlias(), "a")) {
            // Handle normal fields and the left side fields for joins
            // JoinTables have prefixes based on their left hand side field tables
            if (queryStatement.getDbTableList().contains(dbField.getTable())) {
                result.append(dbField.getTable().getTableName());
                result.append("$");
            } else {
                for (final NwDbJoinFilter joinFilter : queryStatement.getJoinFilters()) {
                    if (joinFilter.getJoinFilter() instanceof NwDbJoinOperation) {
                        final NwDbJoinOperation joinOperation = (NwDbJoinOperation) joinFilter.getJoinFilter();
                        if (joinOperation.getRightDbField().getTable().equals(dbField.getTable())) {
                            // Use the prefix of the left DB field
                            if (!StringUtils.equalsIgnoreCase(joinOperation.getLeftDbField().getTable().getAlias(), "a")) {
                                result.append(joinOperation.getLeftDbField().getTable().getTableName());
                                result.append("$");
                            }
                            
                            result.append(joinOperation.getLeftDbField().getNwFieldName());
                            result.append("_");
                        }
                    }
                }
            }
        }

        if (dbField.getParentField() != null) {
            result.append(buildCompositeField(dbField));
        } else {
            result.append(dbField.getNwFieldName());
        }

        if (result.length() == 0) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.ERROR_CREATING_FIELD_NAME);
        }
        
        return result.toString();
    }

    private static StringBuilder buildCompositeField(final NwDbField dbField) throws NwSysQueryException {
        return buildCompositeFieldHelper(dbField, "", 0);
    }


    private static StringBuilder buildCompositeFieldHelper(final NwDbField dbField, final String result,
            final int recursionCount) throws NwSysQueryException {
        // Allows up to six parent levels; a deeper or cyclic parent chain throws rather than
        // recursing without end.
        if (recursionCount > 5) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.RECURSION_COUNT_TOO_LARGE, dbField.getNwFieldName());
        }

        if (dbField.getParentField() == null) {
            return new StringBuilder(dbField.getNwFieldName()).append(result);
        }
        // Builds the dotted path from the root down; e.g. field c under b under a yields "a.b.c".
        return buildCompositeFieldHelper(dbField.getParentField(), "." + dbField.getNwFieldName() + result, recursionCount + 1);
    }

    private void getNextForAggregateQuery(final Document result, int count) throws NwException {
        for (final NwDbAggregateField aggregateField : queryStatement.getAggregateFieldList()) {
            final Object value;
            try {
                value = jdbcResultSet.getObject(count);
            } catch (final SQLException ex) {
                throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.SQL_ERROR);
            }
            final String fieldName = buildAggregateFieldName(aggregateField);
            
            // Some aggregates return null value - so we should not add them to the result set
            if (value != null) {
                // Check to see if either min or max operation performed
                // If so, there is a chance that we could get a data field that is not a number
                if (aggregateField.getAggregateOperation() == NwDbConstants.AggregateOperation.MIN ||
                        aggregateField.getAggregateOperation() == NwDbConstants.AggregateOperation.MAX) {
                    
                    result.put(fieldName, getValue(aggregateField, value.toString()));

                    // Also for min and max operations, cast the object to a string and get the value of the field
                    // Write all aliased fields twice, in both new and old style
                    if (aggregateField.getParentField() != null) {
                        final String fieldNameOld = buildAggregateFieldNameOld(aggregateField);
                        result.put(fieldNameOld, getValue(aggregateField, value.toString()));
                    }
                } else {
                    // Parse the value as a number and return
                    result.put(fieldName, Double.valueOf(value.toString()));

                    // Write all aliased fields twice, in both new and old style
                    if (aggregateField.getParentField() != null) {
                        final String fieldNameOld = buildAggregateFieldNameOld(aggregateField);
                        result.put(fieldNameOld, Double.valueOf(value.toString()));
                    }
                }
            }
            // Increment the count
            count++;
        }
    }
    
    private Document getNextForSelectStarQuery() {
        final List<NwDbTable> tables = queryStatement.getDbTableList();

        final Document result = new Document();
        
        
        // For each table, return the 9 fields that are part of the data table
        // The first 9 fields in the result are nwId,nwData,..... nwLastModifiedByUser,...
        // All of the table data is loaded into the nwData element as a JSON string
        // All secondary tables are loaded with the table prefix
        // The primary table is always the first table in the list
        int count = 0;
        for (final NwDbTable table : tables) {
            // The first table in the list is the primary table and gets no prefix; every later
            // table's fields and nwData keys are written as "tableName$field", so two tables
            // cannot overwrite each other's nwId or dates.
            final String prefix = (count == 0) ? "" : table.getTableName() + "$";
            getTableRecordsFromResult(count, prefix, result);
            
            count++;
        }
        return result;
    }
    
    private void getTableRecordsFromResult(final int tableNumber, final String prefix, final Document result) {
        try {
            // fields are read from
            // pos 1     nwId
            // pos 2     nwData
            // pos 3     (skipped)
            // pos 4     nwTenantStripe
            // pos 5     nwCreatedDate
            // pos 6     nwCreatedByUser
            // pos 7     nwLastModifiedDate
            // pos 8     nwLastModifiedByUser
            // pos 9     nwNateId
            
            int columnIndex = 1;
            
            if (queryStatement.getIsAudit()) {
                result.put(prefix + "AuditNwId", jdbcResultSet.getString("AuditNwId"));
                columnIndex += 1;
            }
            
            // Column positions are 1-based and each table in a select-star row occupies 9
            // consecutive columns, so table n starts at column 1 + n*9; e.g. the second table
            // (n=1) reads nwId from column 10. The audit columns shift every later index of the
            // first table by the extra leading column.
            result.put(prefix + "nwId", jdbcResultSet.getString(columnIndex + (tableNumber * 9)));
            
            columnIndex += 1;
            
            final String dataString = jdbcResultSet.getString(columnIndex + (tableNumber * 9));
            columnIndex += 1;
            
            if (dataString != null) {
                checkRowSize(dataString.length());
            }
            // Data may be null or empty
            if (!StringUtils.isEmpty(dataString)) {
                final Document nwData = Document.parse(dataString);
                
                // For the primary table, all fields inside nwData are just added to the output
                // For the secondary tables, all fields are prefixed with the table name
                if (StringUtils.isEmpty(prefix)) {
                    // Primary-table data keys go straight into the result and can replace nwId or
                    // the other system fields already put above, since putAll overwrites existing
                    // keys.
                    result.putAll(nwData);
                } else {
                    nwData.forEach((key, value) -> result.put(prefix + key, value));
                }
            }
            
            // Skips position 3, which is read by no field; dropping this increment would shift
            // every later field onto its neighbour's column.
            columnIndex += 1;
            result.put(prefix + "nwTenantStripe", jdbcResultSet.getString(columnIndex + (tableNumber * 9)));
            columnIndex += 1;
            
            Timestamp ts = jdbcResultSet.getTimestamp(columnIndex + (tableNumber * 9));
            columnIndex += 1;
            if (ts == null) {
                result.put(prefix + "nwCreatedDate", null);
            } else {
                result.put(prefix + "nwCreatedDate", NwDateUtils.toISODateTimeMicro(ts));
            }
            
            result.put(prefix + "nwCreatedByUser", jdbcResultSet.getString(columnIndex + (tableNumber * 9)));
            columnIndex += 1;
            
            ts = jdbcResultSet.getTimestamp(columnIndex + (tableNumber * 9));
            columnIndex += 1;
            if (ts == null) {
                result.put(prefix + "nwLastModifiedDate", null);
            } else {
                result.put(prefix + "nwLastModifiedDate", NwDateUtils.toISODateTimeMicro(ts));
            }
            result.put(prefix + "nwLastModifiedByUser", jdbcResultSet.getString(columnIndex + (tableNumber * 9)));
            columnIndex += 1;
            
            result.put(prefix + "nwNateId", jdbcResultSet.getString(columnIndex + (tableNumber * 9)));

            // Audit rows carry extra columns after nwNateId; each jump of 2 skips one unread
            // column before Action and before nwTransactionId, and the three audit columns share
            // the same tableNumber * 9 offset.
            if (queryStatement.getIsAudit()) {
                columnIndex += 2;
                result.put(prefix + "Action", jdbcResultSet.getString(columnIndex + (tableNumber * 9)));
                columnIndex += 2;
                result.put(prefix + "nwTransactionId", jdbcResultSet.getString(columnIndex + (tableNumber * 9)));
                columnIndex += 1;
                result.put(prefix + "nwDiff", jdbcResultSet.getString(columnIndex + (tableNumber * 9)));
            }
        } catch (final Exception e) {
            NwServerLogger.error("Error getting next record: " + e.getMessage(), e);
            throw new NoSuchElementException("Error getting next record: " + e.getMessage());
        }
    }

    @SuppressWarnings("resource")
    @Override
    public void close() throws NwException {
        try {
            if (preparedStatement!=null) {
                preparedStatement.close();
            }
            // Runs only if closing the statement succeeds; if it throws, this object stays
            // registered with the connection.
            connection.removeQuery(this);
        }
        catch (final Exception ex) {
            NwServerLogger.error("Error closing Statement: " + ex.getMessage(), ex);
            throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_CLOSING_STATEMENT);
        }
    }
  
    @Override
    public void dumpDetails(final boolean isLeak) {
        if (!isLeak) {
            NwServerLogger.info(() -> "--- OPEN STATEMENTS ---");
        } else {
            NwServerLogger.error("--- MEMORY LEAK - OPEN STATEMENTS ---");
        }
            if (preparedStatement!=null) {
                NwServerLogger.info(() -> "Statement: " + preparedStatement);
            } else {
                NwServerLogger.info(() -> "Statement: empty");
            }
    }
    
    private void checkRowSize(final long length) throws NwException {
        //total fetched size at which we start checking, and the largest single row allowed
        final long MAX_SIZE_BEFORE_BREAK = 22000000;
        final long MAXSIZEBEFOREERROR = 1500000;

        //This method adds up what we've fetched on this query each time it's called and checks to see
        //if it needs to process
        sizeSinceQuery += length;

        String sqlString;
        // Only a single field longer than MAXSIZEBEFOREERROR can throw; reaching the running total
        // alone just builds the SQL text and tables, with no effect.
        if  (sizeSinceQuery >= MAX_SIZE_BEFORE_BREAK || length > MAXSIZEBEFOREERROR) {
            if (preparedStatement!=null) {
               sqlString = preparedStatement.toString();
            } else {
               sqlString = "unknown string";
            }
            final String tableName = queryStatement.getPrimaryTable().getTableName();
                
            //if the record size is big enough to breach the threshold and it's not one of the tables
            //without a record size limit or an audit table, then throw
            if (length > MAXSIZEBEFOREERROR && 
                    NwDbConstants.TABLES_WITHOUT_RECORD_SIZE_LIMIT.stream().noneMatch(t -> t.equalsIgnoreCase(tableName)) &&
                    !StringUtils.endsWith(tableName, "_audit")) {
                 NwServerLogger.error("Excessive row size for fetch - cannot process query: " + sqlString + " contact your administrator.");
                 throw new NwSysQueryException(NwSysQueryException.ErrorCode.EXCESSIVE_ROW_SIZE, queryStatement.getPrimaryTable().getTableName());
            }
        }
    }
    
    private void checkForLongQuery() {
        // Measured from when this result set was built, so a slow consumer of rows counts toward
        // the elapsed time as well as the database.
        long timeDelta = System.currentTimeMillis() - createTime;
        // The property is in seconds with a default of 600, so the default threshold is 600000 ms,
        // i.e. ten minutes.
        final long threshold = 1000 * ConfigProperties.getProperty(Long.class, "LongTransactionThreshold", 600L);
        
        // Once past the threshold, every further next call logs a warning with a stack trace.
        if (timeDelta >= threshold) {
            final double elapsedSeconds = timeDelta / 1000.0;

            //this will output the stacktrace for a longrunning query
           NwServerLogger.warning(() -> {
                return String.format("LONGTXN: Long running query detected, %f seconds since first mutation.", elapsedSeconds);
            }, new RuntimeException("Long running query"));
        } 
     }
}
