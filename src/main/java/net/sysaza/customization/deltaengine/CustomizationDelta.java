/*
 * Holds one record's customization delta as three documents of modified, added and deleted fields,
 * plus either a subtable flag or the identity of the base object the delta was taken from. A delta
 * is read from a stored document by the Document constructor, grown through the add methods, and
 * written back by asDocument, which leaves out empty parts. BaseIdentity keeps the base object's
 * stamp, owner, tenant and lifecycle as strings and can build an owner and tenant query. The
 * static helpers pull one subtable's delta out of an object's nwObjectDelta field and test whether
 * a value is a subtable delta.
 */
package net.sysaza.customization.deltaengine;

import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public final class CustomizationDelta {

  public static final String MODIFIED_KEY = "Modified";
  public static final String ADDED_KEY = "Added";
  public static final String DELETED_KEY = "Deleted";
  public static final String BASE_IDENTITY = "Base Identity";

  public static final String IS_SUBTABLE = "IsSubTable";

  private Document modified;
  private Document added;
  private Document deleted;

  private BaseIdentity baseIdentity = new BaseIdentity();
  private boolean isSubtable = false;

  public CustomizationDelta() {
    setDefault();
  }

  /**
   * A null or empty document gives three empty sections; otherwise each missing section defaults
   * to an empty document, so the getters never return null.
   */
  public CustomizationDelta(Document delta) {
    if (delta == null || delta.isEmpty()) {
      setDefault();
    } else {
      buildFromDelta(delta);
    }
  }

  private void buildFromDelta(Document delta) {
    modified = DataUtils.getDocument(delta, MODIFIED_KEY, new Document());
    added = DataUtils.getDocument(delta, ADDED_KEY, new Document());
    deleted = DataUtils.getDocument(delta, DELETED_KEY, new Document());
    isSubtable = DataUtils.getDocBool(delta, IS_SUBTABLE, false);

    // Without a Base Identity section the stamp is read from a top-level ObjectStamp field, and
    // only the version is set, leaving owner, tenant and lifecycle null.
    if (delta.containsKey(BASE_IDENTITY)) {
      baseIdentity.setFromDoc(DataUtils.getDocument(delta, BASE_IDENTITY, new Document()));
    } else {
      baseIdentity.setVersion(DataUtils.getDocString(delta, "ObjectStamp", ""));
    }
  }

  private void setDefault() {
    modified = new Document();
    added = new Document();
    deleted = new Document();
  }

  public void addModified(String key, Object value) {
    modified.put(key, value);
  }

  public void addAdded(String key, Object value) {
    added.put(key, value);
  }

  public void addDeleted(String key, Object value) {
    deleted.put(key, value);
  }

  public void setAsSubtable() {
    isSubtable = true;
  }

  public boolean isSubtable() {
    return isSubtable;
  }

  /**
   * Only the three sections count here; a delta with just a subtable flag or a base identity is
   * still empty.
   */
  public boolean isEmpty() {
    return modified.isEmpty() && added.isEmpty() && deleted.isEmpty();
  }

  public Document getModified() {
    return modified;
  }

  public Document getAdded() {
    return added;
  }

  public Document getDeleted() {
    return deleted;
  }

  /**
   * Gets stamp identity represents the base object the delta is based on.
   *
   * @return Version that the delta stores
   */
  public String getVersion() {
    return baseIdentity.getVersion();
  }

  /**
   * Updates baseIdentity stamp on parent delta.
   *
   * @param version stamp to set
   */
  public void setVersion(String version) {
    baseIdentity.setVersion(version);
  }

  /**
   * The section documents are put into the result as they are, so later edits through addModified
   * and the others also show in a document already returned.
   */
  public Document asDocument() {

    Document delta = new Document();

    if (!modified.isEmpty()) {
      delta.put(MODIFIED_KEY, modified);
    }

    if (!added.isEmpty()) {
      delta.put(ADDED_KEY, added);
    }

    if (!deleted.isEmpty()) {
      delta.put(DELETED_KEY, deleted);
    }

    // The subtable flag takes priority: a subtable delta with stamp "s1" is written with
    // IsSubTable true and no Base Identity, so reading it back loses the stamp.
    if (isSubtable) {
      delta.put(IS_SUBTABLE, true);
    } else if (!baseIdentity.isEmpty()) {
      delta.put(BASE_IDENTITY, baseIdentity.asDocument());
    }

    return delta;
  }

  public BaseIdentity getBaseIdentity() {
    return baseIdentity;
  }

  /**
   * Replaces all four identity fields from doc, with absent keys becoming empty strings, and
   * returns this delta for chaining.
   */
  public CustomizationDelta withBaseIdentity(Document doc) {
    baseIdentity.setFromDoc(doc);
    return this;
  }

  /**
   * Stores fields from the base object that represent its identity.
   *
   * <p>Used for object resolution and conflict verification (e.g., stamps).
   */
  public static class BaseIdentity {
    private String version;
    private String owner;
    private String tenant;
    private String lifecycle;

    /**
     * Missing keys become empty strings rather than null, which asDocument and isEmpty treat the
     * same as absent.
     */
    public void setFromDoc(Document doc) {
      this.version = DataUtils.getDocString(doc, "ObjectStamp", "");
      this.owner = DataUtils.getDocString(doc, "znwSparseOwner", "");
      this.tenant = DataUtils.getDocString(doc, "nwTenantStripe", "");
      this.lifecycle = DataUtils.getDocString(doc, "Lifecycle", "");
    }

    public BaseIdentity setVersion(String version) {
      this.version = version;
      return this;
    }

    public BaseIdentity setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public BaseIdentity setTenant(String tenant) {
      this.tenant = tenant;
      return this;
    }

    public BaseIdentity setLifecycle(String lifecycle) {
      this.lifecycle = lifecycle;
      return this;
    }

    public String getVersion() {
      return version;
    }

    public String getOwner() {
      return owner;
    }

    public String getTenant() {
      return tenant;
    }

    public String getLifecycle() {
      return lifecycle;
    }

    /**
     * Owner and tenant go in unchanged, so an identity set only through setVersion yields a query
     * with null values for both.
     */
    public Document getQuery() {
      return new Document("znwSparseOwner", owner)
          .append("nwTenantStripe", tenant);
    }

    public Document asDocument() {
      Document baseIdentity = new Document();

      if (!StringUtils.isEmpty(version)) {
        baseIdentity.put("ObjectStamp", version);
      }

      if (!StringUtils.isEmpty(owner)) {
        baseIdentity.put("znwSparseOwner", owner);
      }

      if (!StringUtils.isEmpty(tenant)) {
        baseIdentity.put("nwTenantStripe", tenant);
      }

      if (!StringUtils.isEmpty(lifecycle)) {
        baseIdentity.put("Lifecycle", lifecycle);
      }

      return baseIdentity;
    }

    /**
     * isAllEmpty treats null and "" alike, so an identity whose only value is setVersion("")
     * counts as empty and is not written.
     */
    public boolean isEmpty() {
      return StringUtils.isAllEmpty(version, owner, tenant, lifecycle);
    }
  }

  /**
   * Parses a given object and returns a CustomizationDelta object from it.
   *
   * @param object   Object to read delta from
   * @param subtable Name of sub-table in question
   * @return CustomizationDelta Obj For A Single Subtable
   */
  public static CustomizationDelta findModifiedSubtableDelta(Document object, String subtable) {

    // A missing nwObjectDelta gives an empty delta whose modified section has no entry for the
    // subtable, and the null lookup then yields another empty delta instead of failing.
    CustomizationDelta customDelta = new CustomizationDelta(
        object.getDocument("nwObjectDelta"));
    Document modified = customDelta.getModified();
    return new CustomizationDelta(modified.getDocument(subtable));
  }

  /**
   * Returns whether a given record/child is a subtable delta.
   *
   * @param record Document to check
   * @return Boolean representing whether record was a subtable
   */
  public static boolean isSubtableDelta(Object record) {
    // Anything that is not a Document, including null, is not a subtable delta; a Document without
    // IsSubTable also counts as false.
    if (!(record instanceof Document)) {
      return false;
    }
    return ((Document) record).getBoolean(IS_SUBTABLE, false);
  }

}
