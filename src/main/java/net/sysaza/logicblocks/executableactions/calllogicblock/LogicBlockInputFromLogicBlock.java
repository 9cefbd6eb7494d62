/*
 * Holds the input passed to a child logic block, extending the default input with an HD structure
 * type and an HD structure unique id. Values are set on the Builder and fixed when build() creates
 * the input.
 */
package net.sysaza.logicblocks.executableactions.calllogicblock;

import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class LogicBlockInputFromLogicBlock extends LogicBlockInputDefault{

    private final String hdStructureType;
    private final String hdStructureUniqueId;

    private LogicBlockInputFromLogicBlock(Builder builder) {
        super(builder);
        // An unset type falls back to "NATE", so getHDStructureType never returns null. Only HD
        // calls set a type, either "TT" or the structure's own manage type.
        this.hdStructureType = builder.hdStructureType == null ? "NATE" : builder.hdStructureType;
        // The unique id stays null when no HD structure is involved, which is why its getter is
        // marked Nullable.
        this.hdStructureUniqueId = builder.hdStructureUniqueId;
    }

    @LogicBlocks
    public static class Builder extends LogicBlockInputDefault.Builder {
        private String hdStructureType;
        private String hdStructureUniqueId;

        @LogicBlocks
        public Builder setHdStructureType(String hdStructureType){
            this.hdStructureType = hdStructureType;
            return this;
        }

        @LogicBlocks
        public Builder setHdStructureUniqueId(String hdStructureUniqueId){
            this.hdStructureUniqueId = hdStructureUniqueId;
            return this;
        }

        @Override
        public LogicBlockInputFromLogicBlock build() {
            return new LogicBlockInputFromLogicBlock(this);
        }

    }

    @Override
    public @NonNull String getHDStructureType() {
        return this.hdStructureType;
    }

    @Override
    public @Nullable String getHDStructureUniqueId() {
        return this.hdStructureUniqueId;
    }
}
