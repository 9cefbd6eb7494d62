/*
 * Takes a calendar definition record from the logic block input and decides whether the events
 * that reference the calendar by name should be deleted as well. execute maps the record to a
 * CalendarDefinition and marks whether it belongs to the base tenant. It then rejects a base
 * calendar that still has customized copies, and deletes events only when no other version of the
 * calendar exists. The existence checks count calendar records across all tenants and cache their
 * answers in Boolean fields after the first query.
 */
package net.sysaza.calendaring.system;

import java.util.Collections;

import net.sysaza.calendaring.exceptions.CalendaringRuntimeException;
import net.sysaza.calendaring.model.CalendarDefinition;
import net.sysaza.calendaring.model.CalendarEventDefinition;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DestroyCalendarLogicBlock extends LogicBlockBase {

    private NwContext nwCtx;
    private CalendarDefinition cal;

    private Boolean isBase = null;
    private Boolean baseExists = null;
    private Boolean customizedExists = null;

    @Override
    @SuppressWarnings("nullness")
    public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
        nwCtx = getNwContext();

        Document doc = in.getInputRecordData();
        cal = NwDataUtils.documentToObject(CalendarDefinition.class, doc);

        // StringUtils.equals accepts nulls: two nulls compare equal, and one null against a value
        // compares unequal.
        isBase = StringUtils.equals(cal.getTenantStripe(), nwCtx.getBaseTenant());

        // Validation runs before deletion, so no events are removed for a base calendar that is
        // then rejected.
        validateDeletion();
        deleteEvents();

        // The record is returned re-serialized and flagged as altered, although nothing on cal is
        // changed here.
        Document updatedDoc = NwDataUtils.objectToDocument(cal);
        return new LogicBlockOutputDefault.Builder()//
                .setOutputRecordAltered(true)//
                .setOutputRecordData(updatedDoc)//
                .build();
    }

    private void validateDeletion() throws NwException {
        if (isBase && customizedExists()) {
            throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.BASE_OBJECT_CUSTOMIZED, cal.getName());
        }
    }

    private void deleteEvents() throws NwException {
        // Base calendar: its events are deleted across all tenants when no customized copy exists,
        // which validation has already ensured. Customized calendar: its events are deleted with
        // tenancy filtering applied, and only when no base version exists; otherwise they are
        // kept.
        boolean shouldDelete = false;
        boolean skipTenancy = false;
        if (isBase) {
            if (!customizedExists()) {
                shouldDelete = true;
                skipTenancy = true;
            }
        } else {
            if (!baseExists()) {
                shouldDelete = true;
            }
        }

        if (!shouldDelete) {
            return;
        }

        // Deletes every event whose CalendarDefinitionTL equals the calendar name, with
        // setSkipNateProcessing set to true.
        NwDbDeleteStatement stmt = new NwDbDeleteStatementLowLevelBuilder(nwCtx, CalendarEventDefinition.TABLE_ENTRY)//
                .setFilterCriteriaAndFieldTypeMap(//
                        new Document("CalendarDefinitionTL", cal.getName()), //
                        CalendarEventDefinition.FIELD_TYPE_MAP//
                ).setSkipTenancy(skipTenancy)//
                .setSkipNateProcessing(true)//
                .build();

        // The commit comes before the log line, so the logged count refers to a deletion that has
        // already been committed.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, CalendarEventDefinition.TABLE_TYPE)) {
            NwDbDeleteResult res = stmt.execute(conn);
            conn.commit();

            NwServerLogger.info(() -> String.format("Deleted %d events belonging to the %s calendar.", //
                    res.getNumberOfRecordsDeleted(), //
                    cal.getName() //
            ));
        }
    }

    private boolean baseExists() throws NwException {
        // Returns the cached answer, so the count query runs only once for the life of the
        // instance.
        if (baseExists != null) {
            return baseExists;
        }

        Document filter = new Document()//
                .append("CalendarDefinitionName", cal.getName())//
                .append("nwTenantStripe", nwCtx.getBaseTenant());

        int count = countCalendars(filter);
        baseExists = count > 0;
        NwServerLogger.debug(() -> String.format("%d base versions of the %s calendar exist. (Note: This should only ever be 1.)", count, cal.getName()));

        return baseExists;
    }

    private boolean customizedExists() throws NwException {
        if (customizedExists != null) {
            return customizedExists;
        }

        Document filter = new Document()//
                .append("CalendarDefinitionName", cal.getName())//
                .append("nwTenantStripe", new Document("$ne", nwCtx.getBaseTenant()));

        int count = countCalendars(filter);
        customizedExists = count > 0;
        NwServerLogger.debug(() -> String.format("%d customized versions of the %s calendar exist.", count, cal.getName()));

        return customizedExists;
    }

    private int countCalendars(@NonNull Document filterCriteria) throws NwException {
        NwDbQueryStatement stmt = new NwDbQueryStatementLowLevelBuilder(nwCtx, CalendarDefinition.TABLE_ENTRY)//
                .setStreamMode(true)//
                .setSkipTenancy(true)//
                .setFields(Collections.singletonList("@count:nwId"))//
                .setFieldTypeMap(CalendarDefinition.FIELD_TYPE_MAP)//
                .setFilterCriteria(filterCriteria)//
                .build();

        // -1 remains when no row or no nwId_count key comes back, and it leads to
        // UNKNOWN_QUERY_ERROR below instead of being read as zero.
        int count = -1;

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, CalendarDefinition.TABLE_TYPE);
                NwDbQueryResultSet res = stmt.execute(conn)) {
            if (res.hasNext()) {
                Document doc = res.next();
                if (doc.containsKey("nwId_count")) {
                    // The count arrives as a double and is truncated to an int; for example, 2.0
                    // becomes 2.
                    count = (int) doc.getDouble("nwId_count").doubleValue();
                }
            }
        }

        if (count < 0) {
            throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.UNKNOWN_QUERY_ERROR, "calendar count");
        }

        return count;
    }
}
