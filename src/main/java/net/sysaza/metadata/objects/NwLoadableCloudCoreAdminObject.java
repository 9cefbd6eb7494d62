package net.sysaza.metadata.objects;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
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
 * Cloud Admin object that can be loaded from and saved to its persistence table.
 */
@NwDataEnabled
public class NwLoadableCloudCoreAdminObject<T extends NwLoadableCloudCoreAdminObject<T>> extends NwGenericObject implements Serializable {

	/**
	 * Table type (not field).
	 */
	public static final BdmType TABLE_TYPE = BdmType.CLOUDCOREADMIN;

	/**
	 * Loads all objects of the given class whose field matches the given value.
	 * 
	 * @throws NwException
	 */
	protected static <T extends NwLoadableCloudCoreAdminObject> List<T> loadByFieldValue(@NonNull Class<T> clazz, @NonNull NwContext nwCtx, @NonNull String fieldName, @NonNull Object fieldValue) throws NwException {
		// Validate parameters
		Objects.requireNonNull(nwCtx, "A context must be used in order to load from the database.");
		Objects.requireNonNull(fieldName, "A field name must be specified");
		Objects.requireNonNull(fieldValue, "A field value must be specified");

		// Retrieve persistence-related metadata and build what we need
		String tableName = NwDataUtils.getPersistenceTable(clazz);
		// The entry pairs the table name with this family's fixed table type, which is the form
		// the low-level query builder takes.
		Map.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleImmutableEntry<>(tableName, TABLE_TYPE);
		Map<String, NwDataFieldType> fieldTypeMap;
		try {
			// A subclass may declare a static FIELD_TYPE_MAP; getDeclaredField only sees fields
			// declared on clazz itself, not inherited ones.
			Field fieldTypeMapField = clazz.getDeclaredField("FIELD_TYPE_MAP");
			fieldTypeMapField.setAccessible(true);
			// Passing null to get works only because the field is static; an instance field here
			// would throw instead of falling back.
			fieldTypeMap = (Map)fieldTypeMapField.get(null);
		} catch (NoSuchFieldException|IllegalAccessException e) {
			NwServerLogger.debug(() -> String.format("The %s class does not have a static FIELD_TYPE_MAP member. Loading is defaulting to generating said map on"
					+ "the fly.", clazz.getCanonicalName()));
			// Without a declared map the type map is built from the class on every call.
			fieldTypeMap = NwDataUtils.getFieldsTypeMap(clazz);
		}

		// Load objects into memory
		List<T> result = new ArrayList<>();
		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE)) {
			NwDbQueryStatementLowLevelBuilder builder =
							new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry);
			// Streaming mode with an exact-match filter on one field; every matching row is
			// returned, so an empty list means no match.
			NwDbQueryStatement query =
							builder.setStreamMode(true)
									.setFilterCriteria(new Document(fieldName, fieldValue))
									.setFieldTypeMap(fieldTypeMap)
									.build();
			try (NwDbQueryResultSet resultSet = query.execute(conn)) {
				while (resultSet.hasNext()) {
					Document dataDocument = resultSet.next();
					// The same document is passed as both the source and the last argument of
					// documentToObject.
					T object = NwDataUtils.documentToObject(clazz, dataDocument, nwCtx, dataDocument);
					result.add(object);
				}
			}
		}

		return result;
	}

	/**
	 * Load an object based on its name.
	 * 
	 * @throws NwException
	 */
	public static <T extends NwLoadableCloudCoreAdminObject> T loadViaName(@NonNull Class<T> clazz, @NonNull NwContext nwCtx, @NonNull String name) throws NwException {
		Objects.requireNonNull(nwCtx, "A context must be used in order to load from the database.");
		Objects.requireNonNull(name, "name must be provided to load from the database.");
		// The lookup column comes from the class's persistence unique key, so "name" is matched
		// against that column, whatever it is called.
		String uniqueKey = NwDataUtils.getPersistenceUniqueKey(clazz);
		List<T> objects = loadByFieldValue(clazz, nwCtx, uniqueKey, name);
		if (objects.isEmpty()) {
			String tableName = NwDataUtils.getPersistenceTable(clazz);
			throw NwAppLoadException.forNoSuchRecord(tableName, String.format("%s = %s", uniqueKey, name));
		}
		// If several rows match, only the first one returned is used; the order is whatever the
		// query yields.
		return objects.get(0);
	}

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
	public static <T extends NwLoadableCloudCoreAdminObject> T loadViaNwId(@NonNull Class<T> clazz, @NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
		Objects.requireNonNull(nwCtx, "A context must be used in order to load from the database.");
		Objects.requireNonNull(nwId, "nwId must be provided to load from the database.");
		// The field name "nwId" is fixed here, unlike loadViaName, which asks the class for its
		// key.
		List<T> objects = loadByFieldValue(clazz, nwCtx, "nwId", nwId);
		if (objects.isEmpty()) {
			String tableName = NwDataUtils.getPersistenceTable(clazz);
			throw NwAppLoadException.forNoSuchRecord(tableName, String.format("%s = %s", "nwId", nwId));
		}
		return objects.get(0);
	}

	/**
	 * Save this object into its respective table on the database.
	 * 
	 * @param nwCtx
	 *            Context of the request.
	 * @return nwId of the saved object.
	 * @throws NwException
	 *             Error during save.
	 */
	public String save(@NonNull NwContext nwCtx) throws NwException {
		// Validate parameters
		Objects.requireNonNull(nwCtx, "A context must be used in order to save to the database.");

		// Ready everything
		Document dataDocument = NwDataUtils.objectToDocument(this);
		// The runtime class, not T, picks the table, so a subclass saves to its own table.
		String tableName = NwDataUtils.getPersistenceTable(this.getClass());

		// Check to see if it is an update or insert. Update values as needed

		if (!StringUtils.isEmpty(this.getNwId())) {
			// It's an update
			NwServerLogger.verbose(() -> String.format("Updating Cloud Admin Object (%s) (%s).", this.getClass().getCanonicalName(),
					this.toString()));

			// A non-empty nwId means the row is assumed to exist; an update matching no row is not
			// detected here, but the refresh below then throws NwAppLoadException.
			try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE)) {
				NwDbUpdateStatementHighLevelBuilder builder =
								new NwDbUpdateStatementHighLevelBuilder(nwCtx, tableName, dataDocument);
				NwDbUpdateStatement update =
								builder.setFilterCriteria(new Document("nwId", this.getNwId()))
										.build();
				// The connection closes before refresh, so the reload runs on a fresh connection.
				update.execute(conn);
			}

			// Populate autogenerated fields such as {nwId, nwCreationDate} or {nwLastUpdated, nwLastModifiedDate, nwLastModifiedUser}
			refresh(nwCtx, this.getNwId());

		} else {
			// It's an insert
			NwServerLogger.verbose(() -> String.format("Inserting Cloud Admin Object (%s) (%s).", this.getClass().getCanonicalName(),
					this.toString()));

			NwDbInsertResult insert;
			try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE)) {
				NwDbInsertStatementHighLevelBuilder builder =
								new NwDbInsertStatementHighLevelBuilder(nwCtx, tableName, dataDocument);

				// The insert result carries the generated nwId, which is needed because this
				// object has none yet.
				insert = builder.build().execute(conn);
			}

			// Populate autogenerated fields such as {nwId, nwCreationDate}
			refresh(nwCtx, insert.getNwId());
		}

		// getNwId is read after refresh, which copies the stored nwId onto this object; on insert
		// it was empty before that.
		return this.getNwId();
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
		// Load this from the database
		T uObject = (T)NwLoadableCloudCoreAdminObject.loadViaNwId(this.getClass(), nwCtx, nwId);

		// Overwrite the fields associated with nwId, creation, last update
		this.consumeFields(uObject);
	}
}
