package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * System library entry point that reloads translations when a lookup list record changes.
 */
public class LookupTranslationSystemCall implements SystemLibraryMethod
{

	@Override
	public Collection<MethodType> getTypes()
	{
		// Registers this handler for LOOKUP_TRANSLATION_RELOAD only.
		List<MethodType> result = new ArrayList<>(1);
		result.add(MethodType.LOOKUP_TRANSLATION_RELOAD);
		return result;
	}

	/**
	 * Method to execute Lookup translation.
	 *
	 * @param type  the method type
	 * @param nwCtx nwContext
	 * @param inDoc document input
	 * @return Document
	 * @throws NwException - the exception
	 */
	@Override
	public Document execute(SystemLibraryMethod.MethodType type, NwContext nwCtx, Document inDoc) throws NwException
	{
		// Reload translations for a lookup list record change
		ReloadOnUpdate reload = new ReloadOnUpdate();
		// The type argument is ignored because getTypes exposes a single method type.
		return reload.reloadOnLookupChange(nwCtx, inDoc);
	}
}
