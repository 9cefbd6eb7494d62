/*
 * Runs as a currency data conversion. execute checks the requested new currency value, works out
 * the current value to replace, then streams the base-lifecycle table schemas in name order. For
 * each table whose dictionary has CurrencyConfig reference fields, it calls updateTable to rewrite
 * those fields. checkForTableLookups picks the fields; updateTable appends one line per field to
 * the shared tablesConverted list, and per-table failures go to an errors list. Both lists, a
 * timestamp and the user are then written onto the input document, which is patched into its
 * CurrencyConversion record and returned.
 */
package net.sysaza.dataaccess.dataconversions;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * System library method that rewrites every CurrencyConfig reference field in every base-lifecycle
 * table from the current currency value to the new one, then records the outcome on the
 * CurrencyConversion record passed in.
 */
public class CurrencyCodeConversion implements SystemLibraryMethod {

  /**
   * Registers this method only for the DATA_CONVERSION_CURRENCY method type.
   */
  @Override
  public Collection<MethodType> getTypes() {
    List<MethodType> result = new ArrayList<>(1);
    result.add(MethodType.DATA_CONVERSION_CURRENCY);
    return result;
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtxIn, Document inDoc) throws NwException {
    List<String> errors = new ArrayList<>();
    List<String> tablesConverted = new ArrayList<>();
    boolean draftMode = true;
    // A missing DraftMode key yields true, so table changes are committed only when the input
    // explicitly sets DraftMode to false.
    draftMode = inDoc.getBoolean("DraftMode", true);

    String newValue = inDoc.getString("NewCurrencyValue");
    // A null or empty NewCurrencyValue stops the run before any connection is opened or the
    // CurrencyConversion record is touched.
    if (StringUtils.isEmpty(newValue)) {
      throw new NwSysCurrencyCodeConversionException(NwSysCurrencyCodeConversionException.ErrorCode.CONVERSION_VALUE_EMPTY);
    }
    // A fresh context for the same user, zone and tenant serves the whole run and is closed when
    // the block ends.
    try (NwContext nwCtx = new NwUserContextBuilder(nwCtxIn.getUser())
        .setZone(nwCtxIn.getZone())
        .setTenant(nwCtxIn.getTenant())
        .build()
    ) {
      String curValue;
      // The value being replaced depends on the direction. Converting to USD replaces the nwId of
      // the tenant's CurrencyConfig row whose CurrencyCode is USD; any other new value replaces
      // the literal USD. For example, if that row's nwId is C7 and NewCurrencyValue is USD, fields
      // holding C7 become USD; with NewCurrencyValue C7, fields holding USD become C7.
      if (StringUtils.equals(newValue, "USD")) {
        try (NwDbConnection fetchConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT);
            NwDbQueryResultSet tableQuery = new NwDbQueryStatementLowLevelBuilder(
                nwCtx,
                new AbstractMap.SimpleEntry<>("CurrencyConfig", BdmType.TENANT))
                    .setStreamMode(true)
                    .setFilterCriteria(new Document("CurrencyCode", newValue))
                    .setFieldTypeMap(
                        Map.ofEntries(
                            Map.entry("CurrencyCode", NwDataFieldType.TEXT)))
                    .build()
                    .execute(fetchConn)
        ) {
          // A missing USD CurrencyConfig row aborts the whole run; only the first matching row is
          // read.
          if (!tableQuery.hasNext()) {
            throw new NwSysCurrencyCodeConversionException(NwSysCurrencyCodeConversionException.ErrorCode.DID_NOT_FIND_CURRENCY_CONFIG_USD);
          }
          Document doc = tableQuery.next();
          curValue = doc.getString("nwId");
        }
      } else {
        curValue = "USD";
      }
      // An empty nwId stops the run here rather than letting update filters be built on an empty
      // value.
      if (StringUtils.isEmpty(curValue)) {
        throw new NwSysCurrencyCodeConversionException(NwSysCurrencyCodeConversionException.ErrorCode.NWID_EMPTY_CURRENCY_CODE);
      }
      Document query = new Document();
      // Only table schemas of the zone's base lifecycle are converted, and sorting by TableSchema
      // fixes the order of entries in the result lists.
      query.put("Lifecycle", nwCtx.getZoneData().getBaseLife());
      try (
          NwDbConnection fetchConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANTCORE);
          NwDbQueryResultSet tableQuery = new NwDbQueryStatementLowLevelBuilder(
              nwCtx,
              new AbstractMap.SimpleEntry<>("TableSchemas", BdmType.TENANTCORE))
                  .setStreamMode(true)
                  .setFilterCriteria(query)
                  .setSortOrder(Collections.singletonList("TableSchema"))
                  .setFieldTypeMap(
                      Map.ofEntries(
                          Map.entry("Lifecycle", NwDataFieldType.TEXT),
                          Map.entry("TableSchema", NwDataFieldType.TEXT)))
                  .build()
                  .execute(fetchConn)
      ) {
        while (tableQuery.hasNext()) {
          Document doc = tableQuery.next();
          String table = doc.getString("TableSchema");
          // GLMapping is never converted, even if it has CurrencyConfig fields.
          if (StringUtils.equals(table, "GLMapping")) {
            continue;
          }
          // Any exception for one table is recorded as "Table: name FAILED: message" and the loop
          // moves on, so one bad table does not stop the other tables or the final record update.
          try {

            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
            List<String> tableLookupFields = checkForTableLookups(bdm);
            // Tables with no qualifying fields are skipped without opening an update connection or
            // adding a result line.
            if (tableLookupFields != null && !tableLookupFields.isEmpty()) {
              updateTable(nwCtx, bdm, tableLookupFields, curValue, newValue, tablesConverted, draftMode);
            }
          } catch (Exception e) {
            errors.add("Table: " + table + " FAILED: " + e.getMessage());
            NwServerLogger.error("Failed to convert table: " + e.getMessage(), e);
          }
        }
      }
      // The outcome is stored on the input document itself, so the returned document and the
      // patched CurrencyConversion record carry the same lists, timestamp and user.
      inDoc.put("CurrencyConvertTables", new Document("Tables Converted", tablesConverted));
      inDoc.put("CurrencyConvertErrors", new Document("Errors", errors));
      inDoc.put("LastRunTimestamp", NwDateUtils.toISODateTimeNow());
      inDoc.put("RunByUser", nwCtx.getUser());
      // This record update is committed whatever DraftMode says; it matches on the input
      // document's nwId and runs in patch mode.
      try (NwDbConnection upConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
        NwDbUpdateStatement updateStatement = new NwDbUpdateStatementHighLevelBuilder(nwCtx, "CurrencyConversion", inDoc)
            .setPatchMode(true)
            .setFilterCriteria(new Document("nwId", inDoc.getString("nwId")))
            .build();
        updateStatement.execute(upConn);
        upConn.commit();
      }
    }
    return inDoc;
  }

  /**
   * Returns the dictionary keys of fields whose BDM reference is CurrencyConfig and whose type is
   * Text or Schema Lookup; when none match the list is empty, not null.
   */
  private static List<String> checkForTableLookups(BdmProcessor bdm) {
    Map<String, DataDictBuilder> tl = bdm.getDictItems();
    List<String> tlList = new ArrayList<>();
    for (Map.Entry<String, DataDictBuilder> entry : tl.entrySet()) {
      if (StringUtils.equals(entry.getValue().getBdmReference(), "CurrencyConfig") && StringUtils.equalsAny(entry.getValue().getType(), "Text", "Schema Lookup")) {
        tlList.add(entry.getKey());
      }
    }
    return tlList;
  }

  private static void updateTable(NwContext nwCtx, BdmProcessor bdm, List<String> fieldsToUpdate, String curValue, String newValue,
      List<String> tablesConverted, boolean draftMode) throws NwException {
    // One connection of the table's own BDM type serves every field of the table, with one update
    // statement per field.
    try (NwDbConnection upConn = NwDbConnection.getUncachedConnection(nwCtx, bdm.getBdmType())) {

      for (String entry : fieldsToUpdate) {
        Document upDoc = new Document();
        upDoc.put(entry, newValue);
        // The update sets only this field to newValue, on the rows where it holds curValue.
        NwDbUpdateStatement updateStatement = new NwDbUpdateStatementHighLevelBuilder(nwCtx, bdm.getbdmName(), upDoc)
            .setPatchMode(true)
            .setFilterCriteria(new Document(entry, curValue))
            .build();
        NwDbUpdateResult updateResult = updateStatement.execute(upConn);
        // In draft mode the update still runs but commit is never called, and the rows-updated
        // count is still reported.
        if (!draftMode) {
          upConn.commit();
        }

        // Each field yields one line, for example "Converted: Orders Field: Currency Rows Updated:
        // 3 with: USD Draft: true". The line is added to the caller's tablesConverted list and
        // logged.
        String msg = "Converted: " + bdm.getbdmName() + " Field: " + entry + " Rows Updated: " + updateResult.getNumberOfRecordsUpdated() + " with: " + newValue + " Draft: " + draftMode;
        tablesConverted.add(msg);
        NwServerLogger.info(() -> msg);
      }
    }
  }
}
