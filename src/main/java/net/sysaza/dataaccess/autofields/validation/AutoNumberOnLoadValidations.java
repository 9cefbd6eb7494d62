/*
 * Checks auto-number pattern documents one at a time, keeping state across calls on the same
 * instance. Each call requires a TableSchema and a DataItem. It then compares CategoryField and
 * CategoryField2 with the values seen on earlier documents, and the getters expose what was
 * recorded. Nothing resets this state, so each set of patterns needs a fresh instance.
 */
package net.sysaza.dataaccess.autofields.validation;

import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticNumberingException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AutoNumberOnLoadValidations {

	/**
	 * This becomes true once any document has a CategoryField and is never cleared, so a later
	 * document without one fails validation.
	 */
	private boolean needsDepFieldOne = false;
	private String lastDepFieldOne;
	private boolean needsDepFieldTwo = false;
	private String lastDepFieldTwo;
	private String depFieldOne;
	private String depFieldTwo;

	public AutoNumberOnLoadValidations()
	{
		super();
	}

	public void verifySingularTableAndDataItemSetForPatterns(Document validateDoc)
			throws NwException
	{
		// The table and data item checks throw before the helpers run, so a document rejected here
		// leaves the dependent-field state untouched.
		String targetTable = validateDoc.getString("TableSchema");

		if (StringUtils.isEmpty(targetTable)) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_TABLE);
		}

		String targetDataItem = validateDoc.getString("DataItem");

		if (StringUtils.isEmpty(targetDataItem)) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DATA_ITEM);
		}

		// Both helpers run before the check below, so the recorded values are updated even when
		// this document is then rejected.
		boolean foundValidDepFieldOne = verifySingularTableHelperDep1(validateDoc);
		boolean foundValidDepFieldTwo = verifySingularTableHelperDep2(validateDoc);

		// For example, two documents with CategoryField "Region" pass and a third with "Country"
		// throws. A document with no CategoryField after any of them also throws, because
		// needsDepFieldOne is already true.
		if ((needsDepFieldOne && !foundValidDepFieldOne) || (needsDepFieldTwo && !foundValidDepFieldTwo)) {
			// A dependent field is required but this pattern's value differs from the one
			// seen on an earlier pattern, so the patterns are mismatched.
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DEPENDENT_FIELD, targetTable,
			                                          targetDataItem);
		}
	}

	private boolean verifySingularTableHelperDep1(Document validateDoc)
	{
		boolean foundValidDepFieldOne = false;

		if (StringUtils.isNotEmpty(validateDoc.getString("CategoryField"))) {
			needsDepFieldOne = true;
			depFieldOne = validateDoc.getString("CategoryField");

			// An empty lastDepFieldOne means no earlier document had this field, so the current
			// value is accepted as the baseline.
			if (StringUtils.isEmpty(lastDepFieldOne) || StringUtils.equals(lastDepFieldOne, depFieldOne)) {
				foundValidDepFieldOne = true;
			}

			// This is stored even on a mismatch, so the next document is compared with this value
			// rather than the first one seen.
			lastDepFieldOne = depFieldOne;
		}

		return foundValidDepFieldOne;
	}

	/**
	 * This works the same way as the first helper, but for CategoryField2 and its own fields.
	 */
	private boolean verifySingularTableHelperDep2(Document validateDoc)
	{
		boolean foundValidDepFieldTwo = false;

		if (StringUtils.isNotEmpty(validateDoc.getString("CategoryField2"))) {
			needsDepFieldTwo = true;
			depFieldTwo = validateDoc.getString("CategoryField2");

			if (StringUtils.isEmpty(lastDepFieldTwo) || StringUtils.equals(lastDepFieldTwo, depFieldTwo)) {
				foundValidDepFieldTwo = true;
			}

			lastDepFieldTwo = depFieldTwo;
		}

		return foundValidDepFieldTwo;
	}

	public String getDependentFieldOne()
	{
		return depFieldOne;
	}

	public String getDependentFieldTwo()
	{
		return depFieldTwo;
	}

	public boolean getNeedsDepFieldOne()
	{
		return needsDepFieldOne;
	}

	public boolean getNeedsDepFieldTwo()
	{
		return needsDepFieldTwo;
	}

	public String getLastDepFieldOne()
	{
		return lastDepFieldOne;
	}

	public String getLastDepFieldTwo()
	{
		return lastDepFieldTwo;
	}
}
