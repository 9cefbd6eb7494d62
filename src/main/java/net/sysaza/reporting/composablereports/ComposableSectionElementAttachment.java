/*
 * Section element used when the "elementType" value is "attachment", holding the owning table
 * name, a BSON Document identifying the owning record, and sort criteria, each filled from its
 * data key.
 */
package net.sysaza.reporting.composablereports;

import java.util.List;

import net.sysaza.reporting.query.NwReportQuerySort;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public class ComposableSectionElementAttachment extends ComposableSectionElement {

	@NwDataField(key = "owningTableName")
	private String owningTableName;

	@NwDataField(key = "owningIdInfo")
	private Document owningIdInfo;

	/**
	 * Read from the data key "sort", not "sortCriteria", so stored documents must use "sort".
	 */
	@NwDataField(key = "sort")
	private List<NwReportQuerySort> sortCriteria;

	public String getOwningTableName() {
		return owningTableName;
	}

	public Document getOwningIdInfo() {
		return owningIdInfo;
	}

	public List<NwReportQuerySort> getSortCriteria() {
		return sortCriteria;
	}
}
