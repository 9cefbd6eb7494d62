/*
 * Decides whether a record is visible to the current user by organisational unit. getAllowedOrgs
 * builds the set of permitted unit ids from the user's units on the context. When applyHierarchy
 * is set, it widens them through the CompanyStructureFlat tenant data and caches the result on the
 * context. hasAccess then tests the record's filter field against that set. Instances are plain
 * value objects compared by their two flags and can be interned to share one canonical copy.
 */
package net.sysaza.authorization.datasecurity;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InternPool;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

final class UserOrgSecurityAccess {

    /**
     * Because equality depends only on the two booleans, interning leaves at most four distinct
     * canonical instances.
     */
    private static final InternPool<UserOrgSecurityAccess> INTERN_POOL = new InternPool<>();
    /**
     * Field-type map passed to the metadata query, typing the OrganizationalUnit lookup key as a
     * schema lookup.
     */
    private static final Map<String, NwDataFieldType> permissionsFieldTypes = Map.of("OrganizationalUnit",
            NwDataFieldType.SCHEMA_LOOKUP);

    private final boolean userOrgAccess;
    private final boolean applyHierarchy;

    public UserOrgSecurityAccess() {
        this(false, false);
    }

    public UserOrgSecurityAccess(final boolean userOrgAccess, final boolean applyHierarchy) {
        this.userOrgAccess = userOrgAccess;
        this.applyHierarchy = applyHierarchy;
    }

    public boolean isUserOrgAccess() {
        return userOrgAccess;
    }

    public boolean isApplyHierarchy() {
        return applyHierarchy;
    }

    /**
     * Grants access only when org access is enabled and the record's filter field holds a
     * non-empty id found in the allowed set; a missing or empty field, or a disabled flag, yields
     * false.
     */
    public boolean hasAccess(final NwContext nwCtx, final String filterField, final Document record) throws NwException {
        if (userOrgAccess) {
            final Set<String> orgNwIds = getAllowedOrgs(nwCtx);
            return !StringUtils.isEmpty(record.getString(filterField)) && orgNwIds.contains(record.getString(filterField));
        }
        return false;
    }

    /**
     * Returns an empty set when org access is off or the context has no user orgs.
     */
    Set<String> getAllowedOrgs(final NwContext nwCtx) throws NwException {
        Set<String> result = new HashSet<>();
        if(!userOrgAccess || nwCtx.getUserOrgs()==null || nwCtx.getUserOrgs().isEmpty()) {
            return result;
        }
        if (applyHierarchy) {
            // The expanded hierarchy is cached on the context
            if (nwCtx.getOrgUnitHierarchy()==null || nwCtx.getOrgUnitHierarchy().isEmpty()) {
                result = expandOrgs(nwCtx, nwCtx.getUserOrgs());
                nwCtx.setOrgUnitHierarchy(result);
            }
            else {
                result = nwCtx.getOrgUnitHierarchy();
            }
        }
        else {
            // Without hierarchy the user's own units are copied unchanged into the new set.
            result.addAll(nwCtx.getUserOrgs());
        }
        return result;
    }

    /**
     * Queries CompanyStructureFlat once per non-empty unit id and gathers every non-empty
     * AssociatedOrganizationalUnit. An input unit appears in the result only if some row lists it
     * as associated.
     */
    private static Set<String> expandOrgs(final NwContext nwCtx, final Set<String> allowedOrgUnits) throws NwException {
        final Set<String> orgUnits = new HashSet<>();
        for (final String orgUnit : allowedOrgUnits) {
            if (StringUtils.isEmpty(orgUnit)) {
                continue;
            }
            // try-with-resources closes each query before the next unit is looked up.
            try (final MetadataQuery nwquery = new MetadataQuery()) {
                nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "CompanyStructureFlat", "OrganizationalUnit", orgUnit, BdmType.TENANT,
                        permissionsFieldTypes);
                while (nwquery.hasNext()) {
                    final Document companyStrucRec = nwquery.getNextDocument();
                    if (companyStrucRec != null && !StringUtils.isEmpty(companyStrucRec.getString("AssociatedOrganizationalUnit"))) {
                        orgUnits.add(companyStrucRec.getString("AssociatedOrganizationalUnit"));
                    }
                }
            }
        }
        return orgUnits;
    }

    UserOrgSecurityAccess intern() {
        return INTERN_POOL.intern(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserOrgSecurityAccess)) {
            return false;
        }
        final UserOrgSecurityAccess that = (UserOrgSecurityAccess) o;
        return userOrgAccess == that.userOrgAccess && applyHierarchy == that.applyHierarchy;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userOrgAccess, applyHierarchy);
    }

}
