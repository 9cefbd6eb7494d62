package net.sysaza.reporting.api.types;

/**
 * Formats a report execution can be exported to; the lower-case name is the file extension.
 * NWJSON is the report's data as the server's own JSON document, JSON the exporter's JSON.
 */
public enum ReportOutputType {
    /**
     * Declaration order sets the default export order. Names are lower-cased into extensions, e.g.
     * "xlsx".
     */
    PDF, HTML, CSV, XLSX, DOCX, JSON, NWJSON
}
