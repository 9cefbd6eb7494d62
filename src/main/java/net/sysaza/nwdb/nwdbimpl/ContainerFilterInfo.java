/*
 * Builds the filter that limits rows of a table to one nate id while leaving out a set of row ids.
 * The constructor merges two optional id sets into one set. buildContainerFilter turns that state
 * into either a single nwNateId equality or an AND of that equality with an nwId NOT IN condition.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;

public class ContainerFilterInfo
{

   private final String nateId;
   private final Set<String> rowIdsToExclude;

   public ContainerFilterInfo(final String nateId,
      Set<String> previousPendingRowIds, Set<String> overLappingPendingRowIds)
   {

      this.nateId = nateId;
      // A new set is built so the callers' sets are never modified. Null or empty inputs are
      // skipped, and ids present in both inputs appear once.
      rowIdsToExclude = new HashSet<>();
      if (CollectionUtils.isNotEmpty(previousPendingRowIds))
      {
         rowIdsToExclude.addAll(previousPendingRowIds);
      }
      if (CollectionUtils.isNotEmpty(overLappingPendingRowIds))
      {
         rowIdsToExclude.addAll(overLappingPendingRowIds);
      }
   }

   protected NwDbOperation buildContainerFilter(final NwDbTable dbTable)
      throws NwException
   {

      List<NwDbOperation> resultOperationList = new ArrayList<NwDbOperation>();

      resultOperationList.add(new NwDbConstantLeafOperation(
         new NwDbFilterField(dbTable, "nwNateId", NwDataFieldType.ID, null),
         NwDbConstants.ComparisonOperator.EQUAL, new NwDbLiteral(nateId)));

      // NwDbConstantLeafOperation rejects NOT_IN with an empty list (MUST_BE_A_NON_EMPTY_LIST), so
      // the exclusion clause is added only when there are ids.
      if (CollectionUtils.isNotEmpty(rowIdsToExclude))
      {
         resultOperationList.add(new NwDbConstantLeafOperation(
            new NwDbFilterField(dbTable, "nwId", NwDataFieldType.ID, null),
            NwDbConstants.ComparisonOperator.NOT_IN,
            new NwDbLiteral(new ArrayList<String>(rowIdsToExclude))));
      }

      NwDbOperation result;
      // With one condition it is returned bare rather than wrapped in an AND of one operand.
      if (resultOperationList.size() == 1)
      {
         result = resultOperationList.get(0);
      }
      else
      {
         result = new NwDbLogicalOperation(
            NwDbConstants.LogicalOperator.AND, resultOperationList);
      }

      return result;
   }

}
