/*
 * Fills an auto-numbered field of a document in place and returns the field's value afterwards,
 * whether or not it was replaced. Number fields are filled when the value is null or an Integer or
 * Long zero. Text fields are filled when the value is null or an empty String. Any other field
 * type throws before the value is checked.
 */
package net.sysaza.dataaccess.autofields;

import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticNumberingException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AutomaticNumberProcessor {

  private AutomaticNumberProcessor() {
    throw new AssertionError("Class can not be instantiated.");
  }

  public static Object process(NwContext nwCtx, Document doc, DataDictBuilder dataItem)
      throws NwException {
    final String fieldName = dataItem.getName();
    final String fieldType = dataItem.getType();
    final Object oldValue = doc.get(fieldName);
    Object newValue = null;
    Integer nextNumber = null;
    final boolean isNumberField = StringUtils.equalsIgnoreCase(fieldType, "number");
    final boolean isTextField = StringUtils.equalsIgnoreCase(fieldType, "text");
    final boolean valueIsNull = null == oldValue;
    final AutomaticNumberPattern autoNumbering = dataItem.getAutoNumber();
    AutomaticNumberDefinition autoNumber = null;
    if (isNumberField) {
      final boolean valueIsZero =
          oldValue instanceof Integer && ((Integer) oldValue) == 0
              || (oldValue instanceof Long && ((Long) oldValue) == 0);
      // Example: an existing 0L is replaced by the Integer next number, while 5 is left unchanged
      // and no number is consumed.
      if (valueIsNull || valueIsZero) {
        autoNumber = autoNumbering.getDefinition(doc);
        nextNumber = autoNumber.incrementAndGet(nwCtx, 0);
        newValue = nextNumber;
      }
    } else if (isTextField) {
      final boolean valueIsEmpty = oldValue instanceof String && StringUtils.isEmpty((String) oldValue);
      if (valueIsNull || valueIsEmpty) {
        autoNumber = autoNumbering.getDefinition(doc);
        nextNumber = autoNumber.incrementAndGet(nwCtx, 0);
        // A format with no separate format field goes into this field; otherwise this field gets
        // the plain decimal string.
        if (autoNumber.hasAutoFormat() && !autoNumber.hasAutoFormatField()) {
          newValue = autoNumber.format(nwCtx, doc, nextNumber);
        } else newValue = Integer.toString(nextNumber);
      }
    } else {
      throw new NwSysAutomaticNumberingException(
          NwSysAutomaticNumberingException.ErrorCode.CANNOT_MAKE_AUTO_NUMBER_OF_TYPE);
    }
    // The main field is written before formatting into the separate format field, so that format
    // call sees the new number in the document.
    if (null != autoNumber) {
      doc.put(fieldName, newValue);
      if (autoNumber.hasAutoFormat() && autoNumber.hasAutoFormatField()) {
        doc.put(autoNumber.getAutoFormatField(), autoNumber.format(nwCtx, doc, nextNumber.intValue()));
      }
    }
    return doc.get(fieldName);
  }

}
