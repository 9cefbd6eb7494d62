package net.sysaza.dataaccess.schemavalidate;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.autofields.AutomaticNumberPattern;
import net.sysaza.dataaccess.schemavalidate.filteredlookups.TableLookupFilter;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwStringUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.fieldformatting.FieldFormattingUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Core class that builds the data dictionary entry for a single field.
 *
 * Most private variables are interpretations of values parsed from the single "docBuilder" BSON Document given to the Builder.
 *
 */
public class DataDictBuilder
{
    /**
     * Sentinel meaning "no precision given"; kept when DataPrecision is absent or not stored as an
     * Integer.
     */
    public static final int NULL_DATA_PRECISION_VALUE = -1;
    public static final int NULL_DISPLAY_PRECISION_VALUE = -1;

    private boolean isBdm = false;

    private final String name;
    private final String type;

    // true if the time value is stored as a duration ("TimeAsDuration")
    private boolean isDuration = false;

    // statically set from user selection in object section, verify if valid value is
    // passed or not
    private boolean required;

    /**
     * Prefix of the joined schema, set by the caller.
     *
     */
    private String joinSchemaPrefix;

    // true if the encrypt type is HASH
    private boolean secured;
    /**
     * Set only when EncryptType is "MASK"; such a field also counts as encrypted.
     */
    private boolean encrypted;
    private boolean encryptedMask;

    private BaseTypeHandler validator;
    // set to bdmBuilder if this passed after a successful bdm load or it can be
    // object
    // references
    private String bdmTableName = null;
    // set to the related table schema if bdm relationship
    private String bdmReference = null;
    // set to actual field if bdm relationship
    private String bdmField = null;
    // if datatype is a master lookup, the primary display field for complex type
    // aheads only
    private String primaryTypeAheadField = null;
    // if datatype is a master lookup, the secondary display field for complex type
    // aheads only
    private String secondaryTypeAheadField = null;
    // if datatype is a master lookup, the tertiary display field for complex type
    // aheads only
    private String tertiaryTypeAheadField = null;

    // if datatype is tied to a static or value (simple) lookup list, then name set
    // here
    private String lookup = null;

    // if datatype is tied to a dynamic (simple) lookup list, then name set here
    private String dynamicListLookup;

    // whether the current data item group is a multisegment data item group or not
    // : tag MultiSegment
    // when this flag is set to true, then the data items in the data item groups are
    // template segment data item
    private boolean isMultiSegmentDataItemGrp = false;

    // whether or not the datadict should be locked (disabled) when displayed on a card
    // layout
    private boolean locked = false;

    // true if datatype ties to a lookup
    private boolean hasLookup = false;

    // true if datatype has a BDM relationship; false if referencing our own data item
    // from subfield
    private boolean bdmRelationship = false;

    // hold information that relationship is to a master object
    // WARNING : null represents the standard schema type and anything else represents
    // a "master object" type
    private Object bdmRelType = null;

    // true if this is a next number field on a object
    private boolean isNextNumber = false;

    // if this field is a next number field - this will further provide detailed
    // info/configuration
    private AutomaticNumberPattern autoNumber = null;

    /**
     * Set only when LookupType is "Multiple"; lookupMinimumSelection is read only in that case.
     */
    private boolean multipleLookup = false;

    private boolean isBoolean = false;

    // non null if object is of schema type
    private String objectSchema = null;

    private boolean isPercent = false;

    private boolean isNumberCommaSeparated = false;
    /**
     * Stays -1 unless the document holds an Integer; a percent field adds 2, so a stored 2 becomes
     * 4.
     */
    private int dataPrecision = NULL_DATA_PRECISION_VALUE;
    private int displayPrecision = NULL_DISPLAY_PRECISION_VALUE;

    // for date item types
    private String dateFormat;

    private String timeFormat;

    private Object dataItemDefaultVal;

    private boolean displayWorkflowLookup;

    private boolean displaySecondaryLookup;

    private boolean tertiaryAsDisplayOnly;

    private boolean useDynamicTableLookupFields;

    private String dynamicTableLookup;

