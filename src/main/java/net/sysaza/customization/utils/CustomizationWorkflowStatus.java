package net.sysaza.customization.utils;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;

/**
 * Class to implement a customization specific workflow status enum
 * for workflow report.
 *
 */
public class CustomizationWorkflowStatus {

  /**
   * Field doc key.
   */
  public static final String WF_CUSTOM_STATUS = "WorkflowCustomStatus";

  /**
   * Status options for record when updating or creating.
   */
  public enum CustomWorkflowStatusEnum {
    UPTODATE("UPTODATE"),
    UPDATENEEDED("UPDATENEEDED"),
    UPDATEINPROG("UPDATEINPROG"),
    ARCHIVE("ARCHIVE"),
    READYTOREVIEW("READYTOREVIEW"),
    LOCKED("LOCKED"),
    /**
     * INVALID maps to the empty string, so an empty stored status resolves to INVALID through the
     * map as well as through the default.
     */
    INVALID("");

    /**
     * toUnmodifiableMap throws on duplicate keys, so every constant needs a distinct value string.
     */
    private static final Map<String, CustomWorkflowStatusEnum> valuesMap = Stream.of(values())
        .collect(Collectors.toUnmodifiableMap(CustomWorkflowStatusEnum::getValue, type -> type));

    private final String value;

    CustomWorkflowStatusEnum(String value) {
      this.value = value;
    }

    public static CustomWorkflowStatusEnum getEnum(String value) {
      // Unknown or null strings become INVALID instead of throwing, unlike valueOf.
      return value != null ? valuesMap.getOrDefault(value, INVALID) : INVALID;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Method to update the custom status of a document.
   *
   * @param status The custom status.
   * @param doc    The document to update.
   */
  public static void setSpecificStatus(
      CustomWorkflowStatusEnum status, Document doc) {
    // Stores the string value, not the enum name; for INVALID that is an empty string.
    doc.put(CustomizationWorkflowStatus.WF_CUSTOM_STATUS, status.getValue());
  }
}
