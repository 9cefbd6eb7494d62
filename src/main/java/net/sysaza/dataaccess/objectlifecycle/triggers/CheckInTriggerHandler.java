/*
 * Runs the triggers for a check-in, which involves two documents: the one given at construction
 * receives the check-in, and documentToRunTriggerOn is the checked-in document. The receiving
 * document always gets update triggers. The checked-in one gets update triggers when the context's
 * lifecycle equals the tenant's default lifecycle, and delete triggers otherwise. The post step
 * then sends matching cache notices for cached types and queues index work for both documents. The
 * pre step strips the object-lifecycle check rules first. Each call builds its own BdmProcessor
 * and TriggerProcessor from metadataType.
 */
package net.sysaza.dataaccess.objectlifecycle.triggers;

import java.util.List;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.RuleTriggers;
import net.sysaza.dataaccess.TriggerProcessor;
import net.sysaza.dataaccess.objectlifecycle.MetadataUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CheckInTriggerHandler implements TriggerHandler {
    /**
     * Stays fixed for the handler's life. Its own nwLastModifiedDate is what its triggers are
     * given.
     */
    private final Document documentReceivingCheckIn;

    public CheckInTriggerHandler(Document documentReceivingCheckIn) {
        this.documentReceivingCheckIn = documentReceivingCheckIn;
    }

    @Override
    public void callPostActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException {

        BdmProcessor metadataBeingHandled =  BdmProcessor.createBdmProcessor(contextToRunTriggerWith, metadataType);

        TriggerProcessor triggerProcessor = new TriggerProcessor(contextToRunTriggerWith, metadataBeingHandled);

        // The receiving document's post-update list is passed unfiltered, unlike the pre step,
        // which runs removeOLTriggers. If this call throws, the checked-in document's triggers and
        // the cache and index work below never run.
        triggerProcessor.processTriggers(metadataBeingHandled.getPostUpdateTriggers(),
                documentReceivingCheckIn.getString("nwLastModifiedDate"), documentReceivingCheckIn,
                contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());

        // In the default lifecycle the checked-in document is updated; otherwise it is removed
        boolean isBase = StringUtils.equals(contextToRunTriggerWith.getLifecycle(), contextToRunTriggerWith.getTenantData().getDefaultLifecycle());
        triggerProcessor.processTriggers(isBase ? metadataBeingHandled.getPostUpdateTriggers() : metadataBeingHandled.getPostDeleteTriggers(),
                documentToRunTriggerOn.getString("nwLastModifiedDate"), documentToRunTriggerOn,
                contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());

        // The cache notices follow the trigger choice: UPDATE for the receiving document, then
        // UPDATE or DELETE for the checked-in one by the same isBase test.
        if (metadataBeingHandled.isNamedObjectCached()) {
            ObjectCacheService.getService().notifyTableOperation(
                    contextToRunTriggerWith
                    , ObjectCacheService.TableOperationType.UPDATE
                    , metadataBeingHandled.getBdmType()
                    , metadataBeingHandled.getbdmName()
                    , metadataBeingHandled.getObjectMultiKeys()
                    , documentReceivingCheckIn);

            ObjectCacheService.getService().notifyTableOperation(
                    contextToRunTriggerWith
                    , isBase ? ObjectCacheService.TableOperationType.UPDATE : ObjectCacheService.TableOperationType.DELETE
                    , metadataBeingHandled.getBdmType()
                    , metadataBeingHandled.getbdmName()
                    , metadataBeingHandled.getObjectMultiKeys()
                    , documentToRunTriggerOn);
        }

        // The receiving document is indexed under its own Lifecycle value. The checked-in document
        // goes through the overloads that take no lifecycle.
        String lifecycleName = documentReceivingCheckIn.getString("Lifecycle");

        MetadataUtils.queueIndexObjectLifecycle(contextToRunTriggerWith, metadataType, documentReceivingCheckIn, lifecycleName );
        // Same isBase split as for triggers and cache: in the default lifecycle the checked-in
        // document is re-indexed, otherwise its index entry is queued for deletion.
        if(isBase){
            MetadataUtils.queueIndexObjectLifecycle(contextToRunTriggerWith, metadataType, documentToRunTriggerOn );
        }else{
            MetadataUtils.queueIndexDeleteObjectLifecycle(contextToRunTriggerWith, metadataType, documentToRunTriggerOn );
        }

    }




    @Override
    public void callPreActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException {
        BdmProcessor metadataBeingHandled =  BdmProcessor.createBdmProcessor(contextToRunTriggerWith, metadataType);

        TriggerProcessor triggerProcessor = new TriggerProcessor(contextToRunTriggerWith, metadataBeingHandled);
        // Filtered once and reused, so both documents run the same list when the lifecycle is the
        // default one.
        List<RuleTriggers> preUpdateTriggers = removeOLTriggers(metadataBeingHandled.getPreUpdateTriggers());

        triggerProcessor.processTriggers(preUpdateTriggers,
                documentReceivingCheckIn.getString("nwLastModifiedDate"), documentReceivingCheckIn,
                contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());

        // Repeats the isBase test of the post step. A checked-in document that gets pre-update
        // triggers here gets post-update triggers there, and the same holds for the delete lists.
        if(StringUtils.equals(contextToRunTriggerWith.getLifecycle(),contextToRunTriggerWith.getTenantData().getDefaultLifecycle())) {

            triggerProcessor.processTriggers(preUpdateTriggers,
                    documentToRunTriggerOn.getString("nwLastModifiedDate"), documentToRunTriggerOn,
                    contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());
        }else{
            triggerProcessor.processTriggers(removeOLTriggers(metadataBeingHandled.getPreDeleteTriggers()),
                    documentToRunTriggerOn.getString("nwLastModifiedDate"), documentToRunTriggerOn,
                    contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());
        }
    }

}
