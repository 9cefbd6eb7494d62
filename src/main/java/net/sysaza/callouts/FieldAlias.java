package net.sysaza.callouts;

import net.sysaza.callouts.auth.JWTClaim;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * One row of an endpoint's TokenAliasSubtable: a token claim alias and the request field that
 * supplies its value.
 */
@NwDataEnabled
public class FieldAlias {

    /**
     * The alias key is shared with JWTClaim.ALIAS_NAME so the row key and the claim name cannot
     * drift apart.
     */
    @NwDataField(key = JWTClaim.ALIAS_NAME, type = NwDataFieldType.TEXT, required = true)
    private String aliasName;

    /**
     * Both fields are marked required for NwDataUtils; the constructor leaves them unset until it
     * fills them.
     */
    @NwDataField(key = "FieldMappingName", type = NwDataFieldType.TEXT, required = true)
    private String fieldMappingName;

    /**
     * Required constructor by NwDataUtils.
     */
    public FieldAlias() {
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getFieldMappingName() {
        return fieldMappingName;
    }
}
