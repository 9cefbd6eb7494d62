package net.sysaza.logicblocks.components.text;

/**
 * System values of text components, read from the context of the running logic block.
 */
public enum TextSystemType {
    USER_LANGUAGE("UserLanguage"),
    TENANT_LANGUAGE("TenantLanguage"),
    USER_NAME("UserName"),
    USER_DIRECTORY_ID("UserDirectoryId"),
    /**
     * Matching is on the whole written name, so "UserOrgUnitId" gives OLD_USER_ORG_UNIT_ID and
     * never TRANSACTIONAL_USER_ORG_UNIT_ID.
     */
    DEFAULT_USER_COMPANY_ID("nwsvDefaultUserCompanyId"),
    DEFAULT_USER_ORG_UNIT_ID("nwsvDefaultUserOrgUnitId"),
    OLD_USER_ORG_UNIT_ID("UserOrgUnitId"),
    OVERRIDE_USER_COMPANY_ID("nwsvOverrideUserCompanyId"),
    OVERRIDE_USER_ORG_UNIT_ID("nwsvOverrideUserOrgUnitId"),
    TRANSACTIONAL_USER_COMPANY_ID("nwsvUserCompanyId"),
    TRANSACTIONAL_USER_ORG_UNIT_ID("nwsvUserOrgUnitId"),
    NAMESPACE("Namespace"),
    TENANT_TIME_ZONE("TenantTimeZone");

    private final String type;

    TextSystemType(String type) {
        this.type = type;
    }

    /**
     * @return the system value's name, as written in logic blocks
     */
    public String getType() {
        return type;
    }

    /**
     * @return the system value of the name, ignoring case, or null for an unknown name
     */
    public static TextSystemType getTypeName(String name) {
        // The constant name does not match, so "TRANSACTIONAL_USER_COMPANY_ID" gives null while
        // "nwsvusercompanyid" matches. Null also gives null.
        for (TextSystemType value : values()) {
            if (value.type.equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
