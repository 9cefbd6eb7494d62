package net.sysaza.customization.validations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.utils.CustomizationInfo;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Fields added to a tenant table must come from tenant-owned data items, when
 * data items are added via groups (inLine) then the fields inside the data
 * item (inLine as well) have to be owned by the tenant. Also modified fields
 * must not be changed to Required = false.
 */
public final class CustomizationTableSchemaValidation implements
    CustomizationObjectValidation
{

  /**
   * Data items that are allowed to be added on a custom table, but that are not
   * owned by the tenant.
   */
  private static final Set<String> ALLOWED_BASE_FIELDS = Set.of("nwExternalId", "nwExternalDetailId");

  /**
   * Holds the dictionary of "znwSystemInfo"; fields found there are accepted inside an added
   * in-line group even when the tenant does not own them.
   */
  private BdmProcessor systemFields;

  @Override
  public void validate(@NonNull final NwContext nwCtx,
      @NonNull final CustomizationDelta inDelta, @NonNull final CustomizationInfo inCustomObject)
      throws NwException
  {
    // Rebuilt on every call, so the field always matches the current context; ownership checks run
    // before the Required check, so an ownership error is reported first.
    this.systemFields = BdmProcessor.createBdmProcessor(nwCtx, "znwSystemInfo");
    validateAddedFieldsAreOwned(nwCtx, inDelta);
    validateRequiredFields(inDelta);
  }

  /**
   * Fields added to a tenant table must come from tenant-owned data items, when
   * data items are added via groups (inLine) then the fields inside the data
   * item (inLine as well) have to be owned by the tenant.
   * 
   * @param nwCtx        nwcontext
   * @param inDelta      inDelta to work off
   * 
   * @throws NwException NwException
   */
  private void validateAddedFieldsAreOwned(final NwContext nwCtx,
      final CustomizationDelta inDelta) throws NwException
  {
    // Only the field additions listed under the modified "Fields" section are checked; an empty
    // added set means nothing to validate.
    final Document modifiedFields = inDelta.getModified();
    final Document modifiedFieldsDoc = modifiedFields.getDocument("Fields");
    final CustomizationDelta fieldsDelta = new CustomizationDelta(modifiedFieldsDoc);
    final Document addedFields = fieldsDelta.getAdded();

    if (!addedFields.isEmpty())
    {
      for (final Map.Entry<String, Object> addedField : addedFields.entrySet())
      {
        final String addedDataItem = addedField.getKey();
        // These base items are accepted on any tenant table without an owner check.
        if (ALLOWED_BASE_FIELDS.contains(addedDataItem)) continue;
        Document dataItemDoc = DataItemUtilities.readDataItem(nwCtx, addedDataItem, null);
        // A missing owner reads as an empty string, which never equals a tenant name, so unowned
        // items are rejected.
        String owner = dataItemDoc.getString("znwSparseOwner", "");
        if (!StringUtils.equals(owner, nwCtx.getTenant()))
        {
          throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.TABLE_VALIDATION_DATA_ITEM_NOT_OWNED,
              addedDataItem);
        }

        // For an in-line group, each field inside the group is checked as well, not just the group
        // item itself.
        if (StringUtils.equals(dataItemDoc.getString("DataItemType"), "SchemaInLine"))
        {
          final BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, addedDataItem);
          final List<DataDictBuilder> fields = tableBdm.getDataList();

          for (final DataDictBuilder field : fields)
          {
            final String fieldName = field.getName();
            if (ALLOWED_BASE_FIELDS.contains(fieldName)) continue;
            Document fieldDoc = DataItemUtilities.readDataItem(nwCtx, fieldName, null);
            owner = fieldDoc.getString("znwSparseOwner", "");
            // A field passes if it is a system field or if the tenant owns it; the owner is still
            // read for system fields but then ignored.
            if (!this.systemFields.getDictItems().containsKey(fieldName)
                && !StringUtils.equals(owner, nwCtx.getTenant()))
            {
              throw new NwSysCustomizationException(
                  NwSysCustomizationException.ErrorCode.TABLE_VALIDATION_GROUP_DATA_ITEM_NOT_OWNED,
                  fieldName, addedDataItem);
            }
          }
        }
      }
    }
  }

  /**
   * Rejects any modified field whose Required flag is changed to false; a change to true, or no
   * change to Required, passes.
   */
  private static void validateRequiredFields(final CustomizationDelta inDelta)
      throws NwException
  {
    // Validate required fields
    // Check that no modified field is set to Required = false
    final CustomizationDelta dataDelta = new CustomizationDelta(
        inDelta.getModified().getDocument("Fields"));
    final Document fieldsModification = dataDelta.getModified();

    for (final Map.Entry<String, Object> modifiedField : fieldsModification.entrySet())
    {
      // Entries that are not documents carry no nested field changes and are skipped.
      if (modifiedField.getValue() instanceof Document)
      {
        final Document modifiedFieldsOfModifiedRecord = new CustomizationDelta(
            (Document) modifiedField.getValue()).getModified();
        if (modifiedFieldsOfModifiedRecord.containsKey("Required")
            && !modifiedFieldsOfModifiedRecord.getBoolean("Required"))
        {
          // must not set a required field to false
          throw new NwSysCustomizationException(
              NwSysCustomizationException.ErrorCode.TABLE_VALIDATION_REQUIRED_FIELD,
              modifiedField.getKey());
        }
      }
    }

  }
}
