package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.dataaccess.nate.NwSysBusinessDataGlobalizationException;
import net.sysaza.globalization.TranslationService;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Translates the translation records marked dirty for the input table.
 */
public class GlobalizationBusinessDataAutoTranslate extends LogicBlockBase {

    /**
     * Only translation records whose TranslationDirty flag is true are read; the field type map
     * makes the filter compare the value as a true/false field.
     */
    private static final Document FILTER_CRITERIA = new Document("TranslationDirty", true);
    private static final Map<String, NwDataFieldType> DIRTY_MAP = Map.of("TranslationDirty", NwDataFieldType.TRUEFALSE);

    /**
     * Translates every dirty record of the input table's translation table. A record that fails
     * becomes an error message and the loop moves on, so one bad record never stops the rest. An
     * empty result set returns output with an empty message list.
     */
    @Override
    public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        String tableName = logicBlockInput.getInputRecordSchemaName();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(getNwContext(), tableName);
        List<FormattedErrorMessage> userMessageList = new ArrayList<>();
        // Stream mode reads the dirty records as the loop consumes them. The query connection and
        // result set stay open for the whole loop and close together when it ends.
        try (NwDbConnection connection = NwDbConnection.getConnection(getNwContext(), bdm.getBdmType());
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(getNwContext(), GlobalizationUtils.getTranslationTableEntry(bdm))
                .setFilterCriteria(FILTER_CRITERIA)
                .setFieldTypeMap(DIRTY_MAP)
                .setStreamMode(true)
                .build()
                .execute(connection)
        ) {
            while (resultSet.hasNext()) {
                try {
                    // Each update opens its own connection in updateTranslationTable, separate
                    // from the one held by the streaming query.
                    translateRecord(getNwContext(),resultSet.next(), bdm);
                } catch (NwException ex) {
                    userMessageList.add(createUserMessage(LBMessageSeverity.ERROR, LBMessageTypes.ALERT,
                        NwSysBusinessDataGlobalizationException.ErrorCode.ERROR_AUTO_TRANSLATING_RECORD, ex));
                }
            }
        }
        // Error messages are returned in output rather than thrown, so the logic block completes
        // even when some records failed.
        return new LogicBlockOutputDefault.Builder().setErrorMessages(userMessageList).build();
    }

    /**
     * Takes a translation record, gets the source and target values and languages, calls translate on the translation
     * service and updates the entry.
     *
     * @param nwCtx            NwContext Object
     * @param record           a translation record
     * @param baseTableBdm     BdmProcessor of the base table
     * @throws NwException contains the information about a failed autotranslation
     */
    void translateRecord(final NwContext nwCtx, final Document record, final BdmProcessor baseTableBdm) throws NwException {
        // All four values and a non-empty source dataItemValue are required; any gap throws
        // MISSING_DATA_IN_TRANSLATION_RECORD before the translation service is called.
        Document sourceValueDoc = record.getDocument("TranslationSourceValueCham");
        String sourceLanguage = record.getString("TranslationSourceLanguage");
        String targetLanguage = record.getString("TranslationLanguage");
        Document targetValueDoc = record.getDocument("TranslationValueCham");
        if (sourceValueDoc == null || targetValueDoc == null ||
            StringUtils.isEmpty(sourceLanguage) || StringUtils.isEmpty(targetLanguage) ||
            StringUtils.isEmpty(sourceValueDoc.getString("dataItemValue"))) {
            throw new NwSysBusinessDataGlobalizationException(
                NwSysBusinessDataGlobalizationException.ErrorCode.MISSING_DATA_IN_TRANSLATION_RECORD);
        }
        String sourceValueString = sourceValueDoc.getString("dataItemValue");
        TranslationService translationService = TranslationService.getInstance(sourceLanguage, targetLanguage);
        String translatedValue = translationService.getTranslation(sourceValueString);
        // Fall back to the source value when no translation is returned
        translatedValue = StringUtils.isNoneEmpty(translatedValue) ? translatedValue : sourceValueString;
        // All three value fields get the same text so the screen and test values stay equal to the
        // stored value.
        targetValueDoc.put("dataItemValue", translatedValue);
        targetValueDoc.put("dataItemScreenValue", translatedValue);
        targetValueDoc.put("dataItemTestValue", translatedValue);

        // TranslationValueCham is written back and TranslationDirty is cleared in the same
        // update.
        updateTranslationTable(nwCtx, targetValueDoc, record.getString("nwId"), baseTableBdm);
    }

    /**
     * updates the target translation record. Only checks that the nwId is present.
     *
     * @param nwCtx                   NwContext Object
     * @param translatedValueDocument a localized property Document object
     * @param nwId                    the translation record nwId
     * @param baseTableBdm            BdmProcessor of the base table
     * @throws NwException contains the information about a failed database access.
     */
    private static void updateTranslationTable(NwContext nwCtx, Document translatedValueDocument, String nwId, BdmProcessor baseTableBdm) throws NwException {
        // A record without nwId cannot be targeted by the update filter, so it is rejected with
        // the same missing-data error.
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysBusinessDataGlobalizationException(
                NwSysBusinessDataGlobalizationException.ErrorCode.MISSING_DATA_IN_TRANSLATION_RECORD);
        }
        Document updateDoc = new Document();
        updateDoc.put("TranslationValueCham", translatedValueDocument);
        updateDoc.put("TranslationDirty", false);
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, baseTableBdm.getBdmType())) {
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm), updateDoc)
                .setNwIdFilterCriteria(nwId)
                .build()
                .execute(connection);
        }
    }
}
