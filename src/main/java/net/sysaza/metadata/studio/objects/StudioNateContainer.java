/*
 * Maps a NateContainers record onto typed fields through NwDataField annotations, and exposes each
 * field through a read-only getter. In this document, getPendingRecords in PendingMetadataHandler
 * turns each queried row into this class and reads only the nested container data. The rest of the
 * fields are mapped but are not read there.
 */
package net.sysaza.metadata.studio.objects;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * {@link NwGenericObject} for NateContainers records to be manipulated by clients
 *
 */
@NwDataEnabled(table = "NateContainers", uniqueKey = StudioNateContainer.CONTAINER_DATA)
public class StudioNateContainer extends NwGenericObject {

    /**
     * Used both as the annotation's uniqueKey and as the key of the nested data field, so renaming
     * it changes both.
     */
    public static final String CONTAINER_DATA = "NateContainerData";
    /**
     * StudioNateContainerData uses this as the key of its clientState field; hasClientState and
     * getSaveType read that field.
     */
    public static final String CLIENT_STATE = "clientState";

    /**
     * getPendingRecords calls getTableSummaries on this value for every row it reads.
     */
    @NwDataField(key = CONTAINER_DATA, type = NwDataFieldType.OBJECT, required = true)
    private StudioNateContainerData nateContainerData;

    /**
     * getPendingRecords filters on this key with the PENDING enum's string form, so it matches
     * records stored with that name.
     */
    @NwDataField(key = "NateContainerState", type = NwDataFieldType.TEXT, required = true)
    private String nateContainerState;

    @NwDataField(key = "NateContainerZone", type = NwDataFieldType.TEXT, required = true)
    private String nateContainerZone;

    @NwDataField(key = "NateContainerId", type = NwDataFieldType.TEXT)
    private String nateContainerId;

    @NwDataField(key = "NateContainerType", type = NwDataFieldType.TEXT)
    private String nateContainerType;

    /**
     * getPendingRecords filters on this key with the id of the current context's user.
     */
    @NwDataField(key = "UserNwId", type = NwDataFieldType.ID, required = true)
    private String userNwId;

    @NwDataField(key = "NateContainerIsAsync", type = NwDataFieldType.TRUEFALSE)
    private Boolean nateContainerIsAsync;

    @NwDataField(key = "NateParentId", type = NwDataFieldType.ID)
    private String nateParentId;

    @NwDataField(key = "NateContainerIsNested", type = NwDataFieldType.TRUEFALSE)
    private Boolean nateContainerIsNested;

    public StudioNateContainer() {
        super();
    }

    public StudioNateContainerData getNateContainerData() {
        return nateContainerData;
    }

    public String getNateContainerState(){
        return nateContainerState;
    }

    public String getNateContainerZone(){
        return nateContainerZone;
    }

    public String getNateContainerId(){
        return nateContainerId;
    }

    public String getNateContainerType(){
        return nateContainerType;
    }

    public String getUserNwId(){
        return userNwId;
    }

    public Boolean getNateContainerIsAsync(){
        return nateContainerIsAsync;
    }

    public String getNateParentId(){
        return nateParentId;
    }

    public Boolean getNateContainerIsNested(){
        return nateContainerIsNested;
    }

}
