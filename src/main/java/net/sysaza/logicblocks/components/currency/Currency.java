package net.sysaza.logicblocks.components.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.CompoundComponent;
import net.sysaza.logicblocks.exceptions.ConvertCurrencyException;
import net.sysaza.metadata.CurrencyPrecision;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObjectBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class represents the currency value.
 * 
 * <p>
 * Value - All Currency up to this time is implemented as NwCurrencyObject, so there is no
 * difference between getValue and getLBValue - <br>
 * Value Type - CONSTANT, FIELD <br>
 * Value Sub Type - AMOUNT, CODE <br>
 * 
 * <p>
 * Encapsulates retrieval of amount and code, as well as storage of the values (and possibly other
 * attributes - scale, precision, etc...).<br>
 * Provides interface to retrieve values as Double, String objects (as appropriate).
 * 
 * Uses NwCurrencyObject to store the object, and write to / from external sources
 */
public abstract class Currency extends Component implements CompoundComponent {

	protected static final String NW_CURRENCY_CODE = "CurrencyCode";
	protected static final String NW_CURRENCY_VALUE = "CurrencyValue";
	protected static final String NW_CURRENCY_DECIMALS = "CurrencyDecimals";
	protected static final String NW_CURRENCY_BIG_DEC_VALUE = "CurrencyBigDecimalValue";
	public static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;

	protected NwCurrencyObjectBuilder nwCurrencyObjectBuilder =
	    new NwCurrencyObjectBuilder();
	protected NwCurrencyObject nwCurrencyObject = null;

	protected String dataItemName;
	protected String tableName;
	protected NwContext context;
	private String associatedProfileGroup;

	protected Currency(NwContext context) {
		this.context = context;
	}

	/**
	 * Populate the profile group associated with this object. This is done only once, when the
	 * profile group is first requested.
	 * 
	 * @return The associated profile group
	 */
	public abstract String populateAssociatedProfileGroup();

	/**
	 * Property getter.
	 * 
	 * @return value
	 */
	public String getAssociatedProfileGroup() {
		if (associatedProfileGroup == null) {
			associatedProfileGroup = this.populateAssociatedProfileGroup();
		}
		return associatedProfileGroup;
	}

	/**
	 * Returns the currency code of the currency value.
	 * 
	 * @return The currency code
	 */
	public String getCode() {
		return nwCurrencyObjectBuilder.getCurrencyCode();
	}

	/**
	 * Sets the currency code of the currency value. Do not use this without understand the impact on
	 * the update process
	 * 
	 * @param code
	 * @exception NwSysLBRunTimeException
	 */
	protected void setCode(String code) throws NwSysLBRunTimeException {
		// A code may only be replaced while the amount is null or zero; changing it under a
		// non-zero amount would silently reinterpret that amount in another currency.
		if (StringUtils.isNotEmpty(nwCurrencyObjectBuilder.getCurrencyCode())
		    && nwCurrencyObjectBuilder.getCurrencyBigDecValue() != null
		    && 0 != BigDecimal.ZERO.compareTo(
		        nwCurrencyObjectBuilder.getCurrencyBigDecValue())) {
			throw new NwSysLBRunTimeException(
			    NwSysLBRunTimeException.ErrorCode.REASSIGN_CURRENCY_VALUE);
		}

		// Any change invalidates the cached built object, so the next buildNwCurrencyObject
		// rebuilds from the builder.
		nwCurrencyObject = null;
		if (code == null) {
			nwCurrencyObjectBuilder.setCurrencyCode(null);

		} else if (!code.equals(nwCurrencyObjectBuilder.getCurrencyCode())) {
			nwCurrencyObjectBuilder.setCurrencyCode(code);
			this.setDecimalAttributes();
		}

	}

	/**
	 * Looks up the stored decimal places for the current code and profile group; with an empty or
	 * null code the builder's decimals are left untouched.
	 */
	private void setDecimalAttributes() {
		if (!StringUtils.isEmpty(nwCurrencyObjectBuilder.getCurrencyCode())) {
			CurrencyPrecision decimals = CurrencyPrecision.getDecimalPrecision(context,
			    nwCurrencyObjectBuilder.getCurrencyCode(),
			    getAssociatedProfileGroup());
			nwCurrencyObjectBuilder.setCurrencyDecimals(decimals.getStoredDecimals(),
			    Currency.ROUNDING_MODE);
		}
	}

