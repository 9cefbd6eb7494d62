/*
 * Carries the row count and last-modified timestamp of an update, returning the timestamp as a
 * string formatted by NwDateUtils.toISODateTimeMicro.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.Timestamp;

import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.utilities.NwDateUtils;

/**
 * The result of an update statement.
 */
public class NwDbUpdateResultImpl implements NwDbUpdateResult {

   private final int numberOfRecordsUpdated;
   /**
    * May be null when the update supplied no timestamp, so the getter checks before formatting.
    */
   private final Timestamp nwLastModifiedDate;


   /**
    * Constructor.
    *
    * @param numberOfRecordsUpdated value.
    * @param nwLastModifiedDate the nwLastModifiedDate
    */
   public NwDbUpdateResultImpl(final int numberOfRecordsUpdated, final Timestamp nwLastModifiedDate) {
      this.numberOfRecordsUpdated = numberOfRecordsUpdated;
      this.nwLastModifiedDate = nwLastModifiedDate;
   }


   /* (non-Javadoc)
    * @see net.sysaza.nwdb.NwDbUpdateResult#getNumberOfRecordsUpdated()
   */
   @Override
   public int getNumberOfRecordsUpdated() {
      return this.numberOfRecordsUpdated;
   }


   @Override
   public String getNwLastModifiedDate() {
      // A missing timestamp is returned as null instead of being passed to the formatter.
      if (nwLastModifiedDate == null) {
         return null;
      }
      return NwDateUtils.toISODateTimeMicro(nwLastModifiedDate);
   }

}
