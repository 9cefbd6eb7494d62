/*
 * Holds named lists of logic block error messages, starting with an empty list named currentLB,
 * and renders all of them as one document string. Lists are replaced by name through
 * putMessageList and fetched by name through getMessageList.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.dataaccess.logicblocks.executor.runningstate.LogicBlockErrorMessagesList;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockMessageListProvider {

  private final Map<String, LogicBlockErrorMessagesList> lbMessageLists = new HashMap<>();

  public LogicBlockMessageListProvider() {
    lbMessageLists.put("currentLB", new LogicBlockErrorMessagesList());
  }

  /**
   * A null name and an unknown name both throw NwLBRuntimeException, with different error codes,
   * so callers never receive null.
   */
  public @NonNull LogicBlockErrorMessagesList getMessageList(String listName) {
    if (listName != null) {
      if (lbMessageLists.get(listName) != null) {
        return lbMessageLists.get(listName);
      } else {
        throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.MISSING_MESSAGE_LIST,
            listName);
      }
    } else {
      throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.MISSING_MESSAGE_LIST_NAME_AT_GET);
    }
  }

  public void putMessageList(String listName, LogicBlockErrorMessagesList list) {
    lbMessageLists.put(listName, list);
  }

  /**
   * Each list becomes a list of endpoint contract documents stored under its own name; the
   * returned text is the outer BSON Document's toString.
   */
  public String toJson() {
    return new Document(lbMessageLists.entrySet().stream()
        .map(e -> Map.entry(e.getKey(),
            e.getValue().stream().map(FormattedErrorMessage::toEndpointContractDocument).toList()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
        .toString();
  }
}
