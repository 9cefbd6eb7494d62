package net.sysaza.specializations;

// Defines the supported states of a specialization.

public enum SpecializationState
{
    /**
     * Declaration order is kept; reordering changes ordinal values for any code that relies on
     * them.
     */
    INACTIVE,           // Inactive specialization.
    ACTIVATING,         // Specialization is in the process of being activated..
    ACTIVATION_ERROR,   // Error has occurred during activation.
    ACTIVE,             // Specialization is fully active.
    DEACTIVATING,       // Specialization is in the process of being deactivated..
    DEACTIVATION_ERROR, // Error has occurred during deactivation
    DEACTIVATED,        // Specialization has been deactivated.
    PURGING_DATA,       // Specialization data is in the process of being purged.
    PURGE_ERROR,        // Error has occurred during purge.
    PURGED;             // Specialization has been deactivated and all of its data has been purged.
}
