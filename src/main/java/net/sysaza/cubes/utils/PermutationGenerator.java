package net.sysaza.cubes.utils;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeEvent;
import net.sysaza.cubes.model.CubeEventTriggerType;
import net.sysaza.cubes.model.CubeRegularDimension;
import net.sysaza.cubes.model.CubeTimeDimension;
import net.sysaza.cubes.structures.DimensionVars;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.permutations.Permutation;
import net.sysaza.utilities.permutations.PermutationVariable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class encapsulates logic for generating dimension permutations of a {@link Cube} and a {@link CubeEvent}.
 */
public class PermutationGenerator {

    /**
     * The roll-up value of the workflow-related dimensions ({@code fromState}, {@code fromStateType},
     * {@code toState} and {@code toStateType}) of a {@link CubeEvent} of type
     * {@link CubeEventTriggerType#WORKFLOW_TRANSITION}. Every such dimension gets two possible values: this roll-up
     * value and the event's own value (or {@link #WORKFLOW_DIMENSION_EMPTY_SPECIFIER} if the event has none).
     */
    static final String WORKFLOW_DIMENSION_ROLL_UP_SPECIFIER = "*";

    /**
     * This constant represents an empty {@code fromState} or {@code toState} value in a {@link CubeEvent} of type
     * {@link CubeEventTriggerType#WORKFLOW_TRANSITION}. See {@link #WORKFLOW_DIMENSION_ROLL_UP_SPECIFIER}
     * documentation for more details.
     */
    static final String WORKFLOW_DIMENSION_EMPTY_SPECIFIER = "!";

    private final Cube cube;

    private final CubeEvent event;

    /**
     * The constructor.
     *
     * @param cube  a {@link Cube} instance
     * @param event a {@link CubeEvent} instance
     */
    public PermutationGenerator(Cube cube, CubeEvent event) {
        this.cube = cube;
        this.event = event;
    }

    public Set<Permutation<String, Object>> generateDimensionCombinations() {
        // 1. Begin with the regular dimensions
        DimensionVars regularDimensionVars = generatePermutationsOfRegularDimensions();
        // The sets and maps copied here are fresh, so merging workflow and time variables into
        // them never changes the DimensionVars built by the generators.
        Set<PermutationVariable<String, Object>> dimensionVars = new HashSet<>(regularDimensionVars.vars);
        Map<String, Object> dimensionEmptySpecifiers = new HashMap<>(regularDimensionVars.emptySpecifiers);

        // 2. Workflow-related dimensions
        DimensionVars workflowDimensionVars = generatePermutationsOfWorkflowDimensions();
        dimensionVars.addAll(workflowDimensionVars.vars);
        // A later putAll replaces an earlier empty specifier for the same name, so when regular,
        // workflow and time dimensions share a name, the time dimension's empty specifier is the
        // one used in steps 4 and 5.
        dimensionEmptySpecifiers.putAll(workflowDimensionVars.emptySpecifiers);

        // 3. Time dimensions
        DimensionVars timeDimensionVars = generatePermutationsOfTimeDimensions();
        dimensionVars.addAll(timeDimensionVars.vars);
        dimensionEmptySpecifiers.putAll(timeDimensionVars.emptySpecifiers);

        // 4. Build a set of non-empty dimension names
        Set<String> nonEmptyDimensionVarNames = new HashSet<>();

        for (PermutationVariable<String, Object> dimensionVar : dimensionVars) {
            String dimensionName = dimensionVar.getKey();
            Object dimensionEmptySpecifier = dimensionEmptySpecifiers.get(dimensionName);
            // A variable counts as empty when its possible values include the empty specifier
            // recorded for its name, not when its value is null.
            boolean dimensionVarHasEmptySpecifier = dimensionVar.getPossibleValues().contains(dimensionEmptySpecifier);

            if (dimensionVarHasEmptySpecifier) {
                continue; // Empty permutation
            }

            // Two non-empty variables with the same name would give conflicting values for one
            // dimension, so this is rejected instead of picking one.
            if (nonEmptyDimensionVarNames.contains(dimensionName)) {
                throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.DIMENSION_ALREADY_RESOLVED_TO_NON_EMPTY_VALUE,
                        dimensionName, event.getFullyQualifiedData().toJson(JsonWriterSettings.builder().indent(true).build()));
            }

            nonEmptyDimensionVarNames.add(dimensionName);
        }