	/**
	 * Returns the data item name of the currency value, if it is being populated from or to a field.
	 * 
	 * @return The field name
	 */
	public String getDataItemName() {
		return dataItemName;
	}

	/**
	 * Returns the table name of the currency value, if it is being populated from or to a field.
	 * 
	 * @return The table name
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Returns the number of decimals in the currency value.
	 * 
	 * @return The number of decimals
	 */
	public Integer getDecimals() {
		// Decimals are resolved lazily, for example after a document without a decimals attribute
		// has been loaded.
		if (nwCurrencyObjectBuilder.getCurrencyDecimals() == null
		    && !StringUtils.isEmpty(nwCurrencyObjectBuilder.getCurrencyCode())) {
			this.setDecimalAttributes();
		}
		return nwCurrencyObjectBuilder.getCurrencyDecimals();
	}

	/**
	 * Returns the amount of the currency value.
	 * 
	 * @return The currency amount
	 */
	public @Nullable BigDecimal getAmount() {
		if (nwCurrencyObjectBuilder.getCurrencyBigDecValue() != null) {
			return nwCurrencyObjectBuilder.getCurrencyBigDecValue();

		} else {
			return null;
		}

	}

	/**
	 * Set the amount based on the given object.
	 * 
	 * @param newAmount The object to which the amount will be assigned. This is treated as a double
	 *          value. If not, a NwSysLBRunTimeException is thrown.
	 * 
	 * @throws NwSysLBRunTimeException
	 */
	protected void setAmount(Object newAmount) throws NwSysLBRunTimeException {

		// Decimals are refreshed before scaling so the amount is rounded to the precision of the
		// current code.
		nwCurrencyObject = null;
		this.setDecimalAttributes();

		if (newAmount == null) {
			nwCurrencyObjectBuilder.setCurrencyBigDecValue(null);
			nwCurrencyObjectBuilder.setCurrencyValue(null);

		} else {
			// Going through Double.toString gives the shortest decimal form of the double, so 0.1
			// becomes 0.1 rather than the long binary expansion that new BigDecimal(double) would
			// produce.
			BigDecimal bd = new BigDecimal(
			    Double.toString(LogicBlockDataUtils.getSafeNumber(newAmount).doubleValue()));
			if (nwCurrencyObjectBuilder.getCurrencyDecimals() != null) {
				// With two stored decimals and HALF_UP, 12.345 becomes 12.35 and 12.344 becomes
				// 12.34.
				bd = bd.setScale(nwCurrencyObjectBuilder.getCurrencyDecimals().intValue(),
				    Currency.ROUNDING_MODE);
			}
			nwCurrencyObjectBuilder.setCurrencyBigDecValue(bd);

		}
		// By definition currency value is always secondary. So sync the primary with same
		// value
		nwCurrencyObjectBuilder.syncValues();

		// An amount of zero with no code is stored as the shared zero constant rather than a newly
		// built object.
		if (this.isCurrencyConstant()) {
			nwCurrencyObject = NwCurrencyObject.ZERO;
		}
	}

	/**
	 * @see net.sysaza.logicblocks.components.Component#getDisplayValue()
	 */
	@Override
    public String getDisplayValue() {
		try {
			return this.getTextValue();

		} catch (NwSysLBRunTimeException e) {
			return null;
		}
	}

	/**
	 * Gets text representation of a Currency (without symbol).
	 * 
	 * @return Text value of the currency
	 * @exception NwSysLBRunTimeException
	 */
	@Override
    public @Nullable String getTextValue() throws NwSysLBRunTimeException {
		return LogicBlockRunTimeHelpers.convertCurrencyToStringFormat(context, this,
		    null);
	}

	/**
	 * @see net.sysaza.logicblocks.components.Component#getNumericValue()
	 */
	@Override
    public Double getNumericValue() {
		// A null amount reads as 0.0 here, unlike getAmount, which returns null.
		if (nwCurrencyObjectBuilder.getCurrencyBigDecValue() != null) {
			return nwCurrencyObjectBuilder.getCurrencyBigDecValue().doubleValue();
		} else {
			return 0.0;
		}
	}

