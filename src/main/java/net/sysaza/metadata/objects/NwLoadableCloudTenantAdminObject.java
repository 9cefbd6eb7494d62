package net.sysaza.metadata.objects;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Cloud Tenant Admin object that can be loaded from and saved to its persistence table.
 *
 * @param <T>
 *            The type of the object inheriting from {@link NwLoadableCloudTenantAdminObject} whose instances are to be loaded.
 */
@NwDataEnabled
public class NwLoadableCloudTenantAdminObject<T extends NwLoadableCloudTenantAdminObject<T>> extends NwGenericObject implements Serializable {

	/**
	 * Table type (not field).
	 */
	public static final BdmType TABLE_TYPE = BdmType.CLOUDTENANTADMIN;

	/**
	 * Load an instance of the class associated with this object, using the nwId field of the uObject as a query criteria.
	 * 
	 * @param clazz
	 *            Class of the object to load.
	 * @param nwCtx
	 *            Context of the request.
	 * @param nwId
	 *            nwId of the object to load.
	 * @return Corresponding object if found. Will throw {@link NwAppLoadException} otherwise.
	 * @throws NwException
	 *             Error during load.
	 */
	public static <T extends NwLoadableCloudTenantAdminObject> T loadViaNwId(@NonNull Class<T> clazz, @NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
		return load(clazz, nwCtx, nwId, null);
	}

	/**
	 * Load an instance of the class associated with this object, using the name field of the uObject as a query criteria.
	 * 
	 * @param clazz
	 *            Class of the object to load.
	 * @param nwCtx
	 *            Context of the request.
	 * @param name
	 *            name of the object to load.
	 * @return Corresponding object if found. Will throw {@link NwAppLoadException} otherwise.
	 * @throws NwException
	 *             Error during load.
	 */
	public static <T extends NwLoadableCloudTenantAdminObject> T loadViaName(@NonNull Class<T> clazz, @NonNull NwContext nwCtx, @NonNull String name) throws NwException {
		return load(clazz, nwCtx, null, name);
	}

	private static <T extends NwLoadableCloudTenantAdminObject> T load(@NonNull Class<T> clazz, @NonNull NwContext nwCtx, String nwId, String name) throws NwException {
		// Validate parameters
		Objects.requireNonNull(nwCtx, "A context must be used in order to load from the database.");
		// At least one key must be non-null: an empty name falls back to checking nwId. An empty
		// nwId with a null name throws NullPointerException.
		Objects.requireNonNull(StringUtils.isEmpty(name) ? nwId : name, "Either an nwId or a name must be provided to load from the database.");

		// Build the required info from the passed in information
		String tableName = NwDataUtils.getPersistenceTable(clazz);
		String uniqueKey = NwDataUtils.getPersistenceUniqueKey(clazz);

		// Gather type map no matter the query
		Map<String, NwDataFieldType> fieldTypeMap;
		try {
			// Same fallback as elsewhere: a missing static FIELD_TYPE_MAP on clazz means the map
			// is generated from the class.
			Field fieldTypeMapField = clazz.getDeclaredField("FIELD_TYPE_MAP");
			fieldTypeMapField.setAccessible(true);
			fieldTypeMap = (Map)fieldTypeMapField.get(null);
		} catch (NoSuchFieldException|IllegalAccessException e) {
			NwServerLogger.debug(() -> String.format("The %s class does not have a static FIELD_TYPE_MAP member. Loading is defaulting to generating said map on"
					+ "the fly.", clazz.getCanonicalName()));
			fieldTypeMap = NwDataUtils.getFieldsTypeMap(clazz);
		}

		try (MetadataQuery query = new MetadataQuery()) {
			// Load into query
			String keyField;
			String keyValue;
			// nwId wins when both are given; the name is used only when nwId is null or empty.
			if (StringUtils.isEmpty(nwId)) {
				keyField = uniqueKey;
				keyValue = name;
			} else {
				keyField = "nwId";
				keyValue = nwId;
			}
			// The query runs with the context's lifecycle, and only the first result is read
			// below.
			query.loadSingleData(nwCtx, nwCtx.getLifecycle(), tableName, keyField, keyValue, TABLE_TYPE, fieldTypeMap);

			if (!query.hasNext()) {
				String filterCriteria;
				// The message checks nwId for null, but the key choice above checks for empty too.
				// With an empty nwId the query ran on the name, yet this message shows "nwId = ".
				if (nwId == null) {
					filterCriteria = String.format("name = %s", name);
				} else {
					filterCriteria = String.format("nwId = %s", nwId);
				}
				throw NwAppLoadException.forNoSuchRecord(tableName, filterCriteria);
			}

			Document dataDocument = query.getNextDocument();
			// documentToObject gets the same document as its source and last argument.
			return NwDataUtils.documentToObject(clazz, dataDocument, nwCtx, dataDocument);
		}
	}

	/**
	 * Save this object into its respective table on the database.
	 * 
	 * This will use "Normal" low-level save API to the underlying database (dbConn usage)
	 * 
	 * @param nwCtx
	 *            Context of the request.
	 * @return nwId of the saved object.
	 * @throws NwException
	 *             Error during save.
	 */
	public String save(@NonNull NwContext nwCtx) throws NwException {
		// false selects the direct connection path; saveUsingNate passes true.
		return doSave(nwCtx, false);
	}

