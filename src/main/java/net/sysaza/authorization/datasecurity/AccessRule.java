/*
 * Contract for a row-level rule that tests one record, turns itself into a query filter document,
 * checks its own validity and reports the field it filters on.
 */
package net.sysaza.authorization.datasecurity;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface AccessRule {

	boolean hasAccess(NwContext nwCtx, Document record, BdmProcessor bdm) throws NwException;

	Document buildFilter(NwContext nwCtx, BdmProcessor bdm, String table) throws NwException;

	boolean isValidAccessRule(NwContext nwCtx, BdmProcessor bdm) throws NwException;

	String getFilterField();

	/**
	 * May return null; AccessRuleGroup drops null or empty results.
	 */
	@Nullable
	String getQuerySyntaxFilterField(NwContext nwCtx, BdmProcessor bdm) throws NwException;

}
