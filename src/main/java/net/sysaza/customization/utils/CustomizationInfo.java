/*
 * Mutable holder for the data of one customization operation: context, table, BDM, base and custom
 * documents, ids, locked fields and pattern. Setters return this so calls can be chained. Nothing
 * is validated, so every field except lockedFields and forceSave stays null until set.
 */
package net.sysaza.customization.utils;

import java.util.HashSet;
import java.util.Set;

import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class CustomizationInfo {

    private NwContext nwCtx;
    private String table;
    private BdmProcessor bdm;
    private Document baseObject;
    private Document customObject;

    private String customObjectId;
    /**
     * Starts empty and only grows. getLockedFields returns this set itself, so changes made
     * through it affect the holder.
     */
    private Set<String> lockedFields = new HashSet<>();
    private String key;
    private String name;
    private String life;
    private CustomizationPatternInfo pattern;
    /**
     * False unless setForceSave(true) is called.
     */
    private boolean forceSave = false;

    public NwContext getNwCtx() {
        return nwCtx;
    }

    public String getTable() {
        return table;
    }

    public BdmProcessor getBdm() {
        return bdm;
    }

    /**
     * Returns the value given to setCustomObjectId.
     */
    public String getObjectId() {
        return customObjectId;
    }

    public Document getCustomObject() {
        return customObject;
    }

    public Set<String> getLockedFields() {
        return lockedFields;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getLife() {
        return life;
    }

    /**
     * Returns the document given to setBase.
     */
    public Document getBase() {
        return baseObject;
    }

    public CustomizationPatternInfo getPattern() {
        return pattern;
    }

    public boolean isForceSave() {
        return forceSave;
    }

    public CustomizationInfo setBase(Document baseDoc) {
        baseObject = baseDoc;
        return this;
    }

    public CustomizationInfo setNwCtx(NwContext nwCtx) {
        this.nwCtx = nwCtx;
        return this;
    }

    public CustomizationInfo setTable(String table) {
        this.table = table;
        return this;
    }

    public CustomizationInfo setBdm(BdmProcessor bdm) {
        this.bdm = bdm;
        return this;
    }

    public CustomizationInfo setCustomObjectId(String objectId) {
        this.customObjectId = objectId;
        return this;
    }

    public CustomizationInfo setCustomObject(Document customObject) {
        this.customObject = customObject;
        return this;
    }

    /**
     * Merges into the existing set, so repeated calls accumulate and duplicates collapse. A null
     * argument throws NullPointerException from addAll.
     */
    public CustomizationInfo addLockedFields(Set<String> lockedFields) {
        this.lockedFields.addAll(lockedFields);
        return this;
    }

    public CustomizationInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public CustomizationInfo setName(String name) {
        this.name = name;
        return this;
    }

    public CustomizationInfo setLife(String life) {
        this.life = life;
        return this;
    }

    public CustomizationInfo setPattern(CustomizationPatternInfo pattern) {
        this.pattern = pattern;
        return this;
    }

    public CustomizationInfo setForceSave(boolean forceSave) {
        this.forceSave = forceSave;
        return this;
    }
}
