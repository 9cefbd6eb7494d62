package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = DocsTransferSub.PERSISTED_TABLE_NAME)
public class DocsTransferSub
{

    public static final String PERSISTED_TABLE_NAME = "DocsTransfer";

    /**
     * These are the document keys for the three fields, so changing a string changes the key used
     * whenever the object is written.
     */
    public static final String DOC_CONTENT_UNIT_NAME_LOOKUP = "DocContentUnitNameLookup";
    public static final String INCLUDE_AUTHORED_CONTENT = "IncludeAuthoredContent";
    public static final String INCLUDE_RELATIONSHIPS = "IncludeRelationships";

    // DocContentUnitNameLookup field
    @NwDataField(key = DOC_CONTENT_UNIT_NAME_LOOKUP, type = NwDataFieldType.TEXT)
    private String docContentUnitNameLookup;
    
    // IncludeAuthoredContent field.
    @NwDataField(key = INCLUDE_AUTHORED_CONTENT, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeAuthoredContent = false;

    // IncludeRelationships field.
    @NwDataField(key = INCLUDE_RELATIONSHIPS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeRelationships = false;

    public String getDocContentUnitNameLookup()
    {
        return docContentUnitNameLookup;
    }

    public DocsTransferSub setDocContentUnitNameLookup(String value)
    {
        this.docContentUnitNameLookup = value;
        return this;
    }
    
    public Boolean getIncludeAuthoredContent()
    {
        return includeAuthoredContent;
    }

    public DocsTransferSub setIncludeAuthoredContent(Boolean value)
    {
        // A null argument is stored as is and replaces the initial false, so callers that unbox
        // the getter result must expect null.
        this.includeAuthoredContent = value;
        return this;
    }

    public Boolean getIncludeRelationships()
    {
        return includeRelationships;
    }

    public DocsTransferSub setIncludeRelationships(Boolean value)
    {
        this.includeRelationships = value;
        return this;
    }

    public Document toDoc() throws NwException
    {
        return NwDataUtils.objectToDocument(this);
    }

    public static DocsTransferSub fromDoc(Document document) throws NwException
    {
        return NwDataUtils.documentToObject(DocsTransferSub.class, document);
    }

    public String getTable() throws NwException
    {
        // The lookup uses the class and no instance state, so the result is the same for every
        // object.
        return NwDataUtils.getPersistenceTable(DocsTransferSub.class);
    }
}
