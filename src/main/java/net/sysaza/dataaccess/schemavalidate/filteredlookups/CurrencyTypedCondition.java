/*
 * Compares a currency object field in a record with an expected currency document; both the
 * CurrencyValue and the CurrencyCode subfields must match. Types are checked before casting, so a
 * value that is not an Integer or a code that is not a String throws instead of simply failing the
 * comparison.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CurrencyTypedCondition implements TypedConstantCondition {
    private final String field;
    private final Document value;

    public CurrencyTypedCondition(@NonNull String field, Document value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public ConditionResult pass(Document record) throws NwAppBdmValidateException {
        // Subfields are read through Condition.getValue, so a missing currency object yields null,
        // which the type check below rejects.
        Object actualCurrencyValue = Condition.getValue(field, "CurrencyValue", record);
        Object expectedCurrencyValue = value.get("CurrencyValue");
        Object actualCurrencyCode = Condition.getValue(field, "CurrencyCode", record);
        Object expectedCurrencyCode = value.get("CurrencyCode");
        validateCurrencyObjectTypes(actualCurrencyValue, expectedCurrencyValue, actualCurrencyCode,
                expectedCurrencyCode);
        Integer currencyValue1 = (Integer) actualCurrencyValue;
        Integer currencyValue2 = (Integer) expectedCurrencyValue;
        // Both sides are formatted as "value code" for messages; for example, record
        // {CurrencyValue: 100, CurrencyCode: "USD"} against {CurrencyValue: 100, CurrencyCode:
        // "EUR"} gives expected "100 EUR" and actual "100 USD", and fails on the code.
        String expected = currencyValue2.toString() + " " + expectedCurrencyCode;
        String actual = currencyValue1.toString() + " " + actualCurrencyCode;
        boolean passed = currencyValue1.equals(currencyValue2)
                && StringUtils.equals((String) actualCurrencyCode, (String) expectedCurrencyCode);
        return new ConditionResult(passed, expected, actual);
    }

    /**
     * Throws for the first mismatch in the order actual value, expected value, actual code,
     * expected code, naming the offending class or "null"; a Long or Double value is rejected too,
     * since only Integer is accepted.
     */
    private static void validateCurrencyObjectTypes(Object actualCurrencyValue, Object expectedCurrencyValue,
                                                    Object actualCurrencyCode, Object expectedCurrencyCode) throws NwAppBdmValidateException {
        if (!(actualCurrencyValue instanceof Integer)) {
            String objectClass = actualCurrencyValue == null ? "null" : actualCurrencyValue.getClass().toString();
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_NUMBER,
                    objectClass);
        } else if (!(expectedCurrencyValue instanceof Integer)) {
            String objectClass = expectedCurrencyValue == null ? "null"
                    : expectedCurrencyValue.getClass().toString();
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_NUMBER,
                    objectClass);
        } else if (!(actualCurrencyCode instanceof String)) {
            String objectClass = actualCurrencyCode == null ? "null" : actualCurrencyCode.getClass().toString();
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_STRING,
                    objectClass);
        } else if (!(expectedCurrencyCode instanceof String)) {
            String objectClass = expectedCurrencyCode == null ? "null"
                    : expectedCurrencyCode.getClass().toString();
            throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_STRING,
                    objectClass);
        }
    }

    @Override
    public String getPrimaryLookupField() {
        // No single primary lookup field applies, because pass reads the two fixed subfields
        // itself.
        return null;
    }
}