        // 5. We now know that every non-empty permutation variable is unique by its name, and can safely remove any empty
        // variables that collide with the non-empty ones
        Set<String> emptyDimensionVarNames = new HashSet<>();
        Set<PermutationVariable<String, Object>> dimensionVarsToRemove = new HashSet<>();

        // Names left in nonEmptyDimensionVarNames here are unique, so an empty variable is kept
        // only when no non-empty variable and no earlier empty one shares its name. For example,
        // one non-empty and two empty "Region" variables end up as the single non-empty one.
        for (PermutationVariable<String, Object> dimensionVar : dimensionVars) {
            String dimensionName = dimensionVar.getKey();
            Object dimensionEmptySpecifier = dimensionEmptySpecifiers.get(dimensionName);
            boolean dimensionVarHasEmptySpecifier = dimensionVar.getPossibleValues().contains(dimensionEmptySpecifier);
            boolean nonEmptyDimensionVarAlreadyExists = nonEmptyDimensionVarNames.contains(dimensionName);
            boolean emptyDimensionVarAlreadyExists = emptyDimensionVarNames.contains(dimensionName);

            if (dimensionVarHasEmptySpecifier) {
                if (nonEmptyDimensionVarAlreadyExists || emptyDimensionVarAlreadyExists) {
                    dimensionVarsToRemove.add(dimensionVar);
                } else {
                    // First occurrence of an empty permutation: let it through
                    emptyDimensionVarNames.add(dimensionName);
                }
            }
        }

