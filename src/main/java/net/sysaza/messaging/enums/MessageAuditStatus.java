package net.sysaza.messaging.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Each status has a label used for persistence lookup and a delivery status level used to rank
 * delivery outcomes.
 */
public enum MessageAuditStatus {
    // //////////////////////////////////////////////////////////////////////////
    //
    // Enums
    //
    // //////////////////////////////////////////////////////////////////////////

    SUBMITTED(
        "Submitted"
    ),
    /**
     * Statuses built with the one-argument constructor get level -1, so they never act as a real
     * delivery level.
     */
    PRE_PROCESSING(
        "PreProcessing"
    ),
    SENDING(
        "Sending"
    ),
    /**
     * Only SENT, DELIVERED, BOUNCED and COMPLAINT_RECEIVED carry real levels; these four must stay
     * distinct or the level map keeps only the last one.
     */
    SENT(
        "Sent",
        10
    ),
    FAILED(
        "Failed"
    ),
    SKIPPED(
        "Skipped"
    ),
    DELIVERED(
        "Delivered",
        0
    ),
    BOUNCED(
        "Bounced",
        30
    ),
    COMPLAINT_RECEIVED(
        "ComplaintReceived",
        20
    );

    // //////////////////////////////////////////////////////////////////////////
    //
    // Members
    //
    // //////////////////////////////////////////////////////////////////////////

    private final String label;

    /**
     * -1 for statuses with no delivery meaning; otherwise 0, 10, 20 or 30.
     */
    private final int deliveryStatusLevel;

    // ////////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    // //////////////////////////////////////////////////////////////////////////

    private static final Map<String, MessageAuditStatus> VALUE_OF_LABEL_MAP =
        Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(MessageAuditStatus::getLabel, e -> e));

    // Several statuses share level -1; the last one declared wins
    private static final Map<Integer, MessageAuditStatus> VALUE_OF_DELIVERY_STATUS_LEVEL_MAP =
        Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(MessageAuditStatus::getDeliveryStatusLevel, e -> e, (a, b) -> b));

    // //////////////////////////////////////////////////////////////////////////
    //
    // Public static methods
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Returns the enum instance of this type for a given string.
     *
     * @param label the value string
     * @return the enum
     */
    @NwDataEnumValueOf
    public static MessageAuditStatus valueOfLabel(final String label) {
        // Lookup is exact and case-sensitive; an unknown or null label gives null rather than an
        // exception.
        return VALUE_OF_LABEL_MAP.get(label);
    }

    /**
     * Returns the enum instance of this type for a given delivery status level.
     *
     * @param level the level
     * @return the enum
     */
    public static MessageAuditStatus valueOfDeliveryStatusLevel(final int level) {
        // An unknown level gives null, while -1 maps to COMPLAINT_RECEIVED's predecessor with -1,
        // namely SKIPPED, the last declared status at that level.
        return VALUE_OF_DELIVERY_STATUS_LEVEL_MAP.get(level);
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    // //////////////////////////////////////////////////////////////////////////

    MessageAuditStatus(final String label) {
        // Marks the status as having no delivery level.
        this(label, -1);
    }

    MessageAuditStatus(final String label, final int deliveryStatusLevel) {
        this.label = label;
        this.deliveryStatusLevel = deliveryStatusLevel;
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Public members
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Return the enum label.
     *
     * @return the label.
     */
    @NwDataEnumValueFrom
    public String getLabel() {
        return this.label;
    }

    /**
     * Return the delivery status level:
     * <ul>
     * <li>0 - Delivered</li>
     * <li>10 - Sent</li>
     * <li>20 - Complaint Received</li>
     * <li>30 - Bounced</li>
     * </ul>
     * By default, the delivery status level is -1.
     *
     * @return the delivery status level
     */
    public int getDeliveryStatusLevel() {
        return this.deliveryStatusLevel;
    }
}
