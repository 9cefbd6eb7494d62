/*
 * Checks how records stored through the data routes take their lookup keys and their formatted
 * addresses, against a started test server. definitions seeds a table whose kind field uses the
 * LookupKinds lookup (SHOP live, CAFE disabled), a German description of the States key CA, the
 * address format LookupAddr that requires AddressLine1, and a German user in a tenant extended
 * with de-DE. The tenant's language setup is saved into languages first and written back by
 * oneLanguage after all tests, with the CloudTenants cache cleared both times so each change takes
 * effect. Tests insert records with insert and read the stored JSON back with stored.
 */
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

    private static final String TABLE = "LookupPlaces";
    /**
     * Reads the whole nwData of the tenant's localization record, so oneLanguage can write it back
     * unchanged.
     */
    private static final String LANGUAGES = "SELECT nwData FROM cloudauth.tenantlocalizationconfig WHERE nwTenantStripe = '_base'";
    private static String languages;

    @BeforeAll
    static void definitions() throws Exception {
        TestServer.start();
        TestData.table(TABLE, "Tenant", "Main", "LookupPlaceName,LookupPlaceKind,LookupPlaceAddress:Address", null);
        // Ties LookupPlaceKind to LookupKinds, which is what makes the key checks below apply.
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "LookupPlaceKind").append("DataItemType", "Text")
                .append("Lifecycle", "base").append("LookupName", "LookupKinds"));
        // Cleared after the data item change, so the table's definition is read again with its
        // lookup tie.
        TestData.clearTableCache(TABLE);
        TestData.put("core", "Lookups", "LookupName", new Document("LookupName", "LookupKinds").append("SystemGroup", "System")
                .append("Lifecycle", "base").append("LookupKeys", List.of(new Document("LookupValue", "SHOP"),
                        new Document("LookupValue", "CAFE").append("LookupValueDisabled", true))));
        // A de-DE description for the key CA of the States lookup, which the German user sees as
        // "Kalifornien".
        TestData.put("core", "Translations", "TranslationIdentifier", new Document("TranslationIdentifier", "CA").append("ObjectSource", "States")
                .append("TranslationLanguage", "de-DE").append("TranslationItemTypeChameleon", "LookupDescription")
                .append("TranslationValueChameleonDependent", new Document("dataItemValue", "Kalifornien")));
        // LookupAddr puts AddressLine1 on line one and the city and state on line two, and
        // requires AddressLine1.
        format("LookupAddr", "AddressLine1", "AddrUsCityState", "AddressLine1");
        // A user of German, in a tenant of English and German.
        TestData.sql("SELECT nw_put('cloudauth', 'znwUsers', 'UserName', nwData || '{\"UserName\": \"lookupde\", \"EmailAddress\": \"lookupde@localhost\"}')"
                + " FROM cloudauth.znwUsers WHERE nwData->>'UserName' = 'admin'");
        TestData.put("cloud", "UserSettingsV2", "User", new Document("User", "lookupde").append("UserSettingObjectType", "USERLOCALE")
                .append("UserSettingObject", new Document("locale", new Document("languageTag", "de-DE"))));
        languages = TestData.sql(LANGUAGES);
        // Appends de-DE as an active language to the tenant's supported languages, leaving the
        // existing ones in place.
        TestData.sql("UPDATE cloudauth.tenantlocalizationconfig SET nwData = jsonb_set(nwData, '{SupportedLanguages}', nwData->'SupportedLanguages'"
                + " || '[{\"TenantLanguageTag\": \"de-DE\", \"SupportedLanguageState\": \"ACTIVE\"}]') WHERE nwTenantStripe = '_base'");
        CloudTenants.clearCache(null);
    }

    @AfterAll
    static void oneLanguage() throws Exception {
        // Writes back the JSON saved in languages, undoing the added language for later test
        // classes.
        TestData.sql("UPDATE cloudauth.tenantlocalizationconfig SET nwData = ?::jsonb WHERE nwTenantStripe = '_base'", languages);
        CloudTenants.clearCache(null);
    }

    @Test
    void aRecordTakesItsLookupKeyAndItsFormattedAddressInTheUsersLanguage() throws Exception {
        final Document address = new Document("FormatUsed", "LookupAddr").append("AddressLine1", "1 Main St").append("AddressCity", "Napa")
                .append("AddressState", "CA");
        // TestServer.start returns the admin token that insert sends.
        final Document inserted = insert(TestServer.start(), 200, "SHOP", address).get("Data", Document.class);
        // The full address joins the format's lines with a space and the multi-line one with a
        // newline, and the state shows as the States description "California", not the key CA.
        assertEquals(List.of("SHOP", "1 Main St Napa California", "1 Main St\nNapa California", "LookupAddr"), stored(inserted));

        // lookupde takes the admin's password, copied with the user row in definitions.
        final String german = TestServer.logIn("lookupde", "admin").getString("AccessToken");
        final Document translated = insert(german, 200, "SHOP", address).get("Data", Document.class);
        assertEquals(List.of("SHOP", "1 Main St Napa Kalifornien", "1 Main St\nNapa Kalifornien", "LookupAddr"), stored(translated));
    }

    @Test
    void lookupKeysFormatsAndTheLookupCache() throws Exception {
        final String admin = TestServer.start();
        final Document noFormat = new Document("AddressCity", "Napa").append("AddressState", "CA");
        // A disabled key is refused with the same error as an unknown one, naming the key, lookup,
        // field and table.
        assertEquals("BDMV-00013: CAFE, LookupKinds, LookupPlaceKind, LookupPlaces", error(insert(admin, 400, "CAFE", null)), "a disabled key");
        assertEquals("BDMV-00013: BAR, LookupKinds, LookupPlaceKind, LookupPlaces", error(insert(admin, 400, "BAR", null)), "no such key");
        // An address without a format (or with an unknown one) takes the default format (the seeded
        // "Address"); a part that its format requires must be there.
        assertEquals(List.of("SHOP", "Napa California", "Napa California", "Address"), stored(insert(admin, 200, "SHOP",
                new Document(noFormat).append("FormatUsed", "LookupNone")).get("Data", Document.class)));
        // An address whose format requires AddressLine1 but lacks it is refused; the message must
        // name both the field and the part.
        final String missing = error(insert(admin, 400, "SHOP", new Document(noFormat).append("FormatUsed", "LookupAddr")));
        assertEquals(true, missing.contains("LookupPlaceAddress") && missing.contains("AddressLine1"), missing);

        // The lookup is read once; a change shows once the lookup cache is cleared.
        states("Golden State");
        // Still "California" though the description was just changed, because the lookup is read
        // from the cache.
        assertEquals("Napa California", stored(insert(admin, 200, "SHOP", noFormat).get("Data", Document.class)).get(1));
        TestServer.call(200, "POST", "syslib/lookups", "{LookupName: 'States'}");
        assertEquals("Napa Golden State", stored(insert(admin, 200, "SHOP", noFormat).get("Data", Document.class)).get(1));
        // Restores the seeded description and clears the cache again, so tests that run after this
        // one see "California".
        states("California");
        TestServer.call(200, "POST", "syslib/lookups", "{LookupName: 'States'}");
    }

    @Test
    void aDependentLookupTakesOnlyTheKeysItsControllingFieldAllows() throws Exception {
        // All through the routes: the lookups, the fields and a table whose FilteredLookups tie the region to the country.
        TestServer.post("data/Lookups", new Document("LookupName", "LookupCountries").append("SystemGroup", "System").append("Lifecycle", "base")
                .append("LookupKeys", List.of(new Document("LookupValue", "US"), new Document("LookupValue", "MX"))));
        // Each region lists the countries it belongs to in DependentValue: TX belongs to US, SON
        // to MX.
        TestServer.post("data/Lookups", new Document("LookupName", "LookupRegions").append("SystemGroup", "System").append("Lifecycle", "base")
                .append("LookupShowAll", true).append("LookupKeys", List.of(new Document("LookupValue", "TX").append("DependentValue", List.of("US")),
                        new Document("LookupValue", "SON").append("DependentValue", List.of("MX")))));
        TestServer.post("data/DataItems", new Document("DataItem", "LookupCountry").append("DataItemType", "Text").append("LookupName", "LookupCountries")
                .append("Lifecycle", "base"));
        TestServer.post("data/DataItems", new Document("DataItem", "LookupRegion").append("DataItemType", "Text").append("LookupName", "LookupRegions")
                .append("Lifecycle", "base"));
        // The table schema is posted first, and the record the server returns is passed on to
        // tssync_insert.
        TestServer.post("syslib/tssync_insert", TestServer.post("data/TableSchemas", new Document("TableSchema", "LookupRoutes")
                .append("SchemaCategory", "Tenant").append("TableSchemaType", "Main").append("Lifecycle", "base").append("SystemGroup", "System")
                .append("TableSecurityGroup", "System").append("ObjectState", "Active")
                .append("Fields", List.of(new Document("Field", "LookupCountry"), new Document("Field", "LookupRegion")))
                .append("FilteredLookups", List.of(new Document("ControllingDataItem", "LookupCountry").append("DependentDataItem", "LookupRegion")))));

        // TX belongs to US, so this record is accepted.
        TestServer.post("data/LookupRoutes", new Document("LookupCountry", "US").append("LookupRegion", "TX"));
        // SON belongs only to MX, so with the country US the record is refused.
        assertEquals("INCORRECT_DEPENDENT_VALUES_IN_LIST_LOOKUPS", TestServer.error(TestServer.call(400, "POST", "data/LookupRoutes",
                new Document("LookupCountry", "US").append("LookupRegion", "SON").toJson())));
        // Without a country, LookupShowAll lets any region in.
        TestServer.post("data/LookupRoutes", new Document("LookupRegion", "SON"));
    }

    /** The description of the key CA of the seeded lookup States. */
    private static void states(String description) throws Exception {
        // Rebuilds the LookupKeys array with only the CA entry's description replaced, in the
        // _base stripe's States record.
        TestData.sql("UPDATE core.lookups SET nwData = jsonb_set(nwData, '{LookupKeys}', (SELECT jsonb_agg(CASE WHEN k->>'LookupValue' = 'CA'"
                + " THEN k || jsonb_build_object('LookupDescription', ?::text) ELSE k END) FROM jsonb_array_elements(nwData->'LookupKeys') k))"
                + " WHERE nwData->>'LookupName' = 'States' AND nwTenantStripe = '_base'", description);
    }

    private static void format(String key, String line1, String line2, String required) throws Exception {
        // The one part given is marked required.
        TestData.put("core", "FormatDefinitions", "FormatKeyValue", new Document("FormatKeyValue", key).append("FormatType", "ADDR")
                .append("FormatLine01", line1).append("FormatLine02", line2).append("FormatPartConfig",
                        List.of(new Document("FormatPart", required).append("FormatPartRequired", true))));
    }

    /**
     * status is the HTTP status the call must return; a null address leaves the address field out
     * of the record.
     */
    private static Document insert(String token, int status, String kind, Document address) throws Exception {
        final Document record = new Document("LookupPlaceName", "p").append("LookupPlaceKind", kind);
        if (address != null) {
            record.append("LookupPlaceAddress", address);
        }
        return TestServer.call(token, status, "POST", "data/" + TABLE, record.toJson());
    }

    /** The kind, full and multi-line address and the format of the stored record. */
    private static List<String> stored(Document inserted) throws Exception {
        // Reads the stored row itself rather than the route's reply, so the check sees what was
        // written to the table.
        final Document data = Document.parse(TestData.sql("SELECT nwData::text FROM tenant.lookupplaces WHERE nwId = ?::uuid", inserted.getString("nwId")));
        final Document address = data.get("LookupPlaceAddress", Document.class);
        return List.of(data.getString("LookupPlaceKind"), address.getString("AddressFull"), address.getString("AddressMultiLine"),
                address.getString("FormatUsed"));
    }

    private static String error(Document reply) {
        // Only the first error message is returned, which is all the checks here need.
        return reply.getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage");
    }
}
