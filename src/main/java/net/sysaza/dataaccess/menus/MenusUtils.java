/*
 * Package-level helpers that fill a menu route payload document, called doc or payload, using the
 * app generation record appGen. Each helper writes its own keys into that document in place:
 * AppSecurity hints, Translations, app id and generation status, and TagData. The checking helpers
 * throw NwSysDataAccessException instead of writing anything. appGen fields are read by prefixed
 * keys such as "Applications$SystemGroup" alongside plain keys such as "TableSchema" and
 * "ApplicationName".
 */
package net.sysaza.dataaccess.menus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.TaggingHandler;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.globalization.ApplicationLanguagePack;
import net.sysaza.globalization.NwSysGlobalizationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.specializations.SpecializationService;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Utilities class for the Menus object.
 */
public class MenusUtils {
    /**
     * Action codes passed to authorizeAttachmentAction for the read and modify attachment checks.
     */
    private static final int READ = 3;
    private static final int MODIFY = 4;
    /**
     * Public key under which the language pack is placed in the payload.
     */
    public static final String TRANSLATIONS = "Translations";

    private MenusUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Runs only outside a dev zone, or when the app's system group starts with "Next", ignoring
     * case. Otherwise doc gets no AppSecurity entry at all. When it runs, it builds a BDM from
     * TableSchema, with "" if absent. Attachment read/modify rights, export rights and insert
     * hints are then all resolved against that BDM's security group.
     */
    static void handleUiHints(NwContext nwCtx, Document doc, Document appGen) throws NwException {
        if (!nwCtx.getZoneData().getDevZone(nwCtx) || StringUtils.startsWithIgnoreCase(appGen.getString("Applications$SystemGroup"), "Next")) {
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, appGen.getString("TableSchema", ""));
            boolean readAttachment = nwCtx.getPermRole().authorizeAttachmentAction(nwCtx, appGen.getString("TableSchema", ""), bdm.getSecurityGroup(), READ);
            boolean modifyAttachment = nwCtx.getPermRole().authorizeAttachmentAction(nwCtx, appGen.getString("TableSchema", ""), bdm.getSecurityGroup(), MODIFY);
            boolean export = nwCtx.getPermRole().authorizeExport(nwCtx, appGen.getString("TableSchema", ""), bdm.getSecurityGroup());

            Document uiHintsDoc = new Document();
            processInsertSecurityUIHints(nwCtx, bdm, uiHintsDoc);
            uiHintsDoc.put("ReadAttachment", readAttachment);
            uiHintsDoc.put("ModifyAttachment", modifyAttachment);
            uiHintsDoc.put("Export", export);

            // The resulting AppSecurity document holds InsertAccess, RestrictedFields,
            // ReadAttachment, ModifyAttachment and Export.
            doc.put("AppSecurity", uiHintsDoc);
        }
    }

    /**
     * The pack is only built when appGen has DataItems. Without DataItems, local mode adds nothing
     * silently, while any other mode throws EXPIRED_APP_GEN.
     */
    static void addAppLanguagePack(Document doc, boolean localMode, long clientTimestamp, NwContext nwCtx,
                                   Document appGen) throws NwSysContextException, NwSysGlobalizationException, NwSysDataAccessException {
        Document translationData = appGen.getDocument("DataItems");
        if (translationData != null) {
            String language = nwCtx.getLanguageTag();
            Document appLangPack = ApplicationLanguagePack.getApplicationLanguagePack(nwCtx,
                    appGen.getString("ApplicationName", ""),
                    appGen.getString("Applications$ProductModule", ""),
                    appGen.getString("Applications$SystemGroup", ""),
                    translationData,
                    language);
            // The pack is sent when the client has none (timestamp 0), when the pack has no
            // timestamp, or when the client's copy is older. Example: client 100 and pack 150 adds
            // it. Client 150 and pack 150 skips it and only traces the two values.
            if (clientTimestamp == 0 || (appLangPack.getLong("TimeStamp", 0L) == 0) || (clientTimestamp < appLangPack.getLong("TimeStamp", 0L))) {
                doc.put(TRANSLATIONS, appLangPack);
            } else {
                NwServerLogger.trace(() -> "Translations not added menu routes payload. "
                        + "Client timestamp: " + clientTimestamp
                        + "App lang pack timestamp: " + appLangPack.getLong("TimeStamp", 0L));
            }
        } else if (!localMode) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.EXPIRED_APP_GEN);
        }
    }

    /**
     * In zones with automatic generation, a regeneration batch is queued for the app's nwId, and
     * RegenSubmitted becomes true. A queueing failure is reported as REGEN_FAILED with the app
     * name. Both branches then fill the same payload keys.
     */
    static void submitGenAndBuildPayload(String app, Document doc, NwContext nwCtx,
                                         Document appGen) throws NwSysDataAccessException {
        if (nwCtx.getZoneData().isAppGenAuto()) {
            try {
                GenerationBatchService serviceaot = GenerationBatchService.getService();
                serviceaot.queueApplicationGenerationBatchJob(nwCtx, appGen.getString("Applications$nwId"), true);
            } catch (NwException ex) {
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.REGEN_FAILED, app);
            }
            buildAppIdPayload(nwCtx, appGen, doc, app, appGen.getString("Applications$nwId"), true);
        } else {
            buildAppIdPayload(nwCtx, appGen, doc, app, appGen.getString("Applications$nwId"), false);
        }
    }

    /**
     * The app's system group must be one of the families active for the current tenant and zone.
     * Otherwise APP_NOT_INCLUDED_IN_TENANT_SOLUTION is thrown with the app name and family.
     */
    static void validateAppFamily(String app, NwContext nwCtx, Document appGen) throws NwSysDataAccessException {
        String appFamily = appGen.getString("Applications$SystemGroup");
        Set<String> activeFamilies = SpecializationService.getInstance().getByTenantAndZone(nwCtx).getActiveFamilies(nwCtx);
        if (!activeFamilies.contains(appFamily)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.APP_NOT_INCLUDED_IN_TENANT_SOLUTION, app, appFamily);
        }
    }

    /**
     * For a header/detail BDM, insert access is judged on the first header schema only. Restricted
     * fields are collected for that header and then each detail table, in that order. This expects
     * a non-empty header schema list, because get(0) throws otherwise. A plain BDM contributes its
     * own access and one restricted-fields entry.
     */
    private static void processInsertSecurityUIHints(NwContext nwCtx, BdmProcessor bdm, Document uiHintsDoc) throws NwException {
        boolean insertAccess;
        List<Document> restrictedFieldDocs = new ArrayList<>();
        if (bdm.getHeaderDetail()) {
            String headerTable = bdm.getHeaderSchemaList().get(0);
            insertAccess = nwCtx.getPermRole().hasAnyInsertAccess(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, headerTable));

            List<String> tables = new ArrayList<>();
            tables.add(headerTable);
            tables.addAll(bdm.getDetailSchemaList());
            for (String table : tables) {
                BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, table);
                restrictedFieldDocs.add(createInsertRestrictedFieldsDoc(nwCtx, tableBdm));
            }
        } else {
            insertAccess = nwCtx.getPermRole().hasAnyInsertAccess(nwCtx, bdm);
            restrictedFieldDocs.add(createInsertRestrictedFieldsDoc(nwCtx, bdm));
        }

        uiHintsDoc.put(MenuConstants.INSERT_ACCESS, insertAccess);
        uiHintsDoc.put(MenuConstants.RESTRICTED_FIELDS, restrictedFieldDocs);
    }

    /**
     * Produces {TableSchema: name, RestrictedFields: [filter data item names]}. The names follow
     * the iteration order of the returned set.
     */
    private static Document createInsertRestrictedFieldsDoc(NwContext nwCtx, BdmProcessor tableBdm) throws NwException {
        Document doc = new Document("TableSchema", tableBdm.getbdmName());
        Set<RestrictedField> fields = nwCtx.getPermRole().getRestrictedFields(nwCtx, tableBdm.getbdmName(), tableBdm, 2, null);
        List<String> restrictedFieldNames = new ArrayList<>();
        fields.forEach(field -> restrictedFieldNames.add(field.getFilterDataItemName()));
        doc.put("RestrictedFields", restrictedFieldNames);
        return doc;
    }


    /**
     * A null appInfo is loaded by app name, and a load failure becomes MISSING_APP with the cause.
     * A null or empty appId falls back to the app's nwId. Lifecycle defaults to "" when absent.
     */
    static void buildAppIdPayload(NwContext nwCtx, Document appInfo, Document payload, String app, String appId, boolean regenSubmitted) throws NwSysDataAccessException {
        if (appInfo == null) {
            try {
                appInfo = ApplicationProcessor.readApp(nwCtx, app);
            } catch (NwException ex) {
                throw new NwSysDataAccessException(ex, NwSysDataAccessException.ErrorCode.MISSING_APP, app);
            }
        }
        if (StringUtils.isEmpty(appId)) {
            appId = appInfo.getString("nwId");
        }
        String genStatus = appInfo.getString("GenerationStatus");
        // A status of "Active" is reported as "Expired". Any other value, including null, is
        // passed through unchanged.
        if (StringUtils.equals(genStatus, "Active")) {
            genStatus = "Expired";
        }
        payload.put("AppId", appId);
        payload.put("Lifecycle", appInfo.getString("Lifecycle", ""));
        payload.put("GenerationStatus", genStatus);
        payload.put("RegenSubmitted", regenSubmitted);
        payload.put("ApplicationName", appInfo.getString("ApplicationName"));
    }


    /**
     * Each app from getTagParams that has tags adds one entry. TagData is put only after the loop
     * finishes. If any step throws, the error is logged and swallowed, and doc gets no TagData at
     * all.
     */
    static void addTagData(Document doc, NwContext nwCtx, Document appGen) {
        try {
            Map<String, String> params = getTagParams(appGen);
            List<Document> tagData = new ArrayList<>();
            for (var mapEntry : params.entrySet()) {
                TaggingHandler tag = TaggingHandler.getTaggingData(nwCtx, mapEntry.getKey(), mapEntry.getValue());
                if (tag != null && tag.isHasTags()) {
                    tagData.add(new Document("Application", appGen.getString("ApplicationName"))
                            .append("Table", tag.getTable())
                            .append("TaggingCuratedValues", tag.getTagLookup()));
                }
            }
            doc.put("TagData", tagData);
        } catch (Exception e) {
            NwServerLogger.error("Tagging error: " + e.getMessage(), e);
        }
    }

    /**
     * Maps application names to a table schema for tag lookup. Single-table types map the app's
     * own name to its TableSchema. Relationship and Header/Detail types map related apps to "".
     * Because map keys are unique, a detail app named twice appears once. A null appGen, a null
     * type or an unknown type yields an empty map.
     */
    private static Map<String, String> getTagParams(Document appGen) {
        Map<String, String> tagData = new HashMap<>();
        if (appGen != null && appGen.getString("Applications$ApplicationType") != null) {
            String app;
            switch (appGen.getString("Applications$ApplicationType")) {
                case "Standard":
                case "Multi-Record Detail":
                case "Settings":
                case "List Only":
                case "Report":
                    tagData.put(appGen.getString("ApplicationName"), appGen.getString("TableSchema") );
                    break;
                case "Relationship":
                    app = appGen.getString("Applications$RelationshipApplication");
                    tagData.put(app, "");
                    break;
                case "Header/Detail":
                    app = appGen.getString("Applications$HeaderApplication");
                    if (app != null) {
                        tagData.put(app, "");
                    }
                    app = appGen.getString("Applications$DetailApplication");
                    if (app != null) {
                        tagData.put(app, "");
                    }

                    // Each named DetailApplication from the list is added. Entries without a name
                    // are skipped.
                    List<Document> apps = appGen.getDocumentList("Applications$DetailApplications");
                    if (apps != null) {
                        for (Document entry : apps) {
                            app = entry.getString("DetailApplication");
                            if (app != null) {
                                tagData.put(app, "");
                            }
                        }
                    }
                    break;
                default:
                    //nothing to do
                    break;
            }
            return tagData;
        } else {
            return tagData;
        }
    }


    /**
     * App links skip the check. Otherwise the menu is refused with NOT_AUTHORIZED only when
     * notPlaypenOrInternal holds and authorizeAppMenu denies the app's security group. The group
     * passed first comes from appGen; the second comes from the menu route document.
     */
    static void checkSecurity(Document doc, boolean isAppLink, NwContext nwCtx, Document appGen) throws NwSysDataAccessException {
        String appGenRecordSysGroup = appGen.getString("Applications$SystemGroup");
        String menuRouteSysGroup = doc.getString("Applications$SystemGroup");
        if (!isAppLink && notPlaypenOrInternal(nwCtx, appGenRecordSysGroup, menuRouteSysGroup) && !authorizeAppMenu(nwCtx, appGen.getString("ApplicationName"), appGen.getString("Applications$ApplicationSecurityGroup", ""), null, null, false)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.NOT_AUTHORIZED);
        }
    }

    /**
     * True when the first group is not "Playpen" (case-insensitive), and either the zone is not a
     * dev zone or the menu group starts with "Next". Example: a dev zone with menu group "Core"
     * gives false, so no authorization is required.
     */
    static boolean notPlaypenOrInternal(NwContext nwCtx, String appGenOrMenuSystemGroup, String menuSystemGroup) {
        return !StringUtils.equalsAnyIgnoreCase(appGenOrMenuSystemGroup, "Playpen")
                && (!nwCtx.getZoneData().getDevZone(nwCtx)
                || StringUtils.startsWithIgnoreCase(menuSystemGroup, "Next"));
    }

    /**
     * Application authorization is always checked. The app-setting check is added, with AND, only
     * when secureAppSettings is true. checkSecurity passes false, so the setting arguments are
     * null and unused there.
     */
    static boolean authorizeAppMenu(NwContext nwCtx, String appName, String appSecurityGroup, String appSettingName, String appSettingSecurityGroup, boolean secureAppSettings) {
        boolean appSecurity = nwCtx.getPermRole().authorizeApplication(appName, appSecurityGroup);
        if (secureAppSettings) {
            return appSecurity && nwCtx.getPermRole().authorizeAppSetting(appSettingName, appSettingSecurityGroup);
        } else {
            return appSecurity;
        }
    }
}
