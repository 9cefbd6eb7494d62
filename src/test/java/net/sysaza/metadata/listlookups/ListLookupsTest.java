/*
 * Checks the lookups from stored strings to the DataItemType and NwTableType constants, and the
 * flags those constants carry. getEnum matches only stored values, never constant names, and gives
 * null for unknown, null or empty input.
 */
package net.sysaza.metadata.listlookups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class ListLookupsTest {

    @Test
    void dataItemTypesAreFoundByTheirStoredValue() {
        // A stored value can differ from the constant's name in words, as here, or only in case,
        // as with znwWorkflowInstance.
        assertEquals(DataItemType.TableLookup, DataItemType.getEnum("Schema Lookup"));
        assertEquals(DataItemType.Subtable, DataItemType.getEnum("SchemaList"));
        assertEquals(DataItemType.DataItemGroup, DataItemType.getEnum("SchemaInLine"));
        assertEquals(DataItemType.ZnwWorkflowInstance, DataItemType.getEnum("znwWorkflowInstance"));
        assertEquals(DataItemType.Currency, DataItemType.getEnum("Currency"));
        assertNull(DataItemType.getEnum("TableLookup"), "the constant's name is not a stored value");
        assertNull(DataItemType.getEnum(null));
        // Referential integrity cannot be enforced on fields whose values are documents.
        assertTrue(DataItemType.Address.isDocument() && DataItemType.Currency.isDocument() && DataItemType.Subtable.isDocument());
        assertFalse(DataItemType.TableLookup.isDocument() || DataItemType.Text.isDocument() || DataItemType.Number.isDocument());
    }

    @Test
    void onlyTablesOfTheirOwnArePersistedAndTheirNamesAreTheStoredValues() {
        assertEquals(NwTableType.HeaderDetail, NwTableType.getEnum("Header/Detail"));
        // For NwTableType, toString gives the stored value rather than the constant's name.
        assertEquals("Header/Detail", NwTableType.HeaderDetail.toString());
        assertNull(NwTableType.getEnum("HeaderDetail"));
        assertNull(NwTableType.getEnum(""));
        // EnumSet equality means exactly these five are persisted; Join, HeaderDetail and
        // Component are not.
        assertEquals(EnumSet.of(NwTableType.Main, NwTableType.Header, NwTableType.Detail, NwTableType.Settings, NwTableType.LogicBlock),
                NwTableType.getPersistedTypes());
        // The purge, zone refresh and specialization jobs filter TableSchemaType on the names of the persisted types.
        NwTableType.getPersistedTypes().forEach(type -> assertEquals(type, NwTableType.getEnum(type.name())));
        // Generation rejects applications over logic-block work tables and components.
        assertFalse(NwTableType.LogicBlock.isValidForApplicationUse() || NwTableType.Component.isValidForApplicationUse());
        assertTrue(NwTableType.Join.isValidForApplicationUse() && NwTableType.HeaderDetail.isValidForApplicationUse());
    }
}
