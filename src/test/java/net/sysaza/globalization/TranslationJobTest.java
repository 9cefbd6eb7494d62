package net.sysaza.globalization;

import static net.sysaza.server.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Translations: the tenant's languages are put on a reload record (PopulateLanguages), the reload
 * (translationreload) stores a Translations row per language for the family's data item labels and
 * application pages, and its background block deletes the family's obsolete rows; a translator's
 * French text, once its caches are cleared by the pre-update call, is what a French user's
 * application language pack holds, while an English user keeps the source text. A lookup's
 * description is stored per language when the lookup changes, a changed source keeps a translation
 * and marks it dirty, and the purge calls delete a key's or a lookup's rows. The translate call
 * needs AWS languages, and translates through the zone's translation server.
 */
class TranslationJobTest {

    /**
     * System group of the data item and the application; the setup delete and every rows() call
     * key on it, so rows of other families never show up.
     */
    private static final String FAMILY = "TransTexts";
    private static final String LISTS = "TransLists";

    @BeforeAll
    static void setUp() throws Exception {
        // The tenant supports French from before the server starts (it reads the tenant's languages then).
        ConfigProperties.load(Path.of("src/main/resources/server.properties"));
        // The array elements must equal language() documents exactly, because the reload record's
        // TranslationReloadLanguages is compared to them.
        languages(language("en-US").toJson() + ", " + language("fr-FR").toJson());
        TestServer.start();
        // A French-speaking user.
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", "transfr").append("Active", true)
                .append("DefaultZone", "local").append("DefaultLifecycle", "base")
                .append("AssignedRoles", List.of(new Document("Role", "Administrator"))));
        // pack("transfr") expects fr-FR from this locale setting; without it the user reads the
        // source text.
        TestData.put("cloud", "UserSettingsV2", "User", new Document("User", "transfr").append("UserSettingObjectType", "USERLOCALE")
                .append("UserSettingObject", new Document("locale", new Document("languageTag", "fr-FR"))));
        // The family's data item, with its synonym, and application.
        post("data/DataItems", new Document("DataItem", "TransGreeting").append("DataItemType", "Text")
                .append("Lifecycle", "base").append("SystemGroup", FAMILY)
                .append("Synonyms", List.of(new Document("Label", "Greeting").append("ShortLabel", "Greet"))));
        TestData.put("core", "Applications", "ApplicationName", new Document("ApplicationName", "TransApp").append("SystemGroup", FAMILY)
                .append("Lifecycle", "base").append("Pages", List.of(new Document("Page", "Main").append("FormComponentTitle", "Orders"))));
        // Rows left by earlier runs would change the exact rows() strings, so both families start
        // empty before any reload.
        TestData.sql("DELETE FROM core.translations WHERE nwData->>'SystemGroup' IN (?, ?)", FAMILY, LISTS);
    }

    /** The seeded tenant's languages as seed.sql has them. */
    @AfterAll
    static void tearDown() throws Exception {
        // Only en-US again, so later tests do not see a French tenant.
        languages(language("en-US").toJson());
    }

    private static void languages(String json) throws Exception {
        // Only the _base stripe's en-US configuration row is changed; json is the array's
        // contents, and this wraps it in brackets.
        TestData.sql("UPDATE cloudauth.tenantlocalizationconfig SET nwData = jsonb_set(nwData, '{SupportedLanguages}', ?::jsonb)"
                + " WHERE nwTenantStripe = '_base' AND nwData->>'TenantLanguageTag' = 'en-US'", "[" + json + "]");
    }

    private static Document language(String tag) {
        return new Document("TenantLanguageTag", tag).append("SupportedLanguageState", "ACTIVE");
    }

    private static String error(String path, Document body) throws Exception {
        // Expects a 400 and returns the first error's code; a 400 with no messages fails here on
        // get(0).
        return TestServer.call(400, "POST", path, body.toJson()).getList("ErrorMessages", Document.class).get(0).getString("ErrorCode");
    }

    private static Document text(String value) {
        // The shape of a Chameleon-dependent value; rows() reads its dataItemValue.
        return new Document("dataItemName", "Text").append("dataItemType", "Text").append("dataItemValue", value);
    }

    /** The family's rows of the object: type, object, key, language: source value > translation value (dirty: *). */
    private static String rows(String family, String objectSource) throws Exception {
        // string_agg over no rows gives NULL, so this returns null once the object has no rows.
        // The CASE has no ELSE, and concat skips the NULL, so a clean row ends without '*', e.g.
        // "Page TransApp Main fr-FR: Orders>Orders*" for a dirty one.
        return TestData.sql("SELECT string_agg(r, ', ' ORDER BY r) FROM (SELECT concat(nwData->>'TranslationItemTypeChameleon', ' ',"
                + " nwData->>'ObjectSource', ' ', nwData->>'TranslationIdentifier', ' ', nwData->>'TranslationLanguage', ': ',"
                + " nwData#>>'{SourceValueChameleonDependent,dataItemValue}', '>', nwData#>>'{TranslationValueChameleonDependent,dataItemValue}',"
                + " CASE WHEN (nwData->>'TranslationDirty')::boolean THEN '*' END) r FROM core.translations"
                + " WHERE nwData->>'SystemGroup' = ? AND nwData->>'ObjectSource' LIKE ?) x", family, objectSource);
    }

    /** A translator's text for the French row of the key: the pre-update call, then the update. */
    private static void translate(String objectSource, String key, String value) throws Exception {
        // Source, key and fr-FR pick out a single row; no match fails on get(0).
        final Document row = TestServer.call(200, "GET", "data/Translations?ObjectSource=" + objectSource + "&TranslationIdentifier=" + key
                + "&TranslationLanguage=fr-FR", null).get("Data", Document.class).getList("records", Document.class).get(0);
        row.append("TranslationValueChameleonDependent", text(value)).append("TranslationStatus", "ManuallyTranslated")
                .append("TranslationDirty", false);
        // The PUT body is what the pre-update call returns, so its cache clearing comes before the
        // row is written.
        TestServer.call(200, "PUT", "data/Translations/" + row.getString("nwId"), post("syslib/translationspreupdate", row).toJson());
    }

    /** The application's language pack as the user reads it: its page and data item labels. */
    private static String pack(String user) throws Exception {
        try (NwContext ctx = new NwUserContextBuilder(user).setTenant("_base").setZone("local").setLifecycle("base").build()) {
            final Document app = new Document("DataItems", List.of(new Document("DataItem", "TransGreeting"))).append("Rows", List.of())
                    .append("Pages", List.of(new Document("ObjectKey", "Main").append("SourceValue", "Orders")))
                    .append("Actions", new Document());
            // The app lists only TransGreeting, so the first DataItemTranslations entry is its
            // label pair.
            final Document pack = ApplicationLanguagePack.getApplicationLanguagePack(ctx, "TransApp", "", FAMILY, app, ctx.getLanguageTag());
            final Document label = pack.getList("DataItemTranslations", Document.class).get(0);
            // e.g. "fr-FR Commandes Salutation Salut".
            return String.join(" ", pack.getString("Language"), (String) ((Map<?, ?>) pack.get("Pages")).get("Main"),
                    label.getString("Label"), label.getString("ShortLabel"));
        }
    }

    @Test
    void aTranslatedTextIsStoredAndReadInTheUsersLanguage() throws Exception {
        // A row of the family left from an earlier reload, for the reload's background block to delete.
        TestData.put("core", "Translations", "ObjectSource", new Document("ObjectSource", "TransGone").append("SystemGroup", FAMILY)
                .append("TranslationLanguage", "fr-FR").append("TranslationItemTypeChameleon", "Page").append("TranslationIdentifier", "Old"));
        // The returned reload record is passed unchanged to translationreload.
        final Document reload = post("syslib/PopulateLanguages", new Document("SynFamily", List.of(FAMILY)));
        assertEquals(List.of(language("en-US"), language("fr-FR")), reload.get("TranslationReloadLanguages"));
        assertEquals(List.of(), post("syslib/translationreload", reload).get("ErrorList"));
        assertEquals("DataItemTranslationType TransGreeting LongLabel en-US: Greeting>Greeting, "
                + "DataItemTranslationType TransGreeting LongLabel fr-FR: Greeting>Greeting*, "
                + "DataItemTranslationType TransGreeting ShortLabel en-US: Greet>Greet, "
                + "DataItemTranslationType TransGreeting ShortLabel fr-FR: Greet>Greet*, "
                + "Page TransApp Main en-US: Orders>Orders, Page TransApp Main fr-FR: Orders>Orders*",
                rows(FAMILY, "TransGreeting") + ", " + rows(FAMILY, "TransApp"));
        // The background delete ends later than the call: polls up to 300 × 200 ms = 60 s, and the
        // next assertion fails if the row stays.
        for (int wait = 0; wait < 300 && rows(FAMILY, "TransGone") != null; wait++) {
            Thread.sleep(200);
        }
        assertEquals(null, rows(FAMILY, "TransGone"));
        // The reload reads the synonym labels without changing them.
        assertEquals("Greet", TestServer.call(200, "GET", "dataitems/TransGreeting", null).get("Data", Document.class)
                .getList("Synonyms", Document.class).get(0).getString("ShortLabel"));

        // French rows still hold the source text, so the French user sees "Orders".
        assertEquals("fr-FR Orders Greeting Greet", pack("transfr"), "not translated yet: the source text");
        translate("TransApp", "Main", "Commandes");
        translate("TransGreeting", "LongLabel", "Salutation");
        translate("TransGreeting", "ShortLabel", "Salut");
        assertEquals("fr-FR Commandes Salutation Salut", pack("transfr"));
        // The admin user reads en-US, so the same pack keeps the source text.
        assertEquals("en-US Orders Greeting Greet", pack("admin"));
        // The update sent TranslationDirty false, so the French row has no '*' now.
        assertEquals("Page TransApp Main en-US: Orders>Orders, Page TransApp Main fr-FR: Orders>Commandes", rows(FAMILY, "TransApp"));
    }

    @Test
    void lookupDescriptionsAreKeptPerLanguageAndPurged() throws Exception {
        final Document lookup = new Document("LookupName", "TransColors").append("SystemGroup", LISTS).append("LookupKeys",
                List.of(new Document("LookupValue", "R").append("LookupDescription", "Red"), new Document("LookupValue", "G")));
        post("syslib/lookuptranslationreload", lookup);
        assertEquals("LookupDescription TransColors G en-US: G>G, LookupDescription TransColors G fr-FR: G>G*, "
                + "LookupDescription TransColors R en-US: Red>Red, LookupDescription TransColors R fr-FR: Red>Red*", rows(LISTS, "TransColors"));
        translate("TransColors", "R", "Rouge");
        // A changed source: an untranslated row takes it, a translated one keeps its text and is marked dirty.
        lookup.getList("LookupKeys", Document.class).get(0).append("LookupDescription", "Crimson");
        post("syslib/lookuptranslationreload", lookup);
        assertEquals("LookupDescription TransColors G en-US: G>G, LookupDescription TransColors G fr-FR: G>G*, "
                + "LookupDescription TransColors R en-US: Crimson>Crimson, LookupDescription TransColors R fr-FR: Crimson>Rouge*",
                rows(LISTS, "TransColors"));

        post("syslib/lookupkeystranslationpurge", new Document("LookupName", "TransColors").append("LookupValue", "R"));
        assertEquals("LookupDescription TransColors G en-US: G>G, LookupDescription TransColors G fr-FR: G>G*", rows(LISTS, "TransColors"));
        post("syslib/listlookuptranslationpurge", new Document("LookupName", "TransColors"));
        assertEquals(null, rows(LISTS, "TransColors"));
        assertEquals("SYSTEM_GROUP_EMPTY", error("syslib/lookuptranslationreload", new Document(lookup).append("SystemGroup", "")));

        // Machine translation: AWS language codes are required; the zone's translation server (the
        // stand-in marks the text with the target language) translates.
        assertEquals("NO_SOURCE_OR_TARG_AWS_LANG", error("syslib/translate", new Document("SourceValue", "Red")));
        assertEquals("[fr] Red", post("syslib/translate", new Document("SourceValue", "Red")
                .append("AWSSourceLanguage", "en").append("AWSTargetLanguage", "fr")).getString("TargetValue"));
    }
}
