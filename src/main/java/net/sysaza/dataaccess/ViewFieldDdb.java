package net.sysaza.dataaccess;

import java.util.Objects;

import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Pairs a table name with the dictionary entry of one view field; both parts are required and
 * fixed after construction.
 */
public class ViewFieldDdb {

  /**
   * Instantiates a new Table Field Pair.
   *
   * @param table The table.
   * @param ddb The dictionary builder.
   */
  public ViewFieldDdb(@NonNull String table, @NonNull DataDictBuilder ddb) {
    // Fails at construction so a null never reaches the getters declared as non-null.
    Objects.requireNonNull(table, "Table must not be null.");
    Objects.requireNonNull(ddb, "Field ddb must not be null.");
    
    this.tableName = table;
    this.ddbField = ddb;
  }
  
  private final String tableName;
  private final DataDictBuilder ddbField;
  
  /**
   * Gets the table name.
   */
  public @NonNull String getTableName() {
    return tableName;
  }
  
  /**
   * Gets the data dictionary builder.
   */
  public @NonNull DataDictBuilder getDdbField() {
    return ddbField;
  }
}
