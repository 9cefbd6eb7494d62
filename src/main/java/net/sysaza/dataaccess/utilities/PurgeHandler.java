/*
 * Deletes aged rows from tenant tables on a schedule held in the cloud-admin PurgeConfiguration
 * table, for the zones this server serves that are not paused. purgeData sets the purge logging
 * engine and calls executePurgeConfig. That method locks each due config row and runs
 * executeDelete for a named table and executeGroupDelete for a purge group. Both paths reach
 * deleteSingle, which uses getBdmTypeAndLifecycle to find the table's storage type and lifecycle,
 * then deletes rows whose nwLastModifiedDate is older than the purge age. Per table-zone counts
 * collect in a shared purgeDetails document, and each config row is then patched with its results
 * and next run time.
 */
package net.sysaza.dataaccess.utilities;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.exceptions.NwSysBdmException;
import net.sysaza.dataaccess.exceptions.NwSysPurgeHandlerExceptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.io.CacheLoaderException;

/**
 * Purge data based on cloud configuration.
 *
 */
public class PurgeHandler {
	/**
	 * Paired with PURGE_CONFIG_TABLE_TYPE in PURGE_CONFIG_TABLE_ENTRY, which both the config query
	 * and the config update use to address the table.
	 */
	private static final String PURGE_CONFIG_TABLE_NAME = "PurgeConfiguration";
	private static final BdmType PURGE_CONFIG_TABLE_TYPE = BdmType.CLOUDADMIN;
	private static final Entry<String, BdmType> PURGE_CONFIG_TABLE_ENTRY = Map.entry(PURGE_CONFIG_TABLE_NAME, PURGE_CONFIG_TABLE_TYPE);
	/**
	 * Field types for the config fields the query filters on or the update matches by.
	 */
	private static final Map<String, NwDataFieldType> PURGE_CONFIG_FIELD_TYPE_MAP = Map.of(
		"nwId", NwDataFieldType.ID,
		"NextPurge", NwDataFieldType.DATETIME,
		"PurgeActive", NwDataFieldType.TRUEFALSE
	);

	/**
	 * The per-zone schema table that executeGroupDelete reads to find a group's tables and
	 * getBdmTypeAndLifecycle reads to find a table's category.
	 */
	private static final Entry<String, BdmType> TABLE_SCHEMA_TABLE_ENTRY = Map.entry("TableSchemas", BdmType.TENANTCORE);
	private static final Map<String, NwDataFieldType> TABLE_SCHEMA_FIELD_TYPE_MAP = Map.of(
		"PurgeGroupLookup", NwDataFieldType.TEXT,
		"PurgeActive", NwDataFieldType.TRUEFALSE
	);


	public static String getTableName() {
		return PURGE_CONFIG_TABLE_NAME;
	}

	public static BdmType getPurgeConfigTableType() {
		return PURGE_CONFIG_TABLE_TYPE;
	}

	public static Entry<String, BdmType> getPurgeConfigTableEntry() {
		return PURGE_CONFIG_TABLE_ENTRY;
	}

	public static Map<String, NwDataFieldType> getPurgeConfigFieldTypeMap() {
		return PURGE_CONFIG_FIELD_TYPE_MAP;
	}

	/**
	 * Only static members, so no instances are made.
	 */
	private PurgeHandler() {
		// Nothing needed
	}

