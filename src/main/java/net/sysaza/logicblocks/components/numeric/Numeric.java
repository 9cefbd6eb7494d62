/*
 * Base class for numeric logic-block components, holding the number and its data and display
 * precisions in a PrecisionNumber. Subclasses either supply that object through the five-argument
 * constructor or leave it to be built lazily by initializePrecisionNumber, on first use of
 * getPrecisionNumber, which every accessor here goes through. An optional lookup name switches the
 * display to a lookup label and routes assignments through a single-select conversion. The static
 * getPrecision helper reads precisions from the data dictionary for table-backed data sources.
 */
package net.sysaza.logicblocks.components.numeric;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSN;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNCube;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNPlanner;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class Numeric extends Component {
    /**
     * Not final because it may be filled in lazily; read it only through getPrecisionNumber.
     */
    private PrecisionNumber precisionNumber;
    protected final NwContext nwContext;
    private final String lookupName;


    protected Numeric(NwContext nwContext, Double value, int dataPrecision, int displayPrecision, String lookupName) {
        this.precisionNumber = new PrecisionNumber(value, dataPrecision, displayPrecision);
        this.nwContext = nwContext;
        this.lookupName = lookupName;
    }

    /**
     * Leaves precisionNumber null, so the subclass's initializePrecisionNumber runs on first
     * access.
     */
    protected Numeric(NwContext nwContext, String lookupName) {
        this.nwContext = nwContext;
        this.lookupName = lookupName;
    }

    public PrecisionNumber getPrecisionNumber() {
        if (this.precisionNumber == null) {
            this.precisionNumber = this.initializePrecisionNumber();
        }

        return this.precisionNumber;
    }

    public String getDisplayValue() {
        if (StringUtils.isEmpty(this.lookupName)) {
            return this.getPrecisionNumber().getDisplayValue();
        } else {
            try {
                // With a lookup name the number is truncated to an int for the lookup, so 3.7
                // looks up 3; a null value stays null. A lookup failure becomes an unchecked
                // component exception naming this component.
                Object value = this.getPrecisionNumber().getValue() == null ? null : this.getPrecisionNumber().getValue().intValue();
                return LogicBlockRunTimeHelpers.getLookupDisplayValue(this.nwContext, this.lookupName, value, (String)null);
            } catch (NwException ex) {
                throw new NwLogicBlockComponentException(ex, LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_DISPLAY_VALUE, this.getName());
            }
        }
    }

    public @Nullable String getTextValue() throws NwSysLBRunTimeException {
        return this.getPrecisionNumber().getDisplayValue();
    }

    public Double getNumericValue() {
        // Never returns null: an unset value reads as 0.0, unlike getValue, which returns null.
        return this.getPrecisionNumber().getValue() != null ? this.getPrecisionNumber().getValue() : 0.0D;
    }

    public Number getValue() throws NwSysLBRunTimeException {
        return this.getPrecisionNumber().getValue();
    }

    protected Long getLongValue() {
        return this.getPrecisionNumber().getLongValue();
    }

    public void setValue(Object value) throws NwSysLBRunTimeException {
        // Without a lookup name the raw value goes straight to PrecisionNumber; with one, it is
        // first converted by singleSelectAssignNumber.
        if (StringUtils.isEmpty(this.lookupName)) {
            this.getPrecisionNumber().setValue(value);
        } else {
            this.getPrecisionNumber().setValue(LogicBlockRunTimeHelpers.singleSelectAssignNumber(value));
        }

    }

    public int getDataPrecision() {
        return this.getPrecisionNumber().getDataPrecision();
    }

    public int getDisplayPrecision() {
        return this.getPrecisionNumber().getDisplayPrecision();
    }

    protected abstract PrecisionNumber initializePrecisionNumber();

    protected static Pair<Integer, Integer> getPrecision(@NonNull NwContext nwCtx, String dataItemName, String docSourceName, @NonNull LogicBlockDSNProvider dsnProvider) throws NwException {
        LogicBlockDSN lbDsn = dsnProvider.getDSN(docSourceName);
        // Planner and cube sources skip the dictionary lookup and get -1 for both precisions. Any
        // other source must define the item with type number, ignoring case, or
        // NUMERIC_FIELD_NOT_NUMBER is thrown. The pair is (data precision, display precision).
        if (!(lbDsn instanceof LogicBlockDSNPlanner) && !(lbDsn instanceof LogicBlockDSNCube)) {
            DataDictBuilder dataItem = LogicBlockRunTimeHelpers.getDataItemInfo(nwCtx, lbDsn.getTableSchema(), dataItemName);
            if ("number".equalsIgnoreCase(dataItem.getType())) {
                return new ImmutablePair(dataItem.getDataPrecision(), dataItem.getDisplayPrecision());
            } else {
                throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.NUMERIC_FIELD_NOT_NUMBER, docSourceName, dataItemName);
            }
        } else {
            return new ImmutablePair(-1, -1);
        }
    }
}
