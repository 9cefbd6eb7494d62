package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for managing multi-tenant queries.
 */
public class NwDbTenantUtils {

   /**
    * A private method to prevent the constructor from being called.
    *
    * @throws NwException because always throws an exception
    */
   private NwDbTenantUtils() throws NwException {
      // Throwing here keeps the class from being instantiated even by reflection, so every method
      // must stay static.
      throw new NwSysQueryException(NwSysQueryException.ErrorCode.TENANT_UTILS_CREATION_FAILURE);
   }


   /**
    * Builds the tenant sort, which is to be applied to the passed {@code BdmType}.
    * Where there is no sort that is to be applied, null is returned.
    * <p>
    * This method expects none of the parameters to be null.
    * </p>
    *
    * @param inDbTable the database table to which the tenant field is to be added.
    * @param inBdmType the type of BDM being queried.
    * @return the sort field or null if there is no sort.
    * @throws NwException on failure to build the sort field
    */
   protected static NwDbSortField buildTenantSort(final NwDbTable inDbTable, final BdmType inBdmType) throws NwException {
      // validate input
      Objects.requireNonNull(inDbTable, "Error : inDbTable is null in buildTenantSort!");
      Objects.requireNonNull(inBdmType, "Error : inBdmType is null in buildTenantSort!");

      // Only these four core BDM types get a tenant sort; every other type falls through to null,
      // and callers must treat null as "no sort".
      final boolean baseQuery = inBdmType == BdmType.TENANTCORE || inBdmType == BdmType.TENANTCOREADMIN || inBdmType == BdmType.CLOUDCOREADMIN
            || inBdmType == BdmType.CLOUDAUTHCORE;

      if (baseQuery) {
         // Descending order on nwTenantStripe puts rows of the lexically greater tenant first when
         // several tenants match.
         return new NwDbSortField(inDbTable, "nwTenantStripe", NwDataFieldType.TEXT, null, NwDbConstants.SortOrder.DESC);
      }

      return null;
   }


   /**
    * Builds the tenant filter, which is to be appended to the passed {@code BdmType}.
    * <p>
    * This method expects the table and BDM type to be non-null, and the tenant and base tenant to be non-empty.
    * </p>
    *
    * @param inDbTable   the database table to which the tenant field is to be added.
    * @param inBdmType   the type of BDM being queried.
    * @param inTenant    the tenant of the context which created this object builder
    * @param inBaseTenant the base tenants for this object builder
    * @param inParentTenant the parent tenants for this object builder
    * @param skipBaseHandling true if base tenant handling should be skipped; false if base tenant handling is to be used
    *                         (e.g. if the underlying {@code BdmType} is of a 'base' kind)
    * @return the filter operation.
    * @throws NwException if the tenant or base tenant is null or empty
    */
   protected static NwDbOperation buildTenantFilter(final NwDbTable inDbTable, final BdmType inBdmType, final String inTenant,
         final String inBaseTenant, final String inParentTenant, final boolean skipBaseHandling) throws NwException {

      // validate input
      Objects.requireNonNull(inDbTable, "Error : inDbTable is null in buildTenantFilter!");
      Objects.requireNonNull(inBdmType, "Error : inBdmType is null in buildTenantFilter!");

      // An empty tenant is rejected before any filter is built, so a filter can never match on an
      // empty stripe.
      if (StringUtils.isEmpty(inTenant)) {
         throw new NwSysQueryException(NwSysQueryException.ErrorCode.TENANT_EMPTY_IN_SET_TENANT);
      }

      // The base tenant is required even when the result will be a single-tenant EQUAL filter, so
      // every caller must supply one.
      if (StringUtils.isEmpty(inBaseTenant)) {
         throw new NwSysQueryException(NwSysQueryException.ErrorCode.BASE_TENANT_EMPTY_IN_SET_BASE_TENANT);
      }

      // The tenant column is always nwTenantStripe as TEXT; this name must match the one used by
      // buildTenantSort.
      final NwDbFilterField tenantFilterField = new NwDbFilterField(inDbTable, "nwTenantStripe", NwDataFieldType.TEXT, null);

      // check if the passed BDM is a base BDM, and then set filter to include multiple tenants
      final boolean baseQuery = NwDbConstants.isBaseBdmType(inBdmType) && !skipBaseHandling;

      // Base BDM types read shared rows, so the filter widens to an IN over base, own and parent
      // tenants unless skipBaseHandling is set.
      if (baseQuery) {
         // With tenant "t1", base "b" and no parent this gives ["b", "t1"], so the IN clause has
         // two values.
         final List<String> queryTenants = buildTenantList(inTenant, inBaseTenant, inParentTenant);
         return new NwDbConstantLeafOperation(tenantFilterField, NwDbConstants.ComparisonOperator.IN, new NwDbLiteral(queryTenants));
      }

      // always return a single tenant for non-base BDM
      return new NwDbConstantLeafOperation(tenantFilterField, NwDbConstants.ComparisonOperator.EQUAL, new NwDbLiteral(inTenant));
   }

   /**
    * Builds the tenant filter for a single tenant.
    * If {@code inTenant} is empty or null, an exception will be thrown.
    * <p>
    * This method expects none of the parameters to be null or blank.
    * </p>
    *
    * @param inDbTable   the database table to which the tenant field is to be added.
    * @param inTenant    the tenant of the context which created this object builder
    * @return the filter operation.
    * @throws NwException if the tenant is null or empty
    */
   protected static NwDbOperation buildTenantFilter(final NwDbTable inDbTable, final String inTenant
                                                    ) throws NwException {

      // validate input
      Objects.requireNonNull(inDbTable, "Error : inDbTable is null in buildTenantFilter!");

      // A null or empty tenant throws rather than yielding a filter that would match nothing or
      // everything.
      if (StringUtils.isEmpty(inTenant)) {
         throw new NwSysQueryException(NwSysQueryException.ErrorCode.TENANT_EMPTY_IN_SET_TENANT);
      }

      final NwDbFilterField tenantFilterField = new NwDbFilterField(inDbTable, "nwTenantStripe", NwDataFieldType.TEXT, null);

      // always return a single tenant
      return new NwDbConstantLeafOperation(tenantFilterField, NwDbConstants.ComparisonOperator.EQUAL, new NwDbLiteral(inTenant));
   }

   /**
    * Takes the passed tenants as parameters and makes them into a list of tenants.
    * @param inTenant the current single tenant of the request
    * @param inBaseTenant the base tenant
    * @param inParentTenant the parent tenant, added only if not empty
    * @return {@code List<String>} of tenants
    */
   public static List<String> buildTenantList(final String inTenant, final String inBaseTenant, final String inParentTenant) {
      // Order is base, then tenant, then parent; duplicates are not removed, so equal base and
      // tenant values appear twice.
      final List<String> queryTenants = new ArrayList<>();
      queryTenants.add(inBaseTenant);
      queryTenants.add(inTenant);
      // A null or empty parent is left out, so the list holds two or three entries.
      if (StringUtils.isNotEmpty(inParentTenant)) {
         queryTenants.add(inParentTenant);
      }
      return queryTenants;
   }
}
