package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Maps this class to the DecisionsTransfer table through the reflective data utilities.
 */
@NwDataEnabled(table = DecisionsTransferSub.PERSISTED_TABLE_NAME)
public class DecisionsTransferSub
{

    /**
     * MongoDB Persisted table name.
     */
    public static final String PERSISTED_TABLE_NAME = "DecisionsTransfer";

    /**
     * This is the stored document key for the decision name. Renaming it breaks reads of existing
     * records.
     */
    public static final String DECISION_NAME = "DecisionName";

    // DecisionName field.
    @NwDataField(key = DECISION_NAME, type = NwDataFieldType.TEXT)
    private String decisionName;

    /**
     * DecisionName getter.
     * 
     * @return decisionName.
     */
    public String getDecisionName()
    {
        return this.decisionName;
    }

    /**
     * {@code DecisionName} setter.
     * 
     * @param decisionName
     * @return DecisionsTransferSub
     */
    public DecisionsTransferSub setDecisionName(final String decisionName)
    {
        // Stores the name unchecked, so null is accepted, and returns this for chaining.
        this.decisionName = decisionName;
        return this;
    }

    /**
     * Converts to document.
     */
    public Document toDoc() throws NwException
    {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * Converts from bson document to DecisionsTransferSub.
     * 
     * @param document
     * @return
     */
    public static DecisionsTransferSub fromDoc(Document document) throws NwException
    {
        // A missing DecisionName key leaves the field null on the result.
        return NwDataUtils.documentToObject(DecisionsTransferSub.class, document);
    }

    /**
     * Returns the persistence table name.
     */
    public String getTable() throws NwException
    {
        return NwDataUtils.getPersistenceTable(DecisionsTransferSub.class);
    }
}
