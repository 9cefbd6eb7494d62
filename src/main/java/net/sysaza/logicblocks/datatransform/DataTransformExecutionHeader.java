/*
 * Stores the header record of one data transform execution, keyed by execution name, with its
 * status, target release and run options. setStatus only moves the status forward, to a value
 * later in the enum, while resetStatus overwrites it freely. getRollupStatus loads the execution's
 * detail records and raises the header status to the highest detail status. lockAndUpdateStatus
 * reads the header row with a for-update query, recomputes that rollup and writes the whole object
 * back on the same connection. load finds a header by name and release.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.metadata.objects.NwLoadableCloudAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled(table = DataTransformExecutionHeader.table, uniqueKey = DataTransformExecutionHeader.EXECUTION_NAME_KEY)
public class DataTransformExecutionHeader extends NwLoadableCloudAdminObject<DataTransformExecutionHeader> {
	static final String table = "DataTransformExecutionHeader";
	public static final String EXECUTION_NAME_KEY = "DataTransformExecutionName";
	public static final String RELEASE_KEY = "TransformTargetRelease";
	/**
	 * Pairs the table name with the CLOUDADMIN type for the low-level query builder used in load.
	 */
	public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(table, BdmType.CLOUDADMIN);
	static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(DataTransformExecutionHeader.class);

	@NwDataField(key = DataTransformExecutionHeader.EXECUTION_NAME_KEY, type = NwDataFieldType.TEXT)
	private String name;
	@NwDataField(key = "DataTransformStatus", type = NwDataFieldType.TEXT)
	private DataTransformStatus status = DataTransformStatus.NEW;
	@NwDataField(key = DataTransformExecutionHeader.RELEASE_KEY, type = NwDataFieldType.TEXT)
	private String release;
	@NwDataField(key = "DraftMode", type = NwDataFieldType.TRUEFALSE)
	private boolean draftMode = false;
	@NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT)
	private String lifecycle;
	@NwDataField(key = "DevelopmentTest", type = NwDataFieldType.TRUEFALSE)
	private boolean developmentTest = false;
	@NwDataField(key = "DataTransformDisableAudit", type = NwDataFieldType.TRUEFALSE)
	private boolean bulkAudit = false;
	@NwDataField(key = "DataTransformIncludeDependencies", type = NwDataFieldType.TRUEFALSE)
	private boolean includeDependencies = true;

	public DataTransformExecutionHeader() {
	}

	/**
	 * Copies the run settings but not the status, so the copy starts at NEW instead of taking over
	 * the source's progress.
	 */
	public DataTransformExecutionHeader(DataTransformExecutionHeader transformHeader) {
		setName(transformHeader.getName());
		setRelease(transformHeader.getRelease());
		setDevelopmentTest(transformHeader.isDevelopmentTest());
		setDraftMode(transformHeader.isDraftMode());
		setBulkAudit(transformHeader.isBulkAudit());
		setLifecycle(transformHeader.getLifecycle());
		setIncludeDependencies(transformHeader.isIncludeDependencies());
		status = DataTransformStatus.NEW;
	}

	public DataTransformExecutionHeader(String name) {
		this.name = name;
		status = DataTransformStatus.NEW;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataTransformStatus getStatus() {
		return status;
	}

	public void setStatus(DataTransformStatus status) {
		// Enum compareTo follows declaration order, so an equal or earlier status is ignored; a
		// null argument throws NullPointerException.
		if (status.compareTo(this.status)>0) {
			this.status = status;
		}
	}

	/**
	 * Bypasses the ordering check in setStatus and can move the status backwards.
	 */
	public void resetStatus(DataTransformStatus status) {
		this.status = status;
	}

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public void setDraftMode(boolean draftMode) {
		this.draftMode = draftMode;
	}

	public boolean isDraftMode() {
		return draftMode;
	}

	public String getLifecycle() {
		return lifecycle;
	}

	public void setLifecycle(String lifecycle) {
		this.lifecycle = lifecycle;
	}

	public boolean isDevelopmentTest() {
		return developmentTest;
	}

	public void setDevelopmentTest(boolean developmentTest) {
		this.developmentTest = developmentTest;
	}

	public boolean isBulkAudit() {
		return bulkAudit;
	}

	public void setBulkAudit(boolean bulkAudit) {
		this.bulkAudit = bulkAudit;
	}

	public void setIncludeDependencies(boolean includeDependencies) {
		this.includeDependencies = includeDependencies;
	}
	
	public boolean isIncludeDependencies() {
		return includeDependencies;
	}

	public DataTransformStatus getRollupStatus(NwContext context) throws NwException {
		// Once the header is FAILURE, no details are loaded and FAILURE is returned unchanged.
		if (status != DataTransformStatus.FAILURE) {
			List<DataTransformExecutionDetail> detailList = DataTransformExecutionDetail.loadViaHeaderId(DataTransformExecutionDetail.class, context, getNwId());
			boolean isComplete = true;
			DataTransformStatus rollupStatus = DataTransformStatus.NEW;
			for (DataTransformExecutionDetail detail : detailList) {
				// A detail counts as complete if it has a non-empty end or is SKIPPED; one
				// incomplete detail keeps isComplete false for the rest of the loop.
				isComplete = (!StringUtils.isEmpty(detail.getEnded()) || detail.getStatus() == DataTransformStatus.SKIPPED) && isComplete;
				// Keeps the highest status in enum order; with details at NEW and WARNING,
				// rollupStatus becomes whichever of the two is declared later.
				rollupStatus = detail.getStatus().compareTo(rollupStatus) > 0 ? detail.getStatus() : rollupStatus;
			}
			// FAILURE and WARNING reach the header while details are still running; other statuses
			// wait until every detail is complete, and with no details isComplete stays true and
			// rollupStatus stays NEW.
			if (isComplete || rollupStatus == DataTransformStatus.FAILURE || rollupStatus == DataTransformStatus.WARNING) {
				// Goes through setStatus, so the rollup can raise the header status but never
				// lower it.
				this.setStatus(rollupStatus);
			}
		}
		return status;
	}

	public static DataTransformExecutionHeader load(NwContext context, String name, String release) throws NwException {
		DataTransformExecutionHeader header = null;
		// Matches on both execution name and release; only the first matching row is read and null
		// is returned when none match.
		Document filterDoc = new Document(DataTransformExecutionHeader.EXECUTION_NAME_KEY, name).append(DataTransformExecutionHeader.RELEASE_KEY, release);
		try (NwDbConnection connection = NwDbConnection.getConnection(context, TABLE_TYPE);
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(context, TABLE_ENTRY).setStreamMode(true).setFilterCriteria(filterDoc)
				.setFieldTypeMap(FIELD_TYPE_MAP).build().execute(connection)) {
			if (resultSet.hasNext()) {
				Document dataDocument = resultSet.next();
				header = NwDataUtils.documentToObject(DataTransformExecutionHeader.class, dataDocument, context, dataDocument);
			}
		}
		return header;
	}

	public static void lockAndUpdateStatus(NwContext context, String nwId) throws NwException {
		Document filter = new Document("nwId", nwId);

		// The for-update read locks the header row while its status is recomputed and written back
		// on the same connection.
		try (NwDbConnection connection = NwDbConnection.getConnection(context, TABLE_TYPE);
				NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(context, table)
				.setStreamMode(true)
				.setFilterCriteria(filter)
				.setForUpdate(true)
				.build()
				.execute(connection)) {

			if (!resultSet.hasNext()) {
				// A missing header is an error here, unlike load, which returns null.
				throw NwAppLoadException.forNoSuchRecord(table, String.format("nwId = %s", nwId));
			}

			Document dataDocument = resultSet.next();
			DataTransformExecutionHeader transformHeader = NwDataUtils.documentToObject(
					DataTransformExecutionHeader.class, dataDocument, context, dataDocument);

			// The return value is ignored; the call is made because it changes transformHeader's
			// status.
			transformHeader.getRollupStatus(context); //updates status and deals with completeness.

			// Writes back the whole header object, not just its status, to the row selected by the
			// same nwId filter.
			new NwDbUpdateStatementHighLevelBuilder(context, table, NwDataUtils.objectToDocument(transformHeader))
                    .setFilterCriteria(filter)
                    .build()
                    .execute(connection);
		}
	}
}
