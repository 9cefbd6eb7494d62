package net.sysaza.reporting.types;

import net.sysaza.reporting.api.types.ZnwReportDetailType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A detail for the znwreport field
 */
@NwDataEnabled
public class ZnwReportDetail {

  /** The type of the report */
  @NwDataField(key = "type", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
  private ZnwReportDetailType type;

  /** Indicates if the report is cached */
  @NwDataField(key = "cached")
  private boolean cached = false;

  /** A URI to a resource */
  @NwDataField(key = "resource")
  private String resource;

  /** Indicates if the report is scheduled */
  @NwDataField(key = "scheduled")
  private boolean scheduled = false;

  /**
   * Gets the type of the report
   *
   * @return The type of the report
   */
  public ZnwReportDetailType getType() {
    // May be null if the source document had no type, or if conversion did not produce a value.
    return this.type;
  }

  /**
   * Sets the type of the report
   *
   * @param type The type of the report
   */
  public void setType(final ZnwReportDetailType type) {
    this.type = type;
  }

  /**
   * Indicates if the report is cached
   *
   * @return Indicates if the report is to be cached
   */
  public boolean isCached() {
    return this.cached;
  }

  /**
   * Sets if the report should be cached
   *
   * @param cached {@code true} if the report should be cached
   */
  public void setCached(final boolean cached) {
    this.cached = cached;
  }

  /**
   * Gets the URI of the resource
   *
   * @return THe URI of the resource
   */
  public String getResource() {
    return this.resource;
  }

  /**
   * Sets the URI to the resource
   *
   * @param resource A URI to the resource
   */
  public void setResource(final String resource) {
    this.resource = resource;
  }

  /**
   * Indicates if this report is scheduled
   *
   * @return {@code true} if the report should be scheduled
   */
  public boolean isScheduled() {
    return this.scheduled;
  }

  /**
   * Sets if the report should be scheduled
   *
   * @param scheduled {@code true} if the report should be scheduled
   */
  public void setScheduled(final boolean scheduled) {
    this.scheduled = scheduled;
  }

  /**
   * Gets the details for a report
   *
   * @param doc A description of the report in a document
   * @return The report details
   * @throws NwException An error occurred
   */
  public static ZnwReportDetail getDetail(final Document doc) throws NwException {
    // The cast is needed because the utility returns a general object; conversion failures surface
    // as NwException.
    return NwDataUtils.documentToObject(ZnwReportDetail.class, doc);
  }

  @Override
  public String toString() {
    // An unset type is written as null.
    return new Document("type", this.type == null ? null : this.type.toString())
      .append("cached", this.cached)
      .append("resource", this.resource)
      .append("scheduled", this.scheduled)
      .toJson();
  }
}
