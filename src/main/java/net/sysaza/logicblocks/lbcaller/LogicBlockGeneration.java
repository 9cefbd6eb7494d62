/*
 * Maps one LogicBlocksGenerations row to Java through the NwDataField annotations, keyed uniquely
 * by the LogicBlock column. Most mapped fields are final; classBytes is the exception and can be
 * cleared after load. Tenant name, the system call-out flag and the loaded class are runtime-only
 * state set through setters. getMetadataSourcedFields lazily bundles the descriptive columns into
 * one MetadataSourcedFields value and caches it.
 */
package net.sysaza.logicblocks.lbcaller;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/*
 * A row in the LogicBlocksGenerations table. Iff the classBytes are set, then this object
 * describes a LogicBlock that could be recreated from the row here; else this just describes
 * something that exists regardless of whether we are able to instantiate it.
 */
@NwDataEnabled(table = "LogicBlocksGenerations", uniqueKey = "LogicBlock")
public final class LogicBlockGeneration extends NwGenericObject {
    /**
     * Required and used as the table's unique key, so two rows cannot share a logic block name.
     */
    @NwDataField(key = "LogicBlock", type = NwDataFieldType.TEXT, required = true)
    private final String ruleName;
    @NwDataField(key = "Zone", type = NwDataFieldType.TEXT, intern = true)
    private final String zone;
    @NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT, intern = true)
    private final String lifecycle;
    @NwDataField(key = "LbSnippetChecksum", type = NwDataFieldType.TEXT, intern = true)
    private final String checksum; // of the snippet source at time of build
    @NwDataField(key = "GenerationDate", type = NwDataFieldType.DATETIME)
    private final String genDate;
    @NwDataField(key = "GenerationStatus", type = NwDataFieldType.TEXT, intern = true)
    private final String generationStatus;
    @NwDataField(key = "ServerSource", type = NwDataFieldType.TEXT, intern = true)
    private final String serverSource;
    @NwDataField(key = "GitSource", type = NwDataFieldType.TEXT, intern = true)
    private final String gitSource;
    @NwDataField(key = "HostServerID", type = NwDataFieldType.TEXT, intern = true)
    private final String hostServerID;
    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT, intern = true)
    private final String family;
    @NwDataField(key = "PublicPrivate", type = NwDataFieldType.TEXT, intern = true)
    private final String publicPrivate;
    @NwDataField(key = "BlockType", type = NwDataFieldType.TEXT)
    private final LogicBlockType blockType;
    @NwDataField(key = "IsExtension", type = NwDataFieldType.TRUEFALSE)
    private final Boolean isExtension;
    @NwDataField(key = "IsLocalization", type = NwDataFieldType.TRUEFALSE)
    private final Boolean isLocalization;
    @NwDataField(key = "LogicBlockSecurityGroup", type = NwDataFieldType.TEXT, intern = true)
    private final String securityGroup;
    @NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT, intern = true)
    private final String tableSchema;
    @NwDataField(key = "FullyQualifiedName", type = NwDataFieldType.TEXT)
    private final String fullyQualifiedName;
    @NwDataField(key = "HandThrown", type = NwDataFieldType.TRUEFALSE)
    private final Boolean handThrown;
    @NwDataField(key = "LbRequireNewTxn", type = NwDataFieldType.TRUEFALSE)
    private final Boolean requireNewTxn;
    @NwDataField(key = "UseNATEContainer", type = NwDataFieldType.TRUEFALSE)
    private final Boolean useNATEContainer;

    /**
     * The only mapped field that is not final, so clearClassBytes can drop the encoded class after
     * load.
     */
    @NwDataField(key = "ClassBytes", type = NwDataFieldType.BINARY)
    private String classBytes;

    /**
     * Built lazily from final fields; transient keeps it out of Java serialization, and volatile
     * makes the assigned reference visible to other threads, though two concurrent first calls may
     * each build one.
     */
    private transient volatile MetadataSourcedFields metadataSourcedFields;

    // Not in DB
    private String tenantName;
    private boolean allowsSystemCallOut;

    // If we have this info, we are a true instantiation, and can BE the LogicBlock when asked.
    private Class<? extends LogicBlockBase> loadedMyClass = null;

    /**
     * Private, so other classes cannot call it directly. Every text field is null, every Boolean
     * flag is false and system call-out is allowed, matching the public constructor apart from
     * date and lifecycle.
     */
    private LogicBlockGeneration() {
        this.allowsSystemCallOut = true;
        this.ruleName = null;
        this.zone = null;
        this.lifecycle = null;
        this.checksum = null;
        this.genDate = null;
        this.generationStatus = null;
        this.serverSource = null;
        this.gitSource = null;
        this.hostServerID = null;
        this.classBytes = null;
        this.family = null;
        this.publicPrivate = null;
        this.blockType = null;
        this.isExtension = false;
        this.isLocalization = false;
        this.securityGroup = null;
        this.tableSchema = null;
        this.handThrown = false;
        this.fullyQualifiedName = null;
        this.requireNewTxn = false;
        this.useNATEContainer = false;
    }
    
    /*
     * Creates a generation that only carries its generation date and lifecycle.
     */
    public LogicBlockGeneration(String genDate, String lifecycle) {
        // Only the date and lifecycle are taken from arguments; every other mapped field gets the
        // same defaults as the private constructor.
        this.allowsSystemCallOut = true;
        this.ruleName = null;
        this.zone = null;
        this.genDate = genDate;
        this.lifecycle = lifecycle;
        this.checksum = null;
        this.generationStatus = null;
        this.serverSource = null;
        this.gitSource = null;
        this.hostServerID = null;
        this.classBytes = null;
        this.family = null;
        this.publicPrivate = null;
        this.blockType = null;
        this.isExtension = false;
        this.isLocalization = false;
        this.securityGroup = null;
        this.tableSchema = null;
        this.handThrown = false;
        this.fullyQualifiedName = null;
        this.requireNewTxn = false;
        this.useNATEContainer = false;

    }

    public String getTenant() {
        return this.tenantName;
    }

    public String getZone() {
        return this.zone;
    }

    public String getLifecycle() {
        return this.lifecycle;
    }

    public long getGenDate() {
        // Returns 0 when no date is set; otherwise the stored date text is parsed to a zoned
        // date-time and converted to epoch milliseconds. An unparseable value makes the conversion
        // fail here rather than at load.
        return genDate == null
                ? 0
                : NwDateUtils.toZonedDateTime(this.genDate).toInstant().toEpochMilli();
    }

    public String getChecksum() {
        return this.checksum;
    }

    /**
     * Package-private twin of isAllowsSystemCallOut; both read the same flag.
     */
    boolean getAllowsSystemCallOut() {
        return this.allowsSystemCallOut;
    }


    /**
     * Package-private view of the same field that getLoadedMyClass returns.
     */
    Class<? extends LogicBlockBase> getRuleClass() {
        return this.loadedMyClass;
    }

    String getRuleName() {
        return this.ruleName;
    }

    public String getGenStatus() {
        return this.generationStatus;
    }

    public String getServerSource() {
        return this.serverSource;
    }

    public String getGitSource() {
        return this.gitSource;
    }

    public String getHostServerID() {
        return this.hostServerID;
    }

    public String getClassBytes() {
        return this.classBytes;
    }

    /**
     * After this, getClassBytes returns null; the other mapped values and any loaded class are
     * left as they are.
     */
    void clearClassBytes() {
        this.classBytes = null;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public boolean isAllowsSystemCallOut() {
        return allowsSystemCallOut;
    }

    public void setAllowsSystemCallOut(boolean allowsSystemCallOut) {
        this.allowsSystemCallOut = allowsSystemCallOut;
    }

    public Class<? extends LogicBlockBase> getLoadedMyClass() {
        return loadedMyClass;
    }

    public void setLoadedMyClass(Class<? extends LogicBlockBase> loadedMyClass) {
        this.loadedMyClass = loadedMyClass;
    }

    public MetadataSourcedFields getMetadataSourcedFields() {
        // The check and the assignment are not atomic, so racing callers may each build an
        // instance and the last write stays. Because every input field is final, the instances
        // they build come from the same values.
        if (metadataSourcedFields == null) {
            // The Boolean flags are passed as boxed values, so a row that loads them as null hands
            // null to the builder.
            metadataSourcedFields = new MetadataSourcedFieldsImpl.Builder()
                    .setFamily(family)
                    .setPublicPrivate(publicPrivate)
                    .setBlockType(blockType)
                    .setIsExtension(isExtension)
                    .setIsLocalization(isLocalization)
                    .setSecurityGroup(securityGroup)
                    .setName(ruleName)
                    .setTableSchema(tableSchema)
                    .setHandThrown(handThrown)
                    .setFullyQualifiedName(fullyQualifiedName)
                    .setRequireNewTxn(requireNewTxn)
                    .setUseNATEContainer(useNATEContainer)
                    .build();
        }
        return metadataSourcedFields;
    }
}
