/*
 * Checks a customized application's changes: added pages must start with the namespace, added rows
 * and field selections must not be base rows, and each custom row must end up with exactly one
 * placement, GROUP or SEPARATE. The caller sets the delta, custom application document, namespace
 * and style through the chained setters, then calls validate(). Each pass reads the added pages to
 * learn which pages are owned, collects added rows on those pages, resolves placements over the
 * whole field selection with RowPlacement, and then rejects owned-page rows placed as GROUP.
 */
package net.sysaza.customization.validations.applications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.exceptions.NwSysCustomizationException.ErrorCode;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.systemactionvalidation.application.ApplicationRow;
import net.sysaza.systemactionvalidation.exceptions.NwSysApplicationValidation;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public final class CustomizedApplicationValidator
{

  private CustomizationDelta delta;
  private Document customApp;
  private String nameSpace;
  private ApplicationStyle style;

  public CustomizedApplicationValidator setStyle(final ApplicationStyle style)
  {
    this.style = style;
    return this;
  }

  public CustomizedApplicationValidator setCustomApp(final Document customApp)
  {
    this.customApp = customApp;
    return this;
  }

  public CustomizedApplicationValidator setDelta(final CustomizationDelta delta)
  {
    this.delta = delta;
    return this;
  }

  public CustomizedApplicationValidator setNameSpace(final String nameSpace)
  {
    this.nameSpace = nameSpace;
    return this;
  }

  public void validate() throws NwSysException
  {
    // The standard layout is checked unconditionally; card applications carry a second, parallel
    // set of pages, rows and field selections that gets the same checks.
    validate("Pages", "Rows", "FieldSelection");

    if(this.style == ApplicationStyle.CARD)
    {
      validate("CardLayoutPages", "CardLayoutRows", "CardLayoutFieldSelection");
    }
  }

  /**
   * The arguments are keys into the delta's modified document and the custom application. Order
   * matters: owned pages feed the row check, and placements, including inferred GROUP ones, must
   * be resolved before rows on owned pages are tested against them.
   */
  void validate(final String pages, final String rows, final String fields)
      throws NwSysException
  {
    Set<String> ownedPages = validatePages(
        new CustomizationDelta(this.delta.getModified().getDocument(pages)));
    Map<String, String> rowsOnOwnedPages = validateRows(
        new CustomizationDelta(this.delta.getModified().getDocument(rows)),
        ownedPages);
    // Placements come from the full field selection of the custom application rather than from the
    // delta, and missing ones are written back into those documents.
    RowPlacement rowPlacement = validateRowPlacements(this.customApp.getDocumentList(fields));
    validateCustomRowsWithPages(rowPlacement, rowsOnOwnedPages);
    validateFieldSelection(
        new CustomizationDelta(this.delta.getModified().getDocument(fields)));
  }

  /**
   * Added custom pages must start with the name space.
   *
   * @param pages delta of the pages
   * @return set of custom pages
   * @throws NwSysException if a page does not start with the name space
   */
  Set<String> validatePages(final CustomizationDelta pages)
      throws NwSysException
  {
    final Document added = pages.getAdded();
    final HashSet<String> ownedPages = new HashSet<>();
    
    // Entries that are not documents are skipped.
    for (final Object addO : added.values())
    {
      if (addO instanceof Document add)
      {
        
        final String pageName = add.getString("Page");
        
        // custom pages must start with the name space
        if (!StringUtils.startsWith(pageName, this.nameSpace))
        {
          throw new NwSysCustomizationException(
              ErrorCode.CUSTOM_PAGES_NOT_NAME_SPACED, this.nameSpace, pageName);
        }
        
        // Only pages added in this delta count as owned.
        ownedPages.add(pageName);
      }
    }

    return ownedPages;
  }

  /**
   * Added custom rows must not be base rows. Collects the added rows that are
   * assigned to a custom page.
   * 
   * @return added rows mapped to their custom page
   * @throws NwSysException if an added row is a base row
   */
  static Map<String, String> validateRows(final CustomizationDelta rows,
      final Collection<String> ownedPages) throws NwSysException
  {
    
    final Document added = rows.getAdded();
    final HashMap<String, String> rowsAssignedToOwnedPages = new HashMap<>();
    for (final Object addO : added.values())
    {
      if (addO instanceof Document add)
      {
        // added rows must not be base rows
        ApplicationRow row = new ApplicationRow(add.getString("Row"));
        if (row.isBaseRow())
        {
          throw new NwSysCustomizationException(
              ErrorCode.INVALID_CUSTOM_ROW_LAYOUT, row.getRow());
        }
        String assignedPage = add.getString("Page");
        // A row on a page that was not just added is accepted but not recorded; a row added twice
        // keeps its last page.
        if (ownedPages.contains(assignedPage))
        {
          rowsAssignedToOwnedPages.put(row.getRow(), assignedPage);
        }
      }
    }
    return rowsAssignedToOwnedPages;
  }

  /**
   * Added field selections must not use base rows.
   * 
   * @throws NwSysException if an added field selection uses a base row
   */
  static void validateFieldSelection(final CustomizationDelta fields)
      throws NwSysException
  {
    final Document added = fields.getAdded();

    for (final Object addO : added.values())
    {
      if (addO instanceof Document add)
      {
        // Same base-row test as for added rows, but raised as an application validation error
        // naming the allowed custom row range.
        ApplicationRow row = new ApplicationRow(add.getString("Row"));
        if (row.isBaseRow())
        {
          throw new NwSysApplicationValidation(
              NwSysApplicationValidation.ErrorCode.INVALID_ROW_SELECTION,
              row.getRow(), "Field Selection", "A Custom 01 - Z Custom 02");
        }
      }
    }
  }

  /**
   * Checks if Custom-Rows (A Custom 01) have only one Placement (GROUP or
   * SEPARATE) and fills in missing placements.
   * 
   * @param fieldSelection field selection of the custom application
   * @return the collected row placements
   * @throws NwSysCustomizationException if the placements are invalid
   */
  static RowPlacement validateRowPlacements(
      final List<Document> fieldSelection)
      throws NwSysCustomizationException
  {
    // Each custom row contributes its first character as a base key, so looping over all base keys
    // reaches every custom row.
    RowPlacement rowPlacements = new RowPlacement(fieldSelection);

    for (final String baseRow : rowPlacements.getAllBaseRows())
    {
      checkBaseRow(rowPlacements, baseRow);
    }

    // Runs only after every base passed, so the field selection is changed only when the whole
    // placement check succeeded.
    autoCompletePlacements(rowPlacements, fieldSelection);
    return rowPlacements;
  }

  /**
   * Walks one base's custom rows in sorted order: unplaced rows wait to be grouped, and after the
   * first SEPARATE row no row may be unplaced or GROUP. Example: base A with A Custom 01 unplaced,
   * A Custom 02 SEPARATE, A Custom 03 unplaced; row 01 waits, row 02 turns it into GROUP if base
   * row A is in the selection, and row 03 fails with NO_PLACEMENT_SPECIFIED.
   */
  private static void checkBaseRow(final RowPlacement rowPlacements,
      final String baseRow) throws NwSysCustomizationException
  {
    final List<String> allCustomRowsForBase = rowPlacements
        .getCustomRowsForBase(baseRow);

    if (allCustomRowsForBase.isEmpty())
    {
      return;
    }

    List<String> waitingForGroupPlacement = new ArrayList<>();
    boolean canNoLongerWaitForGroupPlacement = false;
    boolean hasNoPlacement = true;
    for (final String customRow : allCustomRowsForBase)
    {
      // After this check getPlacementForRow, which picks one element of the set, is unambiguous.
      if (rowPlacements.placementsFor(customRow) > 1)
      {
        throw new NwSysCustomizationException(
            ErrorCode.MULTIPLE_PLACEMENTS_FOR_ROW, customRow);
      }

      String placement = rowPlacements.getPlacementForRow(customRow);
      if (StringUtils.isEmpty(placement))
      {
        if (canNoLongerWaitForGroupPlacement)
        {
          throw new NwSysCustomizationException(ErrorCode.NO_PLACEMENT_SPECIFIED,
            customRow);
        }
        waitingForGroupPlacement.add(customRow);
      }
      else if (StringUtils.equals(placement, "GROUP"))
      {
        if (canNoLongerWaitForGroupPlacement)
        {
          throw new NwSysCustomizationException(
              ErrorCode.NO_SEPARATE_BETWEEN_GROUPED, customRow);
        }
        // A GROUP placement joins the custom row to its base row, so that base row has to be
        // present in the field selection.
        if (!rowPlacements.containsBaseRow(baseRow))
        {
          throw new NwSysCustomizationException(
              ErrorCode.NO_GROUP_PLACEMENT_FOR_MISSING_BASE_ROW, customRow);
        }
        hasNoPlacement = false;
      }
      else if (StringUtils.equals(placement, "SEPARATE"))
      {
        if (!waitingForGroupPlacement.isEmpty())
        {
          if (canNoLongerWaitForGroupPlacement)
          {
            throw new NwSysCustomizationException(
                ErrorCode.NO_SEPARATE_BETWEEN_GROUPED, customRow);
          }
          if (!rowPlacements.containsBaseRow(baseRow))
          {
            throw new NwSysCustomizationException(
                ErrorCode.NO_GROUP_PLACEMENT_FOR_MISSING_BASE_ROW,
                waitingForGroupPlacement.get(0));
          }
          // Unplaced rows before a SEPARATE row are grouped with the base, which needs the base
          // row as well.
          fulfillWaitingPlacements(rowPlacements, waitingForGroupPlacement);
        }
        hasNoPlacement = false;
        canNoLongerWaitForGroupPlacement = true;
      }
    }

    // At least one row of the base must state a placement; if all are unplaced the error lists
    // them all.
    if (hasNoPlacement)
    {
      throw new NwSysCustomizationException(ErrorCode.NO_PLACEMENT_SPECIFIED,
          allCustomRowsForBase.toString());
    }
    
    // Rows still waiting here only remain when a GROUP row was seen and no SEPARATE followed, so
    // they join that group.
    if (!waitingForGroupPlacement.isEmpty())
    {
      fulfillWaitingPlacements(rowPlacements, waitingForGroupPlacement);
    }
  }

  /**
   * Records GROUP for each waiting row in the shared RowPlacement and empties the list so the same
   * rows are not grouped twice.
   */
  private static void fulfillWaitingPlacements(final RowPlacement rowPlacements,
      final List<String> waitingForPlacement)
  {
    waitingForPlacement.forEach(
        placement -> rowPlacements.addPlacementForRow(placement, "GROUP"));
    waitingForPlacement.clear();
  }

  private static void autoCompletePlacements(final RowPlacement rowPlacements,
      final List<Document> fieldSelection)
  {
    for (Document document : fieldSelection)
    {
      final String row = document.getString("Row");
      if (rowPlacements.containsPlacementForRow(row))
      {
        // Stores the resolved placement, including inferred GROUP ones, under CustomRowPlacement,
        // so the custom application leaves validation changed.
        document.put(RowPlacement.PLACEMENT, rowPlacements.getPlacementForRow(row));
      }
    }
  }

  /**
   * Rows added on newly added pages must stand alone; a row resolved to GROUP, stated or inferred,
   * is rejected, while a row with no placement yields an empty string and passes.
   */
  public static void validateCustomRowsWithPages(
      final RowPlacement rowPlacement, final Map<String, String> rows)
      throws NwSysCustomizationException
  {
    for (final Map.Entry<String, String> rowOnAOwnedPage : rows.entrySet())
    {
      String row = rowOnAOwnedPage.getKey();
      String page = rowOnAOwnedPage.getValue();

      String placement = rowPlacement.getPlacementForRow(row);
      if (StringUtils.equals(placement, "GROUP"))
      {
        throw new NwSysCustomizationException(
            ErrorCode.ROWS_ON_OWNED_PAGES_MUST_BE_SEPARATE, row, page);
      }
    }
  }
}
