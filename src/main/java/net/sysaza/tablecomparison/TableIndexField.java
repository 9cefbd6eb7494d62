/*
 * Value object for one column in an index, giving a readable form for comparison output and value
 * equality so that two index definitions can be checked for field changes.
 */
package net.sysaza.tablecomparison;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class TableIndexField {

  private String fieldName;
  private String sortOrder;
  private boolean isTextPattern;

  public TableIndexField(String fieldName, String sortOrder, boolean isTextPattern) {

    this.fieldName = fieldName;
    this.sortOrder = sortOrder;
    this.isTextPattern = isTextPattern;
  }

  @Override
  public String toString() {
    return "Field Name: " + fieldName + ", Sort Order: " + sortOrder + ", Text Pattern: " +
        Boolean.toString(isTextPattern);
  }

  /**
   * Instances are equal only when the exact class matches and the name, sort order and
   * text-pattern flag all match; StringUtils.equals treats two null strings as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    TableIndexField other = (TableIndexField) obj;

    if (!StringUtils.equals(this.fieldName, other.fieldName)) {
      return false;
    }

    if (!StringUtils.equals(this.sortOrder, other.sortOrder)) {
      return false;
    }

    return this.isTextPattern == other.isTextPattern;

  }

  /**
   * Hashes the same three values that equals compares, so equal instances produce the same hash
   * code.
   */
  @Override
  public int hashCode() {
    return Objects.hash(fieldName, sortOrder, isTextPattern);
  }
}
