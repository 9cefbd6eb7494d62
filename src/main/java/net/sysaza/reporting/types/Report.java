package net.sysaza.reporting.types;

import net.sysaza.metadata.framework.MetadataObjectBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A report definition
 */
@NwDataEnabled(table = "Reports", uniqueKey = "ReportName")
public class Report extends MetadataObjectBase {

  /**
   * Report name is the unique key declared on the class and is also what getName returns.
   */
  @NwDataField(key = "ReportName")
  private String reportName;

  // The life cycle of this report
  @NwDataField(key = "Lifecycle")
  private String lifecycle;

  /**
   * Stored under the "SystemGroup" key but exposed through this class as the family.
   */
  @NwDataField(key = "SystemGroup")
  private String family;

  @NwDataField(key = "ProductModule")
  private String productModule;

  @NwDataField(key = "TableSchema")
  private String tableSchema;

  /**
   * Still mapped so stored values load, though the field is marked deprecated.
   */
  @Deprecated
  @NwDataField(key = "ReportResourceRelativeUri")
  private String reportResourceRelativeUri;

  @NwDataField(key = "IsFlatDataReport")
  private boolean isFlatDataReport;

  @NwDataField(key = "ReportExternallyDefined")
  private boolean reportExternallyDefined;

  @NwDataField(key = "ReportJson")
  private Document reportJson;

  @NwDataField(key = "ReportDataLogicBlock")
  private String reportDataLogicBlock;

  @NwDataField(key = "ReportLbPreProcessOnly")
  private boolean reportLbPreProcessingOnly;

  @NwDataField(key = "ExternalReportJrxml")
  private String jrxml;

  @NwDataField(key = "ReportSynonymApplication")
  private String reportSynonymApplication;

  /**
   * This field and the two below are mapped but have no getters in this class.
   */
  @NwDataField(key = "ReportAlternateLayoutName", type = NwDataFieldType.TEXT)
  private String reportLayoutName;

  /**
   * Defaults to false when the stored record omits the field.
   */
  @NwDataField(key = "ReportIsAlternateLayout", type = NwDataFieldType.TRUEFALSE)
  private boolean isReportLayout = false;

  @NwDataField(key = "ReportLayoutParentName", type = NwDataFieldType.TEXT)
  private String reportParentName;

  /**
   * Gets the name of the object
   *
   * @return The name of the  object
   */
  @Override
  public @NonNull String getName() {
    // Declared non-null but returns the mapped name as loaded, so a record without ReportName
    // gives null here.
    return this.getReportName();
  }

  /**
   * Gets the name of the report
   *
   * @return The name of the report
   */
  public String getReportName() {
    return this.reportName;
  }

  public @NonNull String getLifecycle() {
    // Returned as loaded, so a record without Lifecycle yields null despite the annotation.
    return this.lifecycle;
  }

  public String getFamily() {
    return family;
  }

  /**
   * Gets the product module to which the report applies
   *
   * @return The product module to which the report applies
   */
  public String getProductModule() {
    return productModule;
  }

  public String getTableSchema() {
    return tableSchema;
  }

  /**
   * Gets the IDE relative location for finding the resource
   *
   * @return The IDE reference
   */
  public String getReportResourceRelativeUri() {
    return reportResourceRelativeUri;
  }

  /**
   * Indicates if this is a flat data report
   *
   * @return Indicates if this is a flat data report
   */
  public boolean isFlatDataReport() {
    return this.isFlatDataReport;
  }

  /**
   * Indicates if the report is externally defined or built in IDE
   *
   * @return Indicates if the report is externally defined or built in IDE
   */
  public boolean isReportExternallyDefined() {
    return this.reportExternallyDefined;
  }

  /**
   * Gets the JSON for a report preview
   *
   * @return The JSON for a report preview
   */
  public Document getReportJson() {
    return this.reportJson;
  }

  /**
   * Gets the logic block for pre-processing
   *
   * @return The logic block for pre-processing
   */
  public String getReportDataLogicBlock() {
    return this.reportDataLogicBlock;
  }

  /**
   * Indicates if report processing will only be limited to Logic block
   *
   * @return Indicates if report processing only related to Logic block
   */
  public boolean isReportLbPreProcessingOnly() {
    return this.reportLbPreProcessingOnly;
  }

  /**
   * Gets JRXML for processing
   *
   * @return A JRXML definition
   */
  public String getJrxml() {
    return this.jrxml;
  }

  /**
   * Gets application for report synonyms
   *
   * @return A name of the application
   */
  public String getReportSynonymApplication() {
    return this.reportSynonymApplication;
  }
}
