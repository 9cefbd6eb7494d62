package net.sysaza.dataaccess;

/**
 * Storage category of a table (the SchemaCategory of its table schema). Each category has an
 * audit and an archive companion whose schemas carry the "_audit" and "_archive" suffixes.
 * toString gives the constant name; getValue gives the category name stored in SchemaCategory.
 */
public enum BdmType {
    TENANT("Tenant"),
    TENANT_AUDIT("TenantAudit"),
    TENANT_ARCHIVE("TenantArchive"),
    TENANTCORE("TenantCore"),
    TENANTCORE_AUDIT("TenantCoreAudit"),
    TENANTCORE_ARCHIVE("TenantCoreArchive"),
    TENANTCOREADMIN("TenantCoreAdmin"),
    TENANTCOREADMIN_AUDIT("TenantCoreAdminAudit"),
    TENANTCOREADMIN_ARCHIVE("TenantCoreAdminArchive"),
    COREADMIN("CoreAdmin"),
    COREADMIN_AUDIT("CoreAdminAudit"),
    COREADMIN_ARCHIVE("CoreAdminArchive"),
    CLOUDAUTH("CloudAuth"),
    CLOUDAUTH_AUDIT("CloudAuthAudit"),
    CLOUDAUTH_ARCHIVE("CloudAuthArchive"),
    CLOUDAUTHCORE("CloudAuthCore"),
    CLOUDAUTHCORE_AUDIT("CloudAuthCoreAudit"),
    CLOUDAUTHCORE_ARCHIVE("CloudAuthCoreArchive"),
    CLOUDADMIN("CloudAdmin"),
    CLOUDADMIN_AUDIT("CloudAdminAudit"),
    CLOUDADMIN_ARCHIVE("CloudAdminArchive"),
    CLOUDTENANTADMIN("CloudTenantAdmin"),
    CLOUDTENANTADMIN_AUDIT("CloudTenantAdminAudit"),
    CLOUDTENANTADMIN_ARCHIVE("CloudTenantAdminArchive"),
    CLOUDCOREADMIN("CloudCoreAdmin"),
    CLOUDCOREADMIN_AUDIT("CloudCoreAdminAudit"),
    CLOUDCOREADMIN_ARCHIVE("CloudCoreAdminArchive"),
    CLOUDNATE("CloudNate"),
    CLOUDNATE_AUDIT("CloudNateAudit"),
    CLOUDNATE_ARCHIVE("CloudNateArchive"),
    /**
     * No category; shares the tenant schema.
     */
    NOTYPE("");

    private final String value;

    BdmType(String value) {
        this.value = value;
    }

    /**
     * @return the category name as stored in SchemaCategory, e.g. "TenantCore"
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the audit companion of this category; audit, archive and NOTYPE give themselves
     */
    public BdmType getAuditType() {
        return companion("_AUDIT");
    }

    /**
     * @return the archive companion of this category; audit, archive and NOTYPE give themselves
     */
    public BdmType getArchiveType() {
        return companion("_ARCHIVE");
    }

    private BdmType companion(String suffix) {
        // Audit, archive and NOTYPE return themselves, e.g. TENANT_AUDIT.getArchiveType() gives
        // TENANT_AUDIT, not an archive type.
        if (this == NOTYPE || name().endsWith("_AUDIT") || name().endsWith("_ARCHIVE")) {
            return this;
        }
        // Built from the constant name, e.g. TENANTCORE with "_AUDIT" gives TENANTCORE_AUDIT.
        // Every base constant needs both companions declared, or valueOf throws
        // IllegalArgumentException.
        return valueOf(name() + suffix);
    }

    /**
     * Converts a SchemaCategory value, ignoring case, e.g. "TenantCore" gives TENANTCORE. The
     * constant name is accepted too. Null, empty and unknown values give NOTYPE.
     */
    public static BdmType convertType(String type) {
        if (type == null || type.isEmpty()) {
            return NOTYPE;
        }
        // Both the stored value and the constant name are accepted, e.g. "tenantaudit" and
        // "tenant_audit" both give TENANT_AUDIT. The first match in declaration order wins.
        for (BdmType bdmType : values()) {
            if (bdmType.value.equalsIgnoreCase(type) || bdmType.name().equalsIgnoreCase(type)) {
                return bdmType;
            }
        }
        // An unknown category gives NOTYPE and does not throw.
        return NOTYPE;
    }
}
