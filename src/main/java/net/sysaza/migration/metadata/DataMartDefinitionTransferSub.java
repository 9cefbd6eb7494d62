package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = DataMartDefinitionTransferSub.PERSISTED_TABLE_NAME)
public class DataMartDefinitionTransferSub
{

    public static final String PERSISTED_TABLE_NAME = "DataMartDefinitionTransfer";

    public static final String DATA_MART = "DataMart";
    public static final String ACTIVATE_CUBE_ON_TRANSFER = "ActivateCubeOnTransfer";
    
    // DataMart field.
    @NwDataField(key = DATA_MART, type = NwDataFieldType.TEXT, required = true)
    private String dataMart;

    // ActivateCubeOnTransfer field.
    @NwDataField(key = ACTIVATE_CUBE_ON_TRANSFER, type = NwDataFieldType.TRUEFALSE)
    private Boolean activateCubeOnTransfer = false;
    
    public String getDataMart()
    {
        return this.dataMart;
    }

    public DataMartDefinitionTransferSub setDataMart(String value)
    {
        this.dataMart = value;
        return this;
    }

    public Boolean getActivateCubeOnTransfer()
    {
        return activateCubeOnTransfer;
    }

    public DataMartDefinitionTransferSub setActivateCubeOnTransfer(Boolean value)
    {
        // A null argument is stored as is, because the field is a Boolean wrapper, so
        // getActivateCubeOnTransfer then returns null instead of the initial false.
        this.activateCubeOnTransfer = value;
        return this;
    }
    public Document toDoc() throws NwException
    {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * An absent flag key leaves it false.
     */
    public static DataMartDefinitionTransferSub fromDoc(Document document) throws NwException
    {
        return NwDataUtils.documentToObject(DataMartDefinitionTransferSub.class,
                document);
    }

    public String getTable() throws NwException
    {
        // The lookup uses the class and no instance state, so the result is the same for every
        // object.
        return NwDataUtils.getPersistenceTable(DataMartDefinitionTransferSub.class);
    }
}
