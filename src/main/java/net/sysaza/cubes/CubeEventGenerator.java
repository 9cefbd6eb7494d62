/*
 * Turns one insert, update or delete on a table into at most two cube events and submits them for
 * asynchronous processing. A caller chains `create`, the setters and a single `generate`;
 * `generate` finds candidate cubes in the cube cache, skips inactive ones, and asks each remaining
 * cube whether it needs an additive event, a subtractive event or both. The original record feeds
 * the subtractive side and the updated record feeds the additive side. Each side passes a filter
 * before and after its secondary data sources are joined, and the cubes that pass are collected.
 * One subtractive event and one additive event are then built from the accumulated payloads and
 * exposed through the getters. Once a `generate` call has completed, another call on the same
 * instance throws `ALREADY_GENERATED`.
 */
package net.sysaza.cubes;

import static java.util.Collections.emptySet;
import static net.sysaza.cubes.CubeRuntimeException.ErrorCode.ALREADY_GENERATED;
import static net.sysaza.cubes.CubeRuntimeException.ErrorCode.CANNOT_POPULATE_CURRENT_WORKFLOW_INSTANCE;
import static net.sysaza.cubes.CubeRuntimeException.ErrorCode.CANNOT_POPULATE_WORKFLOW_TRANSITION;
import static net.sysaza.cubes.CubeRuntimeException.ErrorCode.IMPACTED_CUBE_DOES_NOT_EXIST;
import static net.sysaza.cubes.CubeRuntimeException.ErrorCode.JOIN_RECORD_DOES_NOT_EXIST;
import static net.sysaza.cubes.CubeRuntimeException.ErrorCode.JOIN_RECORD_FETCH_FAILED;
import static net.sysaza.cubes.cache.CubeCacheManager.getMutationImpactedCubes;
import static net.sysaza.cubes.model.CubeEventTriggerType.WORKFLOW_TRANSITION;
import static net.sysaza.cubes.model.lookups.CubeEventTransactionType.DELETE;
import static net.sysaza.cubes.model.lookups.CubeEventTransactionType.INSERT;
import static net.sysaza.cubes.model.lookups.CubeEventTransactionType.UPDATE;
import static net.sysaza.cubes.model.lookups.CubeEventType.ADD;
import static net.sysaza.cubes.model.lookups.CubeEventType.SUB;
import static net.sysaza.nwdb.NwDbConnection.getConnection;
import static net.sysaza.utilities.NwDebugUtils.requireNonEmpty;
import static net.sysaza.utilities.NwServerLogger.getEngineContext;
import static net.sysaza.utilities.NwServerLogger.setEngineContext;
import static net.sysaza.utilities.NwServerLogger.trace;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.cubes.filters.CubeFilterProcessor;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeEvent;
import net.sysaza.cubes.model.CubeEventTriggerType;
import net.sysaza.cubes.model.CubeSecondaryDataSource;
import net.sysaza.cubes.model.CubeType;
import net.sysaza.cubes.model.CubeWorkflowTransitionTrigger;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.cubes.model.lookups.CubeEventType;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger.Engine;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.telemetry.realtime.RealtimeTelemetrySession;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Mutable, fluent holder for one transaction's inputs and results; every setter returns this so
 * calls can be chained, and the outcome of generate is read back through the getters at the end.
 */
public class CubeEventGenerator {

    /**
     * Required by validate; used for telemetry, cache lookups, database connections and the zone
     * stamped on each event.
     */
    private NwContext nwCtx;

    /**
     * Chooses which sides are built: UPDATE allows both additive and subtractive events, INSERT
     * only additive, DELETE only subtractive.
     */
    private CubeEventTransactionType transactionType;

    /**
     * When left null, validate replaces it with WORKFLOW_TRANSITION before any other logic reads
     * it.
     */
    private CubeEventTriggerType triggerType;

    /**
     * Triggering table; it is the key for the primary record in both payloads, and it is compared
     * with each trigger's data source and each secondary source's primary join table.
     */
    private String  tableName;

    /**
     * State after the transaction; validate requires it whenever additive events are allowed.
     */
    private Document updatedRecord;

    /**
     * State before the transaction; validate requires it whenever subtractive events are allowed.
     */
    private Document originalRecord;

    /**
     * The four transition fields and the two current-state fields are mutually exclusive; the two
     * setters each refuse to run if the other group is already non-empty.
     */
    private String  workflowFromState;

    private String  workflowFromStateType;

    private String  workflowToState;

    private String  workflowToStateType;

    /**
     * Set only through setWorkflowInstance; combined with INSERT, WORKFLOW_TRANSITION and empty
     * from and to states, it makes the transaction a current load.
     */
    private String  workflowCurrentState;

