package net.sysaza.dataaccess.objectlifecycle.metadata;

import java.time.ZonedDateTime;

import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsRuntimeException;

import org.bson.Document;

@NwDataEnabled(table = MigrationAuditSub.PERSISTED_TABLE_NAME)
public class MigrationAuditSub {

	/**
	 * Table name handed to NwDataEnabled on the class; getTable asks NwDataUtils for the table of
	 * this class.
	 */
	public static final String PERSISTED_TABLE_NAME =                  "MigrationAudit";

	/**
	 * Each key constant is used as the key attribute of a NwDataField below, so changing its text
	 * changes the document key the field is read from and written to.
	 */
	public static final String SOURCE_MIGRATION_NAME =                  "SourceMigrationName";

	public static final String STARTING_ZONE =                         "StartingZone";

	public static final String DESTINATION_ZONE =                         "DestinationZone";

	public static final String NW_CREATED_DATE =                      "nwCreatedDate";

	public static final String NW_CREATED_BY_USER =                      "nwCreatedByUser";

	public static final String       MIGRATION_AUDIT_DETAILS =                          "MigrationAuditDetails";

	@NwDataField(key = SOURCE_MIGRATION_NAME, type = NwDataFieldType.TEXT)
	private String sourceMigrationName;

	@NwDataField(key = MigrationAuditSub.STARTING_ZONE, type = NwDataFieldType.TEXT)
	private String startingZone;

	@NwDataField(key = MigrationAuditSub.DESTINATION_ZONE, type = NwDataFieldType.TEXT)
	private String destinationZone;

	/**
	 * Declared DATETIME but held as text, and it is the only creation-time field that is mapped.
	 * preSerialize refreshes it from nwCreatedDate, and postDeserialize parses it back.
	 */
	@NwDataField(key = NW_CREATED_DATE, type = NwDataFieldType.DATETIME)
	private String nwCreatedDateRaw;

	/**
	 * Not annotated, so it is not mapped directly. It stays null until a setter or postDeserialize
	 * fills it.
	 */
	private ZonedDateTime nwCreatedDate;

	@NwDataField(key = NW_CREATED_BY_USER, type = NwDataFieldType.TEXT)
	private String nwCreatedByUser;

	@NwDataField(key = MIGRATION_AUDIT_DETAILS, type = NwDataFieldType.TEXTAREA)
	private String	migrationAuditDetails;

	public String getSourceMigrationName() {
		return sourceMigrationName;
	}

	public MigrationAuditSub setSourceMigrationName(String value) {
		sourceMigrationName = value;
		return this;
	}

	public String getStartingZone() {
		return startingZone;
	}

	public MigrationAuditSub setStartingZone(String value) {
		startingZone = value;
		return this;
	}

	public String getDestinationZone() {
		return destinationZone;
	}

	public MigrationAuditSub setDestinationZone(String value) {
		destinationZone = value;
		return this;
	}

	public ZonedDateTime getNwCreatedDate() {
		return nwCreatedDate;
	}

	/**
	 * Changes only the ZonedDateTime; the raw string follows when preSerialize runs. Passing null
	 * leaves whatever raw value was already there.
	 */
	public MigrationAuditSub setNwCreatedDate(ZonedDateTime value) {
		nwCreatedDate = value;
		return this;
	}

	public String getNwCreatedByUser() {
		return nwCreatedByUser;
	}

	public MigrationAuditSub setNwCreatedByUser(String value) {
		nwCreatedByUser = value;
		return this;
	}

	public String getMigrationAuditDetails() {
		return migrationAuditDetails;
	}

	public MigrationAuditSub setMigrationAuditDetails(String value) {
		migrationAuditDetails = value;
		return this;
	}

	/**
	 * A missing raw value leaves nwCreatedDate as it was, which is null on a fresh instance.
	 */
	@NwDataPostDeserialization
	private void postDeserialize() {
		if (nwCreatedDateRaw != null) {
			nwCreatedDate = NwDateUtils.toZonedDateTime(nwCreatedDateRaw);
		}
	}

	/**
	 * Writes ZonedDateTime.toString, the ISO-8601 form with offset and any zone id in brackets. A
	 * null date skips the write and keeps the old raw string.
	 */
	@NwDataPreSerialization
	private void preSerialize() {
		if (nwCreatedDate != null) {
			nwCreatedDateRaw = nwCreatedDate.toString();
		}
	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	/**
	 * The checked NwSysDataUtilsException is rethrown wrapped in its runtime counterpart, so
	 * callers don't have to declare it.
	 */
	public static MigrationAuditSub fromDoc(Document doc) {
		try {
			return NwDataUtils.documentToObject(MigrationAuditSub.class, doc);
		} catch (NwSysDataUtilsException e) {
			throw new NwSysDataUtilsRuntimeException(e);
		}
	}

	/**
	 * Reads from the class, not from this instance, so every instance returns the same table.
	 */
	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(MigrationAuditSub.class);
	}
}
