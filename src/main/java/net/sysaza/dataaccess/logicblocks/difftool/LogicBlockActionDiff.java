/*
 * Describes how one action changed between two compared logic blocks: a required type string and
 * optional details. Instances come from the Builder, or from the public no-argument constructor
 * with fields set afterwards through setType.
 */
package net.sysaza.dataaccess.logicblocks.difftool;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents the changes between two actions: the type of the change and its details.
 */
@NwDataEnabled
public class LogicBlockActionDiff {
    @NwDataField(key = "type", required = true)
    private String type;

    @NwDataField(key = "details", nullable = true)
    private LogicBlockActionDiffDetails details;

    public @NonNull String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Gets the details for the diff for this action.
     *
     * @return the details
     */
    public @NonNull LogicBlockActionDiffDetails getDetails() {
        return details;
    }

    public LogicBlockActionDiff() {
    }

    /**
     * Both fields are copied by reference from the builder.
     */
    private LogicBlockActionDiff(Builder builder) {
        this.type = builder.type;
        this.details = builder.details;
    }

    public static class Builder {
        private String type;
        private LogicBlockActionDiffDetails details;

        /**
         * The type is the only value the Builder demands up front; details stays null unless
         * details() is called before build().
         */
        public Builder(final String type) {
            this.type = type;
        }

        public @NonNull Builder details(final LogicBlockActionDiffDetails details) {
            this.details = details;
            return this;
        }

        public @NonNull LogicBlockActionDiff build() {
            return new LogicBlockActionDiff(this);
        }
    }
}
