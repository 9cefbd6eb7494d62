/*
 * Value key combining lookup name, core database, tenant and language, so a cached entry is found
 * only when all four match. Fields are set once in the constructor and have no setters. equals
 * compares each field with StringUtils.equals, so two nulls count as equal. hashCode hashes the
 * same four fields, which keeps equal keys in the same hash bucket.
 */
package net.sysaza.dataaccess;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class LookupCacheKey {
    private String lookupName;
    private String coreDb;
    private String tenant;
    private String language;

    public LookupCacheKey(String lookupName, String coreDb, String tenant, String language) {
        this.lookupName = lookupName;
        this.coreDb = coreDb;
        this.tenant = tenant;
        this.language = language;
    }

    public String getLookupName() {
        return lookupName;
    }

    public String getCoreDb() {
        return coreDb;
    }

    public String getTenant() {
        return tenant;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain key.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        LookupCacheKey key = (LookupCacheKey) other;
        if (!StringUtils.equals(lookupName, key.lookupName)) {
            return false;
        }
        if (!StringUtils.equals(coreDb, key.coreDb)) {
            return false;
        }
        if (!StringUtils.equals(tenant, key.tenant)) {
            return false;
        }
        return StringUtils.equals(language, key.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lookupName, coreDb, tenant, language);
    }
}