    private String  workflowCurrentStateType;

    /**
     * When non-empty, it narrows the impacted cubes to these names. For a current load it must
     * hold at least one name, because getImpactedCubes reads its first element.
     */
    private Collection<String> specificTargetedCubes;

    /**
     * Set on both successful return paths of executeGenerate, including the path that generates
     * nothing, so that a second generate call fails in checkIfAlreadyGenerated.
     */
    private boolean haveBeenGenerated = false;

    private boolean generatedAtLeastOneCubeEvent = false;

    /**
     * Stays null unless an additive event was built; the same holds for the subtractive field
     * below.
     */
    private CubeEvent generatedAdditiveCubeEvent;

    private CubeEvent generatedSubtractiveCubeEvent;

    /**
     * Private so that instances come only from create and start with every field unset.
     */
    private CubeEventGenerator() {}

    public static CubeEventGenerator create() {
        return new CubeEventGenerator();
    }

    public CubeEventGenerator setContext(@NonNull NwContext nwCtx) {
        this.nwCtx = nwCtx;
        return this;
    }

    public CubeEventGenerator setTransactionType(CubeEventTransactionType transactionType) {
        this.transactionType = transactionType;
        return this;
    }

    public CubeEventGenerator setTriggerType(CubeEventTriggerType triggerType) {
        this.triggerType = triggerType;
        return this;
    }

    public CubeEventGenerator setDataTable(@NonNull String tableName) {
        this.tableName = tableName;
        return this;
    }

    public CubeEventGenerator setUpdatedData(@NonNull Document record) {
        this.updatedRecord = record;
        return this;
    }

    public CubeEventGenerator setOriginalData(@NonNull Document originalRecord) {
        this.originalRecord = originalRecord;
        return this;
    }

    /**
     * Records a state transition, for example from Draft of type Open to Approved of type Closed.
     * Whichever of this setter and setWorkflowInstance is called first wins, and the later call
     * throws.
     */
    public CubeEventGenerator setWorkflowTransition(
            @NonNull String fromState,
            @NonNull String fromStateType,
            @NonNull String toState,
            @NonNull String toStateType) {
        // Uses isNotEmpty, so current-state values that are empty strings do not block a
        // transition.
        if (isNotEmpty(this.workflowCurrentState) || isNotEmpty(this.workflowCurrentStateType)) {
            throw new CubeRuntimeException(CANNOT_POPULATE_WORKFLOW_TRANSITION, this.workflowCurrentState, this.workflowCurrentStateType);
        }

        this.workflowFromState = fromState;
        this.workflowFromStateType = fromStateType;
        this.workflowToState = toState;
        this.workflowToStateType = toStateType;
        return this;
    }

    public CubeEventGenerator setWorkflowInstance(String currentState, String currentStateType) {
        if (isNotEmpty(this.workflowFromState) || isNotEmpty(this.workflowFromStateType) || isNotEmpty(this.workflowToState) || isNotEmpty(this.workflowToStateType)) {
            throw new CubeRuntimeException(CANNOT_POPULATE_CURRENT_WORKFLOW_INSTANCE, this.workflowFromState, this.workflowFromStateType, this.workflowToState, this.workflowToStateType);
        }
        this.workflowCurrentState = currentState;
        this.workflowCurrentStateType = currentStateType;
        return this;
    }

    /**
     * Stores the caller's collection itself rather than a copy, so later changes made by the
     * caller are visible when generate runs.
     */
    public CubeEventGenerator setSpecificTargetedCubes(@NonNull Collection<String> targetedCubeNames) {
        this.specificTargetedCubes = targetedCubeNames;
        return this;
    }

    /**
     * Switches the logger's engine context to CUBES and wraps the work in a telemetry session. The
     * previous engine context is restored in finally, so it comes back even when validation or a
     * join throws.
     */
    public CubeEventGenerator generate() throws NwException {
        Engine cachedEngine = getEngineContext();

        setEngineContext(Engine.CUBES);

        Map<String, String> telemetrySessionDataPoints = new HashMap<>();
        telemetrySessionDataPoints.put("TableName", this.tableName);
        // Guards against null here because validate, which defaults the trigger type, has not run
        // yet; an unset trigger type is therefore reported as null.
        telemetrySessionDataPoints.put("TransactionType", this.transactionType != null ? this.transactionType.toString() : null);
        telemetrySessionDataPoints.put("TriggerType", this.triggerType != null ? this.triggerType.toString() : null);

        try (RealtimeTelemetrySession telemetrySession = RealtimeTelemetrySession.getInstance(this.nwCtx, RealtimeTelemetrySession.class, "CubeEventGenerator", telemetrySessionDataPoints)) {
            return executeGenerate();
        } finally {
            setEngineContext(cachedEngine);
        }
    }

