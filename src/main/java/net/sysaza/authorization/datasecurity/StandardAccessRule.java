package net.sysaza.authorization.datasecurity;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InternPool;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Most basic access rule that is not related to other tables to make the determination if a user has access.
 */
public final class StandardAccessRule extends AccessRuleImpl {
  /**
   * Equal rules are shared through this pool, so equality must cover every field that affects
   * behaviour.
   */
  private static final InternPool<StandardAccessRule> INTERN_POOL = new InternPool<>();

  /**
   * Constructor for standard access rule that requires a field on the table being accessed.
   *
   * @param filterField The field that will be used to build the filter on.
   * @param exclusive Whether the data is equal or not equal to the filterValue
   * @param filterValue The value that will be used to apply to the filter.  Either the required filter value to grant
   *                    access or the value which you cannot have to grant access.
   */
  public StandardAccessRule(String filterField, boolean exclusive, Object filterValue) {
    super(filterField, exclusive, filterValue);
  }

  /**
   * Returns the pooled instance equal to this one, which may be a different object than this.
   */
  public StandardAccessRule intern()
  {
    return INTERN_POOL.intern(this);
  }

  /**
   * Overridden only to delegate; this class adds no state, so the base comparison is complete.
   */
  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * This takes a list of conditions and validates a user has access to this record with those conditions.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param record Used to attempt to validate with the query being built.
   * @param bdm The calling tables BDM.
   * @return true when access is granted, false if no access is granted.
   * @throws NwException When there is an issue checked NwException.
   */
  @Override
  public boolean hasAccess(NwContext nwCtx, Document record, BdmProcessor bdm) throws NwException {
    // A rule whose field is not on the table denies access instead of being ignored; group logic
    // decides how that combines.
    if (!isFilterFieldOnTable(bdm)) {
      return false;
    }

    return super.hasAccess(nwCtx, record, bdm);
  }

  /**
   * Build a filter for querying mongodb that should be added to the query for authorization.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query.
   * @param table The specific table the filter will be built on.
   * @return The filter to be added to the query for this rule.
   * @throws NwException When there is an issue thrown when the standard rule is evaluated
   *                     with a checked NwException.
   */
  @Override
  public Document buildFilter(NwContext nwCtx, BdmProcessor bdm, String table) throws NwException {
    BdmProcessor tableBdm = null;
    // The supplied BDM is reused when it is already the target table, avoiding building a second
    // processor.
    if (StringUtils.equals(bdm.getbdmName(), table)) {
      tableBdm = bdm;
    } else {
      tableBdm = BdmProcessor.createBdmProcessor(nwCtx, table);
    }

    // Returning null drops this rule from the filter for tables that lack the field, such as the
    // other tables of a join.
    if (!isFilterFieldOnTable(tableBdm)) {
      return null;
    }

    // A null lookup field makes the base rule filter on the plain field name.
    return super.buildFilter(nwCtx, bdm, table, null);
  }

  /**
   * Determines if this is a valid access rule given its configuration and the main BDM of the query.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query to see if this is a valid access rule.
   * @return true when the access rule is valid for the query, false otherwise.
   * @throws NwException Thrown when the rules are evaluated from within a checked NwException.
   */
  @Override
  public boolean isValidAccessRule(NwContext nwCtx, BdmProcessor bdm) throws NwException {
    return isFilterFieldOnTable(bdm);
  }

  /**
   * Return the field that would need to be used in a query for $eq or $ne.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm BDM of the calling table.  Used to verify that the filter field exists on the table this is being
   *            executed for.
   * @return Field that would need to be added behind $eq or $ne (without the $), or null if nothing should be returned.
   */
  @Override
  public String getQuerySyntaxFilterField(NwContext nwCtx, BdmProcessor bdm) {
    if (isFilterFieldOnTable(bdm)) {
      return getFilterField();
    }

    return null;
  }

  /**
   * Evaluate if the filter field is on the table.
   *
   * @param bdm BDM of the calling table.
   * @return True if the bdm contains the field being used as a filter field.
   */
  private boolean isFilterFieldOnTable(BdmProcessor bdm) {
    // Only presence in the data dictionary is checked, not the field's type.
    return bdm.getDictItems().get(getFilterField()) != null;
  }
}
