/*
 * Converts stored currency values into an added CurrencyBigDecimalValue field on every record that
 * uses a currency data item, then fills in missing PostingDate values on GeneralLedgerDetail. The
 * public entry points differ only in the table, family and exclusion filters they pass to
 * executeTransform, which collects the currency data item names, asks DataItemFindUsagesUtils
 * where they are used, and hands each usage to updateTables. For each usage the context lifecycle
 * is switched to the usage's lifecycle, audit is suspended, and transformTable runs one SQL update
 * per top-level currency item before patching subtable records one by one in Java. For configured
 * tenant and table pairs outside draft mode, indexes are dropped before the bulk updates and
 * rebuilt afterwards. Failures are logged and recorded on the active transform through handleError
 * rather than thrown, so one bad table does not stop the others.
 */
package net.sysaza.dataaccess.dataconversions;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.findusages.DataItemFindUsagesUtils;
import net.sysaza.findusages.UsageProfile;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCIndexProcessor;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTable;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.utilities.DbUtilities;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.utilities.AuditDisableUtilsService;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CurrencyBigDecSlimerUtils {

	/**
	 * Declares the field types for the data item fields streamed by getListOfCurrencyItems; Map.of
	 * makes it immutable, so shared use of this public constant cannot alter it.
	 */
	public static final Map<String, NwDataFieldType> DATA_ITEMS_FIELD_TYPE_MAP = Map.of("DataItem", NwDataFieldType.TEXT, //
			"Lifecycle", NwDataFieldType.TEXT, "SystemGroup", NwDataFieldType.TEXT, //
			"nwTenantStripe", NwDataFieldType.TEXT, //
			"nwNateId", NwDataFieldType.ID, "DataItemType", NwDataFieldType.TEXT);

	private final static String CURRENCY = DataItemType.Currency.getValue();
	private final static String UNABLE_TO_GET_UNCACHED_CONNECTION = "Unable to get uncached connection.";
	/**
	 * Both index lists are read from configuration once, when the class loads, so later changes to
	 * CurrencyDTDropIndexTenants or CurrencyDTDropIndexTables are not picked up until the class is
	 * reloaded.
	 */
	private final static List<String> DROP_INDEXES_TENANTS_LIST = getTenantsOnWhichToDropIndexes();
	private final static List<String> DROP_INDEXES_TABLES_LIST = getTablesOnWhichToDropIndexes();

	private CurrencyBigDecSlimerUtils() {
		super();
	}

	/**
	 * Runs the transform with no table or family filter and no exclusions.
	 */
	public static void executeTransformForAllTables(@NonNull final NwContext nwCtx) throws NwException {
		executeTransform(nwCtx, null, null, null, null);
	}

	public static void executeTransformForSingleTable(@NonNull final NwContext nwCtx, final String tableName)
			throws NwException {
		executeTransform(nwCtx, tableName, null, null, null);
	}

	public static void executeTransformForSingleFamily(@NonNull final NwContext nwCtx, final String family)
			throws NwException {
		executeTransform(nwCtx, null, null, family, null);
	}

	public static void executeTransformForSingleFamilyWithTableExclusions(@NonNull final NwContext nwCtx,
			final String family, final Set<String> tablesToExclude) throws NwException {
		executeTransform(nwCtx, null, tablesToExclude, family, null);
	}

	public static void executeTransformWithTableExclusions(@NonNull final NwContext nwCtx,
			final Set<String> tablesToExclude) throws NwException {
		executeTransform(nwCtx, null, tablesToExclude, null, null);
	}

	public static void executeTransformWithFamilyExclusions(@NonNull final NwContext nwCtx,
			final Set<String> familiesToExclude) throws NwException {
		executeTransform(nwCtx, null, null, null, familiesToExclude);
	}

	/**
	 * Unused filters arrive as null and are passed through unchanged to DataItemFindUsagesUtils;
	 * nothing is queried for usages when no currency items are defined.
	 */
	private static void executeTransform(@NonNull final NwContext nwCtx, final String tableName,
			final Set<String> tablesToExclude, final String family, final Set<String> familiesToExclude)
			throws NwException {
		// Step 1: Get list of all defined currency data items
		final Set<String> currencyDataItems = getListOfCurrencyItems(nwCtx);

		if (CollectionUtils.isNotEmpty(currencyDataItems)) {
			final DataItemFindUsagesUtils usagesUtils = new DataItemFindUsagesUtils(currencyDataItems, tableName,
					tablesToExclude, family, familiesToExclude, true, false);
			// Step 2: Find usages of each currency field in any table or subtable
			// as applicable
			final Map<String, UsageProfile> usages = usagesUtils.findUsages(nwCtx);
			// Step 3: Update all records found to set CurrencyBigDecimalValue
			// OR in the case of applicable subtables,
			// the subtable currency items get an added value
			// of "CurrencyBigDecimalValue"
			if (!usages.isEmpty()) {
				updateTables(nwCtx, usages);
			}
		}
	}

	/**
	 * Matches Currency data items striped to either the current tenant or the base tenant; tenancy
	 * is skipped so the explicit $or on nwTenantStripe decides the scope, and the HashSet
	 * collapses a name defined in both tenants into one entry.
	 */
	static @NonNull Set<String> getListOfCurrencyItems(@NonNull final NwContext nwCtx) throws NwException {
		final Document filterCriteria = new Document("DataItemType", CURRENCY);
		filterCriteria.put("$or", Arrays.asList(//
				new Document("nwTenantStripe", nwCtx.getTenant()), //
				new Document("nwTenantStripe", nwCtx.getBaseTenant())));

		final Set<String> currencyDataItems = new HashSet<>();
		new NwDbQueryStatementLowLevelBuilder(nwCtx, DataItemUtilities.getTableEntry()).setFilterCriteria(filterCriteria)
				.setSkipTenancy(true).setStreamMode(true).setFieldTypeMap(DATA_ITEMS_FIELD_TYPE_MAP).build()
				.executeForEach(doc -> currencyDataItems.add(doc.getString("DataItem")));

		return currencyDataItems;
	}

	/**
	 * Each usage may belong to a different lifecycle, so the context is switched for that usage
	 * and then set back, leaving the caller's lifecycle as it was for the next entry and after the
	 * loop.
	 */
	static void updateTables(@NonNull final NwContext nwCtx, final Map<String, UsageProfile> usages) {
		for (final Map.Entry<String, UsageProfile> entry : usages.entrySet()) {

			final UsageProfile usage = entry.getValue();
			final String currentLifecycle = nwCtx.getLifecycle();
			boolean lifecycleChanged = false;

			if (!StringUtils.equals(currentLifecycle, usage.getLifecycle())) {
				lifecycleChanged = true;
				nwCtx.setLifecycle(usage.getLifecycle());
			}

			updateTableWithCurrency(nwCtx, usage);

			if (lifecycleChanged) {
				nwCtx.setLifecycle(currentLifecycle);
			}
		}
	}

	/**
	 * The first uncached connection only checks that the table exists in the tenant schema and is
	 * closed before any update runs; a missing table is logged at info level and skipped without
	 * recording an error.
	 */
	static void updateTableWithCurrency(@NonNull final NwContext nwCtx, final UsageProfile usage) {

		final String tableName = usage.getTableName();
		final String tenantDatabaseSchemaKey = nwCtx.getZoneData().getDbDetls().getDbSchema();

		try (NwDbJDBCConnection connection = (NwDbJDBCConnection) NwDbConnection.getUncachedConnection(nwCtx,
				usage.getBdmType())) {
			final boolean tableExists = DbUtilities.tableExists(connection, tenantDatabaseSchemaKey, tableName);
			if (!tableExists) {
				NwServerLogger.info(() -> "Currency Value DT: Table " + tableName + " doesn't exist in Lifecycle "
						+ nwCtx.getLifecycle());
				return;
			}
		} catch (final NwException ex) {
			NwServerLogger.error(() -> "Currency Value DT: Error getting connection in Currency Value Data Transform. ",
					ex);
			handleError(nwCtx, DataTransformConstants.ERROR_SEVERITY, tableName, UNABLE_TO_GET_UNCACHED_CONNECTION);
			return;
		}

		// Audit is suspended only for this tenant's records with the LIVE_NATE_ID nate id, and
		// closing the returned resource ends that suspension once transformTable finishes.
		final String tenant = nwCtx.getTenant();
		final Document auditFilterCriteria = new Document("nwTenantStripe", tenant);
		auditFilterCriteria.put("nwNateId", NateRecordType.LIVE_NATE_ID);

		try (final AutoCloseable result = AuditDisableUtilsService.getService()
				.disableAuditAndAutoProcessBulkAudit(nwCtx, tableName, auditFilterCriteria,
						AsyncLogicBlockBatchService.isDraft(nwCtx))) {
			transformTable(nwCtx, usage, tableName, tenantDatabaseSchemaKey, tenant);
		} catch (Exception ex) {
			NwServerLogger.info(() -> "Currency Value DT: Error disabling audit on table: " + tableName, ex);
			handleError(nwCtx, DataTransformConstants.INFO_SEVERITY, tableName,
					"Error disabling audit on table: " + tableName);
			transformTable(nwCtx, usage, tableName, tenantDatabaseSchemaKey, tenant);
		}
	}

	/**
	 * Index dropping and rebuilding use the same condition, so indexes are rebuilt in the finally
	 * block only for a table whose indexes were dropped, including when a currency item fails and
	 * the method returns early.
	 */
	private static void transformTable(NwContext nwCtx, final UsageProfile usage, final String tableName,
			final String tenantDatabaseSchemaKey, final String tenant) {
		if (!AsyncLogicBlockBatchService.isDraft(nwCtx) && DROP_INDEXES_TENANTS_LIST.contains(tenant)
				&& DROP_INDEXES_TABLES_LIST.contains(tableName)) {
			dropIndexesOnTable(nwCtx, usage);
		}

		try {
			// Each top-level currency item gets its own update, connection and commit, so items
			// already processed stay committed if a later one fails.
			for (final String currencyItem : usage.getUsedDataItems()) {

				// Execute SQL to convert CurrencyBigDecimalValue all records in this
				// table where CurrencyValue isn't null
				final String sqlStatement = String.format(
						"update %s.%s set nwdata = jsonb_set(nwdata,'{%s, CurrencyBigDecimalValue}',to_jsonb(trim(trailing '0' from ((nwdata->'%<s'->>'CurrencyValue')::decimal/10^(nwdata->'%<s'->>'CurrencyDecimals')::decimal)::text)::decimal),true) where nwdata->'%<s'->>'CurrencyValue' notnull and nwtenantstripe = '%s' and nwnateid = '00000000-0000-0000-0000-000000000000'",
						tenantDatabaseSchemaKey, tableName, currencyItem, tenant);

				NwServerLogger.debug(() -> "Currency Value DT: Sql: " + sqlStatement);

				try (NwDbJDBCConnection connection = (NwDbJDBCConnection) NwDbConnection
						.getUncachedConnection(nwCtx, usage.getBdmType())) {
					// Raises the statement timeout to its maximum, because a single update covers
					// the whole table for this tenant.
					connection.setMaxStatementTimeout();
					final Instant start = Instant.now();

					try (PreparedStatement stmt = connection.getDbConnection().prepareStatement(sqlStatement)) {
						// A savepoint is set before executing so the rollback in the catch undoes
						// this item's statement; in draft mode the commit is skipped.
						connection.setSavePoint();
						stmt.execute();
						if (!AsyncLogicBlockBatchService.isDraft(nwCtx)) {
							connection.commit();
						}
						final Instant finish = Instant.now();
						final long timeElapsed = Duration.between(start, finish).toMillis();
						NwServerLogger
								.debug(() -> "Currency Value DT: Time to execute sql for table " + tableName
										+ " Data item " + currencyItem + " is " + timeElapsed + " millis");
					} catch (SQLException ex) {
						NwServerLogger.error(() -> "Currency Value DT: Error executing SQL Statement: ", ex);
						handleError(nwCtx, DataTransformConstants.ERROR_SEVERITY, tableName,
								"The following SQL threw an exception: " + sqlStatement);
						// After a failed statement the remaining currency items, subtable handling
						// and the PostingDate update are all skipped; only the index rebuild in
						// finally still runs.
						connection.rollback();

						return;
					}
				} catch (final NwException ex) {
					NwServerLogger.error(() -> "Currency Value DT: Error getting connection. ", ex);
					handleError(nwCtx, DataTransformConstants.ERROR_SEVERITY, tableName,
							UNABLE_TO_GET_UNCACHED_CONNECTION);

					return;
				}
			}

			// Currency items inside subtables are not reached by the SQL above, so records holding
			// them are read and patched one at a time.
			if (!usage.getUsedInSubSubtables().isEmpty() || !usage.getUsedInMainSubtables().isEmpty()) {
				handleSubTableCurrencies(usage, nwCtx);
			}

			// PostingDate is filled only for GeneralLedgerDetail, and only after every currency
			// item of that table has been updated without error.
			if (StringUtils.equals(tableName, "GeneralLedgerDetail")) {
				transformGLDetailDates(nwCtx, usage, tenantDatabaseSchemaKey, tenant);
			}
		} finally {
			if (!AsyncLogicBlockBatchService.isDraft(nwCtx) && DROP_INDEXES_TENANTS_LIST.contains(tenant)
					&& DROP_INDEXES_TABLES_LIST.contains(tableName)) {
				createIndexesOnTable(nwCtx, usage);
			}
		}
	}

	/**
	 * Streams the tenant's records that have at least one relevant subtable not empty, converts
	 * their subtable currencies in memory, and writes back only the records where something
	 * changed.
	 */
	private static void handleSubTableCurrencies(final UsageProfile usage, final NwContext nwCtx) {
		final Instant start = Instant.now();
		final String tableName = usage.getTableName();
		final Document filterCriteria = getFilterCriteria(usage, nwCtx);
		final NwDbTableTypeEntry tableEntry = new NwDbTableTypeEntry(tableName, usage.getBdmType());

		try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, usage.getBdmType());
				NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableName)
						.setFilterCriteria(filterCriteria).setSkipTenancy(true).setStreamMode(true).build()
						.execute(connect)) {

			while (result.hasNext()) {
				final Document doc = result.next();
				// Both maps are checked on every record and each call runs to completion, so a
				// record with currencies in both main subtables and sub-subtables gets all of them
				// converted before one update.
				final boolean updatedSubMain = updateSubTableRecords(doc, usage.getUsedInMainSubtables());
				final boolean updatedSubSub = updateSubTableRecords(doc, usage.getUsedInSubSubtables());

				if (updatedSubMain || updatedSubSub) {
					// An update is warranted
					updateRecord(nwCtx, doc.getString("nwId"), doc, tableEntry);
				}
			}
			final Instant finish = Instant.now();
			final long timeElapsed = Duration.between(start, finish).toMillis();
			NwServerLogger.debug(() -> "Currency Value DT: Time to update subtables for table " + tableName + " is "
					+ timeElapsed + " millis");

		} catch (final NwException ex) {
			NwServerLogger.warning(
					() -> "Currency Value DT: Error updating subtable currencies for table: " + tableName, ex);
			handleError(nwCtx, DataTransformConstants.INFO_SEVERITY, tableName,
					"Error updating subtable currencies for table: " + tableName);
		}
	}

	/**
	 * Converts, in place on the given document, each listed currency item of each listed subtable
	 * and returns true when at least one value was added; a missing subtable list is treated as
	 * empty.
	 */
	private static boolean updateSubTableRecords(Document doc, Map<String, Set<String>> usedInSubtables) {
		boolean updated = false;

		for (Map.Entry<String, Set<String>> subTableEntry : usedInSubtables.entrySet()) {
			final String subTableName = subTableEntry.getKey();

			final List<Document> subtableRecords = doc.getDocumentList(subTableName);

			for (Document subTableRecord : CollectionUtils.emptyIfNull(subtableRecords)) {
				for (String currencyItem : subTableEntry.getValue()) {
					Document currencyDoc = subTableRecord.getDocument(currencyItem);

					// A currency document with no CurrencyValue or CurrencyDecimals is skipped, as
					// there is no value to convert.
					if (currencyDoc != null && currencyDoc.getBigDecimal("CurrencyBigDecimalValue") == null
							&& currencyDoc.get("CurrencyValue") != null && currencyDoc.get("CurrencyDecimals") != null) {
						final Number currencyValue = currencyDoc.get("CurrencyValue", Number.class);
						final Integer currencyDecimals = currencyDoc.getInteger("CurrencyDecimals");
						// The stored integer is shifted left by CurrencyDecimals and kept at that
						// scale; for example CurrencyValue 12345 with CurrencyDecimals 2 gives
						// 123.45, and 500 with 2 gives 5.00.
						final BigDecimal currencyBigD = new BigDecimal(currencyValue.longValue())
								.movePointLeft(currencyDecimals.intValue()).setScale(currencyDecimals.intValue());
						currencyDoc.put("CurrencyBigDecimalValue", currencyBigD);
						updated = true;
					}
				}
			}
		}
		return updated;
	}

	/**
	 * Builds a tenant filter with an $or of one $notempty condition per subtable name taken from
	 * both usage maps; when both maps are empty only the tenant condition remains.
	 */
	private static Document getFilterCriteria(final UsageProfile usage, final NwContext nwCtx) {
		final Set<String> subTables = new HashSet<>();
		if (CollectionUtils.isNotEmpty(usage.getUsedInSubSubtables().keySet())) {
			subTables.addAll(usage.getUsedInSubSubtables().keySet());
		}
		if (CollectionUtils.isNotEmpty(usage.getUsedInMainSubtables().keySet())) {
			subTables.addAll(usage.getUsedInMainSubtables().keySet());
		}

		final List<Document> subtableFilters = new ArrayList<>();
		for (String subTableName : subTables) {
			subtableFilters.add(new Document(subTableName, new Document("$notempty", "")));
		}

		final Document filterCriteria = new Document("nwTenantStripe", nwCtx.getTenant());

		if (CollectionUtils.isNotEmpty(subtableFilters)) {
			filterCriteria.put("$or", subtableFilters);
		}
		return filterCriteria;
	}

	/**
	 * Patches the record matched by nwId with the whole updated document on its own uncached
	 * connection; the savepoint lets a failed update be rolled back without affecting other
	 * records, and in draft mode nothing is committed.
	 */
	private static void updateRecord(final NwContext nwCtx, final String nwid, final Document updateDoc,
			NwDbTableTypeEntry tableEntry) {
		try (NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, tableEntry.getTableType())) {
			connection.setSavePoint();
			try {
				new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, updateDoc).setPatchMode(true)
						.setNwIdFilterCriteria(nwid).build().execute(connection);
				if (!AsyncLogicBlockBatchService.isDraft(nwCtx)) {
					connection.commit();
				}
			} catch (final NwException ex) {
				NwServerLogger.info(() -> "Currency Value DT: Error updating subtable: ", ex);
				handleError(nwCtx, DataTransformConstants.INFO_SEVERITY, tableEntry.getTableName(),
						"Error updating subtable Currency Value Data Transform.");
				connection.rollback();
			}
		} catch (final NwException ex) {
			NwServerLogger.error(() -> "Currency Value DT: Error getting connection. ", ex);
			handleError(nwCtx, DataTransformConstants.ERROR_SEVERITY, tableEntry.getTableName(),
					UNABLE_TO_GET_UNCACHED_CONNECTION);
		}
	}

	/**
	 * Builds a detail message with the given severity, table and description and attaches it to
	 * the transform currently running for this context, which is how every failure in this class
	 * is reported.
	 */
	private static void handleError(@NonNull final NwContext nwCtx, final String level, final String tableName,
			final String errorMsg) {
		final DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
		message.setSeverity(level);
		message.setTableName(tableName);
		message.setDescription(errorMsg);
		message.insertToActiveTransform(nwCtx);
	}

	/**
	 * Drops every index on the table in the schema found for the usage's BDM type; on failure the
	 * table is still transformed with its indexes in place, and the problem is recorded at info
	 * severity.
	 */
	private static void dropIndexesOnTable(@NonNull final NwContext nwCtx, @NonNull final UsageProfile usage) {
		final String table = usage.getTableName();

		try {
			final String schema = SchemaFinder.getSchema(nwCtx, usage.getBdmType());
			final NwDbTable dbTable = new NwDbTable(table, schema, StringUtils.EMPTY);

			try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, usage.getBdmType())) {
				final NwDbJDBCIndexProcessor dropAllIndexes = new NwDbJDBCIndexProcessor(dbTable, new ArrayList<>(),
						connection, true);
				dropAllIndexes.dropAllIndexesOnTable(nwCtx.getLocale());
			}
		} catch (final NwException e) {
			NwServerLogger.info(() -> "Currency Value DT: Unable to drop indexes on table: " + table, e);
			handleError(nwCtx, DataTransformConstants.INFO_SEVERITY, table, "Unable to drop indexes on table.");
		}
	}

	/**
	 * Rebuilds the table's indexes from its BDM definition read through BdmProcessor; a failure
	 * here is recorded at warning severity because the table is left without the indexes dropped
	 * earlier.
	 */
	private static void createIndexesOnTable(@NonNull final NwContext nwCtx, @NonNull final UsageProfile usage) {
		final String table = usage.getTableName();

		try {
			final Document tableDoc = BdmProcessor.readBdm(nwCtx, table, false);

			try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, usage.getBdmType())) {
				TableSchemaDDLSync.refreshIndexes(nwCtx, null, tableDoc, connection, false, false, true);
			}
		} catch (final NwException e) {
			NwServerLogger.warning(() -> "Currency Value DT: Unable to recreate indexes on table: " + table, e);
			handleError(nwCtx, DataTransformConstants.WARNING_SEVERITY, table, "Unable to recreate indexes on table.");
		}
	}

	/**
	 * Whitespace is removed before splitting on commas, so "a, b" yields a and b; an empty
	 * property gives an empty list, which turns index dropping off for every tenant.
	 */
	private static List<String> getTenantsOnWhichToDropIndexes() {
		final String tenantsString = ConfigProperties.getProperty(String.class, "CurrencyDTDropIndexTenants",
				"sampletenant");
		final List<String> tenantsList;
		if (StringUtils.isNotEmpty(tenantsString)) {
			tenantsList = Arrays.asList(StringUtils.split(StringUtils.deleteWhitespace(tenantsString), ","));
		} else {
			tenantsList = Collections.emptyList();
		}

		return tenantsList;
	}

	/**
	 * Parsed the same way as the tenant list, with GeneralLedgerDetail and PayablesHeader as the
	 * default tables.
	 */
	private static List<String> getTablesOnWhichToDropIndexes() {
		final String tablesString = ConfigProperties.getProperty(String.class, "CurrencyDTDropIndexTables",
				"GeneralLedgerDetail,PayablesHeader");
		final List<String> tablesList;
		if (StringUtils.isNotEmpty(tablesString)) {
			tablesList = Arrays.asList(StringUtils.split(StringUtils.deleteWhitespace(tablesString), ","));
		} else {
			tablesList = Collections.emptyList();
		}

		return tablesList;
	}

	private static void transformGLDetailDates(final NwContext nwCtx, final UsageProfile usage,
			final String tenantDatabaseSchemaKey, final String tenant) {
		// Copies the header's TransactionDate into PostingDate of live detail records that have none
		final String tableName = "GeneralLedgerDetail";
		// Joins each detail record to its header through nwHeaderId equal to the header's nwid,
		// and only sets PostingDate where it is null and the header has a TransactionDate, so
		// existing posting dates are never overwritten.
		final String sqlStatement = String.format(
				"UPDATE %s.generalledgerdetail SET nwdata = jsonb_set(nwdata, '{PostingDate}', to_jsonb(glHdr.txn_date), true) FROM (SELECT h.nwid as id, h.nwdata->>'TransactionDate' AS txn_date FROM %<s.generalledgerheader h where h.nwtenantstripe = '%s' and h.nwNateId = '00000000-0000-0000-0000-000000000000' and h.nwdata->>'TransactionDate' notnull) glHdr WHERE CAST(nwData->>'nwHeaderId' AS TEXT) = CAST(glHdr.id AS text) and nwnateid ='00000000-0000-0000-0000-000000000000' and nwtenantstripe ='%<s' and nwdata->>'PostingDate' isnull ;",
				tenantDatabaseSchemaKey, tenant);

		NwServerLogger.debug(() -> "Currency Value DT: Sql: " + sqlStatement);

		try (NwDbJDBCConnection connection = (NwDbJDBCConnection) NwDbConnection.getUncachedConnection(nwCtx,
				usage.getBdmType())) {
			// Like the currency update, this runs on its own uncached connection with the maximum
			// statement timeout and a savepoint, commits only outside draft mode, and rolls back
			// on a failed statement.
			connection.setMaxStatementTimeout();
			final Instant start = Instant.now();

			try (PreparedStatement stmt = connection.getDbConnection().prepareStatement(sqlStatement)) {
				connection.setSavePoint();
				stmt.execute();
				if (!AsyncLogicBlockBatchService.isDraft(nwCtx)) {
					connection.commit();
				}
				final Instant finish = Instant.now();
				final long timeElapsed = Duration.between(start, finish).toMillis();
				NwServerLogger.debug(() -> "Currency Value DT: Time to execute update PostingDate sql for table "
						+ tableName + " is " + timeElapsed + " millis");
			} catch (SQLException ex) {
				NwServerLogger.error(() -> "Currency Value DT: Error executing SQL Statement: ", ex);
				handleError(nwCtx, DataTransformConstants.ERROR_SEVERITY, tableName,
						"The following SQL threw an exception: " + sqlStatement);
				connection.rollback();
				return;
			}
		} catch (final NwException ex) {
			NwServerLogger.error(() -> "Currency Value DT: Error getting connection. ", ex);
			handleError(nwCtx, DataTransformConstants.ERROR_SEVERITY, tableName, UNABLE_TO_GET_UNCACHED_CONNECTION);
			return;
		}
	}
}
