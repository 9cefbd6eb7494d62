/*
 * Finds the other zones that share a tenant zone's core database. It queries the cloud auth
 * databases table for databases with the same core schema and keeps those whose core cache key
 * matches the original zone's, ignoring case. It then collects the zones that point at each kept
 * database from the zones table and drops the original zone. For a tenant other than its base
 * tenant, the result is cut down to the zones that tenant lists as valid.
 */
package net.sysaza.nwdb.utilities;

import com.google.common.collect.Sets;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ZoneSearchUtils {
	
	public static final String zone = "Zone";
	public static final String tenantCoreDb = "TenantCoreDatabase";
	
	public static final String coreSchema = "CoreSchema";
	public static final String dbKey = "DatabaseKey";
	
	public static final String dbURLKey = "URL";
	
	/**
	 * Zones table in the cloud auth store, read only through queryZonesTable with the text column
	 * types below.
	 */
	private static final Map.Entry<String, BdmType> zonesEntry = new AbstractMap.SimpleEntry<>("znwZones", BdmType.CLOUDAUTH);
	private static final Map<String, NwDataFieldType> zonesFieldTypes = Map.of(zone, NwDataFieldType.TEXT, tenantCoreDb, NwDataFieldType.TEXT);
	
	private static final Map.Entry<String, BdmType> dbEntry = new AbstractMap.SimpleEntry<>("znwDatabases", BdmType.CLOUDAUTH);
	private static final Map<String, NwDataFieldType> dbFieldTypes = Map.of(coreSchema, NwDataFieldType.TEXT, dbKey, NwDataFieldType.TEXT);
	
	/**
	 * For any type but TENANT the empty set comes back without a query. The context must carry
	 * zone data with core database details and tenant data, since each is dereferenced.
	 */
	public Set<String> getChildZones(final NwContext originalCtx, BdmType bdmType) throws NwException {
		
		Set<String> childZones = new HashSet<>();
		if(bdmType.equals(BdmType.TENANT)) {
			//get the original zone's core schema from context
			final String originalZone = originalCtx.getZone();
			final String sharedCoreSchema = originalCtx.getZoneData().getDbDetlsCore().getCoreSchema();
			final String sharedCoreCacheKey = originalCtx.getZoneData().getDbDetlsCore().getCoreCacheKey();
			childZones = findZonesWithSameCoreSchemaAndDb(originalZone, sharedCoreSchema, sharedCoreCacheKey);
			
			//filter out zones tenant has no access to, unless tenant is base
			CloudTenants tenant = originalCtx.getTenantData();
			// A tenant whose name equals its base tenant name keeps every matching zone.
			if(!tenant.getTenantName().equals(tenant.getBaseTenant())) {
				childZones = filterOutZonesTenantHasNoAccessTo(originalCtx, childZones);
			}
		} 
		return childZones;
	}
	
	public Set<String> filterOutZonesTenantHasNoAccessTo(NwContext nwCtx, Set<String> childZones) {
		List<Document> validZonesDoc = nwCtx.getTenantData().getValidZones(false, new HashSet<>(), new ArrayList<>());
		Set<String> validZones = new HashSet<>();
		for(Document doc : validZonesDoc) {
			validZones.add(doc.getString(zone));
		}
		// Guava's intersection is an unmodifiable view backed by both sets; e.g. valid {A, B} and
		// child {B, C} give {B}.
		return Sets.intersection(validZones, childZones);
	}
	
	public Set<String> findZonesWithSameCoreSchemaAndDb(String originalZone, String sharedCoreSchema, String sharedCoreCacheKey) throws NwException {
		Set<String> childZones = new HashSet<>();
		final Set<Document> dbQueryResult =  queryDatabasesTable(new Document(coreSchema, sharedCoreSchema));
		//loop through all resulting dbs
		for(Iterator<Document> it = dbQueryResult.iterator(); it.hasNext();) {
			String dbOfChildZone = it.next().getString(dbKey);
			// Comparison ignores case, and two null keys count as equal.
			String childCacheKey = getCoreCacheKeyFromDbName(dbOfChildZone);
			//check if dbs share the same core cache key
			if(StringUtils.equalsIgnoreCase(sharedCoreCacheKey, childCacheKey)) {
				//search zones table for the db name and get zones
				Set<Document> zoneQueryResult = queryZonesTable(new Document(tenantCoreDb, dbOfChildZone));
					// Zones from several matching databases go into one set, so a repeated zone
					// name appears once.
					for(Iterator<Document> it1 = zoneQueryResult.iterator(); it1.hasNext();) {
						childZones.add(it1.next().getString(zone));
					}
				
			} 
		}
		// If the original zone's own database matched, the zone is in the set too; removing it
		// leaves only the other zones.
		if(childZones.contains(originalZone))
		{
			childZones.remove(originalZone);
		}
		return childZones;	
	}
	
	/**
	 * Any NwException from building the database details ends the whole search.
	 */
	public String getCoreCacheKeyFromDbName(final String dbOfChildZone) throws NwException { 
		CloudDatabases cd = CloudDatabases.createDbDetails(dbOfChildZone);
		return cd.getCoreCacheKey();
	}
	
	/**
	 * Streams every matching row into a set; try-with-resources closes the result set and then the
	 * connection, even when the query throws.
	 */
	Set<Document> queryZonesTable(final Document query) throws NwException {
		final Set<Document> docList = new HashSet<>();
		try (final NwDbConnection conn = NwDbConnection.getUncachedConnection(NwSystemContext.getSysCtx(), BdmType.CLOUDAUTH)) {
			try (final NwDbQueryResultSet results =
					new NwDbQueryStatementLowLevelBuilder(conn.getCtx(), zonesEntry)
						.setFieldTypeMap(zonesFieldTypes)
						.setFilterCriteria(query)
						.setStreamMode(true)
						.build()
						.execute(conn)) {
				while (results.hasNext()) {
					docList.add(results.next());
				}
			}
		}
		return docList;
	}
	
	Set<Document> queryDatabasesTable(final Document query) throws NwException {
		final Set<Document> docList = new HashSet<>();
		try (final NwDbConnection conn = NwDbConnection.getUncachedConnection(NwSystemContext.getSysCtx(), BdmType.CLOUDAUTH)) {
			try (final NwDbQueryResultSet results =
					new NwDbQueryStatementLowLevelBuilder(conn.getCtx(), dbEntry)
						.setFieldTypeMap(dbFieldTypes)
						.setFilterCriteria(query)
						.setStreamMode(true)
						.build()
						.execute(conn)) {
				while (results.hasNext()) {
					docList.add(results.next());
				}
			}
		}
		return docList;
	}
}
