/*
 * Data-enabled record with one required text field, userName, stored under the UserName key.
 */
package net.sysaza.authentication;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public record BlackListedUser(
     @NwDataField(key = AuthConstants.USER_NAME, required = true, type = NwDataFieldType.TEXT) @NonNull String userName
)
{
}
