/*
 * Describes one table and field for referential integrity, together with the other such entries it
 * links to, keyed by table name. Table, field, type, group and module are fixed once Builder.build
 * copies them. Notes and status stay settable afterwards. The Builder starts status at DEFAULT, so
 * an entry built without setStatus is DEFAULT rather than null.
 */
package net.sysaza.dataaccess.referentialintegrity;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrityStatus;

public final class RefTableDetails
{
  private final String table;
  private final String field;
  private final String type;
  private final String group;
  private final String module;
  private String notes;
  private ReferentialIntegrityStatus status;

  /**
   * Linked entries keyed by table name. Each key holds a single entry, so adding a second entry
   * for the same table replaces the first.
   */
  private final Map<String, RefTableDetails> baseRefs = new HashMap<>();

  private RefTableDetails(Builder builder)
  {
    this.table = builder.table;
    this.field = builder.field;
    this.group = builder.group;
    this.module = builder.module;
    this.type = builder.type;
    this.notes = builder.notes;
    this.status = builder.status;
  }

  public String getTable()
  {
    return table;
  }

  public String getField()
  {
    return field;
  }

  public String getGroup()
  {
    return group;
  }

  public String getModule()
  {
    return module;
  }

  public String getType()
  {
    return type;
  }

  public ReferentialIntegrityStatus getStatus()
  {
    return status;
  }

  public void setStatus(ReferentialIntegrityStatus status)
  {
    this.status = status;
  }

  public String getNotes()
  {
    return notes;
  }

  public void setNotes(String notes)
  {
    this.notes = notes;
  }

  public void addBaseRef(String table, RefTableDetails ref)
  {
    // Replaces any entry already stored under this table name.
    baseRefs.put(table, ref);
  }

  public boolean hasBaseRef(String table)
  {
    return baseRefs.containsKey(table);
  }

  public RefTableDetails getBaseRef(String table)
  {
    return baseRefs.get(table);
  }

  /**
   * Returns the live map itself, so changes made through it alter this object.
   */
  public Map<String, RefTableDetails> getBaseRefs()
  {
    return this.baseRefs;
  }

  public static final class Builder
  {
    private String table;
    private String group;
    private String module;
    private String field;
    private String type;
    private String notes;
    /**
     * Default used when setStatus is never called. Passing null to setStatus leaves the built
     * entry with a null status.
     */
    private ReferentialIntegrityStatus status = ReferentialIntegrityStatus.DEFAULT;

    public Builder setTable(String table)
    {
      this.table = table;

      return this;
    }

    public Builder setGroup(String group)
    {
      this.group = group;

      return this;
    }

    public Builder setModule(String module)
    {
      this.module = module;

      return this;
    }

    public Builder setField(String field)
    {
      this.field = field;

      return this;
    }

    public Builder setType(String type)
    {
      this.type = type;

      return this;
    }

    public Builder setStatus(ReferentialIntegrityStatus status)
    {
      this.status = status;

      return this;
    }

    public Builder setNotes(String notes)
    {
      this.notes = notes;
      return this;
    }

    /**
     * Each call creates a new entry with its own empty base-ref map, so one Builder can produce
     * several independent entries.
     */
    public RefTableDetails build()
    {
      return new RefTableDetails(this);
    }
  }
}
