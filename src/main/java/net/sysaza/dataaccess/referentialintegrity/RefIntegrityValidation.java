/*
 * Validates a referential integrity definition and fills in the fields derived from it before it
 * is stored. For user-defined entries, execute loads both tables' processors and checks the field
 * mappings through validateMappings before any field on the entry is changed. It then copies the
 * table families and the base table type onto the entry and resolves a NONE status. For other
 * entries it loads the stored record by nwId and carries over only the notes.
 */
package net.sysaza.dataaccess.referentialintegrity;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.metadata.tables.referentialintegrity.RefIntegrityFieldMappings;
import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrity;
import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrityStatus;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

public class RefIntegrityValidation
{
  private RefIntegrityValidation()
  {}

  /**
   * User-defined entries come back as the same object that was passed in. Other entries come back
   * as the separately fetched record, which is null when no record has that nwId.
   */
  public static ReferentialIntegrity execute(NwContext nwCtx, ReferentialIntegrity refIn) throws NwException
  {
    if (refIn.getUserDefined())
    {
      BdmProcessor baseBdm = BdmProcessor.createBdmProcessor(nwCtx, refIn.getBaseTable());

      BdmProcessor foreignBdm = BdmProcessor.createBdmProcessor(nwCtx, refIn.getForeignTable());

      validateMappings(refIn, baseBdm, foreignBdm);
      
      refIn.setBaseFamily(baseBdm.getFamily());
      refIn.setForeignFamily(foreignBdm.getFamily());
      
      // The schemaType is taken from the type of the base table
      
      refIn.setSchemaType(baseBdm.getTableType().toString());
      
      // Only a NONE status is replaced, so a status the caller already set is kept. For example, a
      // NONE entry whose base table is Sub becomes INELIGIBLE, and any other table type gives
      // DEFAULT.
      if (refIn.getStatus() == ReferentialIntegrityStatus.NONE)
      {
        if (baseBdm.getTableType() == NwTableType.Sub)
        {
          refIn.setStatus(ReferentialIntegrityStatus.INELIGIBLE);
        }
        else
        {
          refIn.setStatus(ReferentialIntegrityStatus.DEFAULT);
        }
      }

      return refIn;
    }
    else
    {
      // we can be editing an existing general entry that may have had a notes change.

      ReferentialIntegrity ref = RefIntegrityDbUtils.fetchRef(nwCtx, refIn.getNwId());

      if (ref != null)
      {
        // we found the record

        ref.setNotes(refIn.getNotes());
      }

      return ref;
    }
  }

  private static void validateMappings(ReferentialIntegrity ref, BdmProcessor baseBdm, BdmProcessor foreignBdm) throws NwException
  {
    List<RefIntegrityFieldMappings> mappings = ref.getFieldMappings();

    // At most five mappings are allowed. Seven mappings raise TOO_MANY_MAPPINGS with "2", the
    // count over the limit.
    if (mappings != null && mappings.size() > 5)
    {
      throw new RefIntegrityException(RefIntegrityException.ErrorCode.TOO_MANY_MAPPINGS, Integer.toString(mappings.size() - 5));
    }

    Map<String, DataDictBuilder> foreignFields = foreignBdm.getDictItems();

    Map<String, DataDictBuilder> baseFields = baseBdm.getDictItems();

    // A null mapping list passes with no field checks.
    if (mappings != null)
    {
      for (RefIntegrityFieldMappings mapping : mappings)
      {
        String foreignField = mapping.getForeignField();

        // Checks run mapping by mapping and foreign field before base field, so the first missing
        // name found is the one reported.
        if (!foreignFields.containsKey(foreignField))
        {
          throw new RefIntegrityException(RefIntegrityException.ErrorCode.FIELD_NOT_ON_FOREIGN_TABLE, foreignField, foreignBdm.getbdmName());
        }

        String baseField = mapping.getBaseField();

        if (!baseFields.containsKey(baseField))
        {
          throw new RefIntegrityException(RefIntegrityException.ErrorCode.FIELD_NOT_ON_BASE_TABLE, baseField, baseBdm.getbdmName());
        }

        // good enough, field names are ok.

        if (StringUtils.equalsAny(baseFields.get(baseField)
                                     .getType(), "Currency", "Address", "Name") ||
            StringUtils.equalsAny(foreignFields.get(foreignField)
                                               .getType(),
                "Currency", "Address", "Name"))
        {
          // Composite items are not supported as mapped fields.

          throw new RefIntegrityException(RefIntegrityException.ErrorCode.COMPOSITE_ITEMS_NOT_SUPPORTED);
        }
      }
    }
  }
}
