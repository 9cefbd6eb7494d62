/*
 * Statuses persist as their display strings. of maps a string back through an exact,
 * case-sensitive lookup, and returns null for null, empty or unknown strings.
 */
package net.sysaza.dataaccess.autofields;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public enum AutomaticNumberStatus {
  NEW("New"),
  NOT_USED("Not Used"),
  IN_USE("In Use");

  private static final Map<String, AutomaticNumberStatus> ENUM_MAP;

  static {
    // toUnmodifiableMap throws on duplicate keys, so the display strings must stay distinct.
    ENUM_MAP = Arrays.stream(AutomaticNumberStatus.values())
        .collect(Collectors.toUnmodifiableMap(AutomaticNumberStatus::getValue, t -> t));
  }

  private final String value;

  AutomaticNumberStatus(String value) {
    this.value = value;
  }

  @NwDataEnumValueFrom
  public String getValue() {
    return value;
  }

  @NwDataEnumValueOf
  public static @Nullable AutomaticNumberStatus of(String value) {
    if (StringUtils.isEmpty(value)) {
      return null;
    } else return ENUM_MAP.get(value);
  }

  @Override
  public String toString(){
    return getValue();
  }

}
