package net.sysaza.dataaccess.dataconversions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Currencies: the currency code conversion (system library call dataconversioncurrency) gives the
 * text fields that refer to CurrencyConfig in every table of the base lifecycle the new code where
 * they hold the current one, and keeps what it did on the CurrencyConversion record passed in; the
 * CurrencyConfig records hold the codes a currency field takes and the decimals logic blocks round
 * its amounts to.
 */
class CurrencyJobTest {

    private static final String INVOICES = "CurInvoices";
    private static final String PRICES = "CurPrices";

    @BeforeAll
    static void tables() throws Exception {
        TestServer.start();
        TestData.table(INVOICES, "Tenant", "Main", "CurInvoiceNo,CurInvoiceCurrency", null);
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "CurInvoiceCurrency").append("DataItemType", "Text")
                .append("Lifecycle", "base").append("RelatedTableSchema", "CurrencyConfig").append("RelatedSchemaField", "CurrencyCode"));
        TestData.clearTableCache(INVOICES);
        TestData.table(PRICES, "Tenant", "Main", "CurPriceName,CurPriceAmount:Currency,CurPriceRounded:Currency", null);
    }

    @Test
    void convertsTheCurrencyFieldsOfEveryTable() throws Exception {
        TestData.sql("DELETE FROM tenant.curinvoices");
        TestData.sql("DELETE FROM tenant.currencyconfig WHERE nwData->>'CurrencyCode' IN ('USD', 'EUR')");
        TestServer.call(200, "POST", "data/CurrencyConfig", "{CurrencyCode: 'EUR', CurrencyDecimals: 2}");
        final String usd = TestServer.call(200, "POST", "data/CurrencyConfig", "{CurrencyCode: 'USD', CurrencyDecimals: 2}")
                .get("Data", Document.class).getString("nwId");
        TestServer.call(200, "POST", "data/" + INVOICES, "{CurInvoiceNo: '1', CurInvoiceCurrency: 'EUR'}");
        // An older record refers to the USD configuration by its nwId.
        TestData.put("tenant", INVOICES, "CurInvoiceNo", new Document("CurInvoiceNo", "2").append("CurInvoiceCurrency", usd));

        // A draft reports what it would change and changes nothing but the conversion record.
        assertEquals("CurInvoices Field: CurInvoiceCurrency Rows Updated: 1 with: USD Draft: true", convert("USD", true));
        assertEquals("EUR," + usd, currencies());
        final Document stored = Document.parse(TestData.sql("SELECT nwData::text FROM tenant.currencyconversion"
                + " ORDER BY nwLastModifiedDate DESC LIMIT 1"));
        assertEquals(List.of("admin", List.of()), List.of(stored.getString("RunByUser"), stored.get("CurrencyConvertErrors", Document.class)
                .getList("Errors", String.class)));

        // Only the references to USD are converted; other currencies stay.
        assertEquals("CurInvoices Field: CurInvoiceCurrency Rows Updated: 1 with: USD Draft: false", convert("USD", false));
        assertEquals("EUR,USD", currencies());
    }

    @Test
    void conversionRefusals() throws Exception {
        assertEquals("CONVERSION_VALUE_EMPTY", refused(""));
        // Converting to USD reads the CurrencyConfig record of USD first.
        TestData.sql("DELETE FROM tenant.currencyconfig WHERE nwData->>'CurrencyCode' = 'USD'");
        assertEquals("DID_NOT_FIND_CURRENCY_CONFIG_USD", refused("USD"));
        TestServer.call(200, "POST", "data/CurrencyConfig", "{CurrencyCode: 'USD', CurrencyDecimals: 2}");
    }

    @Test
    void currencyFieldsTakeConfiguredCodesAndDecimals() throws Exception {
        TestData.sql("DELETE FROM tenant.currencyconfig WHERE nwData->>'CurrencyCode' = 'XTC'");
        final String id = TestServer.call(200, "POST", "data/CurrencyConfig", "{CurrencyCode: 'XTC', CurrencyDecimals: 2}")
                .get("Data", Document.class).getString("nwId");
        assertEquals("BDMV-00012: CurrencyConfig, CurrencyCode, CurPriceAmount, XTZ", TestServer.call(400, "POST", "data/" + PRICES,
                "{CurPriceName: 'a', CurPriceAmount: {CurrencyCode: 'XTZ', CurrencyDecimals: 3, CurrencyValue: 12345}}")
                .getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage"));

        TestData.put("core", "LogicBlocks", "LogicBlock", new Document("LogicBlock", "CurRound").append("TableSchema", PRICES)
                .append("Lifecycle", "base").append("ProductModule", "Cur").append("SystemGroup", "System").append("PublicPrivate", "PUB")
                .append("BlockType", "TRANS").append("LogicBlockData", Document.parse("{LogicBlockActions: [{logicInstance: {LogicActionId:"
                        + " 'AssignValue', guid: 'c1', logicInstanceInputs: [" + field("CurPriceAmount") + "], logicInstanceOutputs: ["
                        + field("CurPriceRounded") + "]}}]}")));
        TestData.sql("DELETE FROM core.logicblocksstatus WHERE nwData->>'LogicBlock' = 'CurRound'");
        TestServer.call(200, "POST", "syslib/genLBAndDependencies", "{LogicBlock: 'CurRound', Lifecycle: 'base'}");
        String status = null;
        for (int i = 0; i < 120 && status == null; i++) {
            Thread.sleep(250);
            status = TestData.sql("SELECT nwData->>'GenerationStatus' FROM core.logicblocksstatus WHERE nwData->>'LogicBlock' = 'CurRound'");
        }
        assertEquals("Active", status);

        // The block rounds the amount to the decimals of its currency, which the server keeps until
        // purgeCurrencyConfig clears them; a server in the cloud hears that over the distributed cache.
        assertEquals("12.35", rounded());
        TestServer.call(200, "PUT", "data/CurrencyConfig/" + id, "{CurrencyDecimals: 1}");
        assertEquals("12.35", rounded());
        ConfigProperties.setProperty("IsAWS", "true");
        try {
            TestServer.call(200, "POST", "syslib/purgeCurrencyConfig", "{CurrencyCode: 'XTC'}");
        } finally {
            ConfigProperties.setProperty("IsAWS", "false");
        }
        String value = rounded();
        for (int i = 0; i < 50 && value.equals("12.35"); i++) {
            Thread.sleep(100);
            value = rounded();
        }
        assertEquals("12.3", value);
    }

    private static String rounded() throws Exception {
        return TestServer.call(200, "POST", "logicblock/" + PRICES + "/CurRound", "{CurPriceName: 'a', CurPriceAmount: {CurrencyCode: 'XTC',"
                + " CurrencyDecimals: 3, CurrencyValue: 12345}}").get("Data", Document.class).get("CurPriceRounded", Document.class)
                .get("CurrencyBigDecimalValue").toString();
    }

    private static String field(String name) {
        return "{ValueType: 'Field', Value: '" + name + "', DataType: 'Currency', DocSourceName: 'lbdriver'}";
    }

    /** Runs a conversion on a new CurrencyConversion record; returns what it did to the invoices. */
    private static String convert(String code, boolean draft) throws Exception {
        final Document conversion = TestServer.call(200, "POST", "data/CurrencyConversion", new Document("NewCurrencyValue", code)
                .append("DraftMode", draft).toJson()).get("Data", Document.class);
        final Document result = TestServer.call(200, "POST", "syslib/dataconversioncurrency", conversion.toJson()).get("Data", Document.class);
        return result.get("CurrencyConvertTables", Document.class).getList("Tables Converted", String.class).stream()
                .filter(line -> line.startsWith("Converted: CurInvoices ")).map(line -> line.substring("Converted: ".length())).findFirst().orElse(null);
    }

    private static String refused(String code) throws Exception {
        return TestServer.call(400, "POST", "syslib/dataconversioncurrency", new Document("NewCurrencyValue", code).toJson())
                .getList("ErrorMessages", Document.class).get(0).getString("ErrorCode");
    }

    private static String currencies() throws Exception {
        return TestData.sql("SELECT string_agg(coalesce(nwData->>'CurInvoiceCurrency', ''), ',' ORDER BY nwData->>'CurInvoiceNo') FROM tenant.curinvoices");
    }
}
