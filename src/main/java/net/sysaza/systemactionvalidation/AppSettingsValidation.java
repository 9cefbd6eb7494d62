package net.sysaza.systemactionvalidation;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableAppSetting;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.systemactionvalidation.exceptions.NwSysAppSettingsValidationExceptions;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * All methods related to preventing updates to to app setting changes which fall outside of allowed functionality.
 *
 */
public class AppSettingsValidation {

    /**
     * The constructor throws so that even a reflective instantiation fails; every method here is
     * static.
     */
    private AppSettingsValidation() {
        throw new AssertionError("Static Class");
    }

    /**
     * Validate App Settings
     *
     * @param doc App Setting being validated
     */
    public static void validate(Document doc) throws NwException {
        validateDuplicateSubtableEntries(doc);
    }


    /**
     * Examines provided AppControl Action for all AppSetting type subtables and verifies that no duplicates exist.
     * @param doc App Setting Document to validate prior to save
     * @throws NwException
     */
    public static void validateDuplicateSubtableEntries(Document doc) throws NwException {
        // One handler serves all four subtables, because the key fields for each come from the
        // subtable name passed in.
        ObjectDefinition handler = CustomizableAppSetting.getInstance();

        // A missing subtable yields an empty list, so a document without it passes that check.
        List<Document> fieldSettings = DataUtils.getDocList(doc, "AppSettingFields", new ArrayList<>());
        validateDuplicateRecords(handler, "AppSettingFields", fieldSettings);

        List<Document> pageSettings = DataUtils.getDocList(doc, "AppSettingPages", new ArrayList<>());
        validateDuplicateRecords(handler, "AppSettingPages", pageSettings);

        List<Document> rowSettings = DataUtils.getDocList(doc, "AppSettingRowCol", new ArrayList<>());
        validateDuplicateRecords(handler, "AppSettingRowCol", rowSettings);

        List<Document> actionSettings = DataUtils.getDocList(doc, "ControlActions", new ArrayList<>());
        validateDuplicateRecords(handler, "ControlActions", actionSettings);
    }

    /**
     * Comparison of each entry in list to all entries in list using the delta engine object definition. Use to verify
     * that provided list does not contain any doubles.
     *
     * @param handler Class used to work with delta
     * @param subtable Subtable being worked with
     * @param records User provided records
     * @throws NwException on duplicate records
     */
    public static void validateDuplicateRecords(ObjectDefinition handler, String subtable, List<Document> records) throws NwException {
        for (Document record : records) {
            // The record is matched against the list that contains it, so it always counts itself
            // once; only a count above 1 means a second record shares its keys.
            if (handler.numberOfMatchingRecords(subtable, record, records) > 1) {
                // The message lists the key fields that define a duplicate, not the offending
                // values.
                String keyFields = handler.getKeysFor(subtable).toString();
                throw new NwSysAppSettingsValidationExceptions(NwSysAppSettingsValidationExceptions.ErrorCode.DUPLICATE_RECORD, subtable, keyFields);
            }
        }
    }
}
