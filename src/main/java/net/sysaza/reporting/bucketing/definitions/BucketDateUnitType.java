/*
 * Maps the two stored date units, "Days" and "Weeks", to enum constants and back, through a lookup
 * map built once from the constants.
 */
package net.sysaza.reporting.bucketing.definitions;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum BucketDateUnitType {

  DAYS("Days"),
  WEEKS("Weeks");

  private static final Map<String, BucketDateUnitType> ENUMS_BY_LOOKUP_KEY = Stream.of(values())
          .collect(Collectors.toUnmodifiableMap(BucketDateUnitType::getLookupKey, type -> type));

  private final String lookupKey;

  BucketDateUnitType(String lookupKey) {
    this.lookupKey = lookupKey;
  }

  @NwDataEnumValueFrom
  public String getLookupKey() {
    return this.lookupKey;
  }

  @NwDataEnumValueOf
  public static BucketDateUnitType fromLookupKey(String lookupKey) {
    return lookupKey == null ? null : ENUMS_BY_LOOKUP_KEY.get(lookupKey);
  }
}
