/*
 * Pairs each report-related table name with the BdmType of the store that holds it.
 * ReportExecutions and ReportEngineArtifacts are TENANT, and Reports is TENANTCORE.
 */
package net.sysaza.reporting;

import java.util.AbstractMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;

public class ReportDbConstants {

  public static final Map.Entry<String, BdmType> REPORT_EXECUTIONS_TABLE_DB_ENTRY = new AbstractMap.SimpleEntry<>("ReportExecutions", BdmType.TENANT);
  public static final Map.Entry<String, BdmType> REPORTS_TABLE_DB_ENTRY = new AbstractMap.SimpleEntry<>("Reports", BdmType.TENANTCORE);
  public static final Map.Entry<String, BdmType> REPORT_ENGINE_ARTIFACTS_TABLE_DB_ENTRY = new AbstractMap.SimpleEntry<>("ReportEngineArtifacts", BdmType.TENANT);

  private ReportDbConstants() {
  }
}
