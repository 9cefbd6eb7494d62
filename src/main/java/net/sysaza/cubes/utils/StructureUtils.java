package net.sysaza.cubes.utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeRegularDimension;
import net.sysaza.cubes.model.CubeTimeDimension;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.parboiled.common.StringUtils;

public class StructureUtils {

    private StructureUtils() {
    }

    public static boolean isName(@Nullable Object value) {
        if (!(value instanceof Document)) {
            return false;
        }

        // Any Document with a non-null "NameNameInverted" string counts as a name. A non-String
        // value there throws ClassCastException.
        return ((Document) value).getString("NameNameInverted") != null;
    }

    /**
     * Returns a map containing all of the relevant dimension names as keys, and a {@code pair} of the {@code rollup}
     * and {@code empty} values as values.
     *
     * <p>Regular, workflow-related and time dimensions of the {@link Cube} are included. If a dimension name occurs
     * more than once, the first occurrence wins.</p>
     *
     * @param cube a {@link Cube} instance with initialized dimensions
     * @return a map with the name of the dimension and its respective rollup and empty identifiers as values
     */
    public static Map<String, Pair<Object, Object>> getDimensionsWithRollupsAndEmpties(@NonNull Cube cube) {
        Map<String, Pair<Object, Object>> dimensionMap = new HashMap<>();

        List<CubeRegularDimension> cubeDimensions = cube.getDimensions();

        if (!CollectionUtils.isEmpty(cubeDimensions)) {
            // Iterates cube.getDimensions() a second time rather than cubeDimensions. The result
            // is the same only when the getter returns the same list.
            cube.getDimensions().forEach(dimension -> {
                Object emptyValue = dimension.getEmptySpecifier();
                Object emptySpecifier;
                // Name documents are reduced to their "NameNameInverted" string, so callers
                // compare plain strings instead of whole documents.
                if (StructureUtils.isName(emptyValue)) {
                    emptySpecifier = ((Document) emptyValue).getString("NameNameInverted");
                } else {
                    emptySpecifier = emptyValue;
                }

                Object rollupValue = dimension.getRollUpSpecifier();
                Object rollupSpecifier;
                if (StructureUtils.isName(rollupValue)) {
                    rollupSpecifier = ((Document) rollupValue).getString("NameNameInverted");
                } else {
                    rollupSpecifier = rollupValue;
                }

                // computeIfAbsent keeps the first pair for a repeated name, so regular dimensions
                // take precedence over workflow and time dimensions of the same name. In
                // generateDimensionCombinations, the time dimension's empty specifier wins
                // instead.
                dimensionMap.computeIfAbsent(dimension.getAliasField(), k -> Pair.of(rollupSpecifier, emptySpecifier));
            });
        }

        // Workflow fields that are unset (null or "") are filtered out, matching the isNotEmpty
        // checks in PermutationGenerator.
        Stream.of(
                        cube.getWorkflowFromStateDimensionAliasField(),
                        cube.getWorkflowFromStateTypeDimensionAliasField(),
                        cube.getWorkflowToStateDimensionAliasField(),
                        cube.getWorkflowToStateTypeDimensionAliasField())
                .filter(StringUtils::isNotEmpty)
                .forEach(dim -> dimensionMap.computeIfAbsent(
                        dim, k -> Pair.of(
                                PermutationGenerator.WORKFLOW_DIMENSION_ROLL_UP_SPECIFIER,
                                PermutationGenerator.WORKFLOW_DIMENSION_EMPTY_SPECIFIER)));

        List<CubeTimeDimension> cubeTimeDimensions = cube.getTimeDimensions();

        if (!CollectionUtils.isEmpty(cubeTimeDimensions)) {
            for (CubeTimeDimension tDim : cube.getTimeDimensions()) {
                // All seven extracted fields of one time dimension share its roll-up and empty
                // pair. If an alias field is null, it becomes a null key in the HashMap.
                dimensionMap.computeIfAbsent(tDim.getExtractedYearAliasField(),
                        k -> Pair.of(tDim.getRollUpSpecifier(), tDim.getEmptySpecifier()));
                dimensionMap.computeIfAbsent(tDim.getExtractedYearWeekAliasField(),
                        k -> Pair.of(tDim.getRollUpSpecifier(), tDim.getEmptySpecifier()));
                dimensionMap.computeIfAbsent(tDim.getExtractedQuarterAliasField(),
                        k -> Pair.of(tDim.getRollUpSpecifier(), tDim.getEmptySpecifier()));
                dimensionMap.computeIfAbsent(tDim.getExtractedMonthAliasField(),
                        k -> Pair.of(tDim.getRollUpSpecifier(), tDim.getEmptySpecifier()));
                dimensionMap.computeIfAbsent(tDim.getExtractedYearDayAliasField(),
                        k -> Pair.of(tDim.getRollUpSpecifier(), tDim.getEmptySpecifier()));
                dimensionMap.computeIfAbsent(tDim.getExtractedMonthDayAliasField(),
                        k -> Pair.of(tDim.getRollUpSpecifier(), tDim.getEmptySpecifier()));
                dimensionMap.computeIfAbsent(tDim.getExtractedWeekDayAliasField(),
                        k -> Pair.of(tDim.getRollUpSpecifier(), tDim.getEmptySpecifier()));
            }
        }

        return dimensionMap;
    }

    /**
     * Builds a MongoDB {@linkplain Document document} from the supplied {@link String} map, ordering its elements by
     * their keys.
     *
     * <p>Example of the desired output:</p>
     * <pre>
     * {
     *     "AbortType": true,
     *     "GaugeOwner": true,
     *     "Location": true,
     *     "Nozzle": true,
     *     "WellBore": true
     * }
     * </pre>
     *
     * <p><b>Note:</b> the map supplied as an argument doesn't need to be sorted, as the sorting is done using the
     * {@link Collator} class. Also, any {@code null} keys are removed from this transformation</p>
     *
     * @param entries a map of {@link String} keys to values
     * @return the {@link Document}, with all of the non-null keys present
     */
    public static Document buildSortedDocument(Map<String, Object> entries) {
        // Null keys are dropped by buildSortedStringList, so their values never reach the
        // document. Document keeps insertion order, so the collated order is preserved.
        List<String> keys = buildSortedStringList(entries.keySet());
        Document doc = new Document();
        keys.forEach(k -> doc.put(k, entries.get(k)));
        return doc;
    }

    /**
     * Builds an ordered {@link String} list from a collection of {@link String} elements, sorting them using the
     * {@link Collator} class. Also, this transformation wipes all of the {@code null} elements present in the original
     * collection.
     *
     * <p><b>Example</b></p>
     * From this:
     * <pre>
     * List<String> elements = List.of("some", "set", "of", "strings");
     * </pre>
     * To this:
     * <pre>
     * List<String> sortedElements = List.of("of", "set", "some", "strings");
     * </pre>
     *
     * <p><b>Note</b></p>
     * Due to the transformation being made on a new instance of {@link ArrayList}, the original collection remains
     * unchanged.
     *
     * @param entries a {@link Collection} of the elements
     * @return a {@link List} of the sorted and non-null elements
     */
    public static List<String> buildSortedStringList(Collection<String> entries) {
        List<String> list = new ArrayList<>(entries);
        list.removeIf(Objects::isNull);
        // Collator.getInstance() follows the default locale, so the order may differ between JVMs
        // with different locales, unlike natural String order.
        list.sort(Collator.getInstance());
        return list;
    }
}