	/**
	 * Runs any scheduled data purges pending for all tenant zones on the given server.
	 *
	 * @throws NwException If an exception occurs during the purge activities
	 */
	private static void executePurgeConfig() throws NwException {
		CloudServers server;
		//	This functionality runs in 2 stages. First it is run in system-mode to determine what the next scheduled purge is. Then for each purge item,
		//	all zones are processed individually.
		//	To see if there are any pending purges to run we need the server detail and its served zones
		final List<String> zones;
		final List<String> validZones;

		//	Read the data to determine upcoming purges
		//	For each purge configuration, determine whether we need to run the purge
		//	For data-type purges, loop through all the zones from the cache
		//	Always exclude zones configured to pause processing from the zones processed
		server = CloudServers.createSvrDetails(ConfigProperties.getServerId());

		// A null server is logged as a missing server ID and the purge is skipped before any
		// config row is read or locked.
		if (server == null) {
			NwServerLogger.error("No server ID - skipping purge.");
			return;
		}

		zones = server.getServerZones();
		// Paused zones are dropped here, and validZones is the zone list handed to every
		// multi-zone delete.
		validZones = ZoneStatusCacheManager.removePausedZones(zones);

		// Returning before the query leaves due config rows untouched, so they are still selected
		// on the next run.
		if (validZones == null || validZones.isEmpty()) {
			return;
		}

		// One timestamp picks the due rows and also sets LastPurge and NextPurge, so each schedule
		// is measured from the start of the run, not from when its own deletes finished.
		final Instant now = Instant.now();

		//	Get the system user (later used for determining table purges)
		try (NwContext nwSysUserCtx = NwSystemContext.getSysCtx();
			NwDbConnection connection = NwDbConnection.getConnection(nwSysUserCtx, BdmType.CLOUDADMIN)) {
			Document queryDoc = getPurgeConfigQueryDoc(now);
			NwDbQueryResultSet resultSet;

			// Rows are locked as they stream, and rows already locked by another run are skipped,
			// so two concurrent runs do not take the same config row.
			try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(nwSysUserCtx, PURGE_CONFIG_TABLE_ENTRY)
				.setStreamMode(true)
				.setForUpdate(true)
				.setSkipLocked(true)
				.setFilterCriteria(queryDoc)
				.setFieldTypeMap(getPurgeConfigFieldTypeMap())
				.build().execute(connection)) {
				resultSet = rs;
				//	For each of the qualified single data purge configs:
				int purgeFrequency;

				while (resultSet.hasNext()) {
					Document doc = resultSet.next();
					// A missing PurgeFrequency becomes -1, which the range check below rejects.
					purgeFrequency = doc.getInteger("PurgeFrequency", -1);

					// These defaults are what the finally block writes back when an exception cuts
					// the work short.
					boolean active = true;
					long deleted = 0;
					Document purgeDetails = new Document();
					boolean isGroupPurge = false;
					String errorMessage = null;

					try {
						// The frequency is in hours and must be 1 to 24. An invalid value fails
						// before isGroupPurge is set, so the row is written back with PurgeActive
						// false and no longer qualifies for future runs.
						if ((purgeFrequency < 1) || (purgeFrequency > 24)) {
							throw new NwSysPurgeHandlerExceptions(NwSysPurgeHandlerExceptions.ErrorCode.INVALID_FREQUENCY, String.valueOf(purgeFrequency));
						}

						String tableSchema = doc.getString("TableSchema");
						String purgeGroup = doc.getString("PurgeGroup");

						// Set before the checks that can throw, so the catch block knows whether
						// to keep a group row active.
						isGroupPurge = checkIfGroupPurge(purgeGroup);

						// A row must name a table, a group or both.
						if (StringUtils.isEmpty(tableSchema) && StringUtils.isEmpty(purgeGroup)) {
							throw new NwSysPurgeHandlerExceptions(NwSysPurgeHandlerExceptions.ErrorCode.NO_TABLE_OR_GROUP_SPECIFIED);
						}

						// Rows whose TableSchema is NateContainers run neither the table delete
						// nor the group delete, but the finally block still reschedules them.
						if (!StringUtils.equals(tableSchema, "NateContainers")) {
							Document purgeQuery = doc.getDocument("PurgeQuery");
							// executeDelete returns 0 for an empty table name, so a row with only
							// a group runs just the group delete. Both deletes add their per-zone
							// counts to the same purgeDetails.
							deleted = executeDelete(nwSysUserCtx, doc.getBoolean("PurgeSingleZone", false),
									tableSchema, doc.getInteger("PurgeAge", -1), validZones, purgeQuery, purgeDetails);

							if (isGroupPurge) {
								deleted += executeGroupDelete(nwSysUserCtx, doc.getBoolean("PurgeSingleZone", false),
										purgeGroup, doc.getInteger("PurgeAge", -1), validZones, purgeQuery, purgeDetails);
							}
						}
					} catch (Exception ex) {
						// A failed table-only row is deactivated so it is not retried, while a
						// group row stays active. deleted holds only totals from calls that
						// returned, whereas purgeDetails keeps every count recorded before the
						// failure.
						active = isGroupPurge;
						NwServerLogger.error(() -> "Purge Error: " + ex.getMessage() + " Purge instance: " + doc.toJson(), ex);
						errorMessage = ex.getMessage();
					} finally {
						// Runs for every row, patched by nwId. For example, a run at 10:00 with
						// frequency 6 writes LastPurge 10:00 and NextPurge 16:00.
						Document updateDoc = new Document();

						updateDoc.put("PurgeActive", active);
						updateDoc.put("PurgeResults", purgeDetails);
						updateDoc.put("PurgeMessage", errorMessage);
						updateDoc.put("NextPurge", NwDateUtils.toISODateTime(now.plus(Duration.ofHours(purgeFrequency))));
						updateDoc.put("LastPurge", NwDateUtils.toISODateTime(now));
						updateDoc.put("RowsDeletedLastPurge", deleted);

						try {
							new NwDbUpdateStatementLowLevelBuilder(nwSysUserCtx, PURGE_CONFIG_TABLE_ENTRY, updateDoc)
								.setPatchMode(true)
								.setNwIdFilterCriteria(doc.getString("nwId"))
								.build().execute(connection);
						} catch (Exception ex) {
							// A failed update is logged and the loop goes on. That row keeps its
							// old NextPurge, so it stays due.
							NwServerLogger.fatal("Failed to update Purge Config: " + ex.getMessage(), ex);
						}
					}
				}
			} finally {
				//	Limit the length of time the locked rows are held
				connection.commit();
			}
		}
	}

	/**
	 * Matches active rows whose NextPurge is before now or empty, so a new row with no NextPurge
	 * runs on the first pass.
	 */
	static Document getPurgeConfigQueryDoc(final Instant now) {
		return new Document("$or", Arrays.asList(new Document("NextPurge", new Document("$lt", NwDateUtils.toISODateTime(now))),
					new Document("NextPurge", new Document("$empty", null)))).append("PurgeActive", true);
	}

	/**
	 * Returns 0 for an empty table without checking the age. In the single-zone path, deletes
	 * target the caller context's zone and ignore the zones list. The multi-zone path uses a fresh
	 * system context and sums the counts of the zones that succeed.
	 */
	private static long executeDelete(final NwContext nwCtx, final boolean singleZone, final String table,
			final int ageHours, final List<String> zones, final Document purgeQuery, final Document purgeDetails) throws NwException {
		if (StringUtils.isEmpty(table)) {
			return 0;
		}

		// The purge age is in hours and must lie between 1 and 11680 inclusive, or the whole call
		// fails before any delete.
		if ((ageHours < 1) || (ageHours > 11680)) {
			throw new NwSysPurgeHandlerExceptions(NwSysPurgeHandlerExceptions.ErrorCode.INVALID_PURGE_AGE, String.valueOf(ageHours));
		}

		long deleted = 0;

		if (singleZone) {
			//	Just do the current zone (default path)
			NwServerLogger.trace(() -> "Purging single zone table: " + table);
			// No per-zone catch here, so a failure reaches the caller.
			deleted = deleteSingle(nwCtx, table, ageHours, purgeQuery, purgeDetails, nwCtx.getZone());
			long deletedFinal = deleted;
			NwServerLogger.trace(() -> "Purged from table: " + table + " Rows: " + deletedFinal);
		} else {
			//	All zones are assessed
			NwServerLogger.trace(() -> "Purging multi zone table: " + table);

			//	We use the system context to bypass access checks here.
			try (NwContext nwSysUserCtx = NwSystemContext.getSysCtx()) {
				//	For each of the zones identified:
				for (String entry: zones) {
					// A CacheLoaderException or NwException in one zone, such as the table not
					// being defined there, is logged and skipped. Other exceptions propagate and
					// end the loop.
					try {
						deleted += deleteSingle(nwSysUserCtx, table, ageHours, purgeQuery, purgeDetails, entry);
						long deletedFinal1 = deleted;
						NwServerLogger.trace(() -> "Purged from table: " + table + " Zone: " + entry + " Rows: " + deletedFinal1);
					} catch (CacheLoaderException | NwException ex) {
						NwServerLogger.warning(() -> "Purge error - processing zone: " + entry + " error: " + ex.getMessage(), ex);
					}
				}
			}
		}

		return deleted;
	}

	private static long deleteSingle(final NwContext nwCtx, final String table, final int ageHours,
			final Document purgeQuery, final Document purgeDetails, String zone) throws NwException {
		// Throws if the table has no schema record in this zone. The lifecycle found here is used
		// for the zone context below.
		Entry<BdmType, String> bdmInfo = getBdmTypeAndLifecycle(nwCtx, table, zone);
		BdmType bdmType = bdmInfo.getKey();
		String lifecycle = bdmInfo.getValue();
		long deleted = 0;

		//	Build context - set tenant to base tenant
		try (NwContext zoneCtx = new NwUserContextBuilder(nwCtx.getUser())
			.setZone(zone)
			.setTenant(nwCtx.getBaseTenant())
			.setLifecycle(lifecycle)
			.build()) {
			//	Delete the rows older than the purge age
			try (NwDbConnection connect = NwDbConnection.getUncachedConnection(zoneCtx, bdmType)) {
				connect.setMaxStatementTimeout();

				final Instant now = Instant.now();
				// The cutoff is now minus ageHours. For example, age 48 at noon removes rows last
				// modified more than two days before that noon.
				Document query = new Document("nwLastModifiedDate",
									new Document("$lt", NwDateUtils.toISODateTime(now
											.minus(Duration.ofHours(ageHours)))));

				// Any configured PurgeQuery only narrows the delete, because the age cutoff is
				// always ANDed in.
				if (purgeQuery != null) {
					query = new Document("$and", List.of(
								purgeQuery,
								query));
				}

				NwDbDeleteStatement deleteStatement = new NwDbDeleteStatementHighLevelBuilder(zoneCtx, table)
					.setSkipTenancy(true)
					.setFilterCriteria(query) //lastModifiedDate less than current time, minus aging hours
					.build();

				NwDbDeleteResult result = deleteStatement.execute(connect);

				deleted = result.getNumberOfRecordsDeleted();

				// Commits before recording the count. The key is table-zone, so a table Orders in
				// zone z1 with 42 rows gives "Orders-z1": 42. A later delete of the same table and
				// zone overwrites that entry.
				connect.commit();
				purgeDetails.put(table + "-" + zone, deleted);
			}

			// The zone context is committed after the connection has been closed.
			zoneCtx.commit();
		}

		return deleted;
	}

	/**
	 * Returns 0 for an empty group. For each zone, it collects the active tables whose
	 * PurgeGroupLookup equals the group, with duplicates merged by the Set. It then runs
	 * executeDelete on each table for that zone alone, and a failing table is logged and skipped.
	 */
	private static long executeGroupDelete(final NwContext nwCtx, final boolean singleZone, final String purgeGroup,
			final int ageHours, List<String> zones, final Document purgeQuery, final Document purgeDetails) throws NwException {
		long deleted = 0;

		if (!checkIfGroupPurge(purgeGroup)) {
			return deleted;
		}

		//Handle the single zone (default) case
		if (singleZone) {
			// The single-zone case replaces the zone list with the caller's own zone.
			zones = List.of(nwCtx.getZone());
		}

		//For each zone of concern, determine which tables apply for the delete
		for (String zone: zones) {
			// The lookup context keeps the caller's lifecycle, while each delete later switches to
			// the table's own lifecycle in deleteSingle.
			try (NwContext zoneCtx = new NwUserContextBuilder(nwCtx.getUser())
				.setZone(zone)
				.setTenant(nwCtx.getBaseTenant())
				.setLifecycle(nwCtx.getLifecycle())
				.build()) {
				Set<String> purgeTables = new HashSet<>();

				try (NwDbConnection conn = NwDbConnection.getUncachedConnection(zoneCtx, BdmType.TENANTCORE)) {
					//	Only the table names are needed
					Document queryDoc = new Document()
						.append("PurgeActive", true)
						.append("PurgeGroupLookup", purgeGroup);
					NwDbQueryResultSet resultSet;

					try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(zoneCtx, TABLE_SCHEMA_TABLE_ENTRY)
							.setStreamMode(true)
							.setFieldTypeMap(TABLE_SCHEMA_FIELD_TYPE_MAP)
							.setFilterCriteria(queryDoc)
							.build().execute(conn)) {
						resultSet = rs;

						while (resultSet.hasNext()) {
							Document record = resultSet.next();

							purgeTables.add(record.getString("TableSchema"));
						}
					}
				}

				for (String table: purgeTables) {
					try {
						// Passing a one-zone list means either executeDelete path deletes only in
						// this zone.
						deleted += executeDelete(zoneCtx, singleZone, table, ageHours, List.of(zone), purgeQuery, purgeDetails);
					} catch (NwException ex) {
						NwServerLogger.warning(() -> String.format("Error purging group table [%s], in zone [%s]", table, zone), ex);
					}
				}

				zoneCtx.commit();
			}
		}

		return deleted;
	}

	/**
	 * Reads this zone's schema record for the table and returns its SchemaCategory, converted to a
	 * BdmType, together with its Lifecycle. Only the first match is used. A read failure or no
	 * match both become UNABLE_TO_READ_TABLE.
	 */
	private static Entry<BdmType, String> getBdmTypeAndLifecycle(final NwContext nwCtx, final String table, final String zone) throws NwException {
		try (MetadataQuery nwquery = new MetadataQuery()) {
			Document queryMap = new Document("TableSchema", table);
			Map<String, NwDataFieldType> fieldTypeMap = Map.of(
				"TableSchema", NwDataFieldType.TEXT,
				"SchemaCategory", NwDataFieldType.TEXT
			);

			nwquery.setSkipMeta(true);
			nwquery.setSkipTenancy(true);

			// Queries the given zone's data rather than the context's own zone, so the lookup
			// follows the zone being purged.
			nwquery.loadSingleData(nwCtx, null, "TableSchemas", queryMap, null, BdmType.TENANTCORE, nwCtx.getTenantData().getZoneData(zone, true), fieldTypeMap);

			if (nwquery.hasNext()) {
				Document record = nwquery.getNextDocument();
				String type = record.getString("SchemaCategory");
				String lifecycle = record.getString("Lifecycle");

				return Map.entry(BdmType.convertType(type), lifecycle);
			}
			//If we reach here, we were unable to find the table
			//	Log the error and exception out
		} catch (NwException ex) {
			NwServerLogger.info(() -> "System Error - could not find table to be purged [" + table + "] in zone [" + zone + "].", ex);
			throw new NwSysBdmException(ex, true, NwSysBdmException.ErrorCode.UNABLE_TO_READ_TABLE, table);
		}
		NwServerLogger.info(() -> "System Error - could not find table to be purged [" + table + "] in zone [" + zone + "].");
		throw new NwSysBdmException(NwSysBdmException.ErrorCode.UNABLE_TO_READ_TABLE, table);
	}

	/**
	 * The public entry point. It logs and rethrows NwException and RuntimeException, and it always
	 * logs completion and clears the engine context so later logging on this thread is not tagged
	 * as purge.
	 */
	public static void purgeData() throws NwException {
		//	Run the Data Purge processing, using a specific logger Engine
		try {
			//	Set the appropriate logging engine context
			NwServerLogger.setEngineContext(NwServerLogger.Engine.PURGE_SYSTEM);
			NwServerLogger.info(() -> "Data purge starting");
			//	Run the purge handler
			executePurgeConfig();
		} catch (NwException | RuntimeException ex) {
			NwServerLogger.warning(() -> String.format("Exception during data purge: %s", ex.getMessage()), ex);
			throw ex;
		} finally {
			NwServerLogger.info(() -> "Data purge completed");
			NwServerLogger.setEngineContext(null);
		}
	}

	/**
	 * Both null and the empty string count as no group.
	 */
	static boolean checkIfGroupPurge(final String purgeGroup) {
		return StringUtils.isNotEmpty(purgeGroup);
	}
}
