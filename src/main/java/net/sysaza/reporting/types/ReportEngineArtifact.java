/*
 * Holds one report engine artifact (report name, execution id, external JRXML and output locale),
 * mapped to data keys through NwDataField, and writes it as a row with insertRecord. Setters
 * return this, so values can be chained after the no-argument constructor before inserting.
 * insertRecord turns the object into a document, builds an insert for the report engine artifacts
 * table, runs it on its own JDBC connection and commits.
 */
package net.sysaza.reporting.types;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Artifacts from the report engine that we may want to keep around
 */
@NwDataEnabled
public class ReportEngineArtifact {

  @NwDataField(key = "ReportNameFull")
  private String reportName;

  @NwDataField(key = "ReportExecutionId")
  private String reportExecutionId;

  @NwDataField(key = "ExternalReportJrxml")
  private String externalReportJrxml;

  @NwDataField(key = "ReportOutputLocale")
  private String reportOutputLocale;

  public ReportEngineArtifact() {

  }

  public ReportEngineArtifact(
    final String reportName,
    final String reportExecutionId,
    final String externalReportJrxml,
    final String reportOutputLocale) {

    this.reportName = reportName;
    this.reportExecutionId = reportExecutionId;
    this.externalReportJrxml = externalReportJrxml;
    this.reportOutputLocale = reportOutputLocale;
  }

  /**
   * Inserts an artifact record
   *
   * @param nwCtx The context
   * @throws NwReportingRuntimeException An error occurred
   */
  public void insertRecord(final NwContext nwCtx) throws NwReportingRuntimeException {

    // The connection serves only this insert and is closed by try-with-resources whether the
    // insert succeeds or fails.
    try (final NwDbConnection conn = new NwDbJDBCConnection(nwCtx, nwCtx.getZoneData().getDbDetls(), false)) {
      new NwDbInsertStatementLowLevelBuilder(
        nwCtx,
        ReportDbConstants.REPORT_ENGINE_ARTIFACTS_TABLE_DB_ENTRY,
        NwDataUtils.objectToDocument(this))
        .build()
        .execute(conn);
      // The commit runs only after execute returns, so a failed insert skips it and goes straight
      // to the catch block.
      conn.commit();
    } catch (final NwException ex) {
      // Any NwException from connecting, building, executing or committing is wrapped in an
      // unchecked reporting exception tagged with the report name, written to the log, then
      // thrown.
      throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_INSERTING_ARTIFACT_RECORD, this.reportName).writeToLog();
    }
  }

  public String getReportName() {
    return reportName;
  }

  public ReportEngineArtifact setReportName(final String reportName) {
    this.reportName = reportName;
    return this;
  }

  public String getReportExecutionId() {
    return reportExecutionId;
  }

  public ReportEngineArtifact setReportExecutionId(final String reportExecutionId) {
    this.reportExecutionId = reportExecutionId;
    return this;
  }

  public String getExternalReportJrxml() {
    return externalReportJrxml;
  }

  public ReportEngineArtifact setExternalReportJrxml(final String externalReportJrxml) {
    this.externalReportJrxml = externalReportJrxml;
    return this;
  }
}