    private CubeEventGenerator executeGenerate() throws NwException {
        trace(() -> String.format("Generating Cube Events for Transaction (%s)...", toString()));
        var startTime = System.nanoTime();
        // Validation comes first so that a defaulted trigger type is in place before any branch
        // reads it.
        validate();
        checkIfAlreadyGenerated();
        // Each payload starts as {tableName: record}, for example {"orders": {...}}; the loop
        // below adds each qualifying cube's join result under that cube's name.
        Document updatedData = new Document().append(tableName, updatedRecord);
        Document originalData = new Document().append(tableName, originalRecord);
        // Mixes cubes impacted by the workflow state with cubes impacted by mutations of the
        // table; a current load returns the targeted names directly.
        Set<String> impactedCubeNames = getImpactedCubes(specificTargetedCubes);
        Set<String> targetedForSubtractiveEventCubeNames = new HashSet<>();
        Set<String> targetedForAdditiveEventCubeNames = new HashSet<>();
        Set<CubeSecondaryDataSource> relevantSecondaryDataSources = new HashSet<>();
        Document qualifiedEventData = null;

        // Intersects with the caller's targets; for example, impacted {A, B, C} and targets [B, D]
        // leave {B}.
        if (this.specificTargetedCubes != null && !this.specificTargetedCubes.isEmpty()) {
            impactedCubeNames.retainAll(this.specificTargetedCubes);
        }
        trace(() -> String.format("Impacted cubes for transaction from cache (%s): %s", toString(), impactedCubeNames.toString()));

        for (String impactedCubeName : impactedCubeNames) {
            // Throws IMPACTED_CUBE_DOES_NOT_EXIST if the cache no longer holds a cube it reported
            // as impacted.
            Cube impactedCube = getCube(impactedCubeName);

            if (!impactedCube.getActivationStatus().getStatus().isActive()) {
                trace(() -> String.format("Skipping generation for cube %s because the cube is not active. (%s)", impactedCubeName, toString()));
                continue;
            }

            // The two flags below are evaluated independently, so a single cube can end up in both
            // target sets during an UPDATE.
            Set<CubeEventType> eventTypesToGenerate = getEventTypesToGenerate(impactedCube);
            boolean impactedCubeCaresAboutAddition = eventTypesToGenerate.contains(ADD);
            boolean impactedCubeCaresAboutSubtraction = eventTypesToGenerate.contains(SUB);

            if (!impactedCubeCaresAboutAddition && !impactedCubeCaresAboutSubtraction) {
                trace(() -> String.format("Skipping generation for cube %s because no additive or subtractive events are needed. (%s)", impactedCubeName, toString()));
                continue;
            }

            boolean originalIsExcludedFromImpactedCube = false;
            boolean updatedIsExcludedFromImpactedCube = false;

            // The pre-join filter looks only at the raw original record, which saves the database
            // joins for records it already rejects.
            if (subtractiveEventsAreAllowed() && impactedCubeCaresAboutSubtraction) {
                originalIsExcludedFromImpactedCube = CubeFilterProcessor
                        .createPreJoinProcessor(impactedCube, this.tableName, originalRecord)
                        .shouldBeExcluded();

                if (!originalIsExcludedFromImpactedCube) {
                    // This set lives outside the loop, so each cube's subtractive join also
                    // includes the secondary sources of every earlier cube that reached this
                    // point.
                    relevantSecondaryDataSources.addAll(impactedCube.getSecondaryDataSourcesForPrimaryDataSource(this.tableName));
                    // This join is recomputed for each cube that reaches this point, so
                    // qualifiedEventData ends up holding the most recent cube's join.
                    qualifiedEventData = generateQualifiedEventData(relevantSecondaryDataSources, originalRecord);

                    // The join result is keyed by cube name, giving for example {"orders":
                    // original, "CubeA": {...joined records...}}.
                    originalData.put(impactedCubeName, qualifiedEventData);

                    // The post-join filter sees the whole payload built so far, so it can test
                    // fields of the joined secondary records.
                    originalIsExcludedFromImpactedCube = CubeFilterProcessor
                            .createPostJoinProcessor(impactedCube, this.tableName, originalRecord, originalData)
                            .shouldBeExcluded();
                }
            }

            // Mirrors the subtractive branch for the updated record; it runs even when the
            // subtractive side excluded the cube.
            if (additiveEventsAreAllowed() && impactedCubeCaresAboutAddition) {
                updatedIsExcludedFromImpactedCube = CubeFilterProcessor
                        .createPreJoinProcessor(impactedCube, this.tableName, updatedRecord)
                        .shouldBeExcluded();

                if (!updatedIsExcludedFromImpactedCube) {
                    // The additive side joins from the updated record, using only this cube's
                    // secondary data sources.
                    qualifiedEventData = generateQualifiedEventData(new HashSet<>(impactedCube.getSecondaryDataSourcesForPrimaryDataSource(this.tableName)), updatedRecord);

                    // Stored in updatedData, the payload that will back the additive event.
                    updatedData.put(impactedCubeName, qualifiedEventData);

                    // Only a cube that passes both filters remains a target for the additive
                    // event.
                    updatedIsExcludedFromImpactedCube = CubeFilterProcessor
                            .createPostJoinProcessor(impactedCube, this.tableName, updatedRecord, updatedData)
                            .shouldBeExcluded();
                }
            }

            // Requiring the cube's interest in subtraction here keeps cubes that only add out of
            // the subtractive event.
            if (!originalIsExcludedFromImpactedCube && impactedCubeCaresAboutSubtraction) {
                targetedForSubtractiveEventCubeNames.add(impactedCubeName);
            }

            if (!updatedIsExcludedFromImpactedCube && impactedCubeCaresAboutAddition) {
                targetedForAdditiveEventCubeNames.add(impactedCubeName);
            }
        }

        // Checks again whether the transaction type allows each side, because the target sets can
        // contain cubes for a side the type forbids.
        boolean subtractiveEventShouldBeGenerated = !targetedForSubtractiveEventCubeNames.isEmpty() && subtractiveEventsAreAllowed();
        boolean additiveEventShouldBeGenerated = !targetedForAdditiveEventCubeNames.isEmpty() && additiveEventsAreAllowed();

        // Marks the instance as generated even when nothing is emitted, so it cannot be reused.
        if (!subtractiveEventShouldBeGenerated && !additiveEventShouldBeGenerated) {
            this.haveBeenGenerated = true;
            trace(() -> String.format("Skipping event generation because no additive or subtractive events are needed for any cubes. (%s)", toString()));
            return this;
        }

        // The subtractive event is built and submitted before the additive one; each event carries
        // only its own side's payload and target cubes.
        if (subtractiveEventShouldBeGenerated) {
            this.generatedSubtractiveCubeEvent = generateEvent(SUB, originalData, targetedForSubtractiveEventCubeNames);
            AsyncTaskService.getSubmissionInstance().submit(this.nwCtx, this.generatedSubtractiveCubeEvent, true);
            this.generatedAtLeastOneCubeEvent = true;
        }

        if (additiveEventShouldBeGenerated) {
            this.generatedAdditiveCubeEvent = generateEvent(ADD, updatedData, targetedForAdditiveEventCubeNames);
            AsyncTaskService.getSubmissionInstance().submit(this.nwCtx, this.generatedAdditiveCubeEvent, true);
            this.generatedAtLeastOneCubeEvent = true;
        }

        // Reached only after both submissions succeed; if one throws, the flag stays false.
        this.haveBeenGenerated = true;

        var endTime = System.nanoTime();

        // The elapsed time is measured from before validation, so it covers the cache lookups,
        // joins and submissions.
        var totalTime = endTime - startTime;

        trace(() -> String.format("...Finished generating Cube Event (%s) in %d nanoseconds. Generated at least one event = %s", toString(), totalTime, this.generatedAtLeastOneCubeEvent));

        return this;
    }

