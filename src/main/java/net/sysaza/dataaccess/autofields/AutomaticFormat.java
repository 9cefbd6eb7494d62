package net.sysaza.dataaccess.autofields;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticFormatException;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticFormatException.ErrorCode;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The metadata of an Automatic Format.
 */
@NwDataEnabled(table = AutomaticFormat.PERSISTED_TABLE_NAME)
public class AutomaticFormat extends NwGenericObject {

	/**
	 * Table name shared by the class annotation and TABLE_ENTRY, so reads and writes always go to
	 * the same table.
	 */
	public static final String PERSISTED_TABLE_NAME = "AutomaticFormats";
	/**
	 * Fixes every query and write of this class to the TENANTCOREADMIN area, whatever area the
	 * calling context normally uses.
	 */
	private static final NwDbTableTypeEntry TABLE_ENTRY = new NwDbTableTypeEntry(PERSISTED_TABLE_NAME,
			BdmType.TENANTCOREADMIN);
	private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(AutomaticFormat.class);

	/**
	 * Stored key of the format's name; it is the only required field and the lookup key load uses
	 * when no nwId is given.
	 */
	public static final String AUTO_FORMAT = "AutoFormat";
	@NwDataField(key = AUTO_FORMAT, type = NwDataFieldType.TEXT, required = true)
	private String name;

	public static final String AUTO_FORMAT_DESCRIPTION = "AutoFormatDescription";
	@NwDataField(key = AUTO_FORMAT_DESCRIPTION, type = NwDataFieldType.TEXT)
	private String description;

	public static final String AUTO_FORMAT_EXAMPLE = "AutoFormatExample";
	@NwDataField(key = AUTO_FORMAT_EXAMPLE, type = NwDataFieldType.TEXT)
	private String example;

	/**
	 * Subtable key; each subtable row becomes an AutomaticFormatPart, and the row order is the
	 * order build joins them in.
	 */
	public static final String AUTO_FORMAT_PARTS_ST = "AutoFormatPartsST";
	@NwDataField(key = AUTO_FORMAT_PARTS_ST, type = NwDataFieldType.SUBTABLE)
	private transient List<AutomaticFormatPart> parts;

	/**
	 * No args constructor, for use in serialization
	 * 
	 */
	public AutomaticFormat() {
	}

