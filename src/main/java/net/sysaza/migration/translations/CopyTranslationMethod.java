/*
 * Base for the translation copy strategies, holding the source and target contexts, tenants and
 * translation table entry. Subclasses implement copy, which receives the target connection, the
 * source filter and the source and new record ids. It returns the number of rows inserted.
 */
package net.sysaza.migration.translations;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public abstract class CopyTranslationMethod
{
	/**
	 * DEFAULT is not a strategy of its own; CopyBusinessTranslations resolves it to SELECT or
	 * FOR_EACH.
	 */
	public enum CopyMethod
	{SELECT, FOR_EACH, DEFAULT}

	protected final NwContext fromCtx;
	protected final String fromTenant;
	protected final NwContext toCtx;
	protected final String toTenant;
	protected final NwDbTableTypeEntry entry;

	CopyTranslationMethod(NwContext fromCtx, String fromTenant, NwContext toCtx, String toTenant, NwDbTableTypeEntry entry)
	{
		this.fromCtx = fromCtx;
		this.fromTenant = fromTenant;
		this.toCtx = toCtx;
		this.toTenant = toTenant;
		this.entry = entry;
	}

	abstract long copy(NwDbConnection toConn, Document filter, String sourceId, String newId) throws NwException;
}