    /**
     * The owning stripe of a lookup used on this field. This is needed to support stripe qualified lookup queries. This is independent of any "tenant stripe", which would be qualified on the lookup
     * query in another scheme.
     *
     */
    private String objectOwner;

    private String objectStamp;

    /**
     * The lookup object status.
     *
     * This is needed to support stripe qualified lookup queries.
     *
     */
    private String objectStatus;
    private String releasedWith;

    private int lookupMinimumSelection = 0;

    private boolean isUniqueKey;

    /**
     * The table lookup filter for this field. This is internal to DataDictBuilder and the value is extracted from the configuration that is provided to the Builder.
     *
     */
    private TableLookupFilter tableLookupFilter = null;

    private FormattingDetails formattingDetails;

    /**
     * Set when this field was added manually as a system field.
     */
    private boolean isManuallyAddedSystemField = false;

    /**
     * Whether this field is a master lookup, as given to the Builder.
     *
     */
    private boolean isMasterLookup = false;

    /**
     * The "type-ahead only" field of the Builder is simply propagated here as part of the type-ahead building process.
     *
     */
    private boolean isTypeAheadOnly = false;

    /**
     * The "nwSubtableRecordId" value of the Builder is propagated here so that we have access to exactly which subtable schema record that this Datadict Builder element if for.
     *
     */
    private String nwSubtableRecordId = null;

    /**
     * The Sparse Object Stripe owner, as given to the Builder.
     *
     */
    private String sparseOwner = null;

    // tenant stripe as given to the Builder
    private String tenantStripe = null;

    public boolean getEncryptedMask()
    {
        return this.encryptedMask;
    }

    public Object getDataItemDefaultVal()
    {
        return this.dataItemDefaultVal;
    }

    public String getDateFormat()
    {
        return this.dateFormat;
    }

    /**
     * GetTimeFormat returns the time format key of this field, if any.
     */
    public @Nullable String getTimeFormat()
    {
        return this.timeFormat;
    }

    /**
     * GetFormattingDetails returns all the field formatting information.
     *
     * @return the formatting details information.
     */
    public @Nullable FormattingDetails getFormattingDetails()
    {
        return this.formattingDetails;
    }

    /**
     * Builds the date/time pattern for the given locale. A configured date format is used only for
     * Date and DateTime, a time format only for Time and DateTime, and the two are joined with ",
     * ". If neither applies, per-type default patterns are used.
     */
    public String getDateTimeFormatPattern(@NonNull final Locale locale)
    {
        final DataItemType dataItemType = getDataItemType();
        final StringBuilder patternBuilder = new StringBuilder();
        boolean foundPattern = false;
        if (StringUtils.isNotEmpty(this.dateFormat) && (dataItemType == DataItemType.Date || dataItemType == DataItemType.DateTime))
        {
            final String dateFormatPattern = FieldFormattingUtils.getPatternForKey(locale, this.dateFormat, "MM/dd/yyyy");
            patternBuilder.append(dateFormatPattern);
            foundPattern = true;
        }
        if (StringUtils.isNotEmpty(this.timeFormat) && (dataItemType == DataItemType.Time || dataItemType == DataItemType.DateTime))
        {
            final String timeFormatPattern = FieldFormattingUtils.getPatternForKey(locale, this.timeFormat, "h:mm:ss a");
            // The separator goes in only when both parts are non-empty, so there is never a
            // leading or trailing ", ".
            if (patternBuilder.length() > 0 && timeFormatPattern.length() > 0)
            {
                patternBuilder.append(", ");
            }

            patternBuilder.append(timeFormatPattern);
            foundPattern = true;
        }
        String pattern = patternBuilder.toString();
        if (!foundPattern)
        {
            final String defaultDatePattern = FieldFormattingUtils.getPatternForKey(locale, "MM/DD/YYYY", "MM/dd/yyyy");
            final String defaultTimePattern = FieldFormattingUtils.getPatternForKey(locale, "h:m:s", "h:mm:ss a");
            // A non-temporal type with no usable format falls through to default and gets the
            // combined date and time pattern. A null data item type would throw here.
            switch (dataItemType)
            {
                case Date:
                    pattern = defaultDatePattern;
                    break;
                case Time:
                    pattern = defaultTimePattern;
                    break;
                case DateTime:
                default:
                    pattern = defaultDatePattern + ", " + defaultTimePattern;
            }
        }
        return pattern;
    }

