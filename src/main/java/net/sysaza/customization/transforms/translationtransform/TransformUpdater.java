/*
 * Writes a changed customization document back to its table as an update through NateService, then
 * hands the stored record to a callback.
 */
package net.sysaza.customization.transforms.translationtransform;

import java.util.function.Consumer;

import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

class TransformUpdater {
    private final NwContext nwCtx;
    private final NwDbTableTypeEntry table;

    TransformUpdater(@NonNull NwContext nwCtx, @NonNull NwDbTableTypeEntry table) {
        this.nwCtx = nwCtx;
        this.table = table;
    }

    /**
     * The record id comes from the document's nwId, and the base version is derived from the
     * document itself. The callback runs only if execute returns without throwing.
     */
    void updateNate(@NonNull Document customDoc, @NonNull Consumer<NateRecord> callback) throws NwException {
        NateRecord recordToUpdate = new NateRecord.Builder()
                .table(table.getTableName())
                .dataDocument(customDoc)
                .nwId(customDoc.getString("nwId"))
                .baseVersion(NateDataUtils.deriveBaseVersion(customDoc))
                .build();
        NateRecord updatedRecord = NateService.getService().createUpdateOperation(nwCtx, recordToUpdate).execute();
        callback.accept(updatedRecord);
    }
}
