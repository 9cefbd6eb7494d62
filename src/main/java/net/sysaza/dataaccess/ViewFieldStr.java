package net.sysaza.dataaccess;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable pair of table name and field name for one view field.
 */
public class ViewFieldStr {
  
  /**
   * Instantiates a new Table Field Pair.
   * 
   * @param table The table name.
   * @param field The field name.
   */
  public ViewFieldStr(@NonNull String table, @NonNull String field) {
    // Both parts are checked here so the getters can be declared non-null.
    Objects.requireNonNull(table, "Table must not be null.");
    Objects.requireNonNull(field, "Field must not be null.");
    
    this.table = table;
    this.field = field;
  }
  
  private final String table;
  private final String field;
  
  /**
   * Gets the table name.
   */
  public @NonNull String getTable() {
    return table;
  }
  
  /**
   * Gets the field name.
   */
  public @NonNull String getField() {
    return field;
  }
  
}
