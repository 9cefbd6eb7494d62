/*
 * Runs the triggers for a merge. The document given at construction receives the merge, and
 * documentToRunTriggerOn is the one merged away. The receiving document gets update triggers and
 * the other gets delete triggers; unlike CheckInTriggerHandler, the lifecycle makes no difference.
 * The post step runs post-update then post-delete, sends UPDATE and DELETE cache notices for
 * cached types, and queues re-indexing of the receiver and index deletion of the other. The pre
 * step runs the same pairing with both lists filtered by removeOLTriggers.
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

import org.bson.Document;

public class MergeTriggerHandler implements TriggerHandler {
    /**
     * Fixed at construction. Its nwLastModifiedDate, not that of the merged-away document, goes
     * with its triggers.
     */
    private final Document documentReceivingMerge;

    public MergeTriggerHandler(Document documentReceivingMerge) {
        this.documentReceivingMerge = documentReceivingMerge;
    }

    @Override
    public void callPostActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException {

        BdmProcessor metadataBeingHandled =  BdmProcessor.createBdmProcessor(contextToRunTriggerWith, metadataType);

        TriggerProcessor triggerProcessor = new TriggerProcessor(contextToRunTriggerWith, metadataBeingHandled);

        // Post lists are unfiltered here, while the pre step removes the object-lifecycle check
        // rules.
        triggerProcessor.processTriggers(metadataBeingHandled.getPostUpdateTriggers(),
                documentReceivingMerge.getString("nwLastModifiedDate"), documentReceivingMerge,
                contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());


        triggerProcessor.processTriggers(metadataBeingHandled.getPostDeleteTriggers(),
                documentToRunTriggerOn.getString("nwLastModifiedDate"), documentToRunTriggerOn,
                contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());

        // The notice order matches the trigger order: the receiving document's UPDATE comes before
        // the merged-away document's DELETE.
        if (metadataBeingHandled.isNamedObjectCached()) {


            ObjectCacheService.getService().notifyTableOperation(
                    contextToRunTriggerWith
                    , ObjectCacheService.TableOperationType.UPDATE
                    , metadataBeingHandled.getBdmType()
                    , metadataBeingHandled.getbdmName()
                    , metadataBeingHandled.getObjectMultiKeys()
                    , documentReceivingMerge);

            ObjectCacheService.getService().notifyTableOperation(
                    contextToRunTriggerWith
                    , ObjectCacheService.TableOperationType.DELETE
                    , metadataBeingHandled.getBdmType()
                    , metadataBeingHandled.getbdmName()
                    , metadataBeingHandled.getObjectMultiKeys()
                    , documentToRunTriggerOn);
        }

        // The receiving document is queued through the overload without a lifecycle argument,
        // unlike the check-in path.
        MetadataUtils.queueIndexObjectLifecycle(contextToRunTriggerWith, metadataType, documentReceivingMerge );
        MetadataUtils.queueIndexDeleteObjectLifecycle(contextToRunTriggerWith, metadataType, documentToRunTriggerOn );

    }

    @Override
    public void callPreActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException {
        BdmProcessor metadataBeingHandled =  BdmProcessor.createBdmProcessor(contextToRunTriggerWith, metadataType);

        TriggerProcessor triggerProcessor = new TriggerProcessor(contextToRunTriggerWith, metadataBeingHandled);

        // If the receiver's pre-update triggers throw, the merged-away document's pre-delete
        // triggers are never reached.
        List<RuleTriggers> preUpdateTriggers = removeOLTriggers(metadataBeingHandled.getPreUpdateTriggers());
        triggerProcessor.processTriggers(preUpdateTriggers,
                documentReceivingMerge.getString("nwLastModifiedDate"), documentReceivingMerge,
                contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());

        triggerProcessor.processTriggers(removeOLTriggers(metadataBeingHandled.getPreDeleteTriggers()),
                documentToRunTriggerOn.getString("nwLastModifiedDate"), documentToRunTriggerOn,
                contextToRunTriggerWith.getErrorDoc(), contextToRunTriggerWith.getUiHintsDoc());

    }

}
