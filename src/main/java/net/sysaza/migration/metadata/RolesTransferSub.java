package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = RolesTransferSub.PERSISTED_TABLE_NAME)
public class RolesTransferSub {

	public static final String PERSISTED_TABLE_NAME = "RolesTransfer";

	public static final String ROLE_KEY = "Role";

	public static final String INCLUDE_PERMISSIONS = "IncludePermissions";

	@NwDataField(key = ROLE_KEY, type = NwDataFieldType.TEXT)
	private String role;

	/**
	 * Defaults to false on a new object, so only the role itself is selected unless
	 * setIncludePermissions(true) is called.
	 */
	@NwDataField(key = INCLUDE_PERMISSIONS, type = NwDataFieldType.TRUEFALSE)
	private Boolean includePermissions = false;

	public String getRole() {
		return this.role;
	}

	public RolesTransferSub setRole(String value) {
		this.role = value;
		return this;
	}

	public Boolean getIncludePermissions() {
		return this.includePermissions;
	}

	public RolesTransferSub setIncludePermissions(Boolean value) {
		this.includePermissions = value;
		return this;
	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	public static RolesTransferSub fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(RolesTransferSub.class, doc);
	}

	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(RolesTransferSub.class);
	}

}
