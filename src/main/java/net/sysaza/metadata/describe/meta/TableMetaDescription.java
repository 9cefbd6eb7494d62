package net.sysaza.metadata.describe.meta;

import java.util.Objects;

import net.sysaza.metadata.describe.DescribeTableWorkflowDetails;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents the meta description for a table, including its search fields and workflow details.
 */
@NwDataEnabled
public class TableMetaDescription {

  /**
   * Required on deserialization; the no-argument constructor leaves it null until the data layer
   * fills it.
   */
  @NwDataField(key = "TableName", required = true)
  private String tableName;

  /**
   * Search fields may be absent or null in the stored form, so getters can return null.
   */
  @NwDataField(key = "PrimarySearchField", nullable = true)
  private String primarySearchField;

  @NwDataField(key = "SecondarySearchField", nullable = true)
  private String secondarySearchField;

  @NwDataField(key = "TertiarySearchField", nullable = true)
  private String tertiarySearchField;

  /**
   * BSON document form of the workflow details.
   *
   * @see DescribeTableWorkflowDetails
   */
  @NwDataField(key = "WorkflowDetails", nullable = true)
  private Document workflowDetailsDoc;

  /**
   * Not an NwDataField, so it is never stored directly; it is carried through workflowDetailsDoc
   * by pres and postDes.
   */
  private DescribeTableWorkflowDetails workflowDetails;

  public TableMetaDescription() {
  }

  @NwDataPreSerialization
  public void pres() {
    // Details are written only when workflow is enabled; otherwise any earlier workflowDetailsDoc
    // is cleared.
    if (this.workflowDetails != null && this.workflowDetails.isWorkflowEnabled()) {
      this.workflowDetailsDoc = this.workflowDetails.toDocument();
    } else {
      this.workflowDetailsDoc = null;
    }
  }

  /**
   * Rebuilds workflowDetails from the stored document after loading, since only the document form
   * is persisted.
   */
  @NwDataPostDeserialization
  public void postDes() {
    if (this.workflowDetailsDoc != null) {
      try {
        // A conversion failure is swallowed, leaving workflowDetails null rather than failing the
        // whole table description.
        this.workflowDetails = NwDataUtils.documentToObject(DescribeTableWorkflowDetails.class,
            this.workflowDetailsDoc);
      } catch (NwException e) {
        // Deserialization failed for Workflow Details; they are left unset.
      }
    }
  }

  /**
   * Constructor to initialize just the table name.
   *
   * @param tableName The table name.
   */
  public TableMetaDescription(@NonNull final String tableName) {
    // Only null is rejected; an empty string is accepted despite the message.
    Objects.requireNonNull(tableName, "TableName cannot be empty");
    this.tableName = tableName;
    this.workflowDetails = null;
  }

  /**
   * Null when no details were set or when stored details could not be converted.
   */
  public @Nullable DescribeTableWorkflowDetails getWorkflowDetails() {
    return this.workflowDetails;
  }

  public void setWorkflowDetails(final DescribeTableWorkflowDetails workflowDetails) {
    this.workflowDetails = workflowDetails;
  }

  public String getTableName() {
    return this.tableName;
  }

  public String getPrimarySearchField() {
    return this.primarySearchField;
  }

  public String getSecondarySearchField() {
    return this.secondarySearchField;
  }

  public String getTertiarySearchField() {
    return this.tertiarySearchField;
  }

  /**
   * Describe the primary search field for a table.
   */
  public void setPrimarySearchField(@NonNull final String primarySearchField) {
    this.primarySearchField = primarySearchField;
  }

  /**
   * Describe the secondary search field for a table.
   */
  public void setSecondarySearchField(@NonNull final String secondarySearchField) {
    this.secondarySearchField = secondarySearchField;
  }

  /**
   * Describe the tertiary search field for a table.
   */
  public void setTertiarySearchField(@NonNull final String tertiarySearchField) {
    this.tertiarySearchField = tertiarySearchField;
  }

}
