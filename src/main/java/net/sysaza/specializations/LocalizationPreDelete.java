/*
 * Check run before a localization record is deleted: it refuses when the record has been released,
 * or when any specialization header of the current tenant references the localization by name.
 * Either case throws, which stops the delete; otherwise the input record is passed back unchanged.
 */
package net.sysaza.specializations;

import java.util.Set;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LocalizationPreDelete extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document localizationDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
            .setOutputRecordData(validateLocalizationCanBeDeleted(getNwContext(), localizationDoc))
            .setOutputRecordAltered(false)
            .build();
    }

    /**
     * The released check runs first, so a released localization fails with that error before any
     * specialization headers are read.
     */
    static @NonNull Document validateLocalizationCanBeDeleted(@NonNull NwContext nwCtx, @NonNull Document localizationDoc) {
        validateReleasedWith(localizationDoc);
        validateActiveAndInactiveLocalizations(nwCtx, localizationDoc);
        return localizationDoc;
    }

    static void validateReleasedWith(@NonNull Document localizationDoc) {
        // Any non-empty ReleasedWith value blocks deletion; a missing key counts as empty.
        if (StringUtils.isNotEmpty(localizationDoc.getString("ReleasedWith"))) {
            throw new NwSysSpecializationsRunTimeException(NwSysSpecializationsRunTimeException.ErrorCode.CANNOT_DELETE_RELEASED_LOCALIZATION);
        }
    }

    static void validateActiveAndInactiveLocalizations(@NonNull NwContext nwCtx, @NonNull Document localizationDoc) {
        // Each header is checked, and the first match throws, ending the loop.
        Set<SpecializationHeader> specHeaders = SpecializationService.getInstance().getByTenant(nwCtx);
        specHeaders.forEach(specHeader -> validateLocalizationIsNotReferenced(localizationDoc, specHeader));
    }

    private static void validateLocalizationIsNotReferenced(@NonNull Document localizationBeingDeleted, @NonNull SpecializationHeader specHeader) {
        // The match is on the record's LocalizationDefinition field, the same key that holds the
        // definition's name.
        if (specHeader.containsLocalization(localizationBeingDeleted.getString(LocalizationDefinitionImpl.LOCALIZATION_DEFINITION_KEY))) {
            throw new NwSysSpecializationsRunTimeException(NwSysSpecializationsRunTimeException.ErrorCode.CANNOT_DELETE_ACTIVE_LOCALIZATION);
        }
    }
}
