/*
 * Stores one message from a data transform run as a record in the DataTransformMessages table,
 * keyed by nwId, with a severity, a description, the affected record id and its table. Instances
 * come from the setters or from the nested Builder. insertToActiveTransform attaches the message
 * to the transform running in a context. It registers the message with the batch service and reads
 * the transform detail id, launch tenant and launch zone from the context. It then opens a context
 * for the system user in that tenant and zone, loads the detail, adds the message and, if the
 * detail's status changed, saves the detail and rolls the change up to its header before
 * committing.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.Map;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.metadata.objects.NwLoadableCloudAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "DataTransformMessages", uniqueKey = "nwId")
public final class DataTransformExecutionDetailMessage
		extends NwLoadableCloudAdminObject<DataTransformExecutionDetailMessage> {

	/**
	 * Field keys and types read once from this class's NwDataField annotations.
	 */
	static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils
			.getFieldsTypeMap(DataTransformExecutionDetailMessage.class);

	@NwDataField(key = "LBMessageSeverity", type = NwDataFieldType.TEXT)
	private String severity = DataTransformConstants.ERROR_SEVERITY;
	@NwDataField(key = "DataTransformMessage", type = NwDataFieldType.TEXTAREA)
	private String description;
	@NwDataField(key = "TransformedNwId", type = NwDataFieldType.TEXT)
	private String transformedRecordNwId;
	@NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
	private String tableName;

	public DataTransformExecutionDetailMessage() {
		// Empty constructor
	}

	/**
	 * Copies all four builder fields as they stand; the builder starts its severity at the same
	 * error default as the field.
	 */
	public DataTransformExecutionDetailMessage(Builder builder) {
		severity = builder.severity;
		description = builder.description;
		transformedRecordNwId = builder.transformedRecordNwId;
		tableName = builder.tableName;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTransformedRecordNwId(String transformedRecordNwId) {
		this.transformedRecordNwId = transformedRecordNwId;
	}

	public String getTransformedRecordNwId() {
		return transformedRecordNwId;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Adds message to the active transform execution, chained with the zone/tenant of the active 
	 * transform, and increases the alert count on the active transform. To be used inside a transform,
	 * to communicate activity embedded in logic rather than LBMessage
	 * 
	 * @param context NwContext of a transform process in a designated zone and tenant
	 */
	public void insertToActiveTransform(@NonNull NwContext context) {
		// Runs before the checks below, so the message reaches the batch service even when no
		// transform is found; the count it returns is passed to addMessage.
		int totalMessages = AsyncLogicBlockBatchService.addBatchResultTransformMessage(context, this);
		String transformDetailId = AsyncLogicBlockBatchService.getDataTransformFromContext(context);
		String launchTenant = AsyncLogicBlockBatchService.getLaunchTenant(context);
		String launchZone = AsyncLogicBlockBatchService.getLaunchZone(context);

		// isAnyEmpty is true when any of the three is null or empty; then the message only
		// produces a verbose log naming the first logic block on the call stack.
		if (StringUtils.isAnyEmpty(transformDetailId, launchTenant, launchZone)) {
			NwServerLogger.verbose(() -> "Data Transform - attempted to write transform message when no transform is executing : "
					+ context.getLBContext().getLogicBlockCallStack().getStack().getFirst().getName());
		} else {
			// Links this message to the detail record it belongs to.
			setHeaderId(transformDetailId);
			try {
				// The detail is loaded and written as the system context's user, in the launch
				// tenant and zone rather than the caller's.
				String transformLaunchUser = NwSystemContext.getSysCtx().getUser();
				try (NwContext transformLaunchContext = 
						new NwUserContextBuilder(transformLaunchUser)
						.setTenant(launchTenant)
						.setZone(launchZone)
						.build()) {
					DataTransformExecutionDetail transformDetail = DataTransformExecutionDetail.loadViaNwId(
							DataTransformExecutionDetail.class, transformLaunchContext, transformDetailId);
					// Read before addMessage so the comparison below can tell whether adding this
					// message moved the detail's status.
					DataTransformStatus priorStatus = transformDetail.getStatus();
					transformDetail.addMessage(transformLaunchContext, this, totalMessages);
					// The detail is saved and the header status recomputed only on a status
					// change; otherwise only the commit runs.
					if (priorStatus != transformDetail.getStatus()) {
						transformDetail.save(transformLaunchContext);
						DataTransformExecutionHeader.lockAndUpdateStatus(transformLaunchContext,
								transformDetail.getHeaderId());
					}
					// A single commit covers addMessage, the detail save and the header update on
					// this context, which try-with-resources then closes.
					transformLaunchContext.commit();
				}
			} catch (NwException exception) {
				// NwException is logged at info level with the message text and not rethrown, so
				// the caller carries on.
				NwServerLogger.info(() -> "Data Transform - failed to write transform message : "
						+ context.getLBContext().getLogicBlockCallStack().getStack().getFirst().getName() + " : "
						+ exception.getTranslatedMessage(NwConstants.DEFAULT_LOCALE) + " : " + description);
			}
		}
	}

	/**
	 * Fluent builder whose setters return itself; its defaults match those of the no-argument
	 * constructor.
	 */
	public static class Builder {
		private String severity = DataTransformConstants.ERROR_SEVERITY;
		private String description;
		private String transformedRecordNwId;
		private String tableName;

		public DataTransformExecutionDetailMessage build() {
			return new DataTransformExecutionDetailMessage(this);
		}

		public Builder setSeverity(String severity) {
			this.severity = severity;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setTransformedRecordNwId(String transformedRecordNwId) {
			this.transformedRecordNwId = transformedRecordNwId;
			return this;
		}

		public Builder setTableName(String tableName) {
			this.tableName = tableName;
			return this;
		}
	}
}
