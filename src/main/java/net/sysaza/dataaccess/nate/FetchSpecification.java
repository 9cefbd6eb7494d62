/*
 * Carries the parameters of one fetch request and lets them be assembled through the nested
 * Builder, whose build passes each value into the private constructor. The Builder turns null or
 * empty lists, documents and application names into null, so readers of a built spec need only a
 * null check for those. Copying through either the copy constructor or Builder(spec) copies
 * references, so lists, documents and the disposition set are shared between copies. After
 * building, only table, audit flag, fields, distinct, filter, sort order, single fetch and the
 * template flag can still change; the rest are final.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holds the parameters of a fetch request: table, fields, filter, sorting, paging and related flags.
 */
public class FetchSpecification {
  /**
   * Paging document that asks for one record from the start. It is a single shared mutable
   * Document, so a caller that appends to it changes it for every later user; callers must treat
   * it as read-only.
   */
  public static final Document LIMIT_ONE_OFFSET_ZERO = new Document()
      .append("limit", 1)
      .append("offset", 0);

  /**
   * Builder.setTable rejects null. A Builder on which setTable was never called builds with a null
   * table, and setTable on the spec itself does no check.
   */
  private @NonNull String table;
  private boolean isAudit;

  /**
   * specifies which fields should be returned.
   */
  private @Nullable List<String> fields;

  /**
   * field names for which distinct values are requested.
   */
  private @Nullable List<String> distinct;

  /**
   * field search criteria used by matching.
   */
  private @Nullable Document filterCriteria;

  /**
   * database sort criteria
   */
  private @Nullable List<String> sortOrder;

  /**
   * fields to group the fetched data by.
   */
  private final @Nullable List<String> groupBy;

  /**
   * Set only through the Builder, which stores an empty document as null; LIMIT_ONE_OFFSET_ZERO is
   * one ready-made value for it.
   */
  private final @Nullable Document paging;

  /**
   * indicate the name of the app that this request is coming from.
   */
  private final @Nullable String applicationName;

  private final boolean expand;
  /**
   * Unlike the other optional strings, the Builder stores an empty key as given rather than as
   * null.
   */
  private final @Nullable String sparseKey;

  /**
   * Set a flag to indicate this fetch operation is explicitly for fetching a single record.
   */
  private boolean singleFetch;

  /**
   * False unless Builder.setHasNonDefaultRange(true) was called; the spec itself offers no setter.
   */
  private final boolean hasNonDefaultRange;

  /**
   * Null unless Builder.setDispositions was called; that setter rejects a null set but keeps an
   * empty one.
   */
  private final @Nullable Set<NateDisposition> dispositions;

  private final boolean skipTenancy;
  private final boolean skipUiHints;
  private boolean isTemplateFetch;
  /**
   * Starts as true in the Builder, so a spec skips the record count unless
   * setSkipRecordCount(false) was called. forceSkipRecordCount is a separate flag that defaults to
   * false, and how the two combine is left to the code that reads them.
   */
  private final boolean skipRecordCount;
  private final boolean forceSkipRecordCount;

  /**
   * Shallow copy: requireNonNull throws NullPointerException for a null source, and every list,
   * document and set is shared with the source. Reassigning a field through a setter on the copy
   * leaves the source alone, and addFields builds a new list instead of changing the shared one.
   */
  public FetchSpecification(@NonNull FetchSpecification other) {
    Objects.requireNonNull(other);
    this.table = other.table;
    this.isAudit = other.isAudit;
    this.fields = other.fields;
    this.distinct = other.distinct;
    this.filterCriteria = other.filterCriteria;
    this.sortOrder = other.sortOrder;
    this.groupBy = other.groupBy;
    this.paging = other.paging;
    this.applicationName = other.applicationName;
    this.expand = other.expand;
    this.sparseKey = other.sparseKey;
    this.singleFetch = other.singleFetch;
    this.hasNonDefaultRange = other.hasNonDefaultRange;
    this.dispositions = other.dispositions;
    this.skipRecordCount = other.skipRecordCount;
    this.forceSkipRecordCount = other.forceSkipRecordCount;
    this.skipUiHints = other.skipUiHints;
    this.skipTenancy = other.skipTenancy;
    this.isTemplateFetch = other.isTemplateFetch;
  }