	/**
	 * This method return a Document value suitable for storage into a MongoDB database object. The
	 * document will be in the format accepted by NwCurrencyObject.
	 * 
	 * @see net.sysaza.logicblocks.components.Component#getValue()
	 */
	@Override
    public @Nullable Document getValue() {
		// A null currency is written as a null document rather than an empty one.
		if (this.isNull()) {
			return null;
		}
		try {
			if (this.isCurrencyConstant()) {
				return NwDataUtils.objectToDocument(NwCurrencyObject.ZERO);
			} else {
				return NwDataUtils.objectToDocument(nwCurrencyObjectBuilder);
			}
		} catch (final NwSysDataUtilsException ex) {
			throw new NwLBRuntimeException(
			    ex, true,
			    LogicBlockExecutionErrorCode.INVALID_CURRENCY_WITH_INFO,
			    this.getTableName(),
			    this.getDataItemName());
		}
	}

	/**
	 * Builds an {@link NwCurrencyObject} instance.
	 * 
	 * @return An {@link NwCurrencyObject} that contains all attributes of this object
	 * @throws NwSysLBRunTimeException
	 */ 
	public NwCurrencyObject buildNwCurrencyObject() throws NwSysLBRunTimeException {
		// if null return null
		if (this.isNull()) {
			return null;
		}

		// Zero values always resolve to the shared ZERO instance; validateCurrencyWithZeroAmount
		// throws when there is no code but the amount is non-zero, so such a value is never built.
		if (this.isZeroCurrency() || this.validateCurrencyWithZeroAmount()) {
			nwCurrencyObject = NwCurrencyObject.ZERO;
		}

		// The built object is cached until a setter resets it to null.
		if (nwCurrencyObject == null) {
			nwCurrencyObject = nwCurrencyObjectBuilder.build();
		}

		return nwCurrencyObject; 
	}

	/**
	 * Check for a NULL currency value.
	 * 
	 * @return TRUE if it is a null value. FALSE if not the amount is set or has a code
	 */
	public boolean isNull() {

		// Decimals of zero still count as null, because a zero precision carries no information
		// without a code or amount.
		if ((nwCurrencyObjectBuilder.getCurrencyCode() == null) &&
		    (nwCurrencyObjectBuilder.getCurrencyDecimals() == null || nwCurrencyObjectBuilder.getCurrencyDecimals().intValue() == 0)
		        && nwCurrencyObjectBuilder.getCurrencyBigDecValue() == null) {
			return true;
		}

		return false;
	}

