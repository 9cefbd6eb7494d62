package net.sysaza.dataaccess.schemavalidate;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a field to query that was parsed from a given list of fields. That list
 * of fields may contain joins with other tables, subtable fields or tablelookup short syntax.
 */
public record FieldQualifier(@NonNull String dataItem, @Nullable String joinTable,
    @Nullable String subtable, @Nullable String tableLookup) {

  /**
  * This function gets the field to which this field qualifier refers to.
  * @return The field name.
  */
  public @NonNull String getFieldName() {
    // A table lookup prefixes the data item, e.g. lookup "Cust" with item "Name" gives
    // "Cust_Name".
    return StringUtils.isEmpty(tableLookup) ? dataItem : tableLookup + "_" + dataItem;
  }

  /**
  * This function builds a composite field name to run a query.
  * (*) If there is a join table involved, joins have preference: JoinTable$regularField
  * (*) If there isn't a join involved, subtables are used when requested: Subtable.regularField
  * @param includeSubtable if subtable should be included
  * @return The composite field name.
  */
  public @NonNull String buildCompositeFieldName(boolean includeSubtable) {
    // A join table wins over a subtable: with both set the result is "Join$field", not
    // "Sub.field".
    if (StringUtils.isNotEmpty(joinTable)) {
      return joinTable + "$" + getFieldName();
    }
    return includeSubtable && StringUtils.isNotEmpty(subtable)
            ? subtable + "." + getFieldName() : getFieldName();
  }

  /**
  * Two qualifiers are equal when their data items match and their subtable, join table and
  * table lookup parts either match or are both empty.
  */
  @SuppressWarnings("PMD")
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if(other == null || getClass() != other.getClass()) return false;
    FieldQualifier otherField = (FieldQualifier)other;
    // A qualifier whose four parts are all empty never equals anything, including an identical
    // empty qualifier.
    if (StringUtils.isAllEmpty(joinTable(), subtable(), tableLookup(), dataItem())
            || StringUtils.isAllEmpty(otherField.joinTable(), otherField.subtable(),
        otherField.tableLookup(), otherField.dataItem())) {
      return false;
    }
    if (!StringUtils.equals(dataItem(), otherField.dataItem())) {
      return false;
    }
    // Null and "" count as the same here, so a part that is null on one side and empty on the
    // other still matches.
    if (!StringUtils.equals(subtable(), otherField.subtable())
        && !StringUtils.isAllEmpty(subtable(), otherField.subtable())) {
      return false;
    }
    if (!StringUtils.equals(joinTable(), otherField.joinTable())
        && !StringUtils.isAllEmpty(joinTable(), otherField.joinTable())) {
      return false;
    }

    return StringUtils.equals(tableLookup(), otherField.tableLookup())
        || StringUtils.isAllEmpty(tableLookup(), otherField.tableLookup());
  }

  @SuppressWarnings("PMD")
  @Override
  public int hashCode() {
    // hashCode treats null and "" alike, as equals does, so such pairs land in the same bucket.
    return Objects.hash(dataItem, StringUtils.defaultString(subtable),
        StringUtils.defaultString(tableLookup), StringUtils.defaultString(joinTable));
  }
}
