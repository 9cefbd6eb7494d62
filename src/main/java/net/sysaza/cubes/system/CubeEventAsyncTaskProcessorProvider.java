package net.sysaza.cubes.system;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.asynctasks.framework.AsyncTaskProcessorProvider;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cubes.CubeEventProcessor;
import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.model.CubeEvent;
import net.sysaza.cubes.model.CubeEventInsightMessage;
import net.sysaza.cubes.model.lookups.CubeEventStatus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Async task processor for Cube Events: runs one submitted event, and on a timer finds stranded
 * events in this server's zones and resubmits them.
 */
public class CubeEventAsyncTaskProcessorProvider implements AsyncTaskProcessorProvider {
	/**
	 * @see AsyncTaskProcessorProvider
	 */
	@Override
	public Class<? extends AsyncTask> getProcessableTaskType() {
		return CubeEvent.class;
	}
	
	@Override
	public long getVersion() {
		return CubeEvent.CLASS_VERSION;
	}

	/**
	 * An interval between Cube Event recoveries in minutes.
	 */
	private static final int MINUTES_BETWEEN_RECOVERY = 5;
	
	/**
	 * Criteria used exclusively for the recovery of CubeEvent records.
	 */
	private static final Document RETRIABLE_CUBE_EVENT_RECOVERY_CRITERIA = new Document().append(
			// We should only look for Pending and Error events
			"$or",
			List.of(
					new Document("CubeEventStatus", CubeEventStatus.PEND.toString()),
					new Document("CubeEventStatus", CubeEventStatus.ERROR.toString())
			)
	)
	// We should only look for CubeEvents that have been attempted some number of times already
	.append(
			// this would override the one above if we didn't wrap them up in a $and
			"$and",
			List.of(
					new Document("CubeEventFailureCount", new Document().append("$lt", 3L)),
					new Document("CubeEventFailureCount", new Document().append("$gt", 0))
			)
	);
	
	/**
	 * Criteria used to recover CubeEvent records that have been left in
	 * "Pending" status for at least {@link #MINUTES_BETWEEN_RECOVERY} minutes.
	 * 
	 * @return The conditional Document predicate.
	 */
	private static Document staleCubeEventRecoveryCriteria() {
		// The cutoff is computed on each call, so every query uses "now minus 5 minutes" rather
		// than the time the class was loaded.
		return new Document()
				.append("CubeEventStatus", CubeEventStatus.PEND.toString())
				.append("nwLastModifiedDate", new Document().append(
						"$le",
						NwDateUtils.toISODateTime(ZonedDateTime.now().minusMinutes(MINUTES_BETWEEN_RECOVERY)) // 5 minutes ago or more
				));
	}
	
	/**
	 * Criteria used to recover all CubeEvent records that are
	 * labeled with the local run ID (or left without a run ID when none is configured)
	 * AND either
	 * A - labeled as pending or error with a fail count greater than zero and less than 3
	 * B - labeled as pending and haven't been modified for 5 minutes or more.
	 * 
	 * @return The conditional Document predicate.
	 */
	private static Document allCubeEventRecoveryCriteria() {
		// An empty local run ID matches events whose LocalRunId is empty; otherwise only events
		// stamped with this run ID are recovered.
		return new Document()
				.append("LocalRunId", // Only look for locally created Cube Events or Cube Events left without a runId
						StringUtils.isEmpty(ConfigProperties.getLocalRunId()) 
						? new Document("$empty", StringUtils.EMPTY) 
						: ConfigProperties.getLocalRunId()
				)
				.append(
						"$or",
						List.of(
								// We should only look for Cube Event records that can actually be retried (eg. has been attempted 0 < x < 3 times already). AND matches a Cube Event Status criteria of Pend or Error.
								RETRIABLE_CUBE_EVENT_RECOVERY_CRITERIA,
								// We should also look for Cube Event records that have a "Pend" status and haven't been modified for 5 minutes (regardless of which zone they're for).
								staleCubeEventRecoveryCriteria()
						)
				);
	}
	
	/**
	 * Same predicate as allCubeEventRecoveryCriteria; recovery appends an nwId to it so the status
	 * is checked again per record before resubmitting.
	 */
	private static Document singleCubeEventRecoveryCriteria() {
		return new Document()
				.append("LocalRunId", // Only look for locally created Cube Events or Cube Events left without a runId
						StringUtils.isEmpty(ConfigProperties.getLocalRunId()) 
						? new Document("$empty", StringUtils.EMPTY) 
						: ConfigProperties.getLocalRunId()
				)
				.append(
						"$or",
						List.of(
								// We should only look for Cube Event records that can actually be retried (eg. has been attempted 0 < x < 3 times already). AND matches a Cube Event Status criteria of Pend or Error.
								RETRIABLE_CUBE_EVENT_RECOVERY_CRITERIA,
								// We should also look for Cube Event records that have a "Pend" status and haven't been modified for 5 minutes (regardless of which zone they're for).
								staleCubeEventRecoveryCriteria()
						)
				);
	}
	
