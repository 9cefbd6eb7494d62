/*
 * Holds the names of the fields the current role may not write on insert, and enforces them on an
 * insert document. build gathers the role's restricted fields and removes duplicate data item
 * names. One check rejects an insert that sets any of them, and the other strips them from the
 * document. The list must be set, through build or the annotated field, before either check runs.
 */
package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled
public class InsertSecurityProfile {

	@NwDataField(key="RestrictedFieldsSet", type = NwDataFieldType.MULTISELECT_TEXT, required=true)
	private List<String> restrictedFields;
	
	private InsertSecurityProfile(List<String> inRestrictedFields) {
		restrictedFields = inRestrictedFields;
	}
	
	public InsertSecurityProfile() {}
	
	public void checkInsertRestrictedFieldsNew(Document insertDoc, String table) throws NwException {
		Objects.requireNonNull(insertDoc, "insertDoc is null in checkInsertRestrictedFields");
		// Fields are checked in list order, and the first one that carries a value aborts the
		// insert.
		for (String restrictedField : restrictedFields) {
			if (insertingValueIntoField(insertDoc, restrictedField)) {
				NwServerLogger.trace (() -> "RESTRICTED FIELDS ERROR : cannot insert into restricted field :  " + restrictedField + 
						" on table : " + table +
						"\n" + NwExceptionUtils.prettyStackTrace(new NwException(NwExceptionErrorCode.DEFAULT)));
				// The exception carries the field, the table and a formatted stack trace of the
				// current call.
				throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.RESTRICTED_FIELD_INSERTED, restrictedField, table, NwExceptionUtils.prettyStackTrace(new NwException(NwExceptionErrorCode.DEFAULT)).toString());
			}
		}
	}
	
	public void checkInsertRestrictedFieldsOld (Document insertDoc) {
		Objects.requireNonNull(insertDoc, "insertDoc is null in checkInsertRestrictedFields");
		for (String restrictedField : restrictedFields) {
			// Restricted keys are removed whether or not they hold a value; the caller's document
			// is changed in place and no error is raised.
			insertDoc.remove(restrictedField);
		}
	}
	
	protected boolean hasLessAccess(InsertSecurityProfile insertSecurityProfile) { // shows if the current has less access than the parameter (currently doesn't check the filter part)
		Objects.requireNonNull(insertSecurityProfile, "Error : insertSecurityProfile is null in hasLessAccess!");
		// True when the other profile restricts some field that this one does not; duplicates do
		// not affect containsAll.
		return !this.restrictedFields.containsAll(insertSecurityProfile.restrictedFields);
	}
	
	protected static InsertSecurityProfile build(NwContext nwCtx, BdmProcessor bdm) throws NwException {
		Objects.requireNonNull(bdm, "Error : Bdm is null in when trying to build an InsertSecurityProfile!");
		Objects.requireNonNull(nwCtx, "Error : nwCtx is null in when trying to build an InsertSecurityProfile!");
		
		Set<RestrictedField> restrictedFieldsSet = nwCtx.getPermRole().getRestrictedFieldsWithoutSkipSecurity(nwCtx, bdm.getbdmName(), bdm, 2, null);
		
		// The set removes duplicate item names before the list is built.
		Set<String> restrictedFieldStringSet = new HashSet<>();
		for (RestrictedField restrictedField : restrictedFieldsSet) {
			restrictedFieldStringSet.add(restrictedField.getFilterDataItemName());
		}
		return new InsertSecurityProfile(new ArrayList<>(restrictedFieldStringSet));
	}
	
	public static boolean insertingValueIntoField(Document insertDoc, String restrictedField) {
		// Missing or null means no value, and so do false and empty strings. Any other type,
		// including 0 or an empty list, counts as a value. Example: {Flag:false} passes, while
		// {Flag:true} is caught.
		if (insertDoc.get(restrictedField) == null) {
			return false;
		}
		if (insertDoc.get(restrictedField) instanceof Boolean) {
			return insertDoc.getBoolean(restrictedField);
		}
		if (insertDoc.get(restrictedField) instanceof String) {
			return !StringUtils.isEmpty(insertDoc.getString(restrictedField));
		}
		return true;
	}

}
