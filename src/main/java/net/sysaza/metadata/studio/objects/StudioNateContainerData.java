package net.sysaza.metadata.studio.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

/**
 * Non-persisted class used to hold Nate data of a NateContainers record
 *
 */
@NwDataEnabled
public class StudioNateContainerData implements Serializable {

    public static final String SAVE_TYPE = "SaveType";

    @NwDataField(key = "tableSummaries", type = NwDataFieldType.OBJECT)
    private Document tableSummaryDoc;

    @NwDataField(key = StudioNateContainer.CLIENT_STATE, type = NwDataFieldType.OBJECT)
    private Document clientState;

    public StudioNateContainerData(){
        //No body
    }

    /**
     * Get a readable {@link List<>} of {@link StudioTableSummary} objects
     * @return a {@link List<>} of {@link StudioTableSummary}s
     */
    public List<StudioTableSummary> getTableSummaries(){
        // Assumes tableSummaries is present; a container without it throws NullPointerException
        // here. One summary is built per table key, in document order.
        List<StudioTableSummary> allTableSummaries = new ArrayList<>();
        tableSummaryDoc.entrySet().forEach(entry -> {
            allTableSummaries.add(new StudioTableSummary(entry));
        });
        return allTableSummaries;
    }

    /**
     * Used to determine if the Nate Container data contains any clientState information
     * @return true if the Nate Container Data has a filled clientState object, otherwise false
     */
    public boolean hasClientState(){
        // A present but empty clientState counts as absent.
        return clientState != null && !clientState.isEmpty();
    }

    /**
     * Used to identify the saveType of information contained in the clientState object
     * @return the desired saveType
     */
    public String getSaveType(){
        // Returns an empty string only when clientState is missing; a clientState without SaveType
        // returns null.
        String saveType = "";
        if(clientState != null){
            saveType = clientState.getString(SAVE_TYPE);
        }
        return saveType;
    }

}
