package net.sysaza.dataaccess.autofields;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticFormatException;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticFormatException.ErrorCode;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The metadata of a Part of an Automatic Format.
 * <p>
 * The Format Part definition includes fields from both the Format's
 * subtable and the records of the {@code DataItems} table: part of the
 * Format Part's definition is found in the Format's subtable, and the other
 * part is found in the DataItem record that this part pulls its value from
 * (if this is configured to do so).
 */
@NwDataEnabled
public class AutomaticFormatPart {

	/**
	 * 
	 * If the value of a Format Part could not be processed, this placeholder text
	 * will replace it.
	 * 
	 */
	private static String UNKNOWN_VALUE = "????";

	/**
	 * 
	 * This indicates when the value of the part should be generated, because it's
	 * "special", meaning that it's generated based off of some other factor, and
	 * not from a provided value.
	 * 
	 */
	public enum Special {
		/**
		 * Uses the autoNumber argument given to build, for example 1234 in example builds.
		 */
		AUTO_NUMBER,
		/**
		 * Formatted in UTC with the specialFormat pattern.
		 */
		CURRENT_TIMESTAMP,
		/**
		 * Generated again on every build, so two builds never share a value unless the generator
		 * repeats one.
		 */
		UUID;
	}

	/**
	 * If the value of this Part is of the {@code CURRENT_TIMESTAMP} or {@code UUID}
	 * {@code Special}, this indicates the exact format of that value.
	 * 
	 */
	public enum SpecialFormat {
		/**
		 * Patterns follow DateTimeFormatter: "yyyyMM" gives a four-digit year followed by a
		 * two-digit month, six characters in all.
		 */
		CT_DD("dd"), 
		CT_YYYYMMDD("yyyyMMdd"), 
		CT_YYYYMM("yyyyMM"), 
		CT_YYYY("yyyy"),
		/**
		 * The UUID constants carry no pattern and are matched by identity in
		 * buildGetSpecialInputValue.
		 */
		UUID_DASHES, 
		UUID_NO_DASHES, 
		UUID_BASE_64;

		private String format;

		private SpecialFormat() {
		}

		private SpecialFormat(String format) {
			this.format = format;
		}

		/**
		 * A new formatter is created on each call from this constant's pattern.
		 */
		public DateTimeFormatter getTimestampFormatter() {
			return DateTimeFormatter.ofPattern(this.format);
		}
	}

	/**
	 * Various modifications that can be applied to the final value of a part.
	 * 
	 */
	public enum Option {
		LOWERCASE, 
		UPPERCASE, 
		REMOVE_WHITESPACE, 
		TRIM_LEFT, 
		TRIM_RIGHT;
	}

	/**
	 * To be used to separate the value of a format Part from those of its
	 * neighboring Parts.
	 * 
	 */
	public enum Separator {

		DASH('-'), 
		UNDERSCORE('_'), 
		OPENING_BRACKET('['), 
		CLOSING_BRACKET(']'),
		FORWARD_SLASH('/');

		private char character;

		private Separator(char character) {
			this.character = character;
		}

		public char getCharacter() {
			return this.character;
		}
	}

	/**
	 * Character used to pad the value of a part up to a certain length.
	 * 
	 */
	public enum PadCharacter {

		DASH('-'), 
		UNDERSCORE('_'), 
		ZERO('0');

		private char character;

		private PadCharacter(char character) {
			this.character = character;
		}

		public char getCharacter() {
			return this.character;
		}
	}

	/**
	 * Indicates which side to apply a padding to a part, if the Part defines a
	 * padding.
	 * 
	 */
	public enum PadSide {
		LEFT, 
		RIGHT;
	}

	/**
	 * Builder class that can be used to create this class if needed.
	 * 
	 */
	public static class Builder {

		/**
		 * Holds values until build copies them; the same Builder can be reused, and each build
		 * gives a separate part sharing the same options list.
		 */
		private String field;
		private String constant;
		private String passthroughKey;
		private Special special;
		private SpecialFormat specialFormat;
		private List<Option> options;
		private Separator prefix;
		private Separator suffix;
		private Integer length;
		private PadCharacter padCharacter;
		private PadSide padSide;

		public Builder setField(String field) {
			this.field = field;
			return this;
		}

		public Builder setConstant(String constant) {
			this.constant = constant;
			return this;
		}

		Builder setPassthroughKey(String passthroughKey) {
			this.passthroughKey = passthroughKey;
			return this;
		}

		public Builder setSpecial(Special special) {
			this.special = special;
			return this;
		}

		Builder setSpecialFormat(SpecialFormat specialFormat) {
			this.specialFormat = specialFormat;
			return this;
		}

