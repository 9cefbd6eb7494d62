/*
 * Declares the pair of calls each lifecycle operation handler implements: one running triggers
 * before the action on a document of the given metadata type, and one after it. The default
 * methods hold the shared pieces. removeOLTriggers drops the rules named in triggersToRemove. The
 * generic pre- and post-insert calls are the path that BranchTriggerHandler, CopyTriggerHandler
 * and CheckOutTriggerHandler delegate to. The constants are implicitly public static final, and
 * triggersToRemove is an immutable Set.of.
 */
package net.sysaza.dataaccess.objectlifecycle.triggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.RuleTriggers;
import net.sysaza.dataaccess.TriggerProcessor;
import net.sysaza.dataaccess.objectlifecycle.MetadataUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public interface TriggerHandler {
    /**
     * Rule names matched exactly against RuleTriggers.getRuleName in removeOLTriggers.
     */
    String CREATE_CHECK = "ObjectManagementCreateCheck";
    String UPDATE_CHECK = "ObjectManagementUpdate";
    String DELETE_CHECK = "ObjectManagementDelete";
    String TSDDL = "TSDDL";
    // Rules skipped when running triggers for object lifecycle operations
    Set<String> triggersToRemove = Set.of(CREATE_CHECK, UPDATE_CHECK, DELETE_CHECK,TSDDL);
    void callPostActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException;
    void callPreActionMetadataTriggers(NwContext contextToRunTriggerWith, Document documentToRunTriggerOn, String metadataType) throws NwException;

    /**
     * Builds a new list, so the caller's list is left as it was, and null input gives an empty
     * list. Kept triggers keep their order; for example, rules named ObjectManagementDelete, A and
     * TSDDL come back as just A.
     */
    default List<RuleTriggers> removeOLTriggers(List<RuleTriggers> triggersToVerify) {

        List<RuleTriggers> triggersToReturn = new ArrayList<>();

        if(triggersToVerify != null) {
            for (RuleTriggers triggerToVerify : triggersToVerify) {
                if (!triggersToRemove.contains(triggerToVerify.getRuleName())) {
                    triggersToReturn.add(triggerToVerify);
                }
            }
        }
        return triggersToReturn;
    }
    /**
     * Order matters: triggers run first, then an INSERT notice goes to ObjectCacheService for
     * cached types, then the document is queued for indexing without a lifecycle. Last, for
     * TableSchemas only, a DDL sync runs. An exception at any step skips everything after it.
     */
    default void genericPostInsertObjectLifecycleTriggerCall(NwContext contextToRunTriggerWith, Document documentToOperate, String metadataType) throws NwException {
        BdmProcessor metadataBeingHandled =  BdmProcessor.createBdmProcessor(contextToRunTriggerWith,metadataType);
        TriggerProcessor triggerProcessor = new TriggerProcessor(contextToRunTriggerWith, metadataBeingHandled);
        List<RuleTriggers> postInsertTriggers = removeOLTriggers(metadataBeingHandled.getPostInsertTriggers());

        triggerProcessor.processTriggers(postInsertTriggers, documentToOperate.getString("nwLastModifiedDate"), documentToOperate,contextToRunTriggerWith.getErrorDoc(),contextToRunTriggerWith.getUiHintsDoc());

        if(metadataBeingHandled.isNamedObjectCached()) {

            ObjectCacheService.getService().notifyTableOperation(
                    contextToRunTriggerWith,
                    ObjectCacheService.TableOperationType.INSERT,
                    metadataBeingHandled.getBdmType(),
                    metadataBeingHandled.getbdmName(),
                    metadataBeingHandled.getObjectMultiKeys(),
                    documentToOperate);
        }

        MetadataUtils.queueIndexObjectLifecycle(contextToRunTriggerWith, metadataType, documentToOperate );

        // Skipped when ConfigProperties reports a test run, so tests never call
        // TableSchemaDDLSync. tssync_insert is the operation label passed with it.
        if(StringUtils.equals("TableSchemas", metadataType) && !ConfigProperties.getIsTest()){
            TableSchemaDDLSync.process(contextToRunTriggerWith, documentToOperate, "tssync_insert");
        }
        }

    /**
     * Runs only the filtered pre-insert triggers. Cache, index and schema sync work happen only in
     * the post call.
     */
    default void genericPreInsertObjectLifecycleTriggerCall(NwContext contextToRunTriggerWith, Document documentToOperateOn, String metadataType) throws NwException{
        BdmProcessor metadataBeingHandled =  BdmProcessor.createBdmProcessor(contextToRunTriggerWith,metadataType);
        TriggerProcessor triggerProcessor = new TriggerProcessor(contextToRunTriggerWith, metadataBeingHandled);
        List<RuleTriggers> preInsertTriggers = removeOLTriggers(metadataBeingHandled.getPreInsertTriggers());

        triggerProcessor.processTriggers(preInsertTriggers, documentToOperateOn.getString("nwLastModifiedDate"), documentToOperateOn,contextToRunTriggerWith.getErrorDoc(),contextToRunTriggerWith.getUiHintsDoc());
    }
    }
