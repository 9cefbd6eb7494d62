/*
 * Describes one managed table: the ordered fields that identify a record, its BdmType, and
 * optional parent and security-group field names. From a record's identifying fields it builds a
 * MongoDB-style query Document or a readable key string. Instances are created and configured
 * through chained package-private setters, which OMMap applies only while filling its registry.
 */
package net.sysaza.dataaccess.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class OMObject {
  /**
   * Ordered identifying field names. The list constructor keeps the caller's list, which may be
   * fixed-size or immutable. The single-key constructor builds its own ArrayList.
   */
  private final List<String> keys;
  /**
   * Null unless setParentField was called.
   */
  private String parentField;
  private boolean isFamilyRequired;
  /**
   * Package-private and null unless setSecurityGroupField was called; no getter exposes it.
   */
  String securityGroupField;
  /**
   * Package-private so OMMap's static block can read it directly when building TABLE_ENTRIES.
   */
  BdmType bdmType;

  /**
   * Package-private, used for composite keys. isFamilyRequired starts true, as in the single-key
   * constructor.
   */
  OMObject(final List<String> keys, final BdmType type) {
    this.keys = keys;
    this.parentField = null;
    this.bdmType = type;
    this.isFamilyRequired = true;
  }

  public OMObject(final String key, final BdmType type) {
    this.keys = new ArrayList<>();
    this.keys.add(key);
    this.parentField = null;
    this.bdmType = type;
    this.isFamilyRequired = true;
  }

  /**
   * Concatenates the field names with no separator, so the LookupKeys keys give
   * "LookupNameLookupValue".
   */
  public String getKey() { return String.join("", keys); }

  public List<String> getKeys() { return keys; }

  public String getParentField() { return this.parentField; }

  public boolean isFamilyRequired() { return this.isFamilyRequired; }

  public BdmType getBdmType() { return this.bdmType; }

  /**
   * True only for TENANTCORE, which is also the BdmType of every registration that sets a parent
   * field.
   */
  public boolean hasLifecycles() { return this.bdmType == BdmType.TENANTCORE; }

  /**
   * False for TestSparseTable whatever its type. Otherwise true for TENANTCORE or TENANTCOREADMIN,
   * so a CLOUDCOREADMIN table such as Roles gives false.
   */
  public boolean isTransferable(final String tableName) { return !StringUtils.equals("TestSparseTable", tableName) && (this.bdmType == BdmType.TENANTCORE || this.bdmType == BdmType.TENANTCOREADMIN); }

  public Document buildQuery(final Document record) { return buildQuery(record, false); }

  public Document buildQuery(final Document record, boolean skipEmpty) { return buildQuery(this.keys, record, skipEmpty); }

  /**
   * Each key is read with Document.getString, so a non-string value throws ClassCastException. A
   * missing or empty value becomes {"$empty": null} for that key unless skipEmpty is set, in which
   * case the key is left out. Example: keys LookupName and LookupValue, with record
   * {LookupName:"A"} and skipEmpty false, give {LookupName:"A", LookupValue:{$empty:null}}.
   */
  public Document buildQuery(final List<String> keysToUse, final Document record, boolean skipEmpty) {
    Document query = new Document();
    for (String key : keysToUse) {
      String value = record.getString(key);
      if (!StringUtils.isEmpty(value)) query.put(key, record.getString(key));
      else if (!skipEmpty) query.put(key, new Document("$empty", null));
    }
    return query;
  }

  /**
   * Null values are dropped but empty strings are kept. With LookupName "A" and LookupValue
   * missing the result is "A"; with both present it is "A, B".
   */
  public String buildKey(final Document record) {
    return this.keys.stream().map(record::getString).filter(Objects::nonNull).collect(Collectors.joining(", "));
  }

  OMObject setParentField(final String parentField) {
    this.parentField = parentField;
    return this;
  }

  OMObject setSecurityGroupField(final String securityGroupField) {
    this.securityGroupField = securityGroupField;
    return this;
  }

  OMObject setIsFamilyRequired(final boolean isFamilyRequired) {
    this.isFamilyRequired = isFamilyRequired;
    return this;
  }
}
