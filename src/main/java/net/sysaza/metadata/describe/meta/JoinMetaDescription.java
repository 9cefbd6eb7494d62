package net.sysaza.metadata.describe.meta;

import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Model class to represent a linked table structure: a primary join table and the tables joined
 * to it.
 */
@NwDataEnabled
public class JoinMetaDescription {

  /**
   * The primary join table represents the "main view table". This will essentially represent the
   * "parent" table in a zero to many/one to many relationship, or less formally, the "header" in a
   * header-detail style form.
   */
  @NwDataField(key = "PrimaryJoinTable", required = true)
  private TableMetaDescription primaryJoinTable;

  /**
   * The secondary join tables list represents the tables joined "beside" the main view table.
   */
  @NwDataField(key = "SecondaryJoinTables", required = true)
  private List<TableMetaDescription> secondaryJoinTables;

  /** Ensures both the primary join table and the secondary join tables are set. */
  @NwDataPostDeserialization
  public void validateClass() {
    // Runs after deserialization and from the constructor; a null field throws
    // NullPointerException, while an empty secondary list is accepted.
    Objects.requireNonNull(primaryJoinTable, "Primary join table field cannot be null");
    Objects.requireNonNull(secondaryJoinTables, "Secondary join tables field cannot be null");
  }

  /** Constructs an empty linked table meta description class. */
  public JoinMetaDescription() {
  }

  /**
   * Constructs a linked table meta description class.
   *
   * @param primaryJoinTable is a table meta description for the main table.
   * @param secondaryJoinTables is a list of table meta descriptions for all other related tables.
   */
  public JoinMetaDescription(@NonNull final TableMetaDescription primaryJoinTable,
      @NonNull final List<TableMetaDescription> secondaryJoinTables) {

    // The list reference is kept as passed in; no defensive copy is made.
    this.primaryJoinTable = primaryJoinTable;
    this.secondaryJoinTables = secondaryJoinTables;

    // Checked after assignment so construction and deserialization share one rule.
    validateClass();
  }

  public TableMetaDescription getPrimaryJoinTable() {
    return primaryJoinTable;
  }

  public List<TableMetaDescription> getSecondaryJoinTables() {
    return secondaryJoinTables;
  }
}
