package net.sysaza.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Lookups and format definitions as records use them: a list lookup field takes only the live keys
 * of its lookup, and an address is formatted by its format definition, its state shown by the
 * description of the States lookup in the language of the user (translated in a tenant of several
 * languages). Lookups are cached until the system library call "lookups" clears them.
 */
class LookupFormatJobTest {

    private static final String TABLE = "J7Places";
    private static final String LANGUAGES = "SELECT nwData FROM cloudauth.tenantlocalizationconfig WHERE nwTenantStripe = '_base'";
    private static String languages;

    @BeforeAll
    static void definitions() throws Exception {
        TestServer.start();
        TestData.table(TABLE, "Tenant", "Main", "J7PlaceName,J7PlaceKind,J7PlaceAddress:Address", null);
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "J7PlaceKind").append("DataItemType", "Text")
                .append("Lifecycle", "base").append("LookupName", "J7Kinds"));
        TestData.clearTableCache(TABLE);
        TestData.put("core", "Lookups", "LookupName", new Document("LookupName", "J7Kinds").append("SystemGroup", "System")
                .append("Lifecycle", "base").append("LookupKeys", List.of(new Document("LookupValue", "SHOP"),
                        new Document("LookupValue", "CAFE").append("LookupValueDisabled", true))));
        TestData.put("core", "Translations", "TranslationIdentifier", new Document("TranslationIdentifier", "CA").append("ObjectSource", "States")
                .append("TranslationLanguage", "de-DE").append("TranslationItemTypeChameleon", "LookupDescription")
                .append("TranslationValueChameleonDependent", new Document("dataItemValue", "Kalifornien")));
        format("J7Addr", "AddressLine1", "AddrUsCityState", "AddressLine1");
        // A user of German, in a tenant of English and German.
        TestData.sql("SELECT nw_put('cloudauth', 'znwUsers', 'UserName', nwData || '{\"UserName\": \"j7de\", \"EmailAddress\": \"j7de@localhost\"}')"
                + " FROM cloudauth.znwUsers WHERE nwData->>'UserName' = 'admin'");
        TestData.put("cloud", "UserSettingsV2", "User", new Document("User", "j7de").append("UserSettingObjectType", "USERLOCALE")
                .append("UserSettingObject", new Document("locale", new Document("languageTag", "de-DE"))));
        languages = TestData.sql(LANGUAGES);
        TestData.sql("UPDATE cloudauth.tenantlocalizationconfig SET nwData = jsonb_set(nwData, '{SupportedLanguages}', nwData->'SupportedLanguages'"
                + " || '[{\"TenantLanguageTag\": \"de-DE\", \"SupportedLanguageState\": \"ACTIVE\"}]') WHERE nwTenantStripe = '_base'");
        CloudTenants.clearCache(null);
    }

    @AfterAll
    static void oneLanguage() throws Exception {
        TestData.sql("UPDATE cloudauth.tenantlocalizationconfig SET nwData = ?::jsonb WHERE nwTenantStripe = '_base'", languages);
        CloudTenants.clearCache(null);
    }

    @Test
    void aRecordTakesItsLookupKeyAndItsFormattedAddressInTheUsersLanguage() throws Exception {
        final Document address = new Document("FormatUsed", "J7Addr").append("AddressLine1", "1 Main St").append("AddressCity", "Napa")
                .append("AddressState", "CA");
        final Document inserted = insert(TestServer.start(), 200, "SHOP", address).get("Data", Document.class);
        assertEquals(List.of("SHOP", "1 Main St Napa California", "1 Main St\nNapa California", "J7Addr"), stored(inserted));

        final String german = TestServer.logIn("j7de", "admin").getString("AccessToken");
        final Document translated = insert(german, 200, "SHOP", address).get("Data", Document.class);
        assertEquals(List.of("SHOP", "1 Main St Napa Kalifornien", "1 Main St\nNapa Kalifornien", "J7Addr"), stored(translated));
    }

    @Test
    void lookupKeysFormatsAndTheLookupCache() throws Exception {
        final String admin = TestServer.start();
        final Document noFormat = new Document("AddressCity", "Napa").append("AddressState", "CA");
        assertEquals("BDMV-00013: CAFE, J7Kinds, J7PlaceKind, J7Places", error(insert(admin, 400, "CAFE", null)), "a disabled key");
        assertEquals("BDMV-00013: BAR, J7Kinds, J7PlaceKind, J7Places", error(insert(admin, 400, "BAR", null)), "no such key");
        // An address without a format (or with an unknown one) takes the default format (the seeded
        // "Address"); a part that its format requires must be there.
        assertEquals(List.of("SHOP", "Napa California", "Napa California", "Address"), stored(insert(admin, 200, "SHOP",
                new Document(noFormat).append("FormatUsed", "J7None")).get("Data", Document.class)));
        final String missing = error(insert(admin, 400, "SHOP", new Document(noFormat).append("FormatUsed", "J7Addr")));
        assertEquals(true, missing.contains("J7PlaceAddress") && missing.contains("AddressLine1"), missing);

        // The lookup is read once; a change shows once the lookup cache is cleared.
        states("Golden State");
        assertEquals("Napa California", stored(insert(admin, 200, "SHOP", noFormat).get("Data", Document.class)).get(1));
        TestServer.call(200, "POST", "syslib/lookups", "{LookupName: 'States'}");
        assertEquals("Napa Golden State", stored(insert(admin, 200, "SHOP", noFormat).get("Data", Document.class)).get(1));
        states("California");
        TestServer.call(200, "POST", "syslib/lookups", "{LookupName: 'States'}");
    }

    @Test
    void aDependentLookupTakesOnlyTheKeysItsControllingFieldAllows() throws Exception {
        // All through the routes: the lookups, the fields and a table whose FilteredLookups tie the region to the country.
        TestServer.post("data/Lookups", new Document("LookupName", "J7Countries").append("SystemGroup", "System").append("Lifecycle", "base")
                .append("LookupKeys", List.of(new Document("LookupValue", "US"), new Document("LookupValue", "MX"))));
        TestServer.post("data/Lookups", new Document("LookupName", "J7Regions").append("SystemGroup", "System").append("Lifecycle", "base")
                .append("LookupShowAll", true).append("LookupKeys", List.of(new Document("LookupValue", "TX").append("DependentValue", List.of("US")),
                        new Document("LookupValue", "SON").append("DependentValue", List.of("MX")))));
        TestServer.post("data/DataItems", new Document("DataItem", "J7Country").append("DataItemType", "Text").append("LookupName", "J7Countries")
                .append("Lifecycle", "base"));
        TestServer.post("data/DataItems", new Document("DataItem", "J7Region").append("DataItemType", "Text").append("LookupName", "J7Regions")
                .append("Lifecycle", "base"));
        TestServer.post("syslib/tssync_insert", TestServer.post("data/TableSchemas", new Document("TableSchema", "J7Routes")
                .append("SchemaCategory", "Tenant").append("TableSchemaType", "Main").append("Lifecycle", "base").append("SystemGroup", "System")
                .append("TableSecurityGroup", "System").append("ObjectState", "Active")
                .append("Fields", List.of(new Document("Field", "J7Country"), new Document("Field", "J7Region")))
                .append("FilteredLookups", List.of(new Document("ControllingDataItem", "J7Country").append("DependentDataItem", "J7Region")))));

        TestServer.post("data/J7Routes", new Document("J7Country", "US").append("J7Region", "TX"));
        assertEquals("INCORRECT_DEPENDENT_VALUES_IN_LIST_LOOKUPS", TestServer.error(TestServer.call(400, "POST", "data/J7Routes",
                new Document("J7Country", "US").append("J7Region", "SON").toJson())));
        // Without a country, LookupShowAll lets any region in.
        TestServer.post("data/J7Routes", new Document("J7Region", "SON"));
    }

    /** The description of the key CA of the seeded lookup States. */
    private static void states(String description) throws Exception {
        TestData.sql("UPDATE core.lookups SET nwData = jsonb_set(nwData, '{LookupKeys}', (SELECT jsonb_agg(CASE WHEN k->>'LookupValue' = 'CA'"
                + " THEN k || jsonb_build_object('LookupDescription', ?::text) ELSE k END) FROM jsonb_array_elements(nwData->'LookupKeys') k))"
                + " WHERE nwData->>'LookupName' = 'States' AND nwTenantStripe = '_base'", description);
    }

    private static void format(String key, String line1, String line2, String required) throws Exception {
        TestData.put("core", "FormatDefinitions", "FormatKeyValue", new Document("FormatKeyValue", key).append("FormatType", "ADDR")
                .append("FormatLine01", line1).append("FormatLine02", line2).append("FormatPartConfig",
                        List.of(new Document("FormatPart", required).append("FormatPartRequired", true))));
    }

    private static Document insert(String token, int status, String kind, Document address) throws Exception {
        final Document record = new Document("J7PlaceName", "p").append("J7PlaceKind", kind);
        if (address != null) {
            record.append("J7PlaceAddress", address);
        }
        return TestServer.call(token, status, "POST", "data/" + TABLE, record.toJson());
    }

    /** The kind, full and multi-line address and the format of the stored record. */
    private static List<String> stored(Document inserted) throws Exception {
        final Document data = Document.parse(TestData.sql("SELECT nwData::text FROM tenant.j7places WHERE nwId = ?::uuid", inserted.getString("nwId")));
        final Document address = data.get("J7PlaceAddress", Document.class);
        return List.of(data.getString("J7PlaceKind"), address.getString("AddressFull"), address.getString("AddressMultiLine"),
                address.getString("FormatUsed"));
    }

    private static String error(Document reply) {
        return reply.getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage");
    }
}
