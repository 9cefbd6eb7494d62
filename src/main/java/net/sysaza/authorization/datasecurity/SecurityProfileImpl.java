package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.TableLookupProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class SecurityProfileImpl implements SecurityProfile {
    /**
     * Null until an update check or hint request builds it; hasLessAccess compares only
     * sub-profiles that are non-null here.
     */
    @NwDataField(key = "UpdateProfile", type = NwDataFieldType.OBJECT)
    private UpdateSecurityProfile updateProfile;
    @NwDataField(key = "DeleteProfile", type = NwDataFieldType.OBJECT)
    private DeleteSecurityProfile deleteProfile;
    @NwDataField(key = "InsertProfile", type = NwDataFieldType.OBJECT)
    private InsertSecurityProfile insertProfile;

    @NwDataField(key = "Table", type = NwDataFieldType.TEXT)
    private String table;
    @NwDataField(key = "nwId", type = NwDataFieldType.TEXT)
    private String nwId;

    @NwDataField(key = "isDirty", type = NwDataFieldType.TRUEFALSE)
    private boolean isDirty;
    /**
     * Cache for getUserInterfaceHints. It has no NwDataField annotation, so a restored profile
     * starts with null and rebuilds it on first request.
     */
    private List<InterfaceHints> interfaceHints;

    //Constructor used by NwDataUtils
    public SecurityProfileImpl() {

    }

    protected SecurityProfileImpl(String table, String nwId) {
        this.table = table;
        this.nwId = nwId;
        this.updateProfile = null;
        this.deleteProfile = null;
        this.insertProfile = null;
        this.isDirty = true;
        this.interfaceHints = null;
    }

    /**
     * secProfile is cast to SecurityProfileImpl, so any other implementation fails with
     * ClassCastException. For each sub-profile this object holds, the matching one from secProfile
     * is compared, or a freshly built one when secProfile lacks it. The first one that reports
     * less access throws NO_LONGER_HAVE_ACCESS. Sub-profiles absent here are never compared.
     */
    public void hasLessAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull SecurityProfile secProfile, @NonNull Supplier<Document> liveRecordSupplier) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasLessAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasLessAccess!");
        Objects.requireNonNull(secProfile, "Error : secProfile is null in hasLessAccess!");
        Objects.requireNonNull(liveRecordSupplier, "Error : liveRecordSupplier is null in hasLessAccess!");
        if (!StringUtils.equals(bdm.getbdmName(), this.table)) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_BDM_PASSED_IN);
        }
        // Record id and table must both match this profile; otherwise the comparison is refused
        // before any sub-profile is built.
        if (!StringUtils.equals(this.nwId, ((SecurityProfileImpl) secProfile).getNwId())) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DIFFERENT_NWIDS);
        }
        if (!StringUtils.equals(this.table, ((SecurityProfileImpl) secProfile).getTable())) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.DIFFERENT_TABLES);
        }

        if (this.updateProfile != null) {
            UpdateSecurityProfile updateProfileToCheck = ((SecurityProfileImpl) secProfile).getUpdateProfile();
            if (updateProfileToCheck == null) {
                // The freshly built profile is used only for this comparison and is not stored
                // back into secProfile.
                updateProfileToCheck = UpdateSecurityProfile.buildNew(nwCtx, liveRecordSupplier, this.nwId, bdm);
            }
            if (this.updateProfile.hasLessAccessNew(updateProfileToCheck)) {
                throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NO_LONGER_HAVE_ACCESS);
            }
        }

        if (this.deleteProfile != null) {
            DeleteSecurityProfile deleteProfileToCheck = ((SecurityProfileImpl) secProfile).getDeleteProfile();
            if (deleteProfileToCheck == null) {
                deleteProfileToCheck = DeleteSecurityProfile.build(nwCtx, liveRecordSupplier, this.nwId, bdm);
            }
            if (this.deleteProfile.hasLessAccess(deleteProfileToCheck)) {
                throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NO_LONGER_HAVE_ACCESS);
            }
        }

        if (this.insertProfile != null) {
            InsertSecurityProfile insertProfileToCheck = ((SecurityProfileImpl) secProfile).getInsertProfile();
            if (insertProfileToCheck == null) {
                insertProfileToCheck = InsertSecurityProfile.build(nwCtx, bdm);
            }
            if (this.insertProfile.hasLessAccess(insertProfileToCheck)) {
                throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NO_LONGER_HAVE_ACCESS);
            }
        }
    }

    /**
     * Passes rowSecurityCheck as true, so the context's skip-row-security flag alone is enough to
     * bypass the check. Otherwise the result of the cached or newly built update profile decides,
     * and a denial names both nwId and table.
     */
    public void hasUpdateAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Supplier<Document> liveRecordSupplier) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasUpdateAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasUpdateAccess!");
        Objects.requireNonNull(liveRecordSupplier, "Error : liveRecordSupplier is null in hasUpdateAccess!");
        if (!StringUtils.equals(bdm.getbdmName(), this.table)) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_BDM_PASSED_IN);
        }
        if (skipSecurity(nwCtx, bdm, true)) {
            return;
        }
        if (!getUpdateHasAccess(nwCtx, bdm, liveRecordSupplier)) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_UPDATE_RECORD, this.nwId, this.table);
        }
    }

    private boolean getUpdateHasAccess(NwContext nwCtx, BdmProcessor bdm, Supplier<Document> liveRecordSupplier) throws NwException {
        if (updateProfile == null) {
            // Built once per profile instance; later calls reuse it instead of reading
            // liveRecordSupplier again.
            updateProfile = UpdateSecurityProfile.buildNew(nwCtx, liveRecordSupplier, this.nwId, bdm);
            isDirty = true;
        }
        return updateProfile.hasAccess();
    }

    /**
     * Same flow as hasUpdateAccess but backed by the delete sub-profile and its own error code.
     */
    public void hasDeleteAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Supplier<Document> liveRecordSupplier) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasDeleteAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasDeleteAccess!");
        Objects.requireNonNull(liveRecordSupplier, "Error : liveRecordSupplier is null in hasDeleteAccess!");
        if (!StringUtils.equals(bdm.getbdmName(), this.table)) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_BDM_PASSED_IN);
        }
        if (skipSecurity(nwCtx, bdm, true)) {
            return;
        }
        if (!getDeleteHasAccess(nwCtx, bdm, liveRecordSupplier)) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_DELETE_RECORD, this.nwId, this.table);
        }
    }

    private boolean getDeleteHasAccess(NwContext nwCtx, BdmProcessor bdm, Supplier<Document> liveRecordSupplier) throws NwException {
        if (deleteProfile == null) {
            deleteProfile = DeleteSecurityProfile.build(nwCtx, liveRecordSupplier, this.nwId, bdm);
            isDirty = true;
        }
        return deleteProfile.hasAccess();
    }

    /**
     * When security is skipped, the insert profile stays null, and skipInsertSecurity later
     * reports true. Otherwise the profile is built once and marked dirty.
     */
    public void trackSkipInsertSecurity(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in trackSkipInsertSecurity!");
        Objects.requireNonNull(bdm, "Error : bdm is null in trackSkipInsertSecurity!");
        if (skipSecurity(nwCtx, bdm, true)) {
            return;
        }
        if (insertProfile == null) {
            insertProfile = InsertSecurityProfile.build(nwCtx, bdm);
            isDirty = true;
        }
    }

    /**
     * Unlike the update and delete checks, this does not compare the processor name with the
     * stored table. It passes rowSecurityCheck as false, so skip-row-security alone does not
     * bypass it.
     */
    public void checkInsertRestrictedFields(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Document insertDoc) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in checkInsertRestrictedFields!");
        Objects.requireNonNull(bdm, "Error : bdm is null in checkInsertRestrictedFields!");
        Objects.requireNonNull(insertDoc, "Error : insertDoc is null in checkInsertRestrictedFields!");
        if (skipSecurity(nwCtx, bdm, false)) {
            return;
        }
        if (insertProfile == null) {
            insertProfile = InsertSecurityProfile.build(nwCtx, bdm);
            isDirty = true;
        }
        // The property defaults to true. Example: property false and forced log level off takes
        // the Old path, while either one true takes the New path, which also receives the table
        // name.
        boolean restrictedFieldErrors = ConfigProperties.getProperty(Boolean.class, "RestrictedFieldErrors", true) || nwCtx.isForceLoglevel();
        if (restrictedFieldErrors) {
            insertProfile.checkInsertRestrictedFieldsNew(insertDoc, bdm.getbdmName());
        } else {
            insertProfile.checkInsertRestrictedFieldsOld(insertDoc);
        }
    }

    public boolean skipInsertSecurity() {
        // True both when trackSkipInsertSecurity chose to skip and when no insert-related method
        // has run yet.
        return insertProfile == null;
    }

    public void checkUpdateRestrictedFields(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Supplier<Document> liveRecordSupplier, @NonNull Document updateDoc) throws NwException {
        // This path does no null checks and no skipSecurity test, unlike the other public checks.
        checkUpdateRestrictedFieldsNew(nwCtx, bdm, liveRecordSupplier, updateDoc);
    }

    public void updateCachedRecord(NwContext nwCtx, Document updateDoc) {
        // Uses the same flag rule as the insert check. With errors off, the cached record inside
        // the update profile is left unchanged.
        boolean restrictedFieldErrors = ConfigProperties.getProperty(Boolean.class, "RestrictedFieldErrors", true) || nwCtx.isForceLoglevel();
        if (!restrictedFieldErrors) {
            return;
        }
        if (updateProfile != null) {
            updateProfile.updateCachedRecord(updateDoc);
        }
    }

    /**
     * Builds the update profile if needed and hands it the same live record supplier for comparing
     * restricted fields.
     */
    public void checkUpdateRestrictedFieldsNew(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm, @NonNull Supplier<Document> liveRecordSupplier, @NonNull Document updateDoc) throws NwException {
        if (!StringUtils.equals(bdm.getbdmName(), this.table)) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_BDM_PASSED_IN);
        }
        if (updateProfile == null) {
            updateProfile = UpdateSecurityProfile.buildNew(nwCtx, liveRecordSupplier, this.nwId, bdm);
            isDirty = true;
        }
        updateProfile.checkRestrictedFieldsNew(nwCtx, bdm, updateDoc, liveRecordSupplier);
    }

    public boolean isDirty() {
        return isDirty;
    }

    public Document toDocument() throws NwSysDataUtilsException {
        // The flag is reset before serializing, so the produced document itself stores isDirty as
        // false.
        this.isDirty = false;
        return NwDataUtils.objectToDocument(this);
    }

    @Override
    public List<InterfaceHints> getUserInterfaceHints(NwContext nwCtx, BdmProcessor bdm, Supplier<Document> liveRecordSupplier) throws NwException {
        if (bdm.isJoin() || skipSecurity(nwCtx, bdm, false)) {
            return Collections.emptyList();
        }
        if (interfaceHints == null) {
            if (updateProfile != null) {
                interfaceHints = buildInterfaceHintsFromUpdateProfile(nwCtx, bdm);
            } else {
                interfaceHints = buildInterfaceHints(nwCtx, bdm, nwId, liveRecordSupplier);
            }
        }
        return interfaceHints;
    }

    @Override
    public List<String> getUpdateRestrictedFields(BdmProcessor bdm, NwContext nwCtx) {
        if (skipSecurity(nwCtx, bdm, false)) {
            return Collections.emptyList();
        }
        Objects.requireNonNull(updateProfile, "Update profile is null in getUpdateRestrictedFields!");
        return updateProfile.getRestrictedFields(nwCtx);
    }

    /**
     * A denied update yields a single DisableApp hint for the whole table. Otherwise the result
     * holds one DisableField hint per restricted field that survives the dictionary filter.
     */
    private List<InterfaceHints> buildInterfaceHintsFromUpdateProfile(NwContext nwCtx, BdmProcessor bdm) throws NwException {
        ArrayList<InterfaceHints> result = new ArrayList<>();
        if (!updateProfile.hasAccess()) {
            InterfaceHints interfaceHint = buildDisableAppUIHint(this.table);
            result.add(interfaceHint);
        } else {
            List<String> updateRestrictedFields = updateProfile.getRestrictedFields(nwCtx);
            result.addAll(buildDisableFieldUIHints(nwCtx, bdm, updateRestrictedFields));
        }
        return result;
    }

    private static InterfaceHints buildDisableAppUIHint(String table) {
        return new InterfaceHints.Builder()
            .setSchema(table)
            .addHintType("DisableApp").build();
    }

    /**
     * Fields missing from the processor's dictionary are dropped. A Schema Lookup field is dropped
     * when it has no lookup entry or its lookup table name is empty. Otherwise a processor for the
     * related table is created to find the primary type-ahead field.
     */
    private static List<InterfaceHints> buildDisableFieldUIHints(NwContext nwCtx, BdmProcessor bdm,
        List<String> updateRestrictedFields) throws NwException {
        List<InterfaceHints> result = new ArrayList<>();
        for (String field : updateRestrictedFields) {
            String fieldName = field;
            if (bdm.getDictItems().get(fieldName) == null) {
                continue;
            }

            // Lookup fields are disabled through their primary type-ahead field
            if (StringUtils.equals(bdm.getDictItems().get(fieldName).getType(),
                "Schema Lookup")) {
                if (bdm.getSchemaLookupList().get(fieldName) == null || StringUtils
                    .isEmpty(bdm.getSchemaLookupList().get(fieldName).getTable())) {
                    continue;
                }
                BdmProcessor relatedTableBdm = BdmProcessor
                    .createBdmProcessor(nwCtx, bdm.getSchemaLookupList().get(fieldName).getTable());
                String lookupField = TableLookupProcessor
                    .getPrimaryTypeAheadField(bdm, relatedTableBdm, fieldName);
                // Example: lookup field Customer whose related table's primary type-ahead field is
                // Name produces the hint field Customer_Name.
                fieldName = fieldName + "_" + lookupField;
            }
            result.add(new InterfaceHints.Builder()
                .setSchema(bdm.getbdmName())
                .setField(fieldName)
                .addHintType(
                    "DisableField").build());
        }
        return result;
    }

    /**
     * Public static entry that repeats the join and skip test, because it can be called without
     * going through getUserInterfaceHints. It asks the context's permission role directly instead
     * of a cached update profile. liveRecordSupplier is invoked to read the record's
     * znwWorkflowInstance subdocument.
     */
    public static List<InterfaceHints> buildInterfaceHints(NwContext nwCtx, BdmProcessor bdm,
        String nwId, Supplier<Document> liveRecordSupplier)
        throws NwException {
        ArrayList<InterfaceHints> result = new ArrayList<>();
        if (bdm.isJoin() || skipSecurity(nwCtx, bdm, false)) {
            return result;
        }
        if (!nwCtx.getPermRole().hasUpdateAccess(nwCtx, liveRecordSupplier, nwId, bdm)) {
            InterfaceHints interfaceHint = buildDisableAppUIHint(bdm.getbdmName());
            result.add(interfaceHint);
        } else {
            // The HashSet removes duplicates by RestrictedField equality. The resulting list
            // therefore follows set iteration order, not the order the role returned.
            Set<RestrictedField> updateRestrictedFields = new HashSet<>(nwCtx.getPermRole()
                .getRestrictedFields(nwCtx, bdm.getbdmName(), bdm, 1,
                    liveRecordSupplier.get().getDocument("znwWorkflowInstance")));
            List<String> updateRestrictedFieldStringSet = SecurityProfileImpl
                .convertSetOfRestrictedFieldsToListOfStrings(updateRestrictedFields);
            result.addAll(buildDisableFieldUIHints(nwCtx, bdm, updateRestrictedFieldStringSet));
        }
        return result;
    }

    /**
     * Maps each restricted field to its filter data item name; duplicates among the names are not
     * removed.
     */
    private static List<String> convertSetOfRestrictedFieldsToListOfStrings(
        Set<RestrictedField> restrictedFieldSet) {
        List<String> restrictedFieldStringSet = new ArrayList<>();
        for (RestrictedField restrictedField : restrictedFieldSet) {
            restrictedFieldStringSet.add(restrictedField.getFilterDataItemName());
        }
        return restrictedFieldStringSet;
    }

    /**
     * These private getters serve hasLessAccess when it reads the other profile.
     */
    private UpdateSecurityProfile getUpdateProfile() {
        return updateProfile;
    }

    private DeleteSecurityProfile getDeleteProfile() {
        return deleteProfile;
    }

    private InsertSecurityProfile getInsertProfile() {
        return insertProfile;
    }

    private String getNwId() {
        return nwId;
    }

    private String getTable() {
        return table;
    }

    /**
     * Since && binds tighter than ||, AlwaysSecured cancels the row skip, full-access update,
     * workflow auto handler, SkipRestrictions and NeverSecured reasons, but not
     * shouldSkipAllSecurity. Example: NeverSecured and AlwaysSecured both true with no skip-all
     * gives false here, and the dev-zone test decides.
     */
    public static boolean skipSecurity(NwContext nwCtx, BdmProcessor bdm,
        boolean rowSecurityCheck) {
        if (((nwCtx.isSkipRowSecurity() && rowSecurityCheck) || nwCtx.getFullAccessUpdate()
            || nwCtx.isWorkflowAutoHandler() || skipAllRestrictions(nwCtx)
            || bdm.getNeverSecured())
            && !bdm.getAlwaysSecured() || nwCtx.shouldSkipAllSecurity())  {
            return true;
        }

        // Dev-zone tenant tables are skipped even when the processor is marked always secured.
        return nwCtx.getZoneData().getDevZone(nwCtx) && bdm.getBdmType() == BdmType.TENANT;
    }

    public static boolean skipAllRestrictions(NwContext nwCtx) {
        // Context property that defaults to false when unset.
        return nwCtx.getProperty(Boolean.class, "SkipRestrictions", false);
    }
}
