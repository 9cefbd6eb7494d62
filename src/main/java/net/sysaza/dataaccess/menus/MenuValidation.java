/*
 * Validates a menu record as a logic block. execute passes the input record to validate, which
 * makes two checks in order. First, the menu's application must exist in the current lifecycle and
 * must not be flagged IsExtensionV3. Second, no other menu in the same tenant stripe may share its
 * page, section, category and title. The record is returned unchanged when both checks pass. Any
 * failure surfaces as a MenusRuntimeException, so the caller gets no partial output.
 */
package net.sysaza.dataaccess.menus;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Executes different validations on a Menu record.
 */
public class MenuValidation extends LogicBlockBase {

    /**
     * The output record is the same document that came in, since validate only reads it. A failed
     * check ends the block by throwing rather than by returning an error result.
     */
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(validate(getNwContext(),
                driverDoc)).build();
    }

    public static Document validate(@NonNull NwContext nwCtx, @NonNull Document menuRecord) throws NwException {

        // The application check runs first, so a menu aimed at a missing or extension app fails
        // before the uniqueness query is sent.
        validateAppIsNotExtensionApp(nwCtx, menuRecord.getString("ApplicationName"));
        enforceUniqueKey(nwCtx, menuRecord);
        return menuRecord;
    }

    /**
     * Searches for any other menu with the same key. The filter matches all four key fields and
     * the tenant stripe, and excludes the record's own nwId. Without that exclusion, re-saving an
     * existing menu would collide with itself.
     */
    static void enforceUniqueKey(@NonNull NwContext nwCtx, @NonNull Document menuRecord) throws NwException {

        String page = menuRecord.getString(MenuConstants.MENU_PAGE);
        String section = menuRecord.getString(MenuConstants.MENU_SECTION);
        String category = menuRecord.getString(MenuConstants.MENU_CATEGORY);
        String nwId = menuRecord.getString("nwId");
        // The title may arrive as an embedded translation document or not at all. getTitle always
        // reduces it to one TranslationValue string, and it may hit the database to do so.
        String title = getTitle(nwCtx, menuRecord, nwId);
        String menuTenantStripe = menuRecord.getString("nwTenantStripe");

        Document filterCriteria = new Document(MenuConstants.MENU_PAGE, page)
                .append(MenuConstants.MENU_SECTION, section)
                .append(MenuConstants.MENU_CATEGORY, getCategoryFilter(category))
                .append(MenuConstants.MENU_TITLE, title)
                .append("nwTenantStripe", menuTenantStripe)
                .append("nwId", new Document("$ne", nwId));

        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setTable(Menus.getTable())
                .setFilterCriteria(filterCriteria)
                .setSkipTenancy(true)
                .setPaging(FetchSpecification.LIMIT_ONE_OFFSET_ZERO)
                .build();

        // try-with-resources closes the result set even when the violation exception is thrown
        // from inside the block.
        try (ResultSet resultSet = NateService.getService().createFetchOperation(nwCtx, fetchSpec).execute()) {
            if (resultSet.hasNext()) {
                throw new MenusRuntimeException(MenusRuntimeException.ErrorCode.UNIQUE_KEY_VIOLATION);
            }
        }
    }

    /**
     * When the record carries MenuTitle2 as a document, its TranslationValue is used directly. Any
     * other value, including a missing title, triggers a load of the stored menu by nwId and the
     * title is read from there. If no stored record exists, FETCH_MENU_BY_NWID_FAILED is thrown
     * with the nwId as argument.
     */
    private static String getTitle(NwContext nwCtx, Document menuRecord, String nwId) throws NwException {
        Object title = menuRecord.get(MenuConstants.MENU_TITLE);
        String translationValue;
        if (title instanceof Document) {
            translationValue = ((Document) title).getString("TranslationValue");
        } else {
            FetchSpecification fetchSpec = new FetchSpecification.Builder()
                    .setTable(Menus.getTable())
                    .setFilterCriteria(new Document("nwId", nwId))
                    .setPaging(FetchSpecification.LIMIT_ONE_OFFSET_ZERO)
                    .build();
            Document result = NateService.getService().createFetchOperation(nwCtx, fetchSpec)
                    .findFirst()
                    .map(NateRecord::getDataDocument)
                    .orElseThrow(() -> new MenusRuntimeException(MenusRuntimeException.ErrorCode.FETCH_MENU_BY_NWID_FAILED, nwId));
            translationValue = result.getDocument(MenuConstants.MENU_TITLE).getString("TranslationValue");
        }
        return translationValue;
    }

    /**
     * Example: null or "" gives {"$empty": ""}, while "Sales" is returned as the plain string
     * "Sales".
     */
    static Object getCategoryFilter(@Nullable String category) {
        if (StringUtils.isEmpty(category)) {
            return new Document("$empty", "");
        } else {
            return category;
        }
    }

    /**
     * Three outcomes end in an exception. A fetch error becomes APP_NOT_FOUND with the original
     * cause attached and shown. A missing app becomes the same code without a cause. Both carry
     * the app name, the context lifecycle and the zone's base life as message arguments. When the
     * IsExtensionV3 flag is absent it counts as false.
     */
    static void validateAppIsNotExtensionApp(@NonNull NwContext nwCtx, @NonNull String appName) {

        Document appRecord;
        try {
            appRecord = fetchAppWithoutExtensions(nwCtx, appName);
        } catch (NwException ex) {
            throw new MenusRuntimeException(ex, true, MenusRuntimeException.ErrorCode.APP_NOT_FOUND, appName,
                    nwCtx.getLifecycle(), nwCtx.getZoneData().getBaseLife());
        }

        if (appRecord == null) {
            throw new MenusRuntimeException(MenusRuntimeException.ErrorCode.APP_NOT_FOUND, appName,
                    nwCtx.getLifecycle(), nwCtx.getZoneData().getBaseLife());
        }

        if (appRecord.getBoolean("IsExtensionV3", false)) {
            throw new MenusRuntimeException(MenusRuntimeException.ErrorCode.MENU_OVER_EXT_APP);
        }
    }

    /**
     * Looks up the Applications metadata row whose ApplicationName equals appName, in the
     * context's lifecycle. Returns the first document, or null when nothing matches. The query is
     * closed on every path.
     */
    public static @Nullable Document fetchAppWithoutExtensions(@NonNull NwContext nwCtx, @NonNull String appName)
            throws NwException {

        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(),
                    "Applications",
                    "ApplicationName",
                    appName,
                    ApplicationDefinition.getTableType(),
                    ApplicationDefinition.getFieldTypeMap());

            if (!query.hasNext()) {
                return null;
            }
            return query.getNextDocument();
        }
    }
}
