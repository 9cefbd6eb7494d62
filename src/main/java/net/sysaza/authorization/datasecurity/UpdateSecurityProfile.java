/*
 * Decides which fields of a record a caller may change in an update, and enforces that on the
 * incoming update document. buildNew collects the caller's update right, the role's security
 * restricted fields with their mask settings, and the locked, workflow and cube restricted fields.
 * It splits each set into blob and non-blob names by data item type and snapshots the live values
 * of the non-blob fields. checkRestrictedFieldsNew then compares each restricted field in the
 * update with that snapshot: it drops blob fields and masked values from the update and throws an
 * authorization exception when a restricted value differs. The comparison walks nested documents
 * by value type, down to a fixed depth.
 */
package net.sysaza.authorization.datasecurity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.RestrictedField;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holds one caller's restrictions for updating one record; the annotated fields are its serialized
 * form, and the private constructor is filled only by buildNew.
 */
@NwDataEnabled
public class UpdateSecurityProfile {
    /**
     * Deepest nesting hasRestrictedFieldChanged accepts: a top-level field is level 0 and each
     * nested document adds one, so a value inside a sixth nested document raises
     * MAX_RECURSION_LEVEL_REACHED.
     */
    public static final int MAX_RECURSION_LEVEL = 5;
    /**
     * Data item types whose restricted fields are never compared: they go to the blob lists and
     * are simply stripped from the update record.
     */
    protected static final List<DataItemType> BLOB_DATAITEM = List.of(DataItemType.Picture, DataItemType.TextEditor, DataItemType.Subtable, DataItemType.Object);

    /**
     * Result of the role's update-access check for this record; both hasLessAccess methods compare
     * it between profiles.
     */
    @NwDataField(key = "HasAccess", type = NwDataFieldType.TRUEFALSE, required = true)
    private boolean hasAccess;

    /**
     * Security restricted non-blob fields with their mask settings; their update values are
     * compared with the live snapshot, except masked values, which are removed instead.
     */
    @NwDataField(key = "RestrictedFieldsSet", required = true)
    private List<SecurityRestrictedField> restrictedFields;

    /**
     * Locked, workflow and cube restricted non-blob names, compared strictly with no mask
     * handling; the three sources are appended without merging, so a name can appear more than
     * once.
     */
    @NwDataField(key = "NonSecurityRestrictedFieldsSet", type = NwDataFieldType.MULTISELECT_TEXT, required = false)
    private List<String> nonSecurityRestrictedFields;

    /**
     * Security restricted fields of blob types, removed from the update record rather than
     * compared.
     */
    @NwDataField(key = "BlobRestrictedFieldsSet", type = NwDataFieldType.MULTISELECT_TEXT, required = false)
    private List<String> blobRestrictedFields;

    /**
     * Non-security restricted fields of blob types, likewise removed from the update rather than
     * compared.
     */
    @NwDataField(key = "NonSecurityBlobRestrictedFieldsSet", type = NwDataFieldType.MULTISELECT_TEXT, required = false)
    private List<String> nonSecurityBlobRestrictedFields;

    /**
     * Snapshot of the live record's values for every non-blob restricted name, both security and
     * non-security, keyed by field name; a name absent from the live record maps to null.
     */
    @NwDataField(key = "LiveRecordRestrictedFieldValues", type = NwDataFieldType.OBJECT, required = false)
    private Document liveRecordRestrictedFieldValues;

    public static List<DataItemType> getBlobDataItemList() {
        return BLOB_DATAITEM;
    }

    /**
     * Leaves every field unset, so all lists and the snapshot are null until they are populated.
     */
    public UpdateSecurityProfile() {

    }

    /**
     * restrictedFields must not be null; the other arguments are marked nullable, but buildNew
     * always passes newly built lists and a new snapshot document.
     */
    private UpdateSecurityProfile(boolean hasAccess, @NonNull List<SecurityRestrictedField> restrictedFields, @Nullable List<String> blobRestrictedFields, @Nullable List<String> nonSecurityRestrictedFields, @Nullable List<String> nonSecurityBlobRestrictedFields, @Nullable Document liveRecordRestrictedFieldValues) {
        Objects.requireNonNull(restrictedFields, "Error : restrictedFields is null in MutationSecurityProfile!");
        this.hasAccess = hasAccess;
        this.restrictedFields = restrictedFields;
        this.blobRestrictedFields = blobRestrictedFields;
        this.nonSecurityRestrictedFields = nonSecurityRestrictedFields;
        this.nonSecurityBlobRestrictedFields = nonSecurityBlobRestrictedFields;
        this.liveRecordRestrictedFieldValues = liveRecordRestrictedFieldValues;
    }

