/*
 * Holds one clause built by LogicBlockQueryBlueprint: a filter document, the logical operator
 * joining it to other clauses, and an id. Only the id can change after construction.
 */
package net.sysaza.dataaccess.logicblocks;

import org.bson.Document;

public class LogicBlockQueryBlueprintDocumentQueryFilter {

    private Document queryFilterDoc;
    private String logicalOperator;
    private String id;

    /**
     * Arguments come as operator, document, id, which differs from the field order.
     */
    public LogicBlockQueryBlueprintDocumentQueryFilter(
            String logicalOperator
            , Document queryFilterDoc
            , String id
    ) {
        this.logicalOperator = logicalOperator;
        this.queryFilterDoc = queryFilterDoc;
        this.id = id;
    }

    public Document getQueryFilterDoc() {
        return queryFilterDoc;
    }

    public String getLogicalOperator() {
        return logicalOperator;
    }

    public String getId() { return id; }

    /**
     * Lets a clause be renumbered when it is reinserted at another index.
     */
    public void setId(String id) { this.id = id; }
}