        // Removal happens after the loop because removing from dimensionVars while iterating it
        // would throw ConcurrentModificationException.
        dimensionVars.removeAll(dimensionVarsToRemove);
        // Each remaining variable holds a roll-up value and a concrete value, so n variables give
        // up to 2^n combinations. For example, 3 regular, 2 workflow and 7 time variables give up
        // to 4096.
        return Permutation.generatePermutations(dimensionVars);
    }

    /**
     * Generates permutations based on <b>Regular Dimensions</b> by the supplied {@link Cube} and {@link CubeEvent}
     * context.
     *
     * @return the list of Permutation Variables
     */
    private DimensionVars generatePermutationsOfRegularDimensions() {
        NwDebugUtils.requireNonEmpty(cube, "Cube must have been loaded before calling this method.");
        Set<PermutationVariable<String, Object>> dimensionVars = new HashSet<>();
        Map<String, Object> dimensionEmptySpecifiers = new HashMap<>();

        for (CubeRegularDimension dimension : cube.getDimensions()) {
            // The empty specifier is recorded even when the event has a real value, because step 4
            // needs it to tell empty variables from non-empty ones.
            dimensionEmptySpecifiers.put(dimension.getAliasField(), dimension.getEmptySpecifier());

            Object rollUpValue = dimension.getRollUpSpecifier();
            Object regularValue = obtainValueOfRegularDimension(dimension);

            // The value of a dimension must differ from the one used by roll-up
            if (Objects.equals(rollUpValue, regularValue)) {
                throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.DIMENSION_VALUE_SAME_AS_ROLL_UP_VALUE,
                        regularValue.toString(), dimension.getAliasField());
            }

            // The roll-up value is passed as the third argument alongside the value set. A null
            // roll-up or regular value makes Set.of throw NullPointerException.
            PermutationVariable<String, Object> variable = new PermutationVariable<>(
                    dimension.getAliasField(), Set.of(rollUpValue, regularValue), rollUpValue);
            dimensionVars.add(variable);
        }

        return new DimensionVars(dimensionVars, dimensionEmptySpecifiers);
    }

    /**
     * Generates permutations based on <b>Time Dimensions</b> by the supplied {@link Cube} and {@link CubeEvent}
     * context.
     *
     * @return the list of Permutation Variables
     */
    private DimensionVars generatePermutationsOfTimeDimensions() {
        NwDebugUtils.requireNonEmpty(cube, "Cube must have been loaded before calling this method.");
        Set<PermutationVariable<String, Object>> dimensionVariables = new HashSet<>();
        Map<String, Object> dimensionEmptySpecifiers = new HashMap<>();

        for (CubeTimeDimension dimension : cube.getTimeDimensions()) {
            // This may be null when the source field is missing or unparseable. The extraction
            // utility receives that null.
            LocalDate fullTimestamp = obtainValueOfTimeDimension(dimension);
            DimensionVars extractedDimensionVars = TimestampExtractionUtils.extractPermVarsForTimeDimension(dimension, fullTimestamp);
            dimensionVariables.addAll(extractedDimensionVars.vars);
            dimensionEmptySpecifiers.putAll(extractedDimensionVars.emptySpecifiers);
        }

        return new DimensionVars(dimensionVariables, dimensionEmptySpecifiers);
    }

    /**
     * Generates permutations based on <b>Workflow-Related Dimensions</b> by the supplied {@link Cube} and
     * {@link CubeEvent} context. Only events of type {@link CubeEventTriggerType#WORKFLOW_TRANSITION} produce any.
     *
     * <p>The function makes a permutation variable for every workflow-related dimension the cube defines;
     * e.g if the cube stores only the {@link Cube#getWorkflowFromStateDimensionAliasField()} then the result
     * would contain a single {@link PermutationVariable} holding the roll-up value and the from-state value of the
     * workflow transition that triggered the event (or the empty value if there is none).</p>
     *
     * <p>It has multiple permutations for:</p>
     *  <ul>
     *      <li><strong>From-State</strong></li>
     *      <li><strong>From-State-Type</strong></li>
     *      <li><strong>To-State</strong></li>
     *      <li><strong>To-State-Type</strong></li>
     *  </ul>
     *
     * @return the list of Permutation Variables representing all permutations of the workflow transition
     */
    private DimensionVars generatePermutationsOfWorkflowDimensions() {
        NwDebugUtils.requireNonEmpty(cube, "Cube must have been loaded before calling this method.");
        Set<PermutationVariable<String, Object>> dimensionVariables = new HashSet<>();
        Map<String, Object> dimensionEmptySpecifiers = new HashMap<>();
        String rollUpSpecifier = WORKFLOW_DIMENSION_ROLL_UP_SPECIFIER;
        String emptySpecifier = WORKFLOW_DIMENSION_EMPTY_SPECIFIER;

        // Events of other trigger types produce no workflow variables and no empty specifiers.
        if (event.getTriggerType() == CubeEventTriggerType.WORKFLOW_TRANSITION) {
            if (StringUtils.isNotEmpty(cube.getWorkflowFromStateDimensionAliasField())) {
                String dimensionName = cube.getWorkflowFromStateDimensionAliasField();
                // A null or "" from-state becomes WORKFLOW_DIMENSION_EMPTY_SPECIFIER, so step 4
                // treats the variable as empty. An event state equal to "*" would make Set.of
                // throw on the duplicate.
                Set<Object> fromStates = Set.of(rollUpSpecifier, StringUtils.isEmpty(event.getWorkflowFromState()) ? emptySpecifier : event.getWorkflowFromState());
                PermutationVariable<String, Object> fromStateVariable = new PermutationVariable<>(dimensionName, fromStates, rollUpSpecifier);
                dimensionVariables.add(fromStateVariable);
                // Every workflow dimension shares the same empty specifier, so StructureUtils
                // reports the same pair for all four.
                dimensionEmptySpecifiers.put(dimensionName, emptySpecifier);
            }
            if (StringUtils.isNotEmpty(cube.getWorkflowFromStateTypeDimensionAliasField())) {
                String dimensionName = cube.getWorkflowFromStateTypeDimensionAliasField();
                Set<Object> fromStateTypes = Set.of(rollUpSpecifier, StringUtils.isEmpty(event.getWorkflowFromStateType()) ? emptySpecifier : event.getWorkflowFromStateType());
                PermutationVariable<String, Object> fromStateTypeVariable = new PermutationVariable<>(dimensionName, fromStateTypes, rollUpSpecifier);
                dimensionVariables.add(fromStateTypeVariable);
                dimensionEmptySpecifiers.put(dimensionName, emptySpecifier);
            }
            if (StringUtils.isNotEmpty(cube.getWorkflowToStateDimensionAliasField())) {
                String dimensionName = cube.getWorkflowToStateDimensionAliasField();
                Set<Object> toStates = Set.of(rollUpSpecifier, StringUtils.isEmpty(event.getWorkflowToState()) ? emptySpecifier : event.getWorkflowToState());
                PermutationVariable<String, Object> toStateVariable = new PermutationVariable<>(dimensionName, toStates, rollUpSpecifier);
                dimensionVariables.add(toStateVariable);
                dimensionEmptySpecifiers.put(dimensionName, emptySpecifier);
            }
            if (StringUtils.isNotEmpty(cube.getWorkflowToStateTypeDimensionAliasField())) {
                String dimensionName = cube.getWorkflowToStateTypeDimensionAliasField();
                Set<Object> toStateTypes = Set.of(rollUpSpecifier, StringUtils.isEmpty(event.getWorkflowToStateType()) ? emptySpecifier : event.getWorkflowToStateType());
                PermutationVariable<String, Object> toStateTypeVariable = new PermutationVariable<>(dimensionName, toStateTypes, rollUpSpecifier);
                dimensionVariables.add(toStateTypeVariable);
                dimensionEmptySpecifiers.put(dimensionName, emptySpecifier);
            }
        }
        return new DimensionVars(dimensionVariables, dimensionEmptySpecifiers);
    }

    /**
     * Determines the value of the provided {@link Cube} {@link CubeRegularDimension} in the context of its enclosing
     * {@link CubeEvent}. If the data source of the dimension in question is missing or does not contain the field
     * necessary to obtain it, a trace message is logged and the dimension's empty specifier is used instead.
     *
     * @param dimension a {@link CubeRegularDimension} instance
     * @return the value of the supplied {@link CubeRegularDimension} in the context of the enclosing {@link
     * CubeEvent}
     */
    private Object obtainValueOfRegularDimension(@NonNull CubeRegularDimension dimension) {
        Document qualifiedData = event.getQualifiedDataForCube(cube.getName());
        // getQualifiedDataForCube must return non-null, or this line throws NullPointerException.
        Document relevantData = qualifiedData.getDocument(dimension.getDataSourceKey());
        Object value = null;

        if (relevantData != null && !relevantData.isEmpty()) {
            if (relevantData.containsKey(dimension.getDataSourceField())) {
                // An explicitly stored null counts like a missing field and falls through to the
                // empty specifier below.
                value = relevantData.get(dimension.getDataSourceField());
            } else {
                NwServerLogger.trace(() -> String.format("The %s Data Source does not contain the %s field, which " +
                                "provides the %s Dimension. This may indicate a Cube configuration issue. (Cube Event " +
                                "nwId = %s)", dimension.getDataSourceKey(), dimension.getDataSourceField(),
                        dimension.getAliasField(), event.getNwId()));
            }
        } else {
            NwServerLogger.trace(() -> String.format("The %s Data Source, which provides the %s Dimension, is null " +
                            "or empty. This may indicate a Cube configuration issue. (Cube Event nwId = %s)",
                    dimension.getDataSourceKey(), dimension.getAliasField(), event.getNwId()));
        }

        // A missing, null or empty source, or a missing field, all resolve to the empty specifier,
        // so regular dimensions never produce a null value here.
        if (value == null) {
            value = dimension.getEmptySpecifier();
        }

        return value;
    }


    /**
     * Determines the value of the provided {@link Cube} {@link CubeTimeDimension} in the context of its enclosing
     * {@link CubeEvent}. If the dimension in question does not provide the primary time field necessary to obtain
     * it, a trace message is logged and {@code null} is returned.
     *
     * @param dimension a {@link CubeTimeDimension} instance.
     * @return the value of the supplied {@link CubeTimeDimension} in the context of the enclosing
     * {@link CubeEvent}, or {@code null}
     */
    @Nullable
    private LocalDate obtainValueOfTimeDimension(@NonNull CubeTimeDimension dimension) {
        NwDebugUtils.requireNonEmpty(cube, "Cube must have been loaded before calling this method.");
        Document fullyQualifiedData = event.getQualifiedDataForCube(cube.getName());

        Document relevantData = fullyQualifiedData.getDocument(dimension.getDataSourceKey());
        LocalDate value = null;

        if (relevantData != null && !relevantData.isEmpty()) {
            // getString throws ClassCastException if the field holds a non-String, such as a BSON
            // date. A missing field gives null, which the parser turns into null.
            value = TimeUtils.parseTimestampIntoLocalDate(relevantData.getString(dimension.getDataSourceField()), cube.getTimeZone());
            if (value == null) {
                NwServerLogger.trace(() -> String.format("The %s Data Source does not contain the %s field, which " +
                                "provides a Time Dimension. This may indicate a Cube configuration issue. (Cube Event " +
                                "nwId = %s)", dimension.getDataSourceKey(), dimension.getDataSourceField(),
                        event.getNwId()));
            }
        } else {
            NwServerLogger.trace(() -> String.format("The %s Data Source, which provides a Time Dimension, is null " +
                            "or empty. This may indicate a Cube configuration issue. (Cube Event nwId = %s)",
                    dimension.getDataSourceKey(), event.getNwId()));
        }

        return value;
    }
}
