/*
 * Serves as a cache key for an application language pack. Its identity is generation zone, tenant,
 * app, lifecycle and language, and equals and hashCode use only these. Transient fields carry the
 * context, family, module and app data to whoever builds the pack. prepare drops those transient
 * fields so that only identity data stays on a stored key. Serialization also leaves out the
 * transient fields, so a key that has been deserialized has them set to null.
 */
package net.sysaza.globalization;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AppLanguagePackCacheKey implements Serializable, NextworldCacheKey {

    private String generationZone;
    private String tenant;
    private String app;
    private String lifecycle;
    private String language;
    private transient String family;
    private transient String module;
    private transient Document appData;
    private transient NwContext nwCtx;

    public AppLanguagePackCacheKey(
            NwContext nwCtx,
            String appIn,
            String languageIn,
            String family,
            String module,
            Document appData
    ) {
        // The context is required because zone, tenant and lifecycle are read from it; a null
        // context fails here with the given message.
        Objects.requireNonNull(nwCtx, "Context cannot be null for the AppLanguagePackCacheKey constructor." );
        this.generationZone = nwCtx.getZoneData().getGenerationZoneKey();
        this.tenant = nwCtx.getTenant();
        this.app = appIn;
        this.lifecycle = nwCtx.getLifecycle();
        this.language = languageIn;
        this.nwCtx = nwCtx;
        // Transient fields, only used in transit, not part of the hash key identity. CONSIDER dependencies before changing any of these.
        this.family = family;
        this.module = module;
        this.appData = appData;
    }

    /**
     * This constructor takes identity values directly and leaves every transient field null, which
     * suits lookups that need no build data.
     */
    public AppLanguagePackCacheKey(
            String tenant,
            String generationZone,
            String lifecycle,
            String langIn,
            String appIn
    ) {
        this.generationZone = generationZone;
        this.tenant = tenant;
        this.app = appIn;
        this.lifecycle = lifecycle;
        this.language = langIn;
    }

    /**
     * The transient getters return null after this call, so read any build data before calling it.
     */
    public void prepare() { // Drops the transient data that is not part of the key identity
        this.clearCtx();
        this.clearAppData();
        this.clearFamily();
        this.clearModule();
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing with getClass means an instance of a subclass is never equal to this class.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        AppLanguagePackCacheKey key = (AppLanguagePackCacheKey) other;

        // StringUtils.equals is null-safe, so two keys with null in the same field still match.
        if (!StringUtils.equals(this.generationZone, key.generationZone)){return false;}
        if (!StringUtils.equals(this.tenant, key.tenant)){return false;}
        if (!StringUtils.equals(this.app, key.app)){return false;}
        if (!StringUtils.equals(this.lifecycle, key.lifecycle)){return false;}

        return StringUtils.equals(this.language, key.language);
    }

    @Override
    public int hashCode() {
        // This hashes the same five fields that equals compares, so equal keys produce equal
        // hashes.
        return Objects.hash(
                generationZone,
                tenant,
                app,
                lifecycle,
                language
        );
    }

    public void clearAppData(){ this.appData = null; }
    public void clearModule(){ this.module = null; }
    public void clearFamily(){ this.family = null; }
    public String getModule(){ return this.module; }
    public Document getAppData(){ return this.appData; }
    public void clearCtx(){ this.nwCtx = null; }
    public NwContext getNwCtx(){ return this.nwCtx; }
    public String getFamily(){ return this.family; }
    public String getGenerationZone(){ return this.generationZone;}
    public String getTenant(){ return this.tenant;}
    public String getApp(){ return this.app;}
    public String getLifecycle(){ return this.lifecycle;}
    public String getLanguage(){ return this.language;}
    /**
     * The setters change identity fields, so changing one after the key is placed in a hash-based
     * cache changes its hash and the entry can no longer be found under it.
     */
    public void setGenerationZone(String zoneIn){ this.generationZone = zoneIn; }
    public void setTenant(String tenantIn){ this.tenant = tenantIn;}
    public void setApp(String appIn){ this.app = appIn; }
    public void setLifecycle(String lifecycleIn){ this.lifecycle = lifecycleIn;}
    public void setLanguage(String langIn){ this.language = langIn;}

}
