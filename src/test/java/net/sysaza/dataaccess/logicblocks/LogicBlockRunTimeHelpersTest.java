/*
 * Calls the static run-time helpers of logic blocks directly, with no server, and checks either
 * the value returned or, through fails, the error code of the NwException thrown. The helpers are
 * grouped by test: text, true/false and emptiness conditions; number and currency conditions and
 * math; date and date-time comparison, math and composition; string functions; multiselect
 * assignments and conditions; and conversions to text. money builds the currency document the
 * currency helpers read, and day turns a returned Date into date text so results compare as
 * strings. The last test builds a LogicBlockPlanner from context-table settings placed on an
 * NwUserContext and checks one indexed fetch.
 */
package net.sysaza.dataaccess.logicblocks;

import static net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException.ErrorCode;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The run-time rules that the actions of built logic blocks call: conditions, date and number
 * math, string functions, multiselect assignments, conversions to text and the planner's indexed
 * context tables.
 */
class LogicBlockRunTimeHelpersTest {

    /**
     * Passes only if the call throws an NwException whose error code equals code; a call that
     * returns normally or throws another type fails the test.
     */
    private static void fails(ErrorCodeBase code, Executable call) {
        assertEquals(code, assertThrows(NwException.class, call).getErrorCode());
    }

    /**
     * The amount is minorUnits shifted by decimals, so money(1250, 2, "USD") is 12.50 and
     * money(12345, 2, "USD") formats as 123.45.
     */
    private static Document money(long minorUnits, int decimals, String code) {
        return new Document("CurrencyCode", code).append("CurrencyValue", minorUnits).append("CurrencyDecimals", decimals);
    }

    /**
     * Gives yyyy-MM-dd text such as 2024-02-29, so date math results compare by day only.
     */
    private static String day(Date date) {
        return NwDateUtils.toISOSimpleDate(date);
    }

    @Test
    void textTrueFalseAndEmptyConditions() throws Exception {
        // Operator names match in any case, but eq compares the text case-sensitively unless the
        // fourth argument is true.
        assertTrue(textConditionalComparison("Alpha", "Alpha", "EQ"));
        assertFalse(textConditionalComparison("Alpha", "alpha", "eq"));
        assertTrue(textConditionalComparison("Alpha", "alpha", "eq", true));
        // contains asks whether the left text holds the right; the reverse order below is false.
        assertTrue(textConditionalComparison("Alphabet", "pha", "contains"));
        assertFalse(textConditionalComparison("pha", "Alphabet", "contains"));
        assertTrue(textConditionalComparison(null, "  ", "eq"), "null and blank are both empty");
        assertFalse(textConditionalComparison(null, "x", "eq"));
        assertTrue(textConditionalComparison("x", null, "ne"));
        // With both sides empty only equality-type operators can hold, so gt is false.
        assertFalse(textConditionalComparison(null, null, "gt"));
        // A right-hand Double is refused rather than turned into text.
        fails(ErrorCode.INVALID_TEXT_VALUE_COMPARISON, () -> textConditionalComparison("1", 1.0, "eq"));

        // True/false values may be booleans or text such as "Yes" or "TRUE"; istrue and isempty
        // read only the left side.
        assertTrue(trueFalseTypeConditionalComparison("Yes", true, "eq"));
        assertTrue(trueFalseTypeConditionalComparison(null, "no", "eq"), "null and other text are false");
        assertTrue(trueFalseTypeConditionalComparison("TRUE", null, "istrue"));
        assertTrue(trueFalseTypeConditionalComparison(false, null, "isempty"), "false counts as empty");
        // Ordering operators are refused for true/false values, and a number is not a true/false
        // value at all.
        fails(ErrorCode.INVALID_TRUEFALSE_CONDITIONAL_OPERATOR, () -> trueFalseTypeConditionalComparison(true, true, "gt"));
        fails(ErrorCode.INVALID_TRUEFALSE_VALUE, () -> trueFalseTypeConditionalComparison(1, true, "eq"));

        // An empty Document, an empty list and blank text all count as empty, while the number 0
        // does not.
        assertTrue(isEmptyCheck(new Document()) && isEmptyCheck(List.of()) && isEmptyCheck(" "));
        assertFalse(isEmptyCheck(0));
        // The named field is absent from the document, so the composite value counts as empty.
        assertTrue(complexIsEmptyCheck("Street", new Document("City", "Oslo")));
        // A list holding one document, even an empty one, is not empty; subtables take only
        // emptiness operators, so eq is refused.
        assertTrue(subtableComparison(List.of(new Document()), "IsNotEmpty"));
        fails(ErrorCode.INVALID_SUBTABLE_CONDITIONAL, () -> subtableComparison(List.of(), "eq"));
    }

