/*
 * Holds one metadata change record of the Workbench as a plain data object, with one getter and
 * setter pair per field. Each field carries an NwDataField key, and several keys differ from the
 * Java name, so type is MetadataObjectType, status is MetadataObjectChangeState, family is
 * SystemGroup and module is ProductModule. Equality and hashing use eleven of the fifteen fields
 * and leave out modifiedDate, modifiedBy, family and module, so two records that differ only in
 * those count as the same. toString prints thirteen fields, the eleven compared ones plus
 * modifiedBy and modifiedDate.
 */
package net.sysaza.dataaccess.objectlifecycle.workbench;

import java.util.Objects;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Represents metadata change record in the Workbench
 * 
 */
@NwDataEnabled
public class WorkbenchMetadataChange extends NwGenericObject {

    @NwDataField(key = "BranchLifecycle")
    private String branchLifecycle;
    @NwDataField(key = "ObjectChangeLifecycle")
    private String objectChangeLifecycle;
    /**
     * Stored under MetadataObjectType, so code that reads raw data must use that key rather than
     * "type".
     */
    @NwDataField(key = "MetadataObjectType")
    private String type;
    @NwDataField(key = "MetadataObjectName")
    private String name;
    /**
     * Kept as a String, so no date parsing or validation happens in this class.
     */
    @NwDataField(key = "WorkbenchModifiedObjectDateTime")
    private String modifiedDate;
    @NwDataField(key = "WorkbenchModifiedObjectBy")
    private String modifiedBy;
    @NwDataField(key = "MetadataObjectChangeType")
    private String changeType;
    /**
     * The status field maps to MetadataObjectChangeState, not to a key named after "status".
     */
    @NwDataField(key = "MetadataObjectChangeState")
    private String status;
    @NwDataField(key = "MetadataCategory")
    private String category;
    @NwDataField(key = "ObjectNwId")
    private String objectNwId;
    @NwDataField(key = "nwHeaderId")
    private String nwHeaderId;
    /**
     * Primitive boolean, so a record whose data never sets this field reads as false rather than
     * null.
     */
    @NwDataField(key = "WorkbenchNewObject")
    private boolean newObject;
    @NwDataField(key = "CopyToBase")
    private boolean copyToBase;
    /**
     * Stored under SystemGroup. It is not part of equals, hashCode or toString.
     */
    @NwDataField(key = "SystemGroup")
    private String family;
    /**
     * Stored under ProductModule. Like family, it is left out of equals, hashCode and toString.
     */
    @NwDataField(key = "ProductModule")
    private String module;

    public String getBranchLifecycle() {
        return branchLifecycle;
    }

    public void setBranchLifecycle(String branchLifecycle) {
        this.branchLifecycle = branchLifecycle;
    }

    public String getObjectChangeLifecycle() {
        return objectChangeLifecycle;
    }

    public void setObjectChangeLifecycle(String objectChangeLifecycle) {
        this.objectChangeLifecycle = objectChangeLifecycle;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getObjectNwId() {
        return objectNwId;
    }

    public void setObjectNwId(String objectNwId) {
        this.objectNwId = objectNwId;
    }

    public String getNwHeaderId() {
        return nwHeaderId;
    }

    public void setNwHeaderId(String nwHeaderId) {
        this.nwHeaderId = nwHeaderId;
    }

    /**
     * Returns false by default, because the field is primitive and never null.
     */
    public boolean isNewObject() {
        return newObject;
    }

    public void setNewObject(boolean newObject) {
        this.newObject = newObject;
    }

    public boolean isCopyToBase() {
        return copyToBase;
    }

    public void setCopyToBase(boolean copyToBase) {
        this.copyToBase = copyToBase;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass is never equal to a plain
     * WorkbenchMetadataChange, even with identical fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WorkbenchMetadataChange that = (WorkbenchMetadataChange) o;
        // Compares eleven fields with null-safe Objects.equals, so two nulls match. The two
        // booleans are boxed for the call, which still compares them by value.
        return Objects.equals(branchLifecycle, that.branchLifecycle) &&
               Objects.equals(objectChangeLifecycle, that.objectChangeLifecycle) &&
               Objects.equals(type, that.type) &&
               Objects.equals(name, that.name) &&
               Objects.equals(status, that.status) &&
               Objects.equals(changeType, that.changeType) &&
               Objects.equals(category, that.category) &&
               Objects.equals(objectNwId, that.objectNwId) &&
               Objects.equals(nwHeaderId, that.nwHeaderId) &&
               Objects.equals(newObject, that.newObject) &&
               Objects.equals(copyToBase, that.copyToBase);
    }

    /**
     * Hashes exactly the eleven fields that equals compares. If a field is added to one method, it
     * must be added to the other, or equal objects could hash differently in sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(branchLifecycle,
                objectChangeLifecycle,
                type,
                name,
                status,
                changeType,
                category,
                objectNwId,
                nwHeaderId,
                newObject,
                copyToBase);
    }

    @Override
    public String toString() {
        // Builds a multi-line string with one "name= value" line per field. It includes modifiedBy
        // and modifiedDate, which equals ignores, and leaves out family and module.
        return "WorkbenchMetadataChange {\n" +
                "  branchLifecycle= " + branchLifecycle + "',\n" +
                "  objectChangeLifecycle= " + objectChangeLifecycle + "',\n" +
                "  type= " + type + "',\n" +
                "  name= " + name + "',\n" +
                "  modifiedBy= " + modifiedBy + "',\n" +
                "  modifiedDate= " + modifiedDate + "',\n" +
                "  status= " + status + "',\n" +
                "  changeType= " + changeType + "',\n" +
                "  category= " + category + "',\n" +
                "  objectNwId= " + objectNwId + "',\n" +
                "  nwHeaderId= " + nwHeaderId + "',\n" +
                "  newObject= " + newObject + "',\n" +
                "  copyToBase= " + copyToBase + "'\n" +
                '}';
    }

}