    public boolean getIsBoolean()
    {
        return this.isBoolean;
    }

    public boolean isPercent()
    {
        return this.isPercent;
    }

    public boolean isNumberCommaSeparated()
    {
        return this.isNumberCommaSeparated;
    }

    public int getDataPrecision()
    {
        return this.dataPrecision;
    }

    public int getDisplayPrecision()
    {
        return this.displayPrecision;
    }

    public String getObjectSchema()
    {
        return this.objectSchema;
    }

    public String getBdmTableName()
    {
        return this.bdmTableName;
    }

    public void setBdmTableName(final String name)
    {
        this.bdmTableName = name;
    }

    public AutomaticNumberPattern getAutoNumber()
    {
        return this.autoNumber;
    }

    public boolean getSecured()
    {
        return this.secured;
    }

    public boolean getBdmRelationship()
    {
        return this.bdmRelationship;
    }

    public boolean getMultipleLookup()
    {
        return this.multipleLookup;
    }

    public int getLookupMinimumSelection()
    {
        return this.lookupMinimumSelection;
    }

    public String getBdmReference()
    {
        return this.bdmReference;
    }

    public boolean getHasLookup()
    {
        return this.hasLookup;
    }

    public String getLookup()
    {
        return this.lookup;
    }

    public String getBdmField()
    {
        return this.bdmField;
    }

    public String getPrimaryTypeAheadField()
    {
        return this.primaryTypeAheadField;
    }

    public String getSecondaryTypeAheadField()
    {
        return this.secondaryTypeAheadField;
    }

    public String getTertiaryTypeAheadField()
    {
        return this.tertiaryTypeAheadField;
    }

    public boolean getEncrypt()
    {
        return this.encrypted;
    }

    public String getName()
    {
        return this.name;
    }

    public boolean isDuration()
    {
        return this.isDuration;
    }

    /**
     * Return whether or not this data item group is a multisegment data item group or not.
     *
     * @return true if it is a multisegment dig otherwise return false
     */
    public boolean isMultiSegmentDataItemGrp()
    {
        return this.isMultiSegmentDataItemGrp;
    }

    public String getType()
    {
        return this.type;
    }

    public DataItemType getDataItemType()
    {
        // Resolved from the raw type string on every call; nothing is cached.
        return DataItemType.getEnum(this.type);
    }

    public BaseTypeHandler getValidator()
    {
        return this.validator;
    }

    public void setRequired(final boolean required)
    {
        this.required = required;
    }

    public void setIsManuallyAddedSystemField()
    {
        this.isManuallyAddedSystemField = true;
    }

    public boolean isManuallyAddedSystemField()
    {
        return this.isManuallyAddedSystemField;
    }

    public boolean isMasterLookup()
    {
        return this.isMasterLookup;
    }

    /**
     * Whether this field is a type-ahead only field, as given to the Builder.
     */
    public boolean isTypeAheadOnly()
    {
        return this.isTypeAheadOnly;
    }

    /**
     * Typically used by callers of subtable Object Dictionaries in order to pass along context of the "parent" nwSubtable record being modified. The Builder that created the Object Dictionary will set
     * this.
     */
    public String getNwSubtableRecordId()
    {
        return this.nwSubtableRecordId;
    }

    /**
     * The Sparse Object Stripe owner, as given to the Builder.
     */
    public String getSparseOwner()
    {
        return this.sparseOwner;
    }

    /**
     * The tenant stripe override, if the Builder was given one during creation.
     */
    public String getTenantStripe()
    {
        return this.tenantStripe;
    }

    public boolean isRequired()
    {
        return this.required;
    }

