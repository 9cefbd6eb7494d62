/*
 * Applies a list of table lookup fields, in order, to one document and reports the base table of
 * the first lookup.
 */
package net.sysaza.dataaccess;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Related tables expander.
 */
public class TableLookupExpander {
  private final List<TableLookupField> tableLookups;

  public TableLookupExpander(List<TableLookupField> tableLookups) {
    this.tableLookups = tableLookups;
  }

  /**
   * A null document is a no-op. Otherwise each lookup expands into the same document, which is
   * passed as both of the last two arguments.
   */
  public void expandTableLookups(NwContext nwCtx, Document jsonData) throws NwException {
    if (jsonData == null) {
      return;
    }

    for (TableLookupField tableLookupField : tableLookups) {
      tableLookupField.expandRelatedFields(nwCtx, null, jsonData, jsonData);
    }
  }

  public String getBaseTable() {
    // A null or empty lookup list has no base table; otherwise only the first lookup is consulted.
    if (tableLookups == null || tableLookups.isEmpty()) {
      return null;
    }
    return tableLookups.get(0).getBaseTable();
  }

  public List<TableLookupField> getTableLookups() {
    return tableLookups;
  }
}
