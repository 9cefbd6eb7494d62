package net.sysaza.migration;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A functional interface where a function can performed on a document.
 */
@FunctionalInterface
public interface TypeProcess {

  /**
   * Runs one step on a document, with procInfo carrying data for this run; may throw NwException.
   */
  void process(final Document doc, final Document procInfo) throws NwException;

  /**
   * A no operation process.
   *
   * @param doc      the document.
   * @param procInfo the processing information.
   */
  static void noOp(final Document doc, final Document procInfo) {
    // Intentionally does nothing
  }
}
