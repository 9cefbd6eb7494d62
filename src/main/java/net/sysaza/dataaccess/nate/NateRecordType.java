package net.sysaza.dataaccess.nate;

/**
 * This class provides the values for the supported NateRecordsTypes.
 */
public class NateRecordType {

    /**
     * List of supported NATE ids.
     */
    public enum NateRecordTypeId {
        /**
         * During container creation, live records from live data store
         * get the 0 version stamp to signify that they are live data
         * values.
         */
        LIVE_NATE_ID,

        /**
         * During container creation, live records from live data store
         * also get a 1 version stamp that records in the live dataset
         * that come from the template end up with.
         */
        TEMPLATE_NATE_ID;

        @Override
        public String toString() {
            // Any value other than LIVE_NATE_ID maps to the all-ones id.
            return equals(LIVE_NATE_ID) ? "00000000-0000-0000-0000-000000000000"
                : "11111111-1111-1111-1111-111111111111";
        }
    }

    /**
     * Live data records get a nate version of all zeros
     * in most cases. But in other cases when constructing
     * and operating on an ephemeral NATE container object,
     * we have to differentiate between live records and
     * non-live records.
     */
    public static final String LIVE_NATE_ID = NateRecordTypeId.LIVE_NATE_ID.toString();

    /**
     * Template data records get a nate version of all ones in
     * most cases. But in other cases when constructing
     * and operating on an ephemeral NATE container object,
     * we have to differentiate between template records and
     * other non-live records.
     */
    public static final String TEMPLATE_NATE_ID = NateRecordTypeId.TEMPLATE_NATE_ID.toString();

    /**
     * Private constructor; this class only provides constants.
     */
    private NateRecordType() {
    }
}
