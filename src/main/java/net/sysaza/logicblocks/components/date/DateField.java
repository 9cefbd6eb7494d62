package net.sysaza.logicblocks.components.date;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.numeric.DateAttribute;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a date field from document source. The date is typically read from the Mongo database
 * but may be written also by the Logic Block. "Field" in this context means that its value is read
 * from a field in a document source. Please see {@link Date} for more information.
 */
public class DateField extends Date implements Field {

    /**
     * The name of the document source.
     */
    private final String docSourceName;

    /**
     * The table name within the datastore.
     */
    private final String tableName;

    /**
     * The name of the document source's item the value comes from.
     */
    private final String dataItemName;

    /**
     * Constructs a DateField object with no value.
     *
     * @param docSourceName Document source name.
     * @param tableName Table name within the datastore.
     * @param dataItemName Name of the document source's item containing this field.
     * @param nwContext The context.
     */
    private DateField(String docSourceName, String tableName, String dataItemName,NwContext nwContext) {
        // Starts with a null value; the field value is filled in later through setValue.
        super(nwContext);
        this.docSourceName = docSourceName;
        this.tableName = tableName;
        this.dataItemName = dataItemName;
    }

    @Override
    public String getDocSourceName() {
        return docSourceName;
    }

    @Override
    public String getDataItemName() {
        return dataItemName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    /**
     * Factory for the DateField class.
     */
    public static class Factory extends BuilderChain {

        @Override
        public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider,LogicBlockComponentProvider componentProvider) {
            // Matches date or date-string fields without a date-attribute subtype; anything else
            // goes down the chain.
            if (StringUtils.equalsAnyIgnoreCase(builder.getDataType(),
                    Component.LBDataType.DATE.getDataType(), Component.LBDataType.DATESTRING.getDataType())
                    && StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(),
                            builder.getValueType())
                    && DateAttribute.DateSubType.enumValueOf(builder.getValueSubType()) == null) {
                // Both the document source name and the data item name must be non-empty, because
                // the table schema is looked up by the document source name.
                if (StringUtils.isNoneEmpty(builder.getDocSourceName(),builder.getDataItemName())) {
                    try {
                        return new DateField(builder.getDocSourceName(),
                                dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(),
                                builder.getDataItemName(), nwCtx);
                    } catch (NwSysLBRunTimeException exp) {
                        // The lookup failure is wrapped with the source and item names so the
                        // creation error identifies the field, then logged and rethrown.
                        final NwLogicBlockComponentException ex = new NwLogicBlockComponentException(exp,
                                LogicBlockExecutionErrorCode.DATE_FIELD_CREATION, builder.getDocSourceName(),
                                builder.getDataItemName());
                        NwServerLogger.info(() -> "Component creation failed due to an exception.", ex);
                        throw ex;
                    }

                } else {
                    // A missing source or item name fails creation outright instead of passing
                    // down the chain.
                    throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.DATE_FIELD_CREATION,
                            builder.getDocSourceName(), builder.getDataItemName());
                }
            } else {
                return passDownChain(nwCtx,builder, dsnProvider, componentProvider);
            }
        }
    }
}
