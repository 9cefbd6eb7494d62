/*
 * Replaces each field's lookup name in the generator's field lookups with a map from lookup key to
 * display text, but only for fields that are content items. It runs as one step of the processor
 * chain. When a lookup fails, that field keeps its lookup name and the failure is only logged at
 * info level.
 */
package net.sysaza.reporting.jrxml;

import java.util.Set;
import java.util.function.Consumer;

import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

final class ReportBuilderLookupProcessor implements Consumer<ReportBuilderGenerator<?>> {

  private final NwContext nwContext;
  public ReportBuilderLookupProcessor(NwContext nwCtx) {
    nwContext = nwCtx;
  }

  @Override
  public void accept(ReportBuilderGenerator<?> reportBuilderGenerator) {
    Document bson = reportBuilderGenerator.getJson();
    // Nothing changes when the document has no "fieldLookups" key or the lookups come back null.
    if (bson.containsKey("fieldLookups")) {
      Document fieldLookups = reportBuilderGenerator.getFieldLookups();
      if (fieldLookups != null) {
        // Removing through the key set removes the entries themselves, so lookups for fields that
        // are not content items are dropped before any lookup work.
        fieldLookups.keySet().retainAll(reportBuilderGenerator.getContentItemNames());

        // Each put replaces the value of a key that already exists, so the key set is not changed
        // while it is being walked.
        fieldLookups.keySet()
          .forEach(fieldName -> {

            String lookupName = fieldLookups.getString(fieldName);
            try {
              Set<String> keys = LookupProcessor.getLookupKeys(nwContext, lookupName);
              Document lookupMap = new Document();
              // One display call is made per key; a lookup with keys "A" and "B" becomes {"A":
              // display of A, "B": display of B}.
              for (String key : keys) {
                lookupMap.put(key, LookupProcessor.getLookupDisplay(nwContext, lookupName, key));
              }

              fieldLookups.put(fieldName, lookupMap);
            } catch (NwException ex) {
              NwServerLogger.info(() -> "Unable to find list lookup: " + lookupName + " defaulting to value", ex);
            }
          });
      }
    }
  }
}
