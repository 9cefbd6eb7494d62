package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Utilities class that can be used by all security classes.
 */
public class SecurityUtilities {
  /**
   * Throwing here keeps the class from being instantiated even through reflection; all members are
   * static.
   */
  private SecurityUtilities() throws NwSysAuthorizationException {
    throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.SECURITY_UTIL_OBJ);
  }

  /**
   * Creates/Calculates the field to use for filtering.
   *
   * @param tableBdm             Table BDM of the filter field.
   * @param tableSchema          Where the filter field is defined.
   * @param filterField          The field that will determine if a user has access, normally used to make sure the
   *                             user can only access records based on org, country code, etc.
   * @param tableLookupFilterField to look up a value. For example, a users organization might be in the location
   *                             table on their user record, so we look up the organization in the location table and see
   *                             if it matches the filter field for them to have access.
   * @return A string representing the field that will be used for filtering.
   * @throws NwSysAuthorizationException When the resulting filter field is empty.
   */
  protected static String createFilterField(BdmProcessor tableBdm, String tableSchema, String filterField,
                                            String tableLookupFilterField) throws NwSysAuthorizationException {
    // Three shapes are produced: "$sl_[table$]lookup_field" when a lookup field is given,
    // "table$field" for a secondary join table, or the bare field otherwise.
    String usedFilterField = null;
    if (!StringUtils.isEmpty(tableLookupFilterField)) {
      // Example: lookup "location" and filter "org" on the main table give "$sl_location_org"; on
      // secondary table "addr" they give "$sl_addr$location_org".
      usedFilterField = "$sl_";

      // If a main table, just use the filter, if a secondary table use "tableName$fieldName".
      if (tableBdm.isJoin() && (tableBdm.getJoinTables() != null) && !tableBdm.getJoinTables().isEmpty()
          && !StringUtils.equals(tableBdm.getJoinTables().get(0), tableSchema)) {
        // The first join table is treated as the main table, so only other tables get the "table$"
        // prefix.
        usedFilterField += tableSchema + "$";
      }

      // lookup field name + "_" + filter field name
      usedFilterField += tableLookupFilterField + '_' + filterField;
    } else if (tableBdm.isJoin() && (tableBdm.getJoinTables() != null) && !tableBdm.getJoinTables().isEmpty()
        && !StringUtils.equals(tableBdm.getJoinTables().get(0), tableSchema)) {
      usedFilterField = tableSchema + "$" + filterField;
    } else {
      usedFilterField = filterField;
    }

    // Reached only when filterField itself is null or empty and no lookup field is given, since
    // every other branch appends non-empty text.
    if (StringUtils.isEmpty(usedFilterField)) {
      throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_FILTER_FIELD);
    }

    return usedFilterField;
  }

  /**
   * Creates the filter for the given field and the input data.
   *
   * @param result List of filters that will be combined based on the logicalOperator.
   * @param logicalOperator "$and" or "$or" combines the rule filters based on the class requirements.
   * @return Filter combining the rules, or simply the single rule.
   */
  protected static Document createFilter(List<Document> result, String logicalOperator) {
    // An empty list yields null, which callers read as "no filter to add", not as "deny".
    if (!result.isEmpty()) {
      if (result.size() > 1) {
        // Example: two rules with "$or" give {"$or": [rule1, rule2]}; one rule is returned
        // unwrapped.
        return new Document(logicalOperator, result);
      } else {
        return result.get(0);
      }
    }

    return null;
  }

  /**
   * Convenience method for common validation code.
   *
   * @param liveRecordSupplier Gets the current record from either memory if passing in for checking, or the database
   *                           if the nwId is passed in.
   * @param nwId The nwId of the record in question, or "INSERT" to skip matching the nwId.
   * @return A document representing the record being validated.
   * @throws NwSysAuthorizationException Thrown when there is a problem with validation.
   */
  protected static Document validateRecord(Supplier<Document> liveRecordSupplier, String nwId)
      throws NwSysAuthorizationException {
    Document record = liveRecordSupplier.get();

    if (record == null) {
      throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NULL_RECORD);
    }

    // The "INSERT" marker skips the id match because a record being inserted has no stored nwId to
    // compare against yet.
    if (!StringUtils.equals(nwId, "INSERT") && !StringUtils.equals(record.getString("nwId"), nwId)) {
      throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NWIDS_DO_NOT_MATCH);
    }

    return record;
  }

  /**
   * Remove the dataitems from the record where a role does not have read access.
   * This should be run on any record that is being returned to the user to make sure they do not see the fields.
   *
   * @param nwCtx Context of the ongoing session.
   * @param tableName table that will be processed.
   * @param record Document of the records that will be returned to the user after removing read restricted fields.
   * @return Document with any fields that the role does not have read access to removed.
   * @throws NwException Thrown when there is an inability to properly read or write the required fields.
   */
  public static Document stripReadRestrictedFields(@NonNull NwContext nwCtx, @NonNull String tableName,
                                                   @NonNull Document record) throws NwException {
    // Fields are stripped per physical table: every table of a join, the header schema for
    // header/detail, or the table itself otherwise.
    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
    List<String> tables = new ArrayList<>();
    if (bdm.isJoin()) {
      tables.addAll(bdm.getJoinTables());
    } else if (bdm.getHeaderDetail()) {
      tables.add(bdm.getHeaderSchema());
    } else {
      tables.add(tableName);
    }

    // Remove known read restricted fields from our record that should not be shown to the user.
    Document strippedDoc = new Document(record);
    for (String table : tables) {
      Set<RestrictedField> readRestrictedFields =
          nwCtx.getPermRole().getRestrictedFields(nwCtx, table, bdm, 3, null);
      String joinTablePrefix;
      if (bdm.isJoin()) {
        // Join results carry secondary-table fields as "table$field", while primary-table fields
        // are unprefixed, so the key to remove must match that shape.
        if (StringUtils.equals(bdm.getPrimaryJoinTable(), table)) {
          joinTablePrefix = "";
        } else {
          joinTablePrefix = table + '$';
        }
      } else {
        joinTablePrefix = "";
      }
      readRestrictedFields.forEach(field -> strippedDoc.remove(joinTablePrefix + field.getFilterDataItemName()));
    }

    // Now deal with any read restricted fields that might be in a subtable object.
    for (String subtable : bdm.getMainList()) {
      // Subtables absent from the record, or holding no document list, are skipped rather than
      // treated as errors.
      if (record.containsKey(subtable) && (record.getDocumentList(subtable) != null)) {
        Set<RestrictedField> readRestrictedFields = nwCtx.getPermRole().getRestrictedFields(nwCtx, subtable,
            BdmProcessor.createBdmProcessor(nwCtx, subtable), 3, null);

        // Each subtable document is copied before it is stripped, and the new list is written to
        // strippedDoc, so the input record keeps its subtable rows whole.
        List<Document> subtableRecords = record.getDocumentList(subtable);
        List<Document> strippedRecords = new ArrayList<>();
        subtableRecords.forEach(subtableRec -> {
          Document strippedRec = new Document(subtableRec);
          readRestrictedFields.forEach(field -> strippedRec.remove(field.getFilterDataItemName()));
          strippedRecords.add(strippedRec);
        });

        strippedDoc.put(subtable, strippedRecords);
      }
    }

    return strippedDoc;
  }
}
