package net.sysaza.dataaccess.nate;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This interface provides a way to register callbacks to initialize a NateRecord
 * without having access to the implementation classes.
 */
public interface NateRecordInitializer {

    /**
     * Notification interface to allow initialization called after the construction
     * of a NateRecord.
     *
     * @param ctx NextWorld context for the operation.
     * @param bdmProcessor Enhanced processor for NextWorld BDM
     * @param record NateRecord to initialize.
     */
    void notify(@NonNull NwContext ctx, @NonNull BdmProcessor bdmProcessor, @NonNull NateRecord record);

}