    @Test
    void numberAndCurrencyConditions() throws Exception {
        // Numbers given as text compare by value: "10" is above 9.5 and 2 equals "2.0".
        assertTrue(numberTypeConditionalComparison("10", 9.5, "gt"));
        assertTrue(numberTypeConditionalComparison(2, "2.0", "eq"));
        assertTrue(numberTypeConditionalComparison(null, null, "le"), "two missing numbers are equal");
        assertFalse(numberTypeConditionalComparison(null, null, "lt"));
        // One missing side is not zero, so eq is false and ne true; isempty is true from the
        // missing left side even with a right value given.
        assertFalse(numberTypeConditionalComparison(null, 0, "eq"), "missing is not zero");
        assertTrue(numberTypeConditionalComparison(null, 0, "ne"));
        assertTrue(numberTypeConditionalComparison(null, 5, "isempty"));
        fails(ErrorCode.INVALID_CONDITIONAL_OPERATOR, () -> numberTypeConditionalComparison(1, 2, "contains"));
        // numberMath accepts several operator words (minus, add, plus) and treats a missing
        // operand as zero.
        assertEquals(1.0, numberMath(3.0, 2.0, "minus"));
        assertEquals(5.0, numberMath(5.0, null, "add"), "a missing operand counts as zero");
        // 0.1 plus 0.2 comes back as exactly 0.3, not the double sum 0.30000000000000004, and 1
        // divided by 3 is cut to 15 decimal places.
        assertEquals(0.3, numberMath(0.1, 0.2, "plus"));
        assertEquals(0.333333333333333, numberMath(1.0, 3.0, "divide"));
        // Division by zero raises NUMBER_MATH_ERROR instead of giving an infinite result.
        fails(ErrorCode.NUMBER_MATH_ERROR, () -> numberMath(1.0, 0.0, "divide"));

        // A one-element list on the left compares with a scalar, and the integer 5 equals 5.0; in
        // looks the left value up in the right list.
        assertTrue(singleSelectConditionalComparison("number", new ArrayList<>(List.of(5)), 5.0, "eq"));
        assertTrue(singleSelectConditionalComparison("number", 5.0, new ArrayList<>(List.of(5.0, 7.0)), "in"));
        fails(ErrorCode.SINGLE_SELECT_DATATYPE_UNSUPPORTED, () -> singleSelectConditionalComparison("date", 1, 1, "eq"));

        // 1250 at 2 decimals is 12.50 and 125 at 1 decimal is 12.5, so they are equal; the codes
        // USD and usd match regardless of case.
        assertTrue(currencyTypeConditionalComparison(money(1250, 2, "USD"), money(125, 1, "usd"), "eq"), "amounts, not minor units");
        assertTrue(currencyTypeConditionalComparison(money(1250, 2, "USD"), money(999, 2, "USD"), "gt"));
        // The text "ZeroCurrency" on the right stands for an amount of zero, and -0.01 is below
        // it.
        assertTrue(currencyTypeConditionalComparison(money(-1, 2, "USD"), "ZeroCurrency", "lt"));
        assertTrue(currencyTypeConditionalComparison(null, money(1, 2, "USD"), "ne"));
        assertTrue(currencyTypeConditionalComparison(null, null, "isempty"));
        // Different codes are refused, a left code of ERR raises the missing-code error, and plain
        // text on the right is not a currency object.
        fails(ErrorCode.COMPARING_DIFFERENT_CURRENCY_CODES, () -> currencyTypeConditionalComparison(money(1, 2, "USD"), money(1, 2, "EUR"), "eq"));
        fails(ErrorCode.MISSING_CURRENCY_CODE_LEFT_HAND_SIDE, () -> currencyTypeConditionalComparison(money(1, 2, "ERR"), money(1, 2, "USD"), "eq"));
        fails(ErrorCode.INVALID_CURRENCY_OBJECT_RIGHT_HAND_SIDE, () -> currencyTypeConditionalComparison(money(1, 2, "USD"), "1.00", "eq"));
    }

