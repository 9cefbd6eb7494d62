/*
 * Runs the delete triggers for one document, passing its nwLastModifiedDate as the trigger's date
 * value. The pre step runs the pre-delete list. The post step runs the post-delete list and then
 * queues removal of the document's index entry.
 */
package net.sysaza.dataaccess.objectlifecycle.triggers;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.TriggerProcessor;
import net.sysaza.dataaccess.objectlifecycle.MetadataUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class DeleteTriggerHandler implements TriggerHandler {


    public DeleteTriggerHandler(){}

    @Override
    public void callPostActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException {

        BdmProcessor metadataBeingHandled =  BdmProcessor.createBdmProcessor(contextToRunTriggerWith, metadataType);

        TriggerProcessor triggerProcessor = new TriggerProcessor(contextToRunTriggerWith, metadataBeingHandled);

        // Neither step filters with removeOLTriggers, so rules named in triggersToRemove run here.
        // No cache notice is sent from this handler, even for a cached type.
        triggerProcessor.processTriggers(metadataBeingHandled.getPostDeleteTriggers(), documentToRunTriggerOn.getString("nwLastModifiedDate"), documentToRunTriggerOn,contextToRunTriggerWith.getErrorDoc(),contextToRunTriggerWith.getUiHintsDoc());

        // Queued only after processTriggers returns, so an exception from a trigger leaves the
        // index entry in place.
        MetadataUtils.queueIndexDeleteObjectLifecycle(contextToRunTriggerWith, metadataType, documentToRunTriggerOn );
    }

    @Override
    public void callPreActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException {
        BdmProcessor metadataBeingHandled =  BdmProcessor.createBdmProcessor(contextToRunTriggerWith, metadataType);
        TriggerProcessor triggerProcessor = new TriggerProcessor(contextToRunTriggerWith, metadataBeingHandled);
        triggerProcessor.processTriggers(metadataBeingHandled.getPreDeleteTriggers(), documentToRunTriggerOn.getString("nwLastModifiedDate"), documentToRunTriggerOn,contextToRunTriggerWith.getErrorDoc(),contextToRunTriggerWith.getUiHintsDoc());

    }

}
