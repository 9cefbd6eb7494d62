/*
 * Builds a document holding a string, a BigDecimal, a nested document and a list of documents,
 * turns it into JSON and parses that back. It then checks the typed getters, the default or null
 * given for a missing key, and that key order and JSON text survive the round trip.
 */
package org.bson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class DocumentTest {

    @Test
    void nestedDocumentRoundTripsThroughJson() {
        Document original = new Document("Name", "Order 1")
                .append("Amount", new BigDecimal("12.5"))
                .append("Customer", new Document("Code", "C1").append("Active", true))
                .append("Lines", List.of(new Document("Item", "A").append("Qty", 2), new Document("Item", "B").append("Qty", 3)));

        Document parsed = Document.parse(original.toJson());

        assertEquals("Order 1", parsed.getString("Name", "none"));
        assertEquals("none", parsed.getString("Missing", "none"));
        assertEquals(new BigDecimal("12.5"), parsed.getBigDecimal("Amount"));
        assertEquals("C1", parsed.getDocument("Customer").getString("Code"));
        assertEquals(List.of("A", "B"), parsed.getDocumentList("Lines").stream().map(line -> line.getString("Item")).toList());
        assertEquals(3, parsed.getDocumentList("Lines").get(1).getInteger("Qty"));
        assertEquals(2, parsed.getList("Lines").size());
        // The parsed keys keep the order they were appended in, not a sorted or hashed order.
        assertEquals(List.of("Name", "Amount", "Customer", "Lines"), List.copyOf(parsed.getDocumentAsMap().keySet()));
        assertEquals(7L, parsed.getLong("Missing", 7L));
        assertNull(parsed.getDocument("Missing"));
        // Serialising the parsed copy gives the same JSON text, so a second round trip changes
        // nothing.
        assertEquals(original.toJson(), parsed.toJson());
        // 1.50 and 1.5 differ only in scale, and 42 as a Long and as an Integer differ only in
        // type; each pair must give one checksum.
        assertEquals(Document.generateCheckSum(new BigDecimal("1.50")), Document.generateCheckSum((Number) new BigDecimal("1.5")));
        assertEquals(Document.generateCheckSum(42L), Document.generateCheckSum(Integer.valueOf(42)));
    }
}
