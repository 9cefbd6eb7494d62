/*
 * Data holder for a report external link's file type. It is mapped under key "fileType", which may
 * be null.
 */
package net.sysaza.reporting;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public final class ReportExternalLinkParams {

  @NwDataField(key = "fileType", nullable = true)
  private String fileType;

  public ReportExternalLinkParams() {
  }

  public ReportExternalLinkParams(String fileType) {
    this.fileType = fileType;
  }
}
