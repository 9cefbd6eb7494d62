package net.sysaza.reporting.types;

import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

/**
 * A description of a report
 */
public class ReportObjectDescription extends MetadataObjectDescriptionBase<Report> {

}
