/*
 * Keeps three sets of name strings, one each for record generators, field value generators and
 * subtable detail configs, which a validation pass fills as it goes. The getters hand out the live
 * sets, so callers add entries to them directly rather than through this class.
 */
package net.sysaza.datagenerator;

import java.util.HashSet;
import java.util.Set;

public class DataGenValidationContext {
  private Set<String> recordGeneratorsAlreadyValidated = new HashSet<>();
  private Set<String> fieldValueGeneratorsAlreadyValidated = new HashSet<>();
  private Set<String> subtableDetailConfigsAlreadyValidated = new HashSet<>();

  public Set<String> getRecordGeneratorsAlreadyValidated() {
    return recordGeneratorsAlreadyValidated;
  }

  public Set<String> getFieldValueGeneratorsAlreadyValidated() {
    return fieldValueGeneratorsAlreadyValidated;
  }

  public Set<String> getSubtableDetailConfigsAlreadyValidated() {
    return subtableDetailConfigsAlreadyValidated;
  }

  public DataGenValidationContext() {
  }

  /**
   * Builds fresh sets and copies the source's entries into them, so later additions to either
   * context do not show up in the other. The source must not be null.
   */
  public DataGenValidationContext(DataGenValidationContext validationContextToCopyFrom) {
    recordGeneratorsAlreadyValidated = new HashSet<>();
    fieldValueGeneratorsAlreadyValidated = new HashSet<>();
    subtableDetailConfigsAlreadyValidated = new HashSet<>();

    recordGeneratorsAlreadyValidated.addAll(validationContextToCopyFrom.getRecordGeneratorsAlreadyValidated());
    fieldValueGeneratorsAlreadyValidated.addAll(validationContextToCopyFrom.getFieldValueGeneratorsAlreadyValidated());
    subtableDetailConfigsAlreadyValidated.addAll(validationContextToCopyFrom.getSubtableDetailConfigsAlreadyValidated());
  }

}
