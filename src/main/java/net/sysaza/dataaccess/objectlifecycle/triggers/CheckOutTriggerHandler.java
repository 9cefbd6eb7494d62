/*
 * Runs check-out triggers through the shared insert path, treating the document the check-out
 * creates as a new insert. After the action it also queues indexing of that document under the
 * lifecycle given at construction.
 */
package net.sysaza.dataaccess.objectlifecycle.triggers;

import net.sysaza.dataaccess.objectlifecycle.MetadataUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CheckOutTriggerHandler implements TriggerHandler {
    private final String originalDocLifecycle;
    public CheckOutTriggerHandler(String originalDocLifecycle) {
        this.originalDocLifecycle = originalDocLifecycle;
    }

    @Override
    public void callPostActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentCreatedByTrigger, String metadataType) throws NwException {
        genericPostInsertObjectLifecycleTriggerCall(contextToRunTriggerWith, documentCreatedByTrigger, metadataType);
        // genericPostInsertObjectLifecycleTriggerCall has already queued this document without a
        // lifecycle, so this second call queues it again with originalDocLifecycle.
        MetadataUtils.queueIndexObjectLifecycle(contextToRunTriggerWith, metadataType, documentCreatedByTrigger, originalDocLifecycle);
    }

    @Override
    public void callPreActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentCreatedByTrigger, String metadataType) throws NwException {
        genericPreInsertObjectLifecycleTriggerCall(contextToRunTriggerWith, documentCreatedByTrigger, metadataType);
    }

}
