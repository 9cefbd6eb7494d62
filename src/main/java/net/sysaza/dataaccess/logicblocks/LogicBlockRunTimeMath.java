package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.date.Date;
import net.sysaza.logicblocks.components.datetime.Datetime;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class handles all the math logic block runtime functionality.
 *
 */
public class LogicBlockRunTimeMath {
    /**
     * When CurrencyObject needs to do a division operation and create a new object, it's possible that
     * number will result in and infinite number. The limit is reached when there are >= 7 digits after
     * the decimal point.
     *
     * For examples 0.75 results in .7500000

     */
    private static final int MAX_PRECISION = 7;

    /**
     * The number of digits after the decimal point 
     * that CurrencyObject and Math.Bigdecimal uses when the
     * result of a division operation is an infinite number
     */
    private static final int INFINITE_DECIMAL_DEFAULT = 15;

    /**
     * Private constructor because the class only contains static
     * methods.
     */
    private LogicBlockRunTimeMath() {
    }

    /**
     * This method adds the list of inputs.  
     * Note: Components such as string do not make sense for the math operation so if they are in the list, they will not be used during the math operation.
     *
     * @param inputList
     *            - List of <code>Component</code>s
     *
     * @param output
     *            - output from the specified <code>Component</code>
     *
     * @param roundAttribute
     *            - If applicable, the number of decimal places to which to
     *            round.
     *
     *
     */
    @LogicBlocks
    public static void sumComponents(@NonNull List<Component> inputList, @NonNull Component output,
                                     @NonNull String roundAttribute) throws NwSysLBRunTimeException {
        LogicBlockRunTimeHelpers.errorIfValueIsNull("inputList", inputList);
        LogicBlockRunTimeHelpers.errorIfValueIsNull("output", output);
        Objects.requireNonNull(roundAttribute, "Round attribute is null");
        // Currency output takes a separate path that rejects any non-Currency input, while the
        // numeric path below silently skips non-Numeric inputs.
        if (output instanceof Currency) {
            sumCurrency(inputList, (Currency) output, roundAttribute);
        }
        else {
            // BigDecimal accumulation avoids binary drift between additions, but each input still
            // enters via doubleValue, so any error already in the double is kept.
            BigDecimal rollingSum = BigDecimal.ZERO;
            for (Component input : inputList) {
                if (input instanceof Numeric)
                    rollingSum = rollingSum.add(BigDecimal
                            .valueOf(input.getNumericValue().doubleValue()));

            }

            // An empty round attribute means no rounding; null was already rejected above, so only
            // the empty string reaches this branch.
            if (StringUtils.isEmpty(roundAttribute))
                      output.setValue(rollingSum.doubleValue());
            else
                output.setValue(LogicBlockRunTimeHelpers.round(Double.valueOf(rollingSum.doubleValue()),
                        roundAttribute, 0));
        }

    }
    
    /**
     * Sum the input with non-null values.  If all the inputs are null, then set output to null
     * because even 0 will throw off the sum.
     * @param inputList List containing Currency inputs
     * @param output Output Currency value
     * @throws NwSysLBRunTimeException 
     */
    private static void sumCurrency(List<Component> inputList, Currency output, String roundAttribute)
                                    throws NwSysLBRunTimeException {
        // The sum starts at ZERO so that null amounts can simply be skipped without changing the
        // total.
        NwCurrencyObject rollingSum = NwCurrencyObject.ZERO;
        boolean allNullInput = true;
        String currencyCode = "";
        for (Component input : inputList) {
            if (!(input instanceof Currency)) {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NO_CURRENCYVALUE_AVAILABLE);
            }
            Currency currencyInput = (Currency)input;
            // validateForMath receives the code collected so far and returns the code to carry
            // forward, so mixed currency codes across inputs are checked input by input.
            currencyCode = currencyInput.validateForMath(currencyCode);
            
            // Null amounts are skipped rather than treated as zero; the sum counts only inputs
            // that hold a value.
            if(currencyInput.getAmount() != null){
                allNullInput = false;
                //Add
                NwCurrencyObject currencyObject = currencyInput.buildNwCurrencyObject();
                rollingSum = rollingSum.add(currencyObject);
                // A code is taken from the built object only when no input code has been seen yet,
                // so the first non-empty code wins.
                if (StringUtils.isEmpty(currencyCode))
                    currencyCode = currencyObject.getCode();
            } 
            
        }
        // When every amount is null the output becomes null instead of zero, matching the rule in
        // the method comment.
        if (allNullInput)
            output.setValue(null);
        else 
        {
            // A sum of values without any currency code cannot be stored as a currency, so this is
            // an error rather than a default code.
            if (StringUtils.isEmpty(currencyCode))
               throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_MATH_NEEDS_CODE);
             
