package net.sysaza.customization.mergers;

import java.util.HashSet;
import java.util.Set;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.objectschemas.ObjectSchema;

import org.bson.Document;

/**
 * Turns added and deleted fields into modifications when the field exists in the object schema
 * (a deleted field becomes a modification to null), and removes all added and deleted entries
 * from the delta.
 */
public final class AutoHealingPreProcessor implements MergingPreProcessor {
    private final ObjectSchema objectSchema;
    /**
     * Field names collected from both the added and deleted entries; this set is never cleared, so
     * an instance carries names over from earlier calls and removes them from later deltas too.
     */
    private final Set<String> toCut = new HashSet<>();

    public AutoHealingPreProcessor(final ObjectSchema objectSchema) {
        this.objectSchema = objectSchema;
    }

    @Override
    public void process(final Document to, final Document from, final CustomizationDelta delta) {
        final Document adds = delta.getAdded();
        final Document dels = delta.getDeleted();
        final Document mods = delta.getModified();

        adds.forEach((field, value) -> {
            if (objectSchema.contains(field)) {
                mods.put(field, value);
            }

            toCut.add(field);
        });

        dels.forEach((field, value) -> {
            if (objectSchema.contains(field)) {
                // A deleted schema field is written as an explicit null, so the merge clears it
                // rather than leaving the old value.
                mods.put(field, null);
            }

            toCut.add(field);
        });

        // Removal runs after both loops, because removing entries from a Document while iterating
        // it with forEach is not allowed.
        toCut.forEach(field -> {
            dels.remove(field);
            adds.remove(field);
        });
    }
}
