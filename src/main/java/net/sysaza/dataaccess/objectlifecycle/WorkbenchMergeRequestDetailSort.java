package net.sysaza.dataaccess.objectlifecycle;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.nate.NateRecord;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Class for using with the java Collections.sort. This will sort a collection of
 * WorkbenchMergeRequestDetail records in the following priority:
 *
 * <ul>
 *   <li>1. New Data Items
 *   <li>2. Existing Data Items
 *   <li>3. New Table Schemas
 *   <li>4. Existing Table Schemas
 *   <li>5. New Logic Blocks
 *   <li>6. Existing Logic Blocks
 *   <li>7. Other new items
 *   <li>8. Other existing items
 * </ul>
 */
public class WorkbenchMergeRequestDetailSort implements Comparator<NateRecord> {
  // This used for determining the sort order for merge request detail
  private final Map<String, Integer> typePriorityMap = new HashMap<>(8);

  /**
   * Keys are "<MetadataObjectType>_<NewItem|ExistingItem>". The bare suffixes 7 and 8 are the
   * fallback for types not listed here.
   */
  public WorkbenchMergeRequestDetailSort() {
    typePriorityMap.put("DataItems_NewItem", 1);
    typePriorityMap.put("DataItems_ExistingItem", 2);
    typePriorityMap.put("TableSchemas_NewItem", 3);
    typePriorityMap.put("TableSchemas_ExistingItem", 4);
    typePriorityMap.put("LogicBlocks_NewItem", 5);
    typePriorityMap.put("LogicBlocks_ExistingItem", 6);
    typePriorityMap.put("NewItem", 7);
    typePriorityMap.put("ExistingItem", 8);
    // Note: By default if this comparator can't identify the type key, it will automatically
    // default to 9
  }

  /**
   * Orders records by type priority only, so records with the same priority compare as equal.
   */
  @Override
  public int compare(NateRecord nateRecordOne, NateRecord nateRecordTwo) {
    final Document detailOneDoc = nateRecordOne.getDataDocument();
    final Document detailTwoDoc = nateRecordTwo.getDataDocument();

    // A null data document on either side fails the comparison with an AssertionError. A sort over
    // such records aborts instead of placing them.
    if (detailOneDoc != null && detailTwoDoc != null) {
      final String detailOneMetadataType = detailOneDoc
          .getString(WorkbenchMergeRequestConstants.METADATA_OBJECT_TYPE);
      final String detailTwoMetadataType = detailTwoDoc.getString(WorkbenchMergeRequestConstants
          .METADATA_OBJECT_TYPE);

      // An empty or missing type would build a key like "_NewItem", so both records are rejected
      // with an error rather than ranked.
      if (StringUtils.isEmpty(detailOneMetadataType) || StringUtils.isEmpty(detailTwoMetadataType)) {
        throw new AssertionError("Can not compare an object with empty change types or metadata " +
            "types");
      }
      // Get metadata object change type
      final String isInBranchOnlyOne = determineValue(detailOneDoc.getBoolean
          (WorkbenchMergeRequestConstants.METADATA_OBJECT_LOOKUP_IS_BRANCH_ONLY, false));
      final String isInBranchOnlyTwo = determineValue(detailTwoDoc.getBoolean
          (WorkbenchMergeRequestConstants.METADATA_OBJECT_LOOKUP_IS_BRANCH_ONLY, false));
      // Build the metadata type key
      final String detailOneIdentifier = detailOneMetadataType + "_" + isInBranchOnlyOne;
      final String detailTwoIdentifier = detailTwoMetadataType + "_" + isInBranchOnlyTwo;
      // Try and get the int
      int recordOneKey = typePriorityMap.getOrDefault(detailOneIdentifier, -1);
      int recordTwoKey = typePriorityMap.getOrDefault(detailTwoIdentifier, -1);
      // A type outside the map, for example "Applications_NewItem", falls back to the suffix alone
      // ("NewItem" gives 7). The suffix is always "NewItem" or "ExistingItem", so this lookup
      // always finds a value. The default of 9 applies only if the type itself contains "_",
      // because split then returns a different second piece.
      if (recordOneKey == -1) {
        // Try and get the second value of the key
        recordOneKey = typePriorityMap.getOrDefault(detailOneIdentifier.split("_")[1], 9);
      }
      if (recordTwoKey == -1) {
        // Try and get the second value of the key
        recordTwoKey = typePriorityMap.getOrDefault(detailTwoIdentifier.split("_")[1], 9);
      }
      // Priorities run 1 to 9, so a lower number sorts first. A record with no map entry gets 9
      // and sorts after every known combination.
      return Integer.compare(recordOneKey, recordTwoKey);
    }
    throw new AssertionError("Can not compare one or two null values");
  }

  /**
   * Maps the branch-only flag to the suffix used in the priority keys. A true flag gives "NewItem"
   * and a false flag gives "ExistingItem".
   */
  private static String determineValue(boolean isBranchOnly) {
    final String returnString;
    if (isBranchOnly) {
      returnString = "NewItem";
    } else {
      returnString = "ExistingItem";
    }
    return returnString;
  }
}