    /**
     * Projects the security restricted fields to their names in list order, building a new list on
     * each call so callers can modify it.
     */
    public List<String> getRestrictedFieldNames() {
        List<String> result = new ArrayList<>();

        for (SecurityRestrictedField updateRestrictedField : restrictedFields) {
            result.add(updateRestrictedField.getFieldName());
        }

        return result;
    }

    /**
     * Copies the value of each security restricted field that the given document contains into the
     * snapshot, so a later check compares with those values; non-security names are not refreshed
     * here.
     */
    protected void updateCachedRecord(final Document updateDoc) {
        for (String restrictedField : getRestrictedFieldNames()) {
            if (updateDoc.containsKey(restrictedField)) {
                liveRecordRestrictedFieldValues.put(restrictedField,
                        updateDoc.get(restrictedField));
            }
        }
    }

    /**
     * Returns true when the given profile is more restrictive in any way: it lacks update access
     * that this one has, or one of its four lists holds an entry this profile's list lacks.
     * Example: this restricts {A} and the other restricts {A, B}; B is missing here, so the result
     * is true, while the reverse call returns false if the remaining checks match.
     * SecurityRestrictedField equality includes mask settings, so the same name with a different
     * mask also counts.
     */
    protected boolean hasLessAccessNew(final @NonNull UpdateSecurityProfile updateSecurityProfile) {
        Objects.requireNonNull(updateSecurityProfile, "Error : updateSecurityProfile is null in hasLessAccess!");

        if (hasAccess && !updateSecurityProfile.hasAccess) {
            return true;
        }
        if (!restrictedFields.containsAll(updateSecurityProfile.restrictedFields)) {
            return true;
        }
        if (!blobRestrictedFields.containsAll(updateSecurityProfile.blobRestrictedFields)) {
            return true;
        }
        if (!nonSecurityRestrictedFields.containsAll(updateSecurityProfile.nonSecurityRestrictedFields)) {
            return true;
        }
        return !nonSecurityBlobRestrictedFields.containsAll(updateSecurityProfile.nonSecurityBlobRestrictedFields);
    }

    /**
     * Same test limited to the access flag and the security restricted fields; the blob and
     * non-security lists play no part.
     */
    protected boolean hasLessAccessOld(final @NonNull UpdateSecurityProfile updateSecurityProfile) {
        Objects.requireNonNull(updateSecurityProfile, "Error : updateSecurityProfile is null in hasLessAccess!");

        if (hasAccess && !updateSecurityProfile.hasAccess) {
            return true;
        }

        return !restrictedFields.containsAll(updateSecurityProfile.restrictedFields);
    }

    protected boolean hasAccess() {
        return hasAccess;
    }

    /**
     * Enforces the profile on an update record by mutating it: a restricted field whose value
     * differs from the live value throws, while blob fields and masked values are removed so they
     * are not written.
     */
    protected void checkRestrictedFieldsNew(NwContext nwCtx, BdmProcessor bdm, @NonNull Document record, Supplier<Document> liveRecordSupplier) throws NwSysAuthorizationException {
        Document liveRecordRestrictedFieldValuesTemp = null;

        // The snapshot from buildNew is preferred; the supplier is consulted only when no snapshot
        // is present.
        if (liveRecordRestrictedFieldValues == null) {
            liveRecordRestrictedFieldValuesTemp = liveRecordSupplier.get();
        } else {
            liveRecordRestrictedFieldValuesTemp = liveRecordRestrictedFieldValues;
        }

        Objects.requireNonNull(record, "Error : record is null in checkRestrictedFields!");

        // Security masking, comparison and blob removal are bypassed when skipSecurity says so;
        // the locked, workflow and cube checks below depend only on skipAllRestrictions, so they
        // still apply to a caller that skips security.
        if (!SecurityProfileImpl.skipSecurity(nwCtx, bdm, false)) {
            for (SecurityRestrictedField restrictedField : restrictedFields) {
                checkSecurityRestrictedField(restrictedField, record, liveRecordRestrictedFieldValuesTemp, bdm);
            }

            for (final String blobRestrictedField : blobRestrictedFields) {
                record.remove(blobRestrictedField);
            }
        }

        if (!SecurityProfileImpl.skipAllRestrictions(nwCtx)) {
            for (final String restrictedField : nonSecurityRestrictedFields) {
                checkRestrictedField(liveRecordRestrictedFieldValuesTemp, record, restrictedField, bdm.getbdmName());
            }

            for (final String blobRestrictedField : nonSecurityBlobRestrictedFields) {
                record.remove(blobRestrictedField);
            }
        }
    }

