/*
 * Maps stored type strings to constants through VALUES_MAP. A null or empty string gives FILE; any
 * other unmatched string throws UNKNOWN_ATTACHMENT_TYPE.
 */
package net.sysaza.dataaccess.attachment;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum AttachmentType {
  FILE("File"),
  EXTERNAL_LINK("ExternalLink");

  private static final Map<String, AttachmentType> VALUES_MAP = Stream.of(values())
      .collect(Collectors.toUnmodifiableMap(AttachmentType::getValue, type -> type));

  private final String value;

  AttachmentType(@NonNull String value) {
    this.value = Objects.requireNonNull(value, "value must not be null");
  }

  /**
   * Matching is exact: "File" gives FILE, but "file" throws.
   */
  public static @NonNull AttachmentType of(@Nullable String value) {
    if (StringUtils.isEmpty(value)) {
      return FILE;
    }
    return Optional.ofNullable(VALUES_MAP.get(value))
        .orElseThrow(() -> new NwAttachmentException(AttachmentErrorCode.UNKNOWN_ATTACHMENT_TYPE, value));
  }

  public String getValue() {
    return value;
  }

}
