/*
 * Holds the shared constants of the NATE data access package: field keys for records and
 * containers, context property keys, table and zone names, and age limits. The age limits are in
 * the millisecond unit of ONE_DAY and are derived from one another, and the purge and
 * pending-record logic uses them.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.dataaccess.BdmType;

@SuppressWarnings("PMD.AvoidDuplicateLiterals")
final class Constants {

    /**
     * Private constructor so that the class, which only carries static values, cannot be
     * instantiated.
     */
    private Constants() {
    }

    public static final long CLOSED_CONTAINER_PURGE_AGE = 7200000L;
    public static final long ONE_DAY = 86400000L;
    /**
     * Both pending limits are whole multiples of ONE_DAY, so 2 days is 172,800,000 ms and 31 days
     * is 2,678,400,000 ms.
     */
    public static final long MAX_PENDING_DEFAULT_AGE = ONE_DAY * 2; // 2 days
    public static final long MAX_PENDING_SAVE4LATER_AGE = ONE_DAY * 31; // 31 days
    /**
     * Takes the largest of the three ages and adds one day: max(7,200,000, 172,800,000,
     * 2,678,400,000) is 2,678,400,000, and adding 86,400,000 gives 2,764,800,000 ms, which is 32
     * days.
     */
    public static final long MAX_NATE_AGE = Math.max(CLOSED_CONTAINER_PURGE_AGE,
            Math.max(MAX_PENDING_DEFAULT_AGE, MAX_PENDING_SAVE4LATER_AGE)) + ONE_DAY;
    /**
     * This one is package-private. The product 60 * 60 * 8 is 28,800, which is 8 hours when
     * counted in seconds rather than in the milliseconds of the ages above.
     */
    static final long MAX_IDLE_AGE_FOR_VALIDATION = 60L * 60L * 8L;  // 8 hours
    public static final int PURGE_BLOCK_SIZE = 500;

    /**
     * Field names stored in NATE record documents. The delete code puts NW_ID_KEY and
     * NATE_BASE_VERSION into its delete document and filters child rows on NW_HEADER_ID_KEY.
     */
    public static final String NW_ID_KEY = "nwId";
    public static final String NW_HEADER_ID_KEY = "nwHeaderId";
    public static final String NATE_CONTAINER_KEY = "nwNateId";
    public static final String LAST_MODIFIED_KEY = "nwLastModifiedDate";
    public static final String LAST_MODIFIED_USER_KEY = "nwLastModifiedByUser";
    public static final String CREATED_DATE_KEY = "nwCreatedDate";
    public static final String CREATED_BY_USER_KEY = "nwCreatedByUser";
    public static final String TENANT_NAME = "nwTenantStripe";
    public static final String NATE_TABLE_NAME = "NateContainers";
    public static final BdmType NATE_CONTAINER_BDMTYPE = BdmType.TENANT;

    public static final String CONTAINER_ZONE = "NateContainerZone";
    public static final String USER_NW_ID_KEY = "UserNwId";
    public static final String NATE_DISPOSITION_KEY = "nwNateDisposition";
    public static final String NATE_PENDING_TIME = "nwNatePendingTime";
    public static final String OBSCURED_DATA_KEY = "nwObscuredData";
    public static final String PENDING_IDS_KEY = "pendingUpdateAndDeleteNwIds";
    public static final String ALL_PENDING_IDS_KEY = "allPendingNwIds";
    public static final String COMMIT_OP_IN_PROGRESS_KEY = "nateCommitOperationInProgress";
    public static final String COMMIT_IN_PROGRESS_KEY = "nateCommitInProgress";
    public static final String INTERNAL_SEQUENCE_KEY = "InternalSeq";
    public static final String TEMPLATE_INFO_KEY = "TemplateRecordInformation";
    public static final String TEMPLATE_NAME = "TemplateName";
    public static final String TEMPLATE_TYPE = "TemplateType";
    public static final String TEMPLATE_APP_INFO = "TemplateAppInfo";
    public static final String HAS_RECURRENCE = "TemplateHasRecurrence";
    public static final String RECURRING = "RECURRING";
    public static final String CHANGE_LISTENER_KEY = "nateDataChangeListeners";
    public static final String NATE_BASE_VERSION = "nwBaseVersion";
    public static final String NATE_COMMIT_CACHE = "NateCommitRecordCache";
    public static final String REF_INTEGRITY_CACHE = "ReferentialIntegrityCache";
    public static final String DEL_PENDING_INSERT = "DeleteOfPendingInsert";
}
