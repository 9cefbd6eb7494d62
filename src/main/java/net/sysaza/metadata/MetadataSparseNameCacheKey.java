/*
 * Cache key made of a metadata name and a tenant. Equality and hashing use both fields, so the
 * same name under different tenants gives distinct keys.
 */
package net.sysaza.metadata;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;

class MetadataSparseNameCacheKey implements Serializable, NextworldCacheKey
{
    private final String name;
    private final String tenant;

    public MetadataSparseNameCacheKey(final String name, final String tenant)
    {
        this.name = name;
        this.tenant = tenant;
    }

    public String getName()
    {
        return name;
    }

    public String getTenant()
    {
        return tenant;
    }

    @Override
    public boolean equals(final Object other)
    {
        if(this == other)
        {
            return true;
        }
        // The exact class check means an instance of any subclass never equals this key.
        if(other == null || getClass() != other.getClass())
        {
            return false;
        }
        final MetadataSparseNameCacheKey key = (MetadataSparseNameCacheKey) other;
        // StringUtils.equals treats two nulls as equal, which matches Objects.hash accepting null
        // fields.
        return StringUtils.equals(name, key.name) && StringUtils.equals(tenant, key.tenant);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, tenant);
    }
}