    public boolean isBdm()
    {
        return this.isBdm;
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    public boolean isNextNumber()
    {
        return this.isNextNumber;
    }

    public void setBdmRelType(final Object bdmType)
    {
        this.bdmRelType = bdmType;
    }

    public Object getBdmRelType()
    {
        return this.bdmRelType;
    }

    public void setIsBdm(final boolean flag)
    {
        this.isBdm = flag;
    }

    public boolean isUniqueKey()
    {
        return this.isUniqueKey;
    }

    public String getDynamicListLookup()
    {
        return this.dynamicListLookup;
    }

    public boolean isDisplayWorkflowLookup()
    {
        return this.displayWorkflowLookup;
    }

    public boolean isDisplaySecondaryLookup()
    {
        return this.displaySecondaryLookup;
    }

    public boolean isTertiaryAsDisplayOnly()
    {
        return this.tertiaryAsDisplayOnly;
    }

    public boolean isUseDynamicTableLookupFields()
    {
        return this.useDynamicTableLookupFields;
    }

    public String getObjectOwner()
    {
        return this.objectOwner;
    }

    public String getObjectStamp()
    {
        return this.objectStamp;
    }

    public String getObjectStatus()
    {
        return this.objectStatus;
    }

    public String getReleasedWith()
    {
        return this.releasedWith;
    }

    public void setJoinSchemaPrefix(final String joinSchemaPrefix)
    {
        this.joinSchemaPrefix = joinSchemaPrefix;
    }

    public String getJoinSchemaPrefix()
    {
        return this.joinSchemaPrefix;
    }

    public String getDynamicTableLookup()
    {
        return this.dynamicTableLookup;
    }

    public TableLookupFilter getTableLookupFilter()
    {
        return this.tableLookupFilter;
    }

    /**
     * Full build path, used for the context-and-name Builder. It reads every attribute from
     * docBuilder and creates the type validator, whose creation may throw NwException.
     */
    private DataDictBuilder(final Builder builder) throws NwException
    {
        this.isNextNumber = builder.isNextNumber;
        this.autoNumber = builder.autoNumberBuilder;
        this.locked = builder.lockedFlagBuilder;
        this.isMasterLookup = builder.isMasterLookup;
        this.isTypeAheadOnly = builder.isTypeAheadOnly;
        this.nwSubtableRecordId = builder.nwSubtableRecordId;
        this.sparseOwner = builder.sparseOwner;

        // DO NOT INTERN, AND MAY WANT TO ENFORCE SOME LENGTH AND STRAY CHARACTER VALIDATION
        this.tenantStripe = builder.tenantStripe;

        // check if it's a multi-segment field
        this.isMultiSegmentDataItemGrp = builder.docBuilder.getBoolean("MultiSegment", false);

        this.name = NwStringUtils.safeIntern(builder.docBuilder.getString("DataItem"));
        this.type = NwStringUtils.safeIntern(builder.docBuilder.getString("DataItemType"));

        this.isDuration = builder.docBuilder.getBoolean("TimeAsDuration", false);
        // MASK sets both encryptedMask and encrypted. HASH sets secured only. STORE sets encrypted
        // only.
        this.encryptedMask = StringUtils.equals(builder.docBuilder.getString("EncryptType"), "MASK");
        this.encrypted = StringUtils.equalsAny(builder.docBuilder.getString("EncryptType"), "STORE", "MASK");
        this.secured = StringUtils.equals(builder.docBuilder.getString("EncryptType"), "HASH");
        this.bdmReference = builder.docBuilder.getString("RelatedTableSchema");
        this.displayWorkflowLookup = builder.docBuilder.getBoolean("DisplayWorkflowLookup", false);
        this.displaySecondaryLookup = builder.docBuilder.getBoolean("DisplaySecondaryLookup", false);
        this.tertiaryAsDisplayOnly = builder.docBuilder.getBoolean("TertiaryAsDisplayOnly", false);
        this.dynamicTableLookup = NwStringUtils.safeIntern(builder.docBuilder.getString("DynamicTableLookupField"));
        this.useDynamicTableLookupFields = builder.docBuilder.getBoolean("UseDynamicTableLookupFields", false);
        this.objectOwner = NwStringUtils.safeIntern(builder.docBuilder.getString("ObjectOwner"));
        this.objectStamp = builder.docBuilder.getString("ObjectStamp");
        this.objectStatus = NwStringUtils.safeIntern(builder.docBuilder.getString("ObjectStatus"));
        this.releasedWith = NwStringUtils.safeIntern(builder.docBuilder.getString("ReleasedWith"));
        this.formattingDetails = FormattingDetails.ofInterned(builder.docBuilder);

        // EXTRACT THE TABLE LOOKUP FILTER, IF ONE IS PROVIDED AND SUPPORTED
        // (I.E. REQUIRES A "REFERENCE SCHEMA (TABLE)"
        if (CollectionUtils.isNotEmpty(builder.filter) && !StringUtils.isEmpty(this.bdmReference))
        {
            this.tableLookupFilter = TableLookupFilter.build(builder.filter, this.bdmReference);
        }

        // complex types have the same schema; no need to repeat in the doc
        if (StringUtils.equalsAny(this.type, "Name", "Address", "Currency"))
            this.objectSchema = this.type;
        else
            this.objectSchema = NwStringUtils.safeIntern(builder.docBuilder.getString("ObjectSchema"));

        // if the object is of the date or datetime type this is the "NextWorld" date
        // format
        this.dateFormat = NwStringUtils.safeIntern(builder.docBuilder.getString("DateFormat"));

        // Currency has an object schema but is never treated as a BDM table. Any other non-empty
        // schema marks this field as BDM and names the table after the schema.
        if (!StringUtils.isEmpty(this.objectSchema) && !StringUtils.equals(this.type, "Currency"))
        {
            this.isBdm = true;
            this.bdmTableName = this.objectSchema;
        }

        // if the object is of the time or datetime type this is the "NextWorld" time
        // format
        this.timeFormat = NwStringUtils.safeIntern(builder.docBuilder.getString("TimeFormat"));

        this.bdmField = NwStringUtils.safeIntern(builder.docBuilder.getString("RelatedSchemaField"));

        // lookup display fields
        this.primaryTypeAheadField = NwStringUtils.safeIntern(builder.docBuilder.getString("LookupFieldPrimary"));

        this.secondaryTypeAheadField = NwStringUtils.safeIntern(builder.docBuilder.getString("LookupFieldSecondary"));

        this.tertiaryTypeAheadField = NwStringUtils.safeIntern(builder.docBuilder.getString("LookupFieldTertiary"));

        // set it to the lookupname if it is a value lookup
        this.lookup = NwStringUtils.safeIntern(builder.docBuilder.getString("LookupName"));
        // set it to the lookupname if it is a dynamic lookup
        this.dynamicListLookup = NwStringUtils.safeIntern(builder.docBuilder.getString("DynamicLookup"));
        // verify if it is multiple lookup
        if (StringUtils.equals(builder.docBuilder.getString("LookupType"), "Multiple"))
        {
            this.multipleLookup = true;
            this.lookupMinimumSelection = builder.docBuilder.getInteger("LookupMinimumSelection", 0);
        }

        // A value lookup takes precedence. When LookupName is set, the relationship check below is
        // skipped and bdmRelationship stays false.
        if (!StringUtils.isEmpty(this.lookup))
            this.hasLookup = true;
        // if this is a data item, then related table schema and related schema field is
        // case 1
        // if this is a field selection, then they should not match in this case
        // case 2
        // If neither of these two cases then this data item is relationship and set
        // bdmRelationship to true
        else if (this.bdmReference != null && this.bdmField != null && !this.bdmReference.isEmpty() && !this.bdmField.isEmpty())
        {
            // A field that points back at its own data item in this schema is not a relationship.
            // This comparison assumes bdmNameBuilder is non-null, which the context Builder has to
            // provide.
            if (!((this.bdmReference.equals(builder.bdmNameBuilder)) && (this.bdmField.equals(this.name))))
            {
                // exclude data dict building of these object/type and data item that we use in
                // field selection
                if (!(builder.bdmNameBuilder.equals("FieldSelection") || builder.bdmNameBuilder.equals("SchemaListFieldSelection") || builder.bdmNameBuilder.equals("ListFieldSelection")
                        || builder.bdmNameBuilder.equals("ViewFields") || builder.bdmNameBuilder.equals("CardLayoutFieldSelection")) || !this.name.equals("Field"))
                {
                    this.bdmRelationship = true;
                }
            }
        }

        // Must run before the validator is built, so the precision fields are set first.
        assignPrecisionInfo(builder);

        this.required = builder.requiredFlagBuilder;
        // validator.validate will inherently set the "value" of the field in question
        this.validator = new TypeHandlerFactory().build(builder.nwCtxBuilder, this.type, builder.docBuilder);

        this.dataItemDefaultVal = null;
        // With no handler for this type there is no validator, and the default value stays null.
        if (this.validator != null)
            this.dataItemDefaultVal = this.validator.checkDefault(builder.docBuilder);

        // Set isBoolean to adjust for a data item default for a boolean
        if (StringUtils.equals(this.type, "TrueFalse"))
        {
            this.isBoolean = true;
        }

        this.isUniqueKey = builder.isUnique;
    }

    private void assignPrecisionInfo(@NonNull final Builder builder)
    {
        Objects.requireNonNull(builder.docBuilder);
        this.isPercent = builder.docBuilder.getBoolean("NumberPercent", false);
        // Only an Integer value is used. A Long, Double or string DataPrecision leaves the
        // sentinel in place.
        final Object dataPrecisionObj = builder.docBuilder.get("DataPrecision");
        if (dataPrecisionObj instanceof Integer)
        {
            this.dataPrecision = builder.docBuilder.getInteger("DataPrecision", NULL_DATA_PRECISION_VALUE);
            // percent values are scaled by 100, so two more digits of precision are
            // needed internally
            if (this.isPercent)
                this.dataPrecision += 2;
        }
        final Object displayPrecisionObj = builder.docBuilder.get("DisplayPrecision");
        if (displayPrecisionObj instanceof Integer)
        {
            this.displayPrecision = builder.docBuilder.getInteger("DisplayPrecision", NULL_DISPLAY_PRECISION_VALUE);
            if (this.isPercent)
                this.displayPrecision += 2;
        }
        this.isNumberCommaSeparated = builder.docBuilder.getBoolean("NumberCommaSeparated", false);
    }

    /**
     * Lightweight path for the BdmProcessor Builder. It sets only required, the BDM table name,
     * the subtable, lookup and stripe context, and the name and type. Every other attribute keeps
     * its default, and no validator is created.
     */
    private DataDictBuilder(final Builder builder, final boolean isBdm)
    {
        this.required = builder.requiredFlagBuilder;
        this.isBdm = isBdm;
        if (builder.bdmBuilder != null)
        {
            this.bdmTableName = builder.bdmBuilder.getbdmName();
        }

        this.nwSubtableRecordId = builder.nwSubtableRecordId;
        this.isMasterLookup = builder.isMasterLookup;
        this.sparseOwner = builder.sparseOwner;
        this.tenantStripe = builder.tenantStripe;

        this.name = NwStringUtils.safeIntern(builder.docBuilder.getString("DataItem"));
        this.type = NwStringUtils.safeIntern(builder.docBuilder.getString("DataItemType"));
    }

    public static class Builder
    {
        private boolean requiredFlagBuilder = false;
        private boolean lockedFlagBuilder = false;

        private boolean isNextNumber = false;
        private AutomaticNumberPattern autoNumberBuilder = null;

        private boolean isUnique = false;
        private NwContext nwCtxBuilder = null;
        private String bdmNameBuilder = null;

        // the field definition document
        private Document docBuilder = null;
        // true when built from a BdmProcessor; passed as isBdm
        private boolean needsOverload = false;
        private BdmProcessor bdmBuilder = null;

        /**
         * A Table Lookup Filter Expression map as provided from objectdictionary call chain, so we can extract the configuration for the specific data item of the object record that is configured to
         * use a Table Lookup Filter
         */
        private List<DataMapperObject> filter = null;

        /**
         * The DataItem (Database Field) referred to as a master lookup inside its object scope. Otherwise, it is a normal data item (Database Field).
         */
        private boolean isMasterLookup = false;

        /**
         * Flag to indicate if this is a type ahead only for the data item (database field).
         */
        private boolean isTypeAheadOnly = false;

        /**
         * The nwSubTableRecordId that this Builder is being used on if this a Builder for a subtable dictionary. If it is not a subtable Builder, then this should remain null.
         */
        private String nwSubtableRecordId = null;

        private String sparseOwner = null;

        private String tenantStripe = null;

        public Builder(final NwContext nwCtxIn, final String bdmName, final Document docIn)
        {
            this.nwCtxBuilder = nwCtxIn;
            this.bdmNameBuilder = bdmName;
            this.docBuilder = docIn;
            this.needsOverload = false;
        }

        public Builder(final BdmProcessor bdm, final boolean required, final Document docIn)
        {
            this.bdmBuilder = bdm;
            this.requiredFlagBuilder = required;
            this.docBuilder = docIn;
            this.needsOverload = true;
        }

        public Builder setIsNextNumber(final boolean isNextNumber)
        {
            this.isNextNumber = isNextNumber;
            return this;
        }

        /**
         * Passing a non-null pattern also turns on isNextNumber. Passing null leaves that flag as
         * it was.
         */
        public Builder setAutoNumber(final AutomaticNumberPattern autoNumber)
        {
            if (autoNumber != null)
                setIsNextNumber(true);
            this.autoNumberBuilder = autoNumber;
            return this;
        }

        public Builder setRequiredFlag(final boolean required)
        {
            this.requiredFlagBuilder = required;
            return this;
        }

        public Builder setLockedFlag(final boolean locked)
        {
            this.lockedFlagBuilder = locked;
            return this;
        }

        public Builder setUniqueKeyFlag(final boolean isUniqueKey)
        {
            this.isUnique = isUniqueKey;
            return this;
        }

        /**
         * Pass along the list of internal table lookup filter expressions as set for this DataItem (Database Field) of an Object (Database Table).
         *
         * @param filter
         *            The List of DataMapperObjects that configure a table lookup filter. This parameter may either be null, or not.
         * @return This Builder, for purposes of subsequent function call chaining.
         */
        public Builder setTableLookupFilter(final List<DataMapperObject> filter)
        {
            this.filter = filter;
            return this;
        }

        /** Set the flag to indicate if this is supposed to be a master lookup data item. */
        public Builder setMasterLookup(final boolean isMasterLookup)
        {
            this.isMasterLookup = isMasterLookup;
            return this;
        }

        /** Subtables only. Set the flag to indicate if this is supposed to be a typeahead only data item. */
        public Builder setTypeAheadOnly(final boolean isTypeAheadOnly)
        {
            this.isTypeAheadOnly = isTypeAheadOnly;
            return this;
        }

        /** Subtables only. Provide the nwSubtableRecordId that this Builder is being used for. */
        public Builder setSubtableId(final String subtableId)
        {
            this.nwSubtableRecordId = subtableId;
            return this;
        }

        // DO NOT INTERN, AND MAY WANT TO ENFORCE SOME LENGTH AND STRAY CHARACTER
        // VALIDATION
        public Builder setTenantStripe(final String tenantStripe)
        {
            this.tenantStripe = tenantStripe;
            return this;
        }

        public Builder setSparseOwner(final String sparseOwner)
        {
            this.sparseOwner = sparseOwner;
            return this;
        }

        public DataDictBuilder build() throws NwException
        {
            // Builders created from a BdmProcessor take the lightweight constructor; the rest take
            // the full one.
            return this.needsOverload ? new DataDictBuilder(this, this.needsOverload) : new DataDictBuilder(this);
        }
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (getClass() == other.getClass())
        {
            return isEqual((DataDictBuilder) other);
        }
        return false;
    }

    protected boolean isEqual(@NonNull final DataDictBuilder obj)
    {
        Objects.requireNonNull(obj);
        // Identity is the field name. Throws if this name is null, which can happen when the
        // document has no DataItem.
        return this.name.equals(obj.name);
    }

    @Override
    public int hashCode()
    {
        // Consistent with isEqual, which also uses only the name. Throws on a null name.
        return this.name.hashCode();
    }
}
