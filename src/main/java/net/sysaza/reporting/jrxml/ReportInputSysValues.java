/*
 * Holds the current date, date-time, time and user name, read from the system value manager when
 * the instance is created. They are exposed only through getters.
 */
package net.sysaza.reporting.jrxml;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

/**
 *
 * This class is used like a struct -
 *  it's only used to carry state and it only has getters so that it cannot mutate.
 * 
 */
public class ReportInputSysValues {

  /**
   * Assigned only in the constructor; with no setters, each value stays as it was read when the
   * instance was created.
   */
  private String  currentDate;

  private String currentDateTime;
  
  private String currentTime;

  private String username;

  private ReportInputSysValues(final String currentDate, final String currentDateTime, final String currentTime, final String username) {
    this.currentDate = currentDate;
    this.currentDateTime = currentDateTime;
    this.currentTime = currentTime;
    this.username = username;
  }

  /**
   * Reads all four system values, each cast to String. Any NwException is rethrown with the WHERE
   * clause generation error code, since the WHERE clause generator consumes these values.
   */
  static ReportInputSysValues getInstance(final NwContext nwCtx) throws NwReportingRuntimeException {
    try {
      return new ReportInputSysValues((String) SystemValueManager.get(nwCtx, SystemValueKey.CURRENT_DATE), (String) SystemValueManager.get(nwCtx, SystemValueKey.NOW), 
          (String) SystemValueManager.get(nwCtx, SystemValueKey.CURRENT_TIME), (String) SystemValueManager.get(nwCtx, SystemValueKey.USER));
    } catch (NwException ex) {
      throw new NwReportingRuntimeException(ex, true, ReportBuilderErrorCode.ERROR_GENERATING_WHERE_CLAUSE);
    }
  }

  public String getCurrentDate() {
    return currentDate;
  }

  public String getCurrentDateTime() {
    return currentDateTime;
  }

  public String getCurrentTime() {
    return currentTime;
  }

  public String getUsername() {
    return username;
  }
}
