/*
 * Routes the three auto-number validation calls to AutoNumberValidations and returns the documents
 * they produce.
 */
package net.sysaza.dataaccess.autofields.validation;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class AutoNumberValidationSystemCalls implements SystemLibraryMethod {

	/**
	 * List.of builds an immutable list, so callers of getTypes cannot change the handled types.
	 */
	private static final List<MethodType> TYPES = List.of(MethodType.VALIDATE_AUTO_NUMBERS, MethodType.PREVENT_VALUE_CREATION, MethodType.VALUE_DELETION_VERIFICATION);

	@Override
	public Collection<MethodType> getTypes()
	{
		return TYPES;
	}

	@Override
	public Document execute(MethodType type, NwContext nwCtx, Document inDoc)
			throws NwException
	{
		switch (type) {
			case VALIDATE_AUTO_NUMBERS:
				return AutoNumberValidations.validateAutoNumbers(nwCtx, inDoc);
			case PREVENT_VALUE_CREATION:
				// This call receives neither the context nor the input document.
				return AutoNumberValidations.valueInsertPrevent();
			case VALUE_DELETION_VERIFICATION:
				return AutoNumberValidations.valueDeletionVerification(inDoc);
			default:
		}

		// Only types outside TYPES reach this line, and they get the input document back
		// unchanged.
		return inDoc;
	}
}
