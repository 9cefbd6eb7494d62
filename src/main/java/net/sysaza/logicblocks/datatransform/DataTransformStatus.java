/*
 * Lists data transform statuses, each with a stored string value that matches its constant name
 * except PROCESSING, stored as "PROC". toString gives that value and getEnumFromValue maps a value
 * back to its constant.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum DataTransformStatus {

  NEW("NEW"),
  PROCESSING("PROC"),
  SKIPPED("SKIPPED"),
  SUCCESS("SUCCESS"),
  WARNING("WARNING"),
  FAILURE("FAILURE");

  public final String value;

  DataTransformStatus(String value) {
    this.value = value;
  }

  /**
   * Built once from all constants; an unknown or null-free unmatched string such as "PROCESSING"
   * finds no entry and yields null.
   */
  private static final Map<String, DataTransformStatus> valueMap = Stream
      .of(DataTransformStatus.values())
      .collect(Collectors.toUnmodifiableMap(enumValue -> enumValue.value, enumValue -> enumValue));

  @NwDataEnumValueOf
  public static DataTransformStatus getEnumFromValue(String value) {
    return valueMap.get(value);
  }

  @Override
  public String toString() {
    return this.value;
  }

  /**
   * Only SUCCESS and FAILURE are terminal; NEW, PROCESSING, SKIPPED and WARNING are not, and a
   * null status returns false.
   */
  public static boolean isStatusTerminal(DataTransformStatus status) {
    final Set<DataTransformStatus> terminalStatuses = EnumSet.of(SUCCESS, FAILURE);
    return terminalStatuses.contains(status);
  }
}
