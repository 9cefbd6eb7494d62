package net.sysaza.dataaccess.objectlifecycle;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Enumeration that defines possible validation status values for a merge request object.
 */
@SuppressWarnings("java:S115")
public enum MergeRequestValidationStatus {
  ERROR("ERROR"),

  READY("READY"),

  SUCCESS("SUCCESS"),

  HARD_ERROR("HARDERROR"),

  EMPTY("");

  /**
   * Keyed by the serialized string from toString, not the constant name, so HARD_ERROR is looked
   * up as "HARDERROR". Serialized values must stay unique or building the map fails at class load.
   */
  private static final Map<String, MergeRequestValidationStatus> VALIDATE_STATUS_MAP = Arrays.stream(
      values()).collect(Collectors.toUnmodifiableMap(MergeRequestValidationStatus::toString, validationStatus -> validationStatus));

  private final String status;

  MergeRequestValidationStatus(final @Nullable String status) {
    this.status = status;
  }

  @NwDataEnumValueOf
  public static @NonNull MergeRequestValidationStatus valueOfDataTypeName(@Nullable String validationStatus) {
    // A null input maps to EMPTY through its empty serialized value; any other unknown string,
    // including a differently cased one, throws.
    if (validationStatus == null) {
      validationStatus = EMPTY.toString();
    }
    MergeRequestValidationStatus mergeRequestValidationStatus = VALIDATE_STATUS_MAP.get(validationStatus); // when adding enum constants, simply add a row in the enum declaration and pass the serialized value by constructor; do not need additions here
    if (mergeRequestValidationStatus == null) {
      throw new IllegalArgumentException(String.format("No MergeRequestValidationStatus list lookup value '%s' exists", validationStatus));
    }

    return mergeRequestValidationStatus;
  }

  @Override
  public String toString() {
    return status;
  }
}