    /**
     * The field is first tested for holding only the mask of its live value; if it does, the field
     * is dropped from the update rather than compared. Otherwise any difference from the live
     * value throws RESTRICTED_FIELD_UPDATED.
     */
    public static void checkSecurityRestrictedField(final SecurityRestrictedField restrictedField, final Document record, final Document liveRecordRestrictedFieldValuesTemp, final BdmProcessor bdm) throws NwSysAuthorizationException {
        boolean hasFieldBeenMask = false;
        if (restrictedField.partialMask || !StringUtils.isEmpty(restrictedField.maskValue)) {
            hasFieldBeenMask = checkIfFieldHasBeenMasked(restrictedField, record, liveRecordRestrictedFieldValuesTemp);
        }

        if (!hasFieldBeenMask) {
            checkRestrictedField(liveRecordRestrictedFieldValuesTemp, record, restrictedField.getFieldName(), bdm.getbdmName());
        } else {
            record.remove(restrictedField.getFieldName());
        }
    }

    /**
     * Returns true only when the live value is a String and the update holds its mask. With a
     * partial mask the update must be "*" plus the live value's last four characters, and both
     * strings must be longer than four characters: live "123456789" with update "*6789" matches.
     * With a full mask the update must equal maskValue exactly.
     */
    public static boolean checkIfFieldHasBeenMasked(final SecurityRestrictedField restrictedField, final Document record, final Document liveRecordRestrictedFieldValuesTemp) {
        if (!(liveRecordRestrictedFieldValuesTemp.get(restrictedField.getFieldName()) instanceof String)) {
            return false;
        }

        if (restrictedField.partialMask && record.get(restrictedField.getFieldName()) instanceof String && record.getString(restrictedField.getFieldName()).length() > 4) {
            String liveRecordValue = liveRecordRestrictedFieldValuesTemp.getString(restrictedField.getFieldName());
            return !StringUtils.isEmpty(liveRecordValue) && liveRecordValue.length() > 4 && StringUtils.equals("*" + liveRecordValue.substring(liveRecordValue.length() - 4), record.getString(restrictedField.getFieldName()));
        } else if (!StringUtils.isEmpty(restrictedField.maskValue)) {
            return StringUtils.equals((String) record.get(restrictedField.getFieldName()), restrictedField.maskValue);
        }

        return false;
    }

