package net.sysaza.systemactionvalidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableDataItem;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.exceptions.NwSysDataItemsValidationException;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * All methods used to validate data item changes fall here.
 * 
 *
 */
public class DataItemValidation implements SystemLibraryMethod  {

    @Override
    public Collection<MethodType> getTypes() {
        // This instance is registered only for data item validation.
        final List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.DATA_ITEM_VALIDATION);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // The input document is returned unchanged, since validation only throws and never edits
        // it.
        validate(nwCtx, inDoc);
        return inDoc;
    }

    /** Data item type field used in validation */
    private static final String DATA_ITEM_TYPE = "DataItemType";
    /** Multi select Lookup used in validation */
    private static final String MULTI_SELECT_LOOKUP = "Multiple";
    /** Number data item used in validation */
    private static final String NUMBER_DATA_ITEM = "Number";
    private static final String LOOKUP_NAME = "LookupName";
    private static final String LOOKUP_TYPE = "LookupType";

    /**
     * The checks run in this order and stop at the first exception, so a document with several
     * problems reports only the first one.
     */
    public void validate(NwContext nwCtx, Document doc) throws NwException {
        // Verify user did not make any duplicate entries of synonym table
        validateSynonyms(doc);
        // Check encryption is only set on Text data items
        validateEncryptionWithType(doc);
        // Verify user is not trying to configure a multi select number data item
        preventNumberMultiSelectLookups(doc);
        // Verify that user has not configured an invalid table lookup
        validateTableLookups(nwCtx, doc);
    }

    /**
     * Given a data item, check for duplicate synonyms. Checks the synonyms of a data item being validated to verify that the user
     *  has not configured any duplicate synonyms. Duplicate is defined as having the same language, join table, subtable, and
     *  table lookup
     *
     * @param doc Document containing subtable, language, join table, subtable, and table lookup.
     * @throws NwSysDataItemsValidationException
     */
    public static void validateSynonyms(@NonNull Document doc) throws NwSysDataItemsValidationException {
        ObjectDefinition handler = CustomizableDataItem.getInstance();
        // Data item should only be validated if there are at least one synonyms configured
        List<Document> synonyms = DataUtils.getDocList(doc, "Synonyms", new ArrayList<>());
        // The empty default keeps validateDataItemType's non-null contract when DataItemType is
        // absent.
        String dataIteType = doc.getString(DATA_ITEM_TYPE, "");
        for (Document synonym : synonyms) {
            // Check for duplicates and for a field-specific synonym on a message data item
            validateDuplicateSynonyms(handler, synonym, synonyms);
            // Every synonym is checked both for duplicates and against the parent data item's
            // type.
            validateDataItemType(dataIteType, synonym);
        }
    }

    private static void validateDuplicateSynonyms(@NonNull ObjectDefinition handler, @NonNull Document synonymToValidate,
        @NonNull List<Document> synonymList) throws NwSysDataItemsValidationException {

        // The synonym is part of synonymList, so a count of 1 is the synonym matching itself.
        if(handler.numberOfMatchingRecords("Synonyms", synonymToValidate, synonymList) > 1) {
            String keyFields = handler.getKeysFor("Synonyms").toString();
            throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.DUPLICATE_SYNONYMS, keyFields);
        }
    }

    /**
     * Given a data item, check for Encryption Type with invalid Data Item Type. Checks the encryption type of data item
     *  being validated to verify that the data item type is Text. If user has configured a non-text data item with an
     *  encryption type, the exception will be thrown.
     *
     * @param doc Document containing encryption type.
     * @throws NwSysDataItemsValidationException
     */
    public static void validateEncryptionWithType(Document doc) throws NwSysDataItemsValidationException {
        String encryption = doc.getString("EncryptType");
        String type = DataUtils.getDocString(doc, DATA_ITEM_TYPE, "");
        // Only a non-empty EncryptType is checked, and a missing type counts as non-Text, so any
        // encryption without an explicit Text type is rejected.
        if (!StringUtils.isEmpty(encryption) && !StringUtils.equals("Text", type)) {
            throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.INVALID_ENCRYPTION);
        }
    }

    /**
     * Prevents a data item with Data Item Type Number, a list lookup, and Lookup Type Multiple.
     *
     * @param dataItemDoc The data item being validated
     * @throws NwSysDataItemsValidationException
     */
    public static void preventNumberMultiSelectLookups(Document dataItemDoc) throws NwSysDataItemsValidationException {
        final boolean isNumberDataItem = StringUtils.equals(dataItemDoc.getString(DATA_ITEM_TYPE), NUMBER_DATA_ITEM);
        final boolean isListLookup = StringUtils.isNotEmpty(dataItemDoc.getString(LOOKUP_NAME));
        final boolean isMultiSelect = StringUtils.equals(dataItemDoc.getString(LOOKUP_TYPE), MULTI_SELECT_LOOKUP);

        // All three conditions must hold; a Number item with a single-select lookup, or with no
        // lookup name, passes.
        if (isNumberDataItem && isListLookup && isMultiSelect) {
            throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.NUMBER_MULTISELECT);
        }
    }

    /**
     * The typeahead fields are checked before the table type, so a typeahead error is reported
     * even when the related table is not Main.
     */
    void validateTableLookups(@NonNull NwContext nwCtx, @NonNull Document dataItemDoc)
        throws NwException {
        // If there are any Typeahead fields present, validate
        validateTypeaheadFields(nwCtx, dataItemDoc);
        // Verify that the related table is a Main BDM
        validateTableType(nwCtx, dataItemDoc);
        // Table Lookup checks
        validateTextTableLookupsOnly(nwCtx, dataItemDoc);
    }
    
    /**
     * <p>Checks that a table lookup on a metadata driven generic table is a Text data item.</p>
     * 
     * <p>
     * Primary Typeahead on a Text Table Lookup must be a Text type data item
     * </p>
     * 
     * @param nwCtx The context used to read data items.
     * @param dataItemDoc The data item document to validate.
     */
    static void validateTextTableLookupsOnly(NwContext nwCtx, Document dataItemDoc) throws NwException {
        String dataItemType = dataItemDoc.getString(DATA_ITEM_TYPE);
        String relatedTableSchema = dataItemDoc.getString("RelatedTableSchema");
        
        if (StringUtils.isNotEmpty(relatedTableSchema)) {
            // Tables in the OM map keys are the metadata-driven generic tables; a lookup on one of
            // them must be Text.
            Set<String> sparseObjects = OMMap.getOMMap().keySet();
            
            if (sparseObjects.contains(relatedTableSchema) && !StringUtils.equals(dataItemType, DataItemType.Text.getValue())) {
                throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.NOT_TEXT_TABLE_LOOKUP_ON_METADATA);
            }
        }
        
        // This runs whether or not a related table is set, but the callee itself returns early
        // unless the item is a Text table lookup.
        validatePrimaryTypeAheadOnTextTableLookup(nwCtx, dataItemDoc);
    }
    
    /**
     * If the data item is a text table lookup and the primary type ahead is not empty,
     * check to ensure the primary type ahead is a Text data item.
     * 
     * @param nwCtx The context to read data items with.
     * @param dataItemDoc The data item document under validation.
     * @throws NwException If reading the data item fails or the primary type ahead is not a Text data item.
     */
    private static void validatePrimaryTypeAheadOnTextTableLookup(NwContext nwCtx, Document dataItemDoc) throws NwException {
        if (isTextTableLookup(dataItemDoc)) {
            String primaryTypeAheadField = dataItemDoc.getString("LookupField");
            
            if (!StringUtils.isEmpty(primaryTypeAheadField)) {
                // The typeahead data item is read in the caller's current lifecycle.
                Document primaryTypeAheadRecord = DataItemUtilities.readDataItem(nwCtx, primaryTypeAheadField,
                        nwCtx.getLifecycle());
                // If readDataItem returns null, reading its type throws a NullPointerException
                // here, not a validation exception.
                String primaryTAType = primaryTypeAheadRecord.getString(DATA_ITEM_TYPE);
                
                if (!StringUtils.equals(primaryTAType, DataItemType.Text.getValue())) {
                    throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.INVALID_TEXT_TLU_PRIMARY, primaryTypeAheadField,
                            primaryTAType);
                }
            }
        }
    }
    
    /**
     * Convenience method to determine if a data item document is a text table lookup.
     * 
     * @param dataItemDoc The data item document under validation.
     * @return true if data item is text type and related table is not empty; false otherwise.
     */
    private static boolean isTextTableLookup(Document dataItemDoc) {
        String dataItemType = dataItemDoc.getString(DATA_ITEM_TYPE);
        String relatedTableSchema = dataItemDoc.getString("RelatedTableSchema");
        
        return StringUtils.equals(dataItemType, DataItemType.Text.getValue()) && !StringUtils.isEmpty(relatedTableSchema);
    }

    /**
     * Check that the user has not configured a field-specific synonym on a message data item. If they have, throw an exception.
     *
     * @param dataItemType Data item type, from top-level Data item
     * @param synonym Synonym provided by the user.
     * @throws NwSysDataItemsValidationException
     */
    static void validateDataItemType(@NonNull String dataItemType, @NonNull Document synonym) throws NwSysDataItemsValidationException {
        if (isMessageDataItem(dataItemType) && isFieldSpecificSynonym(synonym)) {
            throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.INVALID_SYNONYM_FOR_MESSAGE_DATA_ITEM);
        }
    }

    /**
     * Check whether the synonym sets a join table, subtable field or table lookup data item, which makes it
     * field-specific.
     *
     * @param synonym Synonym provided by the user.
     * @return true if any of those values is set
     */
    private static boolean isFieldSpecificSynonym(@NonNull Document synonym) {
        // Any one of the three values being non-empty makes the synonym field-specific.
        return !StringUtils.isAllEmpty(synonym.getString("JoinTable"), synonym.getString("SubtableField"),
                synonym.getString("TableLookupDataItem"));
    }

    /**
     * Return true if data item type is message, return false if the data item is not a message.
     *
     * @param dataItemType Data item type, from top-level data item
     * @return If the data item type is message, return true, return false otherwise.
     */
    private static boolean isMessageDataItem(@NonNull String dataItemType) {
        return StringUtils.equals(dataItemType, DataItemType.Message.getValue());
    }

    /**
     * Check if table schema is Main by using the Bdm Object. If the related table is not empty and the table is not a Main type,
     * throw a {@link NwSysDataItemsValidationException}.
     * @param nwCtx Context of the current request
     * @param dataItemDoc Data Item Document created/modified by the user
     * @throws NwException {@link NwSysDataItemsValidationException}
     */
    static void validateTableType(@NonNull NwContext nwCtx, @NonNull Document dataItemDoc) throws NwException {
        String relatedTable = dataItemDoc.getString("RelatedTableSchema");
        if (!StringUtils.isEmpty(relatedTable)) {
            // Building the processor for a table name that does not exist is left to BdmProcessor;
            // only a built, non-Main table gets the INVALID_RELATED_TABLE error.
            final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, relatedTable);
            if (!bdm.getIsMain()) {
                throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.INVALID_RELATED_TABLE,
                        dataItemDoc.getString("DataItem"), relatedTable);
            }
        }
    }

    /**
     * Validate that primary, secondary, and tertiary typeaheads are valid data items for the specified BDM.
     * @param nwCtx Context of the current request
     * @param dataItemDoc Document to be validated
     * @throws NwException Triggered on invalid typeahead
     */
    void validateTypeaheadFields(@NonNull NwContext nwCtx, @NonNull Document dataItemDoc) throws NwException {
        if (shouldValidateTypeaheads(dataItemDoc)) {
            String relatedTable = dataItemDoc.getString("RelatedTableSchema");
            BdmProcessor relatedTableBdm = getBdm(nwCtx, relatedTable);
            // This guards against an overriding getBdm returning null.
            if(relatedTableBdm == null) {
                throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.ERROR_BUILDING_BDM, relatedTable);
            }

            String primaryTypeahead = dataItemDoc.getString("LookupField");
            // Empty typeahead slots are skipped by isInvalidTypeahead, so only the slots that are
            // filled must exist on the related table.
            if (isInvalidTypeahead(primaryTypeahead, relatedTableBdm)) {
                throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.INVALID_PRIMARY_TYPEAHEAD, primaryTypeahead, relatedTable);
            }
            String secondaryTypeahead = dataItemDoc.getString("LookupFieldSecondary");
            if (isInvalidTypeahead(secondaryTypeahead, relatedTableBdm)) {
                throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.INVALID_SECONDARY_TYPEAHEAD, secondaryTypeahead, relatedTable);
            }
            String tertiaryTypeahead = dataItemDoc.getString("LookupFieldTertiary");
            if (isInvalidTypeahead(tertiaryTypeahead, relatedTableBdm)) {
                throw new NwSysDataItemsValidationException(NwSysDataItemsValidationException.ErrorCode.INVALID_TERTIARY_TYPEAHEAD, tertiaryTypeahead, relatedTable);
            }
        }
    }

    /**
     * Determine if conditions are met for data item typeahead validation.
     * @param dataItemDoc Document being validated
     * @return true if
     *      - is a text or TLU type
     *      - has a related table set
     *      - There is a typeahead field set
     */
    static boolean shouldValidateTypeaheads(@NonNull Document dataItemDoc) {
        // This returns true if any of the three typeaheads is set, so a secondary alone still
        // triggers validation.
        if(!isAnyTableLookup(dataItemDoc)) {
            return false;
        }

        String primaryTypeahead = dataItemDoc.getString("LookupField");
        if(StringUtils.isNotEmpty(primaryTypeahead)) {
            return true;
        }

        String secondaryTypeahead = dataItemDoc.getString("LookupFieldSecondary");
        if(StringUtils.isNotEmpty(secondaryTypeahead)) {
            return true;
        }

        String tertiaryTypeahead = dataItemDoc.getString("LookupFieldTertiary");
        return StringUtils.isNotEmpty(tertiaryTypeahead);
    }

    /**
     * Check if data item is a text or TLU type.
     * @param dataItemDoc Document being evaluated
     * @return true if
     *          - the data item has a related table set and a type of text or TLU
     */
    private static boolean isAnyTableLookup(@NonNull Document dataItemDoc) {
        String dataItemType = dataItemDoc.getString(DATA_ITEM_TYPE);
        // TableLookup is accepted here as well as Text, which is wider than the Text-only check in
        // isTextTableLookup.
        if(!StringUtils.equalsAny(dataItemType, DataItemType.Text.getValue(), DataItemType.TableLookup.getValue())) {
            return false;
        }

        String relatedTable = dataItemDoc.getString("RelatedTableSchema");
        return StringUtils.isNotEmpty(relatedTable);
    }

    /**
     * Verify that provided typeahead exists and is a valid data item on related table
     * @param typeahead Primary, secondary, or tertiary, typeahead field
     * @param relatedTableBdm BDMProcessor built from related table object
     * @return True if provided typeahead is not empty, and the typeahead value is invalid in relation to provided bdm
     */
    private static boolean isInvalidTypeahead(@Nullable String typeahead, @NonNull BdmProcessor relatedTableBdm) {
        // A name counts as invalid only when the related table's BDM has no data item of that
        // name.
        return StringUtils.isNotEmpty(typeahead) && relatedTableBdm.getDataItem(typeahead) == null;
    }

    /**
     * Builds the BDM for the related table; kept separate so it can be overridden.
     * @param nwCtx Context of the current request
     * @param bdmNameIn Related Table
     * @return BDM object for provided table
     */
    BdmProcessor getBdm(NwContext nwCtx, String bdmNameIn) throws NwException {
        // Package-private and non-static so a subclass can supply its own BDM instead of building
        // a real one.
        return BdmProcessor.createBdmProcessor(nwCtx, bdmNameIn);
    }
}
