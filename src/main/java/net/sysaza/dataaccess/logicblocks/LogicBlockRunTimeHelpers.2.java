package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.logicblocks.exceptions.DateTimeException;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObjectBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwSysUtilException;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This is a helper class for evaluating LogicBlock-related conditions and similar activities.
 *
 */
@LogicBlocks
public class LogicBlockRunTimeHelpers {

    /**
     * Compares two text values, unwrapping Components first; operators are eq, ne and contains in
     * any case. A null conditionalOperator raises NullPointerException at the toLowerCase call.
     */
    @LogicBlocks
    public static boolean textConditionalComparison(Object value1,
                                                    Object value2,
                                                    String conditionalOperator,
                                                    boolean lowerCaseComparison) throws NwSysLBRunTimeException {
        //Default to false in this one
        boolean compareResult = false;

        if (value1 instanceof Component) {
            value1 = ((Component)value1).getValue();
        }
        if (value2 instanceof Component) {
            value2 = ((Component)value2).getValue();
        }

        //Operators may arrive in any case
        conditionalOperator = conditionalOperator.toLowerCase();

        // If either argument is empty, handle specially.
        if (isEmptyCheck(value1) || isEmptyCheck(value2)) {

            // If only value1 is empty the result is false; in this branch value2 must also be
            // empty otherwise, so only "both empty" yields true.
            if (isEmptyCheck(value1) && !isEmptyCheck(value2)) {
               compareResult = false; // Indicate anything cannot be contained by or equal a null ptr.
            } else if  (!isEmptyCheck(value1)) {
                    compareResult = false; // But NOTHING can be contained "by" or equal a blank string...
            } else {
                 compareResult = true; // Both are empty/null      
            }

            // Always return results of an "EQ" or "CONTAINS" operation immediately.
            if (StringUtils.equalsAny(conditionalOperator, "eq", "contains")) {
               return compareResult;
            }

            // For a negation operator, invert the equality result.
            if ("ne".equals(conditionalOperator)) {
               return !compareResult;
            }

            // Any operator other than eq, contains or ne gives false when a side is empty, without
            // raising an error.
            return false;

        } else {

            String val1;
            String val2;

            try {
               // Non-text values fail this cast and are reported as an invalid text comparison
               // instead of a ClassCastException.
               val1 = (String) value1;
               val2 = (String) value2;

               if (lowerCaseComparison) {
                  // Case insensitive comparison
                  val1 = val1.toLowerCase();
                  val2 = val2.toLowerCase();
               }

            } catch (Exception ex) {
               // Return an exception that indicates the eval errored.
               throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_VALUE_COMPARISON);
            }

            // An unknown operator matches no case and the method returns false rather than
            // throwing.
            switch (conditionalOperator) {
                case "eq":
                    compareResult = StringUtils.equals(val1, val2);
                    break;
                case "ne":
                    compareResult = !StringUtils.equals(val1, val2);
                    break;
                case "contains":
                    // StringUtils.contains is true when val2 occurs anywhere in val1, so "abc"
                    // contains "b" but "b" does not contain "abc".
                    compareResult = StringUtils.contains(val1, val2);
                    break;
            }
        }

