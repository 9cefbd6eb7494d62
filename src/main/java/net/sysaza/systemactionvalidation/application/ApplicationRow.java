/*
 * Splits a short row code into a base part of uppercase letters and an optional numeric custom
 * part, and fails the constructor with a customization exception when the code has the wrong
 * shape. The constructor splits by length, checks the base with isValidBaseRow, and checks the
 * custom part with isValidCustRow only when one was split off. A null or empty row is not an
 * error: it only sets the empty flag and leaves both parts null.
 */
package net.sysaza.systemactionvalidation.application;

import net.sysaza.customization.exceptions.NwSysCustomizationException;

import org.apache.commons.lang3.StringUtils;

public class ApplicationRow {
  private final String row;
  private String basePart;
  private String custPart;
  private boolean isEmpty = false;

  public ApplicationRow(String row) throws NwSysCustomizationException {
    this.row = row;
    if (StringUtils.isEmpty(row)) {
      this.isEmpty = true;
      return;
    }
    // Lengths 1 and 2 are base only. Length 3 splits as 1+2 and length 4 as 2+2, so "AB12" gives
    // base "AB" and custom "12", and "A05" gives base "A" and custom "05".
    if (row.length() == 1 || row.length() == 2) {
      this.basePart = row;
    } else if (row.length() == 3) {
      this.basePart = row.substring(0, 1);
      this.custPart = row.substring(1, 3);
    } else if (row.length() == 4) {
      this.basePart = row.substring(0, 2);
      this.custPart = row.substring(2, 4);
    } else {
      throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_APPLICATION_ROW, row);
    }
    if (!isValidBaseRow(this.basePart))
      throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_BASE_ROW, row);
    // isBaseRow reads the fields just set, so a one- or two-character row skips this check.
    if (!isBaseRow() && !isValidCustRow(this.custPart))
      throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_CUSTOM_ROW, row);
  }

  public boolean isBaseRow() {
    return !StringUtils.isEmpty(this.basePart) && StringUtils.isEmpty(this.custPart);
  }

  public String getRow() {
    return this.row;
  }

  public String getBasePart() {
    return this.basePart;
  }

  public String getCustPart() {
    return this.custPart;
  }

  public boolean isEmpty() {
    return this.isEmpty;
  }

  /**
   * Accepts one or two ASCII digits such as "05"; null, empty or any other character fails.
   */
  private static boolean isValidCustRow(String part) {
    if (StringUtils.isEmpty(part))
      return false;
    int length = part.length();
    if (length > 2)
      return false;
    if (part.charAt(0) == '-')
      return false;
    for (int i = 0; i < length; i++) {
      char c = part.charAt(i);
      if (c < '0' || c > '9')
        return false;
    }
    return true;
  }

  /**
   * Accepts one or two ASCII uppercase letters, so "A1" or "ab" fails and the constructor reports
   * INVALID_BASE_ROW.
   */
  private static boolean isValidBaseRow(String part) {
    if (StringUtils.isEmpty(part))
      return false;
    int length = part.length();
    if (length > 2)
      return false;
    for (int i = 0; i < length; i++) {
      char c = part.charAt(i);
      if (c < 'A' || c > 'Z')
        return false;
    }
    return true;
  }
}