    /**
     * Mutation and multi cube types use the mutation rules unless the transaction is a current
     * load. Other cube types use the transition triggers when the trigger type is
     * WORKFLOW_TRANSITION. Any remaining case falls back to the mutation rules.
     */
    private Set<CubeEventType> getEventTypesToGenerate(Cube impactedCube) throws NwException {
        CubeType cubeType = impactedCube.getType();

        if (cubeType != null && (cubeType.equals(CubeType.MUTATION_CUBE_TYPE) || cubeType.equals(CubeType.MULTI_CUBE_TYPE))) {
            if (isWorkflowCurrentLoad()) {
                return CubeWorkflowLoadFromCurrentUtils.getWorkflowCurrentLoadEventTypes(this.nwCtx, impactedCube, this.tableName, this.updatedRecord);
            }
            return mutationEventTypesToGenerate(impactedCube);
        }

        if (this.triggerType == WORKFLOW_TRANSITION) {
            if (isWorkflowCurrentLoad()) {
                return CubeWorkflowLoadFromCurrentUtils.getWorkflowCurrentLoadEventTypes(this.nwCtx, impactedCube, this.tableName, this.updatedRecord);
            }
            return workflowTransitionEventTypesToGenerate(impactedCube);
        }
        return mutationEventTypesToGenerate(impactedCube);
    }

