package net.sysaza.cubes;

import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeLoadFromCurrentTrackingRecord;
import net.sysaza.cubes.model.CubeWorkflowCurrentLoadTrigger;
import net.sysaza.cubes.model.lookups.CubeEventType;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A utility class to facilitate determining if the OLAP cube is impacted by a workflow as it is
 * transitioned from one workflow state to another.
 *
 */
public class CubeWorkflowLoadFromCurrentUtils {
	private CubeWorkflowLoadFromCurrentUtils() {
	}
	/**
	 * Determine if the provided cube is impacted by the workflow as it is transitioned from one
	 * workflow state to another. 
	 *
	 * @param nwCtx - the context under which the request is being performed
	 * @param cubeName - the name of the OLAP cube to check
	 * @param tableName - the name of the table on which a workflow will be transitioned
	 * @param workflowCurrentState - the current state of the workflow that is transitioning
	 * @param workflowCurrentStateType - the current state type of the workflow that is
	 * transitioning.
	 * @return true if the OLAP cube is impacted by the workflow transition, false otherwise.
	 */
	public static boolean isCubeImpacted(@NonNull NwContext nwCtx,
			@NonNull String cubeName,
			@NonNull String tableName,
			@NonNull String workflowCurrentState,
			@NonNull String workflowCurrentStateType) {
		NwDebugUtils.requireNonEmpty(nwCtx, "A Context must be provided.");
		NwDebugUtils.requireNonEmpty(cubeName, "The name of a cube must be provided");
		NwDebugUtils.requireNonEmpty(tableName, "The name of a primary data source table must be provided");
		NwDebugUtils.requireNonEmpty(workflowCurrentState, "A current workflow state must be provided");
		NwDebugUtils.requireNonEmpty(workflowCurrentStateType, "A current workflow state type must be provided");

		// The lookup goes through the cube cache, and a name that resolves to no cube is an error
		// rather than a "not impacted" answer.
		final Cube cube = CubeCacheManager.getCube(nwCtx, cubeName);
		if (cube == null) {
			throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.CUBE_DEFINITION_NOT_FOUND, cubeName);
		}

		// The transition is wrapped as a trigger value so that it can be compared against the
		// cube's configured triggers with equals, which means table, state and state type must all
		// match.
		final CubeWorkflowCurrentLoadTrigger workflowInstanceTrigger =
				new CubeWorkflowCurrentLoadTrigger(tableName, workflowCurrentState, workflowCurrentStateType);


