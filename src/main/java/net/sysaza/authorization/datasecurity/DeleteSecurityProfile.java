/*
 * Holds a snapshot of whether the current role may delete one record. build computes it once from
 * the role's delete check and stores it as a single boolean.
 */
package net.sysaza.authorization.datasecurity;

import java.util.Objects;
import java.util.function.Supplier;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled
public class DeleteSecurityProfile {
	
	@NwDataField(key="HasAccess", type = NwDataFieldType.TRUEFALSE, required=true)
	private boolean hasAccess;
	
	/**
	 * A profile made with this constructor reports no access until the field is set.
	 */
	public DeleteSecurityProfile() {}
	
	private DeleteSecurityProfile(boolean hasAccess) {
		this.hasAccess = hasAccess;
	}
	
	/**
	 * Returns true only when this profile allows deletion and the other one does not.
	 */
	protected boolean hasLessAccess(DeleteSecurityProfile deleteSecurityProfile) { // shows if the current has less access than the parameter (currently doesn't check the filter part)
		return hasAccess && !deleteSecurityProfile.hasAccess;
	}
	
	protected boolean hasAccess() {
		return hasAccess;
	}
	
	protected static DeleteSecurityProfile build(NwContext nwCtx, Supplier<Document> liveRecordSupplier, String nwId, BdmProcessor bdm) throws NwException {
		Objects.requireNonNull(nwCtx, "Error : nwCtx is null in when trying to build an DeleteSecurityProfile!");
		// The live record supplier is handed to the role's delete check without being called here.
		boolean hasAccess = nwCtx.getPermRole().hasDeleteAccess(nwCtx, liveRecordSupplier, nwId, bdm);
		return new DeleteSecurityProfile(hasAccess);
	}

}
