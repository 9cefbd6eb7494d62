/*
 * A name and value pair for one report parameter, mapped to the ReportParameterName and
 * ReportParameterValue data keys. Both values are set only through the two-argument constructor,
 * as the class has no setters; the empty constructor leaves both null.
 */
package net.sysaza.reporting.types;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A descriptor for report parameter
 */
@NwDataEnabled
public class ReportParameter {

  @NwDataField(key = "ReportParameterName")
  private String reportParameterName;

  @NwDataField(key = "ReportParameterValue")
  private String reportParameterValue;

  public ReportParameter() {
  }

  public ReportParameter(final String reportParameterName, final String reportParameterValue) {
    this.reportParameterName = reportParameterName;
    this.reportParameterValue = reportParameterValue;
  }

  public String getReportParameterName() {
    return reportParameterName;
  }

  public String getReportParameterValue() {
    return reportParameterValue;
  }
}
