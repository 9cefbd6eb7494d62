/*
 * Holds a field's display and formatting options, gathered from a DataDictBuilder and its optional
 * FormattingDetails, and serializes them to a BSON Document through NwDataUtils. The builder
 * constructor copies most options directly. Flags and precisions go through setters that normalise
 * them: a false flag and a precision of -1 are both stored as null, so unset options stay null
 * rather than carrying a default. The field format mask and placeholder are not read from the
 * builder and get values only through their setters.
 */
package net.sysaza.metadata.describe;

import java.util.Objects;

import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.schemavalidate.FormattingDetails;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class DescribeFieldFormattingDetails
{
	/**
	 * Each of the five Boolean flags below holds only true or null, never false, because its
	 * setter maps false to null.
	 */
	@NwDataField(key = "DisplaySecondaryLookup", nullable = true, type = NwDataFieldType.TRUEFALSE)
	private Boolean displaySecondaryLookup;

	@NwDataField(key = "TertiaryAsDisplayOnly", nullable = true, type = NwDataFieldType.TRUEFALSE)
	private Boolean tertiaryAsDisplayOnly;

	@NwDataField(key = "NumberPercent", nullable = true, type = NwDataFieldType.TRUEFALSE)
	private Boolean numberPercent;

	@NwDataField(key = "NumberCommaSeparated", nullable = true, type = NwDataFieldType.TRUEFALSE)
	private Boolean numberCommaSeparated;

	@NwDataField(key = "DisplayWorkflowField", nullable = true, type = NwDataFieldType.TRUEFALSE)
	private Boolean displayWorkflowField;

	@NwDataField(key = "DateFormat", nullable = true, type = NwDataFieldType.TEXT)
	private String dateFormat;

	@NwDataField(key = "TimeFormat", nullable = true, type = NwDataFieldType.TEXT)
	private String timeFormat;

	@NwDataField(key = "FieldFormat", nullable = true, type = NwDataFieldType.TEXT)
	private String fieldFormat;

	@NwDataField(key = "FieldFormatMask", nullable = true, type = NwDataFieldType.TEXT)
	private String fieldFormatMask;

	@NwDataField(key = "FieldFormatPlaceholder", nullable = true, type = NwDataFieldType.TEXT)
	private String fieldFormatPlaceholder;

	@NwDataField(key = "MultiSegmentFormatField", nullable = true, type = NwDataFieldType.TEXT)
	private String multiSegmentFormatField;

	@NwDataField(key = "MultiSegmentConcatenatedField", nullable = true, type = NwDataFieldType.TEXT)
	private String multiSegmentConcatenatedField;

	/**
	 * Display size, swap display and list row height are kept as text, not numbers, just as
	 * FormattingDetails returns them.
	 */
	@NwDataField(key = "DisplaySize", nullable = true, type = NwDataFieldType.TEXT)
	private String displaySize;

	@NwDataField(key = "SwapFieldDisplay", nullable = true, type = NwDataFieldType.TEXT)
	private String swapFieldDisplay;

	@NwDataField(key = "ListRowMaxHeight", nullable = true, type = NwDataFieldType.TEXT)
	private String listRowMaxHeight;

	/**
	 * Data precision and display precision are null when the builder reports -1; any other int,
	 * including 0, is kept.
	 */
	@NwDataField(key = "DataPrecision", nullable = true, type = NwDataFieldType.NUMBER)
	private Integer dataPrecision;

	@NwDataField(key = "DisplayPrecision", nullable = true, type = NwDataFieldType.NUMBER)
	private Integer displayPrecision;

	@NwDataField(key = "AssociatedProfileGroup", nullable = true, type = NwDataFieldType.TEXT)
	private String associatedProfileGroup;

	@NwDataField(key = "DurationDecimalPrecision", nullable = true, type = NwDataFieldType.NUMBER)
	private Integer durationDecimalPrecision;

	/**
	 * Filled from FormattingDetails.textLines(), so it stays null when the builder has no
	 * formatting details.
	 */
	@NwDataField(key = "TextLine", nullable = true, type = NwDataFieldType.NUMBER)
	private Integer textLine;

	/**
	 * Duration lowest and highest precision are text, while durationDecimalPrecision is a number.
	 */
	@NwDataField(key = "DurationLowestPrecision", nullable = true, type = NwDataFieldType.TEXT)
	private String durationLowestPrecision;

	@NwDataField(key = "DurationHighestPrecision", nullable = true, type = NwDataFieldType.TEXT)
	private String durationHighestPrecision;

	@NwDataField(key = "PictureBorder", nullable = true, type = NwDataFieldType.TEXT)
	private String pictureBorder;

	@NwDataField(key = "PictureCorners", nullable = true, type = NwDataFieldType.TEXT)
	private String pictureCorners;

	@NwDataField(key = "PictureBackground", nullable = true, type = NwDataFieldType.TEXT)
	private String pictureBackground;

	@NwDataField(key = "PicturePlaceholder", nullable = true, type = NwDataFieldType.TEXT)
	private String picturePlaceholder;

	public DescribeFieldFormattingDetails()
	{
		// Required for NwDataEnabled
	}

	/**
	 * Precisions and flags go through the setters instead of direct assignment so that -1 and
	 * false become null. For example, a builder with percent false and data precision -1 leaves
	 * numberPercent and dataPrecision both null.
	 */
	public DescribeFieldFormattingDetails(final @NonNull DataDictBuilder ddb)
	{
		Objects.requireNonNull(ddb, "DataDicBuilder can not be null");
		// Date and time formats are copied as given, with no normalisation, so a null or empty
		// string from the builder is kept.
		dateFormat = ddb.getDateFormat();
		timeFormat = ddb.getTimeFormat();
		setDataPrecision(ddb.getDataPrecision());
		setDisplayPrecision(ddb.getDisplayPrecision());
		setNumberPercent(ddb.isPercent());
		setNumberCommaSeparated(ddb.isNumberCommaSeparated());
		setDisplaySecondaryLookup(ddb.isDisplaySecondaryLookup());
		// The builder's workflow lookup flag feeds the DisplayWorkflowField key.
		setDisplayWorkflowField(ddb.isDisplayWorkflowLookup());
		setTertiaryAsDisplayOnly(ddb.isTertiaryAsDisplayOnly());

		// When the builder has no formatting details, every field set in this block stays null. So
		// do fieldFormatMask and fieldFormatPlaceholder, which this constructor never sets.
		final FormattingDetails ddbFormattingDetails = ddb.getFormattingDetails();
		if (ddbFormattingDetails != null)
		{
			fieldFormat = ddbFormattingDetails.fieldFormat();
			multiSegmentFormatField = ddbFormattingDetails.multiSegmentFormatField();
			multiSegmentConcatenatedField = ddbFormattingDetails.multiSegmentConcatenatedField();
			listRowMaxHeight = ddbFormattingDetails.listRowMaxHeight();
			displaySize = ddbFormattingDetails.displaySize();
			textLine = ddbFormattingDetails.textLines();
			swapFieldDisplay = ddbFormattingDetails.swapFieldDisplay();
			associatedProfileGroup = ddbFormattingDetails.associatedProfileGroup();
			durationDecimalPrecision = ddbFormattingDetails.durationDecimalPrecision();
			durationHighestPrecision = ddbFormattingDetails.durationHighestPrecision();
			durationLowestPrecision = ddbFormattingDetails.durationLowestPrecision();
			pictureBackground = ddbFormattingDetails.pictureBackground();
			pictureBorder = ddbFormattingDetails.pictureBorder();
			pictureCorners = ddbFormattingDetails.pictureCorners();
			picturePlaceholder = ddbFormattingDetails.picturePlaceholder();
		}
	}

	public void setDisplaySecondaryLookup(final boolean displaySecondaryLookup)
	{
		// Maps false to null so an unset flag carries no false value; after
		// setDisplaySecondaryLookup(false) the getter returns null, not false.
		this.displaySecondaryLookup = displaySecondaryLookup ? true : null;
	}

	public void setTertiaryAsDisplayOnly(final boolean tertiaryAsDisplayOnly)
	{
		this.tertiaryAsDisplayOnly = tertiaryAsDisplayOnly ? true : null;
	}

	public void setNumberPercent(final boolean numberPercent)
	{
		this.numberPercent = numberPercent ? true : null;
	}

	public void setNumberCommaSeparated(final boolean numberCommaSeparated)
	{
		this.numberCommaSeparated = numberCommaSeparated ? true : null;
	}

	public void setDisplayWorkflowField(final boolean displayWorkflowField)
	{
		this.displayWorkflowField = displayWorkflowField ? true : null;
	}

	public void setDataPrecision(final int dataPrecision)
	{
		// A value of -1 marks no precision and is stored as null. setDataPrecision(3) stores 3 and
		// setDataPrecision(-1) stores null; other negative values are kept unchanged.
		if (dataPrecision != -1)
			this.dataPrecision = dataPrecision;
		else
			this.dataPrecision = null;
	}

	public void setDisplayPrecision(final int displayPrecision)
	{
		// Same -1-to-null rule as setDataPrecision.
		if (displayPrecision != -1)
			this.displayPrecision = displayPrecision;
		else
			this.displayPrecision = null;
	}

	/**
	 * Null here means the flag was false or never set.
	 */
	public Boolean getDisplaySecondaryLookup()
	{
		return this.displaySecondaryLookup;
	}

	public Boolean getTertiaryAsDisplayOnly()
	{
		return this.tertiaryAsDisplayOnly;
	}

	public Boolean getNumberPercent()
	{
		return this.numberPercent;
	}

	public Boolean getNumberCommaSeparated()
	{
		return this.numberCommaSeparated;
	}

	public Boolean getDisplayWorkflowField()
	{
		return this.displayWorkflowField;
	}

	public String getDateFormat()
	{
		return this.dateFormat;
	}

	public String getTimeFormat()
	{
		return this.timeFormat;
	}

	public String getFieldFormat()
	{
		return this.fieldFormat;
	}

	public String getFieldFormatMask()
	{
		return this.fieldFormatMask;
	}

	public String getFieldFormatPlaceholder()
	{
		return this.fieldFormatPlaceholder;
	}

	public String getMultiSegmentFormatField()
	{
		return this.multiSegmentFormatField;
	}

	public String getMultiSegmentConcatenatedField()
	{
		return this.multiSegmentConcatenatedField;
	}

	/**
	 * This setter is the only way the field gets a value; the builder constructor leaves it null.
	 */
	public void setFieldFormatMask(final String fieldFormatMask)
	{
		this.fieldFormatMask = fieldFormatMask;
	}

	public void setFieldFormatPlaceholder(final String fieldFormatPlaceholder)
	{
		this.fieldFormatPlaceholder = fieldFormatPlaceholder;
	}

	public String getDisplaySize()
	{
		return this.displaySize;
	}

	public String getSwapFieldDisplay()
	{
		return this.swapFieldDisplay;
	}

	public String getListRowMaxHeight()
	{
		return this.listRowMaxHeight;
	}

	/**
	 * Returns null when the stored precision was -1 or was never set.
	 */
	public Integer getDataPrecision()
	{
		return this.dataPrecision;
	}

	public Integer getDisplayPrecision()
	{
		return this.displayPrecision;
	}

	public Integer getTextLine()
	{
		return this.textLine;
	}

	public String getAssociatedProfileGroup()
	{
		return this.associatedProfileGroup;
	}

	/**
	 * Copied straight from FormattingDetails with no -1 check, unlike the two precisions above.
	 */
	public Integer getDurationDecimalPrecision()
	{
		return this.durationDecimalPrecision;
	}

	public String getDurationLowestPrecision()
	{
		return this.durationLowestPrecision;
	}

	public String getDurationHighestPrecision()
	{
		return this.durationHighestPrecision;
	}

	public String getPictureBorder()
	{
		return this.pictureBorder;
	}

	public String getPictureCorners()
	{
		return this.pictureCorners;
	}

	public String getPictureBackground()
	{
		return this.pictureBackground;
	}

	public String getPicturePlaceholder()
	{
		return this.picturePlaceholder;
	}

	public Document toDocument()
	{
		try
		{
			// Serializes this object through NwDataUtils; a failure is logged at info level and
			// rethrown unchecked with the formatting-details error code.
			return NwDataUtils.objectToDocument(this);
		}
		catch (NwSysDataUtilsException ex)
		{
			NwServerLogger.info(() -> "Failed to Serialize DescribeFieldFormattingDetails", ex);
			throw new NwMetadataRuntimeException(ex,
					NwMetadataRuntimeException.ErrorCode.DESCRIBE_FIELD_FORMATTING_DETAILS_SERIALIZATION_FAILED);
		}
	}
}
