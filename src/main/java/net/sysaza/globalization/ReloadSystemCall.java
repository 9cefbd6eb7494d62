package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * System library entry point for the translation reload job.
 */
public class ReloadSystemCall implements SystemLibraryMethod
{

	@Override
	public Collection<MethodType> getTypes()
	{
		// Registers this handler for TRANSLATION_RELOAD only.
		List<MethodType> result = new ArrayList<>(1);
		result.add(MethodType.TRANSLATION_RELOAD);
		return result;
	}

	/**
	 * Method to execute Translation reload Job.
	 *
	 * @param type  the method type
	 * @param nwCtx nwContext
	 * @param inDoc document input
	 * @return Document
	 * @throws NwException - the exception
	 */
	@Override
	public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException
	{
		ReloadTranslations reload = new ReloadTranslations();
		// The third argument is always true from this entry point; the result of reload becomes
		// the returned driver record.
		return reload.reload(nwCtx, inDoc, true);

	}
}
