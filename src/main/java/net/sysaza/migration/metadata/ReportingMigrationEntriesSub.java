package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = ReportingMigrationEntriesSub.PERSISTED_TABLE_NAME)
public class ReportingMigrationEntriesSub {

	public static final String PERSISTED_TABLE_NAME = "ReportingMigrationEntries";

	public static final String ZNW_REPORT_DETAIL = "znwReportDetail";

	/**
	 * Typed OBJECT, so the nested Document is kept whole. Callers read its contents by key, since
	 * no Sub class describes them.
	 */
	@NwDataField(key = ZNW_REPORT_DETAIL, type = NwDataFieldType.OBJECT)
	private Document znwReportDetail;

	public Document getZnwReportDetail() {
		return this.znwReportDetail;
	}

	public ReportingMigrationEntriesSub setZnwReportDetail(Document value) {
		this.znwReportDetail = value;
		return this;
	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);

	}

	public static ReportingMigrationEntriesSub fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(ReportingMigrationEntriesSub.class, doc);
	}

	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(ReportingMigrationEntriesSub.class);
	}

}