		public Builder setOptions(List<Option> options) {
			this.options = options;
			return this;
		}

		public Builder setPrefix(Separator prefix) {
			this.prefix = prefix;
			return this;
		}

		public Builder setSuffix(Separator suffix) {
			this.suffix = suffix;
			return this;
		}

		public Builder setLength(Integer length) {
			this.length = length;
			return this;
		}

		Builder setPadCharacter(PadCharacter padCharacter) {
			this.padCharacter = padCharacter;
			return this;
		}

		Builder setPadSide(PadSide padSide) {
			this.padSide = padSide;
			return this;
		}

		/**
		 * No validation here; validate runs at the start of every part build instead.
		 */
		public AutomaticFormatPart build() {
			AutomaticFormatPart part = new AutomaticFormatPart();
			
			part.field = this.field;
			part.constant = this.constant;
			part.passthroughKey = this.passthroughKey;
			part.special = this.special;
			part.specialFormat = this.specialFormat;
			part.options = this.options;
			part.prefix = this.prefix;
			part.suffix = this.suffix;
			part.length = this.length;
			part.padCharacter = this.padCharacter;
			part.padSide = this.padSide;

			return part;
		}
	}

	/**
	 * The key is "DataItem" because the value names a Data Item record, which also supplies the
	 * fallback default value.
	 */
	@NwDataField(key = "DataItem")
	private String field;

	@NwDataField(key = "AutoFormatPartsSTConstant")
	private String constant;

	@NwDataField(key = "AutoFormatPartsSTPassthrough")
	private String passthroughKey;

	@NwDataField(key = "AutoFormatPartsSTSpecial")
	private Special special;

	@NwDataField(key = "AutoFormatPartsSTSpecialFormat")
	private SpecialFormat specialFormat;

	@NwDataField(key = "AutoFormatPartsSTOption")
	private List<Option> options;

	@NwDataField(key = "AutoFormatPartsSTPrefix")
	private Separator prefix;

	@NwDataField(key = "AutoFormatPartsSTSuffix")
	private Separator suffix;

	@NwDataField(key = "AutoFormatPartsSTLength")
	private Integer length;

	@NwDataField(key = "AutoFormatPartsSTPadType")
	private PadCharacter padCharacter;

	@NwDataField(key = "AutoFormatPartsSTPadSide")
	private PadSide padSide;

	/**
	 * Validates that this Part definition is valid. For this Part to be valid, any
	 * of the following validation rules must be true:
	 * <ul>
	 * <li>The {@code field} of this Part has a value and both the
	 * {@code passthroughKey} and {@code special} are empty.</li>
	 * <li>One and only one of the following fields has a value:
	 * <ul>
	 * <li>{@code field}</li>
	 * <li>{@code constant}</li>
	 * <li>{@code passthroughKey}</li>
	 * <li>{@code special}</li> 
	 * </ul></li>
	 * </ul>
	 * Additionally, the following fields should be defined if the associated field
	 * is as well (or the Part will be considered invalid).
	 * <ul>
	 * <li>If {@code special} has a value indicating it's either
	 * {@code CURRENT_TIMESTAMP} or {@code UUID}, {@code specialFormat} is also
	 * required.</li>
	 * <li>If {@code padCharacter} is not {@code null}, {@code padSide} must
	 * have a value as well.</li>
	 * <li>If {@code padCharacter} is not {@code null}, {@code length} must
	 * also have a value.</li>
	 * </ul>
	 * <p>
	 * If any of these fields should be provided but are not, this method throws an
	 * exception.
	 * 
	 * 
	 * @throws NwSysAutomaticFormatException If either one of the above indicated
	 *                                       error cases are true.
	 */
	public void validate() throws NwSysAutomaticFormatException {
		// A field may be combined with a constant, which then acts as its fallback; a passthrough
		// key or special alongside a field is not allowed.
		boolean inputFieldIsValid =
			(!StringUtils.isEmpty(field))
			&& StringUtils.isEmpty(passthroughKey)
			&& special == null;

		if (!inputFieldIsValid) {
			int inputFieldsCount = 0;
			inputFieldsCount += StringUtils.isEmpty(field) ? 0 : 1;
			inputFieldsCount += StringUtils.isEmpty(constant) ? 0 : 1;
			inputFieldsCount += StringUtils.isEmpty(passthroughKey) ? 0 : 1;
			inputFieldsCount += special == null ? 0 : 1;

			// Outside the field-with-constant case, exactly one input source must be set; zero or
			// several are rejected.
			if (inputFieldsCount == 0 || inputFieldsCount > 1)
				throw new NwSysAutomaticFormatException(ErrorCode.VALIDATION_ERROR_WRONG_INPUT_FIELD_COUNT);
		}

		// AUTO_NUMBER needs no format, since its value is the plain decimal autoNumber.
		boolean specialFormatIsRequired = special != null &&
        (special == Special.CURRENT_TIMESTAMP ||
         special == Special.UUID);
		if (specialFormatIsRequired && specialFormat == null)
			throw new NwSysAutomaticFormatException(ErrorCode.VALIDATION_ERROR_MISSING_SPECIAL_FORMAT, special.toString());

		// Padding needs a side and a target length; a length without a pad character is still
		// allowed and only truncates.
		if (padCharacter != null) {

			if (padSide == null)
				throw new NwSysAutomaticFormatException(ErrorCode.VALIDATION_ERROR_MISSING_PAD_SIDE);

			if (length == null)
				throw new NwSysAutomaticFormatException(ErrorCode.VALIDATION_ERROR_MISSING_LENGTH);
		}
	}

