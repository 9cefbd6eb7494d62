/*
 * Builds the field-level rule for one entry. It reads the profile name from the entry's
 * RestrictedFields value, loads that profile through the RestrictedFields metadata provider, and
 * takes the table schema from the profile. The read, insert and update flags come from the entry
 * itself, each false when absent. When no profile with that name is found, construction fails with
 * RF_PROF_NOT_FOUND, so no instance exists for a missing profile.
 */
package net.sysaza.authorization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.metadata.CachingMetadataDocumentProviderBase;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class PermissionsFieldRules implements PermissionsRules, Serializable {

	private boolean hasRestrictedFields = false;
	private List<String> restrictedFieldsList = new ArrayList<String>();
	private String profileName = "";
	private String tableSchema;
	private boolean allowsUpdate;
	private boolean allowsInsert;
	private boolean allowsRead;

	public boolean isHasRestrictedFields() {
		return hasRestrictedFields;
	}

	public List<String> getRestrictedFieldsList() {
		return restrictedFieldsList;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getTableSchema() {
		return tableSchema;
	}

	public boolean getAllowsUpdate() {
		return allowsUpdate;
	}

	public boolean getAllowsInsert() {
		return allowsInsert;
	}

	public boolean getAllowsRead() {
		return allowsRead;
	}

	PermissionsFieldRules(Document doc, NwContext nwCtx) throws NwException {

		// Read without a default, so an entry lacking RestrictedFields sends a null name to the
		// lookup and, if nothing is found, into the exception arguments.
		this.profileName = doc.getString("RestrictedFields");

		// look up the restricted fields profile by name
		CachingMetadataDocumentProviderBase docProvider = CachingMetadataDocumentProviderBase
				.getProvider("RestrictedFields");
		Document profileDoc = docProvider.getByName(nwCtx, this.profileName);

		if (profileDoc != null) {
			this.tableSchema = profileDoc.getString("TableSchema");

			// These flags are read from the rule entry doc, not from profileDoc; only the table
			// schema comes from the profile.
			this.allowsUpdate = doc.getBoolean("AllowUpdate", false);
			this.allowsInsert = doc.getBoolean("AllowInsert", false);
			this.allowsRead = doc.getBoolean("AllowRead", false);
		} else {
			// The profile name is passed as the detail argument. Throwing here ends construction,
			// so no partly filled rule is returned.
			throw new NwSysAuthorizationException(
					NwSysAuthorizationException.ErrorCode.RF_PROF_NOT_FOUND, this.profileName);

		}
	}
}
