/*
 * Holds the find-usages result for one table: its identity, whether requested items appear at top
 * level, which sub and main subtable fields carry them, and the lifecycle reported. Builder
 * collects values and validates them in build. DataItemFindUsagesUtils then merges later hits into
 * an existing profile through the protected add and mark methods and setLifecycle. The getters
 * return the held collections themselves, so callers see later merges and their own changes reach
 * the profile.
 */
package net.sysaza.findusages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.utilities.exceptions.NwException;

public class UsageProfile {


    // A summary of one Table's (schema) usage of a data item.
    // This data could also describe an entire data item group's usage(s), and/or can summarize usage of several specific dataItems from the same group in one row.
    private final String tableName;
    private final NwTableType tableType;
    private final BdmType bdmType;
    boolean usedInTopLevel; // true if a data item is used in this Table (schema) directly or through a data item group
    private String lifecycle;

    Map<String, Set<String>> usedInSubSubtables; // sub subtable field name -> data items used in it
    Map<String, Set<String>> usedInMainSubtables; // main subtable field name -> data items used in it
    Set<String> usedDataItems; // data items used at top level, directly or through a data item group

    /**
     * The collection setters merge into collections created here with putAll or addAll, so
     * repeated calls accumulate entries rather than replace them.
     */
    public static final class Builder {
        private String tableName;
        private NwTableType tableType;
        private BdmType bdmType;
        /**
         * Boxed so build can tell a value that was never set from false.
         */
        private Boolean usedInTopLevel;
        private String lifecycle;

        private Map<String, Set<String>> usedInSubSubtables = new HashMap<>();
        private Map<String, Set<String>> usedInMainSubtables = new HashMap<>();

        private Set<String> usedDataItems = new HashSet<>();

        public Builder setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder setTableType(NwTableType tableType) {
            this.tableType = tableType;
            return this;
        }

        public Builder setBdmType(BdmType bdmType) {
            this.bdmType = bdmType;
            return this;
        }

        public Builder setUsedInTopLevel(boolean usedInTopLevel) {
            this.usedInTopLevel = usedInTopLevel;
            return this;
        }

        public Builder setUsedInSubSubtables(Map<String, Set<String>> usedInSubSubtables) {
            this.usedInSubSubtables.putAll(usedInSubSubtables);
            return this;
        }

        public Builder setUsedInMainSubtables(Map<String, Set<String>> usedInMainSubtables) {
            this.usedInMainSubtables.putAll(usedInMainSubtables);
            return this;
        }

        public Builder setUsedDataItems(Set<String> usedDataItems) {
            this.usedDataItems.addAll(usedDataItems);
            return this;
        }

        public Builder setLifecycle(String lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        /**
         * Each missing required value raises NwSysDataAccessException naming it. The last rule
         * demands at least one kind of usage: usedInTopLevel false with both maps empty is
         * rejected, so subtable-only profiles must supply a non-empty map.
         */
        public UsageProfile build() throws NwException {
            if (tableName == null) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_WAS_NULL_IN_USAGE_PROFILE_BUILDER, "tableName");
            }
            if (tableType == null) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_WAS_NULL_IN_USAGE_PROFILE_BUILDER, "tableType");
            }
            if (bdmType == null) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_WAS_NULL_IN_USAGE_PROFILE_BUILDER, "baseTableBdm");
            }
            if (usedInTopLevel == null) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_WAS_NULL_IN_USAGE_PROFILE_BUILDER, "usedInTopLevel");
            }
            // These maps start non-null and the setters only add to them, so through the setters
            // these two checks always pass.
            if (usedInSubSubtables == null) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_WAS_NULL_IN_USAGE_PROFILE_BUILDER, "usedInSubSubtables");
            }
            if (usedInMainSubtables == null) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_WAS_NULL_IN_USAGE_PROFILE_BUILDER, "usedInMainSubtables");
            }
            if (!usedInTopLevel && usedInSubSubtables.isEmpty() && usedInMainSubtables.isEmpty()) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.USAGE_TYPE_EMPTY_THEREFORE_INVALID, tableName);
            }

            return new UsageProfile(this);
        }
    }

    /**
     * Takes the builder's collections directly, so a second build from the same builder would
     * share them with the first profile.
     */
    private UsageProfile(Builder builder) throws NwException {

        this.tableName = builder.tableName;
        this.tableType = builder.tableType;
        this.bdmType = builder.bdmType;
        this.usedInTopLevel = builder.usedInTopLevel;
        this.usedInSubSubtables = builder.usedInSubSubtables;
        this.usedInMainSubtables = builder.usedInMainSubtables;
        this.usedDataItems = builder.usedDataItems;
        this.lifecycle = builder.lifecycle;
    }

    public String getTableName() {
        return tableName;
    }

    public NwTableType getTableType() {
        return tableType;
    }

    public BdmType getBdmType() {
        return bdmType;
    }

    public boolean isUsedInTopLevel() {
        return usedInTopLevel;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    /**
     * Used during merging to switch a profile to the current lifecycle once a document from it is
     * found.
     */
    public void setLifecycle(String lifecycle) {this.lifecycle = lifecycle; }

    /**
     * The fallback map is not stored, so anything written to it is lost; profiles built by Builder
     * always have the field set.
     */
    public Map<String, Set<String>> getUsedInSubSubtables() {
        if (this.usedInSubSubtables == null) {
            return new HashMap<>();
        }
        return this.usedInSubSubtables;
    }

    public Map<String, Set<String>> getUsedInMainSubtables() {
        if (this.usedInMainSubtables == null) {
            return new HashMap<>();
        }
        return this.usedInMainSubtables;
    }

    public Set<String> getUsedDataItems() {
        if (this.usedDataItems == null) {
            return new HashSet<>();
        }
        return this.usedDataItems;
    }

    /**
     * Goes through the getter, and set semantics mean a repeated item is kept once.
     */
    protected void addUsedDataItem(String dataItemName) {
        this.getUsedDataItems().add(dataItemName);
    }

    /**
     * Only ever turns the flag on; no method turns it off.
     */
    protected void markFoundTopLevelUsage() {
        this.usedInTopLevel=true;
    }

    /**
     * An empty argument is ignored. If the profile's map is empty, the argument map itself is
     * adopted; otherwise putAll replaces the set of an existing key rather than uniting them.
     * Example: {S1: {A}} plus {S1: {B}} gives {S1: {B}}, though DataItemFindUsagesUtils always
     * passes the same set for a given name.
     */
    protected void addUsedInSubSubtables(Map<String, Set<String>> usedInSubSubtables) {
        if (!usedInSubSubtables.isEmpty()) {
            if (this.usedInSubSubtables.isEmpty()) {
                this.usedInSubSubtables = usedInSubSubtables;
            } else {
                this.usedInSubSubtables.putAll(usedInSubSubtables);
            }
        }
    }

    /**
     * Same merge rule as addUsedInSubSubtables, applied to main subtable fields.
     */
    protected void addUsedInMainSubtables(Map<String, Set<String>> usedInMainSubtables) {
        if (!usedInMainSubtables.isEmpty()) {
            if (this.usedInMainSubtables.isEmpty()) {
                this.usedInMainSubtables = usedInMainSubtables;
            } else {
                this.usedInMainSubtables.putAll(usedInMainSubtables);
            }
        }
    }
}
