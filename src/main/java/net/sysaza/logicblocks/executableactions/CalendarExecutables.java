/*
 * Each calendar action casts its contract, resolves its components in the running logic block,
 * calls the matching LogicBlockRunTimeHelpers search, and passes the documents found to
 * forEachFound. forEachFound hands one shared iterator to QueryExecutables.forEachRecord, so the
 * found documents are held one at a time. buildDateEventCriteria instead stores its criteria in
 * the logic block's date event criteria map, and findDate passes that whole map together with the
 * criteria its own contract names.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sysaza.calendaring.model.ExcludedDateEventCriteria;
import net.sysaza.calendaring.model.ExcludedDateEventDescriptionCriteria;
import net.sysaza.calendaring.model.ExcludedDateEventNameCriteria;
import net.sysaza.dataaccess.logicblocks.LogicBlockDateEventCriteria;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.BuildDateEventCriteria;
import net.sysaza.generationrules.buildercontracts.actioncontracts.CalendarSearchContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.FindDate;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The calendar actions: the searches of the calendaring library through LogicBlockRunTimeHelpers
 * (findDate, findFreeSlot, getTimes), each holding what it finds in turn under its doc source
 * name, and the date event criteria a date search excludes.
 */
public final class CalendarExecutables {

    private CalendarExecutables() {
    }

    /**
     * Keeps the criteria of its event names and descriptions under its name.
     */
    static void buildDateEventCriteria(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final BuildDateEventCriteria contract = ExecutableAction.safeContractCast(BuildDateEventCriteria.class, contractBase);
        // Name criteria are added first, then description criteria, each in the order its
        // components come.
        final List<ExcludedDateEventCriteria> criteria = new ArrayList<>();
        for (final Component name : ExecutableAction.getComponents(lb, contract.getEventNames())) {
            criteria.add(new ExcludedDateEventNameCriteria(name.getTextValue()));
        }
        for (final Component description : ExecutableAction.getComponents(lb, contract.getEventDescriptions())) {
            criteria.add(new ExcludedDateEventDescriptionCriteria(description.getTextValue()));
        }
        lb.getDateEventCriteria().put(contract.getDateEventCriteriaName(), new LogicBlockDateEventCriteria(criteria));
    }

    static void findDate(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final FindDate contract = ExecutableAction.safeContractCast(FindDate.class, contractBase);
        // The inputs are read by position, so this contract must give at least eight of them
        // (indexes 0 to 7), or get throws IndexOutOfBoundsException.
        final List<Component> in = MathExecutables.inputs(lb, contract);
        // The excluded dates are resolved here apart from the positional inputs and passed between
        // the sixth and seventh of them.
        final Document found = LogicBlockRunTimeHelpers.findDate(lb.getNwContext(), calendars(lb, contract), in.get(0), in.get(1),
                in.get(2), in.get(3), in.get(4), in.get(5), ExecutableAction.getComponents(lb, contract.getExcludedDates()), in.get(6),
                in.get(7), contract.getDateEventCriteria(), lb.getDateEventCriteria());
        // A null result becomes an empty list, because List.of throws on a null element; the loop
        // then holds no record.
        forEachFound(lb, contract, found == null ? List.of() : List.of(found));
    }

    static void findFreeSlot(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final CalendarSearchContractBase contract = ExecutableAction.safeContractCast(CalendarSearchContractBase.class, contractBase);
        // Like findDate, this needs at least eight positional inputs.
        final List<Component> in = MathExecutables.inputs(lb, contract);
        final Document found = LogicBlockRunTimeHelpers.findFreeSlot(lb.getNwContext(), calendars(lb, contract), in.get(0), in.get(1),
                in.get(2), in.get(3), in.get(4), in.get(5), in.get(6), in.get(7));
        forEachFound(lb, contract, found == null ? List.of() : List.of(found));
    }

    /**
     * Only the first five positional inputs are read here.
     */
    static void findBusySlots(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        final CalendarSearchContractBase contract = ExecutableAction.safeContractCast(CalendarSearchContractBase.class, contractBase);
        final List<Component> in = MathExecutables.inputs(lb, contract);
        // A constant text component "BUSY" is built here, with the block's context and providers,
        // and passed to getTimes ahead of the five inputs.
        final Component busy = new Component.Builder().setValueType("Constant").setValue("BUSY").setDatatype("Text")
                .build(lb.getNwContext(), lb.getDsnProvider(), lb.getComponentProvider());
        // getTimes returns a list that may hold several documents, each of which is held in turn.
        forEachFound(lb, contract, LogicBlockRunTimeHelpers.getTimes(lb.getNwContext(), calendars(lb, contract), busy, in.get(0),
                in.get(1), in.get(2), in.get(3), in.get(4)));
    }

    /**
     * The calendars come from the contract's calendar components, resolved in the running logic
     * block.
     */
    private static List<Component> calendars(final MetadataDrivenLogicBlock lb, final CalendarSearchContractBase contract) throws NwException {
        return ExecutableAction.getComponents(lb, contract.getCalendars());
    }

    private static void forEachFound(final MetadataDrivenLogicBlock lb, final LBActionContractBase contract, final List<Document> found)
            throws NwException {
        // The iterator is made once, outside the lambda, so each call of the supplier moves on
        // through the same list; a new iterator per call would give the first document again every
        // time.
        final Iterator<Document> next = found.iterator();
        QueryExecutables.forEachRecord(lb, contract, () -> QueryExecutables.hold(lb, contract, next));
    }
}
