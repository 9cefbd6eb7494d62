package net.sysaza.authorization.datasecurity;

import java.util.AbstractMap;
import java.util.Objects;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.InternPool;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Rule that is checked through a table lookup field whose referenced table holds the filter field.
 */
public final class TableLookupAccessRule extends AccessRuleImpl {
  private static final InternPool<TableLookupAccessRule> INTERN_POOL = new InternPool<>();
  private final String tableLookupFilterField;

  /**
   * Constructor for a rule that requires a table lookup because the filtered field is not on the referenced table.
   *
   * @param filterField The field that will be used to build the filter on.
   * @param tableLookupFilterField for a lookup of the filtered field.
   * @param exclusive Whether the data is equal or not equal to the filterValue
   * @param filterValue The value that will be used to apply to the filter.  Either the required filter value to grant
   *                    access or the value which you cannot have to grant access.
   */
  public TableLookupAccessRule(String filterField, String tableLookupFilterField, boolean exclusive,
                               Object filterValue) {
    super(filterField, exclusive, filterValue);
    this.tableLookupFilterField = tableLookupFilterField;
  }

  public TableLookupAccessRule intern()
  {
    return INTERN_POOL.intern(this);
  }

  /**
   * The lookup field takes part in equality so the intern pool never merges rules that differ only
   * in it.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof TableLookupAccessRule)) {
      return false;
    }

    if (!super.equals(o)) {
      return false;
    }

    TableLookupAccessRule that = (TableLookupAccessRule) o;
    return Objects.equals(tableLookupFilterField, that.tableLookupFilterField);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), tableLookupFilterField);
  }

  /**
   * Determines if the user has access based on the filter and record.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param record The record we are checking the user has access to.
   * @param bdm The bdm of the current table under consideration.  Used to validate this rule is proper for this table.
   * @return true if the rule grants access, otherwise false.
   * @throws NwException When there is an issue checked NwException.
   */
  @Override
  public boolean hasAccess(NwContext nwCtx, Document record, BdmProcessor bdm) throws NwException {
    if (!isFilterFieldOnTable(nwCtx, bdm)) {
      return false;
    }

    // A record whose lookup field is empty gives null here and is denied.
    Document tableLookupRecord = fetchTableLookupRecord(nwCtx, record, bdm);
    if (tableLookupRecord == null) {
      return false;
    }

    // The filter value is compared against the referenced record, not the record being checked.
    return super.hasAccess(nwCtx, tableLookupRecord, bdm);
  }

  /**
   * Determines if this is a valid access rule given its configuration and the main BDM of the query.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query to see if this is a valid access rule.
   * @return true when the access rule is valid for the query, false otherwise.
   * @throws NwException When there is an issue checked NwException.
   */
  @Override
  public boolean isValidAccessRule(NwContext nwCtx, BdmProcessor bdm) throws NwException {
    return isFilterFieldOnTable(nwCtx, bdm);
  }

  /**
   * Build a filter for querying mongodb that should be added to the query for authorization.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query.
   * @param table The specific table the filter will be built on.
   * @return The filter to be added to the query for this rule.
   * @throws NwException When there is an issue checked NwException.
   */
  @Override
  public Document buildFilter(NwContext nwCtx, BdmProcessor bdm, String table) throws NwException {
    BdmProcessor tableBdm = null;
    if (StringUtils.equals(bdm.getbdmName(), table)) {
      tableBdm = bdm;
    } else {
      tableBdm = BdmProcessor.createBdmProcessor(nwCtx, table);
    }

    if (!isFilterFieldOnTable(nwCtx, tableBdm)) {
      return null;
    }

    return super.buildFilter(nwCtx, bdm, table, tableLookupFilterField);
  }