            if (StringUtils.isEmpty(roundAttribute))
                output.setValue(currencyCode, rollingSum.getCurrencyBigDecValue().doubleValue());
            else 
                output.setValue(currencyCode, LogicBlockRunTimeHelpers.round(Double.valueOf(rollingSum.getCurrencyBigDecValue().doubleValue()),
                                                                             roundAttribute, 0));
        }
    }


    /**
     * Subtracts the remaining inputs from the first input. This method handles
     * difference operations between numbers and between two date/date times.
     * Note: Components such as string do not make sense for the math operation so if they are in the list, they will not be used during the math operation.
     *
     * @param inputList
     *            - List of <code>Component</code>s
     *
     * @param output
     *            - output from the specified <code>Component</code>
     *
     * @param roundAttribute
     *            - If applicable, the number of decimal places to which to
     *            round.
     *
     * @param dateAttribute
     *            - The date unit used for date differences.
     *
     */

    @LogicBlocks
    public static void subtractComponents(@NonNull List<Component> inputList, @NonNull Component output,
                                          @NonNull String roundAttribute, @NonNull String dateAttribute) throws NwException {

        LogicBlockRunTimeHelpers.errorIfValueIsNull("inputList", inputList);
        LogicBlockRunTimeHelpers.errorIfValueIsNull("output", output);
        Objects.requireNonNull(roundAttribute, "Round attribute is null");
        Objects.requireNonNull(dateAttribute, "Date attribute is null");
        // An empty input list leaves the output untouched; no error is raised and no value is
        // written.
        if (!CollectionUtils.isEmpty(inputList)) {
            // The type of the first input alone picks the subtraction mode; later inputs are
            // checked against it inside each helper.
            Component input = inputList.get(0);
            if (input instanceof Currency) {
                LogicBlockRunTimeMath.subtractCurrency(inputList, output);
            }
            // Datetime and date data types are checked before the generic Numeric check
            else if (input instanceof Datetime) {
                // Datetime must be tested before Date and Numeric, as the existing comment notes,
                // so a Datetime input is never handled by a more general branch.
                LogicBlockRunTimeMath.subtractDateTime(inputList, output, roundAttribute);
            }
            else if (input instanceof Date) {
                LogicBlockRunTimeMath.subtractDate(inputList, output, roundAttribute, dateAttribute);
            }
            else if (input instanceof Numeric) {
                // Only the first value is the minuend; every later Numeric is subtracted from it,
                // so {10, 3, 2} gives 5.
                BigDecimal total = BigDecimal.valueOf(((Numeric)input).getNumericValue().doubleValue());
                for (int i = 1; i < inputList.size(); i++) {
                    Component tempInput = inputList.get(i);
                    if (tempInput instanceof Numeric)
                        total = total.subtract(BigDecimal
                                .valueOf(tempInput.getNumericValue().doubleValue()));
                }

                if (StringUtils.isEmpty(roundAttribute))
                    output.setValue(total.doubleValue());
                else
                    output.setValue(LogicBlockRunTimeHelpers.round(Double.valueOf(total.doubleValue()),
                            roundAttribute, 0));
            }
            else {
                // A first input of any other type is rejected here, while non-Numeric inputs after
                // the first are silently skipped in the loop above.
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMERIC_TYPE);
            }

        }

    }

    public static void subtractCurrency(List<Component> inputList, Component outputComponent) throws NwException {
        if (!(outputComponent instanceof Currency)) {
            // The result of a currency subtraction can only be stored in a Currency output.
            throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.TYPE_CURRENCY);
        }
        Currency output = (Currency)outputComponent;
        NwCurrencyObject total = NwCurrencyObject.ZERO;
        String currencyCode = "";
        boolean allNullInput = true;
        for (int i = 0; i < inputList.size(); i++) {
            if (!(inputList.get(i) instanceof Currency)) 
                throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.TYPE_CURRENCY);
            Currency currencyInput = (Currency)inputList.get(i);
            currencyCode = currencyInput.validateForMath(currencyCode);

            if (currencyInput.getAmount() != null) {
                allNullInput = false;
                NwCurrencyObject currencyObject = currencyInput.buildNwCurrencyObject();
                // The first non-null amount at index 0 becomes the starting total; if index 0 is
                // null, later amounts are subtracted from ZERO instead.
                if (i == 0)
                    total = currencyObject;
                else
                    total = total.subtract(currencyObject);
            }
        }
        // If every input amount is null the output is null, not zero.
        if (allNullInput)
            output.setValue(null);
        else {
            if (StringUtils.isEmpty(currencyCode))
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_MATH_NEEDS_CODE);
            Document outputCurrency = null;
            try {
                // The currency object is converted to a Document before it is written out; a
                // conversion failure is reported as an invalid assignment to this output's table
                // and data item.
                outputCurrency = NwDataUtils.objectToDocument(total);
            }
            catch (NwSysDataUtilsException ex) {
                throw new NwLBRuntimeException(ex, true, LogicBlockExecutionErrorCode
                        .INVALID_CURRENCY_ASSIGNMENT_TO_OUTPUT, output.getTableName(), output.getDataItemName());
            }
            output.setValue(LogicBlockRunTimeHelpers.formatMathOutput(output, outputCurrency));
        }
    }

    /**
     * The Datetime inputs are subtracted pairwise in chained order and the differences are summed,
     * so [a, b, c] gives (a-b)+(b-c) = a-c in milliseconds.
     */
    public static void subtractDateTime(List<Component> inputList, Component output, String roundAttribute) throws NwSysLBRunTimeException {
        long dateTimeTotal = 0;
        String prevDate = null;
        boolean allNullInput = true;
        for (int i = 0; i < inputList.size(); i++) {
            if (!(inputList.get(i) instanceof Datetime)) {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_TIME_TYPE);
            }
            Datetime tempDateTime = (Datetime)inputList.get(i);
            // This flag only records whether some value was present; a null value in the middle
            // still reaches subtractDateTimes, which throws.
            if (allNullInput && tempDateTime.getValue() != null)
                allNullInput = false;

            if (i != 0) {
                // prevDate holds the previous element's value, so each step subtracts the current
                // datetime from the one just before it.
                dateTimeTotal += subtractDateTimes(prevDate, LogicBlockRunTimeHelpers.getDateTimeValue(tempDateTime.getValue()));

            }
            prevDate = LogicBlockRunTimeHelpers.getDateTimeValue(tempDateTime.getValue());
        }
        //  output is the datetime difference in milliseconds
        if (output instanceof Numeric) {
            if (allNullInput)
                output.setValue(null);
            else {
                // When the round attribute is set, the rounded result is stored as a string, so
                // the stored form differs between the two branches.
                if (!StringUtils.isEmpty(roundAttribute))
                    output.setValue(String.valueOf(LogicBlockRunTimeHelpers.round(Double.valueOf(dateTimeTotal),
                                                                                  roundAttribute, 0)));
                else
                    output.setValue(Long.toString(dateTimeTotal));
            }
        }
        else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMERIC_TYPE);
        }
    }

    public static void subtractDate(List<Component> inputList, Component output, String roundAttribute,
                                    String dateAttribute) throws NwSysLBRunTimeException {
        boolean allNullInput = true;
        // The value is a double because subtractDates returns a double, even though every
        // supported unit yields a whole count.
        double dateTotal = 0;
        java.util.Date prevDate = null;
        for (int i = 0; i < inputList.size(); i++) {
            if ( !(inputList.get(i) instanceof Date)) {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_TYPE);
            }
            
            if (allNullInput && inputList.get(i).getValue() != null)
               allNullInput = false;

           if (i == 0)
                prevDate = LogicBlockRunTimeHelpers.getDateValue(inputList.get(i).getValue());
            else {
                java.util.Date currentDate = LogicBlockRunTimeHelpers.getDateValue(inputList.get(i).getValue());
                // subtractDates gives the units from the earlier entry to the later one, so
                // negating it yields previous minus current. For example, Jan 10 then Jan 3 in
                // days gives -(-7) = 7.
                dateTotal -= subtractDates(prevDate, currentDate, dateAttribute);
                // Chained pairs telescope, so the total equals the first date minus the last date
                // in the chosen unit.
                prevDate = currentDate;
            }
        }
        if (output instanceof Numeric) {
            if (allNullInput)
                output.setValue(null);
            else {
                if (!StringUtils.isEmpty(roundAttribute))
                    output.setValue(String.valueOf(LogicBlockRunTimeHelpers.round(Double.valueOf(dateTotal), roundAttribute, 0)));
                else
                    output.setValue(dateTotal);
            }
        }
        else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMERIC_TYPE);
        }
    }
    /**
     * This method assists with datetime difference calculations. It returns the
     * first datetime minus the second datetime, in milliseconds.
     *
     * @throws NwSysLBRunTimeException
     */
    public static long subtractDateTimes(@Nullable String dateTimeStr1, @Nullable String dateTimeStr2) throws NwSysLBRunTimeException {
        // Both datetimes must be present; a null in either position stops the whole subtraction.
        if (dateTimeStr1 == null || dateTimeStr2 == null)
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_DATETIMES);

        // convert the datetime strings into ZonedDateTime format
        ZonedDateTime dateTime1 = LogicBlockRunTimeHelpers.convertDateTimeStringToZonedDateTime(dateTimeStr1);
        ZonedDateTime dateTime2 = LogicBlockRunTimeHelpers.convertDateTimeStringToZonedDateTime(dateTimeStr2);


        // The order of arguments to between() gives dateTime1 minus dateTime2, which is positive
        // when the first value is later.
        Duration duration = Duration.between(dateTime2, dateTime1);
        // Seconds and nanoseconds are combined and then rounded to whole milliseconds. For
        // example, 1 s plus 500,000,000 ns gives 1500.
        return Math.round((duration.getSeconds() + duration.getNano() * 1.0e-9) * 1000);
    }

    /**
     * This method assists with date difference calculations. It returns the number of units from the first date
     * to the second date, based on the attribute specified.
     *
     * @throws NwSysLBRunTimeException
     */
    public static double subtractDates(java.util.Date date1, java.util.Date date2, String attribute) throws NwSysLBRunTimeException {
        // Null dates are rejected before the unit check, so a missing date is reported first.
        if (date1 == null || date2 == null)
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_SUBTRACTION_EMPTY_DATES);
        else if (attribute == null || attribute.isEmpty())
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_SUBTRACTION_MISSING_DATE_UNIT);
        int year1, month1, day1, year2, month2, day2;
        // Calendar uses the default time zone, so the calendar day extracted can depend on the
        // zone set for the running JVM.
        Calendar c = Calendar.getInstance();
        c.setTime(date1);
        year1 = c.get(Calendar.YEAR);
        // Calendar.MONTH starts at zero while LocalDate.of expects 1 to 12, so one is added.
        month1 = c.get(Calendar.MONTH) + 1;
        day1 = c.get(Calendar.DAY_OF_MONTH);
        c.setTime(date2);
        year2 = c.get(Calendar.YEAR);
        month2 = c.get(Calendar.MONTH) + 1;
        day2 = c.get(Calendar.DAY_OF_MONTH);

        // Time of day is dropped, so only whole calendar dates are compared.
        LocalDate d1 = LocalDate.of(year1, month1, day1);
        LocalDate d2 = LocalDate.of(year2, month2, day2);
        // Unit names are matched without regard to case and accept both singular and plural; any
        // other unit throws.
        switch (attribute.toLowerCase()) {
        case "day":
        case "days":
            // ChronoUnit counts only complete units from d1 to d2 and is negative when d2 is
            // earlier. For example, Jan 31 to Feb 27 is 0 months.
            return ChronoUnit.DAYS.between(d1, d2);
        case "week":
        case "weeks":
            return ChronoUnit.WEEKS.between(d1, d2);
        case "month":
        case "months":
            return ChronoUnit.MONTHS.between(d1, d2);
        case "year":
        case "years":
            return ChronoUnit.YEARS.between(d1, d2);
        default:
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.UNSUPPORTED_DATE_UNIT, attribute);
        }

    }

    /**
     * This method figures out the total result by multiplying the values of all
     * info objects in the specified info object list.
     * Note: all inputs must be numeric unless the output is a currency.
     *
     * @param inputList
     *            - List of <code>Component</code>s
     *
     * @param output
     *            - output from the specified <code>Component</code>
     *
     * @param roundAttribute
     *            - If applicable, the number of decimal places to which to
     *            round.
     *
     */
    @LogicBlocks
    public static void multiplyComponents(@NonNull List<Component> inputList, @NonNull Component output, @NonNull String roundAttribute) throws NwException {
        LogicBlockRunTimeHelpers.errorIfValueIsNull("inputList", inputList);
        LogicBlockRunTimeHelpers.errorIfValueIsNull("output", output);
        Objects.requireNonNull(roundAttribute, "Round attribute is null");
        // The output type picks the mode: a Currency output allows one Currency input mixed with
        // numbers.
        if (output instanceof Currency) {
            multiplyCurrencies(inputList, output);
        }
        else if (output instanceof Numeric) {
            // The product starts at 1 as the identity value; an empty list therefore yields 1.
            double total = 1;
            for (Component input : inputList) {
                if (input instanceof Numeric) {
                    total = LogicBlockRunTimeHelpers.numberMath(total,
                                                                 ((Numeric)input).getNumericValue(), "multiply");
                }
                else {
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMERIC_TYPE);
                }
            }
            // This unrounded value is overwritten by one of the two branches below.
            output.setValue(total);
            if (!StringUtils.isEmpty(roundAttribute))
                output.setValue(String.valueOf(LogicBlockRunTimeHelpers.round(total, roundAttribute, 0)));
            else
                output.setValue(Double.valueOf(total));
        }
        else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_MULTIPLY_OUTPUT_TYPE);
        }
    }
    
    /**
     * Multiplies one Currency with Numbers.  The position of the currency in the list is not important but
     * the returned output will be a currency value
     * @param inputList - List of currency and numbers
     * @param output - Output For One Currency
     * @throws net.sysaza.utilities.exceptions.NwException
     */
    private static void multiplyCurrencies(@NonNull List<Component> inputList, @NonNull Component output) throws NwException {
        boolean hasCurrency = false;
        NwCurrencyObject total = null;
        BigDecimal totalNum = BigDecimal.ONE;
        boolean nullInput = false;
        String currencyCode = "";
        for (Component input : inputList) {
            // Only one currency input is allowed
            if (hasCurrency && !(input instanceof Numeric)) {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMERIC_TYPE_CURRENCY_MATH);
            }
            if (input instanceof Numeric)
                totalNum = totalNum.multiply(BigDecimal.valueOf(((Numeric)input).getNumericValue().doubleValue()));
            else if (input instanceof Currency) {
                hasCurrency = true;
                Currency currencyInput = (Currency)input;
                // The check starts from an empty code because only one currency input is allowed,
                // so there is nothing earlier to compare against.
                currencyCode = currencyInput.validateForMath("");
                if (currencyInput.getAmount() != null)
                    total = currencyInput.buildNwCurrencyObject();
                else 
                    nullInput = true;  
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMERIC_TYPE_CURRENCY_MATH);
            }
        }
        if (!hasCurrency)
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_INPUT);
                
        // A null currency amount makes the whole product null, even when numeric factors are
        // present.
        if (nullInput)
            output.setValue(null);
        else 
        {          
            if (StringUtils.isEmpty(currencyCode))
               throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_MATH_NEEDS_CODE);
            // The product is kept to MAX_PRECISION decimal places using the Currency rounding
            // mode.
            total = total.multiply(totalNum, MAX_PRECISION, Currency.ROUNDING_MODE);
            Document totalDoc;
            try {
                totalDoc = NwDataUtils.objectToDocument(total, NwCurrencyObject.class);
            }
            catch (NwSysDataUtilsException ex) {
                throw new NwLBRuntimeException(ex, true, LogicBlockExecutionErrorCode
                        .INVALID_CURRENCY_ASSIGNMENT_TO_OUTPUT, ((Currency)output).getTableName(), ((Currency)output).getDataItemName());
            }
            output.setValue(LogicBlockRunTimeHelpers.formatMathOutput(output, totalDoc));
        }

    }


    /**
     * This method figures out the total result by dividing the values of all
     * info objects in the specified info object list. A Currency divided by
     * numbers needs a Currency output.  Same Currency values can be
     * divided but output needs to be Numeric.
     * Note: all inputs after the first must be numeric or currency.
     *
     * @param inputList
     *            - List of <code>Component</code>s
     *
     * @param output
     *            - output from the specified <code>Component</code>
     *
     * @param roundAttribute
     *            - If applicable, the number of decimal places to which to
     *            round.
     *
     * @throws NwException
     *             - If the operation fails.
     */
    @LogicBlocks
    public static void divideComponents(@NonNull List<Component> inputList, @NonNull Component output,
                                        @NonNull String roundAttribute) throws NwException {
        LogicBlockRunTimeHelpers.errorIfValueIsNull("inputList", inputList);
        LogicBlockRunTimeHelpers.errorIfValueIsNull("output", output);
        Objects.requireNonNull(roundAttribute, "Round attribute is null");
        // The list is indexed without an empty check, so an empty input list fails here with an
        // index error.
        if (inputList.get(0) instanceof Currency) {
            divideCurrency(inputList, output, roundAttribute);
        }
        else if (inputList.get(0) instanceof Numeric) {
            double total = inputList.get(0).getNumericValue();
            for (int i = 1; i < inputList.size(); i++) {
                if (inputList.get(i) instanceof Numeric) {
                    total = LogicBlockRunTimeHelpers
                            .numberMath(total, LogicBlockRunTimeHelpers.getSafeDivisor(inputList.get(i).getNumericValue())
                                                                                                          , "divide");
                }
                else {
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMERIC_TYPE);
                }
            }
            if (StringUtils.isEmpty(roundAttribute))
                     output.setValue(Double.valueOf(total));
            else
                output.setValue(Double.valueOf(LogicBlockRunTimeHelpers.round(Double.valueOf(total), roundAttribute, 0)));
        }
        else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DIVISION_TYPE);
        }
    }
    
    private static void divideCurrency(@NonNull List<Component> inputList, @NonNull Component output, String roundAttribute)
                                      throws NwException { 
        Currency currencyInput = (Currency)inputList.get(0);
        String currencyCode = currencyInput.validateForMath("");
        // When the numerator is null, the other inputs are still checked for null and zero
        // divisors before the null result is written.
        if(currencyInput.getAmount() == null)  {//Means numerator is null so output is null too
            validateNullInputs(inputList.subList(1, inputList.size()), output, currencyCode);
            return;
        }
        NwCurrencyObject totalCurrency = currencyInput.buildNwCurrencyObject();
        // totalNum is used only once a second currency has been divided; for a currency divided by
        // numbers it stays ZERO and is not used.
        BigDecimal totalNum = BigDecimal.ZERO;
        int numCurrency = 1;
        for (int i = 1; i < inputList.size(); i++) {
            Component input = inputList.get(i);
            if (input instanceof Currency) {
                currencyInput = (Currency)input;
                // numCurrency starts at 1 for the numerator, so a second currency is allowed and a
                // third is rejected.
                if (numCurrency >= 2) { //more than 1 currency value in the list so not allowed
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_VALUES_IN_DIVIDE);
                }
                ++numCurrency;
                currencyCode = currencyInput.validateForMath(currencyCode);
                if ( currencyInput.getAmount() == null) // divide by null value is also not allowed
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INCOMPLETE_NULL_IN_DIVIDE);
                if(currencyInput.isZeroCurrency()) //divide by 0 amount
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DIVIDE_BY_ZERO_CURRENCY);
                
                // Dividing currency by currency gives a plain number, for example 10.00 / 4.00 =
                // 2.5000000 at seven places, and that value replaces totalNum.
                totalNum = totalCurrency.divide(currencyInput.buildNwCurrencyObject(), 
                                                MAX_PRECISION, RoundingMode.HALF_UP);
            } else if (input instanceof Numeric) {
               // Numbers that come before any second currency divide the currency amount itself,
               // so the position of each number in the list changes which value it divides.
               if (numCurrency == 1) {
                  totalCurrency = totalCurrency
                            .divide(BigDecimal.valueOf(((Numeric)input).getNumericValue().doubleValue())
                                   , MAX_PRECISION, RoundingMode.HALF_UP);
               } else {
                    try {
                        // Exact division is tried first; BigDecimal throws for a non-terminating
                        // result such as 1/3, which then falls back to 15 places.
                        totalNum = totalNum.divide(BigDecimal.valueOf(((Numeric)input).getNumericValue().doubleValue()));
                        //If the result is a non-terminating decimal, divide throws an exception
                    } catch (ArithmeticException ex) {
                        totalNum = totalNum.divide(BigDecimal.valueOf(((Numeric)input).getNumericValue().doubleValue())
                                                                     , INFINITE_DECIMAL_DEFAULT, RoundingMode.HALF_UP);
                    }
                }
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DIVISION_TYPE);
            }
        }
        if (StringUtils.isEmpty(currencyCode))
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_MATH_NEEDS_CODE);

        // An empty round attribute is passed on as null to the output step.
        String round = (StringUtils.isEmpty(roundAttribute) ? null : roundAttribute);
        assignDivisionOutput(output, totalNum, totalCurrency, numCurrency, round);
    }

    private static void assignDivisionOutput(Component output, BigDecimal totalNum, NwCurrencyObject totalCurrency,
                                             int numCurrency, String roundAttribute) throws NwException {
        if (output instanceof Numeric) {
            // A currency divided only by numbers is still a currency, so a Numeric output is
            // rejected in that case.
            if (numCurrency == 1) {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_CURRENCY_DIVISION_OUTPUT);
            }
            output.setValue(Double.valueOf(LogicBlockRunTimeHelpers.round(totalNum.doubleValue(),
                                                                         roundAttribute, 0)));
        } else if (output instanceof Currency) {
            // Currency divided by currency is a ratio without a currency, so a Currency output is
            // rejected in that case.
            if (numCurrency == 2) {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMERIC_OUTPUT);
            }
            try {
                output.setValue(LogicBlockRunTimeHelpers.formatMathOutput(output
                                                                        , NwDataUtils.objectToDocument(totalCurrency
                                                                                                     , NwCurrencyObject.class)));
            } catch (NwSysDataUtilsException ex) {
                throw new NwLBRuntimeException(ex, true, LogicBlockExecutionErrorCode.INVALID_CURRENCY_ASSIGNMENT_TO_OUTPUT
                                                            , ((Currency)output).getTableName()
                                                            , ((Currency)output).getDataItemName());
            }
        } else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DIVISION_OUTPUT_TYPE);
        }
    }

    //We only reach this if the first input is null so interested if any value is 0 if so throw error else set result to null
    private static void validateNullInputs(List<Component> inputList, Component output, String currencyCode) 
                                                throws NwSysLBRunTimeException {
        for (Component input : inputList) {
            if (input instanceof Currency) {
                Currency currencyInput = (Currency)input;
                if( currencyInput.getAmount() == null) {// no divide by null
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INCOMPLETE_NULL_IN_DIVIDE);
                }
                currencyCode = currencyInput.validateForMath(currencyCode);
            }
            // Currency and Numeric inputs both reach this zero check through getNumericValue.
            if(Double.compare(input.getNumericValue().doubleValue(), 0) == 0) { // Divide by zero
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DIVIDE_BY_ZERO);
            }
        }
        // The output is written as null only when no divisor is null or zero.
        output.setValue(null); //The numerator is null so the result is null
        
    }
}
