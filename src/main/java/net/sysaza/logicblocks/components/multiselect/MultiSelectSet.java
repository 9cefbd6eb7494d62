/*
 * Holds the selected values of a multi-select lookup as a list with no duplicates, typed by the
 * component's data type. Input arrives through setValue or add, which split strings and lists into
 * single values. Text data types store each value as its toString form and NUMBER stores it
 * through getSafeNumber, so later contains and remove checks compare like with like. getTextValue
 * and getDisplayValue read the same list back through LogicBlockRunTimeHelpers. The list stays
 * null until the first setValue or add call creates it.
 */
package net.sysaza.logicblocks.components.multiselect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base component for multi-select lookup values. The selected values are kept as a list; plain text
 * input is parsed into that list and #getTextValue converts it back into plain text. #getValue returns
 * the list and #getDisplayValue returns the lookup's display text for the selected values.
 */
public abstract class MultiSelectSet extends Component {

    private final LBDataType dataType;
    /**
     * Null until the first setValue or add; getValue returns this same list object, so callers see
     * any later changes made to it.
     */
    protected List<Object> valueList;
    private final String lookupName;
    private final NwContext nwContext;

    protected MultiSelectSet(final NwContext nwContext, final LBDataType dataType, final String lookupName) {
        this.nwContext = nwContext;
        this.dataType = dataType;
        this.lookupName = lookupName;
    }

    @Override
    public String getDisplayValue() {
        // A null or empty list gives "" without calling the lookup helper.
        if (this.valueList == null || this.valueList.isEmpty()) {
            return "";
        }

        try {
            return LogicBlockRunTimeHelpers.getLookupDisplayValue(this.nwContext, this.lookupName, this.valueList, null);
        } catch (NwException ex) {
            // Lookup failures are rewrapped with the component's name so the error points at the
            // failing component.
            throw new NwLogicBlockComponentException(ex, LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_DISPLAY_VALUE, this.getName());
        }
    }

    @Override
    public @Nullable String getTextValue() throws NwSysLBRunTimeException {
        return LogicBlockRunTimeHelpers.multiselectToPlainText(this.getValue());
    }

    @Override
    public Double getNumericValue() {
        return null;
    }

    @Override
    public List<Object> getValue() {
        return this.valueList;
    }

    @Override
    public void setValue(Object value) throws NwSysLBRunTimeException {
        // Null resets to a fresh empty list rather than leaving the field null.
        if (value == null) {
            this.valueList = new ArrayList<>();
        } else if (value != this.valueList) {
            this.clear();
            this.add(value);
        }
    }

    @Override
    public void add(final Object valueToAdd) throws NwSysLBRunTimeException {
        // Null additions are ignored.
        if (valueToAdd != null) {
            this.add(valueToAdd, true);
        }
    }

    private void add(final Object valueToAdd, final boolean needsParsed) throws NwSysLBRunTimeException {
        if (this.valueList == null) {
            this.valueList = new ArrayList<>();
        }

        // A List has each element added as one value without further splitting. A String goes
        // through plainTextToMultiselect and its result is sent through these same branches. A
        // Number is added directly. Any other type is dropped without error.
        if (needsParsed) {
            if (valueToAdd instanceof List) {
                for (final Object listElement : (List) valueToAdd) {
                    this.add(listElement, false);
                }
            } else if (valueToAdd instanceof String) {
                this.add(LogicBlockRunTimeHelpers.plainTextToMultiselect((String) valueToAdd), true);
            } else if (valueToAdd instanceof Number) {
                this.add(valueToAdd, false);
            }
        } else {
            // For a text data type, Integer 5 and String "5" both become "5", so adding the list
            // [5, "5"] stores one entry. Data types other than text and NUMBER add nothing.
            if (DataUtils.checkIfTextType(this.dataType.getDataType())) {
                final String sValue = valueToAdd.toString();
                if (!this.valueList.contains(sValue)) {
                    this.valueList.add(sValue);
                }
            } else if (this.dataType.equals(LBDataType.NUMBER)) {
                final Double dValue = LogicBlockDataUtils.getSafeNumber(valueToAdd);
                if (!this.valueList.contains(dValue)) {
                    this.valueList.add(dValue);
                }
            }
        }
    }

    @Override
    public void remove(final Object valueToRemove) throws NwSysLBRunTimeException {
        if (this.valueList != null) {
            // Each element of a collection is removed one at a time.
            if (valueToRemove instanceof Collection) {
                for (final Object o : (Collection) valueToRemove) {
                    this.remove(o);
                }
            } else if (DataUtils.checkIfTextType(this.dataType.getDataType())) {
                // add keeps at most one copy of each value, so List.remove's first-match removal
                // takes the value out completely.
                this.valueList.remove(valueToRemove.toString());
            } else if (this.dataType.equals(LBDataType.NUMBER)) {
                // The value is converted the same way add stores it, so it matches the stored
                // Double.
                this.valueList.remove(LogicBlockDataUtils.getSafeNumber(valueToRemove));
            }
        }
    }

    public void clear() {
        if (this.valueList != null) {
            this.valueList.clear();
        }
    }
}
