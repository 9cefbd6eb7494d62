/*
 * Builds one logic block's scan report from several logic actions: results are registered by
 * action number, then printed after the block-level results.
 */
package net.sysaza.lbscan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CrossLogicActionSameLbSearchResult extends LogicBlockScanResult{

    /**
     * Keyed by action number, so adding a second result for the same number replaces the first.
     */
    private Map<Integer, IndividualLogicActionSearchResult> logicActionsOfInterest = new HashMap<>();

    public void addActionToResult(int actionNo, IndividualLogicActionSearchResult actionResult){
        logicActionsOfInterest.put(actionNo, actionResult);
    }

    public void clearLogicActionsOfInterestMap(){
        logicActionsOfInterest.clear();
    }

    @Override
    public String formLbScanResult(String header)throws NwSysLbScanException{
        StringBuilder lbScanResult = new StringBuilder();
        lbScanResult.append(header);

        //Logic Block result
        lbScanResult.append(logicBlockTopLevelResults());

        // Each action report is formed with an empty header, and entries come out in HashMap
        // order, which need not follow action number order.
        Iterator<Integer> logicActionResultIterator = logicActionsOfInterest.keySet().iterator();
        while(logicActionResultIterator.hasNext()){
            lbScanResult.append(logicActionsOfInterest.get(logicActionResultIterator.next()).formLbScanResult(""));
        }
        return lbScanResult.toString();
    }
}
