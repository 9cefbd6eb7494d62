package net.sysaza.dataaccess.applications;

import java.util.List;
import java.util.Set;

import net.sysaza.applications.api.metadata.applications.DetailViewField;
import net.sysaza.applications.api.metadata.applications.ListViewField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.ListViewDisplayOption;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ApplicationUtils
{

    private static final Set<String> ALWAYS_CLEAR_ON_COPY_FIELDS = Set.of("AttachmentGroupId", "znwHistorical");

    public static boolean determineClearOnCopy(@NonNull String fieldName,
                                               @NonNull boolean isAutoNumber,
                                               @NonNull String encryptType,
                                               @NonNull boolean currentClearOnCopy)
    {

        // Check for field types that should ALWAYS be clear on copy regardless of DataItem settings.
        boolean isHiddenEncryptType = StringUtils.equalsAny(encryptType, "MASK", "HASH");
        boolean alwaysClearField = ALWAYS_CLEAR_ON_COPY_FIELDS.contains(fieldName);

        // If any of the above determine that this is a field that should be clear on copy, then override the
        // DataItem clear on copy setting and force clear on copy per list view field definition.
        boolean isClearOnCopy = currentClearOnCopy || isAutoNumber || isHiddenEncryptType || alwaysClearField;
        return isClearOnCopy;
    }

    public static Boolean determineClearOnCopy(@NonNull String fieldName,
                                               boolean isAutoNumber,
                                               @NonNull String encryptType,
                                               @Nullable DetailViewField currentDetailField,
                                               @Nullable Boolean relatedFieldClearOnCopy)
    {
        // An explicit related-field setting wins outright, even over auto-number, MASK/HASH
        // encryption and the always-clear fields.
        if (relatedFieldClearOnCopy != null)
        {
            return relatedFieldClearOnCopy;
        }

        Boolean currentClearOnCopy = currentDetailField == null
                ? null
                : currentDetailField.isClearOnCopy();

        // Check for field types that should ALWAYS be clear on copy regardless of DataItem settings.
        boolean isHiddenEncryptType = StringUtils.equalsAny(encryptType, "MASK", "HASH");
        boolean alwaysClearField = ALWAYS_CLEAR_ON_COPY_FIELDS.contains(fieldName);

        // If any of the above determine that this is a field that should be clear on copy, then override the
        // DataItem clear on copy setting and force clear on copy per list view field definition.
        boolean isClearOnCopy = isAutoNumber || isHiddenEncryptType || alwaysClearField;
        // A null detail-view setting falls back to the computed rules; a set value can only turn
        // clear-on-copy on, never force it off against them.
        return currentClearOnCopy == null
                ? isClearOnCopy
                : currentClearOnCopy || isClearOnCopy;
    }

    public static @NonNull String buildFieldKey(@NonNull String appTableName, @NonNull String sourceTable,
            @NonNull String fieldName)
    {
        return appTableName + "_" + sourceTable + "_" + fieldName;
    }

    public static boolean fieldOnList(List<Document> listViewDocs, String field)
    {
        if (listViewDocs == null)
        {
            return false;
        }

        for (Document entry : listViewDocs)
        {
            if (StringUtils.equals(entry.getString(ApplicationDataItemRequest.getField()), field))
            {
                // Only the first matching entry decides; a field listed as EXCLUDED counts as not
                // on the list even if a later entry repeats it.
                return !StringUtils.equals(entry.getString("ListViewDisplayOption"),
                        ListViewDisplayOption.EXCLUDED.getValue());
            }
        }
        return false;
    }

    public static boolean fieldOnListView(List<ListViewField> listViewDocs, String field)
    {
        if (listViewDocs == null)
        {
            return false;
        }

        for (ListViewField entry : listViewDocs)
        {
            if (StringUtils.equals(entry.getField(), field))
            {
                return !StringUtils.equals(entry.getListViewDisplay(), ListViewDisplayOption.EXCLUDED.getValue());
            }
        }
        return false;
    }

    public static boolean fieldShouldBeDisabled(@NonNull Document dataItemRecord, @NonNull Document field)
    {
        // A Table LookUp Text Field is different from a normal Text Field in that it can't be edited
        // Numeric Table Lookup fields are treated as normal fields and CANNOT use the checks below
        boolean isTLUTypeTextField = StringUtils.equals(dataItemRecord.getString("DataItemType"), DataItemType.Text.getValue()) &&
                StringUtils.isNotEmpty(dataItemRecord.getString("RelatedTableSchema"));

        // If being related field means that the data came from a different table, or it's linked to a Field that creates a 1:M
        // Relationship
        boolean isTLUOrRelatedField = StringUtils.isNotEmpty(dataItemRecord.getString("RelatedTableSchema"))
                || StringUtils.containsIgnoreCase(field.getString("Field"), "_");

        return !isTLUTypeTextField && isTLUOrRelatedField;
    }

    public static boolean shouldProcessCurrentField(@NonNull boolean isJoin, @Nullable String primaryTable,
            @NonNull boolean isSecondaryTable, @NonNull Document entry)
    {
        boolean processField = true;
        // A secondary table skips fields belonging to the primary table; a join keeps only
        // primary-table fields. With neither flag, every field is processed. A missing TableSchema
        // compares as "".
        if (isJoin || isSecondaryTable)
        {
            if (isSecondaryTable)
            {
                if (StringUtils.equalsAny(entry.getString("TableSchema", ""), primaryTable))
                {
                    processField = false;
                }
            }
            else
            {
                if (!StringUtils.equals(entry.getString("TableSchema", ""), primaryTable))
                {
                    processField = false;
                }
            }
        }
        return processField;
    }

    public static Set<String> getAlwaysClearOnCopyFields()
    {
        return ALWAYS_CLEAR_ON_COPY_FIELDS;
    }

    /**
     * Determines if a field can be used as a filter in queries based on BDM configuration and table lookup context.
     */
    public static boolean isFieldFilterable(@NonNull NwContext nwCtx,
                                           @NonNull DataDictBuilder field,
                                           @NonNull BdmProcessor sourceTable,
                                           @NonNull BdmProcessor tableFieldIsOn,
                                           @NonNull Integer tableLookupDepth)
    {

        // Order matters: cheap type and config checks run before the cross-BDM check, which may
        // build a BdmProcessor.
        if (isNestedTableLookup(field, tableLookupDepth))
        {
            return false;
        }

        if (!isFilterableField(field, tableFieldIsOn))
        {
            return false;
        }

        if (isCrossBdmTLU(nwCtx, field, sourceTable, tableFieldIsOn, tableLookupDepth))
        {
            return false;
        }

        return checkIndexQueryRestrictions(field, tableFieldIsOn);
    }

    /**
     * Checks if this is a nested table lookup (2nd iteration or deeper).
     */
    private static boolean isNestedTableLookup(@NonNull DataDictBuilder field, @NonNull Integer tableLookupDepth)
    {
        // Depth 0 is the source table; any field reached at depth 2 or more, or a further BDM
        // reference at depth 1, is a lookup nested too deep to filter.
        if (tableLookupDepth >= 2)
        {
            return true;
        }
        return tableLookupDepth == 1 && StringUtils.isNotEmpty(field.getBdmReference());
    }

    /**
     * Checks field type and configuration properties to determine if filterable.
     */
    private static boolean isFilterableField(@NonNull DataDictBuilder field, @NonNull BdmProcessor tableFieldIsOn)
    {
        if (field.getDataItemType() == DataItemType.TextEditor)
        {
            return false;
        }

        if (field.getDataItemType() == DataItemType.TranslatableTextEditor)
        {
            return false;
        }

        if (field.getDataItemType() == DataItemType.Binary)
        {
            return false;
        }

        if (field.getDataItemType() == DataItemType.Picture)
        {
            return false;
        }

        if (field.getDataItemType() == DataItemType.Number && field.getMultipleLookup())
        {
            return false;
        }

        if (field.getEncrypt())
        {
            return false;
        }

        // Work fields exist only in the dictionary, not in stored data, so they cannot be queried.
        if (tableFieldIsOn.getWorkfieldDictItems().containsKey(field.getName()))
        {
            return false;
        }

        return !field.getSecured();
    }

    /**
     * Determines if this is a cross-BDM table lookup that can't be filtered.
     */
    private static boolean isCrossBdmTLU(@NonNull NwContext nwCtx, @NonNull DataDictBuilder field,
                                        @NonNull BdmProcessor sourceTable,
                                        @NonNull BdmProcessor tableFieldIsOn,
                                        @NonNull Integer tableLookupDepth)
    {
        if (shouldCheckBdmTypes(field, tableLookupDepth))
        {
            // Below the top level the field's own table is compared with the source; at the top
            // level the referenced TLU table is loaded and compared.
            if (tableLookupDepth > 0)
            {
                return sourceTable.getBdmType() != tableFieldIsOn.getBdmType();
            }
            else
            {
                try
                {
                    BdmProcessor tluTable = BdmProcessor.createBdmProcessor(nwCtx, field.getBdmReference());
                    return !(tluTable != null && sourceTable.getBdmType() == tluTable.getBdmType());

                }
                catch (NwException ex)
                {
                    // A referenced table that cannot be loaded is treated as cross-BDM, making the
                    // field unfilterable rather than failing.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if BDM type comparison is needed based on field properties.
     */
    private static boolean shouldCheckBdmTypes(@NonNull DataDictBuilder field, @NonNull Integer tableLookupDepth)
    {

        // Text TLU fields skip the BDM type check entirely, so a text reference never blocks
        // filtering.
        if (field.getDataItemType() == DataItemType.Text
                && StringUtils.isNotEmpty(field.getBdmReference()))
        {
            return false;
        }

        return StringUtils.isNotEmpty(field.getBdmReference())
                || tableLookupDepth > 0;
    }

    /**
     * Validates indexed query restrictions if enabled.
     */
    private static boolean checkIndexQueryRestrictions(@NonNull DataDictBuilder field, @NonNull BdmProcessor tableFieldIsOn)
    {

        if (tableFieldIsOn.getIndexQueryRestrictions())
        {

            if (fieldWillAlwaysBeIndexed(field, tableFieldIsOn))
            {
                return true;
            }

            // Check the leading field of each index
            boolean isFilterable = false;

            if (tableFieldIsOn.getIndexFields() != null)
            {
                String priorIndex = null;
                for (Document entry : tableFieldIsOn.getIndexFields())
                {
                    String currentIndex = entry.getString("IndexId");
                    // A change of IndexId marks the start of the next index; later entries of the
                    // same index are skipped.
                    if (!StringUtils.equals(currentIndex, priorIndex))
                    {
                        if (StringUtils.equals(field.getName(), entry.getString("IndexFieldName")))
                        {
                            isFilterable = true;
                        }

                        priorIndex = currentIndex;
                    }
                }
            }

            return isFilterable;
        }

        // With index query restrictions off, every field that passed the earlier checks is
        // filterable.
        return true;
    }

    /**
     * Determines if a field will always be indexed by default.
     */
    private static boolean fieldWillAlwaysBeIndexed(@NonNull DataDictBuilder field, @NonNull BdmProcessor bdm)
    {

        // References to another BDM and lookup fields are treated as indexed, as are the tenant,
        // header, external and nwId system fields.
        if (!StringUtils.isEmpty(field.getBdmReference()) && !StringUtils.equals(field.getBdmReference(), bdm.getbdmName()))
        {
            return true;
        }

        if (!StringUtils.isEmpty(field.getLookup()))
        {
            return true;
        }
        // If it is tenant, header, external or nwId
        return StringUtils.equalsAny(field.getName(), "nwTenantStripe", "nwHeaderId", "nwExternalId", "nwId");

    }

    public static boolean isFieldSortable(boolean isFilterable, DataDictBuilder field)
    {
        // Multiple-lookup fields can be filtered but never sorted.
        return isFilterable && !field.getMultipleLookup();
    }

    private ApplicationUtils()
    {
    }
}