    @Test
    void dateAndDateTimeConditionsAndMath() throws Exception {
        // Both sides are cut to their date, so 23:59 on 2024-03-07 equals that date and midnight
        // of 2024-03-07 is after 2024-03-06.
        assertTrue(dateCompare("2024-03-07T23:59:00Z", "2024-03-07", "eq"), "dates compare without their time");
        assertTrue(dateCompare("2024-03-06", "2024-03-07T00:00:00Z", "lt"));
        assertTrue(dateCompare(null, null, "ge"));
        assertTrue(dateCompare(null, "2024-03-07", "isempty"));
        // Text that is not an ISO date raises ERROR_GET_DATE_VALUE.
        fails(ErrorCode.ERROR_GET_DATE_VALUE, () -> dateCompare("7 March", null, "eq"));

        // 10:00 UTC and 11:00 at +01:00 are the same instant, so the comparison goes by instant,
        // not by the wall clock text.
        final String utc = "2024-03-07T10:00:00.000Z";
        final String oslo = "2024-03-07T11:00:00.000+01:00";
        assertTrue(dateTimeTypeConditionalComparison(utc, oslo, "eq"), "the same instant in two zones");
        assertTrue(dateTimeTypeConditionalComparison(utc, oslo, "ge"));
        assertTrue(dateTimeTypeConditionalComparison(utc, oslo, "le"));
        assertFalse(dateTimeTypeConditionalComparison(utc, oslo, "gt"));
        assertTrue(dateTimeTypeConditionalComparison("2024-03-07T10:00:01Z", oslo, "gt"));
        assertTrue(dateTimeTypeConditionalComparison(null, oslo, "ne"));
        fails(ErrorCode.INVALID_CONDITIONAL_OPERATOR, () -> dateTimeTypeConditionalComparison(utc, oslo, "contains"));

        // 2024-01-31 plus one month has no day 31 to land on and gives 2024-02-29, the last day of
        // February in a leap year.
        assertEquals("2024-02-29", day(dateMath("2024-01-31", "add", "month", 1)), "month math keeps to the month's end");
        // The count may be text and the unit name any case; 2024-02-29 minus one year gives
        // 2023-02-28 and drops the time.
        assertEquals("2023-02-28", day(dateMath("2024-02-29T18:30:00Z", "minus", "Years", "1")));
        // Two weeks back from 2024-03-07 is 14 days earlier: 2024-02-29, then 2024-02-22.
        assertEquals("2024-02-22", day(dateMath("2024-03-07", "sub", "week", 2.0)));
        // 2024-05-15 is a Wednesday; the week runs from Sunday 2024-05-12 to Saturday 2024-05-18,
        // and its quarter starts 2024-04-01.
        assertEquals("2024-04-01", day(dateMath("2024-05-15", "system", "FirstDayOfCalendarQuarter", null)));
        assertEquals("2024-05-12", day(dateMath("2024-05-15", "system", "firstdayofweek", null)));
        assertEquals("2024-05-18", day(dateMath("2024-05-15", "system", "LastDayOfWeek", null)));
        assertEquals("2024-12-31", day(dateMath("2024-05-15", "system", "LastDayOfYear", null)));
        fails(ErrorCode.NULL_DATE_IN_DATE_MATH, () -> dateMath(null, "add", "day", 1));
        fails(ErrorCode.DATE_MATH_ERROR, () -> dateMath("2024-03-07", "times", "day", 1));

        final ZonedDateTime start = ZonedDateTime.parse("2024-08-14T15:45:00+02:00[Europe/Oslo]");
        // System modifiers set the time to midnight and keep the zone: the third quarter ends
        // 2024-09-30, and the week of Wednesday 2024-08-14 starts Sunday 2024-08-11.
        assertEquals("2024-09-30T00:00:00.000+02:00", convertZonedDateTimeToDateTimeString(dateTimeMath(start, "System", "LastDayOfCalendarQuarter", null)));
        assertEquals("2024-08-11T00:00:00.000+02:00", convertZonedDateTimeToDateTimeString(dateTimeMath(start, "system", "firstdayofweek", null)));
        // A duration counts milliseconds, so 1000 takes one second off.
        assertEquals("2024-08-14T15:44:59.000+02:00", convertZonedDateTimeToDateTimeString(dateTimeMath(start, "subtract", "duration", 1000)));
        // The count "10.5" moves the date 11 weeks, 77 days, from 2024-08-14 to 2024-10-30, where
        // the offset has become +01:00.
        assertEquals("2024-10-30T15:45:00.000+01:00", convertZonedDateTimeToDateTimeString(dateTimeMath(start, "add", "week", "10.5")),
                "the wall clock time stays across the change to winter time");
        // A bad operator, an unknown unit and an unknown system modifier each raise their own
        // code.
        fails(ErrorCode.INVALID_DATETIME_MATH_OPERATOR, () -> dateTimeMath(start, "times", "day", 1));
        fails(ErrorCode.INVALID_MODIFIER, () -> dateTimeMath(start, "add", "fortnight", 1));
        fails(ErrorCode.INVALID_SYSTEM_MODIFIER, () -> dateTimeMath(start, "system", "Easter", null));

        final NwUserContext ctx = new NwUserContext(false);
        // 9,000,000 ms is 02:30 local time, which does not exist on 2024-03-31 in Europe/Oslo
        // because clocks jump from 02:00 to 03:00, so it becomes 03:30 at +02:00.
        final String composed = dateTimeComposition(ctx, "2024-03-31", 9_000_000L, "Europe/Oslo");
        assertEquals("2024-03-31T03:30:00.000+02:00", composed, "02:30 falls in the spring gap");
        // 03:30 at +02:00 is 01:30 UTC, which is 5,400,000 ms after midnight; a bare offset such
        // as +02:00 is refused as a time zone.
        assertEquals(Map.of("date", "2024-03-31", "time", 5_400_000L, "timeZone", "UTC"), dateTimeDecomposition(ctx, composed, "UTC"));
        fails(ErrorCode.INVALID_TIME_ZONE, () -> dateTimeDecomposition(ctx, composed, "+02:00"));
        // Month is read from an ISO date; a dd/MM/yyyy date is refused with INVALID_DATE_FORMAT.
        assertEquals(3, extractValueFromDate("2024-03-07", "Month"));
        fails(ErrorCode.INVALID_DATE_FORMAT, () -> extractValueFromDate("07/03/2024", "day"));
    }