	/**
	 * Save this object into its respective table on the database using the NateService.
	 * 
	 * This will use "Normal" high-level save API to the underlying database (NateService usage)
	 * 
	 * @param nwCtx
	 *            Context of the request.
	 * @return nwId of the saved object.
	 * @throws NwException
	 *             Error during save.
	 */
	public String saveUsingNate(@NonNull NwContext nwCtx) throws NwException {
		return doSave(nwCtx, true);
	}

	private String doSave(NwContext nwCtx, boolean useNate) throws NwException {
		// Validate parameters
		Objects.requireNonNull(nwCtx, "A context must be used in order to save to the database.");

		// Ready everything
		Document dataDocument = NwDataUtils.objectToDocument(this);
		String tableName = NwDataUtils.getPersistenceTable(this.getClass());

		// Check to see if it is an update or insert. Update values as needed

		if (!StringUtils.isEmpty(this.getNwId())) {
			// It's an update
			NwServerLogger.verbose(() -> String.format("Updating Cloud Tenant Admin Object (%s) (%s).", this.getClass().getCanonicalName(),
					this.toString()));

			// Both paths take the same tableName and document built from this object; only the
			// write mechanism differs.
			if (useNate) {
				doSaveNate(nwCtx, true, tableName, dataDocument);
			} else {
				doSaveLowLevel(nwCtx, true, tableName, dataDocument);
			}

			// Populate autogenerated fields such as {nwId, nwCreationDate} or {nwLastUpdated, nwLastModifiedDate, nwLastModifiedUser}
			refresh(nwCtx, this.getNwId());

		} else {
			// It's an insert
			NwServerLogger.verbose(() -> String.format("Inserting Cloud Tenant Admin Object (%s) (%s).", this.getClass().getCanonicalName(),
					this.toString()));

			// On insert, the nwId returned by the save helper is the only way to find the new row
			// for the refresh.
			String nwId;
			if (useNate) {
				nwId = doSaveNate(nwCtx, false, tableName, dataDocument);
			} else {
				nwId = doSaveLowLevel(nwCtx, false, tableName, dataDocument);
			}

			// Populate autogenerated fields such as {nwId, nwCreationDate}
			refresh(nwCtx, nwId);
		}

		return this.getNwId();
	}

	/**
	 * Saves using the low-level interface (DbConn)
	 * 
	 * @throws NwException
	 */
	private String doSaveLowLevel(NwContext nwCtx, boolean isUpdate, String tableName, Document dataDocument) throws NwException {
		if (isUpdate) {
			try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE)) {
				NwDbUpdateStatementHighLevelBuilder builder =
								new NwDbUpdateStatementHighLevelBuilder(nwCtx, tableName, dataDocument);
				NwDbUpdateStatement update =
								builder.setFilterCriteria(new Document("nwId", this.getNwId())).build();
				update.execute(conn);
				// The update path returns the nwId from the document, and the caller ignores it
				// because it refreshes via getNwId.
				return dataDocument.getString("nwId");
			}
		} else {
			try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE)) {
				NwDbInsertStatement insert = new NwDbInsertStatementHighLevelBuilder(nwCtx, tableName, dataDocument).build();
				NwDbInsertResult result = insert.execute(conn);
				return result.getNwId();
			}
		}
	}

	/**
	 * Saves using the NateService
	 * 
	 * @throws NwException
	 */
	private static String doSaveNate(NwContext nwCtx, boolean isUpdate, String tableName, Document dataDocument) throws NwException {
		// Build Nate Record
		String baseVersion = isUpdate ? dataDocument.getString("nwLastModifiedDate") : null;
		String nwId = isUpdate ? dataDocument.getString("nwId") : null;

		NateRecord nateRec = new NateRecord.Builder().table(tableName)
				.dataDocument(dataDocument)
				.baseVersion(baseVersion)
				.nwId(nwId)
				.build();

		// Save record
		if (isUpdate) {
			// The nwId is taken from the record the Nate operation returns, not from the input
			// document.
			return NateService.getService().createUpdateOperation(nwCtx, nateRec).execute().getNwId();
		} else {
			return NateService.getService().createInsertOperation(nwCtx, nateRec).execute().getNwId();
		}
	}

	/**
	 * Loads the specified object from the database and replaces this object's values with the newly loaded
	 * object's.
	 * 
	 * @param nwCtx
	 *            Context of the request.
	 * @param nwId
	 *            nwId of associated values in the database.
	 * @throws NwException
	 *             Error during load.
	 */
	private void refresh(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
		// Validate parameters
		Objects.requireNonNull(nwCtx,
				"A context must be used in order to refresh values of this object that are automatically set/updated by the database.");
		Objects.requireNonNull(nwId,
				"The nwId of this object must be used in order to refresh its values that are automatically set/updated by the database.");

		// Load this from the database
		T uObject = (T)NwLoadableCloudTenantAdminObject.loadViaNwId(this.getClass(), nwCtx, nwId);

		// Overwrite the fields associated with nwId, creation, last update
		this.consumeFields(uObject);
	}
}
