/*
 * Hook that rewrites a customization delta in place before GenericObjectMerger applies it.
 */
package net.sysaza.customization.mergers;

import net.sysaza.customization.deltaengine.CustomizationDelta;

import org.bson.Document;

public interface MergingPreProcessor {
    void process(final Document to, final Document from, final CustomizationDelta delta);
}