  /**
   * Return the field that would need to be used in a query for $eq or $ne.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm BDM of the calling table.  Used to verify that the filter field exists on the table this is being
   *            executed for.
   * @return Field that would need to be added behind $eq or $ne (without the $), or null if nothing should be returned.
   * @throws NwException Thrown when the BDM of the table lookup table cannot be created.
   */
  @Override
  public String getQuerySyntaxFilterField(NwContext nwCtx, BdmProcessor bdm) throws NwException {
    if (isFilterFieldOnTable(nwCtx, bdm)) {
      // Example: lookup "location" and filter "org" give "$sl_location_org", the same shape
      // createFilterField builds for a main table.
      return "$sl_" + tableLookupFilterField + '_' + super.getFilterField();
    }

    return null;
  }

  /**
   * Fetch the record the org is attached to.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param record The record used to build the query on the records org for filtering.
   * @param bdm The calling tables BDM.
   * @return The document from the tableLookup record.
   * @throws NwSysAuthorizationException Thrown with reason/error if processing it cannot be handled.
   */
  private Document fetchTableLookupRecord(NwContext nwCtx, Document record, BdmProcessor bdm)
      throws NwSysAuthorizationException {
    // The lookup field holds the nwId of the referenced record.
    String tableLookupNwId = record.getString(tableLookupFilterField);
    if (StringUtils.isEmpty(tableLookupNwId)) {
      return null;
    }

    DataDictBuilder dataItem = bdm.getDictItems().get(tableLookupFilterField);

    BdmProcessor tableLookupBdm;
    try {
      // The lookup item is not null-checked here; hasAccess calls isFilterFieldOnTable first,
      // which returns false when the item is missing.
      tableLookupBdm = BdmProcessor.createBdmProcessor(nwCtx, dataItem.getBdmReference());
    } catch (NwException ex) {
      throw new NwSysAuthorizationException(ex, true,
          NwSysAuthorizationException.ErrorCode.UNABLE_TO_EVALUATE_TLU_NON_INSERT);
    }

    return fetchRecord(nwCtx, tableLookupBdm, dataItem.getBdmReference(), tableLookupNwId);
  }

  /**
   * This method to fetch the table lookup data record
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm of the small table
   * @param table to fetch the table lookup data
   * @param nwId row id
   * @return record
   * @throws NwSysAuthorizationException Combined security exception for this class.
   */
  private static Document fetchRecord(NwContext nwCtx, BdmProcessor bdm, String table, String nwId)
      throws NwSysAuthorizationException {
    if ((nwCtx == null) || (bdm == null) || StringUtils.isEmpty(table) || StringUtils.isEmpty(nwId)) {
      throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_PARAMS, "fetchRecord");
    }


    // Both the connection and the result set are closed on every exit, including the throws below.
    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
         NwDbQueryResultSet resultSet =
             new NwDbQueryStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>(table, bdm.getBdmType()))
                 .setNwIdFilterCriteria(nwId).setStreamMode(true).build().execute(connection)) {

      // Just validate that we actually found a record, and return that found record.
      if (resultSet.hasNext()) {
        // Only the first match is used; lookup by nwId is expected to find a single record.
        return resultSet.next();
      } else {
        // A dangling reference fails loudly instead of quietly denying access.
        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NO_RECORDS, "fetchRecord",
            table);
      }
    } catch (NwException ex) {
      throw new NwSysAuthorizationException(ex, NwSysAuthorizationException.ErrorCode.DB_CONNECT_FAIL);
    }
  }

  /**
   * Evaluate if the filter field is reachable through the table lookup field.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm BDM of the calling table.
   * @return True if the bdm contains the table lookup field and its referenced table contains the filter field.
   * @throws NwException Thrown when the bdm creation fails with NwException.
   */
  private boolean isFilterFieldOnTable(NwContext nwCtx, BdmProcessor bdm) throws NwException {
    DataDictBuilder ddItem = bdm.getDictItems().get(tableLookupFilterField);
    if (ddItem == null) {
      return false;
    }

    String tableLookupTable = ddItem.getBdmReference();
    if (StringUtils.isEmpty(tableLookupTable)) {
      return false;
    }

    // A new processor is built on every check, so each call may cost a lookup of the referenced
    // table's definition.
    BdmProcessor tableLookupBdm = BdmProcessor.createBdmProcessor(nwCtx, tableLookupTable);

    return tableLookupBdm.getDictItems().get(getFilterField()) != null;
  }
}
