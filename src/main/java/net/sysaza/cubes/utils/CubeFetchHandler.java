package net.sysaza.cubes.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.CubeRuntimeException.ErrorCode;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeDimensionField;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.cubes.utils.queries.FilterVisitor;
import net.sysaza.cubes.utils.queries.QueryKey;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds fetches against a Cube's table, adding filters for roll-up and empty dimension values.
 */
public final class CubeFetchHandler {

    private final NwContext nwCtx;

    public CubeFetchHandler(@NonNull NwContext nwCtx) {
        Objects.requireNonNull(nwCtx, "Context cannot be null");
        this.nwCtx = nwCtx;
    }

    /**
     * Modifies the passed in FetchSpecification to account for Cube-related attributes, namely roll-ups and empties
     *
     * @param cubeName
     *            the name of the Cube being queried
     * @param fetchSpecBuilder
     *            the builder to add cube attributes to
     * @param filterCriteria
     *            the original filter criteria
     * @param rollups
     *            the dimensions to be rolled-up on
     * @param empties
     *            the dimensions to be placed "empty" on
     * @return FetchSpecification constructed by the builder
     */
    public @NonNull FetchSpecification getCubeFetch(@NonNull String cubeName,
                                                    FetchSpecification.@NonNull Builder fetchSpecBuilder,
                                                    @NonNull Document filterCriteria,
                                                    @NonNull List<CubeDimensionField> rollups,
                                                    @NonNull List<CubeDimensionField> empties) {

        Objects.requireNonNull(cubeName, "Cube name cannot be null");
        Objects.requireNonNull(fetchSpecBuilder, "FetchSpecBuilder cannot be null");
        Objects.requireNonNull(filterCriteria, "Filter criteria cannot be null");
        Objects.requireNonNull(rollups, "Rollups cannot be null");
        Objects.requireNonNull(empties, "Empties cannot be null");

        // check that cube is valid
        Cube cube = CubeCacheManager.getCube(nwCtx, cubeName);

        // Checked before the status lookup, which would otherwise fail with a
        // NullPointerException.
        if (cube == null) {
            throw new CubeRuntimeException(ErrorCode.ERROR_LOADING_CUBE, cubeName);
        }

        // check that the cube is actually ready to be queried
        if (cube.getActivationStatus().getStatus() != CubeStatus.READY) {
            throw new CubeRuntimeException(ErrorCode.ERROR_FETCHING_NOT_READY,
                    cubeName,
                    cube.getActivationStatus().getStatus().toString());
        }

        // Maps each dimension name to a (roll-up value, empty value) pair; the Left and Right
        // sides are read below.
        Map<String, Pair<Object, Object>> dimensionMap = StructureUtils.getDimensionsWithRollupsAndEmpties(cube);

        // Runs before the map lookups below, so every roll-up and empty name is known to be in the
        // map and those lookups never return null.
        validateRollupsAndEmpties(cube, dimensionMap, rollups, empties);

        // Mutates the caller's filterCriteria in place.
        modifyExistingEmptyClauses(filterCriteria, dimensionMap);

        List<Document> filterAdditions = new ArrayList<>();

        // An empty criteria document is left out so it does not become a no-op member of $and.
        if (filterCriteria.size() > 0) {
            filterAdditions.add(filterCriteria);
        }

        // filter the requested dimensions on their roll-up and empty values
        rollups.forEach(field -> filterAdditions.add(new Document(field.getDimensionName(),
                dimensionMap.get(field.getDimensionName()).getLeft())));

        empties.forEach(field -> filterAdditions.add(new Document(field.getDimensionName(),
                dimensionMap.get(field.getDimensionName()).getRight())));

        // With no criteria, roll-ups or empties this produces {"$and": []}; the query layer must
        // accept an empty array.
        fetchSpecBuilder.setFilterCriteria(new Document("$and", filterAdditions));

        // Falls back to the transitional table when the Cube has no continuous table name.
        if (StringUtils.isNotEmpty(cube.getContinuousTableName())) {
            fetchSpecBuilder.setTable(cube.getContinuousTableName());
        } else {
            fetchSpecBuilder.setTable(cube.getTransitionalTableName());
        }

        return fetchSpecBuilder.build();
    }