        return compareResult;
    }

    /**
     * Compares true/false values; isempty and isnotempty look only at value1, all other operators
     * coerce both sides through getSafeTrueFalseValue.
     */
    @LogicBlocks
    public static boolean trueFalseTypeConditionalComparison(Object value1,
                                                             Object value2,
                                                             String conditionalOperator) throws NwSysLBRunTimeException {
        boolean tfVal1;
        boolean tfVal2;

        if (value1 instanceof Component) {
            value1 = ((Component)value1).getValue();
        }
        if (value2 instanceof Component) {
            value2 = ((Component)value2).getValue();
        }

        //These will return either true or false
        if ("isempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return true;
            } else{
                return false;
            }
        } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return false;
            } else {
                return true;
            }
        }

        //Not isempty, so lets continue
        tfVal1 = getSafeTrueFalseValue(value1);
        // value2 is converted even for istrue and isfalse, so an unconvertible value2 still throws
        // there.
        tfVal2 = getSafeTrueFalseValue(value2);

        switch (conditionalOperator.toLowerCase()) {
            case "eq":
                return tfVal1 == tfVal2;
            case "ne":
                return tfVal1 != tfVal2;
            case "istrue":
                return tfVal1;
            case "isfalse":
                return !tfVal1;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TRUEFALSE_CONDITIONAL_OPERATOR);
        }
    }

    /**
     * null maps to false and text maps to true only for "true" or "yes" in any case; "1", "y" and
     * other text give false. Any other type throws.
     */
    @LogicBlocks
    public static boolean getSafeTrueFalseValue(Object value) throws NwSysLBRunTimeException {
        String checkVal;
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            checkVal = ((String) value).toLowerCase();
            return StringUtils.equalsAny(checkVal, "true", "yes");
        }
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TRUEFALSE_VALUE);
    }

    /**
     * Empty checks run before the null test, so isempty on a Numeric wrapper is decided by
     * isEmptyCheck, while eq and the like route null or null-valued Numerics to
     * nullInConditionalComparison.
     */
    @LogicBlocks
    public static boolean numberTypeConditionalComparison(Object value1, Object value2, String conditionalOperator) throws NwException {

        
        // Normalize objects types if passed in as Components
          Double val1;
          Double val2;
          
       if (value1 instanceof Component) {
           value1 = ((Component)value1).getValue();
       }
       if (value2 instanceof Component) {
           value2 = ((Component)value2).getValue();
       }
       
       if ("isempty".equalsIgnoreCase(conditionalOperator)) {
           if (isEmptyCheck(value1)){
               return true;
           } else{
               return false;
           }
       } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)) {
           if (isEmptyCheck(value1)){
               return false;
           } else {
               return true;
           }
       }
     
       boolean evalResult;
       if (numberIsNull(value1) || numberIsNull(value2)) {
           evalResult =  nullInConditionalComparison(value1, value2, conditionalOperator);
       } else {
           val1 = LogicBlockDataUtils.getSafeNumber(value1);
           val2 = LogicBlockDataUtils.getSafeNumber(value2);
           evalResult =  LogicBlockDataUtils.validNumbersConditionalComparison(val1, val2, conditionalOperator);
       }
       return evalResult;

   }


   /**
    * A Numeric with a null value counts as null, matching convertCompoundNull so both see the same
    * operands as missing.
    */
   private static boolean numberIsNull(Object value) throws NwSysLBRunTimeException {
        if (value instanceof Numeric) {
            return ((Numeric) value).getValue() == null;
        } else {
            return value == null;
        }
    }

   /**
    * Unlike the other comparisons, the empty checks here run before Components are unwrapped, so
    * isEmptyCheck receives the Component itself.
    */
   @LogicBlocks
   public static boolean timeTypeConditionalComparison(NwContext nwCtx, Object value1, Object value2, String conditionalOperator) throws NwSysLBRunTimeException, NwSysUtilException {

        if ("isempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return true;
            } else{
                return false;
            }
        } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return false;
            } else {
                return true;
            }
        }
        
        if (value1 instanceof Component) {
           value1 = ((Component)value1).getValue();
       }
       if (value2 instanceof Component) {
           value2 = ((Component)value2).getValue();
       }
       boolean evalResult;
       if (value1 == null || value2 == null) {
           evalResult = nullInConditionalComparison(value1, value2, conditionalOperator);
       } else {
           // Both sides are read as epoch milliseconds; the cast assumes getSafeTimeInMilliSec
           // returns a Long for non-null input.
           Long val1 = (Long) getSafeTimeInMilliSec(nwCtx, value1, null);
           Long val2 = (Long) getSafeTimeInMilliSec(nwCtx, value2, null);
           evalResult = LogicBlockDataUtils.validNumbersConditionalComparison(val1, val2, conditionalOperator);
       }
       return evalResult;

    }

   /**
    * Components are not unwrapped here; values go straight to getSafeLong.
    */
   @LogicBlocks
   public static boolean durationTypeConditionalComparison(Object value1, Object value2, String conditionalOperator) throws NwException{
       if ("isempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return true;
            } else{
                return false;
            }
        } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)) {
            if (isEmptyCheck(value1)){
                return false;
            } else {
                return true;
            }
        }
     
        boolean evalResult;
        if (value1 == null || value2 == null) {
            evalResult = nullInConditionalComparison(value1, value2, conditionalOperator);
        } else {
           long val1 = LogicBlockDataUtils.getSafeLong(value1);
           long val2 = LogicBlockDataUtils.getSafeLong(value2);
           evalResult = LogicBlockDataUtils.validNumbersConditionalComparison(val1, val2, conditionalOperator);
        }
        return evalResult;
   }

    @LogicBlocks
    public static boolean dateTimeTypeConditionalComparison(@Nullable Object lhsDateTime,
                                                            @Nullable Object rhsDateTime,
                                                            @NonNull  String conditionalOperator)
                throws NwSysLBRunTimeException, DateTimeException  {

        // Runs first so that an empty operator fails before any unwrapping or parsing.
        errorIfStringIsEmpty("conditionalOperator", conditionalOperator);

        if (lhsDateTime instanceof Component) {
            lhsDateTime = ((Component)lhsDateTime).getValue();
        }
        if (rhsDateTime instanceof Component) {
            rhsDateTime = ((Component)rhsDateTime).getValue();
        }

        // Null operands go through text comparison: eq and contains are true only when both are
        // empty, ne is its inverse, and ordering operators give false.
        if (lhsDateTime==null || rhsDateTime == null) {
            // Compare null date-times.
            return textConditionalComparison(lhsDateTime, rhsDateTime, conditionalOperator);
        }
        String isoDateTimeLHS = getDateTimeValue(lhsDateTime);
        ZonedDateTime dateTime1 = NwDateUtils.toZonedDateTime(isoDateTimeLHS);
        if (dateTime1==null) {
            throw new DateTimeException(LogicBlockExecutionErrorCode.DATETIME_PARSE_FAILURE_LHS_CONDITIONAL, String.valueOf(lhsDateTime));
        }
        String isoDateTimeRHS = getDateTimeValue(rhsDateTime);
        ZonedDateTime dateTime2 = NwDateUtils.toZonedDateTime(isoDateTimeRHS);
        if (dateTime2==null) {
            throw new DateTimeException(LogicBlockExecutionErrorCode.DATETIME_PARSE_FAILURE_RHS_CONDITIONAL, String.valueOf(rhsDateTime));
        }

        // compareTo on ZonedDateTime also compares zone after the instant, so it can be nonzero
        // for the same instant in different zones; eq and ne use isEqual to compare instants only.
        int compareValue = dateTime1.compareTo(dateTime2);

        switch (conditionalOperator.toLowerCase()) {
            case "eq":
                return dateTime1.isEqual(dateTime2);
            case "ne":
                return !dateTime1.isEqual(dateTime2);
            case "ge":
                return compareValue >= 0;
            case "gt":
                return compareValue > 0;
            case "le":
                return compareValue <= 0;
            case "lt":
                return compareValue < 0;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_CONDITIONAL_OPERATOR, conditionalOperator);
        }
    }

    @LogicBlocks
    static boolean isCurrency(Object value1) {

       // A currency value is a Document holding a CurrencyValue key; the code itself is checked
       // separately.
       return (value1 instanceof Document) && ((Document) value1).containsKey("CurrencyValue");

    }

    /**
     * Only Currency components are unwrapped here. Only isempty is decided before validation, so a
     * malformed non-null LHS throws even for isnotempty.
     */
    @LogicBlocks
    public static boolean currencyTypeConditionalComparison(Object value1, Object value2, String conditionalOperator)
        throws NwException {

        Document currencyValue1;
        Document currencyValue2;
        if (value1 instanceof Currency) {
            value1 = ((Currency)value1).getValue();
        }
        if (value2 instanceof Currency) {
            value2 = ((Currency)value2).getValue();
        }
        if ("isempty".equalsIgnoreCase(conditionalOperator)) {
            return isEmptyCheck(value1);
        }
        if (value1 != null) {
            isValidLeftHandSideCurrency(value1);
            currencyValue1 = (Document) value1;
            if ("isnotempty".equalsIgnoreCase(conditionalOperator)){
                return !isEmptyCheck(value1);
            }
            if (value2 != null) {
                // The literal "ZeroCurrency" in any case skips RHS validation and the currency
                // code check.
                if (value2 instanceof String && ("ZeroCurrency".equalsIgnoreCase((String) value2))) {
                    // A ZeroCurrency RHS compares the LHS amount against 0.
                    return numberTypeConditionalComparison(currencyValue1.get("CurrencyValue"), 0, conditionalOperator);
                }

                isValidRightHandSideCurrency(value2);
                currencyValue2 = (Document) value2;

                //Check the currency codes, the amounts get compared during validCurrencyTypesConditionalComparison
                if (currencyValue1.getString("CurrencyCode").compareToIgnoreCase(currencyValue2.getString("CurrencyCode"))!=0) {
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.COMPARING_DIFFERENT_CURRENCY_CODES);
                } else {
                    return LogicBlockDataUtils.validCurrencyTypesConditionalComparison(currencyValue1, currencyValue2, conditionalOperator);
                }
            } else { // RHS is null

                return nullInConditionalComparison(value1, value2, conditionalOperator);

            }

        } else {  // LHS is null

            if ("isnotempty".equalsIgnoreCase(conditionalOperator)){
                return !isEmptyCheck(value1);
            }
            // Validate the RHS as a currency unless it is ZeroCurrency.
            if (value2 != null && !(value2 instanceof String && "ZeroCurrency".equalsIgnoreCase((String) value2))) {
                isValidRightHandSideCurrency(value2);

            }

            return nullInConditionalComparison(value1, value2, conditionalOperator);

        }

    }

    private static void isValidLeftHandSideCurrency(Object value) throws NwSysLBRunTimeException {
        isValidCurrency(value,
            NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_CODE_LEFT_HAND_SIDE,
            NwSysLBRunTimeException.ErrorCode.INVALID_CURRENCY_OBJECT_LEFT_HAND_SIDE);
    }

    private static void isValidRightHandSideCurrency(Object value) throws NwSysLBRunTimeException {
        isValidCurrency(value,
            NwSysLBRunTimeException.ErrorCode.MISSING_CURRENCY_CODE_RIGHT_HAND_SIDE,
            NwSysLBRunTimeException.ErrorCode.INVALID_CURRENCY_OBJECT_RIGHT_HAND_SIDE);
    }

    /**
     * A value passes only as a Document with CurrencyValue and a CurrencyCode that is neither
     * empty nor "ERR" in any case.
     */
    private static void isValidCurrency(Object value,
                                        NwSysLBRunTimeException.ErrorCode missingCodeErrorCode,
                                        NwSysLBRunTimeException.ErrorCode invalidCurrencyObjectErrorCode) throws NwSysLBRunTimeException {
        if (!(value instanceof Document) || !((Document) value).containsKey("CurrencyValue")) {
            throw new NwSysLBRunTimeException(invalidCurrencyObjectErrorCode);
        } else {
            String cd1 = ((Document) value).getString("CurrencyCode", "");
            if (StringUtils.isEmpty(cd1) || "ERR".equalsIgnoreCase(cd1)) {
                throw new NwSysLBRunTimeException(missingCodeErrorCode);
            }
        }
    }

    //Check that a currency math result carries a currency code
   @LogicBlocks
   public static Document formatMathOutput (Object currencyOutputVariable, Document currencyOutputValue) throws NwException {

       // Unwraps a Currency and recurses, so the value is then handled by the Document overload.
       if (currencyOutputVariable instanceof Currency) {
           return formatMathOutput(((Currency)currencyOutputVariable).getValue(), currencyOutputValue);

       } else if (currencyOutputVariable != null && !(currencyOutputVariable instanceof Document)) {
           throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_DATA_TYPE_MISMATCH);

       } else {
           return formatMathOutput((Document) currencyOutputVariable, currencyOutputValue);
       }
   }

   /**
    * A null result passes through as null; a non-null result must carry a usable code.
    * currencyOutputVariable is not read here.
    */
   private static @Nullable Document formatMathOutput(Document currencyOutputVariable, Document currencyOutputValue) throws NwException {
       if (currencyOutputValue == null) {
           return null;
       }
       String currencyOutputValueCode = currencyOutputValue.getString("CurrencyCode", "");
       if (StringUtils.isEmpty(currencyOutputValueCode) || "ERR".equalsIgnoreCase(currencyOutputValueCode)) {
           throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_MATH_NEEDS_CODE);
       }
       return currencyOutputValue;
   }

   @LogicBlocks
   //Compares values where at least one side may be null
   private static boolean nullInConditionalComparison(Object value1, Object value2, String conditionalOperator) throws NwSysLBRunTimeException {

       value1 = convertCompoundNull(value1);
       value2 = convertCompoundNull(value2);
       // For ne the result is true when exactly one side is null, and false when both are null.
       if (conditionalOperator.toLowerCase().compareTo("ne") == 0) {
           return value1 == null && value2 != null || value1 != null && value2 == null;
       } else {
           boolean evalResult = false;
           // When both are null, eq, le and ge give true; every other operator, including lt and
           // gt, gives false. One null side gives false for all of these.
           if (value1 == null && value2 == null) {
               switch (conditionalOperator.toLowerCase()) {
                   case "eq":
                       evalResult = true;
                       break;
                   case "le":
                       evalResult = true;
                       break;
                   case "ge":
                       evalResult = true;
                       break;
                   default:
                       evalResult = false;
                       break;
               }
           }
           return evalResult;
       }
   }

    private static Object convertCompoundNull(Object value) throws NwSysLBRunTimeException {
       if (value instanceof Numeric) {
           if ((((Numeric) value).getValue() == null)) {
               value = null;
           }
       }
       return value;
    }

    /**
     * Converts a date value to its ISO date string.
     * @param iDate is the date to be converted.
     * @return the converted string, or null when there is no date.
     * @throws NwSysLBRunTimeException on errors.
     */
   @LogicBlocks
   public static String dateToMongoDBDate(Object iDate) throws NwSysLBRunTimeException {
        if (iDate instanceof Component) {
           iDate = ((Component)iDate).getValue();
        }

        // Returns null both for a missing value and for types getDateValue does not recognize.
        if (iDate == null) { return null; }

        Date workDate = getDateValue(iDate);
        if (workDate == null) { return null; }
        return NwDateUtils.toISOSimpleDate(workDate.getTime());
    }

    /**
     * Accepts Date, epoch millis as Long, a Mongo Document with a "$date" long, or a date string;
     * any other type returns null without an error.
     */
    @LogicBlocks
    public static Date getDateValue(Object iDate) throws NwSysLBRunTimeException {
        if (iDate instanceof Component) {
           iDate = ((Component)iDate).getValue();
        }
        Date workDate = null;
        if (iDate instanceof Date) {
            workDate = (Date) iDate;

        } else if (iDate instanceof Long) {
            // Also handle dates as epoch long values.
            workDate = new Date((Long) iDate);

        } else if (iDate instanceof Document) {
            // It may be a date in a not normalized form coming from Mongo.
            workDate = new Date(((Document) iDate).getLong("$date"));

        } else if (iDate instanceof String) {
            // Parse a date string.
            try {
                workDate = NwDateUtils.toDateTime(iDate);

            } catch (Exception ex) {
                // Return an exception we can use.
                throw new NwSysLBRunTimeException(ex, true,
                        NwSysLBRunTimeException.ErrorCode.ERROR_GET_DATE_VALUE,  (String) iDate);
            }
        }
        return workDate;
    }

    protected static Date getDateValueNoTime(Object iDate) throws NwSysLBRunTimeException {
       Date date1 = getDateValue(iDate);
       if (date1 == null) return null;
       // Truncating to the day start makes dateCompare ignore the time, so 10:00 and 18:00 of one
       // day compare eq.
       return DateUtils.truncate(date1, Calendar.DAY_OF_MONTH);
    }

   @LogicBlocks
   public static boolean dateCompare(Object iDate1,
                                     Object iDate2,
                                     String conditionalOperator) throws NwSysLBRunTimeException {

       if ("isempty".equalsIgnoreCase(conditionalOperator)) {
           if (isEmptyCheck(iDate1)){
               return true;
           } else{
               return false;
           }
       } else if ("isnotempty".equalsIgnoreCase(conditionalOperator)){
           if (isEmptyCheck(iDate1)){
               return false;
           } else {
               return true;
           }
       }

      boolean evalResult = false;
      if (iDate1 instanceof Component) {
          iDate1 = ((Component)iDate1).getValue();
      }
      if (iDate2 instanceof Component) {
          iDate2 = ((Component)iDate2).getValue();
      }

      Date date1 = getDateValueNoTime(iDate1);
      Date date2 = getDateValueNoTime(iDate2);
      if (date1 == null || date2 == null) {
          // cannot compare date to null if null is a parameter.
          evalResult = nullInConditionalComparison(date1, date2, conditionalOperator);

      } else {
          // An unknown operator matches no case and leaves the result false.
          switch (conditionalOperator.toLowerCase()) {
              case "eq":
                  evalResult = date1.compareTo(date2) == 0;
                  break;
              case "ge":
                  evalResult = date1.compareTo(date2) > 0 || date1.compareTo(date2) == 0;
                  break;
              case "gt":
                  evalResult = date1.compareTo(date2) > 0;
                  break;
              case "le":
                  evalResult = date1.compareTo(date2) < 0 || date1.compareTo(date2) == 0;
                  break;
              case "lt":
                  evalResult = date1.compareTo(date2) < 0;
                  break;
              case "ne":
                  evalResult = date1.compareTo(date2) != 0;
                  break;
          }
      }
      return evalResult;
   }

   //Null operands default to zero
    @LogicBlocks
    public static Double numberMath(Double value1, Double value2, String mathOperation) throws NwSysLBRunTimeException{
       // Null operands become 0.0, so 5 plus null gives 5 and null times 5 gives 0.
       if (value1 == null) {value1 = 0.0;}

       if (value2 == null) {value2 = 0.0;}

        try {
            // BigDecimal.valueOf uses the double's shortest text form, so 0.1 plus 0.2 gives 0.3
            // rather than 0.30000000000000004.
            BigDecimal bd1 = BigDecimal.valueOf(value1);
            BigDecimal bd2 = BigDecimal.valueOf(value2);
            switch (mathOperation.toLowerCase()) {
                case "sum" :
                case "plus" :
                case "add" :
                    return bd1.add(bd2).doubleValue();
                case "subtract" :
                case "minus" :
                case "sub" :
                    return bd1.subtract(bd2).doubleValue();
                case "multiply" :
                    return bd1.multiply(bd2).doubleValue();
                case "divide" :
                    //Check the divisor
                    getSafeDivisor(value2);
                    try {
                        // The exact divide throws ArithmeticException for non-terminating results
                        // such as 1 / 3, which then retries at 15 places: 0.333333333333333.
                        return bd1.divide(bd2).doubleValue();
                    } catch (ArithmeticException e){
                        //Non-terminating result, round to 15 decimals
                        return bd1.divide(bd2, 15, RoundingMode.HALF_UP).doubleValue();
                    }

                default: throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_NUMBER_MATH_OPERATION);
            }

        } catch (Exception ex) {
            // Every failure, including the unknown-operation error above, is rewrapped as
            // NUMBER_MATH_ERROR.
            throw new NwSysLBRunTimeException(ex, true,
                    NwSysLBRunTimeException.ErrorCode.NUMBER_MATH_ERROR);
        }

    }


    /**
     * A null amount is rejected because there is nothing to round.
     */
    static Document formatCurrencyOutput(BigDecimal opResult, int storedDecimals, String currencyCode) {

        if (opResult == null) {
            throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.NULL_CURRENCY_AMOUNT_WHEN_FORMATTING_OUTPUT);
        }

        // Set the result to the number of stored decimals.
        opResult = opResult.setScale(storedDecimals, RoundingMode.HALF_UP);

        Document outputCurrency = null;
        NwCurrencyObjectBuilder nwCurrencyObjectBuilder = new NwCurrencyObjectBuilder()
                .setCurrencyBigDecValue(opResult)
                .setCurrencyCode(currencyCode)
                .setCurrencyDecimals(storedDecimals, RoundingMode.HALF_UP);

        try {
            // A conversion failure is reported as an invalid currency.
            outputCurrency = NwDataUtils.objectToDocument(nwCurrencyObjectBuilder);

        } catch (NwSysDataUtilsException ex) {

            throw new NwLBRuntimeException(ex, true,
                    LogicBlockExecutionErrorCode.INVALID_CURRENCY);
        }
        return outputCurrency;
    }

}
