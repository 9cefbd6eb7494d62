/*
 * Names one report to transfer and says whether its flat data table and logic blocks go with it.
 * NwDataUtils uses the NwDataField keys to convert to and from a BSON Document. getTable returns
 * the annotation's table name, and each setter returns this so calls chain.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = ReportTransferSub.PERSISTED_TABLE_NAME)
public class ReportTransferSub {

	public static final String PERSISTED_TABLE_NAME = "ReportTransfer";

	public static final String REPORT_NAME_TEXT_T_L = "ReportNameTextTL";

	public static final String INCLUDE_FLAT_DATA_TABLE = "IncludeFlatDataTable";

	public static final String INCLUDE_LOGIC_BLOCKS = "IncludeLogicBlocks";

	/**
	 * This is the only field here marked required, so the report name is the one value the mapping
	 * is told must be set. The two flags below default to false on a newly constructed object.
	 */
	@NwDataField(key = REPORT_NAME_TEXT_T_L, type = NwDataFieldType.TEXT, required = true)
	private String reportNameTextTL;

	@NwDataField(key = INCLUDE_FLAT_DATA_TABLE, type = NwDataFieldType.TRUEFALSE)
	private Boolean includeFlatDataTable = false;

	@NwDataField(key = INCLUDE_LOGIC_BLOCKS, type = NwDataFieldType.TRUEFALSE)
	private Boolean includeLogicBlocks = false;

	public String getReportNameTextTL() {
		return this.reportNameTextTL;
	}

	public ReportTransferSub setReportNameTextTL(String value) {
		this.reportNameTextTL = value;
		return this;
	}

	public Boolean getIncludeFlatDataTable() {
		return this.includeFlatDataTable;
	}

	public ReportTransferSub setIncludeFlatDataTable(Boolean value) {
		this.includeFlatDataTable = value;
		return this;
	}

	public Boolean getIncludeLogicBlocks() {
		return this.includeLogicBlocks;
	}

	public ReportTransferSub setIncludeLogicBlocks(Boolean value) {
		this.includeLogicBlocks = value;
		return this;
	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	public static ReportTransferSub fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(ReportTransferSub.class, doc);
	}

	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(ReportTransferSub.class);
	}

}