	/**
	 * Checks for a zero value currency value
	 * 
	 * @return TRUE if it is a zero value. FALSE if it is not
	 */
	public boolean isZeroCurrency() {

		// With a code of "" and a null decimals or amount this returns false rather than treating
		// the missing part as zero.
		if (StringUtils.equals(nwCurrencyObjectBuilder.getCurrencyCode(), "") &&
		    nwCurrencyObjectBuilder.getCurrencyDecimals() != null
		    && nwCurrencyObjectBuilder.getCurrencyDecimals() == 0
		    && nwCurrencyObjectBuilder.getCurrencyBigDecValue() != null
		    && Double.compare(nwCurrencyObjectBuilder.getCurrencyBigDecValue().doubleValue(),
		        0d) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks for a constant currency value
	 * 
	 * @return TRUE if it a constant currency value. False otherwise.
	 */
	public boolean isCurrencyConstant() {
		if (StringUtils.isEmpty(nwCurrencyObjectBuilder.getCurrencyCode())
		    && nwCurrencyObjectBuilder.getCurrencyBigDecValue() != null
		    && BigDecimal.ZERO
		        .compareTo(nwCurrencyObjectBuilder.getCurrencyBigDecValue()) == 0) {

			return true;
		}

		return false;
	}

	/**
	 * This method used to check the mandatory validation for zero currency values
	 * 
	 * @return TRUE if the value has no code and a zero amount. FALSE if it has a code or no amount
	 * @throws NwSysLBRunTimeException Indicates a value without a code and with a non-zero amount
	 */
	private boolean validateCurrencyWithZeroAmount() throws NwSysLBRunTimeException {

		// Only a value with no code is judged here; a value with a code returns false regardless
		// of its amount.
		if (StringUtils.isEmpty(nwCurrencyObjectBuilder.getCurrencyCode())
		    && nwCurrencyObjectBuilder.getCurrencyBigDecValue() != null) {
			if (nwCurrencyObjectBuilder.getCurrencyBigDecValue()
			    .compareTo(BigDecimal.ZERO) == 0) {
				return true;
			} else {
				throw new NwSysLBRunTimeException(
				    NwSysLBRunTimeException.ErrorCode.NONZERO_CONSTANT);
			}

		} else {
			return false;
		}

	}

	/**
	 * Sets the currency value from another currency component or from a currency document.
	 * 
	 * @param value - The value to be stored in the component
	 */
	@Override
    public void setValue(java.lang.Object value) throws NwSysLBRunTimeException {

		// An empty document clears the value in the same way as null, resetting both the builder
		// and the cache.
		if ((value == null) || ((value instanceof Document)
		    && ((Document) value).isEmpty())) {
			nwCurrencyObject = null;
			nwCurrencyObjectBuilder = new NwCurrencyObjectBuilder();

		} else if (value instanceof Currency) {
			// Copying from itself is skipped; another Currency is copied through its document
			// form.
			if (this != value) {
				setValue(((Currency) value).getValue());
			}

		} else if (value instanceof Document) {
			Document currencyDoc = (Document) value;
			if (CurrencySystem.equalsZeroCurrency(currencyDoc)) {
				nwCurrencyObject = NwCurrencyObject.ZERO;
				try {
					nwCurrencyObjectBuilder = NwDataUtils
					    .documentToObject(
					        NwCurrencyObjectBuilder.class, currencyDoc);
				} catch (NwSysDataUtilsException e) {
					throw new NwLBRuntimeException(
					    e, true,
					    LogicBlockExecutionErrorCode.INVALID_CURRENCY_WITH_INFO,
					    this.getTableName(),
					    this.getDataItemName());
				}
			} else {
				nwCurrencyObject = null;
				try {
					nwCurrencyObjectBuilder = NwDataUtils
					    .documentToObject(
					        NwCurrencyObjectBuilder.class, currencyDoc);
				} catch (NwSysDataUtilsException e) {
					throw new NwLBRuntimeException(
					    e, true,
					    LogicBlockExecutionErrorCode.INVALID_CURRENCY_WITH_INFO,
					    this.getTableName(),
					    this.getDataItemName());
				}
				// Decimals are recalculated after loading so they follow the code's configured
				// precision rather than whatever the document held.
				this.setDecimalAttributes();
			}
		} else {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.UNSUPPORTED_CURRENCY_FORMAT);
		}
	}

	/**
	 * Sets the currency value to the provided amount with the provided code
	 * 
	 * @param code - The currency code
	 * @param amount - The currency amount
	 * @throws NwSysLBRunTimeException
	 */
	public void setValue(String code, Object amount) throws NwSysLBRunTimeException {
		// Starting from a fresh builder keeps the reassign guard in setCode from firing on the
		// previous value.
		nwCurrencyObjectBuilder = new NwCurrencyObjectBuilder();
		this.setCode(code);
		this.setDecimalAttributes();
		this.setAmount(amount);
	}

	/**
	 * Validates that the currency amount has a valid code, or populates the code if the amount is
	 * zero. The ERR currency code is accepted against any target code.
	 * 
	 * @param targetCode Currency code that the amount will be converted to.
	 * @returns The new currency code (same as the input code, or the currencycode used if it is not
	 *          set)
	 * @throws NwSysLBRunTimeException
	 */
	public String validateForMath(String targetCode) throws NwSysLBRunTimeException {
		// Only accept 0 in the null currency format or a currency with no code
		// value
		if (this.getAmount() != null && BigDecimal.ZERO
		    .compareTo(this.getAmount()) != 0
		    && (StringUtils
		        .isEmpty(nwCurrencyObjectBuilder.getCurrencyCode()))) {
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.CURRENCY_CODES_DIFFERENT);
		}

		// Check targetCode and getCode if targetCode aren't null; if null value
		// in either places, just go ahead to do deeper check.
		if (!StringUtils.isAnyEmpty(nwCurrencyObjectBuilder.getCurrencyCode(),
		    targetCode) &&
		    !StringUtils.equalsIgnoreCase(nwCurrencyObjectBuilder.getCurrencyCode(),
		        targetCode)
		    && !StringUtils.equalsIgnoreCase(nwCurrencyObjectBuilder.getCurrencyCode(), "ERR")) {
			throw new NwSysLBRunTimeException(
			    NwSysLBRunTimeException.ErrorCode.CURRENCY_CODES_DIFFERENT);
		}

		// With no target, the value's own code, possibly null, becomes the code for the operation.
		if (StringUtils.isEmpty(targetCode)) {
			return this.getCode();

		} else {
			// Special support for the code 'ERR'
			if (!targetCode.equalsIgnoreCase(this.getCode())
			    && !StringUtils.isEmpty(this.getCode())
			    && !this.getCode().equalsIgnoreCase("ERR")) {
				throw new NwSysLBRunTimeException(
				    NwSysLBRunTimeException.ErrorCode.CURRENCY_CODES_DIFFERENT);
			} else {
				return targetCode;
			}
		}
	}

