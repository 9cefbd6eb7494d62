/*
 * Static helpers for the copy service: selecting the names of copy actions from an application
 * document, checking that a record is a recurring template, and starting a results builder from a
 * template. The two action selectors read the same CopyActions list and differ only in how they
 * filter on CopyEventType.
 */
package net.sysaza.dataaccess.copyservice;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.copyservice.exceptions.NwAppCopyException;
import net.sysaza.utilities.StreamUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CopyServiceUtils {

  private CopyServiceUtils() {
  }

  /**
   * Example: entries typed missing, "BOTH" and "RECURRING" give the first two for regular copies
   * and the last two for templates.
   */
  static List<String> getCopyActionLBs(final Document appDoc,
                                       final boolean includeRecurringTemplateOnlyLBs) {
    return includeRecurringTemplateOnlyLBs ?
        getTemplateCopyActionLbs(appDoc) :
        getRegularCopyActionLbs(appDoc);
  }


  private static List<String> getRegularCopyActionLbs(Document appDoc) {
    return StreamUtils.safeStream(appDoc.getDocumentList(CopyConstants.COPY_LBS))
        .filter(
        lbDoc ->
                StringUtils.isEmpty(lbDoc.getString(CopyConstants.COPY_EVENT_TYPE_KEY))
                || lbDoc.getString(CopyConstants.COPY_EVENT_TYPE_KEY).equalsIgnoreCase(CopyConstants.BOTH))
        .map(
            lbDoc ->
                lbDoc.getString(
                    CopyConstants.LOGIC_BLOCK_NAME, ""))
        .collect(Collectors.toList());
  }


  private static List<String> getTemplateCopyActionLbs(Document appDoc) {
    return StreamUtils.safeStream(appDoc.getDocumentList(CopyConstants.COPY_LBS))
        .filter(lbDoc ->
            StringUtils.isNotEmpty(lbDoc.getString(CopyConstants.COPY_EVENT_TYPE_KEY)))
        .map(doc -> doc.getString(CopyConstants.LOGIC_BLOCK_NAME, "")).collect(Collectors.toList());
  }

  static void validateRecurringTemplate(final Document recordToCopy) throws NwAppCopyException {
    // Presence of the template information is checked first so the second check can read its type.
    if (!recordToCopy.containsKey(CopyConstants.TEMPLATE_INFO_KEY)) {
      throw new NwAppCopyException(NwAppCopyException.ErrorCode.NOT_A_TEMPLATE_RECORD);
    }

    Document templateInfo =
        recordToCopy.getDocument(CopyConstants.TEMPLATE_INFO_KEY);
    // The type comparison ignores case, and a missing type fails it; the template name is passed
    // as a message argument.
    if (!StringUtils.equalsIgnoreCase(
        templateInfo.getString(CopyConstants.TEMPLATE_TYPE),
        CopyConstants.RECURRING)) {
      throw new NwAppCopyException(
          NwAppCopyException.ErrorCode.NOT_A_RECURRING_TEMPLATE,
              templateInfo.getString(CopyConstants.TEMPLATE_NAME));
    }
  }

  /**
   * Expects template to carry TemplateRecordInformation, which validateRecurringTemplate ensures.
   * Returns the builder unbuilt so the caller can add the new record id through newId before
   * build.
   */
  static TemplateInstantiationResults.Builder addTemplateInfoToResults(
      final String appName,
      String tableName,
      Set<String> detailTables,
      final Document template) {

    return new TemplateInstantiationResults.Builder()
        .templateId(template.getString("nwId"))
        .templateName(
            template
                .getDocument(CopyConstants.TEMPLATE_INFO_KEY)
                .getString(CopyConstants.TEMPLATE_NAME))
        .appName(appName)
        .tableName(tableName)
        .detailTables(detailTables);
  }
}
