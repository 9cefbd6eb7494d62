package net.sysaza.dataaccess.logicblocks;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import net.sysaza.logicblocks.components.text.TextSystem;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwTimeUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Provides functionality to support System Parameters in the LogicBlocks that
 * are built into and managed by the runtime engine. These parameters are
 * not defined in the schema but rather represent information that might be
 * used within a block that relates to elements of the system where the
 * LogicBlocks are running.
 * 
 */
public class LogicBlockRunTimeSystemParameters {
    /**
     * Utility class with static methods only; not to be instantiated.
     */
    private LogicBlockRunTimeSystemParameters() {
        super();
    }
    
    /**
     * This method returns the value of a runtime system parameter. It
     * will default to an untyped object but note that the object type
     * can vary based on the system parameter being fetched.
     * 
     * @param nwCtx the context for the operation.
     * @param systemValueType the system parameter to get the setting back for.
     * 
     * @return the value of the parameter in an object, or null if the
     *         parameter is unknown.
     * 
     * @throws NwSysLBRunTimeException if the tenant's current time can't be resolved.
     */
    @LogicBlocks
    public static Object getSystemParameterValue(@NonNull final NwContext nwCtx,
            @NonNull final String systemValueType) throws NwSysLBRunTimeException {
        Objects.requireNonNull(nwCtx, "Context can't be null when getting system value");
        Objects.requireNonNull(systemValueType, "System value is null when getting system value");

        Object paramValue = null;
        
        // The match is case-insensitive: "Today", "TODAY" and "today" all select the same branch,
        // and the original spelling is still what gets passed on to TextSystem.
        switch(systemValueType.toLowerCase()) {
            case "today":
                if (nwCtx.getTenantData() != null) {
                    final String timeZone = nwCtx.getTenantData().getDefaultTimeZone();
                    // An unknown or missing zone id falls back to the server's current instant
                    // rather than failing, because ZoneId.of would throw on an id that isn't
                    // registered.
                    if (timeZone != null && ZoneId.getAvailableZoneIds().contains(timeZone)) {
                        // The tenant's calendar date can differ from the server's by a day; for
                        // example, at 23:30 UTC a tenant in a UTC+2 zone is already on the next
                        // date.
                        final LocalDate date = new Date().toInstant().atZone(
                                ZoneId.of(timeZone)).toLocalDate();
                        // Only the date part survives the round trip through the ISO string, so
                        // the time of day is dropped and the result is a date-only value.
                        paramValue = NwDateUtils.toDateTime(date.toString());
                    } else {
                        paramValue = new Date();
                    }
                } else {
                    paramValue = new Date();
                }
                break;
            case "now":
                if (nwCtx.getTenantData() != null) {
                    final String timeZone = nwCtx.getTenantData().getDefaultTimeZone();
                    if (timeZone != null && ZoneId.getAvailableZoneIds().contains(timeZone)) {
                        try {
                                // Only this path can fail; a failure is rethrown as a
                                // DATETIME_ERROR so callers see one runtime exception type.
                                paramValue = NwTimeUtils.getServerTime(timeZone);
                        } catch (NwException ex) {
                                throw new NwSysLBRunTimeException(
                                        ex, NwSysLBRunTimeException.ErrorCode.DATETIME_ERROR);
                        }
                    } else {
                        // Without a usable tenant zone, "now" is reported in UTC, unlike "today",
                        // which falls back to the server's own Date.
                        paramValue = NwTimeUtils.getServerUTCTime();
                    }
                } else {
                    paramValue = NwTimeUtils.getServerUTCTime();
                }
                break;
            case "userdirectoryid":
            case "nwsvusercompanyid":
            case "nwsvuserorgunitid":
            case "nwsvdefaultusercompanyid":
            case "nwsvdefaultuserorgunitid":
            case "userorgunitid":
            case "nwsvoverrideusercompanyid":
            case "nwsvoverrideuserorgunitid":
            case "username":
            case "namespace":
            case "tenanttimezone":
                // These names are resolved by TextSystem and returned directly as its display
                // value, bypassing paramValue.
                return new TextSystem(nwCtx, systemValueType).getDisplayValue();
            default:
                break;
        }
        
        // Still null for any name not matched above, so callers must treat null as "unknown
        // parameter".
        return paramValue;
    }
    
    /**
     * This method returns a specific date value for a system value.
     * 
     * @param nwCtx the context for the operation.
     * @param systemValueType the system value to get the setting for.
     * 
     * @return the value in the date format.
     * 
     * @throws NwSysLBRunTimeException if the value can't be resolved or is not a date.
     */
    @LogicBlocks
    public static Date getSystemParameterValueAsDate(@NonNull final NwContext nwCtx, @NonNull final String systemValueType) 
            throws NwSysLBRunTimeException{
        final Object returnVal = LogicBlockRunTimeSystemParameters.getSystemParameterValue(nwCtx, systemValueType);
        
        // Text parameters such as "username" are rejected here, and the message carries the actual
        // class name, or "null" when the parameter is unknown.
        if (returnVal instanceof Date) {
            return (Date) returnVal;
        } else {
            throw new NwSysLBRunTimeException(
                    NwSysLBRunTimeException.ErrorCode.INVALID_SYSTEM_DATETIME, 
                    (returnVal != null) ? returnVal.getClass().toString() : "null");
        }
    }
}
