/*
 * Exposes one part of a date component (its day, month or year) as a read-only integer component.
 * No value is stored here: each read asks the parent Date for its current value and extracts the
 * part named by the subtype, and loading or updating a data source is passed to the parent. The
 * inner Factory claims builders whose data type is date and whose value subtype names a known
 * part. DateSubType resolves that subtype name case-insensitively.
 */
package net.sysaza.logicblocks.components.numeric;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.date.Date;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DateAttribute extends Numeric {
    /**
     * Null when the constructor gets an unrecognized subtype; the factory only constructs with a
     * recognized one, and getName copes with null.
     */
    final DateSubType subTypeName;
    private final Date parent;

    public DateAttribute(NwContext nwContext, Date parent, String subType) {
        super(nwContext, null);
        this.parent = parent;
        this.subTypeName = DateSubType.enumValueOf(subType);
    }

    /**
     * Only reached through getPrecisionNumber, and gives -1 for both precisions, the same pair
     * getPrecision returns for planner and cube sources.
     */
    protected PrecisionNumber initializePrecisionNumber() {
        return new PrecisionNumber((Double)null, -1, -1);
    }

    public String getLabel(NwContext context) {
        return this.parent.getLabel(context);
    }

    public String getName() {
        // For a parent named dueDate with subtype MONTH this yields dueDate.Month.
        return this.subTypeName != null ? this.parent.getName() + "." + this.subTypeName.getValue() : this.parent.getName();
    }

    public String getDisplayValue() {
        return Objects.toString(this.getValue());
    }

    public Double getNumericValue() {
        Integer value = this.getValue();
        return (double)value;
    }

    public Integer getValue() {
        try {
            // Recomputed from the parent's current value on every call. A checked extraction
            // failure becomes an unchecked NwLBRuntimeException carrying a localized message for
            // the subtype and the parent's display value.
            return LogicBlockRunTimeHelpers.extractValueFromDate(this.parent.getValue(), this.subTypeName.getValue());
        } catch (NwSysLBRunTimeException e) {
            throw new NwLBRuntimeException(e, LogicBlockExecutionErrorCode.DATE_SUBTYPE_EXTRACTION,
                    NwMessageUtils.getLocalizedMessage(this.nwContext.getLocale(), "nwapplbactionleafdatatypes",
                            this.subTypeName.getValue(), new String[0]), this.parent.getDisplayValue());
        }
    }

    /**
     * Assignments are ignored because the value is derived from the parent on each read.
     */
    public void setValue(Object value) {
    }

    public void setValueFromDSN(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
        this.parent.setValueFromDSN(dsnProvider);
    }

    public void updateDataSource(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
        this.parent.updateDataSource(dsnProvider);
    }

    public static class Factory extends BuilderChain {
        public Factory() {
        }

        public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
            // Both conditions must hold: the data type is date, ignoring case, and enumValueOf
            // recognizes the subtype, such as "year" or "YEAR". A date builder without such a
            // subtype falls through to later links.
            if (StringUtils.equalsIgnoreCase(Component.LBDataType.DATE.getDataType(), builder.getDataType()) && DateSubType
                    .enumValueOf(builder.getValueSubType()) != null) {
                // A matching builder whose parent is not a Date raises an error instead of being
                // passed down the chain.
                if (builder.getParent() instanceof Date) {
                    return new DateAttribute(nwCtx, (Date)builder.getParent(), builder.getValueSubType());
                } else {
                    throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.DATE_ATTRIBUTE_CREATION);
                }
            } else {
                return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
            }
        }
    }

    public static enum DateSubType {
        DAY("Day"),
        MONTH("Month"),
        YEAR("Year");

        private final String value;
        private static final Map<String, DateSubType> ENUM_MAP;

        private DateSubType(String value) {
            this.value = value;
        }

        @NwDataEnumValueFrom
        public String getValue() {
            return this.value;
        }

        @NwDataEnumValueOf
        public static DateSubType enumValueOf(@Nullable String value) {
            if (value == null) {
                return null;
            }
            // Lowercasing with Locale.ROOT on both sides makes "Day", "DAY" and "day" map to DAY
            // whatever the default locale is; unknown names and null give null.
            return ENUM_MAP.get(value.toLowerCase(Locale.ROOT));
        }

        static {
            // Runs after the constants exist. The keys are the lowercased values, which are
            // distinct, so toMap meets no duplicate key.
            ENUM_MAP = Arrays.stream(values())
                    .collect(Collectors.toMap((e) -> e.getValue().toLowerCase(Locale.ROOT), (e) -> e));
        }
    }
}
