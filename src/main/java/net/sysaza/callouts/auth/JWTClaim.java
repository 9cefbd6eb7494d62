/*
 * Holds one claim row of a JWToken record, filled by the data layer from the keys defined at the
 * end of the class. getValue returns either a system value looked up by name at call time or the
 * stored value. tokenIsAlias and aliasName let ExtEndptJWTAuth take the value from request data
 * instead.
 */
package net.sysaza.callouts.auth;

import java.util.Objects;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class JWTClaim
{
    @NwDataField(key = JWT_CLAIM_NAME, type = NwDataFieldType.TEXT, required = true)
    String name;
    @NwDataField(key = JWT_VALUE_TYPE, type = NwDataFieldType.TEXT, required = true)
    String type;
    @NwDataField(key = JWT_CLAIM_VALUE, type = NwDataFieldType.OBJECT)
    NwChameleonObject value;
    @NwDataField(key = JWT_SYSTEM_VALUE, type = NwDataFieldType.TEXT)
    String systemValue;

    /**
     * A primitive, so it is false unless the record sets it.
     */
    @NwDataField(key = TOKEN_IS_ALIAS, type = NwDataFieldType.TRUEFALSE)
    boolean tokenIsAlias;

    @NwDataField(key = ALIAS_NAME, type = NwDataFieldType.TEXT)
    String aliasName;

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    /**
     * The type check is exact and case-sensitive: only "SYSTEM" reads systemValue, and any other
     * type, such as "system", uses the stored value. A null stored value then raises a
     * NullPointerException with the message below.
     */
    public Object getValue(@NonNull final NwContext context) throws NwException
    {
        if ("SYSTEM".equals(type))
        {
            return SystemValueManager.get(context, systemValue);
        }
        else
        {
            Objects.requireNonNull(value, "Value shouldn't be null when trying to access it for JWTClaim");
            return value.getValue();
        }
    }
    /**
     * Data keys used by the field annotations above; JWT_VALUE_TYPE and JWT_SYSTEM_VALUE match the
     * keys JWTHeader uses.
     */
    public static final String TOKEN_IS_ALIAS = "TokenIsAlias";
    public static final String JWT_CLAIM_NAME = "JWTClaimName";
    public static final String JWT_VALUE_TYPE = "JWTValueType";
    public static final String JWT_CLAIM_VALUE = "JWTClaimValue";
    public static final String JWT_SYSTEM_VALUE = "JWTSystemValue";
    public static final String ALIAS_NAME = "AliasName";

    public boolean isTokenAlias()
    {
        return tokenIsAlias;
    }

    public String getAliasName()
    {
        return aliasName;
    }
}
