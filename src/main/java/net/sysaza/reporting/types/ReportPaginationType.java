package net.sysaza.reporting.types;

public enum ReportPaginationType {
  /**
   * Constants are lower case, so name() and valueOf match lower-case text.
   */
  master,
  report,
  group,
  ignore
}//end of ReportPaginationType
