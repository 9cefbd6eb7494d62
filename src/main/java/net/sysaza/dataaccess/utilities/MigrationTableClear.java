/*
 * Deletes the data of persisted tables chosen by schema category, reading the table list from
 * TableSchemas and returning the names cleared in the order they were cleared. deleteTables turns
 * its flags into category names, streams the matching TableSchemas rows and calls clearTable once
 * per table. It checks for job termination after each table. TableSchemas itself is deferred to
 * the end. clearTable builds a tenant-stripe filter and runs the delete on its own uncached
 * connection, committing each table separately.
 */
package net.sysaza.dataaccess.utilities;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class MigrationTableClear {
	private static final Map<String, NwDataFieldType> TENANTSTRIPE_FIELD_TYPE_MAP = Map.of("nwTenantStripe", NwDataFieldType.TEXT);
	private static final Map<String, NwDataFieldType> SCHEMA_CATEGORY_FIELD_TYPE_MAP = Map.of("SchemaCategory", NwDataFieldType.TEXT);
	
	private static final Map.Entry<String, BdmType> TABLESCHEMAS_ENTRY = new java.util.AbstractMap.SimpleEntry<>("TableSchemas", BdmType.TENANTCORE);

	private MigrationTableClear() {

	}

	/**
	 * Each true flag adds its group of categories. With no flags set, the $in list is empty.
	 */
	public static List<String> deleteTables(NwContext nwCtxJob, NwContext nwCtxTarget, boolean tenantDelete, boolean coreDelete, boolean cloudReleaseDelete, boolean allTenants) throws NwException {
		List<String> types = new ArrayList<>();
		if (tenantDelete) {
			types.add("Tenant");
		}
		if (coreDelete) {
			types.add("CoreAdmin");
			types.add("TenantCore");
			types.add("TenantCoreAdmin");
		}
		if (cloudReleaseDelete) {
			types.add("CloudAdmin");
			types.add("CloudTenantAdmin");
			types.add("CloudCoreAdmin");
		}

		List<String> tablesCleared = new ArrayList<>();
		// This connection only serves the streamed query. Every clearTable call opens and commits
		// on its own connection while this stream is still open.
		try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtxTarget, BdmType.TENANTCORE)) {
			try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtxTarget, TABLESCHEMAS_ENTRY)
					.setStreamMode(true)
					.setFilterCriteria(new Document("SchemaCategory", new Document("$in", types)))
					.setFieldTypeMap(SCHEMA_CATEGORY_FIELD_TYPE_MAP)
					.build().execute(conn)) {
				boolean mustClearTableSchemas = false;
				while (resultSet.hasNext()) {
					Document data = resultSet.next();
					NwTableType tableType = NwTableType.getEnum(data.getString("TableSchemaType"));
					String bdmType = data.getString("SchemaCategory");
					String tableCleared = data.getString("TableSchema");
					// Rows whose type string getEnum cannot map (null) or whose type is not
					// persisted are skipped and are not reported.
					if (tableType != null && tableType.isPersisted()) {
						if (!StringUtils.equals(tableCleared, "TableSchemas")) {
							clearTable(nwCtxTarget, BdmType.convertType(bdmType), tableCleared, tableType, allTenants);
							tablesCleared.add(tableCleared);
							// Termination is only checked between tables, so tables already
							// cleared stay cleared and committed when the exception leaves the
							// method.
							if (AsyncLogicBlockBatchService.isBatchJobTerminated(nwCtxJob)) {
								throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.TERMINATED_JOB);
							}
						}
						else {
							// TableSchemas drives this query, so it is cleared only after all other tables
							mustClearTableSchemas = true;
						}
					}
				}
				if (mustClearTableSchemas) {
					// TableSchemas is always cleared as a TENANTCORE Main table, whatever its own
					// row said.
					clearTable(nwCtxTarget, BdmType.TENANTCORE, "TableSchemas", NwTableType.Main, allTenants);
					tablesCleared.add("TableSchemas");
				}
			}
		}
		return tablesCleared;
	}

	private static void clearTable(NwContext nwCtxTarget, BdmType bdmType, String tableCleared, NwTableType tableType, boolean allTenants) throws NwException {
		Document deleteQuery;
		if (allTenants) {
			// With allTenants, the $or pairs equality and $ne on the base tenant, so the filter is
			// not limited to the base tenant's stripe.
			deleteQuery = new Document("$or", Arrays.asList(
					new Document("nwTenantStripe", nwCtxTarget.getTenantData().getBaseTenant()),
					new Document("nwTenantStripe", new Document("$ne", nwCtxTarget.getTenantData().getBaseTenant()))
			));
		}
		else {
			// Without allTenants, only rows striped with the context's base tenant are deleted.
			deleteQuery = new Document("nwTenantStripe", nwCtxTarget.getBaseTenant());
		}
		NwServerLogger.trace(() -> ("Clearing table: " + tableCleared + " Category: " + bdmType + " Type: " + tableType.toString()));
		try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtxTarget, bdmType)) {
			// The tenant condition comes only from deleteQuery, since tenancy handling is switched
			// off on the builder.
			new NwDbDeleteStatementLowLevelBuilder(nwCtxTarget, new AbstractMap.SimpleEntry<>(tableCleared, bdmType))
					.setFilterCriteriaAndFieldTypeMap(deleteQuery,  TENANTSTRIPE_FIELD_TYPE_MAP )
					.setSkipTenancy(true)
					.setSkipNateProcessing(true)
					.build().execute(conn);
			// Each table is committed on its own, so a failure on a later table leaves earlier
			// deletes in place.
			conn.commit();
		}
	}

}
