/*
 * Collects the rows of a field selection, splitting base rows from custom rows, and records each
 * placement value stated per row so CustomizedApplicationValidator can check and complete them. A
 * custom row belongs to the base named by its first character.
 */
package net.sysaza.customization.validations.applications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.systemactionvalidation.application.ApplicationRow;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

class RowPlacement
{
  public static final String PLACEMENT = "CustomRowPlacement";

  /**
   * Base rows present in the selection, used to test whether a GROUP placement has a row to join.
   */
  private final HashSet<String> baseRows = new HashSet<>();
  /**
   * Sorted base keys to check: every base row plus the first character of each custom row.
   */
  private final TreeSet<String> allBaseRows = new TreeSet<>();
  private final TreeSet<String> customRows = new TreeSet<>();
  /**
   * Distinct placement values per row; a row with no stated placement has no entry, and more than
   * one value means conflicting placements.
   */
  private final HashMap<String, HashSet<String>> placements = new HashMap<>();

  public Set<String> getAllBaseRows()
  {
    return allBaseRows;
  }

  public RowPlacement(final List<Document> fieldSelection) throws NwSysCustomizationException
  {
    for (Document field : fieldSelection)
    {
      ApplicationRow row = new ApplicationRow(field.getString("Row"));
      String placement = field.getString(PLACEMENT);
      if (addRow(row))
      {
        addPlacementForRow(row.getRow(), placement);
      }
    }
  }

  public boolean addRow(final ApplicationRow row)
  {
    if (row.isEmpty())
    {
      return false;
    }

    if (row.isBaseRow())
    {
      baseRows.add(row.getRow());
      allBaseRows.add(row.getRow());
    }
    else
    {
      customRows.add(row.getRow());
      allBaseRows.add(StringUtils.substring(row.getRow(), 0, 1));
    }
    return true;
  }

  public void addPlacementForRow(final String customRow, final String placement)
  {
    // Null or empty placements are ignored, leaving the row without an entry.
    if (StringUtils.isEmpty(placement))
    {
      return;
    }
    
    if(placements.containsKey(customRow))
    {
      placements.get(customRow).add(placement);
    }
    else
    {
      placements.put(customRow, new HashSet<>());
      placements.get(customRow).add(placement);
    }
  }

  int placementsFor(final String row)
  {
    if(placements.containsKey(row))
    {
      return placements.get(row).size();
    }
    return 0;
  }

  public String getPlacementForRow(final String row)
  {
    if (placements.containsKey(row))
    {
      // Picks an arbitrary element when several values exist; checkBaseRow rejects such rows
      // before reading it.
      return placements.get(row).iterator().next();
    }
    return "";
  }

  public boolean containsPlacementForRow(String row)
  {
    if (StringUtils.isEmpty(row))
    {
      return false;
    }
    return placements.containsKey(row);
  }

  public boolean containsBaseRow(final String row)
  {
    return baseRows.contains(row);
  }

  public List<String> getCustomRowsForBase(final String row)
  {
    ArrayList<String> customRowForBase = new ArrayList<String>();
    for (final String customRow : customRows)
    {
      // Prefix match on the base key, so base A collects A Custom 01 and A Custom 02.
      if(customRow.startsWith(row))
      {
        customRowForBase.add(customRow);
      }
    }
    return customRowForBase;
  }
}