		final List<CubeWorkflowCurrentLoadTrigger> triggers = cube.getWorkflowCurrentLoadTriggers();
		boolean foundMatchingWorkflowTrigger = false;
		// A cube with a null or empty trigger list is never impacted.
		if (CollectionUtils.isNotEmpty(triggers)) {
			for (CubeWorkflowCurrentLoadTrigger trigger : triggers) {
				if (workflowInstanceTrigger.equals(trigger)) {
					foundMatchingWorkflowTrigger = true;
					break;
				}
			}
		}
		return foundMatchingWorkflowTrigger;
	}

	/**
	 * Returns ADD only the first time a record is seen for this cube and table, and records that
	 * visit by inserting a tracking record. Every later call for the same nwId yields an empty
	 * set, so a record is never added to the cube twice during a workflow-driven load.
	 */
	public static Set<CubeEventType> getWorkflowCurrentLoadEventTypes(@NonNull NwContext nwCtx,
			@NonNull Cube cube,
			@NonNull String table,
			@NonNull Document record) {
		final String nwId = record.getString("nwId");
		final boolean trackingRecordExists = loadTrackingRecordExists(nwCtx, cube, table, nwId);
		Set<CubeEventType> cubeEventTypeToGenerate;
		if (!trackingRecordExists) {
			//This record has yet to be loaded, generate an ADD event type and insert
			//a CubeLoadFromCurrentTrackingRecord to keep track.
			cubeEventTypeToGenerate = Set.of(CubeEventType.ADD);
			// The existence check and the insert are separate calls. Two concurrent calls for the
			// same record could both see no tracking record and both return ADD.
			try {
				getLoadTrackingRecord(nwCtx, cube, table, nwId).insert(nwCtx);
			} catch (NwException ex) {
				throw new CubeRuntimeException(ex,
						CubeRuntimeException.ErrorCode.LOAD_TRACKING_RECORD_INSERT_ERROR,
						cube.getName(),
						table,
						nwId).writeToLog();
			}
		} else {
			//This record has been loaded already, generate no event types.
			cubeEventTypeToGenerate = EnumSet.noneOf(CubeEventType.class);
		}
		return cubeEventTypeToGenerate;
	}

	private static CubeLoadFromCurrentTrackingRecord getLoadTrackingRecord(@NonNull NwContext nwCtx,
			@NonNull Cube cube,
			@NonNull String table,
			@NonNull String recordId) {
		return new CubeLoadFromCurrentTrackingRecord(cube, //the cube
				nwCtx.getNameSpace(), //the namespace
				table, //the table
				recordId); //the record id.
	}
	/**
	 * Any NwException from the existence query is rethrown unchecked after logging, so callers
	 * never see a checked exception.
	 */
	private static boolean loadTrackingRecordExists(@NonNull NwContext nwCtx,
			@NonNull Cube cube,
			@NonNull String table,
			@NonNull String recordId) {
		final CubeLoadFromCurrentTrackingRecord trackingRecord =
				getLoadTrackingRecord(nwCtx, cube, table, recordId);
		try {
			return trackingRecord.exists(nwCtx);
		} catch (NwException ex) {
			throw new CubeRuntimeException(ex,
					CubeRuntimeException.ErrorCode.LOAD_TRACKING_RECORD_QUERY_ERROR,
					cube.getName(),
					table,
					recordId).writeToLog();
		}
	}

	/**
	 * Determine if the provided record will be picked up by the currently active load from current
	 * initiated by a workflow transition.
	 *
	 * @return True if the record will be picked up by the current load, false otherwise.
	 */
	public static boolean willRecordBePickedUpByCurrentLoad(@NonNull NwContext nwCtx,
			@NonNull Cube cube,
			@NonNull String table,
			@NonNull Document record) {
		boolean recordWillBePickedUpByCurrentLoad = false;
		// A record counts as picked up only when all of these hold: the cube is doing a
		// workflow-driven load from current, the load is unfinished, the record predates
		// initialization, and the record has not yet been tracked.
		if (cube.getActivationStatus().getPerformedLoadAction() ==
				CubeLoaderActionType.ENABLE_CURR_LOAD_WORKFLOW) {
			//A load from current is being performed, determine if the record will be picked up.
			if (!cube.getActivationStatus().isFinishedLoadingData()) {
				// Records created after initialization started are left to event generation
				// instead of the running load.
				if (!isRecordCreatedAfterCubeInitialization(cube, record)) {
					if (!loadTrackingRecordExists(nwCtx, cube, table, record.getString("nwId"))) {
						recordWillBePickedUpByCurrentLoad = true;
					}
				}
			}
		}
		return recordWillBePickedUpByCurrentLoad;
	}

	/**
	 * Requires nwCreatedDate to be present and parseable. A record created at exactly initStart is
	 * not "after", so it counts as pre-existing.
	 */
	private static boolean isRecordCreatedAfterCubeInitialization(@NonNull Cube cube,
			@NonNull Document record) {
		final String createdDate = record.getString("nwCreatedDate");
		final Instant createdInstant = NwDateUtils.toZonedDateTime(createdDate).toInstant();
		return createdInstant.isAfter(NwDateUtils.toZonedDateTime(cube.getActivationStatus().getInitStart())
				.toInstant());
	}
}