    @Test
    void stringFunctions() throws Exception {
        // The index is 1-based and 2.9 is cut to 2, giving the second piece "b".
        assertEquals("b", stringSplit("a.b.c", ".", 2.9));
        // In "a,b," the trailing empty piece is not counted, so index 3 is missing; index 0 is
        // invalid.
        fails(ErrorCode.SPLIT_INDEX_MISSING, () -> stringSplit("a,b,", ",", 3));
        fails(ErrorCode.SPLIT_INVALID_INDEX, () -> stringSplit("a,b", ",", 0));
        // Start is 1-based: start 2, length 3 gives "bcd"; a negative length takes that many
        // characters ending at the start, so start 4 (d) and length -2 give "cd".
        assertEquals("bcd", stringSlice("abcdef", 2, 3));
        assertEquals("cd", stringSlice("abcdef", 4, -2));
        // A negative start counts from the end: -1 is "f", and length -3 gives "def"; a length
        // past the end is clipped, so start 5, length 10 gives "ef".
        assertEquals("def", stringSlice("abcdef", -1, -3));
        assertEquals("ef", stringSlice("abcdef", 5, 10));
        // A negative start with a positive length is refused, and so is start 0.
        fails(ErrorCode.SLICE_INVALID_INDEX_AND_LENGTH, () -> stringSlice("abcdef", -1, 2));
        fails(ErrorCode.SLICE_INVALID_INDEX, () -> stringSlice("abcdef", 0, 2));
        // The position is 1-based: "ca" begins at the third character of "abcabc"; -1 means not
        // found.
        assertEquals(3, stringFind("abcabc", "ca"));
        assertEquals(-1, stringFind("abc", "x"));
        assertEquals("a-b-c", stringReplace("a.b.c", ".", "-"));
        // Trim removes one occurrence per side: "xxa" trimmed at the start gives "xa"; a side
        // other than start, end or both is refused.
        assertEquals("xa", stringTrim("xxa", "Start", "x"));
        assertEquals("a", stringTrim("-a-", "both", "-"));
        fails(ErrorCode.MISSING_TRIM_INPUT, () -> stringTrim("-a-", "middle", "-"));
    }

