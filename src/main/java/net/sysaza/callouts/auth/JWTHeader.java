/*
 * Holds one header row of a JWToken record. getValue works like JWTClaim's: type "SYSTEM" resolves
 * systemValue through SystemValueManager on each call, and any other type unwraps the stored
 * value.
 */
package net.sysaza.callouts.auth;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

@NwDataEnabled
public class JWTHeader
{
    @NwDataField(key = "JWTHeaderName", type = NwDataFieldType.TEXT, required = true)
    String name;
    /**
     * Same data keys as JWTClaim's type and system value fields.
     */
    @NwDataField(key = "JWTValueType", type = NwDataFieldType.TEXT, required = true)
    String type;
    @NwDataField(key = "JWTHeaderValue", type = NwDataFieldType.OBJECT)
    NwChameleonObject value;
    @NwDataField(key = "JWTSystemValue", type = NwDataFieldType.TEXT)
    String systemValue;

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public Object getValue(final NwContext context) throws NwException
    {
        // Exact, case-sensitive match; every other type string takes the stored-value branch.
        if ("SYSTEM".equals(type))
        {
            return SystemValueManager.get(context, systemValue);
        }
        else
        {
            return value.getValue();
        }
    }
}
