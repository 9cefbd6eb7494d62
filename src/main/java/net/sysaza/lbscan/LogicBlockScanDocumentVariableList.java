/*
 * Groups the document variables found under one JSON block; the list starts empty and callers add
 * to it.
 */
package net.sysaza.lbscan;

import java.util.ArrayList;
import java.util.List;

public class LogicBlockScanDocumentVariableList {

    protected String jsonBlock;
    protected List<LogicBlockScanDocumentVariable> docList = new ArrayList<>();

    public LogicBlockScanDocumentVariableList(String jsonBlock){
        this.jsonBlock = jsonBlock;
    }
}