    /**
     * Returns the union of the event types of all matching transition triggers. If the record will
     * be handled by a current load, it returns an empty set, so the transition produces no event
     * for that cube.
     */
    private Set<CubeEventType> workflowTransitionEventTypesToGenerate(Cube impactedCube) {
        Set<CubeEventType> allEventTypes = EnumSet.allOf(CubeEventType.class);
        Set<CubeEventType> eventTypes = EnumSet.noneOf(CubeEventType.class);

        if (!CubeWorkflowLoadFromCurrentUtils.willRecordBePickedUpByCurrentLoad(this.nwCtx, impactedCube, this.tableName, this.updatedRecord)) {
            for (CubeWorkflowTransitionTrigger trigger : impactedCube.getWorkflowTransitionTriggers()) {
                if (workflowTransitionTriggerIsApplicable(trigger)) {
                    eventTypes.add(trigger.getType());
                }

                // Stops early once every CubeEventType has been collected, because further
                // triggers cannot add anything.
                if (eventTypes.containsAll(allEventTypes)) {
                    break;
                }
            }
        }

        return eventTypes;
    }

    /**
     * Delegates to MutationEventTypeGenerator, which receives the cube, the table, the transaction
     * type and both records.
     */
    private Set<CubeEventType> mutationEventTypesToGenerate(Cube impactedCube) throws NwException {
        return new MutationEventTypeGenerator(this.nwCtx, impactedCube, this.tableName, this.transactionType, this.updatedRecord, this.originalRecord).getEventTypes();
    }

    /**
     * Adds workflow details only when the trigger type is WORKFLOW_TRANSITION. A current load
     * carries the current state and type; every other case carries the four transition fields.
     */
    private CubeEvent generateEvent(CubeEventType type, Document fullyQualifiedData, Set<String> targetedCubes) {
        CubeEvent.Builder eventBuilder = new CubeEvent.Builder()
                .setType(type)
                .setTriggeringDataTable(this.tableName)
                .setZone(this.nwCtx.getZone())
                .setFullyQualifiedData(fullyQualifiedData)
                .setTransactionType(this.transactionType)
                .setTriggerType(this.triggerType)
                .setTargetedCubes(targetedCubes);

        if (this.triggerType == WORKFLOW_TRANSITION) {
            if (isWorkflowCurrentLoad()) {
                eventBuilder.setWorkflowInstance(this.workflowCurrentState, this.workflowCurrentStateType);
            } else {
                eventBuilder.setWorkflowTransition(this.workflowFromState,
                        this.workflowFromStateType,
                        this.workflowToState,
                        this.workflowToStateType);
            }
        }

        return eventBuilder.build();
    }

    /**
     * A trigger matches only on its own data source. Each empty state or state-type field on the
     * trigger acts as a wildcard. For example, a trigger with only toState "Approved" matches any
     * transition into Approved, while a non-empty fromState never matches an insert whose from
     * state is null.
     */
    private boolean workflowTransitionTriggerIsApplicable(@NonNull CubeWorkflowTransitionTrigger trigger) {
        boolean triggerAppliesToTriggeringTable = trigger.getDataSource().equals(this.tableName);

        boolean fromStatesAreCompatible = StringUtils.isEmpty(trigger.getFromState())
                || trigger.getFromState().equals(this.workflowFromState);

        boolean fromStateTypesAreCompatible = StringUtils.isEmpty(trigger.getFromStateType())
                || trigger.getFromStateType().equals(this.workflowFromStateType);

        boolean toStatesAreCompatible = StringUtils.isEmpty(trigger.getToState())
                || trigger.getToState().equals(this.workflowToState);

        boolean toStateTypesAreCompatible = StringUtils.isEmpty(trigger.getToStateType())
                || trigger.getToStateType().equals(this.workflowToStateType);

        return triggerAppliesToTriggeringTable
                && fromStatesAreCompatible
                && fromStateTypesAreCompatible
                && toStatesAreCompatible
                && toStateTypesAreCompatible;
    }

