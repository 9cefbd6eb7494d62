package net.sysaza.cubes.filters;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.sysaza.cubes.model.ICubeFilter;
import net.sysaza.cubes.model.lookups.CubeFilterType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeFilterUtilities {

   private CubeFilterUtilities() {}

   /**
    * Map.of makes this map immutable and rejects duplicate keys. The EMPTY and EQUALS variants
    * share a matcher, and the if/unless distinction is applied by the callers, which invert the
    * result for unless types.
    */
   static Map<CubeFilterType, BiFunction<ICubeFilter, Document, Boolean>> filterMatcherFunctionMap = Map.of(
      CubeFilterType.EXCLUDE_IF_EMPTY, (BiFunction<ICubeFilter, Document, Boolean>) CubeFilterUtilities::matchIfEmpty,
      CubeFilterType.EXCLUDE_IF_EQUALS, (BiFunction<ICubeFilter, Document, Boolean>) CubeFilterUtilities::matchIfEquals,
      CubeFilterType.EXCLUDE_UNLESS_EMPTY, (BiFunction<ICubeFilter, Document, Boolean>) CubeFilterUtilities::matchIfEmpty,
      CubeFilterType.EXCLUDE_UNLESS_EQUALS, (BiFunction<ICubeFilter, Document, Boolean>) CubeFilterUtilities::matchIfEquals
   );

   /**
    * Compares the specified field in the given data row to determine whether the field is empty at that row.
    *
    * @param filter the filter to be considered
    * @param data   the data row to be used to determine whether the data should be included in the cube
    * @return true if the field is empty, otherwise false
    */
   private static boolean matchIfEmpty(@NonNull final ICubeFilter filter, @NonNull final Document data) {

      // A missing or empty source document counts as empty, so EXCLUDE_IF_EMPTY excludes the row
      // and EXCLUDE_UNLESS_EMPTY keeps it.
      Document relevantData = data.getDocument(filter.getDataSourceKey());
      if ((relevantData != null) && (!relevantData.isEmpty())) {

         Object relevantValue = relevantData.get(filter.getField());

         // Null, a zero-length string and an empty collection all count as empty. A
         // whitespace-only string is not empty, because StringUtils.isEmpty does not trim.
         Supplier<Boolean> relevantValueIsNull = () -> (relevantValue == null);
         Supplier<Boolean> relevantValueIsEmptyString = () -> (relevantValue instanceof String)
            && (StringUtils.isEmpty(((String) relevantValue)));
         Supplier<Boolean> relevantValueIsEmptyCollection = () -> (relevantValue instanceof Collection)
            && (((Collection<?>) relevantValue).isEmpty());

         return relevantValueIsNull.get() || relevantValueIsEmptyString.get() || relevantValueIsEmptyCollection.get();

      }

      /* If there is no relevant data, the filter is considered matched. */
      return true;

   }

   /**
    * Compares the specified field in the given data row to determine whether the field contains the specified
    * value.
    *
    * @param filter the filter to be considered
    * @param data   the data row to be used to determine whether the data should be included in the cube
    * @return true if the field matches the value, otherwise false
    */
   private static boolean matchIfEquals(@NonNull final ICubeFilter filter, @NonNull final Document data) {

      Document relevantData = data.getDocument(filter.getDataSourceKey());
      if ((relevantData != null) && (!relevantData.isEmpty())) {
         Object relevantValue = relevantData.get(filter.getField());
         Object expectedValue = filter.getValue().getValue();
         // Objects.equals compares exact types. An Integer 1 does not equal a Long 1, and a null
         // field equals a null expected value.
         return Objects.equals(relevantValue, expectedValue);
      }

      /* If there is no relevant data, the filter is considered not matched. */
      return false;

   }

}