	/**
	 * The next recovery DateTime.
	 */
	private ZonedDateTime nextRecovery = ZonedDateTime.now().plusMinutes(MINUTES_BETWEEN_RECOVERY);
	
	/**
	 * @see AsyncTaskProcessorProvider
	 * @return true if it is time to attempt a Cube Event recovery round
	 */
	@Override
	public boolean shouldRecover() {
		// Cheap clock check first, so the database is only queried once the interval has passed;
		// the enable flag defaults to true when the property is absent.
		return ZonedDateTime.now().isAfter(nextRecovery)
				&& hasCubeEventToRecover()
				&& ConfigProperties.getProperty(Boolean.class, "CubeEventProcessingEnabled", true); 
	}
	
	/**
	 * @see AsyncTaskProcessorProvider
	 * @param task
	 * @param acknowledge
	 * @throws CubeRuntimeException
	 */
	@Override
	public void process(@NonNull AsyncTask task, Runnable acknowledge) {
		// The logger engine is swapped to CUBES for this call and restored in finally, so the
		// caller's context survives both returns and exceptions.
		final NwServerLogger.Engine cachedEngine = NwServerLogger.getEngineContext();
		NwServerLogger.setEngineContext(NwServerLogger.Engine.CUBES);
		try {
			final CubeEvent cubeEvent = (CubeEvent) task;
			NwServerLogger.debug(() -> String.format("The CubeEventAsyncTaskProcessor is beginning its attempt to process a Cube Event (%s). There have already been %d failed attempts.", cubeEvent.toString(), cubeEvent.getFailureCount()));
			// A skip returns without touching the event, so it stays in its current status and is
			// left for recovery to pick up later.
			if (ZoneStatusCacheManager.isZonePaused(cubeEvent.getZone())) {
				NwServerLogger.trace(() -> String.format("The CubeEventAsyncTaskProcessor skipped processing Cube Event (%s). The zone %s is paused and cannot run background tasks.", cubeEvent.toString(), cubeEvent.getZone()));
				return;
			} else if (!ConfigProperties.getProperty(Boolean.class, "CubeEventProcessingEnabled", true)) {
				NwServerLogger.trace(() -> String.format("The CubeEventAsyncTaskProcessor skipped processing Cube Event (%s). Cube Event Processing is currently disabled in this server's properties.", cubeEvent.toString()));
				return;
			}
			// Runs under the system user in the event's own tenant and zone with security skipped,
			// because the event may belong to any tenant.
			try (NwContext sysCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
					.setTenant(cubeEvent.getTenantStripe())
					.setZone(cubeEvent.getZone())
					.setSkipAllSecurity(true)
					.setNateId(null)
					.build()) {
				// Processing failures roll back to this point, so partial cube changes are
				// discarded while the failure count is still saved.
				sysCtx.setSavePoint("Save point before modifying Decisional Data.");
				try {
					CubeEventProcessor.create(cubeEvent).lockAndProcessForAsynchronousCubes(sysCtx);
				} catch (NwRuntimeException e) {
					// After a failure the event is saved with its raised count and new status,
					// then committed below; only a second error in that path escapes as
					// CubeRuntimeException.
					handleProcessingFailure(cubeEvent, e);
					postProcessingFailureCleanup(sysCtx, cubeEvent);
				} catch (NwException e) {
					handleProcessingFailure(cubeEvent, e);
					postProcessingFailureCleanup(sysCtx, cubeEvent);
				}
				sysCtx.commit();
			} catch (NwException e) {
				// Not really expecting this as the normal failure handling should have ensured the cube processor was marked as failing or errored. 
				throw new CubeRuntimeException(
						e, 
						CubeRuntimeException.ErrorCode.PROCESSING_FAILED, 
						cubeEvent.toString()
				);
			}
		} finally {
			NwServerLogger.setEngineContext(cachedEngine);
		}
	}
	