	/**
	 * @param nwContext    Optional context used to process the default values of
	 *                     any Data Items. May be {@code null}.
	 * @param autoNumber   The Auto Number value that should be used during the Part
	 *                     build if it is in fact an Auto Number Part.
	 * @param record       The data record that will be used to process the Field
	 *                     Value, if this part use's one.
	 * @param passthroughs Map of Passthrough Keys to Passthrough Values,
	 *                     used to process a value requested by this part.
	 * 
	 * @return The built Part, ready to be appended to a Format or applied to the
	 *         Field.
	 * 
	 * @throws NwSysAutomaticFormatException If the build of this Part failed.
	 *                                       Additional details can be found in the
	 *                                       error code.
	 * 
	 * @see #UNKNOWN_VALUE, Special, SpecialFormat, PadCharacter, PadSide, Option
	 */
	public String build(@Nullable NwContext nwContext, int autoNumber, @NonNull Document record,
	  @NonNull Map<String, AutomaticFormatPassthrough> passthroughs) throws NwSysAutomaticFormatException {
		Objects.requireNonNull(record, "The record for which this Part is being built must be provided.");
		Objects.requireNonNull(passthroughs,
				"The passthrough values that can be used as input value's to this Part must be provided.");

		// Validated on every build so parts loaded from storage or made by Builder are checked
		// before use.
		validate();
		StringBuilder builder = new StringBuilder();

		// Processes input value, does passthrough lookups/Data Item default lookups/etc.
		appendInputValueToBuild(builder, nwContext, autoNumber, record, passthroughs);
		applyPaddingToBuild(builder);
		appendPrefixAndSuffixToBuild(builder);
		return finalizeBuild(builder);
	}

	/**
	 * Builds the example of this Format Part.
	 * <p>
	 * This example build is done using the {@code build(NwContext, int, Document,
	 * Map<String, AutomaticFormatPassthrough>)} method, but providing an example
	 * values for all needed input values. For example, this Part's {@code field}
	 * will get the string name of the Field as its value.
	 * 
	 * 
	 * @return The Example value built with this Format Part.
	 */
	String buildExample() throws NwSysAutomaticFormatException {
		// Fixed example inputs: auto number 1234, and each field or passthrough resolves to its
		// own name.
		int autoNumber = 1234;
		Document record = new Document();
		Map<String, AutomaticFormatPassthrough> passthroughs = new HashMap<>();

		// Field takes priority, matching the lookup order in appendInputValueToBuild; a constant
		// or special needs no example input.
		if (!StringUtils.isEmpty(field))
			record.put(field, field);
		else if (!StringUtils.isEmpty(passthroughKey))
			passthroughs.put(passthroughKey, new AutomaticFormatPassthrough(passthroughKey, passthroughKey));

		// A null context means the example never reads Data Item defaults, so it needs no database
		// access.
		return build(null, autoNumber, record, passthroughs);
	}

