package net.sysaza.metadata.describe.meta;

import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Model class to represent a header-detail table join within the "main view table" for a given
 * table.
 */
@NwDataEnabled
public class HeaderDetailMetaDescription {

  /**
   * The header table represents the "main view table". This will essentially represent the
   * "parent" table in a zero to many/one to many relationship, or less formally, the "header" in a
   * header-detail style form.
   */
  @NwDataField(key = "HeaderTable", required = true)
  private TableMetaDescription headerTable;

  /**
   * The detail tables list represents the tables joined "beside" the main view table.
   */
  @NwDataField(key = "DetailTables", required = true)
  private List<TableMetaDescription> detailTables;

  /** Ensures both the header table and the detail tables are set. */
  @NwDataPostDeserialization
  public void validateClass() {
    // Runs after deserialization and from the constructor, so a missing key or an explicit null
    // fails fast with a NullPointerException. An empty detail list passes.
    Objects.requireNonNull(headerTable, "Header table field cannot be null");
    Objects.requireNonNull(detailTables, "Detail tables field cannot be null");
  }

  /** Constructs an empty Header-Detail meta description class. */
  public HeaderDetailMetaDescription() {
  }

  /**
   * Constructs a Header-Detail meta description class.
   *
   * @param headerTable is a table meta description for the main table.
   * @param detailTables is a list of table meta descriptions for all other related tables.
   */
  public HeaderDetailMetaDescription(@NonNull final TableMetaDescription headerTable,
      @NonNull final List<TableMetaDescription> detailTables) {

    // The list is stored as given, not copied, so later changes by the caller show through the
    // getter.
    this.headerTable = headerTable;
    this.detailTables = detailTables;

    // Validation runs after assignment so the same check serves both construction and
    // deserialization.
    validateClass();
  }

  /**
   * Getter names follow the primary/secondary naming of JoinMetaDescription rather than the
   * header/detail field names.
   */
  public TableMetaDescription getPrimaryJoinTable() {
    return headerTable;
  }

  public List<TableMetaDescription> getSecondaryJoinTables() {
    return detailTables;
  }
}
