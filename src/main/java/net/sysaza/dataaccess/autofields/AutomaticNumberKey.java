/*
 * Identifies which counter a number belongs to: target table, data item and two category
 * field/value pairs, with null stored as the empty string so equals and hashCode never see null.
 * Its hashCode is what AutomaticNumberDefinition stores and filters on in value records.
 */
package net.sysaza.dataaccess.autofields;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AutomaticNumberKey implements Serializable {

  private final @NonNull String depFieldOne;
  private final @NonNull String depValueOne;
  private final @NonNull String depFieldTwo;
  private final @NonNull String depValueTwo;
  private final @NonNull String table;
  private final @NonNull String dataItem;

  /**
   * Null and "" become the same value, so a key built with a null category equals one built with
   * "".
   */
  public AutomaticNumberKey(@Nullable String dependentFieldOne, @Nullable String dependentValueOne, @Nullable String dependentFieldTwo, @Nullable String dependentValueTwo, @Nullable String table, @Nullable String dataItem) {
    this.depFieldOne = dependentFieldOne == null ? "" : dependentFieldOne;
    this.depValueOne = dependentValueOne == null ? "" : dependentValueOne;
    this.depFieldTwo = dependentFieldTwo == null ? "" : dependentFieldTwo;
    this.depValueTwo = dependentValueTwo == null ? "" : dependentValueTwo;
    this.table = table == null ? "" : table;
    this.dataItem = dataItem == null ? "" : dataItem;
  }

  @Override
  public boolean equals(Object obj) {
    // Comparing exact classes means a subclass instance never equals a plain key.
    if (obj == null || !obj.getClass().equals(this.getClass())) {
      return false;
    }
    AutomaticNumberKey objKey = (AutomaticNumberKey) obj;
    boolean depOneIsEqual = objKey.depFieldOne.equals(depFieldOne) && objKey.depValueOne.equals(depValueOne);
    boolean depTwoIsEqual = objKey.depFieldTwo.equals(depFieldTwo) && objKey.depValueTwo.equals(depValueTwo);
    boolean tableDataItemEqual = objKey.dataItem.equals(dataItem) && objKey.table.equals(table);
    return depOneIsEqual && depTwoIsEqual && tableDataItemEqual;
  }

  @Override
  public int hashCode() {
    // Fields are concatenated without separators, so table "AB" with data item "C" hashes like
    // table "A" with "BC", though equals tells them apart.
    String hashString = table + dataItem + depFieldOne + depValueOne + depFieldTwo + depValueTwo;
    return hashString.hashCode();
  }
}
