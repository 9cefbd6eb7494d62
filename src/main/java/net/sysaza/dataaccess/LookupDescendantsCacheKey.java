/*
 * Value key made of a core database name and a tenant, both set once in the constructor. equals
 * requires the same concrete class and compares both fields with StringUtils.equals, so nulls
 * match nulls. hashCode uses the same two fields, which keeps it consistent with equals.
 */
package net.sysaza.dataaccess;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class LookupDescendantsCacheKey {
    private String coreDb;
    private String tenant;

    public LookupDescendantsCacheKey(String coreDb, String tenant) {
        this.coreDb = coreDb;
        this.tenant = tenant;
    }

    public String getCoreDb() {
        return coreDb;
    }

    public String getTenant() {
        return tenant;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LookupDescendantsCacheKey that = (LookupDescendantsCacheKey) o;
        return StringUtils.equals(coreDb, that.coreDb) && StringUtils.equals(tenant, that.tenant);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coreDb, tenant);
    }
}
