package net.sysaza.reporting.composablereports;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A section within a COmposableReport. A section consists of a List of elements
 * to display along with a boolean flag indicating whether only one (the first)
 * element be rendered anyway.
 * <p>
 * The purpose of the latter option is that, some of the time, there will either
 * be an attachment or a report. If both are specified, we dont want both
 * included (perhaps the report was derived by viewing the attachment) so by
 * setting isSingleton to true, we'll include only the first element
 */

@NwDataEnabled
public class ComposableReportSection {

	/**
	 * When true, a renderer is meant to use only the first entry of sectionElements and ignore the
	 * rest, so list order decides which element wins.
	 */
	@NwDataField(key = "isSingleton")
	private boolean isSingleton;

	/**
	 * Entries are deserialized through the implementation class supplier on
	 * ComposableSectionElement, so each one becomes a report or an attachment subclass according
	 * to its elementType.
	 */
	@NwDataField(key = "sectionElements")
	private List<ComposableSectionElement> sectionElements;

	public boolean isSingleton() {
		return isSingleton;
	}

	public List<ComposableSectionElement> getSectionElements() {
		return sectionElements;
	}

}
