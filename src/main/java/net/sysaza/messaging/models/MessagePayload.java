/*
 * Carries a payload as a first entry name plus two maps, one of strings and one of BSON Documents.
 * The fields are final, but the maps are stored and returned as given, not copied, so holders of
 * the same map see each other's changes.
 */
package net.sysaza.messaging.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MessagePayload {

    private final String firstPayloadEntryName;
    private final Map<String, String> payloadEntryTableNames;
    private final Map<String, Document> payloadEntries;

    public MessagePayload(String firstPayloadEntryName, Map<String, String> payloadEntryTableNames,
                          Map<String, Document> payloadEntries) {
        this.firstPayloadEntryName = firstPayloadEntryName;
        // Null maps become empty HashMaps, which is why the map getters can promise non-null; the
        // first entry name is kept even when null.
        this.payloadEntryTableNames = payloadEntryTableNames != null ? payloadEntryTableNames : new HashMap<>();
        this.payloadEntries = payloadEntries != null ? payloadEntries : new HashMap<>();
    }

    public @Nullable String getFirstPayloadEntryName() {
        return this.firstPayloadEntryName;
    }

    public @NonNull Map<String, String> getPayloadEntryTableNames() {
        return this.payloadEntryTableNames;
    }

    public @NonNull Map<String, Document> getPayloadEntries() {
        return this.payloadEntries;
    }

    @Override
    public boolean equals(Object o) {
        // Testing null and class before identity gives the same result as the reverse order;
        // StringUtils.equals then treats two null first names as equal.
        if (o == null || (this.getClass() != o.getClass())) {
            return false;
        }
        if (this == o) {
            return true;
        }

        final MessagePayload that = (MessagePayload) o;
        return StringUtils.equals(this.firstPayloadEntryName, that.firstPayloadEntryName) &&
               Objects.equals(this.payloadEntryTableNames, that.payloadEntryTableNames) &&
               Objects.equals(this.payloadEntries, that.payloadEntries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.firstPayloadEntryName, this.payloadEntryTableNames, this.payloadEntries);
    }

    @Override
    public String toString() {
        // Puts each part on its own line, using the maps' own toString.
        return "First Payload Entry Name: " + this.firstPayloadEntryName +
               "\nPayload Entry Table Names: " + this.payloadEntryTableNames.toString() +
               "\nPayload Entries:" + this.payloadEntries.toString();
    }
}
