/*
 * Section element used when the "elementType" value is "report", holding the report name and a
 * list of BSON input documents, each filled from the data key of the same name.
 */
package net.sysaza.reporting.composablereports;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public class ComposableSectionElementReport extends ComposableSectionElement {

	@NwDataField(key = "reportName")
	private String reportName;

	@NwDataField(key = "inputs")
	private List<Document> inputs;

	public String getReportName() {
		return reportName;
	}

	public List<Document> getInputs() {
		return inputs;
	}

}
