/*
 * Runs a list of rule triggers against one document and keeps update triggers from re-entering for
 * a record that is already being updated. The bypass set of record ids is stored as a property on
 * the NwContext, so every TriggerProcessor sharing that context sees it. bypassTriggers adds an id
 * before a trigger runs, and removeTriggerBypass takes it out afterwards in a finally block.
 */
package net.sysaza.dataaccess;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The suppression covers getBypassedNwIds, where the raw Set.class lookup is assigned to a
 * Set<String>.
 */
@SuppressWarnings("unchecked")
public class TriggerProcessor {
  
  public TriggerProcessor(NwContext nwCtxIn, BdmProcessor bdmIn) {
    this.bdm = bdmIn;
    this.nwCtx = nwCtxIn;
  }
  
  private final BdmProcessor bdm;
  private final NwContext nwCtx;
  static final String BYPASS_TRIGGERS_KEY = "BypassedTriggerNwIds";
  
  public LogicBlockOutput processTriggers(List<RuleTriggers> triggerList, String baseVersion, Document doc,
      List<FormattedErrorMessage> errorDoc, List<InterfaceHints> uiHintsDoc)
      throws NwException {
    // The default output is returned when there are no triggers or when every trigger is bypassed;
    // otherwise the output of the last trigger run is returned, because each run overwrites it.
    LogicBlockOutput result = new LogicBlockOutputDefault.Builder().build();
    
    // Trigger List is null when there are no triggers specified. This is not an error.
    if (triggerList != null) {
      // Set nwTriggerSchemaName in the document to the correct table name
      // so triggers can read it while they run.
      doc.put("nwTriggerSchemaName", bdm.getbdmName());
      
      for (RuleTriggers entry : triggerList) {
        if (!bypassTriggers(doc.getString("nwId"), doc.getString("nwHeaderId"), entry.preventRecursion, entry.triggerType)) {
          try {
            result = entry.process(nwCtx, this.bdm, baseVersion, doc, bdm.getbdmName(), errorDoc, uiHintsDoc);
            if (!result.isSuccess()) {
              // A failed trigger without forceRollback does not stop the loop, and a later success
              // replaces its failed output.
              if (entry.forceRollback) {
                // Stop processing remaining triggers if insist on rollback.
                break;
              }
            }
          } finally {
            // Only reached for triggers that were not bypassed, so a nested call skipped for the
            // same id leaves the outer run's marker in place.
            removeTriggerBypass(doc.getString("nwId"), entry.preventRecursion, entry.triggerType);
            
          }
        }
      }

      // Remove the nwTriggerSchemaName key from the document.
      doc.remove("nwTriggerSchemaName");
    }
    
    return result;
  }
  
  private void removeTriggerBypass(String nwId, boolean preventRecursion, RuleTriggers.TriggerType triggerType) {
    // Only needed for the update triggers
    if (preventRecursion) {
      if (triggerType == RuleTriggers.TriggerType.PRE_UPDATE || triggerType == RuleTriggers.TriggerType.POST_UPDATE) {
        Set<String> bypassedTriggers = getBypassedNwIds();
        bypassedTriggers.remove(nwId);
      }
    }
  }
  
  private @NonNull Set<String> getBypassedNwIds() {
    Set<String> bypassedTriggers = nwCtx.getProperty(Set.class, BYPASS_TRIGGERS_KEY);
    
    if (bypassedTriggers == null) {
      bypassedTriggers = new HashSet<String>();
      nwCtx.setProperty(BYPASS_TRIGGERS_KEY, bypassedTriggers);
    } 
    return bypassedTriggers;
  }
  
  private boolean bypassTriggers(String nwId, String headerId, boolean preventRecursion, RuleTriggers.TriggerType triggerType) {
    if (triggerType == RuleTriggers.TriggerType.PRE_UPDATE || triggerType == RuleTriggers.TriggerType.POST_UPDATE) {
      Set<String> bypassedTriggers = getBypassedNwIds();
      // Example: a PRE_UPDATE trigger with preventRecursion adds nwId X; if that trigger updates X
      // again, the nested PRE_UPDATE or POST_UPDATE triggers find X here and are skipped, and X is
      // removed once the outer trigger finishes. A matching header id also causes a bypass, but
      // only nwId is ever added.
      boolean result = bypassedTriggers.contains(nwId) || bypassedTriggers.contains(headerId); 
      if (result) {
        return true;
      } else {
        if (preventRecursion) {
          bypassedTriggers.add(nwId);
        }
        return false;
      }
    }
    return false;
  }
}
