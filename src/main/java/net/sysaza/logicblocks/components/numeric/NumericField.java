/*
 * A numeric component bound to a data item of a data source, identified by the data source name
 * and the data item name. The inner Factory checks the builder, resolves the table schema through
 * the DSN provider and assembles the field through the Builder. The provider is also kept so that
 * precisions can be read from the data dictionary later. Precisions are fetched lazily on first
 * access through Numeric.getPrecision rather than at creation, so schema problems can surface at
 * first use.
 */
package net.sysaza.logicblocks.components.numeric;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NumericField extends Numeric implements Field {
    private final String docSourceName;
    private final String tableName;
    private final String dataItemName;
    /**
     * Kept for the lazy precision lookup in initializePrecisionNumber.
     */
    private final LogicBlockDSNProvider dsnProvider;

    /**
     * Private, so instances come only from Builder.build, which copies the builder's fields
     * without validating them.
     */
    private NumericField(NumericField.Builder builder) {
        super(builder.nwCtx, builder.lookupName);
        this.docSourceName = builder.docSourceName;
        this.tableName = builder.tableName;
        this.dataItemName = builder.dataItemName;
        this.dsnProvider = builder.dsnProvider;
    }

    public String getDocSourceName() {
        return this.docSourceName;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getDataItemName() {
        return this.dataItemName;
    }

    protected PrecisionNumber initializePrecisionNumber() {
        try {
            // The left of the pair is the data precision and the right the display precision;
            // planner and cube sources give -1 for both. Any NwException is rethrown unchecked as
            // NUMERIC_FIELD_CREATION, naming the source and the item.
            Pair<Integer, Integer> precisionPair = Numeric.getPrecision(this.nwContext, this.dataItemName, this.docSourceName, this.dsnProvider);
            return new PrecisionNumber((Double)null, precisionPair.getLeft(), precisionPair.getRight());
        } catch (NwException ex) {
            throw new NwLogicBlockComponentException(ex, LogicBlockExecutionErrorCode.NUMERIC_FIELD_CREATION, this.docSourceName,
                    this.dataItemName);
        }
    }

    /**
     * Each fluent setter returns this builder; fields that are never set stay null.
     */
    public static final class Builder {
        private NwContext nwCtx;
        private String docSourceName;
        private String tableName;
        private String dataItemName;
        private String lookupName;
        private LogicBlockDSNProvider dsnProvider;

        public Builder() {
        }

        public NumericField.Builder setNwCtx(NwContext nwCtx) {
            this.nwCtx = nwCtx;
            return this;
        }

        public NumericField.Builder setDocSourceName(String docSourceName) {
            this.docSourceName = docSourceName;
            return this;
        }

        public NumericField.Builder setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public NumericField.Builder setDataItemName(String dataItemName) {
            this.dataItemName = dataItemName;
            return this;
        }

        public NumericField.Builder setLookupName(String lookupName) {
            this.lookupName = lookupName;
            return this;
        }

        public NumericField.Builder setDSNProvider(LogicBlockDSNProvider dsnProvider) {
            this.dsnProvider = dsnProvider;
            return this;
        }

        /**
         * Each call creates a new NumericField from the builder's current state.
         */
        public NumericField build() {
            return new NumericField(this);
        }
    }

    public static class Factory extends BuilderChain {
        public Factory() {
        }

        public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
            // Claims builders whose data type is number and whose value type is field, ignoring
            // case; all others go down the chain.
            if (StringUtils.equalsIgnoreCase(Component.LBDataType.NUMBER.getDataType(), builder.getDataType()) && StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())) {
                // Both the data source name and the data item name must be non-null and non-empty;
                // otherwise NUMERIC_FIELD_CREATION is thrown without logging.
                if (StringUtils.isNoneEmpty(new CharSequence[]{builder.getDocSourceName(), builder.getDataItemName()})) {
                    try {
                        // The table name is read now from the data source's table schema. An
                        // NwException from that lookup is wrapped, logged at info level and
                        // rethrown.
                        return (new NumericField.Builder()).setNwCtx(nwCtx).setDocSourceName(builder.getDocSourceName()).setTableName(dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema()).setDataItemName(builder.getDataItemName()).setLookupName(builder.getLookupName()).setDSNProvider(dsnProvider).build();
                    } catch (NwException e) {
                        NwLogicBlockComponentException ex = new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.NUMERIC_FIELD_CREATION, builder.getDocSourceName(), builder
                                .getDataItemName());
                        NwServerLogger.info(() -> {
                            return "Component creation failed due to an exception.";
                        }, ex);
                        throw ex;
                    }
                } else {
                    throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.NUMERIC_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
                }
            } else {
                return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
            }
        }
    }
}
