/*
 * Gives a date component that stores no value of its own: getValue asks LogicBlockRunTimeHelpers
 * for the system date named by its type, relative to today, and turns it into a MongoDB date
 * string, and getDisplayValue and getTextValue both return that same result. Factory is one link
 * of a builder chain; it builds a DateSystem only for a date or date-string data type with system
 * value type, a name known to DateSystemType and no date subtype, and otherwise passes the request
 * down the chain.
 */
package net.sysaza.logicblocks.components.date;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.numeric.DateAttribute;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a system date such as System.TODAY. Its value is computed from today's date each time
 * it is read.
 */
public class DateSystem extends Date {
    DateSystemType type;
    /**
     * Kept as given by the builder; getValue does not read it, and only getNestedInput hands it
     * out.
     */
    Component nestedInput;

    DateSystem(NwContext nwContext,String name,Component input){
        super(nwContext);
       // getTypeName can give null for an unknown name; Factory checks this before constructing,
       // so getName can rely on a non-null type.
       this.type=DateSystemType.getTypeName(name);
       nestedInput = input;
    }
    @Override
    public String getName() {
        return type.getType();
    }

    @Override
    public String getDisplayValue() {
        try {
            return getValue();
        } catch (NwSysLBRunTimeException e) {
            // getDisplayValue declares no checked exception, so the failure is rethrown unchecked,
            // tagged with this component's name.
            throw new NwLBRuntimeException(e,LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_DISPLAY_VALUE,getName());
        }
    }

    @Override
    public @Nullable String getTextValue() throws NwSysLBRunTimeException {
        return getValue();
    }
    @Override
    public String getValue() throws NwSysLBRunTimeException {
        // Nothing is cached; each call works the date out again from the context and the type.
        return LogicBlockRunTimeHelpers.dateToMongoDBDate(LogicBlockRunTimeHelpers.getSystemDateBasedOnToday(nwContext,type.getType()));
    }
    public Component getNestedInput() {
        return nestedInput;
    }

    /**
     * Factory for the DateSystem class.
     */
    public static class Factory extends BuilderChain {


        @Override
        public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
                @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
            if (StringUtils.equalsAnyIgnoreCase(builder.getDataType(),
                    Component.LBDataType.DATE.getDataType(),
                    Component.LBDataType.DATESTRING.getDataType())
                    && StringUtils.equalsIgnoreCase(ValueType.SYSTEM.enumValueFrom(),
                            builder.getValueType())
                    && DateSystemType.getTypeName(builder.getName()) != null
                    && DateAttribute.DateSubType.enumValueOf(builder.getValueSubType()) == null) {
                return new DateSystem(nwCtx, builder.getName(), builder.getNestedInput());
            } else {
                return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
            }
        }
    }
}