	/**
	 * 
	 * @param name the name of this Format
	 */
	AutomaticFormat(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	public List<AutomaticFormatPart> getParts() {
		// Read-only view over the held list: callers cannot add or remove parts through it, but
		// later changes made through setParts are not reflected since a new list replaces the old
		// one.
		return Collections.unmodifiableList(parts);
	}

	public void setParts(List<AutomaticFormatPart> parts) {
		this.parts = parts;
	}

	/**
	 * Loads an Automatic Format configuration object.
	 * <p>
	 * The loading of the Format record will be done either by the provided
	 * {@code nwId} of the record, or using the provided {@code name} value. If
	 * neither value is provided, an exception is thrown.
	 * <p>
	 * The Automatic Fields configuration metadata is stored in the TENANTCOREADMIN
	 * area, thus this is where the configuration is retrieved from.
	 * 
	 * 
	 * @param nwContext context used to access the database
	 * @param nwId identifier of the configuration, used for lookup if provided
	 * @param name string name identifier of the configuration, used for lookup if
	 * {@code nwId} is not provided
	 * @return An automatic format, found with either the {@code nwId} or
	 * {@code name} provided.
	 * @throws NwException If the lookup for the format fails.
	 */
	static AutomaticFormat load(@NonNull NwContext nwContext, String nwId, String name) throws NwException {
		// Fails fast because the context is needed for both the connection and the zone data.
		Objects.requireNonNull(nwContext);

		// At least one identifier is needed; an unfiltered query would return an arbitrary first
		// format.
		if (StringUtils.isEmpty(nwId) && StringUtils.isEmpty(name))
			throw new NwSysAutomaticFormatException(ErrorCode.LOADING_ERROR_NO_FILTER);

		Document queryFilters = new Document();
		// nwId takes priority: when both are given, name is ignored for the lookup and only
		// appears in the not-found message.
		if (StringUtils.isEmpty(nwId))
			queryFilters.put(NwDataUtils.getKeyOfField(AutomaticFormat.class, "name"), name);
		else
			queryFilters.put(NwDataUtils.getKeyOfField(AutomaticFormat.class, "nwId"), nwId);

		// The Autofields configuration metadata is in the TENANTCOREADMIN area. 
		try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCOREADMIN, nwContext.getZoneData());
			 NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(nwContext, TABLE_ENTRY)
					 .setFilterCriteria(queryFilters)
					 .setFieldTypeMap(FIELD_TYPE_MAP)
					 .setStreamMode(true)
					 .build()
					 .execute(conn)) {
			
			// Both the total count and hasNext are checked, so an empty stream fails with the
			// not-found code instead of failing in next().
			final long rowCount = query.getTotalRecordCount();
			// Placeholders keep the error message readable when only one of the two identifiers
			// was supplied.
			if (rowCount <= 0 || !query.hasNext())
				throw new NwSysAutomaticFormatException(
						ErrorCode.LOADING_ERROR_NOT_FOUND,
						StringUtils.isNotEmpty(nwId) ? nwId : "<? nwId not specified /?>",
						StringUtils.isNotEmpty(name) ? name : "<? name not specified /?>");

			// Only the first matching row is used; if several formats share a name, any extra rows
			// are ignored.
			Document dataDocument = query.next();
			return NwDataUtils.documentToObject(AutomaticFormat.class, dataDocument);
		}
	}

	/**
	 * Saves the Automatic Fields configuration to the TENANTCOREADMIN database.
	 * 
	 * @param nwContext context used to access the database
	 * @return The nwId of this record, after it's been saved.
	 * @throws NwException If the database query fails.
	 */
	String save(NwContext nwContext) throws NwException {
		// Converted before the connection is opened, so the values saved are those at call time.
		Document dataDocument = NwDataUtils.objectToDocument(this);
		
		// The Autofields configuration metadata is in the TENANTCOREADMIN area. 
		try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCOREADMIN, nwContext.getZoneData())) {
			// A non-empty nwId marks an already persisted record; an empty or null one means
			// insert.
			if (!StringUtils.isEmpty(this.getNwId())) {
				// This AutomaticFormat record exists in the database, update.
				new NwDbUpdateStatementLowLevelBuilder(nwContext, TABLE_ENTRY, dataDocument)
					.setNwIdFilterCriteria(this.getNwId())
					.setPatchMode(true)
					.build()
					.execute(conn);

				// Reloads so the nwId and the last-modified values set by the database are copied
				// onto this object.
				refresh(nwContext, this.getNwId());
			}
			else {
				// This AutomaticFormat record does not exist in the database, add.
				NwDbInsertResult insert = new NwDbInsertStatementLowLevelBuilder(nwContext, TABLE_ENTRY, dataDocument)
						.build()
						.execute(conn);

				// The insert result carries the new nwId; refresh copies it onto this object,
				// which the return below depends on.
				refresh(nwContext, insert.getNwId());
			}
		}

		// After either branch this is the nwId set by refresh, not the value held before the save.
		return this.getNwId();
	}

	/**
	 * Refreshes the nwId and other system generated values that are returned by the
	 * database after a save operation.
	 * 
	 * @param nwContext           The context that will be used to load the
	 *                            up-to-date values.
	 * @param nwId
	 *            The nwId of the saved record, used to load the up-to-date values.
	 * @throws NwException If an error occurs with retrieving the up-to-date values.
	 * 
	 */
	private void refresh(@NonNull NwContext nwContext, @NonNull String nwId) throws NwException {
		Objects.requireNonNull(nwContext,
				"A context must be used in order to refresh values of this object that are automatically set/updated "
						+ "by the database.");
		Objects.requireNonNull(nwContext,
				"The nwId of this object must be used in order to refresh its values that are automatically set/updated "
						+ "by the database.");

		// Loads by nwId only, so a name change made in this save cannot break the reload.
		AutomaticFormat object = load(nwContext, nwId, null);
		// Only the nwId and last-modified values are copied back; the other fields keep what this
		// object already holds.
		this.refreshFields(nwId, object.getLastModifiedDate(), object.getLastModifiedByUser());
	}

	/**
	 * Validates that the parts that make up this Format are valid.
	 * 
	 * @throws NwSysAutomaticFormatException If any of the Format Parts are invalid.
	 */
	public void validate() throws NwSysAutomaticFormatException {
		// Stops at the first invalid part; parts after it are not checked.
		for (AutomaticFormatPart part : parts)
			part.validate();
	}

	/**
	 * Builds the given Format, using the provided values, so that it can be later
	 * be used to assign values to Autofields.
	 * <p>
	 * For additional details on how this method builds the Format, see
	 * {@link AutomaticFormatPart#build(NwContext, int, Document, Map)}, as this
	 * method basically calls that method for each of its Parts.
	 * 
	 * @param nwContext    Optional context used to process the default values of any
	 *                     Data Items that might be needed to build the Format. May
	 *                     be {@code null}.
	 * @param autoNumber   The Auto Number value that should be used during a Format
	 *                     build, if the Format includes an Auto Number Part.
	 * @param record       The data record that will be used to process Field Values
	 *                     for the Format build.
	 * @param passthroughs Map of Passthrough Keys to Passthrough Values,
	 *                     used to process values requested by its Parts.
	 * @return The built Format, ready to be applied to Fields.
	 * @throws NwSysAutomaticFormatException If the build of any of its Parts
	 *                                       failed.
	 */
	String build(@Nullable NwContext nwContext, int autoNumber, @NonNull Document record,
	  @NonNull Map<String, AutomaticFormatPassthrough> passthroughs) throws NwSysAutomaticFormatException {
		// nwContext may be null here; parts then skip the Data Item default lookup.
		Objects.requireNonNull(record, "The record for which this Auto Format is being built must be provided.");
		Objects.requireNonNull(passthroughs,
				"The passthrough values that can be used as input value's to this Auto Format's Parts must be "
						+ "provided.");

		NwServerLogger.trace(() -> String.format("Beginning Auto Format (%s) build...", name));
		StringBuilder builder = new StringBuilder();

		// Parts are joined with nothing between them; any separators come from each part's prefix
		// or suffix.
		for (AutomaticFormatPart part : parts)
			builder.append(part.build(nwContext, autoNumber, record, passthroughs));

		// Kept in a local so the trace lambda below captures a fixed value.
		String build = builder.toString();
		NwServerLogger.trace(() -> String.format("...Finished Auto Format build (%s).", build));

		return build;
	}

	/**
	 * Will attempt to build an example value using the defined Format Parts and the
	 * rules of each.
	 * 
	 * @return An example build of the format
	 * @throws NwSysAutomaticFormatException If an example build failed.
	 */
	public String buildExample() throws NwSysAutomaticFormatException {
		// Unlike build, this needs no record, context or passthroughs, because each part supplies
		// its own example inputs.
		NwServerLogger.trace(() -> String.format("Beginning Auto Format (%s) example build...", name));
		StringBuilder builder = new StringBuilder();

		for (AutomaticFormatPart part : parts)
			builder.append(part.buildExample());

		String build = builder.toString();
		NwServerLogger.trace(() -> String.format("...Finished Auto Format example build (%s).", build));

		return build;
	}
}