	/**
	 * Converts the currency amounts in inputList to targetCurrencyCode and writes them in
	 * outputList. In all lists, each element must be of type Currency.
	 * 
	 * If all currencies in inputList have the same currency code, and that code is not
	 * targetCurrencyCode, overrideExchangeRate will be used to convert between currency codes. If an
	 * exchange rate is not required, overrideExchangeRate may ignored (it can be null).
	 * 
	 * @param inputList A List of all input currency components
	 * @param outputList A List of all output currency components to which converted values will be
	 *          written. Must be the same size as inputList.
	 * @param targetCurrencyCode The currency code to which values will be converted
	 * @param overrideExchangeRate The exchange rate to be used for conversion from one currency to
	 *          another
	 * @return The actual exchange rate used for conversion from each currency to the target currency
	 * @throws NwException Indicates an invalid input
	 */
	public static Double convertCurrencies(@NonNull List<Component> inputList, 
			@NonNull List<Component> outputList,
			@NonNull String targetCurrencyCode, 
			@Nullable Double overrideExchangeRate) throws NwException {
		Objects.requireNonNull(inputList, "inputList must not be null.");
		Objects.requireNonNull(outputList, "outputList must not be null.");
		Objects.requireNonNull(targetCurrencyCode, "targetCurrencyCode must not be null.");
		
		String fromCurrencyCode = null;
		// Double.toString avoids binary noise, so 1.1 becomes 1.1. A null override becomes zero,
		// which getExchangeRate rejects unless the codes match.
		BigDecimal exchangeRate = (overrideExchangeRate == null) ? BigDecimal.ZERO : 
			new BigDecimal(Double.toString(overrideExchangeRate));
		boolean exchangeRateFetched = false;
		
		for (int i = 0 ; i < inputList.size() ; i++) {
			Component inputComponent = inputList.get(i);
			if (!(inputComponent instanceof Currency)) {
				throw new ConvertCurrencyException(
				    LogicBlockExecutionErrorCode.CONVERT_CURRENCY_INVALID_INPUT_TYPE);
			}
			Currency input = (Currency) inputComponent;
			
			Component outputComponent = outputList.get(i);
			if (!(outputComponent instanceof Currency)) {
				throw new ConvertCurrencyException(
				    LogicBlockExecutionErrorCode.CONVERT_CURRENCY_INVALID_OUTPUT_TYPE);
			}
			Currency output = (Currency) outputComponent;
			
			String inputCode = input.getCode();
			java.math.BigDecimal inputValue = input.getAmount();

			// An input with neither code nor amount yields an empty output; one with only one of
			// them is an error.
			if (StringUtils.isEmpty(inputCode) && inputValue == null) {
				output.setValue(null, null);
				continue;
			}
			
			if (StringUtils.isEmpty(inputCode) || inputValue == null) {
				throw new ConvertCurrencyException(
				    LogicBlockExecutionErrorCode.CONVERT_CURRENCY_INCOMPLETE_INPUT);
			}
			
			if (fromCurrencyCode == null) {
				fromCurrencyCode = inputCode;
			} else {
					// All non-empty inputs must share one code, because a single rate is fetched
					// and reused for every element.
					if (!StringUtils.equals(fromCurrencyCode, inputCode)) {
						throw new ConvertCurrencyException(
						    LogicBlockExecutionErrorCode
						        .CONVERT_CURRENCY_INCONSISTENT_INPUT_CODES);
					}
			}
			
			// The rate is resolved once, at the first complete input; if every input is empty, the
			// override or zero is returned unchanged.
			if (!exchangeRateFetched) {
				exchangeRate = getExchangeRate(exchangeRate, fromCurrencyCode,
				    targetCurrencyCode);
				exchangeRateFetched = true;
			}
			
			BigDecimal convertedAmount = input.convertCurrency(exchangeRate);
			// The output is passed through a double and then rescaled by setAmount to the target
			// code's decimals.
			output.setValue(targetCurrencyCode, convertedAmount.doubleValue());

		}
		
		// The return value is the rate used, which is 1 when the codes match even if an override
		// was given.
		return exchangeRate.doubleValue();
	}
	
