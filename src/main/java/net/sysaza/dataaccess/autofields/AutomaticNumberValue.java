/*
 * Persistence mapping for a value row. The annotated keys match those written by
 * insertAutoNumRecord in AutomaticNumberPattern, which shares the NEXT_NUMBER and
 * AUTOMATIC_NUMBER_STATUS constants. The setters return this so calls can be chained.
 */
package net.sysaza.dataaccess.autofields;

import java.io.Serializable;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

public class AutomaticNumberValue extends NwGenericObject implements Serializable {

  @NwDataField(key = "AutomaticNumberName", required = true, type = NwDataFieldType.TEXT)
  private String name;
  /**
   * Holds the hashCode of an AutomaticNumberKey. AutomaticNumberPattern looks up value rows by
   * this field alone.
   */
  @NwDataField(key = "AutomaticNumberKey", type = NwDataFieldType.NUMBER)
  private int key;
  public static final String NEXT_NUMBER = "NextNumber";
  /**
   * Declared as a NUMBER field but held as a String. Rows created from a definition without a
   * legacy match are inserted with a null value here.
   */
  @NwDataField(key = NEXT_NUMBER, type = NwDataFieldType.NUMBER)
  private String nextNumber;
  public static final String AUTOMATIC_NUMBER_STATUS = "AutomaticNumberStatus";
  /**
   * Inserted rows carry "New", the same string as AutomaticNumberStatus.NEW.
   */
  @NwDataField(key = AUTOMATIC_NUMBER_STATUS, type = NwDataFieldType.TEXT)
  private String automaticNumberStatus;
  @NwDataField(key = "TableSchema", required = true, type = NwDataFieldType.TEXT)
  private String targetTable;
  @NwDataField(key = "DataItem", required = true, type = NwDataFieldType.TEXT)
  private String targetDataItem;
  @NwDataField(key = "CategoryField", type = NwDataFieldType.TEXT)
  private String depFieldOne;
  @NwDataField(key = "CategoryValue", type = NwDataFieldType.TEXT)
  private String depValueOne;
  @NwDataField(key = "CategoryField2", type = NwDataFieldType.TEXT)
  private String depFieldTwo;
  @NwDataField(key = "CategoryValue2", type = NwDataFieldType.TEXT)
  private String depValueTwo;
  /**
   * Rows created by AutomaticNumberPattern start at -1.
   */
  @NwDataField(key = "LastIncrementYear", type = NwDataFieldType.NUMBER)
  private int lastYearIncremented;

  public AutomaticNumberValue setLastYearIncremented(int lastYearIncremented) {
    this.lastYearIncremented = lastYearIncremented;
    return this;
  }

  public String getName() {
    return name;
  }

  public AutomaticNumberValue setName(String name) {
    this.name = name;
    return this;
  }

  public String getNextNumber() {
    return nextNumber;
  }

  public AutomaticNumberValue setNextNumber(String nextNumber) {
    this.nextNumber = nextNumber;
    return this;
  }

  public AutomaticNumberValue setAutomaticNumberStatus(String automaticNumberStatus) {
    this.automaticNumberStatus = automaticNumberStatus;
    return this;
  }

  public String getTargetTable() {
    return targetTable;
  }

  public AutomaticNumberValue setTargetTable(String targetTable) {
    this.targetTable = targetTable;
    return this;
  }

  public String getTargetDataItem() {
    return targetDataItem;
  }

  public AutomaticNumberValue setTargetDataItem(String targetDataItem) {
    this.targetDataItem = targetDataItem;
    return this;
  }

  public AutomaticNumberValue setDepFieldOne(String depFieldOne) {
    this.depFieldOne = depFieldOne;
    return this;
  }

  public AutomaticNumberValue setDepValueOne(String depValueOne) {
    this.depValueOne = depValueOne;
    return this;
  }

  public AutomaticNumberValue setDepFieldTwo(String depFieldTwo) {
    this.depFieldTwo = depFieldTwo;
    return this;
  }

  public AutomaticNumberValue setDepValueTwo(String depValueTwo) {
    this.depValueTwo = depValueTwo;
    return this;
  }

  public int getKey() {
    return key;
  }

  public AutomaticNumberValue setKey(int key) {
    this.key = key;
    return this;
  }

}
