/*
 * Record bound to a role's stored fields through the NwDataField keys, holding the raw permission,
 * zone and menu lists. Its helpers turn these lists into name sets through StreamUtils.safeStream
 * and give a non-null menu list, so callers get collections rather than the raw documents.
 */
package net.sysaza.authorization;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.StreamUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public record Role(@NwDataField(key = "Role", type = NwDataFieldType.TEXT) String roleName,
                   @NwDataField(key = "PermissionsList", type = NwDataFieldType.OBJECT) List<Document> permissions,
                   @NwDataField(key = "znwServerZones", type = NwDataFieldType.OBJECT) List<Document> zones,
                   @NwDataField(key = "MenuRole", type = NwDataFieldType.OBJECT) List<AllowedMenus> allowedMenus)
{
  @NonNull
  Set<String> getPermissionNames()
  {
    // Duplicate permission names collapse into one; an entry without a Permission string is logged
    // with the role name and then dropped.
    return StreamUtils.safeStream(permissions)
            .map(entry -> entry.getString("Permission"))
            .peek(permissionName ->
            {
              if (permissionName == null)
              {
                NwServerLogger.warning(() -> "Found null %1s in Role: %2s.  Filtering from list.".formatted("Permission", roleName));
              }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
  }

  @NonNull
  Set<String> getZoneNames()
  {
    // Duplicate zone names collapse into one set entry.
    return StreamUtils.safeStream(zones)
            .map(entry -> entry.getString("Zone"))
            .collect(Collectors.toSet());
  }

  @NonNull
  List<AllowedMenus> getAllowedMenus()
  {
    // A role stored without menus yields an empty list instead of null.
    return Objects.requireNonNullElse(allowedMenus, Collections.emptyList());
  }


}