	/**
	 * Converts a currency component to another currency according to the conversion rate passed in
	 * and returns the converted amount.
	 * 
	 * @param conversionRate The exchange rate to be used for the conversion to the target currency.
	 *          If null, null is returned.
	 * @return The converted amount
	 */
	public BigDecimal convertCurrency(BigDecimal conversionRate) {
		if (conversionRate == null) {
			return null;
		}
		
		final BigDecimal originalAmount;
		// The amount passes through a double, so BigDecimal.valueOf(2.5) multiplied by a rate of
		// 1.2 gives 3.00 before the target scale is applied.
		if ((this.getNumericValue() != null) && 
		    (BigDecimal.valueOf(this.getNumericValue())
				.compareTo(BigDecimal.ZERO) != 0)) {
			originalAmount = BigDecimal.valueOf(this.getNumericValue());
		} else {
			originalAmount = BigDecimal.ZERO;
		}

		return originalAmount.multiply(conversionRate);
	}
	
	/**
	 * Load the exchange rate to be used in the conversion. General rules
	 * <ul>
	 * <li><b>Same Currency:</b> Will return 1, if the from and target currency codes are the same
	 * (ignoring case)</li>
	 * <li><b>Provided exchange rate</b>: Will return the provided exchange rate, IF the value is
	 * greater than zero</li>
	 * </ul>
	 * 
	 * @param overrideExchangeRate The exchange rate passed in by the caller. Must not be null.
	 * @param fromCurrencyCode The currency code of the original currency values. Must not be null.
	 * @param targetCurrencyCode The currency code to which values will be converted. Must not be null.
	 * 
	 * @return The exchange rate that will be used.
	 * @throws ConvertCurrencyException Indicates that the exchange rate is required but was not
	 *           greater than zero.
	 */
	public static BigDecimal getExchangeRate(
			@NonNull BigDecimal overrideExchangeRate,
			@NonNull String fromCurrencyCode, 
			@NonNull String targetCurrencyCode) {
		Objects.requireNonNull(fromCurrencyCode, "fromCurrencyCode must not be null.");
		Objects.requireNonNull(targetCurrencyCode, "targetCurrencyCode must not be null.");
		
		// Matching codes ignore case and ignore any override, so USD to usd uses 1.
		if (StringUtils.equalsIgnoreCase(fromCurrencyCode, targetCurrencyCode)) {
			return BigDecimal.ONE;
		}
		
		// A zero or negative rate is treated as not supplied, including the zero that stands in
		// for a null override.
		if (overrideExchangeRate.compareTo(BigDecimal.ZERO) <= 0) {
			/*
			 * In the context of this method, the exchange rate is essential. A rate that is not
			 * greater than zero is considered not provided.
			 */
			throw new ConvertCurrencyException(
			    LogicBlockExecutionErrorCode.CONVERT_CURRENCY_INVALID_RATE,
			    String.valueOf(overrideExchangeRate));
		}
		
		return overrideExchangeRate;
	}
}