    /**
     * Besides throwing on a change, the comparison may remove the field from the update when the
     * two values differ only as null versus empty string or null versus false.
     */
    public static void checkRestrictedField(final Document liveRecord, final Document updatedRecord, final String restrictedField, final String table) throws NwSysAuthorizationException {
        Objects.requireNonNull(liveRecord, "liveRecord is null in checkRestrictedField");
        Objects.requireNonNull(updatedRecord, "updatedRecord is null in checkRestrictedField");
        Objects.requireNonNull(restrictedField, "restrictedField is null in checkRestrictedField");

        if (hasRestrictedFieldChanged(liveRecord, updatedRecord, restrictedField, table, 0)) {
            // The trace message is built lazily, and the NwException is created only so the
            // current stack trace appears in the log.
            NwServerLogger.trace(() -> "RESTRICTED FIELDS ERROR : cannot update restricted field :  " + restrictedField + " on table : " + table + "\n" + NwExceptionUtils.prettyStackTrace(new NwException(NwExceptionErrorCode.DEFAULT)));
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.RESTRICTED_FIELD_UPDATED, restrictedField, table);
        }
    }

    /**
     * A field absent from the update, or one of the two system fields named below, counts as
     * unchanged. Null pairs are resolved next; after that the live value's type selects the
     * comparer, and any other live type throws UNSUPPORTED_FIELD_TYPE.
     */
    private static boolean hasRestrictedFieldChanged(final Document liveRecord, final Document updatedRecord,
                                                     final String restrictedField, final String table, int recursionLevel) throws NwSysAuthorizationException {
        if (recursionLevel > MAX_RECURSION_LEVEL) {
            // Nested documents are only compared down to a limited depth
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.MAX_RECURSION_LEVEL_REACHED, table);
        }

        Objects.requireNonNull(liveRecord, "liveRecord is null in hasRestrictedFieldChanged");
        Objects.requireNonNull(updatedRecord, "updatedRecord is null in hasRestrictedFieldChanged");
        Objects.requireNonNull(restrictedField, "restrictedField is null in hasRestrictedFieldChanged");

        // exclude system fields
        if (!updatedRecord.containsKey(restrictedField) || StringUtils.equalsAnyIgnoreCase(restrictedField, "nwCreatedDate", "nwLastModifiedDate")) {
            return false;
        }
        // some of the restricted fields could be null
        final Object liveRecordValue = liveRecord.get(restrictedField);
        final Object updatedRecordValue = updatedRecord.get(restrictedField);

        // return false since they are both null
        if (liveRecordValue == null && updatedRecordValue == null) {
            return false;
        }

        // one is not null and the other is
        if (liveRecordValue == null || updatedRecordValue == null) {
            // if they are both strings and one is null and the other is an empty string, then no change has been made to the restricted field.
            if (areBothValuesStringsAndAreTheyBothEmptyStrings(liveRecordValue, updatedRecordValue)) {
                // Example: live null and update "" means no change, and the field is removed so
                // the update leaves the stored value as it is.
                updatedRecord.remove(restrictedField);

                return false;
            }

            // Example: live false and update null also means no change, and the field is removed
            // from the update.
            if (areTheValuesEitherNullOrFalse(liveRecordValue, updatedRecordValue)) {
                updatedRecord.remove(restrictedField);

                return false;
            }

            // One side is null and the other holds a real value, for example live null and update
            // 5, which counts as a change.
            return true;
        }

        // Both values are non-null; more detailed checks are done for each datatype below.
        if (liveRecordValue instanceof Document) {
            // A nested document leads back into this method for each of its keys, one level
            // deeper.
            return hasDocumentChanged((Document) liveRecordValue, updatedRecordValue, table, recursionLevel);
        } else if (liveRecordValue instanceof Number) {
            return hasNumberChanged((Number) liveRecordValue, updatedRecordValue);
        } else if (liveRecordValue instanceof String) {
            return hasStringChanged((String) liveRecordValue, updatedRecordValue);
        } else if (liveRecordValue instanceof Boolean) {
            return hasBooleanChanged((Boolean) liveRecordValue, updatedRecordValue);
        } else if (liveRecordValue instanceof List) {
            return hasListChanged((List<?>) liveRecordValue, updatedRecordValue);
        } else {
            NwServerLogger.trace(() -> "RESTRICTED FIELDS ERROR : unsupported restricted field type. Restricted field : " + restrictedField + " on table : " + table);
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.UNSUPPORTED_FIELD_TYPE, restrictedField);
        }
    }

    /**
     * With one side already known to be null, this is true only when the other side is null or "";
     * the casts cannot fail because each value was just checked to be a String or null.
     */
    private static boolean areBothValuesStringsAndAreTheyBothEmptyStrings(final Object liveRecordValue, final Object updatedRecordValue) {
        return (liveRecordValue instanceof String || liveRecordValue == null) && (updatedRecordValue instanceof String || updatedRecordValue == null) && StringUtils.isEmpty((String) liveRecordValue) && StringUtils.isEmpty((String) updatedRecordValue);
    }

    /**
     * True when each side is null or Boolean.FALSE, so null and false are treated as equal.
     */
    private static boolean areTheValuesEitherNullOrFalse(final Object liveRecordValue, final Object updatedRecordValue) {
        final boolean liveRecordValueIsFalse = liveRecordValue instanceof Boolean && !(Boolean) liveRecordValue;
        final boolean updatedRecordValueIsFalse = updatedRecordValue instanceof Boolean && !(Boolean) updatedRecordValue;

        return (liveRecordValueIsFalse || liveRecordValue == null) && (updatedRecordValueIsFalse || updatedRecordValue == null);
    }

    /**
     * Multi-select comparison that ignores order: after the size check, every live entry must
     * appear in the update and every update entry must appear in the live list, so ["a","b"]
     * against ["b","a"] is unchanged. A non-String entry throws INVALID_MULTI_SELECT when it is
     * reached; entries after the first difference are not inspected.
     */
    private static boolean hasListChanged(final List<?> liveRecordValue, final Object updatedRecordValue) throws NwSysAuthorizationException {
        // The live value was a list which is only available for multi select but the updated value wasn't.
        if (!(updatedRecordValue instanceof List)) {
            return true;
        }

        // The listSize has changed. Let's return true now instead of checking the list individually
        if (liveRecordValue.size() != ((List<?>) updatedRecordValue).size()) {
            return true;
        }

        for (Object liveRecord : liveRecordValue) {
            if (!(liveRecord instanceof String)) {
                throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_MULTI_SELECT);
            }

            if (!((List<?>) updatedRecordValue).contains(liveRecord)) {
                return true;
            }
        }

        for (Object updateRecord : (List<?>) updatedRecordValue) {
            if (!(updateRecord instanceof String)) {
                throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_MULTI_SELECT);
            }

            if (!liveRecordValue.contains(updateRecord)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasBooleanChanged(final Boolean liveRecordValue, final Object updatedRecordValue) {
        // A value of another type counts as a change.
        if (!(updatedRecordValue instanceof Boolean)) {
            return true;
        }

        // Boolean.equals compares the wrapped values, so two distinct TRUE objects are still
        // equal.
        return !liveRecordValue.equals(updatedRecordValue);
    }

    private static boolean hasStringChanged(final String liveRecordValue, final Object updatedRecordValue) {
        // A value of another type counts as a change.
        if (!(updatedRecordValue instanceof String)) {
            return true;
        }

        // StringUtils.equals is case-sensitive, so "Abc" against "abc" counts as a change.
        return !StringUtils.equals(liveRecordValue, (String) updatedRecordValue);
    }

    private static boolean hasNumberChanged(final Number liveRecordValue, final Object updatedRecordValue) {
        // A value of another type counts as a change.
        if (!(updatedRecordValue instanceof Number)) {
            return true;
        }

        // Both numbers pass through double into BigDecimal.valueOf, so equal values of different
        // numeric types match: Integer 5 and Double 5.0 both become 5.0.
        final BigDecimal liveBigDecVal = BigDecimal.valueOf(liveRecordValue.doubleValue());
        final BigDecimal updBigDecVal = BigDecimal.valueOf(((Number) updatedRecordValue).doubleValue());

        return !liveBigDecVal.equals(updBigDecVal);
    }

    /**
     * recursionLevel is incremented before any nested key is compared; that incremented level is
     * what hasRestrictedFieldChanged tests against MAX_RECURSION_LEVEL.
     */
    private static boolean hasDocumentChanged(final Document liveRecordValue, final Object updatedRecordValue, final String table, int recursionLevel) throws NwSysAuthorizationException {
        recursionLevel++;

        // A value of another type counts as a change.
        if (!(updatedRecordValue instanceof Document)) {
            return true;
        }

        // A live document with a non-empty CurrencyCode is compared as a whole currency object
        // through NwCurrencyObject.equals; if either side fails to convert, the failure is logged
        // and treated as a change.
        if (StringUtils.isNotEmpty(liveRecordValue.getString("CurrencyCode")) && updatedRecordValue instanceof Document) {
            // The field updated, is a currency value. We need to create a currency object to compare both.
            NwCurrencyObject liveObj;

            try {
                liveObj = NwDataUtils.documentToObject(NwCurrencyObject.class, liveRecordValue);
            } catch (final NwSysDataUtilsException e) {
                NwServerLogger.error(() -> "Error comparing restricted currency field in table: " + table);
                return true;
            }

            NwCurrencyObject updObj;
            try {
                updObj = NwDataUtils.documentToObject(NwCurrencyObject.class, (Document) updatedRecordValue);
            } catch (final NwSysDataUtilsException e) {
                NwServerLogger.error(() -> "Error comparing restricted currency field in table: " + table);
                return true;
            }

            return !liveObj.equals(updObj);
        }

        // check for keys that have been removed
        for (final String key : liveRecordValue.keySet()) {
            // if the updated record does not have a key, then it has been updated.
            if (!((Document) updatedRecordValue).containsKey(key)) {
                return true;
            }
        }

        // check for keys that have been added
        for (Map.Entry<String, Object> entry : new ArrayList<>(((Document) updatedRecordValue).entrySet())) {
            final String key = entry.getKey();

            // if the live record does not have a key, then it has been updated.
            if (!liveRecordValue.containsKey(key)) {
                return true;
            }

            final boolean changed = hasRestrictedFieldChanged(liveRecordValue, (Document) updatedRecordValue, entry.getKey(), table, recursionLevel);

            if (changed) {
                return true;
            }
        }

        return false;
    }


    /**
     * Strips every security restricted name from the record without comparing values, so those
     * fields are never updated; the blob and non-security lists are ignored.
     */
    protected void checkRestrictedFieldsOld(final Document record) {
        Objects.requireNonNull(record, "Error : record is null in checkRestrictedFields!");
        for (final String restrictedField : getRestrictedFieldNames()) {
            record.remove(restrictedField);
        }
    }

    /**
     * Builds the profile for one record in a fixed order: update access from the role, then the
     * live record from the supplier, which must not return null, then both restriction sets, then
     * the value snapshot. Role lookups, data mapping and the workflow checks can throw
     * NwException.
     */
    protected static UpdateSecurityProfile buildNew(final NwContext nwCtx,
                                            final Supplier<Document> liveRecordSupplier,
                                            final String nwId,
                                            final BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(bdm, "Error : Bdm is null in when trying to build an UpdateSecurityProfile!");
        Objects.requireNonNull(liveRecordSupplier, "Error : liveRecordSupplier is null in when trying to build an UpdateSecurityProfile!");
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in when trying to build an UpdateSecurityProfile!");

        final boolean hasAccess = nwCtx.getPermRole().hasUpdateAccess(nwCtx, liveRecordSupplier, nwId, bdm);

        final Document liveRecord = liveRecordSupplier.get();
        Objects.requireNonNull(liveRecord, "Error : liveRecord is null in when trying to build an UpdateSecurityProfile! The liveRecordSupplier returned a null record!");

        final SecurityRestrictedFieldsLists securityRestrictedFieldLists = buildSecurityRestrictedFields(nwCtx, bdm, liveRecord);
        final NonSecurityRestrictedFieldsLists nonSecurityRestrictedFieldLists = buildNonSecurityRestrictedFields(nwCtx, bdm, liveRecord);

        // The snapshot covers only non-blob names, because blob fields are stripped rather than
        // compared.
        final Document liveRecordRestrictedFieldValues = buildLiveRecordRestrictedFieldValuesDoc(securityRestrictedFieldLists.getRestrictedFieldNames(), nonSecurityRestrictedFieldLists.getRestrictedFields(), liveRecord);

        return new UpdateSecurityProfile(hasAccess,
                securityRestrictedFieldLists.getRestrictedFields(),
                securityRestrictedFieldLists.getBlobRestrictedFields(),
                nonSecurityRestrictedFieldLists.getRestrictedFields(),
                nonSecurityRestrictedFieldLists.getBlobRestrictedFields(),
                liveRecordRestrictedFieldValues);
    }

    /**
     * Security names are written first and non-security names second; a name in both is simply
     * written twice with the same live value.
     */
    private static Document buildLiveRecordRestrictedFieldValuesDoc(final List<String> securityRestrictedFields, final List<String> nonSecurityRestrictedFields, final Document liveRecord) {
        Document result = new Document();

        buildLiveRecordRestrictedFieldValuesDocHelper(securityRestrictedFields, result, liveRecord);
        buildLiveRecordRestrictedFieldValuesDocHelper(nonSecurityRestrictedFields, result, liveRecord);

        return result;
    }

    /**
     * A field missing from the live record is stored as null, which the comparison then treats as
     * a null live value.
     */
    private static void buildLiveRecordRestrictedFieldValuesDocHelper(final List<String> restrictedFields, final Document liveRecordRestrictedFieldValues, final Document liveRecord) {
        for (final String restrictedField : restrictedFields) {
            liveRecordRestrictedFieldValues.put(restrictedField, liveRecord.get(restrictedField));
        }
    }

    /**
     * Takes the role's restricted fields, passing the record's workflow instance document, and
     * drops any name the bdm has no data item for. Blob-typed fields keep only their name; the
     * others become SecurityRestrictedField objects carrying the replace text and the replacement
     * option.
     */
    private static SecurityRestrictedFieldsLists buildSecurityRestrictedFields(final NwContext nwCtx,
                                                                               final BdmProcessor bdm, final Document liveRecord) throws NwException {
        final Set<RestrictedField> restrictedFieldsSet = nwCtx.getPermRole().getRestrictedFieldsWithoutSkipSecurity(nwCtx, bdm.getbdmName(), bdm, 1, liveRecord.getDocument("znwWorkflowInstance"));

        final List<SecurityRestrictedField> restrictedFieldList = new ArrayList<>();
        final List<String> blobRestrictedFieldList = new ArrayList<>();

        for (final RestrictedField restrictedField : restrictedFieldsSet) {
            final DataDictBuilder resFieldDataItem = bdm.getDataItem(restrictedField.getFilterDataItemName());

            if (resFieldDataItem == null) {
                continue;
            }

            if (BLOB_DATAITEM.contains(resFieldDataItem.getDataItemType())) {
                blobRestrictedFieldList.add(restrictedField.getFilterDataItemName());
            } else {
                SecurityRestrictedField updateRestrictedField = new SecurityRestrictedField(restrictedField.getFilterDataItemName(), restrictedField.getReplaceText(), restrictedField.getReplacementOptions());
                restrictedFieldList.add(updateRestrictedField);
            }
        }

        return new SecurityRestrictedFieldsLists(restrictedFieldList, blobRestrictedFieldList);
    }

    /**
     * Locked fields are always added. When workflow is enabled for the bdm, the record must carry
     * a workflow instance document with a non-empty workflow name, otherwise
     * INVALID_WORKFLOW_INSTANCE or INVALID_WORKFLOW_INSTANCE_NO_WF_NAME is thrown; the workflow's
     * app-level UI hint fields are then appended.
     */
    private static NonSecurityRestrictedFieldsLists buildNonSecurityRestrictedFields(final NwContext nwCtx,
                                                                             final BdmProcessor bdm, final Document liveRecord) throws NwException {

        final List<String> restrictedFieldList = new ArrayList<>();
        final List<String> blobRestrictedFieldList = new ArrayList<>();

        // Add locked fields
        addToRestrictedFieldsLists(bdm, bdm.getLockedList(), restrictedFieldList, blobRestrictedFieldList);

        if (bdm.isWorkflowEnabled(nwCtx)) {
            final Object workflowInstance = liveRecord.get("znwWorkflowInstance");

            if (!(workflowInstance instanceof Document)) {
                throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_WORKFLOW_INSTANCE);
            }

            final ZnwWorkflowInstance znwWorkflowInstance = NwDataUtils.documentToObject(ZnwWorkflowInstance.class, ((Document) workflowInstance));
            final String workflowName = znwWorkflowInstance.getWorkflowName();

            if (StringUtils.isEmpty(workflowName)) {
                throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_WORKFLOW_INSTANCE_NO_WF_NAME, ((Document) workflowInstance).toJson());
            }

            // Add Workflow Engine restricted fields
            final Set<String> workflowEngineRestrictedFields = WorkflowUtilities.getWorkflowAppLevelUIHints(nwCtx, bdm.getbdmName(), workflowName);
            addToRestrictedFieldsLists(bdm, workflowEngineRestrictedFields, restrictedFieldList, blobRestrictedFieldList);

            // Add Cube cached restricted fields
            final String currentState = znwWorkflowInstance.getCurrentState();
            final String currentStateType = znwWorkflowInstance.getCurrentStateType();
            // Cube restricted fields are looked up for the record's current workflow state and
            // state type, so this set follows where the record stands in its workflow.
            final Set<String> cubeRestrictedFields = CubeCacheManager.getRestrictedFields(nwCtx, bdm.getbdmName(), currentState, currentStateType);
            addToRestrictedFieldsLists(bdm, cubeRestrictedFields, restrictedFieldList, blobRestrictedFieldList);
        }

        return new NonSecurityRestrictedFieldsLists(restrictedFieldList, blobRestrictedFieldList);
    }

    /**
     * A null or empty source adds nothing; names without a data item on the bdm are skipped, and
     * the rest are sorted into the blob or non-blob list by data item type.
     */
    private static void addToRestrictedFieldsLists(final BdmProcessor bdm, final Collection<String> restrictedFieldsToBeAdded, final List<String> restrictedFieldList, final List<String> blobRestrictedFieldList) {
        if (restrictedFieldsToBeAdded == null || restrictedFieldsToBeAdded.isEmpty()) {
            return;
        }

        for (String restrictedField : restrictedFieldsToBeAdded) {
            final DataDictBuilder resFieldDataItem = bdm.getDataItem(restrictedField);

            if (resFieldDataItem == null) {
                continue;
            }

            if (BLOB_DATAITEM.contains(resFieldDataItem.getDataItemType())) {
                blobRestrictedFieldList.add(restrictedField);
            } else {
                restrictedFieldList.add(restrictedField);
            }
        }
    }

    /**
     * When the RestrictedFieldErrors property is true, which is the default when it is unset, or
     * the context forces the log level, all four lists are returned; otherwise only the security
     * restricted names are. The result is an unmodifiable view over a newly built list.
     */
    protected List<String> getRestrictedFields(final NwContext nwCtx) {
        final boolean restrictedFieldErrors = ConfigProperties.getProperty(Boolean.class, "RestrictedFieldErrors", true) || nwCtx.isForceLoglevel();

        if (restrictedFieldErrors) {
            return Collections.unmodifiableList(combineAllRestrictedFieldLists());
        } else {
            return Collections.unmodifiableList(getRestrictedFieldNames());
        }
    }

    /**
     * Concatenates security names, non-security names, security blob names and non-security blob
     * names in that order, keeping duplicates.
     */
    private List<String> combineAllRestrictedFieldLists() {
        final List<String> result = new ArrayList<>();
        result.addAll(getRestrictedFieldNames());
        result.addAll(nonSecurityRestrictedFields);
        result.addAll(blobRestrictedFields);
        result.addAll(nonSecurityBlobRestrictedFields);

        return result;
    }

    /**
     * One security restricted field and how its value may be masked; equality covers the name,
     * mask value and partial flag, which hasLessAccessNew and hasLessAccessOld rely on through
     * containsAll.
     */
    @NwDataEnabled
    public static class SecurityRestrictedField implements Serializable {
        @NwDataField(key = "RestrictedFieldName", required = true)
        private String fieldName;

        @NwDataField(key = "MaskValue")
        private String maskValue;

        @NwDataField(key = "PartialMask")
        private boolean partialMask;

        public SecurityRestrictedField() {
        }

        /**
         * "Full" keeps maskValue for exact-match masking, and "Mask" turns on last-four partial
         * masking and drops maskValue. Any other option, including null, sets neither, so the
         * field is only compared with its live value.
         */
        public SecurityRestrictedField(final String fieldName, final String maskValue, final String replacementOptions) {
            if (StringUtils.equals(replacementOptions, "Full")) {
                this.partialMask = false;
                this.maskValue = maskValue;
            } else if (StringUtils.equals(replacementOptions, "Mask")) {
                this.partialMask = true;
                this.maskValue = null;
            } else {
                this.partialMask = false;
                this.maskValue = null;
            }

            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getMaskValue() {
            return maskValue;
        }

        public boolean isPartialMask() {
            return partialMask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SecurityRestrictedField that = (SecurityRestrictedField) o;
            return partialMask == that.partialMask && StringUtils.equals(fieldName, that.fieldName) && StringUtils.equals(maskValue, that.maskValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fieldName, maskValue, partialMask);
        }
    }

    /**
     * Result of buildSecurityRestrictedFields; getRestrictedFieldNames supplies the security names
     * for the live-value snapshot.
     */
    private static class SecurityRestrictedFieldsLists {
        private final List<SecurityRestrictedField> restrictedFields;
        private final List<String> blobRestrictedFields;

        public SecurityRestrictedFieldsLists(final List<SecurityRestrictedField> restrictedFields, final List<String> blobRestrictedFields) {
            this.restrictedFields = restrictedFields;
            this.blobRestrictedFields = blobRestrictedFields;
        }

        public List<SecurityRestrictedField> getRestrictedFields() {
            return restrictedFields;
        }

        public List<String> getRestrictedFieldNames() {
            List<String> result = new ArrayList<>();

            for (SecurityRestrictedField updateRestrictedField : restrictedFields) {
                result.add(updateRestrictedField.getFieldName());
            }

            return result;
        }

        public List<String> getBlobRestrictedFields() {
            return blobRestrictedFields;
        }
    }

    /**
     * Result of buildNonSecurityRestrictedFields, holding plain names because these fields carry
     * no mask settings.
     */
    private static class NonSecurityRestrictedFieldsLists {
        private final List<String> restrictedFields;
        private final List<String> blobRestrictedFields;

        public NonSecurityRestrictedFieldsLists(final List<String> restrictedFields, final List<String> blobRestrictedFields) {
            this.restrictedFields = restrictedFields;
            this.blobRestrictedFields = blobRestrictedFields;
        }

        public List<String> getRestrictedFields() {
            return restrictedFields;
        }

        public List<String> getBlobRestrictedFields() {
            return blobRestrictedFields;
        }
    }
}