  /**
   * Reached only from Builder.build. It checks nothing, so all normalisation happens in the
   * Builder setters, not here.
   */
  private FetchSpecification(FetchSpecification.@NonNull Builder builder) {
    this.table = builder.table;
    this.isAudit = builder.isAudit;
    this.fields = builder.fields;
    this.distinct = builder.distinct;
    this.filterCriteria = builder.filterCriteria;
    this.sortOrder = builder.sortOrder;
    this.groupBy = builder.groupBy;
    this.paging = builder.paging;
    this.applicationName = builder.applicationName;
    this.expand = builder.expand;
    this.sparseKey = builder.sparseKey;
    this.singleFetch = builder.singleFetch;
    this.hasNonDefaultRange = builder.hasNonDefaultRange;
    this.dispositions = builder.dispositions;
    this.skipRecordCount = builder.skipRecordCount;
    this.forceSkipRecordCount = builder.forceSkipRecordCount;
    this.skipUiHints = builder.skipUiHints;
    this.skipTenancy = builder.skipTenancy;
    this.isTemplateFetch = builder.isTemplateFetch;
  }

  public @NonNull String getTable() {
    return this.table;
  }

  public boolean getIsAudit() {
    return isAudit;
  }

  public @Nullable List<String> getFields() {
    return fields;
  }

  /**
   * Stores the list as given, including an empty one, unlike Builder.setFields, which turns an
   * empty list into null.
   */
  public void setFields(@Nullable List<String> fields) {
    this.fields = fields;
  }

  public @Nullable List<String> getDistinct() {
    return distinct;
  }

  public void setDistinct(@Nullable List<String> distinct) {
    this.distinct = distinct;
  }

  public @Nullable Document getFilterCriteria() {
    return this.filterCriteria;
  }

  public void setFilterCriteria(Document filterIn) {
    this.filterCriteria = filterIn;
  }

  public @Nullable List<String> getSortOrder() {
    return sortOrder;
  }

  public @Nullable List<String> getGroupBy() {
    return groupBy;
  }

  public @Nullable Document getPaging() {
    return paging;
  }

  public @Nullable String getApplicationName() {
    return applicationName;
  }

  public boolean isExpand() {
    return expand;
  }

  public @Nullable String getSparseKey() {
    return sparseKey;
  }

  public boolean isSingleFetch() {
    return singleFetch;
  }

  public boolean isHasNonDefaultRange() {
    return hasNonDefaultRange;
  }

  public boolean getIsSkipTenancy() {
    return skipTenancy;
  }

  public @Nullable Set<NateDisposition> getDispositions() {
    return dispositions;
  }

  /**
   * Never changes an existing list in place. With no fields yet, it stores a modifiable copy of
   * fieldsToAdd; otherwise it copies the current list, appends to it and wraps the result as
   * unmodifiable. For example, [a] plus [b, a] becomes [a, b, a], since duplicates are kept, and
   * an empty fieldsToAdd on null fields leaves an empty list rather than null.
   */
  public void addFields(@NonNull List<String> fieldsToAdd) {
    Objects.requireNonNull(fieldsToAdd, "fields list can not be null");
    if (fields == null) {
      fields = new ArrayList<>(fieldsToAdd);
    } else {
      fields = new ArrayList<>(fields);
      fields.addAll(fieldsToAdd);
      fields = Collections.unmodifiableList(fields);
    }
  }

  public boolean isSkipRecordCount() {
    return skipRecordCount;
  }

  public boolean isForceSkipRecordCount() {
    return forceSkipRecordCount;
  }