	/**
	 * Determines which input value this part needs to use, and appends its input
	 * value to the provided {@code builder}.
	 * <p>
	 * The input value is taken from the first of the following sources that this
	 * Part defines:
	 * <ul>
	 * <li>A specific field from the provided {@code record}; if it has no value,
	 * the {@code constant} or the Data Item's default value is used instead, and
	 * an exception is thrown if neither is available</li>
	 * <li>The {@code constant} value stored in the Format Part</li>
	 * <li>The Passthrough value that corresponds to this Part's
	 * {@code passthroughKey}</li>
	 * <li>The value generated for this Part's {@code special}</li>
	 * </ul>
	 * If the resulting value is empty, {@link #UNKNOWN_VALUE} is used.
	 * <p>
	 * This method will also truncate the final input value, if a {@code length}
	 * exists on this Format Part and the built {@code builder} is longer than it.
	 * 
	 * 
	 * @param builder      Builder being used to build this Format Part Field Value
	 * @param nwContext    Optional context, used to read the default value of the
	 *                     Data Item. May be {@code null}.
	 * @param autoNumber   Auto Number value that should be used if this Part define
	 *                     the {@code AutoNumber} {@code Special}.
	 * @param record       Data Record to get a value from if the Format Part's
	 *                     {@code field} is defined.
	 * @param passthroughs Map of Passthrough Keys to their corresponding values, to
	 *                     be used if this Format Part's {@code passthroughKey} is
	 *                     defined.
	 * @throws NwSysAutomaticFormatException If the field value or passthrough value
	 *                     needed by this Format Part could not be obtained.
	 * 
	 */
	private void appendInputValueToBuild(StringBuilder builder, NwContext nwContext, int autoNumber, Document record,
	  Map<String, AutomaticFormatPassthrough> passthroughs) throws NwSysAutomaticFormatException {
		String value = null;

		// See if this Part has a field identifier and retrieve the value from the record that was passed.
		if (!StringUtils.isEmpty(field)) {
			// A key present with a null value is treated the same as a missing key.
			if (record.containsKey(field) && record.get(field) != null)
				value = record.get(field).toString();
			
			// If the field is not present we'll use the "Constant" value if provided or use the Data Item default value.
			// We use both of those values as a fallback to processing the input value.
			if (StringUtils.isEmpty(value)) {
				// The constant is the fallback before the Data Item default, which is read only
				// when a context is present.
				if (!StringUtils.isEmpty(constant))
					value = constant;
				else if (nwContext != null)
					value = retrieveDefaultValueOfDataItem(nwContext, field);

				// A field part with no value from any source fails the build instead of using
				// UNKNOWN_VALUE.
				if (StringUtils.isEmpty(value))
					throw new NwSysAutomaticFormatException(ErrorCode.BUILD_ERROR_MISSING_FIELD_VALUE, field);
			}
		}
		// Or use the input constant value
		else if (!StringUtils.isEmpty(constant))
			value = constant;
		// Or use the passthrough corresponding to the passthrough key field.
		else if (!StringUtils.isEmpty(passthroughKey)) {
			// A missing key is an error, but a key present with an empty value falls through to
			// UNKNOWN_VALUE below.
			if (!passthroughs.containsKey(passthroughKey))
				throw new NwSysAutomaticFormatException(ErrorCode.BUILD_ERROR_MISSING_PASSTHROUGH_VALUE, passthroughKey);
			
			value = passthroughs.get(passthroughKey).getValue();
		}
		// Or use the special value corresponding to the special.
		else if (special != null) {
			value = buildGetSpecialInputValue(autoNumber);
		}

		// Reached by passthrough values that are empty and by special values that are null, such
		// as an unmatched special.
		if (StringUtils.isEmpty(value)) {
			NwServerLogger.trace(() -> String.format(
					"A null or empty value was processed for the Auto Format Part. "
					+ "The unknown value token (%s) will be used.",
					UNKNOWN_VALUE));
			value = UNKNOWN_VALUE;
		}

		builder.append(value);

		// Keeps the leading characters: length 5 and "ABCDEFG" give extra_length 2, deleteStart 5,
		// result "ABCDE".
		if (this.length != null && builder.length() > this.length) {
			NwServerLogger.trace(() -> String.format(
					"Truncating the tail end of the Auto Format Part (%s) to a length of %d.",
					builder.toString(),
					this.length));

			int extra_length = builder.length() - this.length;
			int deleteStart = builder.length() - extra_length;
			builder.delete(deleteStart, builder.length());
		}
	}

	/**
	 * Reads the given Data Item and returns its processed default value, if any.
	 */
	private static String retrieveDefaultValueOfDataItem(NwContext nwContext, String dataItem)
			throws NwSysAutomaticFormatException {

		Document dataItemRecord;
		try {
			// Read under the context's lifecycle; any read failure is rethrown with the Data Item
			// name and the original cause.
			dataItemRecord = DataItemUtilities.readDataItem(nwContext, dataItem, nwContext.getLifecycle());
		}
		catch (NwException e) {
			throw new NwSysAutomaticFormatException(
					e,
					ErrorCode.BUILD_ERROR_NON_EXISTENT_DATA_ITEM,
					dataItem);
		}
		
		// A null default gives a null value, which the caller turns into the missing-field error.
		Object rawValue = DataItemUtilities.processDefaults(dataItemRecord);
		String value = null;
		if (rawValue != null)
			value = rawValue.toString();
		
		return value;
	}