	/**
	 * @see AsyncTaskProcessorProvider
	 * @throws CubeRuntimeException
	 */
	@Override
	public void recover() {
		final NwServerLogger.Engine cachedEngine = NwServerLogger.getEngineContext();
		NwServerLogger.setEngineContext(NwServerLogger.Engine.CUBES);
		try {
			NwServerLogger.trace(() -> "The Cube Event Async Task Processor Provider is beginning its attempt to recover lost Cube Events.");
			// Reset before scanning, so a failing round still waits the full interval before
			// shouldRecover allows another.
			nextRecovery = ZonedDateTime.now().plusMinutes(MINUTES_BETWEEN_RECOVERY);
			final List<String> validZones = findRecoveryZones();
			// Read the configured limit - Determines the maximum number of Cube Events that this processor can recover in one attempt.
			final int recoverLimit = ConfigProperties.getProperty(Integer.class, "CubeEventRecoverLimit", 500);
			final Set<Exception> failures = new HashSet<>();
			final Map<String, NwDataFieldType> cubeEventFieldMap = NwDataUtils.getFieldsTypeMap(CubeEvent.class);
			// Each zone has its own context and try block; a failure in one zone is collected and
			// the remaining zones are still scanned.
			for (String zone : validZones) {
				try (NwContext sysCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
						.setZone(zone)
						.setSkipAllSecurity(true)
						.setNateId(null)
						.build();
						NwDbConnection outerTenantConn = NwDbConnection.getConnection(sysCtx, BdmType.TENANT);
						NwDbQueryResultSet results = new NwDbQueryStatementLowLevelBuilder(sysCtx, CubeEvent.TABLE_ENTRY)
								.setFieldTypeMap(cubeEventFieldMap)
								.setFilterCriteria(allCubeEventRecoveryCriteria())
								.setSkipTenancy(true)
								.setStreamMode(true)
								.build().execute(outerTenantConn)) {
					long recoveredCount = 0;
					// recoveredCount counts resubmitted events only, so skipped or vanished rows
					// do not use up the limit. With a limit of 500 a zone stops after 500
					// resubmissions.
					while (results.hasNext() && recoveredCount < recoverLimit) {
						final Document cubeEventDoc = results.next();
						// The scan skips tenancy and can return events targeting other zones;
						// those belong to that zone's pass.
						if (!StringUtils.equals(cubeEventDoc.getString("CubeEventZone"), zone)) {
							// If we're in this zone record, but the event is targeting a different zone, skip it
							continue;
						}
						// Refetched by nwId with the same criteria, so an event that changed
						// status since the scan is not resubmitted.
						FetchSpecification eventFetchSpec = new FetchSpecification.Builder()
								.setTable("CubeEvents")
								.setFilterCriteria(singleCubeEventRecoveryCriteria().append("nwId", cubeEventDoc.getString("nwId")))
								.setSingleFetch(true)
								.setSkipTenancy(true)
								.build();
						NwContext tenantCtx = new NwUserContextBuilder(sysCtx.getUser())
								.setZone(sysCtx.getZone())
								.setTenant(cubeEventDoc.getString("nwTenantStripe"))
								.setSkipAllSecurity(true)
								.setNateId(null)
								.build();
						FetchOperation eventFetchOp = NateService.getService().createFetchOperation(tenantCtx, eventFetchSpec);
						// Enter the tenant-specific context
						try (NwContext context = tenantCtx;
								ResultSet singleCubeEventResult = eventFetchOp.execute()) {
							if (singleCubeEventResult.hasNext()) {
								/*
								 * We've found a Cube Event record.
								 * Create an object from the record and resubmit it to the Async Task Service, just like how new Cube Events are processed in a
								 * non-recovery scenario.
								 */
								final NateRecord record = singleCubeEventResult.next();
								final CubeEvent cubeEvent = NwDataUtils.documentToObject(CubeEvent.class, record.getDataDocument());
								AsyncTaskService.getSubmissionInstance().submit(tenantCtx, cubeEvent, false);
								// Committed per event, so events already resubmitted stay
								// resubmitted if a later one fails.
								tenantCtx.commit();
								recoveredCount++;
							}
						}
					}
					if (recoveredCount >= recoverLimit) {
						NwServerLogger.warning(() -> String.format("The Cube Event Async Task Processor Provider is ending this recovery round after reaching the max number of recovered cube events (%d). There are likely more to recover \u2013 they will be picked up during the next round.", recoverLimit));
					}
					sysCtx.commit();
					final long finalRecoveredCount = recoveredCount;
					if (finalRecoveredCount > 0) {
						NwServerLogger.info(() -> String.format("The Cube Event Async Task Processor Provider has recovered and re-submitted %d Cube Events to the Async Task Service. The current recover limit is set to %d events. (Hint: Is there an excessive volume of data moving through the system right now?) (Hint: Is the Active MQ broker properly triaging units of work in realtime?)", finalRecoveredCount, recoverLimit));
					}
				} catch (Exception e) {
					NwServerLogger.error(() -> String.format("A critical failure occurred in the Cube Event Async Task Processor Provider's search & recovery process while trying to find lost cube events for all tenants in the %s zone and resubmit them to the Async Task Service.", zone), e);
					failures.add(e);
				}
			}
			// Only the number of failed zones is reported; each cause was already logged.
			if (!failures.isEmpty()) {
				throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.RECOVERY_FAILED, Integer.toString(failures.size()));
			}	
		} finally {
			NwServerLogger.setEngineContext(cachedEngine);
		}
	}
	
	/**
	 * @return true if there is at least one Cube Event that is worth attempting to recover in the database, otherwise false
	 */
	public boolean hasCubeEventToRecover() {
		// Stops at the first zone with a matching event. A query error in one zone is logged and
		// that zone is treated as empty.
		final List<String> validZones = findRecoveryZones();
		final Map<String, NwDataFieldType> cubeEventFieldMap = NwDataUtils.getFieldsTypeMap(CubeEvent.class);
		for (String zone : validZones) {
			try {
				try (NwContext sysCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
						.setZone(zone)
						.setSkipAllSecurity(true)
						.setNateId(null)
						.build();
						NwDbConnection tenantConn = NwDbConnection.getConnection(sysCtx, BdmType.TENANT)) {
					final NwDbQueryStatement eventSearchQuery = new NwDbQueryStatementLowLevelBuilder(sysCtx, CubeEvent.TABLE_ENTRY)
							.setFieldTypeMap(cubeEventFieldMap)
							.setFilterCriteria(allCubeEventRecoveryCriteria())
							.setSkipTenancy(true)
							.setStreamMode(true)
							.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
							.build();
					if (!eventSearchQuery.findFirst(tenantConn).isPresent()) {
						continue;
					}
					return true;
				}
			} catch (NwException ex) {
				NwServerLogger.info(() -> "Exception thrown while checking for cube events to recover in zone " + zone + ": ", ex);
			}
		}
		return false;
	}
		
	private static List<String> findRecoveryZones() {
		final CloudServers server;
		try {
			server = CloudServers.createSvrDetails(ConfigProperties.getServerId());
		} catch (NwException e) {
			throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.SERVER_DETAILS_RETRIEVAL_FAILED);
		}
		// No server record means no zones, so recovery and the check both do nothing.
		if (server == null) {
			return List.of();
		}
		final List<String> zones = server.getServerZones();
		return ZoneStatusCacheManager.removePausedZones(zones);
	}
	
	private static void postProcessingFailureCleanup(NwContext sysCtx, CubeEvent cubeEvent) throws NwException {
		// Rollback must precede save, or the save would be discarded along with the partial
		// processing work.
		sysCtx.rollbackSavePoint();
		cubeEvent.save(sysCtx);
	}
	
	private static void handleProcessingFailure(@NonNull CubeEvent cubeEvent, @NonNull NwRuntimeException exception) {
		NwServerLogger.info(() -> String.format("An exception occurred while the Cube Event Async Task Processor Provider was trying to process a Cube Event (%s).", cubeEvent.toString()), exception);
		writeFailureToCubeEvent(cubeEvent, exception.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
	}
	
	private static void handleProcessingFailure(@NonNull CubeEvent cubeEvent, @NonNull NwException exception) {
		NwServerLogger.info(() -> String.format("An exception occurred while the Cube Event Async Task Processor Provider was trying to process a Cube Event (%s).", cubeEvent.toString()), exception);
		writeFailureToCubeEvent(cubeEvent, exception.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
	}
	
	private static void writeFailureToCubeEvent(@NonNull CubeEvent cubeEvent, @NonNull String exceptionMessage) {
		String message = String.format("Asynchronous Cube Event (%s) processing failed (%s). Its failure count will be incremented.", cubeEvent.toString(), exceptionMessage);
		cubeEvent.appendInsightMessage(new CubeEventInsightMessage(message));
		// The status is derived from the new count, so this order matters; recovery only retries
		// counts 1 and 2, so a third failure leaves the event for manual reprocessing.
		cubeEvent.setFailureCount(cubeEvent.getFailureCount() + 1);
		cubeEvent.calculateStatus();
	}
	
}