  public boolean isSkipUiHints() {
    return skipUiHints;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public void setIsAudit(boolean isAudit) {
    this.isAudit = isAudit;
  }

  public boolean isTemplateFetch() {
    return isTemplateFetch;
  }

  /**
   * Can only switch the flag on; clearing it needs Builder(spec).setIsTemplateFetch(false) and a
   * new build.
   */
  public void setIsTemplateFetch() {
    this.isTemplateFetch = true;
  }

  public void setSingleFetch(boolean singleFetch) {
    this.singleFetch = singleFetch;
  }

  public void setSortOrder(List<String> sortOrder) {
    this.sortOrder = sortOrder;
  }

  /**
   * Fluent builder: each setter returns this, so calls chain. build can be called repeatedly, and
   * each call gives a new spec that shares the builder's lists and documents.
   */
  public static class Builder {
    private String table = null;
    private boolean isAudit;
    private @Nullable List<String> fields = null;
    private @Nullable List<String> distinct = null;
    private @Nullable Document filterCriteria = null;
    private @Nullable List<String> sortOrder = null;
    private @Nullable List<String> groupBy = null;
    private @Nullable Document paging = null;
    private @Nullable String applicationName = null;
    private @Nullable String sparseKey = null;
    private @Nullable Set<NateDisposition> dispositions = null;

    private boolean singleFetch = false;
    private boolean hasNonDefaultRange = false;
    /**
     * The only flag whose default is true.
     */
    private boolean skipRecordCount = true;
    private boolean forceSkipRecordCount = false;
    private boolean skipUiHints = false;
    private boolean skipTenancy = false;
    private boolean isTemplateFetch = false;

    private boolean expand = false;

    public Builder() {}

    /**
     * Copies every field of the given specification.
     */
    public Builder(@NonNull FetchSpecification spec) {
      // Values are copied as references and are not normalised again, so an empty list stored
      // through a spec setter reaches the new spec unchanged.
      this.table = spec.table;
      this.isAudit = spec.isAudit;

      this.fields = spec.fields;
      this.distinct = spec.distinct;
      this.filterCriteria = spec.filterCriteria;
      this.sortOrder = spec.sortOrder;
      this.groupBy = spec.groupBy;
      this.paging = spec.paging;
      this.applicationName = spec.applicationName;
      this.expand = spec.expand;
      this.sparseKey = spec.sparseKey;
      this.singleFetch = spec.singleFetch;
      this.hasNonDefaultRange = spec.hasNonDefaultRange;
      this.dispositions = spec.dispositions;
      this.skipRecordCount = spec.skipRecordCount;
      this.forceSkipRecordCount = spec.forceSkipRecordCount;
      this.skipUiHints = spec.skipUiHints;
      this.skipTenancy = spec.skipTenancy;
      this.isTemplateFetch = spec.isTemplateFetch;
    }

    public FetchSpecification.@NonNull Builder setTable(@NonNull String table) {
      Objects.requireNonNull(table);
      this.table = table;
      return this;
    }

    public FetchSpecification.@NonNull Builder setIsAudit(boolean isAudit) {
      this.isAudit = isAudit;
      return this;
    }

    /**
     * An empty list is stored as null, so setFields(List.of()) and setFields(null) both leave
     * getFields returning null on the built spec. The same rule holds for distinct, filter, sort
     * order, group by, paging and application name below.
     */
    public FetchSpecification.@NonNull Builder setFields(@Nullable List<String> fields) {
      this.fields = (fields == null || fields.isEmpty()) ? null : fields;
      return this;
    }

    public FetchSpecification.@NonNull Builder setDistinct(@Nullable List<String> distinct) {
      this.distinct = (distinct == null || distinct.isEmpty()) ? null : distinct;
      return this;
    }

    public FetchSpecification.@NonNull Builder setFilterCriteria(@Nullable Document filterCriteria) {
      this.filterCriteria = (filterCriteria == null || filterCriteria.isEmpty()) ? null : filterCriteria;
      return this;
    }

    public FetchSpecification.@NonNull Builder setSortOrder(@Nullable List<String> sortOrder) {
      this.sortOrder = (sortOrder == null || sortOrder.isEmpty()) ? null : sortOrder;
      return this;
    }

    public FetchSpecification.@NonNull Builder setGroupBy(@Nullable List<String> groupBy) {
      this.groupBy = (groupBy == null || groupBy.isEmpty()) ? null : groupBy;
      return this;
    }

    public FetchSpecification.@NonNull Builder setPaging(@Nullable Document paging) {
      this.paging = (paging == null || paging.isEmpty()) ? null : paging;
      return this;
    }

    public FetchSpecification.@NonNull Builder setApplicationName(@Nullable String appName) {
      this.applicationName = (appName == null || appName.isEmpty()) ? null : appName;
      return this;
    }

    public FetchSpecification.@NonNull Builder setExpand(boolean expand) {
      this.expand = expand;
      return this;
    }

    public FetchSpecification.@NonNull Builder setSparseKey(@Nullable String key) {
      this.sparseKey = key;
      return this;
    }

    public FetchSpecification.@NonNull Builder setSingleFetch(boolean singleFetch) {
      this.singleFetch = singleFetch;
      return this;
    }

    public FetchSpecification.@NonNull Builder setHasNonDefaultRange(boolean hasNonDefaultRange) {
      this.hasNonDefaultRange = hasNonDefaultRange;
      return this;
    }

    /**
     * requireNonNull both checks and returns its argument, so a null set throws
     * NullPointerException with this message before the field changes.
     */
    public FetchSpecification.@NonNull Builder setDispositions(@NonNull Set<NateDisposition> dispositions) {
      this.dispositions = Objects.requireNonNull(dispositions, "Set of dispositions must not be null");
      return this;
    }

    public @NonNull Builder setSkipRecordCount(boolean skipFlag) {
      this.skipRecordCount = skipFlag;
      return this;
    }

    public FetchSpecification.@NonNull Builder setForceSkipRecordCount(boolean skipFlag) {
      this.forceSkipRecordCount = skipFlag;
      return this;
    }

    public @NonNull Builder setSkipUiHints(boolean flag) {
      this.skipUiHints = flag;
      return this;
    }

    public @NonNull Builder setSkipTenancy(boolean flag) {
      this.skipTenancy = flag;
      return this;
    }

    public @NonNull Builder setIsTemplateFetch(boolean flag) {
      this.isTemplateFetch = flag;
      return this;
    }

    public FetchSpecification build() {
      return new FetchSpecification(this);
    }
  }
}
