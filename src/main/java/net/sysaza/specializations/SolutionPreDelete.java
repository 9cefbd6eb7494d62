/*
 * Validates that a solution record may be deleted, as a logic block that receives the record being
 * deleted as its input. It first refuses a solution whose ReleasedWith is set, then loads every
 * Specialization header of the context's tenant and refuses if any of them references the solution
 * by name. Each refusal is an unchecked NwSysSpecializationsRunTimeException. When both checks
 * pass, the input document is returned as it is and the output is marked not altered.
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

/**
 * The solution cannot be removed while it is released or referenced by a Specialization.
 * Checks all Specialization headers of the tenant while deleting a solution.
 */
public class SolutionPreDelete extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document driverDoc = logicBlockInput.getInputRecordData();
    // The document passes through unchanged, because the validation acts only by throwing.
    return new LogicBlockOutputDefault.Builder()
        .setOutputRecordData(validateSolutionCanBeDeleted(getNwContext(), driverDoc))
        .setOutputRecordAltered(false)
        .build();
  }

  static Document validateSolutionCanBeDeleted(@NonNull NwContext nwCtx, @NonNull Document solutionDoc) {
    // The order decides which error is reported. A released solution gets
    // CANNOT_DELETE_RELEASED_SOLUTION even if a header also references it, and the header lookup
    // is then skipped.
    validateReleasedWith(solutionDoc);
    validateActiveAndInactiveSolutions(nwCtx, solutionDoc);
    return solutionDoc;
  }

  static void validateReleasedWith(@NonNull Document solutionDoc) {
    // Any non-empty ReleasedWith value blocks deletion. A missing field reads as null and passes
    // the check.
    if (StringUtils.isNotEmpty(solutionDoc.getString("ReleasedWith"))) {
      throw new NwSysSpecializationsRunTimeException(
          NwSysSpecializationsRunTimeException.ErrorCode.CANNOT_DELETE_RELEASED_SOLUTION);
    }
  }

  /** Checks if the solution is referenced in any of the Specialization headers document. */
  static void validateActiveAndInactiveSolutions(
      @NonNull NwContext nwCtx, @NonNull Document solutionDoc) {
    // Only the headers of the current context's tenant are checked. The first referencing header
    // throws, and that stops the forEach.
    Set<SpecializationHeader> specHeaders = SpecializationService.getInstance().getByTenant(nwCtx);
    specHeaders.forEach(
        specHeader -> validateSolutionIsNotReferenced(solutionDoc, specHeader));
  }

  private static void validateSolutionIsNotReferenced(
      @NonNull Document solutionBeingDeleted,
      @NonNull SpecializationHeader specHeader) {
    // The match uses the SolutionName value of the document being deleted; if the field is absent,
    // null is passed to containsSolution.
    if (specHeader.containsSolution(solutionBeingDeleted.getString(SolutionDefinitionImpl.SOLUTION_NAME_KEY))) {
      throw new NwSysSpecializationsRunTimeException(
          NwSysSpecializationsRunTimeException.ErrorCode.CANNOT_DELETE_ACTIVE_SOLUTION);
    }
  }
}
