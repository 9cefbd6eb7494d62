/*
 * Immutable holder for the inserted-record count, created only through the protected constructor
 * by this package or subclasses.
 */
package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.nwdb.NwDbDataCopyResult;

public class NwDbDataCopyResultImpl implements NwDbDataCopyResult {

  private final long numberOfRecordsInserted;

  protected NwDbDataCopyResultImpl(long numberOfRecordsInserted) {
    this.numberOfRecordsInserted = numberOfRecordsInserted;
  }

  @Override
  public long getNumberOfRecordsInserted() {
    return numberOfRecordsInserted;
  }

}
