/*
 * Formats the scan report for a single logic action.
 */
package net.sysaza.lbscan;

public class IndividualLogicActionSearchResult extends LogicBlockScanResult{

    protected String logicAction;
    protected int actionNo;

    public void setActionInfo(String logicAction, int actionNo){
        this.logicAction = logicAction;
        this.actionNo = actionNo;
    }

    @Override
    public String formLbScanResult(String header)throws NwSysLbScanException{
        // With actionNo 3 and logicAction "Set", an empty header becomes " Action #:3,
        // Logic-Action: Set\n"; before setActionInfo it shows 0 and null.
        header += " Action #:" + actionNo + ", Logic-Action: " + logicAction + "\n";
        header += actionTopLevelResults();
        header += actionNestedSingleDocResults();
        header += nestedDocListResults();
        return header;
    }

}
