/*
 * Decides which cube event types (ADD, SUB) one record mutation should produce for one cube.
 * getEventTypes first unions the types the cube's mutation triggers define for this table,
 * transaction type and record pair, then intersects them with the types the cube's load state
 * allows for that transaction type. While a mutation-triggered load from current is running, a
 * tracking record keyed by cube, namespace, table and record id decides whether the record has
 * already been counted, and an insert that finds none creates one.
 */
package net.sysaza.cubes;

import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.Set;

import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeLoadFromCurrentTrackingRecord;
import net.sysaza.cubes.model.CubeMutationTrigger;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.cubes.model.lookups.CubeEventType;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class MutationEventTypeGenerator {
	private static final Set<CubeEventType> allEventTypes = EnumSet.allOf(CubeEventType.class);
	private static final Set<CubeEventType> noEventTypes = EnumSet.noneOf(CubeEventType.class);
	private static final Set<CubeEventType> add = EnumSet.of(CubeEventType.ADD);
	private static final Set<CubeEventType> sub = EnumSet.of(CubeEventType.SUB);

	private final NwContext nwCtx;
	private final Cube cube;
	private final String tableName;
	private final CubeEventTransactionType transactionType;
	private final Document updatedRecord;
	private final Document originalRecord;

	/**
	 * True only when the cube's performed load action is ENABLE_CURR_LOAD_MUTATION; it is set once
	 * at construction from the activation status.
	 */
	boolean cubeLoadedWithData;

	MutationEventTypeGenerator(NwContext nwCtx,
			Cube impactedCube,
			String tableName,
			CubeEventTransactionType transactionType,
			Document updatedRecord,
			Document originalRecord) {
		this.nwCtx = nwCtx;
		this.cube = impactedCube;
		this.tableName = tableName;
		this.transactionType = transactionType;
		this.updatedRecord = updatedRecord;
		this.originalRecord = originalRecord;
		this.cubeLoadedWithData = cube.getActivationStatus().getPerformedLoadAction() ==
				CubeLoaderActionType.ENABLE_CURR_LOAD_MUTATION;
	}

	Set<CubeEventType> getEventTypes()
			throws NwException {
		final Set<CubeEventType> definedEvents = EnumSet.noneOf(CubeEventType.class);
		for (CubeMutationTrigger trigger : cube.getMutationTriggers()) {
			definedEvents.addAll(trigger.determineEventTypes(tableName,
					transactionType,
					updatedRecord,
					originalRecord));
			// Once every event type is present, further triggers cannot add anything, so the loop
			// stops.
			if (definedEvents.containsAll(allEventTypes)) {
				break;
			}
		}
		Set<CubeEventType> stateEvents;
		//Early exit.
		if (definedEvents.isEmpty()) {
			return definedEvents;
		}
		switch (transactionType) {
			case INSERT:
				stateEvents = getInsertEventType();
				break;
			case UPDATE:
				stateEvents = getUpdateEventTypes();
				break;
			case DELETE:
				stateEvents = getDeleteEventType();
				break;
			// Transaction types other than INSERT, UPDATE and DELETE produce no events, even when
			// triggers defined some.
			default:
				return noEventTypes;
		}
		// For example, triggers that define {ADD, SUB} on a delete whose state allows {SUB} give
		// {SUB}.
		definedEvents.retainAll(stateEvents);
		return definedEvents;
	}

	private Set<CubeEventType> getInsertEventType()
			throws NwException {
		if (cubeLoadedWithData) {
			if (cube.getActivationStatus().isFinishedLoadingData()) {
				return add;
			} else {
				// While the load is unfinished, the first insert seen for a record id creates its
				// tracking record and yields ADD; a later insert with the same id finds that
				// record and yields nothing.
				final CubeLoadFromCurrentTrackingRecord trackingRecord = getLoadTrackingRecord();
				if (!trackingRecord.exists(nwCtx)) {
					trackingRecord.insert(nwCtx);
					return add;
				}
			}
		} else {
			return add;
		}
		return noEventTypes;
	}

	private Set<CubeEventType> getUpdateEventTypes()
			throws NwException {
		if (cubeLoadedWithData) {
			// Before the load finishes, only a record that already has a tracking record gets ADD
			// and SUB; an untracked record yields nothing.
			if (cube.getActivationStatus().isFinishedLoadingData() || loadTrackingRecordExists()) {
				return EnumSet.of(CubeEventType.ADD, CubeEventType.SUB);
			} else {
				return noEventTypes;
			}
		} else {
			final Set<CubeEventType> result = EnumSet.of(CubeEventType.ADD);
			final ZonedDateTime recordCreatedAt = NwDateUtils.toZonedDateTime(updatedRecord.getString("nwCreatedDate"));
			final ZonedDateTime originalRecordModifiedAt = NwDateUtils.toZonedDateTime(originalRecord.getString(
					"nwLastModifiedDate"));
			final ZonedDateTime cubeEnabledAt = cube.getActivationStatus().getInitStart();
			// ADD is always returned here; SUB is added only when the record's creation date or
			// the original's last modification date is strictly after the cube's init start, so a
			// record matching init start exactly gets ADD alone.
			if (recordCreatedAt.isAfter(cubeEnabledAt) || originalRecordModifiedAt.isAfter(cubeEnabledAt)) {
				result.add(CubeEventType.SUB);
			}
			return result;
		}
	}

	private Set<CubeEventType> getDeleteEventType()
			throws NwException {
		if (cubeLoadedWithData) {
			if (cube.getActivationStatus().isFinishedLoadingData() || loadTrackingRecordExists()) {
				return sub;
			}
		} else {
			final ZonedDateTime recordModifiedAt = NwDateUtils.toZonedDateTime(originalRecord.getString(
					"nwLastModifiedDate"));
			final ZonedDateTime cubeEnabledAt = cube.getActivationStatus().getInitStart();
			// SUB is returned only when the original was last modified strictly after init start;
			// an equal timestamp yields nothing.
			if (recordModifiedAt.isAfter(cubeEnabledAt)) {
				return sub;
			}
		}
		return noEventTypes;
	}

	private CubeLoadFromCurrentTrackingRecord getLoadTrackingRecord() {
		// When updatedRecord is null the id comes from originalRecord, which must then be
		// non-null.
		final String recordId = updatedRecord != null ? updatedRecord.getString("nwId") : originalRecord.getString("nwId");
		return new CubeLoadFromCurrentTrackingRecord(cube, //the cube
				nwCtx.getNameSpace(), //the namespace
				tableName, //the table
				recordId); //the record id.
	}
	private boolean loadTrackingRecordExists()
			throws NwException {
		return getLoadTrackingRecord().exists(nwCtx);
	}

}
