/*
 * Identifies a cached opt-in flag by feature id, zone and lifecycle. Equality covers all three
 * fields, so keys built separately find the same entry.
 */
package net.sysaza.optin;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;

public class OptInFeatureImplCacheKey implements Serializable, NextworldCacheKey {
    
    private String featureId;
    private String zone;
    private String lifecycle;
    
    OptInFeatureImplCacheKey(String zone, String featureId, String lifecycle) {
    	this.zone = zone;
    	this.featureId = featureId;
    	// Null, empty and whitespace-only lifecycles all become the empty string, so null and "  "
    	// give equal keys.
    	if (StringUtils.isEmpty(lifecycle) || StringUtils.isBlank(lifecycle)) {
    		this.lifecycle = "";
    	}
    	else {
    		this.lifecycle = lifecycle;
    	}
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        OptInFeatureImplCacheKey key = (OptInFeatureImplCacheKey) other;
        return StringUtils.equals(featureId, key.featureId)
                && StringUtils.equals(zone, key.zone)
                && StringUtils.equals(lifecycle, key.lifecycle);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(
        		featureId,
        		zone,
        		lifecycle);
    }

	public String getLifecycle() {
		return lifecycle;
	}
	
	/**
	 * Changes the hash code, so it must only be used on a lookup key, never on one already stored
	 * in the cache.
	 */
	public void setLifecycleEmpty() {
		lifecycle = "";
	}
	
	public String getFeature() {
		return featureId;
	}
}
