/*
 * Holds the outcome of creating a record from a template: template id and name, application,
 * table, detail tables and the id of the created record. Values are gathered on the nested Builder
 * and copied into final fields by build, so a result cannot change afterwards.
 */
package net.sysaza.dataaccess.copyservice;

import java.util.Set;

public class TemplateInstantiationResults {

  private final String templateName;
  private final String appName;
  private final String tableName;
  /**
   * Stores the same Set reference the builder was given, not a copy.
   */
  private final Set<String> detailTables;
  private final String templateId;
  private final String instantiatedRecordId;

  /**
   * Any field not set on the builder stays null.
   */
  protected TemplateInstantiationResults(final Builder builder) {
    this.templateName = builder.templateName;
    this.appName = builder.appName;
    this.tableName = builder.tableName;
    this.detailTables = builder.detailTables;
    this.templateId = builder.templateId;
    this.instantiatedRecordId = builder.instantiatedRecordId;
  }

  public String getTemplateName() {
    return templateName;
  }

  public String getAppName() {
    return appName;
  }

  public String getTableName() {
    return tableName;
  }

  public Set<String> getDetailTables() {
    return detailTables;
  }

  public String getTemplateId() {
    return templateId;
  }

  public String getInstantiatedRecordId() {
    return instantiatedRecordId;
  }

  public static class Builder {
    private String templateName;
    private String appName;
    private String tableName;
    private Set<String> detailTables;
    private String templateId;
    private String instantiatedRecordId;

    public Builder templateName(String name) {
      this.templateName = name;
      return this;
    }

    public Builder appName(String name) {
      this.appName = name;
      return this;
    }

    public Builder tableName(String name) {
      this.tableName = name;
      return this;
    }

    public Builder detailTables(Set<String> details) {
      this.detailTables = details;
      return this;
    }

    public Builder templateId(String id) {
      this.templateId = id;
      return this;
    }

    /**
     * Sets the field returned by getInstantiatedRecordId.
     */
    public Builder newId(String id) {
      this.instantiatedRecordId = id;
      return this;
    }

    public TemplateInstantiationResults build() {
      return new TemplateInstantiationResults(this);
    }
  }
}