    /**
     * Besides the common fields, an insert needs no from state, a delete needs no to state, and
     * the to state is also optional when either current-state field is set.
     */
    private void validate() {
        if (this.triggerType == null) {
            // Without an explicit trigger type, treat the transaction as a workflow transition
            this.triggerType = WORKFLOW_TRANSITION;
        }
        requireNonEmpty(this.nwCtx, "The Context of the Transaction must have been provided.");
        requireNonEmpty(this.transactionType, "The type of the Transaction must have been provided.");
        requireNonEmpty(this.tableName, "The name of the Table against which the Transaction is occurring must have been provided.");
        if (this.triggerType == WORKFLOW_TRANSITION) {
            if (this.transactionType != INSERT) {
                requireNonEmpty(this.workflowFromState, "The Workflow State from which the record is transitioning must have been provided.");
                requireNonEmpty(this.workflowFromStateType, "The Workflow State Type from which the record is transitioning must have been provided.");
            }
            if (this.transactionType != DELETE && isEmpty(this.workflowCurrentState) && isEmpty(this.workflowCurrentStateType)) {
                requireNonEmpty(this.workflowToState, "The Workflow State to which the record is transitioning must have been provided.");
                requireNonEmpty(this.workflowToStateType, "The Workflow State Type to which the record is transitioning must have been provided.");
            }
        }
        // Each record is demanded only for the side it feeds: the original for subtraction and the
        // updated record for addition.
        if (subtractiveEventsAreAllowed()) {
            requireNonEmpty(this.originalRecord, "The original record of the transaction must be provided, except when the transaction is an INSERT.");
        }
        if (additiveEventsAreAllowed()) {
            requireNonEmpty(this.updatedRecord, "The updated record of the transaction must be provided, except when the transaction is a DELETE.");
        }
    }

    /**
     * UPDATE appears in both checks, so an update can yield both an additive and a subtractive
     * event.
     */
    private boolean additiveEventsAreAllowed() {
        return this.transactionType == UPDATE
                || this.transactionType == INSERT;
    }

    private boolean subtractiveEventsAreAllowed() {
        return this.transactionType == UPDATE
                || this.transactionType == DELETE;
    }

    /**
     * Runs after validate, so an incomplete second call fails validation before it reaches this
     * check.
     */
    private void checkIfAlreadyGenerated() {
        if (this.haveBeenGenerated) {
            throw new CubeRuntimeException(ALREADY_GENERATED);
        }
    }

    /**
     * Only the from and to state names are tested for emptiness here, not their types.
     */
    private boolean isWorkflowCurrentLoad() {
        return this.triggerType == WORKFLOW_TRANSITION
                && this.transactionType == INSERT
                && isNotEmpty(this.workflowCurrentState)
                && isNotEmpty(this.workflowCurrentStateType)
                && isEmpty(this.workflowFromState)
                && isEmpty(this.workflowToState);
    }

    /**
     * Package-private; it turns a cache miss into a CubeRuntimeException instead of returning
     * null.
     */
    Cube getCube(@NonNull String cubeName) {
        Cube impactedCube = CubeCacheManager.getCube(this.nwCtx, cubeName);

        if (impactedCube == null) {
            throw new CubeRuntimeException(IMPACTED_CUBE_DOES_NOT_EXIST, cubeName);
        }

        return impactedCube;
    }

    /**
     * For non-current loads, the result is the union of cubes matched by the state transition and
     * cubes matched by mutations of the table.
     */
    Set<String> getImpactedCubes(Collection<String> specificTargetedCubes) {
        Set<String> impactedCubes = new HashSet<>();
        if (this.triggerType == WORKFLOW_TRANSITION) {
            // The emptySet branch returns an immutable set; the retainAll that follows in
            // executeGenerate has nothing to remove from it.
            if (isWorkflowCurrentLoad()) {
                // A current load only targets the specified cubes, and only if the first of them is impacted
                return CubeWorkflowLoadFromCurrentUtils.isCubeImpacted(
                        this.nwCtx,
                        specificTargetedCubes.iterator().next(),
                        this.tableName,
                        this.workflowCurrentState,
                        this.workflowCurrentStateType) ? new HashSet<>(specificTargetedCubes) : emptySet();
            }
            impactedCubes.addAll(CubeCacheManager.getImpactedCubes(
                    this.nwCtx,
                    this.tableName,
                    this.workflowFromState,
                    this.workflowFromStateType,
                    this.workflowToState,
                    this.workflowToStateType));
        }
        // Mutation-impacted cubes are added for every trigger type, including workflow
        // transitions.
        impactedCubes.addAll(getMutationImpactedCubes(this.nwCtx, this.tableName));
        return impactedCubes;
    }

