package net.sysaza.specializations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.menus.Menus;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.objectlifecycle.MetadataUtils;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a utility class for various helper methods related to specialization
 * 
 * <ul>
 * It provides access to the following generally useful methods.
 * <li> {@link #concatenateTenantZoneKey(String, String)} Generate a unique tenant/zone identifier (used as a key) </li>
 * <li> {@link #isTableExcluded(String)} Identifies if a table is excluded from family filtering. </li>
 * <li> {@link #isFamilyFilterNeeded(NwContext, String)} Identifies if a family filter is needed for this table in this tenant. </li>
 * <li> {@link #buildSpecializationFilter(NwContext, String)} Builds the needed family (or menu-family) filter needed. </li>
 * </ul>
 *  
 */
public final class SpecializationUtils {
    private static final String KEY_SEPARATOR = "-";
    
    /**
     * This is a list of tables that are excluded from family filtering.
     */
    private static final Set<String> FAM_FILTER_EXCLUDED_TABLES_LIST = Set.of(
            LocalizationDefinition.getTableName(),
            SolutionDefinition.getTableName(),
            "MarketSolutionRegistry");
    
    /**
     * Constructor - not a traditional constructor. Prevent anyone from instantiating the object.
     */
    private SpecializationUtils() {
    }
       
    /**
     * Generates a one-to-one mapping between a tenant/zone pair and a single string that is used as a unique key.
     * <br> <br>
     * 
     * Note that the tenant and zone fields are required fields and that they cannot be empty.
     *
     * @param tenant The Tenant
     * @param zone The zone
     *
     * @return the formatted key
     *
     * @throws an {@link NwSpecializationException} If the tenant or zone is missing/null/empty.
     */
    static String concatenateTenantZoneKey(@NonNull final String tenant, @NonNull final String zone) {
        if (StringUtils.isAnyEmpty(tenant, zone)) {
            NwServerLogger.info(() -> String.format("Tenant or zone field is empty, both are required fields. Tenant: %s, Zone: %s.", tenant, zone));
            // Null and empty values are both rejected; for tenant "T1" and zone "Z1" the key is
            // "T1-Z1".
            throw new NwSpecializationException(NwSpecializationException.ErrorCode.TENANT_OR_ZONE_MISSING, tenant, zone);
        }
        return tenant + KEY_SEPARATOR + zone;
    }
    
    /**
     * Returns the constituent keys (Tenant and Zone) for the given Tenant + Zone key.
     * 
     * @param tenantZoneKey The constituent Tenant + Zone key to be split. Must not be {@code null}. 
     * @return The parts of the key split on the separator: Tenant and Zone, respectively.
     * @throws NullPointerException If the given tenant + zone key is null.
     */
    static String[] splitTenantZoneKey(@NonNull final String tenantZoneKey) {
        Objects.requireNonNull(tenantZoneKey, "tenantZoneKey can not be null");
        // Splits on every separator, so a tenant or zone that itself contains "-" yields more than
        // two parts; "T1-Z1" gives {"T1", "Z1"}.
        return tenantZoneKey.split(KEY_SEPARATOR);
    }

    /**
     * Helper method to concatenate Tenant-Zone and Specialization strings, to be used as a key
     *
     * @param tenantZoneKey The key generated from the Tenant and Zone of the enabled specialization, using {@link #concatenateTenantZoneKey(String, String)}.
     * @param specialization The Specialization name.
     *
     * @return the formatted key
     * @throws an {@link NwSpecializationException} If the Tenant-Zone Key or Specialization is missing/null/empty.
     */
    static String concatenateTenantZoneSpecializationKey(@NonNull final String tenantZoneKey, @NonNull final String specialization) {
        // Null or empty parts are rejected; for key "T1-Z1" and specialization "Sales" the result
        // is "T1-Z1-Sales".
        if (StringUtils.isAnyEmpty(tenantZoneKey, specialization)) {
            throw new NwSpecializationException(NwSpecializationException.ErrorCode.MISSING_TEN_ZONE_KEY_OR_SOLUTION, tenantZoneKey, specialization);
        }
        return tenantZoneKey + KEY_SEPARATOR + specialization;
    }
        
    /**
     * Returns all of the active Specialization families - based on enabled specializations - and other default families.
     * 
     * @param nwCtx The current context.
     * 
     * @return An empty list or the list of active families.
     * @throws NwException If a system error occurs.
     * @throws NullPointerException If the tenant on the context is null.
     */
    public static List<String> getActiveFamilies(final NwContext nwCtx) throws NwException {
        // A set removes families shared by several solutions or localizations before the list is
        // returned.
        final Set<String> enabledFams = new HashSet<>();
        // Grab the active and any default solutions.
        Objects.requireNonNull(nwCtx.getTenant(), "Tenant cannot be empty to determine the enabled Specialization families.");
        final SpecializationHeader header = SpecializationService.getInstance().getByTenantAndZone(nwCtx);
        final Collection<SolutionDefinition> solDefs = header.getDefaultAndActiveSolutions(nwCtx);

        solDefs.forEach(sol -> enabledFams.addAll(sol.getSolutionFamilies()));
            
        // Grab the active localizations
        final Collection<LocalizationDefinition> locDefs = header.getActiveLocalizations(nwCtx);
        locDefs.forEach(loc -> enabledFams.addAll(loc.getLocalizationFamilies()));
         
        NwServerLogger.trace(() -> "In tenant " + nwCtx.getTenant() + " found the following enabled families " + enabledFams);

        // Let's return all of our families.
        return new ArrayList<>(enabledFams);
    }
    
    /**
     * Computes if a table is excluded from family filtering based on the table name.
     * <br><br>
     * 
     * A number of tables - for example the solution and localization registry tables - are
     * excluded from family filtering and handled specially.
     * 
     * @param tableName The table to check
     * 
     * @return {@code true} if it excluded, {@code false} otherwise.
     */
    public static boolean isTableExcluded(final String tableName) {
        return FAM_FILTER_EXCLUDED_TABLES_LIST.contains(tableName);
    }

    /**
     * Returns {@code true} if the table needs to be family filtered, {@code false} otherwise.
     * <br> <br>
     * 
     * It to be noted that the needs criteria is determined by:
     * 
     * <ol>
     * <li> The current tenant is <b>not</b> the base tenant </li>
     * <li> The table is not excluded from family filtering - {@link #isTableExcluded(String)} </li>
     * <li> The table is a metadata table </li>
     * And any one of these:
     * <li> The table requires a family </li>
     * <li> The table is the menus table </li>
     * <li> The table is a relationship tree table </li>
     * </ol>
     * 
     * @param nwCtx The current context
     * @param tableName The name of the table to validate.
     * 
     * @return {@code true} if it goes through the filter, {@code false} otherwise.
     * 
     * @throws NwException If a system error occurs.
     */    
    public static boolean isFamilyFilterNeeded(@NonNull final NwContext nwCtx, @NonNull final String tableName) throws NwException {
        // The base tenant and excluded tables are never filtered, and the check ends before any
        // table metadata is looked up.
        if (StringUtils.equalsIgnoreCase(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant()) || isTableExcluded(tableName)) {
            return false;
        }
        // Is this table something that goes through the filter (family or menu) AND is the item even retrievable
        final boolean isMetadataTable = MetadataUtils.isMetadataTable(nwCtx, tableName);
        // Tables with no object-model entry count as not requiring a family instead of failing.
        final boolean isFamilyRequired = ((OMMap.getOMMap().get(tableName) != null) && ((OMObject) OMMap.getOMMap().get(tableName)).isFamilyRequired());
        final boolean isMenusTable = StringUtils.equalsIgnoreCase(tableName, Menus.getTable());
        final boolean isRelTreeTable = BdmProcessor.createBdmProcessor(nwCtx, tableName).isTreeTable();
        // Only metadata tables are filtered, and then only when the table is family-required, the
        // menus table, or a tree table.
        return (isMetadataTable && ((isFamilyRequired) || ((isMenusTable)) || (isRelTreeTable)));
    }
    
    /**
     * Build the various filters.
     * 
     * @param nwCtx The current context.
     * @param tableName The metadata table.
     * @return The Family (or menu) filter needed. This will be a compound-or OR filter as needed.
     * @throws NwException If a system error occurs.
     */
    public static Document buildSpecializationFilter(final NwContext nwCtx, final String tableName) throws NwException {
        // There are exclusive filters for menus, relationships and all other tables.
        if (StringUtils.equalsIgnoreCase(tableName, Menus.getTable())) {
            return buildMenuFilter(nwCtx);
        }
        if (BdmProcessor.createBdmProcessor(nwCtx, tableName).isTreeTable()) {
            return buildTreeFilter(nwCtx, tableName);
        }
        return buildRegularFamilyFilter(nwCtx);
    }
    
    /**
     * Builds the compound-AND family filter for a relationship tree table.
     * 
     * The families of the primary field must be active, and the families of the parent field must be active
     * or the parent field must be empty. If there are no active families, both the primary and the parent
     * families must be empty.
     * 
     * @param nwCtx The current Context
     * @param tableName The tree table being checked.
     * 
     * @return The tree family filter, extended by the pending-insert filter as needed.
     * 
     * @throws NwException If a system error occurs.
     */
    @SuppressWarnings("MultipleStringLiterals")
    static Document buildTreeFilter(final NwContext nwCtx, final String tableName) throws NwException {
        final List<String> activeFamilies = getActiveFamilies(nwCtx);
        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);       
        
        // With no active families, both the record and its parent must have no family; otherwise
        // the record's family must be active and its parent's family active or the parent field
        // empty.
        return (CollectionUtils.isEmpty(activeFamilies))
                ? addPendingInsertFilter(nwCtx, new Document()
                        .append("$and", List.of(
                                new Document().append("$sl_" + bdm.getPrimaryField() + "_SystemGroup", new Document().append("SystemGroup", new Document().append("$empty", ""))),
                                new Document().append("$sl_" + bdm.getParentField() + "_SystemGroup", new Document().append("SystemGroup", new Document().append("$empty", ""))))
                        ))
                : addPendingInsertFilter(nwCtx, new Document()
                        .append("$and", List.of(
                                new Document().append("$sl_" + bdm.getPrimaryField() + "_SystemGroup", new Document().append("$in", activeFamilies)),                            
                                new Document().append("$or", List.of(
                                        new Document().append("$sl_" + bdm.getParentField() + "_SystemGroup", new Document().append("$in", activeFamilies)),
                                        new Document().append(bdm.getParentField(), new Document().append("$empty", ""))))
                                )
                        ));
    }
    
    /**
     * Builds the Menu filter.
     * 
     * @param nwCtx The current context
     * 
     * @return The menu family filter, extended by the pending-insert filter as needed.
     */
    @SuppressWarnings("MultipleStringLiterals")
    static Document buildMenuFilter(final NwContext nwCtx) {
        final List<String> activeMenus = new ArrayList<>(SpecializationService.getInstance().getByTenantAndZone(nwCtx).getTenantMenuPages(nwCtx));
                
        // With no active menu pages the filter matches only menus with an empty menu family
        // instead of hiding all menus.
        if (CollectionUtils.isNotEmpty(activeMenus)) {
            NwServerLogger.trace(() -> "Creating menu family filter for these menu families: " + activeMenus);
            return addPendingInsertFilter(nwCtx, new Document().append("MenuFamily", new Document().append("$in", activeMenus)));
        }
        NwServerLogger.trace(() -> "Creating empty menu family filter menu. No active menu items.");
        return addPendingInsertFilter(nwCtx, new Document().append("MenuFamily", new Document().append("$empty", "")));
    }

    /**
     * Common family filtering based on the {@code SystemGroup} value.
     * <br><br>
     * 
     * Note that this will include any default families within the context. 
     * 
     * @param nwCtx The current context 
     * 
     * @return The family filter needed. Note that if the list is empty, the filter matches only records without a family.
     * @throws NwException If a system error occurs.
     */
    @SuppressWarnings("MultipleStringLiterals")
    static Document buildRegularFamilyFilter(final NwContext nwCtx) throws NwException {
        final List<String> activeFamilies = getActiveFamilies(nwCtx);
        
        // With no active families only records without a family match, so unfamilied records stay
        // visible.
        if (CollectionUtils.isEmpty(activeFamilies)) {
            NwServerLogger.trace(() -> "Creating empty family filter. No active families.");
            return addPendingInsertFilter(nwCtx, new Document().append("SystemGroup", new Document().append("$empty", "")));
        }
        NwServerLogger.trace(() -> "Creating family filter for these families: " + activeFamilies);
        return addPendingInsertFilter(nwCtx, new Document().append("SystemGroup", new Document().append("$in", activeFamilies)));
    }

     /**
     * Adds a nate pending insert filter.
     * 
     * @param nwCtx The current context
     * @param filter The filter to extend.
     * 
     * @return An updated filter with the NATE pending-insert record entry appended (if needed), or the original one passed in.
     */
    private static Document addPendingInsertFilter(final NwContext nwCtx, final Document filter) {
        // With a NATE container present, records pending insert are returned alongside the
        // filtered ones, whatever their family.
        if (nwCtx.hasNateContainer()) {
            return new Document().append("$or", List.of(filter, new Document().append("nwNateDisposition", NateDisposition.INSERTED.toString())));
        }
        return filter;
    }

    /**
     * True when the activating tenant owns the specialization or is listed among the owning
     * tenant's children.
     */
    public static boolean specializationIsOwnedByActivatingTenant(@NonNull final NwContext nwCtx,
                                                                   @NonNull final String activatingTenant,
                                                                   @NonNull final SpecializationDetail specialization)
            throws NwException {
        final String owningTenant = specialization.getOwningTenant(nwCtx, specialization.getName());
        // The owner matches directly and no tenant data needs to be loaded.
        if (StringUtils.equals(owningTenant, activatingTenant)) {
            return true;
        }
        final CloudTenants owningTenantData = CloudTenants.createTenants(owningTenant);
        // if activating tenant is a child of owning tenant, then it would be able to activate+deactivate
        final List<Document> childTenants = owningTenantData.getChildTenants();
        return childTenants.stream().anyMatch(childTenant -> StringUtils.equals(activatingTenant, childTenant.getString("TenantID")));
    }
}
