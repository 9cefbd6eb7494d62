/*
 * Handles copy operations as plain inserts of the resulting document. The TriggerHandler defaults
 * run the filtered pre-insert triggers before the action, and the filtered post-insert triggers,
 * cache notice and indexing after it.
 */
package net.sysaza.dataaccess.objectlifecycle.triggers;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CopyTriggerHandler implements TriggerHandler {

    @Override
    public void callPostActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException {
        genericPostInsertObjectLifecycleTriggerCall(contextToRunTriggerWith, documentToRunTriggerOn, metadataType);
    }

    @Override
    public void callPreActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException {
        genericPreInsertObjectLifecycleTriggerCall(contextToRunTriggerWith, documentToRunTriggerOn, metadataType);
    }
}
