package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = CubeDefinitionTransferSub.PERSISTED_TABLE_NAME)
public class CubeDefinitionTransferSub
{

    public static final String PERSISTED_TABLE_NAME = "CubeDefinitionTransfer";

    /**
     * These strings are the document keys the fields are written under, so changing one changes
     * the key used in every document produced afterwards.
     */
    public static final String CUBE_KEY = "Cube";
    public static final String INCLUDE_TABLES = "IncludeTables";
    public static final String INCLUDE_DATA_ITEMS = "IncludeDataItems";
    public static final String INCLUDE_LOGIC_BLOCKS = "IncludeLogicBlocks";
    /**
     * Same string as DataMartDefinitionTransferSub.ACTIVATE_CUBE_ON_TRANSFER, so both classes use
     * one key for this option.
     */
    public static final String ACTIVATE_CUBE_ON_TRANSFER = "ActivateCubeOnTransfer";

    // cube field.
    @NwDataField(key = CUBE_KEY, type = NwDataFieldType.TEXT)
    private String cube;
    
    // IncludeTables field.
    @NwDataField(key = INCLUDE_TABLES, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeTables = false;

    // IncludeDataItems field.
    @NwDataField(key = INCLUDE_DATA_ITEMS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeDataItems = false;

    // IncludeLogicBlocks field.
    @NwDataField(key = INCLUDE_LOGIC_BLOCKS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeLogicBlocks = false;

    // ActivateCubeOnTransfer field.
    @NwDataField(key = ACTIVATE_CUBE_ON_TRANSFER, type = NwDataFieldType.TRUEFALSE)
    private Boolean activateCubeOnTransfer = false;
    
    public String getCube()
    {
        return cube;
    }

    public CubeDefinitionTransferSub setCube(String value)
    {
        this.cube = value;
        return this;
    }
    
    public Boolean getIncludeTables()
    {
        return includeTables;
    }

    public CubeDefinitionTransferSub setIncludeTables(Boolean value)
    {
        this.includeTables = value;
        return this;
    }

    public Boolean getIncludeDataItems()
    {
        return includeDataItems;
    }

    public CubeDefinitionTransferSub setIncludeDataItems(Boolean value)
    {
        this.includeDataItems = value;
        return this;
    }

    public Boolean getIncludeLogicBlocks()
    {
        return includeLogicBlocks;
    }

    public CubeDefinitionTransferSub setIncludeLogicBlocks(Boolean value)
    {
        this.includeLogicBlocks = value;
        return this;
    }

    public Boolean getActivateCubeOnTransfer()
    {
        // Returns the wrapper as stored, so a caller that unboxes it in a condition gets a
        // NullPointerException if null was set.
        return activateCubeOnTransfer;
    }

    public CubeDefinitionTransferSub setActivateCubeOnTransfer(Boolean value)
    {
        this.activateCubeOnTransfer = value;
        return this;
    }
    public Document toDoc() throws NwException
    {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * Keys missing from the document leave the field at its initialiser.
     */
    public static CubeDefinitionTransferSub fromDoc(Document document) throws NwException
    {
        return NwDataUtils.documentToObject(CubeDefinitionTransferSub.class, document);
    }

    public String getTable() throws NwException
    {
        // The lookup uses the class and no instance state, so every instance returns the same
        // table name.
        return NwDataUtils.getPersistenceTable(CubeDefinitionTransferSub.class);
    }
}