    @Test
    void multiselectAssignmentsAndConditions() throws Exception {
        // Commas split the text and pieces are trimmed; a blank middle piece stays as "", while
        // the empty piece after the final comma is dropped.
        assertEquals(List.of("a", "", "b"), plainTextToMultiselect("a, ,b,"));
        assertEquals("a, b", multiselectToPlainText(List.of("a", "b")));
        final List<Object> colors = new ArrayList<>(List.of("red"));
        // The same colors list is used each time; remove returning [blue] shows that add changed
        // the list in place, skipping red, which was already present.
        assertEquals(List.of("red", "blue"), multiSelectFieldActions("add", "blue, red", colors));
        assertEquals(List.of("blue"), multiSelectFieldActions("remove", "red", colors));
        // set replaces the whole value, even with a number, and clear gives an empty list whatever
        // the current value.
        assertEquals(List.of(5), multiSelectFieldActions("set", 5, colors));
        assertEquals(List.of(), multiSelectFieldActions("clear", null, "red"));
        // The longer overload takes the input and output lookup types and data types; a single
        // output takes the first of "a,b", and clear on a single output gives null.
        assertEquals("a", multiSelectFieldActions("set", "a,b", null, null, "single", "text", "text"), "a single select takes the first");
        assertNull(multiSelectFieldActions("clear", null, "x", null, null, "text", "text"));
        // With multiple lookup types, add turns the scalar "x" into a list and appends "a".
        assertEquals(List.of("x", "a"), multiSelectFieldActions("add", "a", "x", "multiple", "multiple", "text", "text"));
        // A tree lookup type, a date output type and a Document value that cannot become a list
        // are each refused with their own code.
        fails(ErrorCode.MULTI_SELECT_ASSIGN_INVALID_LOOKUP_TYPE_INPUT, () -> multiSelectFieldActions("set", "a", null, "tree", null, "text", "text"));
        fails(ErrorCode.MULTI_SELECT_ASSIGN_INVALID_DATA_TYPE_OUTPUT, () -> multiSelectFieldActions("set", "a", null, null, null, "text", "date"));
        fails(ErrorCode.MULTI_SELECT_UNCONVERTABLE_TO_ARRAYLIST, () -> multiSelectFieldActions("set", new Document(), null));

        final List<Object> ab = new ArrayList<>(List.of("a", "b"));
        // eq ignores order, so [a,b] equals [b,a], while [a,a] differs from [a,b]; in and ni test
        // one value for membership.
        assertTrue(multiSelectConditionalComparison(ab, new ArrayList<>(List.of("b", "a")), "eq"));
        assertTrue(multiSelectConditionalComparison(ab, new ArrayList<>(List.of("a", "a")), "ne"));
        assertTrue(multiSelectConditionalComparison(ab, "b", "in"));
        assertTrue(multiSelectConditionalComparison(ab, "c", "ni"));
        // containsall fails because c is not in the left list; empty text counts as an empty
        // multiselect, and gt is refused.
        assertFalse(multiSelectConditionalComparison(ab, new ArrayList<>(List.of("a", "c")), "containsall"));
        assertTrue(multiSelectConditionalComparison("", null, "isempty"));
        fails(ErrorCode.MULTI_SELECT_INVALID_CONDITIONAL_OPERATOR, () -> multiSelectConditionalComparison(ab, ab, "gt"));
    }