    /**
     * Returns a document keyed by each secondary source's key, holding the first matching record
     * for that source. A primary data record from the triggering table seeds the chain of joins.
     */
    private Document generateQualifiedEventData(@NonNull Set<CubeSecondaryDataSource> relevantSecondaryDataSources, Document primaryDataRecord) {
        Document data = new Document();

        Set<CubeSecondaryDataSource> remainingSecondaryDataSources = new HashSet<>(relevantSecondaryDataSources);

        // Sources are resolved in passes: a source whose primary join table is neither the
        // triggering table nor an already joined key is skipped and retried in the next pass. If a
        // pass resolves nothing, the remaining sources are left unjoined and the loop ends.
        while (!remainingSecondaryDataSources.isEmpty()) {
            // For example, if S1 joins from the triggering table and S2 joins from S1, a pass that
            // visits S2 first skips it and resolves S1; the next pass then resolves S2.
            Set<CubeSecondaryDataSource> resolvedSecondaryDataSources = new HashSet<>();

            for (CubeSecondaryDataSource secondaryDataSource : remainingSecondaryDataSources) {
                trace(() -> String.format("...Beginning join of Secondary Data Source (%s to %s)...", secondaryDataSource.getKey(), secondaryDataSource.getPrimaryJoinKey()));
                boolean primaryJoinTableIsTriggeringTable = secondaryDataSource.getPrimaryJoinTable().equals(this.tableName);
                // A source that joins from the triggering table is always eligible; any other
                // source waits until its primary join key is present in the data.
                boolean primaryJoinTableExistsInPayload = primaryJoinTableIsTriggeringTable ? true : data.containsKey(secondaryDataSource.getPrimaryJoinKey());

                if (!primaryJoinTableExistsInPayload) {
                    trace(() -> String.format("...Skipping join (%s to %s) because the Primary Join Table is not currently a part of the fully-qualified payload. This either means that this Cube Event is not being generated for a Primary Data Source that is being joined to, or that the Secondary Data Source to which this record is to be joined has not been added to said fully-qualified payload.", secondaryDataSource.getKey(), secondaryDataSource.getPrimaryJoinKey()));
                    continue;
                }

                var startTime = System.nanoTime();

                // The join is made against either the triggering record or a record already
                // fetched for an earlier source.
                Document primaryJoinRecord = primaryJoinTableIsTriggeringTable ? primaryDataRecord : data.getDocument(secondaryDataSource.getPrimaryJoinKey());

                Document filterCriteria = generateSecondaryDataSourceFilterCriteria(secondaryDataSource, primaryJoinRecord);
                BdmProcessor bdm;
                NwDbQueryStatement query;

                // Building the processor and the query can fail; both failures are wrapped as
                // JOIN_RECORD_FETCH_FAILED with the source key and table name.
                try {
                    bdm = BdmProcessor.createBdmProcessor(this.nwCtx, secondaryDataSource.getTable());
                    query = new NwDbQueryStatementHighLevelBuilder(this.nwCtx, secondaryDataSource.getTable())
                            .setFilterCriteria(filterCriteria)
                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                            .build();
                } catch (NwException e) {
                    throw new CubeRuntimeException(e, JOIN_RECORD_FETCH_FAILED, secondaryDataSource.getKey(), this.tableName);
                }

                // Try-with-resources closes the result set and the connection after each single
                // lookup, including when a missing-record exception is thrown.
                try (NwDbConnection conn = getConnection(this.nwCtx, bdm.getBdmType());
                     NwDbQueryResultSet results = query.execute(conn)) {
                    // Paging limits the query to one row, so at most the first matching record is
                    // joined.
                    if (results.hasNext()) {
                        Document joinRecord = results.next();
                        data.put(secondaryDataSource.getKey(), joinRecord);
                        resolvedSecondaryDataSources.add(secondaryDataSource);
                    } else if (!secondaryDataSource.misjoinsAreAllowed()) {
                        throw generateExceptionForMissingJoinRecord(secondaryDataSource, primaryJoinRecord, data);
                    } else {
                        trace(() -> String.format("...Skipping join (%s to %s) because the Primary Join Table is not currently a part of the fully-qualified payload, and misjoins are allowed.", secondaryDataSource.getKey(), secondaryDataSource.getPrimaryJoinKey()));
                        // An allowed misjoin counts as resolved but adds nothing to the data, so
                        // sources that join from it never become eligible and stay unjoined.
                        resolvedSecondaryDataSources.add(secondaryDataSource);
                    }
                } catch (NwException e) {
                    throw new CubeRuntimeException(e, JOIN_RECORD_FETCH_FAILED, secondaryDataSource.getKey(), this.tableName);
                }

                var endTime = System.nanoTime();

                var totalTime = endTime - startTime;

                trace(() -> String.format("...Finished join of Secondary Data Source (%s to %s) in %d nanoseconds...", secondaryDataSource.getKey(), secondaryDataSource.getPrimaryJoinKey(), totalTime));
            }

            // Without this break, a pass that resolves nothing would repeat forever over the same
            // skipped sources.
            if (resolvedSecondaryDataSources.isEmpty()) {
                break;
            }

            remainingSecondaryDataSources.removeAll(resolvedSecondaryDataSources);
        }

        return data;
    }

