/*
 * Maps one stored system value row to an object holding its engine, key, data item name and
 * optional default value. getAll reads every row into a map by key, which is how the manager finds
 * a definition on each retrieval. load fetches one definition by name. getDataItem reads the
 * linked data item for the context's lifecycle. isEngineSpecific decides whether retrieval
 * requires a matching engine context.
 */
package net.sysaza.systemvalues.model;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.systemvalues.lookups.SystemEngineKey;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reference for declaring system values.
 * 
 * @see net.sysaza.systemvalues.SystemValueManager
 */

@NwDataEnabled(table = SystemValueDefinition.TABLE_NAME, uniqueKey = SystemValueDefinition.UNIQUE_KEY_FIELD)
public class SystemValueDefinition extends NwLoadableTenantCoreAdminObject<SystemValueDefinition> {

	public static final String TABLE_NAME = "SystemValues";
	public static final BdmType TABLE_TYPE = BdmType.COREADMIN;
	/**
	 * Built by reflection over this class's annotated fields when the class initialises.
	 */
	public static final Map<String, NwDataFieldType> TABLE_FTP = NwDataUtils.getFieldsTypeMap(SystemValueDefinition.class);
	/**
	 * Serves both as the table's unique key and as the stored field name of key.
	 */
	public static final String UNIQUE_KEY_FIELD = "SystemValueKey";
	
	/**
	 * Stored as text; a null or ALL engine makes the value engine-independent.
	 */
	@NwDataField(key = "SystemEngineKey", type = NwDataFieldType.TEXT, required = true)
	private SystemEngineKey engine;
	@NwDataField(key = UNIQUE_KEY_FIELD, type = NwDataFieldType.TEXT, required = true)
	private String key;
	@NwDataField(key = "DataItem", type = NwDataFieldType.TEXT, required = true)
	private String dataItemName;
	/**
	 * Not required, so it may be null; callers must check before reading its value.
	 */
	@NwDataField(key = "SystemValueDefaultValue", type = NwDataFieldType.OBJECT)
	private NwChameleonObject defVal;
	
	public SystemEngineKey getEngine() {
		return engine;
	}
	public String getKey() {
		return key;
	}
	public String getDataItemName() {
		return dataItemName;
	}
	public NwChameleonObject getDefVal() {
		return defVal;
	}
	
	public boolean isEngineSpecific() {
		// For example, CUBES gives true, while ALL or a missing engine gives false, so no engine
		// context is needed.
		return engine != null && engine != SystemEngineKey.ALL;
	}
	
	public static SystemValueDefinition load(@NonNull NwContext nwCtx, @NonNull String key) throws NwException {
		NwDebugUtils.requireNonEmpty(nwCtx, "A context is required.");
		NwDebugUtils.requireNonEmpty(key, "A system value key is required.");
		
		return loadAsSystemMetadataViaName(SystemValueDefinition.class, nwCtx, key);
	}
	
	public DataDictBuilder getDataItem(@NonNull NwContext nwCtx) throws NwException {
		NwDebugUtils.requireNonEmpty(nwCtx, "A context is required.");
		
		// Reads the data item in the context's current lifecycle, so results can differ between
		// lifecycles.
		Document doc = DataItemUtilities.readDataItem(nwCtx, dataItemName, nwCtx.getLifecycle());
		return new DataDictBuilder.Builder(nwCtx, null, doc).build();
	}
	
	public DataItemType getDataItemType(@NonNull NwContext nwCtx) throws NwException {
		NwDebugUtils.requireNonEmpty(nwCtx, "A context is required.");
		
		// Nothing is cached, so each call reads and builds the data item again.
		DataDictBuilder di = getDataItem(nwCtx);
		return di.getDataItemType();
	}

	public static @NonNull Map<String, SystemValueDefinition> getAll(@NonNull NwContext nwCtx) throws NwException {
		Map<String, SystemValueDefinition> vals = new HashMap<>();
		// Both the connection and the result set close automatically, even if reading a row fails.
		// The query streams rows with tenancy skipped.
		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE); NwDbQueryResultSet res =
			new NwDbQueryStatementHighLevelBuilder(nwCtx, TABLE_NAME).setStreamMode(true).setSkipTenancy(true).build()
				.execute(conn)) {
			while (res.hasNext()) {
				Document doc = res.next();
				SystemValueDefinition obj = NwDataUtils.documentToObject(SystemValueDefinition.class, doc);
				// Keys are case-sensitive; if two rows share a key, the later row replaces the
				// earlier one.
				vals.put(obj.getKey(), obj);
			}
		}
		// A new map is built and the table queried on every call; an empty table gives an empty
		// map.
		return vals;
	}
}
