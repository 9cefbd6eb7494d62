/*
 * Accumulates hard, medium and soft planner scores, each starting at zero, as named score
 * enumerations are added, removed or set. updateScore looks the name up in two context properties:
 * plannerScoreEnumerationTypes for its level and plannerScoreEnumerations for its integer amount.
 * It then applies the operation to the counter of that level. The three getters return the current
 * totals.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.Map;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBPlannerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Specialized module that keeps track of the hard, medium, and soft score values across subprocess
 * calls
 */
public class LogicBlockPlannerScoring extends LogicBlockPlanner {

  /**
   * Running totals, one per score level; only updateScore changes them.
   */
  private int plannerHardScoreValue;
  private int plannerMediumScoreValue;
  private int plannerSoftScoreValue;

  public int getPlannerHardScoreValue() {
    return plannerHardScoreValue;
  }

  public int getPlannerMediumScoreValue() {
    return plannerMediumScoreValue;
  }

  public int getPlannerSoftScoreValue() {
    return plannerSoftScoreValue;
  }

  public LogicBlockPlannerScoring(NwContext nwCtx, Document driverDoc) throws NwSysLBPlannerException {
    super(nwCtx, driverDoc);
  }

  /**
   * The operation and the level are matched case-insensitively. A null or unknown operation, a
   * name missing from either property, or an unknown level throws before any counter changes.
   * Example: with lateDelivery mapped to 5 and type Soft, add twice gives soft 10, remove then
   * gives 5, and set gives 5 whatever the soft total was.
   */
  public void updateScore(String scoreEnumerationName, String operation) throws NwException {

    if (operation == null) {
      throw new NwSysLBPlannerException(
          NwSysLBPlannerException.ErrorCode.INVALID_SCORE_OPERATION);
    }

    // The type is looked up before the value, so a name missing from both properties reports
    // MISSING_SCORE_ENUMERATION rather than MISSING_SCORE.
    final String scoreEnumerationType = getScoreEnumerationType(scoreEnumerationName);
    final Integer scoreEnumerationValue = getScoreEnumerationValue(scoreEnumerationName);

    switch (operation.toLowerCase()) {
      case "add":
        updateScoreByAdding(scoreEnumerationValue, scoreEnumerationType);
        break;
      case "remove":
        updateScoreByRemoving(scoreEnumerationValue, scoreEnumerationType);
        break;
      case "set":
        updateScoreBySet(scoreEnumerationValue, scoreEnumerationType);
        break;
      default:
        throw new NwSysLBPlannerException(
            NwSysLBPlannerException.ErrorCode.INVALID_OPERATION,
            operation);
    }
  }

  /**
   * Adds the amount to the counter of the given level; an unrecognised level throws
   * INVALID_SCORE_ENUMERATION and leaves all counters unchanged.
   */
  private void updateScoreByAdding(Integer scoreEnumerationValue, String scoreEnumerationType)
      throws NwException {
    switch (scoreEnumerationType.toLowerCase()) {
      case "hard":
        plannerHardScoreValue += scoreEnumerationValue;
        break;
      case "medium":
        plannerMediumScoreValue += scoreEnumerationValue;
        break;
      case "soft":
        plannerSoftScoreValue += scoreEnumerationValue;
        break;
      default:
        throw new NwSysLBPlannerException(
            NwSysLBPlannerException.ErrorCode.INVALID_SCORE_ENUMERATION,
            scoreEnumerationType);
    }
  }

  /**
   * Subtracts the amount from the counter of the level, so a positive amount lowers that score and
   * a negative one raises it.
   */
  private void updateScoreByRemoving(Integer scoreEnumerationValue, String scoreEnumerationType)
      throws NwException {
    switch (scoreEnumerationType.toLowerCase()) {
      case "hard":
        plannerHardScoreValue -= scoreEnumerationValue;
        break;
      case "medium":
        plannerMediumScoreValue -= scoreEnumerationValue;
        break;
      case "soft":
        plannerSoftScoreValue -= scoreEnumerationValue;
        break;
      default:
        throw new NwSysLBPlannerException(
            NwSysLBPlannerException.ErrorCode.INVALID_SCORE_ENUMERATION,
            scoreEnumerationType);
    }
  }

  /**
   * Overwrites the counter of the level with the amount, discarding all earlier additions and
   * removals for that level.
   */
  private void updateScoreBySet(Integer scoreEnumerationValue, String scoreEnumerationType)
      throws NwException {
    switch (scoreEnumerationType.toLowerCase()) {
      case "hard":
        plannerHardScoreValue = scoreEnumerationValue;
        break;
      case "medium":
        plannerMediumScoreValue = scoreEnumerationValue;
        break;
      case "soft":
        plannerSoftScoreValue = scoreEnumerationValue;
        break;
      default:
        throw new NwSysLBPlannerException(
            NwSysLBPlannerException.ErrorCode.INVALID_SCORE_ENUMERATION,
            scoreEnumerationType);
    }
  }

  /**
   * containsKey separates a name that is absent (MISSING_SCORE) from one mapped to null
   * (MISSING_SCORE_ENUMERATION_VALUE). The Integer returned is therefore never null and can be
   * unboxed in the update methods without a further check.
   */
  private Integer getScoreEnumerationValue(String scoreEnumerationName) throws NwException {

    final Map<String, Integer> scoreEnumerations = getNwCtx()
        .getProperty(Map.class, "plannerScoreEnumerations");

    if (!scoreEnumerations.containsKey(scoreEnumerationName)) {
      throw new NwSysLBPlannerException(
          NwSysLBPlannerException.ErrorCode.MISSING_SCORE,
          scoreEnumerationName);
    }

    final Integer scoreEnumerationValue = scoreEnumerations.get(scoreEnumerationName);

    if (scoreEnumerationValue == null) {
      throw new NwSysLBPlannerException(
          NwSysLBPlannerException.ErrorCode.MISSING_SCORE_ENUMERATION_VALUE,
          scoreEnumerationName);
    }

    return scoreEnumerationValue;
  }

  /**
   * Public, so other callers can read the level of a name. It uses the same split between absent
   * and null as the value lookup, with its own error codes.
   */
  public String getScoreEnumerationType(String scoreEnumerationName) throws NwException {

    final Map<String, String> scoreEnumerationTypes = getNwCtx()
        .getProperty(Map.class, "plannerScoreEnumerationTypes");

    if (!scoreEnumerationTypes.containsKey(scoreEnumerationName)) {
      throw new NwSysLBPlannerException(
          NwSysLBPlannerException.ErrorCode.MISSING_SCORE_ENUMERATION,
          scoreEnumerationName);
    }

    final String scoreEnumerationType = scoreEnumerationTypes.get(scoreEnumerationName);

    if (scoreEnumerationType == null) {
      throw new NwSysLBPlannerException(
          NwSysLBPlannerException.ErrorCode.MISSING_SCORE_ENUMERATION_TYPE,
          scoreEnumerationName);
    }

    return scoreEnumerationType;
  }
}
