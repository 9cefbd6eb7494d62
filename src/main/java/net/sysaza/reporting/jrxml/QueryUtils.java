/*
 * Turns filter and sort field names into table-qualified names and builds quoted table-and-field
 * references. processFieldName first strips a recognized prefix through processFieldPrefix. It
 * then either swaps every "$" for "_" or, when there is no "$", puts a source table in front of
 * the name. That table comes from getViewFieldSourceTable, or is the primary table when that
 * lookup finds nothing.
 */
package net.sysaza.reporting.jrxml;

import java.util.Collection;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

final class QueryUtils {
  static final String COMPONENT_FIELD_PREFIX = "$ex_";
  static final String TABLE_LOOKUP_FIELD_PREFIX = "$sl_";
  static final String LIST_LOOKUP_FIELD_PREFIX = "$lu_";
  static final String RELATED_LIST_LOOKUP_FIELD_PREFIX = "$slu_";
  static final String TABLE_FIELD_SEPARATOR_FILTER_SORT = "$";

  private QueryUtils() {
    // Prevent instantiation.
  }

  /**
   * Example: "$sl_Customer:Name" becomes "Customer_Name", which has no "$", so with no matching
   * field document and primary table "Orders" the result is "Orders_Customer_Name". "Cust$Name"
   * becomes "Cust_Name" with no table added. An unrecognized "$ex_Foo" without a colon keeps its
   * "$" and becomes "_ex_Foo".
   */
  static @NonNull String processFieldName(@NonNull String fieldName, @NonNull String primaryTable, @NonNull Collection<Document> fields, @NonNull Collection<Document> viewFilterSortFields) {
    String newFieldName = processFieldPrefix(fieldName);
    if (newFieldName.contains(TABLE_FIELD_SEPARATOR_FILTER_SORT))
      newFieldName = newFieldName.replace(TABLE_FIELD_SEPARATOR_FILTER_SORT, "_");
    else {
      String sourceTable = getViewFieldSourceTable(newFieldName, fields, viewFilterSortFields);
      if (StringUtils.isEmpty(sourceTable))
        sourceTable = primaryTable;

      newFieldName = sourceTable + "_" + newFieldName;
    }

    return newFieldName;
  }

  /**
   * Matches on "name" first and only falls back to "OriginalFieldName" when no field matches. The
   * first match in iteration order wins. With no match, an empty Document yields null, which the
   * caller treats like an empty string.
   */
  static @Nullable String getViewFieldSourceTable(@NonNull String processedFieldName, @NonNull Collection<Document> fields, @NonNull Collection<Document> viewFilterSortFields) {
    Optional<Document> fieldDocOpt = fields.stream().filter(f -> StringUtils.equals(f.getString("name"), processedFieldName)).findFirst();
    if (fieldDocOpt.isEmpty()) {
      fieldDocOpt = fields.stream().filter(f -> StringUtils.equals(f.getString("OriginalFieldName"), processedFieldName)).findFirst();
    }

    Document fieldDoc = fieldDocOpt.orElseGet(Document::new);
    return fieldDoc.getString("ViewSourceTable");
  }

  /**
   * Prefixes are tried in this order and at most one is stripped. "$ex_" is stripped only when the
   * name also has a colon. Only the first colon becomes "_", so "$ex_A:B:C" gives "A_B:C".
   * "$lu_Status" simply gives "Status".
   */
  static @NonNull String processFieldPrefix(@NonNull String fieldName) {
    String newFieldName = fieldName;
    if (fieldName.startsWith(COMPONENT_FIELD_PREFIX) && fieldName.contains(":")) {
      // Sub Component filter field
      newFieldName = fieldName.substring(COMPONENT_FIELD_PREFIX.length()).replaceFirst(":", "_");
    }
    else if (fieldName.startsWith(TABLE_LOOKUP_FIELD_PREFIX)) {
      // Related Table filter field
      newFieldName = fieldName.substring(TABLE_LOOKUP_FIELD_PREFIX.length()).replaceFirst(":", "_");
    }
    else if (fieldName.startsWith(LIST_LOOKUP_FIELD_PREFIX)) {
      // List filter field.
      newFieldName = fieldName.substring(LIST_LOOKUP_FIELD_PREFIX.length());
    }
    else if (fieldName.startsWith(RELATED_LIST_LOOKUP_FIELD_PREFIX)) {
      newFieldName = fieldName.substring(RELATED_LIST_LOOKUP_FIELD_PREFIX.length());
    }

    return newFieldName;
  }

  /**
   * Both parts are wrapped in double quotes as given, e.g. ("Orders", "Id") yields "Orders"."Id"
   * with the quotes included.
   */
  static @NonNull String generateFormattedFieldReference(@NonNull String tableName, @NonNull String fieldName) {
    return String.format("\"%s\".\"%s\"", tableName, fieldName);
  }
}
