/*
 * Validates a cloud tenant record before it is saved, as the execute step of a logic block.
 * execute runs four checks on the input record in a fixed order, and the first failure throws
 * NwSysTenantValidationException. If all pass, the record is returned unchanged as the output. One
 * check loads the named parent tenant through CloudTenants, so it depends on stored tenant data as
 * well as the record.
 */
package net.sysaza.systemactionvalidation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.systemactionvalidation.exceptions.NwSysTenantValidationException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Validates the data when creating/editing a cloud tenant. The following checks are performed:
 * <ul>
 *     <li> - Tenant IDs must have their parent tenant's ID as a prefix. Ex. : Parent Tenant : Demo -> Demo/CompanyX </li>
 *     <li> - Parent tenant cannot have its own parent tenant </li>
 *     <li> - Zones in DefaultZone and znwTenantZones must match (if provided) </li>
 *     <li> - Tenant cannot have both metadata and parent tenant set </li>
 * </ul>
 */
public class TenantValidation extends LogicBlockBase {

    /**
     * Key names within the tenant document; validateZones reads them and has package access.
     */
    public static final String DEFAULT_ZONE_KEY = "DefaultZone";
    public static final String ZONES_SUBTABLE_KEY = "znwTenantZones";
    public static final String ZONE_KEY = "Zone";

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document tenantDoc = logicBlockInput.getInputRecordData();

        validateParentTenantPrefix(tenantDoc);
        validateNotBothMetadataAndParentTenant(tenantDoc);
        validateParentTenantDoesNotHaveParentTenant(tenantDoc);
        validateZones(tenantDoc);

        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(logicBlockInput.getInputRecordData())
                .build();
    }

    /**
     * This is a plain string prefix test. With ParentTenant "Demo", TenantID "Demo/CompanyX"
     * passes, while a null or absent TenantID fails.
     */
    private static void validateParentTenantPrefix(Document doc) throws NwSysTenantValidationException {
        String parentTenant = doc.getString("ParentTenant", "");

        if (StringUtils.isNotEmpty(parentTenant)) {
            String tenantId = doc.getString("TenantID");

            if (!StringUtils.startsWith(tenantId, parentTenant)) {
                throw new NwSysTenantValidationException(NwSysTenantValidationException.ErrorCode.NO_PARENT_TENANT_PREFIX);
            }
        }
    }

    /**
     * A blank string counts as unset, so the check fails only when both fields are non-empty.
     */
    private static void validateNotBothMetadataAndParentTenant(Document doc) throws NwSysTenantValidationException {
        String parentTenant = doc.getString("ParentTenant", "");
        String metadataTenant = doc.getString("MetadataTenant", "");

        if (StringUtils.isNotEmpty(parentTenant) && StringUtils.isNotEmpty(metadataTenant)) {
            throw new NwSysTenantValidationException(NwSysTenantValidationException.ErrorCode.BOTH_METADATA_AND_PARENT_TENANT);
        }
    }

    /**
     * Keeps the hierarchy one level deep: if Demo's own parent is set, no tenant may name Demo as
     * its parent.
     */
    private static void validateParentTenantDoesNotHaveParentTenant(Document doc) throws NwSysTenantValidationException {
        String parentTenantName = doc.getString("ParentTenant", "");

        if (StringUtils.isNotEmpty(parentTenantName)) {
            CloudTenants parentTenant;

            try {
                parentTenant = CloudTenants.createTenants(parentTenantName);
            } catch (NwException ex) {
                // A lookup failure is wrapped with the parent name and reported as a validation
                // error instead of the raw exception.
                throw new NwSysTenantValidationException(ex, true,
                        NwSysTenantValidationException.ErrorCode.ERROR_CREATING_CLOUD_TENANT, parentTenantName);
            }

            // If createTenants returns null, the check passes quietly rather than failing.
            if (parentTenant != null) {
                String parentTenantsParentTenant = parentTenant.getParentTenant();

                if (StringUtils.isNotEmpty(parentTenantsParentTenant)) {
                    throw new NwSysTenantValidationException(NwSysTenantValidationException.ErrorCode.PARENT_TENANT_HAS_PARENT,
                            parentTenantName, parentTenantsParentTenant);
                }
            }
        }
    }

    static void validateZones(Document doc) throws NwSysTenantValidationException {
        String defaultZone = doc.getString(DEFAULT_ZONE_KEY);
        List<Document> zones = doc.getDocumentList(ZONES_SUBTABLE_KEY);

        // A default zone without any zone subtable is rejected; with neither set, validation
        // passes.
        if (zones == null && StringUtils.isNotEmpty(defaultZone)) {
            throw new NwSysTenantValidationException(NwSysTenantValidationException.ErrorCode.DEFAULT_ZONE_MISSING_FROM_TENANT_ZONES, defaultZone);
        }
        if (zones != null) {
            // Collects the Zone values of the rows and requires the default zone to be one of
            // them. With rows A and B and default C, this throws.
            Set<String> tenantZones = zones.stream().map(zone -> zone.getString(ZONE_KEY)).collect(Collectors.toSet());
            if (!tenantZones.contains(defaultZone)) {
                throw new NwSysTenantValidationException(NwSysTenantValidationException.ErrorCode.DEFAULT_ZONE_MISSING_FROM_TENANT_ZONES, defaultZone);
            }
        }
    }
}