	/**
	 * Gets the value this Format Part needs to use, if the part defines one of the
	 * previously described Special values.
	 * <p>
	 * The {@code autoNumber} passed to this method will be returned if this Part is
	 * an AutoNumber one. The Current {@code Timestamp} is returned as a String if
	 * this part defines that {@code Special}, and the UUID (in its
	 * different formats) is returned if this is a {@code UUID} part.
	 * 
	 * 
	 * @param autoNumber The Auto Number value that should be used if this Part
	 *                   defines an {@code AutoNumber} {@code Special}.
	 * @return The value that this Special should use in this part's build.
	 */
	private String buildGetSpecialInputValue(int autoNumber) {
		String value = null;

		if (special == Special.AUTO_NUMBER)
			value = Integer.toString(autoNumber);
		else if (special == Special.CURRENT_TIMESTAMP) {
			// Always converted to UTC, so the date part does not depend on the server's zone.
			ZonedDateTime timestamp = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC"));
			value = this.specialFormat.getTimestampFormatter().format(timestamp);
		}
		else if (special == Special.UUID) {
			value = DataUtils.getUUID();

			// Any format other than the two below, including UUID_DASHES, leaves the generated
			// string unchanged.
			if (specialFormat == SpecialFormat.UUID_NO_DASHES)
				value = value.replaceAll("-", "");
			else if (specialFormat == SpecialFormat.UUID_BASE_64)
				value = Base64.getEncoder().encodeToString(value.getBytes());
		}

		return value;
	}

	/**
	 * Applies the needed left/right padding to the built Field Value, if the part
	 * defines a {@code padCharacter} and {@code padSide}.
	 * <p>
	 * The left/right padding requires that the provided {@code builder} is less
	 * than the {@code length} value, if the {@code length} is provided. The
	 * {@code length} value is not required, but if it is not provided, this method
	 * does nothing (and that also applies if the {@code padCharacter} and
	 * {@code padSide} values were not provided either).
	 * 
	 * @param builder The builder that will need to be updated, if its length is
	 *                lesser than the specified {@code length} value for this Format
	 *                Part.
	 */
	private void applyPaddingToBuild(StringBuilder builder) {
		// Pads up to length and never shortens; for example "42" with length 5, ZERO and LEFT
		// gives "00042". The value was already truncated to length before this.
		if (padSide != null && padCharacter != null && length != null) {
			while (builder.length() < length) {
				if (padSide == PadSide.LEFT)
					builder.insert(0, padCharacter.getCharacter());
				else
					builder.append(padCharacter.getCharacter());
			}
		}
	}

	/**
	 * Appends this Format Part's {@code prefix} and {@code suffix} to the build
	 * value contained in the provided {@code builder}.
	 * <p>
	 * The provided {@code prefix} and {@code suffix} Separators are appended to
	 * this build, if they exist.
	 * 
	 * @param builder The builder that will have the prefix/suffix applied to.
	 */
	private void appendPrefixAndSuffixToBuild(StringBuilder builder) {
		// The prefix goes before any left padding, so with DASH as the prefix, "00042" becomes
		// "-00042".
		if (this.prefix != null)
			builder.insert(0, this.prefix.getCharacter());
		if (this.suffix != null)
			builder.append(this.suffix.getCharacter());
	}

	/**
	 * Creates the final value of this Format Part build, after modifying it
	 * according to the defined {@code options}.
	 * 
	 * @param builder The builder for which the final modification and build will be
	 *                conducted.
	 * @return The final value of the build, as a String that can be appended with
	 *         other built Parts to make up a final built Format.
	 */
	private String finalizeBuild(StringBuilder builder) {
		String builtPart = builder.toString();

		if (options != null) {
			// Applied in this order, so when both case options are set UPPERCASE wins.
			if (options.contains(Option.LOWERCASE))
				builtPart = builtPart.toLowerCase();
			if (options.contains(Option.UPPERCASE))
				builtPart = builtPart.toUpperCase();
			// Removes every regex whitespace character, including inner spaces, tabs and line
			// breaks.
			if (options.contains(Option.REMOVE_WHITESPACE))
				builtPart = builtPart.replaceAll("\\s", "");
			// The trims run after whitespace removal, so they only change something when
			// REMOVE_WHITESPACE is not set.
			if (options.contains(Option.TRIM_LEFT))
				builtPart = builtPart.stripLeading();
			if (options.contains(Option.TRIM_RIGHT))
				builtPart = builtPart.stripTrailing();
		}

		return builtPart;
	}
}
