/*
 * Reads a field's value as the document's top-level entry under a fixed name. That name also
 * serves as the key and as the basis for equality and hashing.
 */
package net.sysaza.dataaccess;

import java.util.Objects;

import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

/**
 * A simple field defined by just its name.
 */
public class StandardField implements Field {
  private final String fieldName;

  public StandardField(String fieldName) {
    this.fieldName = fieldName;
  }

  @Override
  public Object getValue(NwContext nwCtx, Document jsonData) {
    // A null document and an absent key both yield null.
    if (jsonData == null) {
      return null;
    }
    return jsonData.get(fieldName);
  }

  @Override
  public String getKey() {
    return getFieldName();
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class comparison means a subclass instance is never equal to a StandardField with the
    // same name.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StandardField that = (StandardField) o;
    return fieldName.equals(that.fieldName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldName);
  }
}
