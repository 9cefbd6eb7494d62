/*
 * Holds one migration name in a record bound to the MigrationTransfer table, and converts it to
 * and from a BSON Document through NwDataUtils so that it can be placed in the migrationTransfer
 * list of MigrationUtilityMain.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "MigrationTransfer")
public class MigrationTransferSub {

	/**
	 * This is the same string the class annotation gives as its table.
	 */
	public static final String PERSISTED_TABLE_NAME = "MigrationTransfer";
	public static final String MIGRATION_NAME = "MigrationName";

	@NwDataField(key = MIGRATION_NAME, type = NwDataFieldType.TEXT)
	private String migrationName;

	public String getMigrationName() {

		return migrationName;
	}

	public MigrationTransferSub setMigrationName(String value) {

		this.migrationName = value;

		return this;
	}

	public Document toDoc() throws NwException {

		return NwDataUtils.objectToDocument(this);
	}

	public static MigrationTransferSub fromDoc(Document doc) throws NwException {

		return NwDataUtils.documentToObject(MigrationTransferSub.class, doc);
	}

	public String getTable() throws NwException {

		return NwDataUtils.getPersistenceTable(MigrationTransferSub.class);
	}
}
