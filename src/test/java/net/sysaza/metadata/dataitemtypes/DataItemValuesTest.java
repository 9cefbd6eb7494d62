/*
 * Checks that the currency, chameleon, name and address value objects keep their values through
 * arithmetic, through conversion between objects and BSON documents with NwDataUtils, and through
 * format building. Most cases read a stored document into an object, act on it, write it back, and
 * compare the result with the input once the derived fields that the conversion adds are removed.
 * The currency cases pin down the rounding: the minor units are rounded half up to the amount's
 * decimals, while the BigDecimal amount keeps whatever scale was asked for.
 */
package net.sysaza.metadata.dataitemtypes;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.sysaza.dataaccess.FormatDefinitions;
import net.sysaza.dataaccess.workflow.system.WorkflowTypeValidation;
import net.sysaza.dataaccess.workflow.types.WorkflowTypeValidationException;
import net.sysaza.logicblocks.components.currency.CurrencySystem;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.zoneoverride.ZoneFieldOverride;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class DataItemValuesTest {

    /**
     * The decimal amount's scale gives the decimals, so "12.34" stands for 1234 minor units at 2
     * decimals, as the first sum below shows.
     */
    private static NwCurrencyObject usd(String amount) {
        return new NwCurrencyObjectBuilder().setCurrencyCode("USD").setCurrencyBigDecValue(new BigDecimal(amount)).build();
    }

    @Test
    void currencyArithmeticKeepsOneCodeAndRoundsTheMinorUnits() {
        // As the cube sums and averages and the logic-block math use it.
        final NwCurrencyObject sum = NwCurrencyObject.ZERO.add(usd("12.34"));
        // ZERO brings no code or decimals of its own to the sum: adding 12.34 USD yields exactly
        // USD, 1234, 2.
        assertEquals(new NwCurrencyObject("USD", 1234, 2), sum, "the seed ZERO takes the code and decimals of the amount");
        assertEquals(NwCurrencyObject.ZERO, NwCurrencyObject.ZERO.subtract(NwCurrencyObject.ZERO), "a cube metric left at ZERO is stored as null");
        assertEquals(new NwCurrencyObject("USD", 1134, 2), sum.subtract(usd("1.00")));
        // Amounts in different codes are never converted; mixing them throws.
        assertThrows(ArithmeticException.class, () -> sum.add(new NwCurrencyObject("EUR", 100, 2)));

        // 10.00 / 3 = 3.333…, kept at the amount's 2 decimals, gives 333 minor units.
        assertEquals(new NwCurrencyObject("USD", 333, 2), usd("10.00").divide(3), "an average is at the amount's decimals");
        // 0.05 / 2 = 0.025, which rounds half up to 0.03 at 2 decimals, so the value is 3.
        assertEquals(3, usd("0.05").divide(2).getValue(), "half up");

        // 10.00 × 0.3335 = 3.335, which is kept at scale 7 as 3.3350000. Its minor units are that
        // amount rounded half up to the 2 decimals: 334.
        final NwCurrencyObject product = usd("10.00").multiply(new BigDecimal("0.3335"), 7, RoundingMode.HALF_UP);
        assertEquals(new BigDecimal("3.3350000"), product.getCurrencyBigDecValue());
        assertEquals(334, product.getValue());
        assertEquals(2, product.getDecimals());
        // 10.00 / 3 at scale 7 is 3.3333333, so the minor units are 333.
        final NwCurrencyObject quotient = usd("10.00").divide(new BigDecimal("3"), 7, RoundingMode.HALF_UP);
        assertEquals(new BigDecimal("3.3333333"), quotient.getCurrencyBigDecValue());
        assertEquals(333, quotient.getValue());
        // Dividing by an amount of the same code gives a plain BigDecimal ratio: 10 / 4 = 2.5 at
        // scale 7. A different code throws.
        assertEquals(new BigDecimal("2.5000000"), usd("10.00").divide(usd("4.00"), 7, RoundingMode.HALF_UP));
        assertThrows(ArithmeticException.class, () -> usd("1.00").divide(new NwCurrencyObject("EUR", 1, 2), 7, RoundingMode.HALF_UP));
    }

    @Test
    void currencyDocumentsReadBackAsTheSameAmount() throws Exception {
        final NwCurrencyObject product = usd("10.00").multiply(new BigDecimal("0.3335"), 7, RoundingMode.HALF_UP);
        final Document stored = NwDataUtils.objectToDocument(product);
        // The stored CurrencyValue holds the rounded minor units, 334, and not the scale-7 amount.
        assertEquals(334L, ((Number) stored.get("CurrencyValue")).longValue());
        assertEquals(product, NwDataUtils.documentToObject(NwCurrencyObject.class, Document.parse(stored.toJson())),
                "as the database gives it back (decimal as Decimal128, value as int)");
        // 1234 at 2 decimals gives back 12.34.
        assertEquals(new BigDecimal("12.34"), NwDataUtils.documentToObject(NwCurrencyObject.class,
                Document.parse("{CurrencyCode: 'USD', CurrencyValue: 1234, CurrencyDecimals: 2}")).getCurrencyBigDecValue(),
                "a document without the decimal amount takes it from the minor units");
        assertTrue(CurrencySystem.equalsZeroCurrency(NwDataUtils.objectToDocument(NwCurrencyObject.ZERO)),
                "the Currency component writes ZERO as the zero document that it recognises");

        // The Currency component's builder: the decimal amount leads, the minor units follow it.
        final NwCurrencyObjectBuilder builder = new NwCurrencyObjectBuilder().setCurrencyCode("USD")
                .setCurrencyBigDecValue(new BigDecimal("12.345"));
        // The builder derives the minor units from the amount's own scale: 12.345 at 3 decimals is
        // 12345.
        assertEquals(12345L, builder.getCurrencyValue());
        // Narrowing to 2 decimals rounds the amount itself half up, 12.345 to 12.35, so the built
        // object holds 1235.
        builder.setCurrencyDecimals(2, RoundingMode.HALF_UP);
        assertEquals(new BigDecimal("12.35"), builder.getCurrencyBigDecValue());
        assertEquals(new NwCurrencyObject("USD", 1235, 2), builder.build());
        // A builder is stored as the same document as the object it builds.
        assertEquals(builder.build(), NwDataUtils.documentToObject(NwCurrencyObject.class, NwDataUtils.objectToDocument(builder)));
        // A builder read from a document also derives its amount from the minor units: 7 at 2
        // decimals is 0.07.
        assertEquals(new BigDecimal("0.07"), NwDataUtils.documentToObject(NwCurrencyObjectBuilder.class,
                Document.parse("{CurrencyCode: 'USD', CurrencyValue: 7, CurrencyDecimals: 2}")).getCurrencyBigDecValue());
    }

    @Test
    void chameleonValuesKeepTheirTypeAndDataItem() throws Exception {
        // The type is stored as "Schema Lookup", the stored value of DataItemType.TableLookup, not
        // the constant's name.
        final Document stored = Document.parse("{dataItemName: 'Customer', dataItemType: 'Schema Lookup', dataItemValue: {Code: 'C1'}, dataPrecision: 2}");
        final NwChameleonObject chameleon = NwDataUtils.documentToObject(NwChameleonObject.class, stored);
        assertEquals(new Document("Code", "C1"), chameleon.getValue());
        assertEquals(2, chameleon.getDataPrecision());
        assertEquals(stored, NwDataUtils.objectToDocument(chameleon), "the type is written back as its stored value");

        // The zone override's value is read through its nested chameleon document, so getValue
        // gives the number 42.
        assertEquals(42, NwDataUtils.documentToObject(ZoneFieldOverride.class,
                Document.parse("{ZoneOverrideDataItem: 'Limit', ZoneOverrideValue: {dataItemType: 'Number', dataItemValue: 42}}")).getValue());
        final Document row = Document.parse("{WorkflowTypeOperatorChameleon: 'Equals', WorkflowTypeValueChameleon: 'Status',"
                + " WorkflowTypeDataItemChameleon: {dataItemName: 'Status', dataItemValue: null}}");
        // Validation fails while the nested chameleon's dataItemValue is null.
        assertEquals(WorkflowTypeValidationException.ErrorCode.REQUIRED_VALUES_MISSING,
                assertThrows(WorkflowTypeValidationException.class, () -> WorkflowTypeValidation.validateRequiredSetPopulated(row)).getErrorCode());
        // The nested document is changed in place, so the same row now passes.
        row.get("WorkflowTypeDataItemChameleon", Document.class).put("dataItemValue", "Open");
        assertDoesNotThrow(() -> WorkflowTypeValidation.validateRequiredSetPopulated(row));
    }

    @Test
    void namesAndAddressesKeepEveryPartAndAreBuiltByTheirFormat() throws Exception {
        // The type handlers turn the stored document into the object, build it by the format and store the object again.
        final Document name = Document.parse("{NameTitleBeforeName: 'Dr.', NameNamesBeforeKeyNames: 'Ada', NamePrefixKeyNames: 'de',"
                + " NameKeyNames: 'Lovelace', NameNamesAfterKeyNames: 'King', NameSuffixAfterKeyNames: 'Jr.',"
                + " NameQualificationsHonorsAfterKeyNames: 'FRS', NameTitlesAfterNames: 'Countess', FormatUsed: 'N1', FormatKeyValue: 'N1'}");
        final NameObject nameObject = NwDataUtils.documentToObject(NameObject.class, name);
        // The format lists all eight name parts in order, but FormatPartConfig excludes
        // NameTitlesAfterNames from the view, so "Countess" appears in neither built name.
        FormatDefinitions.buildNameFormat(nameObject, NwDataUtils.documentToObject(FormatDefinitions.class, Document.parse(
                "{FormatKeyValue: 'N1', FormatType: 'NAME', FormatLine01: 'NameTitleBeforeName', FormatLine02: 'NameNamesBeforeKeyNames',"
                + " FormatLine03: 'NamePrefixKeyNames', FormatLine04: 'NameKeyNames', FormatLine05: 'NameNamesAfterKeyNames',"
                + " FormatLine06: 'NameSuffixAfterKeyNames', FormatLine07: 'NameQualificationsHonorsAfterKeyNames',"
                + " FormatLine08: 'NameTitlesAfterNames', FormatPartConfig: [{FormatPart: 'NameTitlesAfterNames', FormatPartViewExclude: true}]}")));
        final Document storedName = NwDataUtils.objectToDocument(nameObject);
        // The built name joins the included parts in format-line order, separated by spaces.
        assertEquals("Dr. Ada de Lovelace King Jr. FRS", storedName.remove("NameName"));
        // The inverted name starts at the key names, then puts the title, the names before the key
        // names and the prefix after a comma.
        assertEquals("Lovelace King Jr. FRS, Dr. Ada de", storedName.remove("NameNameInverted"));
        // Once the two derived names are removed, every stored part is still there, the excluded
        // one included.
        assertEquals(name, storedName);

        final Document address = new Document();
        // Each part is stored under "Address" plus its name, with the lower-cased name as its
        // value, so the built strings show which parts were used.
        for (String part : new String[] {"StreetNumber", "StreetDirection", "StreetName", "StreetType", "LineAlternate", "Line1", "Line2",
                "Line3", "PremiseType", "PremiseIdentifier", "MajorMunicipality", "MinorMunicipality", "GoverningDistrict", "City", "State",
                "PostalCode", "PostalCodePlusFour", "Country", "CountryIsoAlpha3", "CountryIsoNumeric"}) {
            address.append("Address" + part, part.toLowerCase());
        }
        address.append("FormatUsed", "A1").append("FormatKeyValue", "A1");
        final AddressObject addressObject = NwDataUtils.documentToObject(AddressObject.class, address);
        // Parts without a lookup only: the lookups need a context.
        FormatDefinitions.buildAddressFormat(null, addressObject, NwDataUtils.documentToObject(FormatDefinitions.class, Document.parse(
                "{FormatKeyValue: 'A1', FormatType: 'ADDR', FormatLine01: 'AddressLine1', FormatLine02: 'AddressLine2',"
                + " FormatLine03: 'AddressCity', FormatLine04: 'AddressPostalCodePlusFour', FormatLine05: 'AddressPostalCode'}")));
        final Document storedAddress = NwDataUtils.objectToDocument(addressObject);
        // The format lists PostalCodePlusFour before PostalCode, yet postalcode comes first, so
        // the order follows the address parts and not the format lines. Only the five parts named
        // in the format appear.
        assertEquals("line1 line2 city postalcode postalcodeplusfour", storedAddress.remove("AddressFull"), "in the parts' order");
        // The same parts are joined with line breaks.
        assertEquals("line1\nline2\ncity\npostalcode\npostalcodeplusfour", storedAddress.remove("AddressMultiLine"));
        // Apart from the two built fields, the address is written back unchanged.
        assertEquals(address, storedAddress);
    }
}