    /**
     * Builds equality criteria from up to three field pairs. For example, joinFieldOne
     * "customerId" and primaryJoinFieldOne "id" with id 42 give {"customerId": 42}. A missing
     * primary field yields a null value.
     */
    private static Document generateSecondaryDataSourceFilterCriteria(@NonNull CubeSecondaryDataSource secondaryDataSource, @NonNull Document primaryJoinRecord) {

        Document filterCriteria = new Document()
                .append(secondaryDataSource.getJoinFieldOne(), primaryJoinRecord.get(secondaryDataSource.getPrimaryJoinFieldOne()));

        // The second and third pairs are added only when their secondary join field names are
        // non-empty.
        if (isNotEmpty(secondaryDataSource.getJoinFieldTwo())) {
            filterCriteria
                    .append(secondaryDataSource.getJoinFieldTwo(), primaryJoinRecord.get(secondaryDataSource.getPrimaryJoinFieldTwo()));
        }

        if (isNotEmpty(secondaryDataSource.getJoinFieldThree())) {
            filterCriteria
                    .append(secondaryDataSource.getJoinFieldThree(), primaryJoinRecord.get(secondaryDataSource.getPrimaryJoinFieldThree()));
        }

        return filterCriteria;
    }

    /**
     * Packs every join field pair, the primary record's values (null when the field is absent) and
     * the payload so far, rendered as indented JSON, into the exception.
     */
    private static CubeRuntimeException generateExceptionForMissingJoinRecord(
            @NonNull CubeSecondaryDataSource secondaryDataSource,
            @NonNull Document primaryJoinRecord,
            @NonNull Document currentFullyQualifiedPayload) {
        return new CubeRuntimeException(JOIN_RECORD_DOES_NOT_EXIST,
                secondaryDataSource.getKey(),
                secondaryDataSource.getPrimaryJoinKey(),
                secondaryDataSource.getJoinFieldOne(),
                secondaryDataSource.getPrimaryJoinFieldOne(),
                primaryJoinRecord.containsKey(secondaryDataSource.getPrimaryJoinFieldOne()) ? primaryJoinRecord.get(secondaryDataSource.getPrimaryJoinFieldOne()).toString() : null,
                secondaryDataSource.getJoinFieldTwo(),
                secondaryDataSource.getPrimaryJoinFieldTwo(),
                primaryJoinRecord.containsKey(secondaryDataSource.getPrimaryJoinFieldTwo()) ? primaryJoinRecord.get(secondaryDataSource.getPrimaryJoinFieldTwo()).toString() : null,
                secondaryDataSource.getJoinFieldThree(),
                secondaryDataSource.getPrimaryJoinFieldThree(),
                primaryJoinRecord.containsKey(secondaryDataSource.getPrimaryJoinFieldThree()) ? primaryJoinRecord.get(secondaryDataSource.getPrimaryJoinFieldThree()).toString() : null,
                currentFullyQualifiedPayload.toJson(JsonWriterSettings.builder().indent(true).build())
        );
    }

    /**
     * Null until generate builds a subtractive event; the same pattern applies to the additive
     * getters below.
     */
    public CubeEvent getGeneratedSubtractiveCubeEvent() {
        return this.generatedSubtractiveCubeEvent;
    }

    /**
     * False after a generate call that emitted nothing, and also before generate has run.
     */
    public boolean generatedAtLeastOneCubeEvent() {
        return this.generatedAtLeastOneCubeEvent;
    }

    /**
     * Returns the event's nwId, or null when no subtractive event was built.
     */
    public String getGeneratedSubtractiveEventNwId() {
        return this.generatedSubtractiveCubeEvent != null ? this.generatedSubtractiveCubeEvent.getNwId() : null;
    }

    public CubeEvent getGeneratedAdditiveCubeEvent() {
        return this.generatedAdditiveCubeEvent;
    }

    public String getGeneratedAdditiveEventNwId() {
        return this.generatedAdditiveCubeEvent != null ? this.generatedAdditiveCubeEvent.getNwId() : null;
    }

    /**
     * Used in trace messages; the record id is read from the updated record's "nwId", so it is
     * null when no updated record was set.
     */
    @Override
    public String toString() {
        return String.format("transactionType = %s, dataTableName = %s, dataRecordNwId = %s, fromState = %s (%s), toState = %s (%s)",
                this.transactionType,
                this.tableName,
                this.updatedRecord != null ? this.updatedRecord.getString("nwId") : null,
                this.workflowFromState,
                this.workflowFromStateType,
                this.workflowToState,
                this.workflowToStateType);
    }
}
