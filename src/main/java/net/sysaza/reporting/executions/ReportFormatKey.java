package net.sysaza.reporting.executions;

/**
 * A key identifying a report section in a particular format
 */
public record ReportFormatKey(ReportSettingFormat.ReportSection reportSection, ReportSettingFormat.Selector selector) {
}
