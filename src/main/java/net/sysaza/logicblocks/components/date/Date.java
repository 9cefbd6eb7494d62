package net.sysaza.logicblocks.components.date;

import java.time.LocalDate;

import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractDataTypes;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.nestedinput.ComponentWithNestedInput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a date. The date value is stored in a string, in mongodb Date format (eg.
 * 1970-01-01T00:00). Current Logic Block implementation makes no distinction between globaldate and
 * localdate. dateValue will store either of them. But in general most components will treat it as
 * localdate.
 */
public abstract class Date extends Component {
    /**
     * The date as a MongoDB Date format string. An empty string would indicate typed, but otherwise
     * undefined value. Null would indicate an unset value.
     */
    protected String dateValue;

    protected final NwContext nwContext;

    /**
     * Creates and initializes the component with a null value.
     */
    protected Date(NwContext nwContext) {
        this.nwContext = nwContext;
    }

    protected Date(String dateValue, NwContext nwContext) {
        this.dateValue = dateValue;
        this.nwContext = nwContext;
    }

    @Override
    public String getDisplayValue() {
        return dateValue;
    }

    @Override
    public Double getNumericValue() {
        // A date has no numeric form, so this always returns null.
        return null;
    }

    @Override
    public String getValue() throws NwSysLBRunTimeException {
        return dateValue;
    }

    @Nullable
    public LocalDate getLocalDate() {
        // May return null, so callers must handle an unset or unparsable date.
        return NwDateUtils.toLocalDate(dateValue);
    }

    /**
     * Sets the value from another component. A datetime component, or a today system date component,
     * that carries a nested input is converted using that nested input; any other component is set
     * from its plain value.
     */
    @Override
    public void setValue(@Nullable Component value) throws NwSysLBRunTimeException {
        if (value != null) {
            // A datetime is narrowed to a date using its nested input, so the date it yields
            // depends on that input as well as the datetime value.
            if (LBContractDataTypes.DATETIME.enumValueFrom()
                    .equalsIgnoreCase(value.getComponentInfo().getDataType())
                    && value instanceof ComponentWithNestedInput) {
                final ComponentWithNestedInput dateTime = (ComponentWithNestedInput) value;
                setValue(LogicBlockRunTimeHelpers.convertDateTimeToDate(dateTime.getNestedInput(),
                        dateTime.getValue()));
            } else if (LBContractDataTypes.DATE.enumValueFrom().equalsIgnoreCase(
                    value.getComponentInfo().getDataType())
                    && ValueType.SYSTEM.enumValueFrom()
                            .equalsIgnoreCase(value.getComponentInfo().getValueType())
                    && DateSystemType.TODAY.getType()
                            .equalsIgnoreCase(value.getComponentInfo().getName())
                    && value instanceof ComponentWithNestedInput) {
                final ComponentWithNestedInput dateSystem = (ComponentWithNestedInput) value;
                // Only the TODAY system date with a nested input takes this path; the date is
                // computed from the nested input as a time zone. Other system dates fall through
                // to their plain value.
                setValue(LogicBlockRunTimeHelpers.getTodaysDateBasedOnTimeZone(dateSystem.getNestedInput()));
            } else {
                // Re-enters setValue(Object), so the value is normalised by the same rules as a
                // raw value.
                setValue(value.getValue());
            }
        } else {
            // A null component clears the value through the superclass setter rather than the
            // Object overload below.
            super.setValue(null);
        }
    }

    @Override
    public void setValue(Object value) throws NwSysLBRunTimeException {
        // Null means unset, which is distinct from an empty string meaning typed but undefined.
        if (value == null) {
            this.dateValue = null;
        } else if (value instanceof String) {
            // Values that are neither null nor a String are ignored, and the previous dateValue is
            // kept.
            this.dateValue = LogicBlockRunTimeHelpers.dateToMongoDBDate(value);
        }

    }
}
