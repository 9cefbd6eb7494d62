package net.sysaza.dataaccess.autofields.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.autofields.AutomaticFormat;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class AutomaticFieldSystemLibraryMethod implements SystemLibraryMethod {

	/**
	 * Provides list of methods handled by this library.
	 *
	 * @return List of methods
	 */
	@Override
	public Collection<MethodType> getTypes()
	{
		List<MethodType> handledTypes = new ArrayList<>();
		handledTypes.add(MethodType.AUTO_FIELD_VALIDATE_AUTO_FORMAT);

		return handledTypes;
	}

	/**
	 * Actually executes the given call.
	 *
	 * @param type   The type of call
	 * @param inDoc the document to fill
	 *
	 * @return a Mongo Document of the result
	 * @throws NwException if there was a problem executing
	 */
	@Override
	public Document execute(MethodType type, NwContext nwContext, Document inDoc) throws NwException
	{
		// Only one method type is registered in getTypes, so any other type is logged and the
		// input is returned unchanged.
		if (type == MethodType.AUTO_FIELD_VALIDATE_AUTO_FORMAT) {
			validateAutoFormat(inDoc);
		} else {
			NwServerLogger.warning(() -> String.format("An Auto Field System Library Call was made (%s), but no implementation is defined.", type.toString()));
		}
		return inDoc;
	}

	private static void validateAutoFormat(Document inDoc)
			throws NwException
	{
		// Validation runs before the example is built, so an invalid format throws and the
		// document is not modified.
		AutomaticFormat autoFormat = NwDataUtils.documentToObject(AutomaticFormat.class, inDoc);
		autoFormat.validate();

		String example = autoFormat.buildExample();
		// The example is written back into the same document under the field's mapped key, and
		// that document is the returned result.
		inDoc.put(NwDataUtils.getKeyOfField(AutomaticFormat.class, "example"), example);
	}
}
