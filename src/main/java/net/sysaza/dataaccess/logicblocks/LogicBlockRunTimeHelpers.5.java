package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.DoubleStream;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.date.DateSystemType;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.logicblocks.components.numeric.NumericConstant;
import net.sysaza.logicblocks.components.text.TextSystem;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObjectBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import net.sysaza.utilities.stream.NwStream;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@LogicBlocks
public class LogicBlockRunTimeHelpers {

    /**
     * Random number based on lower bound and upper bound rounded to the random number precision.
     *
     * @param outputList     {@code List<Objects>} that stores the random number generated.
     * @param lowerBound     {@code Component} that stores the lower bound of the range.
     * @param upperBound     {@code Component} that stores the upper bound of the range.
     * @throws NwSysLBRunTimeException
     */
    @LogicBlocks
    public static void getRandomNumber(@NonNull List<Component> outputList, @NonNull Component lowerBound, @NonNull Component upperBound)
            throws NwSysLBRunTimeException {

        Objects.requireNonNull(outputList, "Output list of numeric components is null");
        Objects.requireNonNull(lowerBound, "Lower bound is null");
        Objects.requireNonNull(upperBound, "Upper bound is null");

        // Only the first element receives the result. An empty list throws
        // IndexOutOfBoundsException.
        Component randomOutput = outputList.get(0);

        if (!((lowerBound instanceof Numeric) && (upperBound instanceof Numeric) && (randomOutput instanceof Numeric))) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.RANDOM_NUMBER_COMPONENT_NULL_OR_INVALID_TYPE);
        }

        if (lowerBound.getValue() == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOWER_BOUND_VALUE_NULL);
        }
        if (upperBound.getValue() == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.UPPER_BOUND_VALUE_NULL);
        }

        int lowerBoundPrecision = ((Numeric) lowerBound).getDataPrecision();
        int upperBoundPrecision = ((Numeric) upperBound).getDataPrecision();

        // A negative precision stands for "unspecified" and is treated as 15 digits. The same
        // applies to the output precision below.
        if (lowerBoundPrecision < 0) {
            lowerBoundPrecision = 15;
        }
        if (upperBoundPrecision < 0) {
            upperBoundPrecision = 15;
        }

        int randomOutputPrecision = ((Numeric)randomOutput).getDataPrecision();
        if (randomOutputPrecision < 0) {
            randomOutputPrecision = 15;
        }

        // Constants take the output's precision, so a literal bound can never fail the precision
        // check that follows.
        if (lowerBound instanceof NumericConstant) {
            lowerBoundPrecision = randomOutputPrecision;
        }
        if (upperBound instanceof NumericConstant) {
            upperBoundPrecision = randomOutputPrecision;
        }

        // The output must carry at least as many decimals as either bound. For example, an output
        // precision of 2 with a bound precision of 4 is rejected.
        if ((randomOutputPrecision < lowerBoundPrecision) || (randomOutputPrecision < upperBoundPrecision)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode
                    .RANDOM_OUTPUT_PRECISION_CANNOT_BE_LESS_THAN_BOUND_PRECISION, String.valueOf(randomOutputPrecision),
                    String.valueOf(lowerBoundPrecision), String.valueOf(upperBoundPrecision));
        }

        Double lowerBoundVal = lowerBound.getNumericValue();
        Double upperBoundVal = upperBound.getNumericValue();

        Double roundedLowerBoundVal = round(lowerBoundVal, "round", lowerBoundPrecision);
        Double roundedUpperBoundVal = round(upperBoundVal, "round", upperBoundPrecision);

        // Replace a bound only when rounding moved it upward. For example, 1.005 at precision 2
        // becomes 1.01, which keeps the lower bound from sitting below what the output precision
        // can show. A bound that rounding would lower stays as is.
        if (lowerBoundVal < roundedLowerBoundVal) {
            lowerBoundVal = roundedLowerBoundVal;
        }
        if (upperBoundVal < roundedUpperBoundVal) {
            upperBoundVal = roundedUpperBoundVal;
        }

        // SecureRandom.doubles requires origin < bound. An equal or inverted range is reported
        // here with the adjusted values rather than left to fail inside the stream.
        if (lowerBoundVal >= upperBoundVal){
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOWER_BOUND_MUST_BE_LESS_THAN_UPPER_BOUND,
                    lowerBoundVal.toString(), upperBoundVal.toString());
        }

        SecureRandom secureRandom;
        try {
            // getInstanceStrong may block while waiting for entropy on some platforms, and each
            // call builds a new instance.
            secureRandom = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException ex) {
            throw new NwSysLBRunTimeException(ex, true, NwSysLBRunTimeException.ErrorCode.NO_SUCH_ALGORITHM);
        }
        // The range is half-open, so the result can equal the lower bound but always stays below
        // the upper bound. The value is stored unrounded at the output precision.
        DoubleStream doubleStream = secureRandom.doubles(1, lowerBoundVal, upperBoundVal);
        Double randomNumber = doubleStream.toArray()[0];

        randomOutput.setValue(randomNumber);

        return;
    }

    /**
     * Rounds a double value to a certain precision with the options:
     *  • Rounds the double value
     *  • Rounds up the double value
     *  • Rounds down the double value
     *  • Half round down the double value
     *  No rounding is done if no round type is given or "no rounding" is given; any other round type is an error.
     *
     * @param originalValue     {@code double} value that needs to be rounded.
     * @param roundAttribute    {@code String} value specifying type of round to be done.
     * @param precision         {@code int} precision to which the double needs to be rounded to.
     * @return The rounded value of the original double value
     * @throws NwSysLBRunTimeException
     */
    @LogicBlocks
    public static double round(Double originalValue, @Nullable String roundAttribute, int precision) throws NwSysLBRunTimeException {
        // BigDecimal.valueOf uses the double's shortest string form, so 0.1 stays 0.1 instead of
        // its binary expansion. A null originalValue throws NullPointerException.
        BigDecimal bigDecimalValue = BigDecimal.valueOf(originalValue);
        if (roundAttribute == null) roundAttribute = "no rounding";

        // Matching ignores case. The precision is a count of decimal places, and a negative value
        // rounds to the left of the point, so -1 turns 15 into 20 under "round".
        switch (roundAttribute.toLowerCase()){
            case "round":
                bigDecimalValue = bigDecimalValue.setScale(precision, RoundingMode.HALF_UP);
                break;
            case "round up":
                bigDecimalValue = bigDecimalValue.setScale(precision, RoundingMode.UP);
                break;
            case "round down":
                bigDecimalValue = bigDecimalValue.setScale(precision, RoundingMode.DOWN);
                break;
            case "half round down":
                bigDecimalValue = bigDecimalValue.setScale(precision, RoundingMode.HALF_DOWN);
                break;
            case "no rounding":
                break;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_ROUNDING_ATTRIBUTE, roundAttribute);
        }
        // Converting back to double can reintroduce binary representation error in the result.
        return bigDecimalValue.doubleValue();
    }


    /**
     * Convert a currency to text.
     * So far only USD and CAD are currencies that can be converted to text.
     * And only 2 decimals are supported for conversion to text.
     *
     * @param input
     *          {@code Object}, Either a Currency component or the nextworld Currency object.
     * @return Returns the currency translated to text.
     * @throws NwSysLBRunTimeException on error
     */
    @LogicBlocks
    public static String convertToTextCurrency(Object input) throws NwSysLBRunTimeException {
        // A Currency component is unwrapped to its stored value. Anything that is neither null nor
        // a Document fails on the cast below with ClassCastException.
        if (input instanceof Currency) input = ((Currency) input).getValue();
        // Return immediately if the input is null.
        if (input == null) return null;

        NwCurrencyObjectBuilder currencyObject = (NwCurrencyObjectBuilder)
                NwDataUtils.documentToObjectUnchecked(NwCurrencyObjectBuilder.class, (Document)input);

        // Both the currency code and the decimals must pass before text conversion is attempted.
        if (!StringUtils.equalsAnyIgnoreCase(currencyObject.getCurrencyCode(), "USD", "CAD")) {
            throw new NwSysLBRunTimeException(
                    NwSysLBRunTimeException.ErrorCode.UNSUPPORTED_CURRENCY_CONVERT_TO_TEXT,
                    currencyObject.getCurrencyCode());
        }
        if (currencyObject.getCurrencyDecimals() != 2) {
            throw new NwSysLBRunTimeException(
                    NwSysLBRunTimeException.ErrorCode.ONLY_TWO_DECIMALS_SUPPORTED_FOR_CONVERT_TO_TEXT);
        }

        return LogicBlockDataUtils.currencyToText(currencyObject);
    }

    /**
     * Gets lookup display using the multi-language content matching the user's current language.
     *
     * @param nwCtx           {@code NwContext}, required.
     * @param lookupName      {@code String}, required.
     * @param lookupValue     {@code Object}, optional.
     * @param optionalDisplay {@code String}, optional.
     * @return {@code String} lookup display using the multi-language content matching the user's current
    language.
     * @throws NwException  on error
     */
    @LogicBlocks
    public static String getLookupDisplayValue(NwContext nwCtx, String lookupName, Object lookupValue, String optionalDisplay)
            throws NwException {
       // Unwrap components first so that a component holding a collection takes the collection
       // path.
       if(lookupValue instanceof Component) lookupValue = ((Component)lookupValue).getValue();
        if (lookupValue instanceof Collection) return getLookupDisplayValue(nwCtx, lookupName, (Collection) lookupValue, optionalDisplay);
        // The name check comes after the collection dispatch, but the collection overload repeats
        // it.
        if (lookupName == null || lookupName.isEmpty()) throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOOKUP_NAME_MISSING);
        String lookupStringValue = lookupValue == null ? null : lookupValue.toString();
        // An empty display or the word "default" (in any case) selects the lookup's own display.
        if (StringUtils.isEmpty(optionalDisplay) || "default".equalsIgnoreCase(optionalDisplay)) {
             return LookupProcessor.getLookupDisplay(nwCtx, lookupName, lookupStringValue);
        }
        return LookupProcessor.getLookupDisplay(nwCtx, lookupName, lookupStringValue, optionalDisplay);
    }

    private static String getLookupDisplayValue(NwContext nwCtx, String lookupName, Collection lookupValues, String optionalDisplay)
            throws NwException {
        if (StringUtils.isEmpty(lookupName)) throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOOKUP_NAME_MISSING);
        Collection<String> displayStrings = new ArrayList<>();
        NwStream.of(lookupValues).forEach(lookupValue -> {
            // A null element in the collection throws NullPointerException here.
            String lookupStringValue = lookupValue.toString();
            if (StringUtils.isEmpty(optionalDisplay) || "default".equalsIgnoreCase(optionalDisplay)) {
                displayStrings.add(LookupProcessor.getLookupDisplay(nwCtx, lookupName, lookupStringValue));
            } else {
                displayStrings.add(LookupProcessor.getLookupDisplay(nwCtx, lookupName, lookupStringValue, optionalDisplay));
            }
        });
        // The result uses the List.toString format, for example "[A, B]", and keeps the element
        // order.
        return displayStrings.toString();
    }

    /**
     * Compares two currency values by comparing their currency codes.
     * Only eq (equals) and ne (not equals) are supported, besides the isempty and isnotempty checks.
     *
     * @param value1 This can be currency component or the currency code
     * @param value2 This can be currency component or the currency code
     * @param conditionalOp
     * @return true or false
     * @throws NwSysLBRunTimeException on error.
     */
    @LogicBlocks
    public static boolean currencyTextComparison(Object value1, Object value2, String conditionalOp)
            throws NwSysLBRunTimeException {

        // The empty checks look only at value1, and value2 is ignored.
        if ("isempty".equalsIgnoreCase(conditionalOp)){
            return isEmptyCheck(value1);
        }
        if ("isnotempty".equalsIgnoreCase(conditionalOp)) {
            return !isEmptyCheck(value1);
        }

        if (value1 == null){
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_LHS_CURRENCY_CODE);
        }else if (value2 == null){
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_RHS_CURRENCY_CODE);
        } else if (StringUtils.equalsAnyIgnoreCase(conditionalOp, "eq", "ne")){
            return textConditionalComparison(value1, value2, conditionalOp, false);
        }

        // Reached when both values are present but the operator is anything other than eq, ne,
        // isempty or isnotempty.
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_CONDITIONAL_OPERATOR_CURRENCY);
    }

    /**
     * This method is used to process all conditional comparison of system's defined Text Components.
     * It supports ALL CONDITIONAL OPERATOR SUPPORTED BY THE
     * {@link #textConditionalComparison(Object, Object, String, boolean) textConditionalComparison} method.
     *
     * @param nwCtx      {@code NwContext}, required.
     * @param value1     {@code String}, required. Left-hand side value candidate for the comparison.
     * @param value2     {@code String}, required. Right-hand side value candidate for the comparison.
     * @param conditionalOp {@code String}, required. The conditional op code to apply for the comparison.
     * @return {@code boolean}. true if conditional op returns true.
     * @throws NwException on error.
     */
    @LogicBlocks
    public static boolean systemTextComparison(NwContext nwCtx, String value1, String value2, String conditionalOp) throws NwException {
        // Compute the correct values to compare.
        Object comparisonValue1 = computeSystemTextValues(nwCtx, value1);
        Object comparisonValue2 = computeSystemTextValues(nwCtx, value2);

        // The comparison is case sensitive.
        boolean result = textConditionalComparison(comparisonValue1, comparisonValue2, conditionalOp, false);

        return result;
    }

    /**
     * This method is used to process all conditional comparison of system's defined Text Components.
     * It supports ALL CONDITIONAL OPERATOR SUPPORTED BY THE
     * {@link #textConditionalComparison(Object, Object, String, boolean) textConditionalComparison} method.
     *
     * @param nwCtx                {@code NwContext}, required.
     * @param value1               {@code String}, required. Left-hand side value candidate for the comparison.
     * @param value2               {@code String}, required. Right-hand side value candidate for the comparison.
     * @param conditionalOp        {@code String}, required. The conditional op code to apply for the comparison.
     * @param lowerCaseComparison  {@code boolean}, required. If true, the comparison is done ignoring letter casing.
     *                             If false, the comparison is done strictly that is the letter casing matters.
     * @return {@code boolean}. true if conditional op returns true.
     * @throws NwException on error.
     */
    @LogicBlocks
    public static boolean systemTextComparison(NwContext nwCtx, String value1, String value2, String conditionalOp, boolean lowerCaseComparison)
            throws NwException {
        // Compute the correct values to compare.
        Object comparisonValue1 = computeSystemTextValues(nwCtx, value1);
        Object comparisonValue2 = computeSystemTextValues(nwCtx, value2);
        boolean result = textConditionalComparison(comparisonValue1, comparisonValue2, conditionalOp, lowerCaseComparison);
        return result;
    }

    /**
     * This method compute the right value to use when comparing system defined text components.
     *
     * @param nwCtx      {@code NwContext}, required.
     * @param value      {@code Object}, optional.
     * @return {@code Object}, the system value if {@code value} names one, else {@code value} itself.
     * @throws NwException on error.
     */
    @LogicBlocks
    public static @Nullable Object computeSystemTextValues(@NonNull NwContext nwCtx, @Nullable Object value) throws NwException {
        String outputString = LogicBlockRunTimeHelpers.objectToString(value);
        if (outputString == null)
            return null;
        Object output;
        // Only these names, matched in any case, resolve through TextSystem. Any other text
        // compares as the original object, not as its string form.
        switch (outputString.toLowerCase())
        {
            case "userdirectoryid":
            case "nwsvusercompanyid":
            case "nwsvuserorgunitid":
            case "userorgunitid":
            case "nwsvdefaultusercompanyid":
            case "nwsvdefaultuserorgunitid":
            case "nwsvoverrideusercompanyid":
            case "nwsvoverrideuserorgunitid":
            case "namespace":
                output = new TextSystem(nwCtx, outputString).getTextValue();
                break;
            default:
                output = value;
        }

        return output;
    }

    /**
     * Processes all conditional comparisons between two components of type Date. Only the date values are compared.
     * As opposed to {@link #dateCompare(Object, Object, String) dateCompared}, this method compare system date components.
     *
     * @param nwCtx            {@code NwContext}, required.
     * @param value1Obj        {@code Object}, optional. Left-hand side value.
     * @param value2Obj        {@code Object}, optional. Right-hand side value.
     * @param conditionalOp    {@code String}, required. Conditional operator code.
     * @return {@code boolean}. true if the conditional operator returns true.
     * @throws NwException an exception is thrown if the conditional operator is not supported by this method.
     */
    @LogicBlocks
    public static boolean systemDateComparison(@NonNull NwContext nwCtx, @Nullable Object value1Obj,
                                             @Nullable Object value2Obj, @NonNull String conditionalOp) throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfValueIsNull("conditionalOp", conditionalOp);
        String value1 = null;
        String value2 = null;

        // Component values are unwrapped before conversion to string, so a system date name held
        // in a component still resolves.
        if (value1Obj != null) {
            if(value1Obj instanceof Component) {
                value1Obj = ((Component)value1Obj).getValue();
            }
            value1 = value1Obj.toString();
        }

        if (value2Obj != null) {
            if(value2Obj instanceof Component) {
                value2Obj = ((Component)value2Obj).getValue();
            }
            value2 = value2Obj.toString();
        }

        // Resolve system date names to dates before comparing.
        Date lhsDate;
        if (value1 != null) {
            // Matching is case insensitive. Other strings are parsed as dates by getDateValue.
            switch (value1.toLowerCase()) {
                case "today":
                case "firstdayofmonth":
                case "lastdayofmonth":
                case "firstdayofyear":
                case "lastdayofyear":
                case "firstdayofweek":
                case "lastdayofweek":
                case "firstdayofcalendarquarter":
                case "lastdayofcalendarquarter":
                    lhsDate = getSystemDateBasedOnToday(nwCtx, value1);
                    break;
                default:
                    lhsDate = getDateValue(value1);
            }
        } else {
            // A null side still goes through getDateValue, so null handling is decided there and
            // in dateCompare.
            lhsDate = getDateValue(null);
        }
        Date rhsDate;
        if (value2 != null) {
            switch (value2.toLowerCase()) {
                case "today":
                case "firstdayofmonth":
                case "lastdayofmonth":
                case "firstdayofyear":
                case "lastdayofyear":
                case "firstdayofweek":
                case "lastdayofweek":
                case "firstdayofcalendarquarter":
                case "lastdayofcalendarquarter":
                    rhsDate = getSystemDateBasedOnToday(nwCtx, value2);
                    break;
                default:
                    rhsDate = getDateValue(value2);
            }
        } else {
            rhsDate = getDateValue(null);
        }

        return dateCompare(lhsDate, rhsDate, conditionalOp);
    }

    @LogicBlocks
    public static String getSystemDateBasedOnTodayAsString(@NonNull NwContext nwCtx, @NonNull String value) throws NwSysLBRunTimeException{
        return NwDateUtils.toISOSimpleDate(getSystemDateBasedOnToday(nwCtx, value));
    }

    protected static Date getSystemDate(@NonNull String systemValue, @Nullable Date date) throws NwSysLBRunTimeException {
        errorIfStringIsEmpty("systemValue", systemValue);

        // A null date passes through as null. An empty system value, however, is rejected before
        // this point.
        if (date == null) return null;
        DateSystemType dateSystemType = DateSystemType.getTypeName(systemValue);
        if (dateSystemType == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SYSTEM_MODIFIER, systemValue);
        }
        // This uses the JVM default time zone and locale, and the resulting time of day is
        // whatever the input date carried.
        Calendar calendar = Calendar.getInstance();
        switch (dateSystemType) {
            case TODAY:
                return date;
            case FIRST_DAY_OF_MONTH:
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTime();
            case LAST_DAY_OF_MONTH:
                calendar.setTime(date);
                // getActualMaximum respects the month length and leap years. For example, February
                // 2024 yields 29.
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                return calendar.getTime();
            case FIRST_DAY_OF_YEAR:
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                return calendar.getTime();
            case LAST_DAY_OF_YEAR:
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
                return calendar.getTime();
            case FIRST_DAY_OF_WEEK:
                calendar.setTime(date);
                // Calendar.DAY_OF_WEEK value 1 is SUNDAY, so the week is taken as Sunday through
                // Saturday whatever the locale's first weekday is.
                calendar.set(Calendar.DAY_OF_WEEK, 1);
                return calendar.getTime();
            case LAST_DAY_OF_WEEK:
                calendar.setTime(date);
                // getActualMaximum(DAY_OF_WEEK) is 7, which is SATURDAY, and that pairs with the
                // Sunday start above.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
                return calendar.getTime();
            case FIRST_DAY_OF_CALENDAR_QUARTER:
                calendar.setTime(date);
                // Snap the month to the first month of its quarter with integer division. For
                // example, May is 4, and (4 / 3) * 3 = 3, which is April; together with the next
                // line this gives 1 April.
                calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) / 3) * 3);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTime();
            case LAST_DAY_OF_CALENDAR_QUARTER:
                calendar.setTime(date);
                // Move to the first day so a short quarter-end month does not roll over into the next month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Compute the quarter's last month (0-based) from the day-1 date. For example,
                // August is 7, and (7 / 3) * 3 + 2 = 8, which is September, so the next line lands
                // on 30 September.
                calendar.set(Calendar.MONTH, ((calendar.get(Calendar.MONTH) / 3) * 3) + 2);
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                return calendar.getTime();
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SYSTEM_MODIFIER,
                        systemValue);
        }
    }


    @LogicBlocks
    public static Date getSystemDateBasedOnToday(@NonNull NwContext nwCtx, @NonNull String systemValue)
            throws NwSysLBRunTimeException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfStringIsEmpty("systemValue", systemValue);

        Date currentDate = LogicBlockRunTimeSystemParameters. getSystemParameterValueAsDate(nwCtx, "today");

        // Strip the time portion so every derived system date falls at the start of the day, and
        // comparisons then depend on the date alone.
        currentDate = getDateValueNoTime(currentDate);
        return getSystemDate(systemValue, currentDate);
    }


    public static String getTodaysDateBasedOnTimeZone(@NonNull Component nestedInput) throws NwSysLBRunTimeException {

        String timeZone = nestedInput.getTextValue();
        // The zone must be an exact ID known to the JVM. A null or unknown ID raises
        // INVALID_TIME_ZONE rather than falling back to a default zone.
        if (timeZone != null && ZoneId.getAvailableZoneIds().contains(timeZone)) {
            // The current instant is taken at the call time, so the result can differ from the
            // server's local date near midnight.
            LocalDate date = (new Date()).toInstant().atZone(ZoneId.of(timeZone)).toLocalDate();
            return date.toString();
        } else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TIME_ZONE, timeZone);
        }
    }

   /**
     * Sets "nwLineDisposition" of a document to "INSERT"
     *
     * @return            {@code Document}
     */
    @LogicBlocks
    public static Document setLinePositionOnInsertTempTable(Document inDoc) {
        // This mutates and returns the same document that was passed in.
        inDoc.put("nwLineDisposition", "INSERT");
        return inDoc;
    }

    /**
     * Returns NateDisposition type based on string representing the disposition returned in a Nate record.
     *
     * Nate disposition can be null, in which case a default value of pristine is returned
     *
     * @throws NwSysLBRunTimeException when an unknown disposition is obtained.
     */
    @LogicBlocks
    public static NateDisposition getNateDisposition(String nwNateDisposition) throws NwSysLBRunTimeException{
        // A null or empty disposition defaults to PRISTINE. Matching ignores case.
        if (StringUtils.isEmpty(nwNateDisposition)){
            return NateDisposition.PRISTINE;
        } else if (NateDisposition.INSERTED.toString().equalsIgnoreCase(nwNateDisposition)){
            return NateDisposition.INSERTED;
        } else if (NateDisposition.UPDATED.toString().equalsIgnoreCase(nwNateDisposition)){
            return NateDisposition.UPDATED;
        }else if (NateDisposition.DELETED.toString().equalsIgnoreCase(nwNateDisposition)){
            return NateDisposition.DELETED;
        }else if (NateDisposition.PRISTINE.toString().equalsIgnoreCase(nwNateDisposition)){
            return NateDisposition.PRISTINE;
        }
        else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CANT_TRANSLATE_NATE_DISPOSITION, nwNateDisposition);
        }
    }

    /**
     * Returns the entryMode required for use for entryMode conditionals.
     *
     * If a NateRecord is given, its disposition is translated;
     * otherwise the "nwLineDisposition" value of the DSN document is returned.
     *
     * @param docSourceName The docSourceName of the calling document, used in the error message
     * @param dsn the DSN document from which line disposition was obtained
     * @param nateRecord The NateRecord.
     *
     * @throws NwSysLBRunTimeException when an unknown disposition is obtained.
     */
    @LogicBlocks
    public static @NonNull String getEntryModeForConditionalsWithNateRecord(@NonNull String docSourceName,
                                                                      @NonNull Document dsn,
                                                                      @Nullable NateRecord nateRecord) throws NwSysLBRunTimeException{
        String translatedEntryMode;
        if (nateRecord != null) {

            // The disposition is checked for null first, so toString below cannot throw.
            if (nateRecord.getDisposition() == null){
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CANT_TRANSLATE_NATE_DISPOSITION, "null");
            }

            translatedEntryMode = nateRecord.getDisposition().toString();
            // Map the NateDisposition names to the entry-mode words that nwLineDisposition uses.
            if (NateDisposition.INSERTED.toString().equalsIgnoreCase(translatedEntryMode)) {
                translatedEntryMode = "INSERT";
            } else if (NateDisposition.UPDATED.toString().equalsIgnoreCase(translatedEntryMode)) {
                translatedEntryMode = "UPDATE";
            } else if (NateDisposition.DELETED.toString().equalsIgnoreCase(translatedEntryMode)) {
                translatedEntryMode = "DELETE";
            } else if (NateDisposition.PRISTINE.toString().equalsIgnoreCase(translatedEntryMode)) {
                translatedEntryMode = "PRISTINE";
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CANT_TRANSLATE_NATE_DISPOSITION, translatedEntryMode);
            }
        }
        else{
            // Without a NateRecord, the document must carry nwLineDisposition, and its value is
            // returned exactly as stored.
            if (dsn.getString("nwLineDisposition") == null){
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.RECORD_MISSING_DISPOSITION, docSourceName);
            }
            translatedEntryMode = dsn.getString("nwLineDisposition");
        }

        // Both branches above already guarantee a non-null value, so this path never throws in the
        // shown code.
        if (translatedEntryMode != null) {
            return translatedEntryMode;
        }else{
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NATE_DISPOSITION_MISSING);
        }
    }

    @LogicBlocks
    public static String getEntryModeForConditionals(String docSourceName, Document dsn, LogicBlockDSNDocument dsnDocument)
            throws NwSysLBRunTimeException{
        // Always takes the DSN-document path. The dsnDocument argument is not used.
        return getEntryModeForConditionalsWithNateRecord(docSourceName, dsn, null);
    }

}
