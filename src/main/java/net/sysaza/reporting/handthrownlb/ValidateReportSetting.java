/*
 * Runs as a logic block that turns the incoming record into a ReportSetting and checks that no two
 * format rows share the same report section and selector. If the check passes, the input record is
 * returned unchanged. If the record cannot be deserialized, the full input JSON is logged and a
 * reporting exception is thrown. All duplicate rows are gathered into a single exception, with one
 * message per duplicate.
 */
package net.sysaza.reporting.handthrownlb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.executions.ReportFormatKey;
import net.sysaza.reporting.executions.ReportSetting;
import net.sysaza.reporting.executions.ReportSettingFormat;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Validates the report setting.
 */
public class ValidateReportSetting extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

    final Document inputDoc = logicBlockInput.getInputRecordData();
    try {
      // The catch below handles only the deserialization exception type, and only that type is
      // logged with the input JSON.
      ReportSetting setting =
          NwDataUtils.documentToObject(ReportSetting.class, inputDoc);
      validateFormatsSubTable(setting);
    } catch (NwSysDataUtilsException ex) {
      NwServerLogger.error(
          () -> "Error occurred while deserializing Report setting. " + inputDoc.toJson(),
          ex);
      throw new NwReportingException(ReportingErrorCode.ERROR_DESERIALIZING_REPORT_SETTING);
    }

    // The original input document is the output, not a re-serialized setting, so the record passes
    // through exactly as received.
    return new LogicBlockOutputDefault.Builder()
        .setOutputRecordData(logicBlockInput.getInputRecordData())
        .build();
  }

  private static void validateFormatsSubTable(@NonNull final ReportSetting setting)
      throws NwException {
    // The exception is built before the loop so that each duplicate adds its own message, and it
    // is thrown only if at least one duplicate was found.
    NwReportingException exceptionToThrow =
            new NwReportingException(ReportingErrorCode.ERROR_ON_REPORT_SETTINGS_TABLE_UPDATE);
    boolean hasErrors = false;
    List<ReportSettingFormat> formats = setting.getReportSettingFormats();

    // A null or empty format list skips the check, and the setting is accepted.
    if (CollectionUtils.isNotEmpty(formats)) {
      // Each map value is the 1-based position of the first row with that key. For example, if
      // rows 1, 3 and 5 share a key, the messages carry the pairs (1, 3) and (1, 5).
      Map<ReportFormatKey, Integer> seen = new HashMap<>();
      for (int pos = 0; pos < formats.size(); pos++) {
        ReportSettingFormat currentFormat = formats.get(pos);
        ReportFormatKey cacheKey =
            new ReportFormatKey(currentFormat.getReportSection(), currentFormat.getSelector());
        if (seen.containsKey(cacheKey)) {
          hasErrors = true;
          // Report the first occurrence together with the duplicate (1-based positions)
          exceptionToThrow.addFormattedErrorMessage(
              ReportingErrorCode.REPORT_SETTING_TABLE_UPDATE_INCORRECT_FORMATTING_RECORD,
              new String[] {String.valueOf(seen.get(cacheKey)), String.valueOf(pos + 1)});
        } else {
          // Only the first occurrence is stored, so later duplicates are always paired with that
          // first position and never with each other.
          seen.put(cacheKey, pos + 1);
        }
      }
    }
    if (hasErrors) {
      throw exceptionToThrow;
    }
  }
}
