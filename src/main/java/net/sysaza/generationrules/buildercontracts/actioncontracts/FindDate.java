package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that finds a date in a calendar: the first date (or the lead time's) from
 * the start date to the end date that is not excluded. Its inputs: include subscriptions, time zone
 * (empty: the user's), start date, end date, excluded days (a multiselect of day codes), exclude
 * busy days, search backwards, lead time; its excluded dates (date operands) and the names of date
 * event criteria built before.
 */
@NwDataEnabled
public class FindDate extends CalendarSearchContractBase {

    /**
     * Date operands kept apart from the inputs. The base's getOperands does not add them.
     */
    @NwDataField(key = "excludedDates")
    private List<LogicBlockActionVariableContract> excludedDates;

    /**
     * Names only, each of a criterion built by an earlier action.
     */
    @NwDataField(key = "dateEventCriteria")
    private List<String> dateEventCriteria;

    public @NonNull List<LogicBlockActionVariableContract> getExcludedDates() {
        // Never null: when unset this is an empty unmodifiable list. A set list is returned as is.
        return excludedDates == null ? List.of() : excludedDates;
    }

    public @NonNull List<String> getDateEventCriteria() {
        return dateEventCriteria == null ? List.of() : dateEventCriteria;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