    @Test
    void conversionsToText() throws Exception {
        // With true the value is padded on the left to the mask length, 42 becoming 00042; with
        // false it is padded on the right, as in ab**.
        assertEquals("00042", convertToText(42, "#####", "0", true));
        assertEquals("ab**", convertToText("ab", "1234", "*", false));
        // A value longer than the mask keeps its first characters, and the mask ZZNULL leaves the
        // value as it is.
        assertEquals("1234", convertToText("123456", "0000", " ", true));
        assertEquals("7", convertToText(7, "ZZNULL", " ", true));
        // Numbers get exactly the given decimals; 12.345 to 1 gives 12.3, and 7.9 to 0 gives 7, so
        // extra digits are dropped, not rounded.
        assertEquals("5.00", convertToTextNumber("5", 2));
        assertEquals("12.3", convertToTextNumber("12.345", 1));
        assertEquals("7", convertToTextNumber("7.9", 0));
        // DDDD gives the full weekday name; 2024-03-07 is a Thursday.
        assertEquals("Thursday", convertToTextDate("2024-03-07", "DDDD"));
        assertEquals("07/03/2024", convertToTextDate("2024-03-07", "dd/MM/yyyy"));
        fails(ErrorCode.MISSING_DATE, () -> convertToTextDate(null, "dd"));
        assertEquals("Doe", convertToTextCompositeControl(new Document("Last", "Doe"), "Last"));

        final NwUserContext ctx = new NwUserContext(false);
        // A null or empty format puts the code before the amount, while "value" in any case gives
        // only the amount; 5 at 3 decimals is 0.005 and 500 at 0 decimals stays 500.
        assertEquals("USD 123.45", convertCurrencyToStringFormat(ctx, money(12345, 2, "USD"), null));
        assertEquals("0.005", convertCurrencyToStringFormat(ctx, money(5, 3, "BHD"), "value"));
        assertEquals("-0.05", convertCurrencyToStringFormat(ctx, money(-5, 2, "USD"), "Value"));
        assertEquals("EUR -0.12", convertCurrencyToStringFormat(ctx, money(-12, 2, "EUR"), ""));
        assertEquals("USD -9.99", convertCurrencyToStringFormat(ctx, money(-999, 2, "USD"), null));
        assertEquals("JPY 500", convertCurrencyToStringFormat(ctx, money(500, 0, "JPY"), null));
    }

    @Test
    void aPlannerIndexFetchReturnsOnlyTheRecordsWithTheValuesAskedFor() throws Exception {
        // The planner reads its context tables from five properties keyed by table name: the rows,
        // field list, key field, named field indexes (ByZone over Zone) and indexed rows.
        final NwUserContext ctx = new NwUserContext(false);
        ctx.setProperty("plannerContextTables", Map.of("Stops", new HashMap<>()));
        ctx.setProperty("plannerContextTableFields", Map.of("Stops", List.of("Id", "Zone")));
        ctx.setProperty("plannerContextTableKeyFields", Map.of("Stops", "Id"));
        ctx.setProperty("plannerContextTableFieldIndexIds", Map.of("Stops", Map.of("ByZone", List.of("Zone"))));
        ctx.setProperty("plannerIndexedContextTables", Map.of("Stops", new HashMap<>()));
        final LogicBlockPlanner planner = new LogicBlockPlanner(ctx, new Document("plannerLBParameterData", new Document()));
        planner.insertToContextTable("Stops", Map.of("Id", 1, "Zone", "Aa"));
        planner.insertToContextTable("Stops", Map.of("Id", 2, "Zone", "BB"));
        // The fetch names the field, its data type and its value, and must match on the value
        // itself to return only the row with Id 1.
        assertEquals(List.of(Map.of("Id", 1, "Zone", "Aa")), planner.fetchContextTable("Stops", Map.of("Zone", Pair.of("Text", "Aa"))),
                "\"Aa\" and \"BB\" have the same hash code");
    }
}