    /**
     * Validates the roll-up and empties by making sure that they are not in conflict with each other and are valid dimensions
     *
     * @param cube
     *            being queried
     * @param dimensionMap
     *            Map of the cube dimensions' names to their Pair consisting of the dimension's (rollup, empty) respectively
     * @param rollups
     *            the fields being rolled-up
     * @param empties
     *            the fields being filtered on empty
     */
    private void validateRollupsAndEmpties(@NonNull Cube cube,
                                           @NonNull Map<String, Pair<Object, Object>> dimensionMap,
                                           @NonNull List<CubeDimensionField> rollups,
                                           @NonNull List<CubeDimensionField> empties) {
        // The metric and conflict checks run before the dimension check, so those errors take
        // precedence for the same name.
        rollups.forEach(field -> {
            // check for a conflict with the empties
            if (empties.stream().anyMatch(empty -> StringUtils.equals(empty.getDimensionName(),
                    field.getDimensionName()))) {
                // A roll-up and an empty filter on one dimension would need two different values
                // at once.
                throw new CubeRuntimeException(ErrorCode.ERROR_FIELD_CANNOT_BE_ROLLUP_AND_EMPTY,
                        field.getDimensionName());
            }

            // check that rollups are not being supplied for metrics
            if (cube.getMetrics().stream().anyMatch(metric -> StringUtils.equals(metric.getAliasField(),
                    field.getDimensionName()))) {
                throw new CubeRuntimeException(ErrorCode.ERROR_CANNOT_FILTER_ROLLUP_ON_METRIC,
                        field.getDimensionName());
            }

            // Also rejects fields whose Cube name differs from the fetched Cube.
            validateDimensionWithCube(cube, dimensionMap, field);
        });

        // and ensuring none of the empties are metrics
        empties.forEach(field -> {
            if (cube.getMetrics().stream().anyMatch(metric -> StringUtils.equals(metric.getAliasField(),
                    field.getDimensionName()))) {
                throw new CubeRuntimeException(ErrorCode.ERROR_CANNOT_FILTER_EMPTY_ON_METRIC,
                        field.getDimensionName());
            }

            validateDimensionWithCube(cube, dimensionMap, field);
        });
    }

    /**
     * Helper method to validate that a dimension is within the Cube
     *
     * @param cube
     *            being referenced
     * @param dimensionMap
     *            Map of dimension names to their rolls and empties
     * @param dimensionField
     *            the dimension to check in the cube
     */
    private static void validateDimensionWithCube(@NonNull Cube cube,
                                                  @NonNull Map<String, Pair<Object, Object>> dimensionMap,
                                                  @NonNull CubeDimensionField dimensionField) {

        // check that the filtered field is actually a dimension in the cube
        if (dimensionMap.get(dimensionField.getDimensionName()) == null) {
            // Names missing from the dimension map are rejected here; this is what keeps the later
            // get(...).getLeft() calls safe.
            throw new CubeRuntimeException(ErrorCode.ERROR_DIMENSION_NOT_IN_CUBE,
                    cube.getName(),
                    dimensionField.getDimensionName());
        }

        // ASSUMPTION: no alias should correspond to two different (namespace, field) combos. Thus there should be no
        // collision when entering things into the dimensionMap

        // Even if dimension field references the correct source, the cube given might not correspond; this ensures agreement
        if (!StringUtils.equals(cube.getName(), dimensionField.getCubeName())) {
            throw new CubeRuntimeException(ErrorCode.ERROR_CUBE_FILTERED_DIFFERENT_THAN_FETCHED,
                    dimensionField.getDimensionName(),
                    dimensionField.getCubeName(),
                    cube.getName());
        }
    }

    /**
     * Helper method that rewrites existing $empty and $notempty clauses to test against the dimensions' empty values
     *
     * @param filterCriteria
     *            in which to modify the queries' $empty and $notempty conditions
     * @param dimensionMap
     *            containing the name => [rollup, empty] pairs used to replace the empty conditions in the queries
     */
    private static void modifyExistingEmptyClauses(@NonNull Document filterCriteria,
                                                   @NonNull Map<String, Pair<Object, Object>> dimensionMap) {
        // The visitor passes each sub-document with the key it sits under and its parent, so the
        // whole clause can be replaced in the parent.
        FilterVisitor.visitDocuments(filterCriteria, (@NonNull Document currentDoc, @Nullable QueryKey key,
                                                      @Nullable Document parentDoc) -> {

            if (currentDoc.containsKey("$empty")) {
                // The filter key is resolved to its data item name before lookup, while the
                // replacement below is written under the raw key.
                Pair<Object, Object> rollupAndEmpty = dimensionMap.get(Objects.requireNonNull(key,
                        ("QueryKey should never be null unless key" + " is an operator - never true if key " + "is $empty"))
                                .getDataItemName());

                Objects.requireNonNull(parentDoc, "parentDoc should never be null if key is $empty");

                // Names that are not dimensions of this Cube are left as they are.
                if (rollupAndEmpty != null) {
                    // For example, {"Region": {"$empty": true}} becomes {"Region": <empty value>}.
                    parentDoc.put(key.getRawKey(), rollupAndEmpty.getRight());
                }

            } else if (currentDoc.containsKey("$notempty")) {
                Pair<Object, Object> rollupAndEmpty = dimensionMap.get(Objects.requireNonNull(key,
                        ("QueryKey should never be null unless key" + " is an operator - never true if key " + "is $notempty"))
                                .getDataItemName());

                Objects.requireNonNull(parentDoc, "parentDoc should never be null if key is $notempty");

                if (rollupAndEmpty != null) {
                    // The negated form compares the dimension against the same empty value.
                    parentDoc.put(key.getRawKey(), new Document("$ne", rollupAndEmpty.getRight()));
                }
            }
        });
    }

}
